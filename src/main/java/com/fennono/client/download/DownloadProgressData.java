package com.fennono.client.download;

/**
 * Progress of a download at one moment.
 */
public class DownloadProgressData {
    /** Bytes written so far. */
    public long completedLength;

    public DownloadProgressData(long completedLength) {
        this.completedLength = completedLength;
    }
}
