package com.fennono.client.download;

import com.fennono.client.model.VideoItem;

/**
 * A finished download; its file is at {@link #getPath()}.
 */
public class DownloadedItem extends BaseDownloadItem {

    public DownloadedItem(VideoItem video, String path) {
        super(video, path);
    }
}
