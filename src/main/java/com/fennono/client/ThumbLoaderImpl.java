/*
 * Loads video thumbnails into ImageViews. It checks an in-memory cache keyed by thumbnail URL
 * first, then a file cache on disk, then the server. On a cache miss, loadThumb shows the default
 * image, records the view's pending Request and posts MESSAGE_REQUEST_LOADING to the main handler.
 * That wakes a HandlerThread, which decodes the missing items into the cache, marks failed URLs
 * and posts MESSAGE_THUMBS_LOADED back. The main handler then applies the results, reports
 * failures and asks again if any requests remain. When no load is queued, the same thread preloads
 * the application's playlist in delayed batches. pause() blocks dispatch until resume().
 */
package com.fennono.client;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.fennono.client.app.FennonoApplication;
import com.fennono.client.http.RemoteFileFetcher;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default loader for image thumbnails.
 */
class ThumbLoaderImpl extends ThumbLoader implements Handler.Callback {
    /**
     * Codes for messages handled by mMainThreadHandler; the loader thread's handler uses its own
     * codes.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_THUMBS_LOADED = 2;

    /**
     * Also used as the log tag throughout the class.
     */
    private static final String LOADER_THREAD_NAME = "ThumbLoader";

    /**
     * Cache of loaded thumbnails, keyed by thumbnail URL. The UI thread and the loader thread
     * both use it.
     */
    private Map<Object, Drawable> mThumbCache;

    /**
     * Keys whose fetch or decode failed on the loader thread; processLoadedThumbs reports each to
     * its pending request once.
     */
    private final Set<Object> mFailedKeys = Collections.synchronizedSet(new HashSet<Object>());

    /**
     * A map from ImageView to its corresponding info about the URI being
     * loaded.
     */
    private final ConcurrentHashMap<ImageView, Request> mPendingRequests = new ConcurrentHashMap<ImageView, Request>();

    /**
     * Handler for messages sent to the UI thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    /**
     * Thread responsible for loading thumbnails from the file cache or the server.
     */
    private LoaderThread mLoaderThread;

    /**
     * A flag indicating that the queue of pending requests needs to be sent to
     * the loader thread for loading.
     */
    private boolean mLoadingRequested;

    /**
     * A flag indicating that the load has been paused by call to pause()
     */
    private boolean mPaused;

    /**
     * Used to read the application's playlist and the display metrics for decoded bitmaps.
     */
    private final Context mContext;

    public ThumbLoaderImpl(Context context) {
        mContext = context;
        // Synchronized because the loader thread writes entries while the UI side reads them.
        mThumbCache = Collections.synchronizedMap(new HashMap<Object, Drawable>());
    }

    @Override
    public void preloadThumbsInBackground() {
        ensureLoaderThread();
        // Schedules a delayed preload; this does nothing once preloading has reached its done
        // state.
        mLoaderThread.requestPreloading();
    }

    @Override
    public void loadThumb(ImageView view, VideoItem item, LoadListener listener) {
        Log.d(LOADER_THREAD_NAME, "loadThumb request: " + item);
        Request request = Request.create(item, listener);
        loadThumbByItem(view, request);
    }

    /**
     * A hit removes any older pending request for the view, so a late result cannot overwrite the
     * thumbnail just set. A miss replaces the view's previous request.
     */
    private void loadThumbByItem(ImageView view, Request request) {
        final boolean loaded = loadCachedThumb(view, request);

        Log.i(LOADER_THREAD_NAME, "loadThumbByItem: loaded is " + loaded + ", pause is " + mPaused);
        if (loaded) {
            mPendingRequests.remove(view);
        }

        else {
            mPendingRequests.put(view, request);
            // Forgets an earlier failure for this URL, so the next processLoadedThumbs waits for a
            // fresh attempt instead of reporting onFail at once.
            mFailedKeys.remove(request.getKey());
            Log.i(LOADER_THREAD_NAME, "loadThumbByItem: request to load " + request.getKey());
            // onStart fires even while paused; loading itself is deferred until resume().
            request.getLoadListener().onStart();
            if (!mPaused) {
                // Send a request to start loading.
                requestLoading();
            }
        }
    }

    @Override
    public void removeThumb(ImageView view) {
        // The view stops receiving results, but a fetch already under way still fills the cache.
        mPendingRequests.remove(view);
    }

