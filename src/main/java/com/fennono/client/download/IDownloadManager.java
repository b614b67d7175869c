package com.fennono.client.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.fennono.client.DownloadService;
import com.fennono.client.model.VideoItem;

import java.util.List;

/**
 * The download manager's binder interface, in the form the aidl tool gives. The app calls it in
 * its own process only, so there is no proxy: asInterface returns the local object.
 */
public interface IDownloadManager extends IInterface {

    /** Local-side stub. */
    public static abstract class Stub extends Binder implements IDownloadManager {
        private static final String DESCRIPTOR = "com.fennono.client.download.IDownloadManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of a binder of this process, or null.
         */
        public static IDownloadManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IDownloadManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void registerDownloadListener(DownloadService.DownloadListener listener);

    void unregisterDownloadListener(DownloadService.DownloadListener listener);

    List<DownloadingItem> getAllDownloadings();

    List<DownloadedItem> getAllDownloadeds();

    boolean hasDownloadings();

    boolean hasDownloading(String url);

    boolean hasDownloaded(String url);

    String getLocalUrlIfDownloaded(String url);

    int addDownloading(VideoItem video, String path);

    int pauseDownloading(String url);

    int resumeDownloading(String url);

    int pauseAllDownloadings();

    int deleteDownloading(String url);

    int deleteAllDownloadings();

    int deleteDownloaded(String url);

    int deleteAllDownloadeds();
}
