/*
 * Lists finished downloads taken from the download service. While the edit-mode watcher reports
 * editing, each row shows a delete button. Deleting first asks for confirmation, then asks the
 * service to delete by URL, and toasts success when the service returns 0.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fennono.client.DownloadService;
import com.fennono.client.R;
import com.fennono.client.app.WarningDialog;
import com.fennono.client.download.DownloadedItem;
import com.fennono.client.util.ToastUtil;

public class DownloadedAdapter extends BaseDownloadAdapter<DownloadedItem> {

	public DownloadedAdapter(Context context, DownloadService downloadService, EditModeWatcher editModeWatcher) {
		super(context, downloadService.getAllDownloadeds(), editModeWatcher);
        
    	// Set after super because the field belongs to the base class; the super constructor
    	// receives only the list.
    	mDownloadService = downloadService;
    }

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.downloaded_item, parent, false);
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final View view = super.getView(position, convertView, parent);
        View delete = view.findViewById(R.id.downloaded_item_remove);
        // Edit mode is read each time a row is bound, so the delete button appears or hides only
        // when rows are bound again.
        if (!mEditModeWatcher.isEditing()) {
        	delete.setVisibility(View.INVISIBLE);
        } else {
        	delete.setVisibility(View.VISIBLE);
        	delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new WarningDialog(view.getContext(), R.string.warning_msg_delete_downloaded, new Runnable() {
						
						@Override
						public void run() {
							// A return value of 0 counts as success. This adapter does not remove
							// the row from mVideos itself.
							boolean success = mDownloadService.deleteDownloaded(mVideos.get(position).getUrl()) == 0;
							ToastUtil.toastResultMsg(getContext(), R.string.op_delete_downloaded, success, Toast.LENGTH_SHORT);
						}
					}).show();
				}
			});
        }

        return view;
    }
}
