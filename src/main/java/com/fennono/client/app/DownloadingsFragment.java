/*
 * Lists in-progress downloads and mirrors the download service's events into the adapter. onCreate
 * builds the adapter and registers a listener that updates item state and progress by URL, adds
 * and removes items and shows error toasts, while the downloaded-item callbacks are left empty.
 * Additions show the content and report orders as executable; deletions that empty the list show
 * the empty message and report them as not executable. Pause-all goes straight to the service,
 * delete-all asks first through a warning dialog, and onDestroy removes the listener.
 */
package com.fennono.client.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvishew.pagedview.Adaptable;
import com.fennono.client.DownloadService;
import com.fennono.client.R;
import com.fennono.client.download.DownloadManager;
import com.fennono.client.download.DownloadProgressData;
import com.fennono.client.download.DownloadRequest;
import com.fennono.client.download.DownloadedItem;
import com.fennono.client.download.DownloadingItem;
import com.fennono.client.util.ToastUtil;
import com.fennono.client.widget.DownloadingAdapter;

import java.util.List;

/**
 * Downloadings fragment.
 */
public class DownloadingsFragment extends BaseDownloadsFragment<DownloadingItem, DownloadingAdapter> {

	private static final String TAG = "FennonoClient";
	private DownloadService.DownloadListener mDownloadListener;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set in onCreate, before the base onViewCreated binds it and reads its count.
		DownloadingAdapter adapter = new DownloadingAdapter(getActivity(), mDownloadService, this);
		setAdapter(adapter);

		mDownloadListener = new DownloadService.DownloadListener() {

			@Override
			public void onDownloadingsStateChanged(List<DownloadingItem> itemList) {
				Log.i(TAG, "onDownloadingsStateChanged()");
				// Each item's state is matched by URL, and the adapter is refreshed once after the
				// loop rather than once per item.
				for (DownloadingItem item : itemList) {
					mAdapter.updateItemState(item.getUrl(), item.getState());
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadingStateChanged(DownloadingItem item) {
				Log.i(TAG, "onDownloadingStateChanged(): " + item);
				mAdapter.updateItemState(item.getUrl(), item.getState());
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadingProgressUpdate(DownloadingItem item,
					DownloadProgressData progressData) {
				// Progress is stored per URL, and the whole list is refreshed on every update.
				mAdapter.updateProgress(item.getUrl(), progressData);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadingError(DownloadingItem item, int errorCode) {
				// A lost temp file gets its own message, and every other error code gets the
				// generic one; both are prefixed by the item name and a space.
				if (errorCode == DownloadManager.ERROR_TEMP_FILE_LOST) {
					ToastUtil.shortToastMsg(getActivity(),
							item.getName() + " " + getString(R.string.download_temp_file_not_found));
				} else {
					ToastUtil.shortToastMsg(getActivity(),
							item.getName() + " " + getString(R.string.download_error_msg));
				}
			}

			@Override
			public void onDownloadingDeleted(DownloadingItem item) {
				Log.i(TAG, "onDownloadingDeleted(): " + item);
				// Removing the last item switches to the empty view and reports orders as not
				// executable; otherwise only the list refreshes.
				mAdapter.removeItem(item.getUrl());
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					showEmpty();
					if (mOnOrderExecutableChangeListener != null) {
						mOnOrderExecutableChangeListener.onOrderExecutableChanged(DownloadingsFragment.this, false);
					}
				}
			}

			@Override
			public void onDownloadingsDeleted(List<DownloadingItem> itemList) {
				Log.i(TAG, "onDownloadingsDeleted(): " + itemList);
				for (DownloadingItem item : itemList) {
					// All items are removed before one refresh and one empty check.
					mAdapter.removeItem(item.getUrl());
				}
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					showEmpty();
					if (mOnOrderExecutableChangeListener != null) {
						mOnOrderExecutableChangeListener.onOrderExecutableChanged(DownloadingsFragment.this, false);
					}
				}
			}

			@Override
			public void onDownloadingAdded(DownloadingItem item) {
				Log.i(TAG, "onDownloadingAdded(): " + item);
				mAdapter.addItem(item);
				mAdapter.notifyDataSetChanged();
				// Any addition makes the list non-empty, so no count check is needed before
				// showing the content.
				mContentContainer.showContent();
				if (mOnOrderExecutableChangeListener != null) {
					mOnOrderExecutableChangeListener.onOrderExecutableChanged(DownloadingsFragment.this, true);
				}
			}

			@Override
			public void onDownloadedAdded(DownloadedItem item) {
			}

			@Override
			public void onDownloadedDeleted(DownloadedItem item) {
			}

			@Override
			public void onDownloadedsDeleted(List<DownloadedItem> itemList) {
			}

			@Override
			public void onDownloadAddingFail(DownloadRequest request, int errorCode) {
				// The message joins the add-downloading operation string, the failed string, a
				// comma and a space, then DownloadManager's text for errorCode.
				ToastUtil.shortToastMsg(getActivity(), getResources().getString(R.string.op_add_downloading)
						+ getResources().getString(R.string.failed) + ", "
						+ DownloadManager.errorToString(getActivity(), errorCode));
			}
		};
		mDownloadService.registerDownloadListener(mDownloadListener);
	}

    @Override
    protected String getEmptyMsgStr() {
        return getActivity().getString(R.string.empty_msg_downloading);
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.downloadings_list_container, container, false);
    }

    @Override
    protected Adaptable findListView(View host) {
        return (Adaptable) host.findViewById(R.id.downloadings_content);
    }

	@Override
	public void pauseAll() {
		super.pauseAll();
		// The base call only logs; the actual pausing is delegated to the service.
		mDownloadService.pauseAllDownloadings();
	}

    @Override
    public void deleteAll() {
		super.deleteAll();
        // Popup warning dialog before delete all.
		new WarningDialog(getActivity(),
				R.string.warning_msg_delete_all_downloadings,
				new Runnable() {

					@Override
					public void run() {
						// Runs only inside the dialog's runnable. Zero from the service counts as
						// success, and the toast reports success or failure for the delete-all
						// operation.
						boolean success = mDownloadService.deleteAllDownloadings() == 0;
						ToastUtil.toastResultMsg(getActivity(), R.string.op_delete_all_downloadings, success, Toast.LENGTH_SHORT);
					}
		}).show();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Undoes the registration made in onCreate.
    	mDownloadService.unregisterDownloadListener(mDownloadListener);
    }
}
