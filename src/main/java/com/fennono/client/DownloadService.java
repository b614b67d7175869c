package com.fennono.client;

import android.content.Context;

import com.fennono.client.download.DownloadProgressData;
import com.fennono.client.download.DownloadRequest;
import com.fennono.client.download.DownloadedItem;
import com.fennono.client.download.DownloadingItem;
import com.fennono.client.download.IDownloadManager;
import com.fennono.client.model.VideoItem;

import java.util.List;

/**
 * The screens' client of the download manager, which it reaches as the "download_manager_qpx"
 * service. The int results are 0 for success or a DownloadManager error code.
 */
public class DownloadService {

    /**
     * Download events; each arrives on the main thread.
     */
    public interface DownloadListener {
        void onDownloadingAdded(DownloadingItem item);

        void onDownloadingStateChanged(DownloadingItem item);

        void onDownloadingsStateChanged(List<DownloadingItem> itemList);

        void onDownloadingProgressUpdate(DownloadingItem item, DownloadProgressData progressData);

        void onDownloadingError(DownloadingItem item, int errorCode);

        void onDownloadingDeleted(DownloadingItem item);

        void onDownloadingsDeleted(List<DownloadingItem> itemList);

        void onDownloadedAdded(DownloadedItem item);

        void onDownloadedDeleted(DownloadedItem item);

        void onDownloadedsDeleted(List<DownloadedItem> itemList);

        void onDownloadAddingFail(DownloadRequest request, int errorCode);
    }

    private final IDownloadManager mManager;

    public DownloadService(Context context) {
        mManager = (IDownloadManager) context.getSystemService("download_manager_qpx");
    }

    public void registerDownloadListener(DownloadListener listener) {
        mManager.registerDownloadListener(listener);
    }

    public void unregisterDownloadListener(DownloadListener listener) {
        mManager.unregisterDownloadListener(listener);
    }

    /**
     * A new list on each call, which the caller may change.
     */
    public List<DownloadingItem> getAllDownloadings() {
        return mManager.getAllDownloadings();
    }

    /**
     * A new list on each call, which the caller may change.
     */
    public List<DownloadedItem> getAllDownloadeds() {
        return mManager.getAllDownloadeds();
    }

    public boolean hasDownloadings() {
        return mManager.hasDownloadings();
    }

    public boolean hasDownloading(String url) {
        return mManager.hasDownloading(url);
    }

    public boolean hasDownloaded(String url) {
        return mManager.hasDownloaded(url);
    }

    /**
     * file:// URL of the finished file of url, or null when there is none.
     */
    public String getLocalUrlIfDownloaded(String url) {
        return mManager.getLocalUrlIfDownloaded(url);
    }

    /**
     * Starts downloading video into the file at path; onDownloadingAdded follows.
     */
    public int addDownloading(VideoItem video, String path) {
        return mManager.addDownloading(video, path);
    }

    public int pauseDownloading(String url) {
        return mManager.pauseDownloading(url);
    }

    public int resumeDownloading(String url) {
        return mManager.resumeDownloading(url);
    }

    public int pauseAllDownloadings() {
        return mManager.pauseAllDownloadings();
    }

    /**
     * Removes the download and its temporary file.
     */
    public int deleteDownloading(String url) {
        return mManager.deleteDownloading(url);
    }

    public int deleteAllDownloadings() {
        return mManager.deleteAllDownloadings();
    }

    /**
     * Removes the finished download and its file.
     */
    public int deleteDownloaded(String url) {
        return mManager.deleteDownloaded(url);
    }

    public int deleteAllDownloadeds() {
        return mManager.deleteAllDownloadeds();
    }
}
