/*
 * Shows finished downloads in a grid, keeps the grid in step with the download service and plays
 * an item when it is tapped. onCreate builds the adapter and registers a service listener that
 * reacts only to downloaded-item events. An addition shows the content and reports orders as
 * executable, while deletions remove items by URL and fall back to the empty view once the count
 * reaches zero. Taps start playback through the play service unless edit mode is on. Delete-all
 * asks first through a warning dialog, and the listener registered in onCreate is removed again in
 * onDestroy.
 */
package com.fennono.client.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvishew.pagedview.Adaptable;
import com.fennono.client.DownloadService;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.download.DownloadProgressData;
import com.fennono.client.download.DownloadRequest;
import com.fennono.client.download.DownloadedItem;
import com.fennono.client.download.DownloadingItem;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.ToastUtil;
import com.fennono.client.widget.DownloadedAdapter;
import com.fennono.client.widget.GridView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Downloadeds fragment.
 */
public class DownloadedsFragment extends BaseDownloadsFragment<DownloadedItem, DownloadedAdapter> {

	private static final String TAG = "FennonoClient";
	private DownloadService.DownloadListener mDownloadListener;
	private PlayService		  mPlayService;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looked up by name the same way as the download service, and used only by the item click
		// handler.
		mPlayService = (PlayService) getActivity().getApplicationContext().getSystemService(
				PlayService.PLAY_SERVICE);

		// Set here, before the view exists, because the base onViewCreated binds this adapter and
		// reads its count.
		DownloadedAdapter adapter = new DownloadedAdapter(getActivity(), mDownloadService, this);
		setAdapter(adapter);

		// Only the downloaded-item callbacks do anything here; the downloading callbacks are
		// handled by DownloadingsFragment.
		mDownloadListener = new DownloadService.DownloadListener() {

			@Override
			public void onDownloadingsStateChanged(List<DownloadingItem> itemList) {
			}

			@Override
			public void onDownloadingStateChanged(DownloadingItem item) {
			}

			@Override
			public void onDownloadingProgressUpdate(DownloadingItem item,
					DownloadProgressData progressData) {
			}

			@Override
			public void onDownloadingError(DownloadingItem item, int errorCode) {
			}

			@Override
			public void onDownloadingDeleted(DownloadingItem item) {
			}

			@Override
			public void onDownloadingsDeleted(List<DownloadingItem> itemList) {
			}

			@Override
			public void onDownloadingAdded(DownloadingItem item) {
			}

			@Override
			public void onDownloadedAdded(DownloadedItem item) {
				Log.i(TAG, "onDownloadedAdded(): " + item);
				mAdapter.addItem(item);
				mAdapter.notifyDataSetChanged();
				// Any addition leaves the list non-empty, so the content is shown and orders are
				// reported executable without checking the count.
				mContentContainer.showContent();
				if (mOnOrderExecutableChangeListener != null) {
					mOnOrderExecutableChangeListener.onOrderExecutableChanged(DownloadedsFragment.this, true);
				}
			}

			@Override
			public void onDownloadedDeleted(DownloadedItem item) {
				Log.i(TAG, "onDownloadedDeleted(): " + item);
				// Items are matched by URL; removing the last one switches to the empty view and
				// reports orders as not executable.
				mAdapter.removeItem(item.getUrl());
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					showEmpty();
					if (mOnOrderExecutableChangeListener != null) {
						mOnOrderExecutableChangeListener.onOrderExecutableChanged(DownloadedsFragment.this, false);
					}
				}
			}

			@Override
			public void onDownloadedsDeleted(List<DownloadedItem> itemList) {
				Log.i(TAG, "onDownloadedsDeleted(): " + itemList);
				// All items are removed before a single refresh and a single empty check, so a
				// batch of 5 that clears the list gives one false report, not five.
				for (DownloadedItem item : itemList) {
					mAdapter.removeItem(item.getUrl());
				}
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					showEmpty();
					if (mOnOrderExecutableChangeListener != null) {
						mOnOrderExecutableChangeListener.onOrderExecutableChanged(DownloadedsFragment.this, false);
					}
				}
			}

			@Override
			public void onDownloadAddingFail(DownloadRequest request, int errorCode) {
			}
		};
		// Paired with the unregister call in onDestroy.
		mDownloadService.registerDownloadListener(mDownloadListener);
	}

    @Override
    protected String getEmptyMsgStr() {
        return getActivity().getString(R.string.empty_msg_downloaded);
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.downloadeds_grid_container, container, false);
    }

    @Override
    protected Adaptable findListView(View host) {
        return (Adaptable) host.findViewById(R.id.downloadeds_content);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Super runs first so the adapter is already bound; the cast relies on the
        // downloadeds_content view being this GridView.
        super.onViewCreated(view, savedInstanceState);
        ((GridView) mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// No playing while in edit mode.
		    	if (mIsEditing) {
		    		return;
		    	}
		    	// position indexes the adapter directly; the item's name goes with the analytics
		    	// event, which is sent before playback starts.
		    	VideoItem downloaded = mAdapter.getItem(position);
				MobclickAgent.onEvent(getActivity(), "downloaded_play", downloaded.getName());
		    	mPlayService.play(getActivity(), downloaded);
            }
        });
    }

    @Override
    public void deleteAll() {
		super.deleteAll();
        // Popup warning dialog before delete all.
		new WarningDialog(getActivity(),
				R.string.warning_msg_delete_all_downloadeds,
				new Runnable() {

					@Override
					public void run() {
						// Runs inside the runnable handed to the dialog, not directly in
						// deleteAll. A return value of 0 from the service counts as success, and
						// any other value shows the failure message.
						boolean success = mDownloadService.deleteAllDownloadeds() == 0;
						ToastUtil.toastResultMsg(getActivity(), R.string.op_delete_all_downloadeds, success, Toast.LENGTH_SHORT);
					}
		}).show();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Stops service callbacks from reaching this fragment's adapter and views once the
    	// fragment is destroyed.
    	mDownloadService.unregisterDownloadListener(mDownloadListener);
    }
}
