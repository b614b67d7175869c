package com.fennono.client.download;

/**
 * An add request that failed after addDownloading had returned, handed to
 * DownloadService.DownloadListener#onDownloadAddingFail. This engine finds every add failure
 * while adding and returns its code, so it sends none.
 */
public class DownloadRequest {
}
