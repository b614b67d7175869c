package com.fennono.client.download;

import com.fennono.client.model.VideoItem;

/**
 * A video in one of the download lists, with the path of its final file.
 */
public class BaseDownloadItem extends VideoItem {
    private final String mPath;

    public BaseDownloadItem(VideoItem video, String path) {
        super(video.getName(), video.getUrl(), video.getThumbUrl());
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
