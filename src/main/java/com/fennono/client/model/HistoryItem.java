/*
 * A video entry that carries the time it was played, alongside its name, url and thumbnail.
 */
package com.fennono.client.model;

public class HistoryItem extends VideoItem {
    public HistoryItem(String name, String url, String thumbUrl, long playTime) {
        super(name, url, thumbUrl);
        mPlayTime = playTime;
    }

    private long mPlayTime;

    public long getPlayTime() {
        return mPlayTime;
    }
}