    /**
     * Applies the cached thumbnail to the view if present, otherwise the
     * default drawable. Returns whether the cached thumbnail was found.
     */
    private boolean loadCachedThumb(ImageView view, Request request) {
        boolean rs = true;
        final Drawable thumbnail = mThumbCache.get(request.getKey());
        if (thumbnail == null) {
            Log.i(LOADER_THREAD_NAME, "Thumbnail is null, apply default thumbnail.");
            // A miss does not call the listener; onStart or onFail is reported by the callers.
            request.applyDefaultDrawable(view);
            rs = false;
        } else {
            Log.i(LOADER_THREAD_NAME, "Image view " + view + ", Thumbnail is found, apply this thumbnail.");
            view.setImageDrawable(thumbnail);
            request.getLoadListener().onFinish();
            rs = true;
        }
        return rs;
    }


    /**
     * Drops pending requests and cached thumbnails.
     */
    public void clear() {
        Log.d(LOADER_THREAD_NAME, "clear");
        // The loader thread keeps running, so batches already in flight will cache their results
        // again.
        mPendingRequests.clear();
        mThumbCache.clear();
    }

    @Override
    public void pause() {
        // Work already queued on the loader thread still runs, but MESSAGE_THUMBS_LOADED is
        // ignored while paused, so pending views are not updated.
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            // Needed because results and load requests dropped during the pause are not replayed.
            requestLoading();
        }
    }

    /**
     * Sends a message to the UI thread to start loading requested images,
     * unless such a request is already queued.
     */
    private void requestLoading() {
        // Coalesces bursts of requests: ten misses before the message is handled still post only
        // one MESSAGE_REQUEST_LOADING.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean rs = true;
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared first so a request made after this point can post a new message.
                mLoadingRequested = false;
                if (!mPaused) {
                    ensureLoaderThread();
                    mLoaderThread.requestLoading();
                }
                break;
            }

            case MESSAGE_THUMBS_LOADED: {
                if (!mPaused) {
                    processLoadedThumbs();
                }
                break;
            }

            default: {
                // Returning false lets the Handler treat unknown codes as unhandled.
                rs = false;
            }
        }
        return rs;
    }

    public void ensureLoaderThread() {
        // Creates and starts the thread on first use; LoaderThread.ensureHandler relies on start()
        // having run.
        if (mLoaderThread == null) {
            mLoaderThread = new LoaderThread();
            mLoaderThread.start();
        }
    }

    /**
     * Goes over pending loading requests and displays loaded thumbnails. If
     * some of the thumbnails still haven't been loaded, sends another request
     * for image loading.
     */
    private void processLoadedThumbs() {
        // Each pending view ends in one of three ways. For example, with views A (cached), B (URL
        // in mFailedKeys) and C (not loaded yet), A gets its drawable and onFinish and is removed.
        // B keeps the default, gets onFail and is removed. C stays pending and triggers another
        // load round.
        boolean rs;
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            Request request = mPendingRequests.get(view);
            rs = loadCachedThumb(view, request);
            // The key is left in mFailedKeys; only a new loadThumb for the same URL clears it.
            if (!rs && mFailedKeys.contains(request.getKey())) {
                request.getLoadListener().onFail();
                rs = true;
            }
            if (rs) {
                // Removing through the ConcurrentHashMap key-set iterator removes the whole
                // mapping.
                iterator.remove();
            }
        }

        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stores a thumbnail in the cache
     *
     * @param item the item the thumbnail belongs to
     * @param thumb the thumbnail to store
     */
    private void cacheThumb(VideoItem item, Drawable thumb) {
        Log.d(LOADER_THREAD_NAME, "cache : item = " + item + ", thumbnail = " + thumb);
        // Keyed by getThumbUrl(), the same value Request.getKey() returns, so cache lookups and
        // failure checks agree.
        mThumbCache.put(item.getThumbUrl(), thumb);
    }

    /**
     * Runs on the loader thread and takes a snapshot of the pending requests whose thumbnail is
     * not cached yet. The Set keeps one entry per equal VideoItem, so views sharing an item load
     * it once.
     */
    private void obtainItemsToLoad(Set<VideoItem> items) {
        items.clear();
        for (Request request : mPendingRequests.values()) {
            Drawable cached = mThumbCache.get(request.getKey());
            if (cached == null) {
                items.add(request.mItem);
            }
        }

    }

    /**
     * The thread that performs loading of thumbnails from the file cache or the server.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * Codes for messages on mLoaderThreadHandler, separate from the outer class's main-thread
         * codes.
         */
        private static final int MESSAGE_PRELOAD_THUMBS = 0;
        private static final int MESSAGE_LOAD_THUMBS = 1;

        /**
         * Preload states advance from NOT_STARTED to IN_PROGRESS to DONE. An empty playlist goes
         * from NOT_STARTED straight to DONE, and DONE is never left.
         */
        private static final int PRELOAD_STATUS_NOT_STARTED = 0;
        private static final int PRELOAD_STATUS_IN_PROGRESS = 1;
        private static final int PRELOAD_STATUS_DONE = 2;

        /**
         * Delay in milliseconds before each preload step, so preloading only proceeds after a
         * quiet second.
         */
        private static final int THUMBS_PRELOAD_DELAY = 1000;

        /**
         * Preloading stops once the cache holds more thumbnails than this.
         */
        private static final int THUMB_CACHE_RED_ZONE_SIZE = 200;

        /**
         * Upper bound on distinct items per preload step; for example, a 60-item playlist is
         * preloaded as 25, 25 and then 10.
         */
        private static final int PRELOAD_BATCH = 25;

        /**
         * Work set shared by on-demand loads and preloads; loadThumbsAtomic empties it after each
         * batch.
         */
        private final Set<VideoItem> mItems = new HashSet<VideoItem>();
        /**
         * Playlist items still to preload, consumed from the end of the list.
         */
        private final List<VideoItem> mPreloadItems = new ArrayList<VideoItem>();
        private Handler mLoaderThreadHandler;
        private int mPreloadStatus = PRELOAD_STATUS_NOT_STARTED;

        /**
         * Constructs a LoaderThread
         */
        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        public void ensureHandler() {
            if (mLoaderThreadHandler == null) {
                // getLooper() waits until the started thread's looper exists, so this must follow
                // start(), which ensureLoaderThread guarantees.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
        }

        public void requestPreloading() {
            if (mPreloadStatus == PRELOAD_STATUS_DONE) {
                return;
            }
            ensureHandler();
            // Skipped while a load is queued, because loadThumbsInBackground reschedules
            // preloading when it finishes.
            if (!mLoaderThreadHandler.hasMessages(MESSAGE_LOAD_THUMBS)) {
                mLoaderThreadHandler.sendEmptyMessageDelayed(MESSAGE_PRELOAD_THUMBS, THUMBS_PRELOAD_DELAY);
            }
        }

        public void requestLoading() {
            ensureHandler();
            // Drops a queued preload so on-demand loads run ahead of it.
            mLoaderThreadHandler.removeMessages(MESSAGE_PRELOAD_THUMBS);
            mLoaderThreadHandler.sendEmptyMessage(MESSAGE_LOAD_THUMBS);
        }


        /** Handles messages sent to the request thread. */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PRELOAD_THUMBS:
                    preloadThumbsInBackground();
                    break;
                case MESSAGE_LOAD_THUMBS:
                    loadThumbsInBackground();
                    break;
            }
            // Returns true for every code, including unknown ones.
            return true;
        }

        /**
         * The first call only collects the playlist and reschedules, so the first batch comes one
         * delay later. Each later call loads one batch and schedules the next.
         */
        private void preloadThumbsInBackground() {
            if (mPreloadStatus == PRELOAD_STATUS_DONE) {
                return;
            }

            if (mPreloadStatus == PRELOAD_STATUS_NOT_STARTED) {
                getItemsForPreload();
                if (mPreloadItems.isEmpty()) {
                    mPreloadStatus = PRELOAD_STATUS_DONE;
                }
                else {
                    mPreloadStatus = PRELOAD_STATUS_IN_PROGRESS;
                }
                requestPreloading();
                return;
            }

            // Checked only between batches, so the cache can pass the limit by up to one batch;
            // for example, 190 entries grow to 215, and the next call stops.
            if (mThumbCache.size() > THUMB_CACHE_RED_ZONE_SIZE) {
                mPreloadStatus = PRELOAD_STATUS_DONE;
                return;
            }

            mItems.clear();
            int count = 0;
            // Walks backwards from the last index; with 30 items it takes indices 29 down to 5 and
            // leaves 0 to 4. count counts list entries removed, which exceeds the set size if the
            // playlist repeats an equal item.
            for (int i = mPreloadItems.size(); --i >= 0 && mItems.size() < PRELOAD_BATCH;) {
                VideoItem item = mPreloadItems.get(i);
                mItems.add(item);
                mPreloadItems.remove(i);
                count += 1;
            }
            // Passing true skips the step that prunes mPreloadItems, since these items were
            // already removed.
            loadThumbsAtomic(true);

            if (mPreloadItems.isEmpty()) {
                mPreloadStatus = PRELOAD_STATUS_DONE;
            }

            Log.v(LOADER_THREAD_NAME, "Preloaded " + count + " thumbnails.  Cached size: " + mThumbCache.size());
            requestPreloading();
        }

        private void getItemsForPreload() {
            // Requires the application context to be a FennonoApplication; a null playlist leaves
            // nothing to preload.
            List<VideoItem> playlist = ((FennonoApplication) mContext.getApplicationContext()).getPlaylist();
            if (playlist != null) {
                mPreloadItems.addAll(playlist);
            }
        }

        private void loadThumbsInBackground() {
            // Fills mItems with pending uncached items, loads them, then resumes preloading.
            obtainItemsToLoad(mItems);
            loadThumbsAtomic(false);
            requestPreloading();
        }

        private void loadThumbsAtomic(boolean preloading) {
            // An empty batch returns before posting MESSAGE_THUMBS_LOADED.
            if (mItems.isEmpty()) {
                return;
            }

            // Removes items just loaded on demand from the preload list so they are not loaded
            // twice; an emptied list ends preloading.
            if (!preloading && mPreloadStatus == PRELOAD_STATUS_IN_PROGRESS) {
                for (VideoItem item : mItems) {
                    mPreloadItems.remove(item);
                }
                if (mPreloadItems.isEmpty()) {
                    mPreloadStatus = PRELOAD_STATUS_DONE;
                }
            }

            Log.d(LOADER_THREAD_NAME, "Loading " + TextUtils.join(",", mItems));

            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            for (VideoItem item : mItems) {
                Drawable thumb = null;
                File file;
                try {
                    // The disk cache path comes from the thumbnail URL; a missing file is fetched
                    // to that path, and a null result means the fetch failed.
                    String cachePath = PathUtil.getCacheFilePath(item.getThumbUrl());
                    file = new File(cachePath);
                    if (!file.exists()) {
                        file = RemoteFileFetcher.fetchFileFromServer(cachePath, item.getThumbUrl());
                    }
                    if (file != null) {
                        try (FileInputStream in = new FileInputStream(file)) {
                            // A stream that cannot be decoded yields null and is not cached. The
                            // item is then marked failed like a failed fetch.
                            thumb = (BitmapDrawable) Drawable.createFromStream(in, null);
                        }
                        if (thumb != null) {
                            ((BitmapDrawable) thumb).setTargetDensity(dm);
                            cacheThumb(item, thumb);
                        }
                        // Logged even when decoding produced no drawable.
                        Log.d(LOADER_THREAD_NAME, "Loaded: " + item.getUrl());
                    }
                    else {
                        Log.d(LOADER_THREAD_NAME, "Fail: " + item.getUrl());
                    }
                } catch (IOException e) {
                    // The exception is only printed; thumb stays null, so the item is marked
                    // failed below.
                    e.printStackTrace();
                }
                // A null thumb covers a failed fetch, an undecodable file and an IOException.
                // processLoadedThumbs then reports onFail for any view still waiting on that URL.
                if (thumb == null) {
                    mFailedKeys.add(item.getThumbUrl());
                }
            }

            mItems.clear();
            // Posted after preload batches as well, so views waiting on preloaded items are
            // updated.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_THUMBS_LOADED);
        }

    }

    private static final class Request {
        private final VideoItem mItem;
        private final LoadListener mListener;

        private Request(VideoItem item, LoadListener listener) {
            mItem = item;
            mListener = listener;
        }

        public static Request create(VideoItem item, LoadListener listener) {
            return new Request(item, listener);
        }

        @Override
        public int hashCode() {
            return mItem.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Request)) {
                return false;
            }
            return getKey().equals(((Request) object).getKey());
        }

        /**
         * The thumbnail URL; this is the same key used by mThumbCache and mFailedKeys.
         */
        public Object getKey() {
            return mItem.getThumbUrl();
        }

        public LoadListener getLoadListener() {
            return mListener;
        }

        public void applyDefaultDrawable(ImageView view) {
            // Shows the bundled placeholder while the real thumbnail loads or after it fails.
            view.setImageResource(R.drawable.thumb_default);
        }
    }
}
