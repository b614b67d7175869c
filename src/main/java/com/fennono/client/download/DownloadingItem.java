package com.fennono.client.download;

import android.content.res.Resources;

import com.fennono.client.R;
import com.fennono.client.model.VideoItem;

/**
 * A download in progress, paused or waiting. Lengths are in bytes.
 */
public class DownloadingItem extends BaseDownloadItem {
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PENDING = 4;

    // The download thread and the main thread both read and write these.
    private volatile int mState = STATE_PENDING;
    private volatile int mFileLength;
    private volatile int mCompletedLength;

    public DownloadingItem(VideoItem video, String path) {
        super(video, path);
    }

    public int getState() {
        return mState;
    }

    public void updateState(int state) {
        mState = state;
    }

    public int getFileLength() {
        return mFileLength;
    }

    public void updateFileLength(int fileLength) {
        mFileLength = fileLength;
    }

    public int getCompletedLength() {
        return mCompletedLength;
    }

    public void updateCompletedLength(int completedLength) {
        mCompletedLength = completedLength;
    }

    /**
     * Text of a state; an unknown state gives "".
     */
    public static String stateToString(Resources res, int state) {
        switch (state) {
            case STATE_DOWNLOADING:
                return res.getString(R.string.state_downloading);
            case STATE_PAUSED:
                return res.getString(R.string.state_paused);
            case STATE_PENDING:
                return res.getString(R.string.state_pending);
            default:
                return "";
        }
    }
}
