/*
 * Lists in-progress downloads and binds each row to a progress bar, a line with the state and
 * sizes, and a control button. Updates arrive by URL: updateProgress and updateItemState change
 * the matching DownloadingItem, so the next getView shows the new values. mProgressMap keeps the
 * latest progress data per URL, and removeItem drops that entry. One shared click listener reads
 * the row position from the button's tag. In edit mode it deletes after confirmation; otherwise it
 * pauses or resumes according to the item state.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennono.client.DownloadService;
import com.fennono.client.R;
import com.fennono.client.Umeng;
import com.fennono.client.Utils;
import com.fennono.client.app.WarningDialog;
import com.fennono.client.download.DownloadManager;
import com.fennono.client.download.DownloadProgressData;
import com.fennono.client.download.DownloadingItem;
import com.fennono.client.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class DownloadingAdapter extends BaseDownloadAdapter<DownloadingItem> {
	
	/**
	 * Latest progress data per URL. It is written by updateProgress and removed by removeItem, and
	 * nothing in this class reads it.
	 */
	protected HashMap<String, DownloadProgressData> mProgressMap;
    
	public DownloadingAdapter(Context context, DownloadService downloadService, EditModeWatcher editModeWatcher) {
		super(context, downloadService.getAllDownloadings(), editModeWatcher);
		
	    mProgressMap = new HashMap<String, DownloadProgressData>();
        mDownloadService = downloadService;
    }
	
	@Override
	public void removeItem(String url) {
		super.removeItem(url);
		mProgressMap.remove(url);
	}
	
    /**
     * Updates only the first item with this URL. It stores data in the map even when no item
     * matches.
     */
    public void updateProgress(String url, DownloadProgressData data) {
        DownloadingItem item;
        for (int i = 0, N = mVideos.size(); i < N; ++i) {
            item = mVideos.get(i);
            if (item.getUrl().equals(url)) {
                // Cast to int because the item's completed length is read back as an int, both for
                // the progress bar and for the size text.
                item.updateCompletedLength((int)data.completedLength);
                break;
            }
        }
        mProgressMap.put(url, data);
    }

    /**
     * Compares with url.equals, so an item whose URL is null is skipped rather than throwing. Only
     * the first match is updated, and nothing happens if no item matches.
     */
    public void updateItemState(String url, int status) {
        DownloadingItem item;
        for (int i = 0, N = mVideos.size(); i < N; ++i) {
            item = mVideos.get(i);
            if (url.equals(item.getUrl())) {
                item.updateState(status);
                break;
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.downloading_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        DownloadingItem item = getItem(position);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.downloading_progress);
        // Max is the file length and progress is the completed length. For example, a 200000-byte
        // file with 50000 bytes done shows the bar at one quarter.
        progress.setMax(item.getFileLength());
        progress.setProgress(item.getCompletedLength());
        TextView downloadState = (TextView) view.findViewById(R.id.downloading_state);
        downloadState.setText(createStateString(item));
        ImageView controllerBtn = (ImageView) view.findViewById(R.id.downloading_controller_btn);
        // The position tag lets the single shared listener find which row's button was tapped. It
        // is set on every bind, so it always matches the row most recently bound to this button.
        controllerBtn.setOnClickListener(mControllerClickListener);
        controllerBtn.setTag(Integer.valueOf(position));
        // In edit mode the button shows a delete icon and the shared listener takes the delete
        // path; otherwise the icon follows the item state.
        if (mEditModeWatcher.isEditing()) {
        	controllerBtn.setImageResource(R.drawable.download_delete);
        } else {
        	bindControllerBtn(controllerBtn, item.getState());
        }

        return view;
    }
    
    private View.OnClickListener mControllerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The item is looked up by the tagged position at click time, so the action applies to
            // whatever item is at that position when the button is tapped.
            int index = (Integer) v.getTag();
            final DownloadingItem item = getItem(index);
            final String url = item.getUrl();
            if (mEditModeWatcher.isEditing()) {
            	new WarningDialog(getContext(), R.string.warning_msg_delete_downloading, new Runnable() {
					
					@Override
					public void run() {
						// Success means the service returned 0. The analytics event is sent
						// whatever the result.
						boolean success = mDownloadService.deleteDownloading(url) == 0;
						MobclickAgent.onEvent(getContext(), Umeng.EVENT_DOWNLOADING_DELETED, item.getName());
						ToastUtil.toastResultMsg(getContext(), R.string.op_delete_downloading, success, Toast.LENGTH_SHORT);
					}
				}).show();
            } else {
                switch (item.getState()) {
                    // Downloading and pending pause and paused resumes, matching the pause, waiting
                    // and start icons in bindControllerBtn; any other state does nothing.
                    case DownloadingItem.STATE_DOWNLOADING:
                    case DownloadingItem.STATE_PENDING: {
                        int ret = mDownloadService.pauseDownloading(url);
                        if (ret != 0) {
                            // A failure is only logged, with the error text from DownloadManager;
                            // neither the item nor the row changes here.
                            Log.e("FennonoClient", "pauseDownloading failed: " + item.getName() + " "
                                    + DownloadManager.errorToString(getContext(), ret));
                        } else {
                            Log.i("FennonoClient", "pauseDownloading success. " + item.getName());
                        }
                    	break;
                    }
                    case DownloadingItem.STATE_PAUSED: {
                        int ret = mDownloadService.resumeDownloading(url);
                        if (ret != 0) {
                            Log.e("FennonoClient", "resumeDownloading failed: " + item.getName() + " "
                                    + DownloadManager.errorToString(getContext(), ret));
                        } else {
                            Log.i("FennonoClient", "resumeDownloading success. " + item.getName());
                        }
                    	break;
                    }
                    default:
                    	break;
                }
            }
        }
    };

    /**
     * Produces the state name, a space, then the completed and total sizes separated by a slash,
     * each size formatted by Utils.formatStorageSize.
     */
    private String createStateString(DownloadingItem item) {
        StringBuilder builder = new StringBuilder();
        builder.append(DownloadingItem.stateToString(getContext().getResources(), item.getState()))
               .append(" ")
               .append(Utils.formatStorageSize(item.getCompletedLength()))
               .append("/")
               .append(Utils.formatStorageSize(item.getFileLength()));
        return builder.toString();
    }

    /**
     * Shows the pause icon for downloading, the start icon for paused and the waiting icon for
     * pending. Any other state leaves the image the view already had.
     */
    private void bindControllerBtn(ImageView btn, int state) {
        switch (state) {
            case DownloadingItem.STATE_DOWNLOADING: {
                btn.setImageResource(R.drawable.download_pause);
                break;
            }
            case DownloadingItem.STATE_PAUSED: {
                btn.setImageResource(R.drawable.download_start);
                break;
            }
            case DownloadingItem.STATE_PENDING: {
                btn.setImageResource(R.drawable.download_waiting);
                break;
            }
        }
    }
}
