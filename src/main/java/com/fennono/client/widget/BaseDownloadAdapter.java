/*
 * Base for the download list adapters: it holds a download service, a download listener and an
 * edit-mode watcher for subclasses, and it adds or removes items while keeping mCount in step with
 * mVideos.
 */
package com.fennono.client.widget;

import android.content.Context;

import com.fennono.client.DownloadService;
import com.fennono.client.download.BaseDownloadItem;

import java.util.List;

public abstract class BaseDownloadAdapter<I extends BaseDownloadItem> extends VideoAdapter<I> {

	protected DownloadService mDownloadService;
    protected DownloadService.DownloadListener mDownloadListener;
	protected EditModeWatcher mEditModeWatcher;
	
    public interface EditModeWatcher {
        public boolean isEditing();
    }

	public BaseDownloadAdapter(Context context, List<I> videos, EditModeWatcher editModeWatcher) {
		super(context, videos);
		
		mEditModeWatcher = editModeWatcher;
	}

    public void addItem(I item) {
        mVideos.add(item);
        ++mCount;
    }

	/**
	 * Removes only the first item whose URL equals url and decrements mCount. An unknown URL
	 * leaves the list and count unchanged.
	 */
	public void removeItem(String url) {
		I video;
		for (int i = 0, N = mVideos.size(); i < N; ++i) {
			video = mVideos.get(i);
			if (video.getUrl().equals(url)) {
				mVideos.remove(video);
                --mCount;
				break;
			}
		}
	}	
}
