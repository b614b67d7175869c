/*
 * Each public call takes the service's lock, changes the downloading or downloaded list, rewrites
 * the JSON store with save and queues listener events with post, in that order. schedule turns
 * pending items into running ones, one thread each, up to MAX_RUNNING. A thread reads its item's
 * volatile state to know when to stop. On exit it takes the lock again to free its slot, finish or
 * pause the item, save, and call schedule for the next item. post numbers every event, so a screen
 * that copied a list and then registered skips the events its copy already reflects.
 */
package com.fennono.client.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fennono.client.DownloadService;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.LogUtil;
import com.fennono.client.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The download engine. Each running download has its own thread and writes the video's temporary
 * file, resuming with a Range request; a finished one is renamed to its path and moves to the
 * downloaded list. Both lists are kept in a JSON file in the app's files directory. Listeners
 * are called on the main thread.
 */
public class DownloadManagerService extends IDownloadManager.Stub {
    private static final String TAG = DownloadManagerService.class.getSimpleName();

    /**
     * At most two downloads run at once; a third added item stays pending until a running thread
     * ends and calls schedule.
     */
    private static final int MAX_RUNNING = 2;
    /**
     * Milliseconds, used both for connecting and for each read, so a stalled stream fails with an
     * IOException after 20 seconds.
     */
    private static final int TIMEOUT = 20 * 1000;
    private static final String KEY_PATH = "path";
    private static final String KEY_FILE_LENGTH = "file_length";
    private static final String KEY_COMPLETED_LENGTH = "completed_length";
    private static final String KEY_DOWNLOADINGS = "downloadings";
    private static final String KEY_DOWNLOADEDS = "downloadeds";

    private final File mStore;
    /**
     * Every event runs through the main looper, so listeners are called on the main thread in the
     * order post was called.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Each listener with the count of changes that its copy of the lists held. */
    private final Map<DownloadService.DownloadListener, Integer> mListeners =
            new ConcurrentHashMap<DownloadService.DownloadListener, Integer>();
    /** Changes posted so far, and their count at the last copy of a list. */
    private int mChanges;
    private int mChangesCopied;
    private final List<DownloadingItem> mDownloadings = new ArrayList<DownloadingItem>();
    private final List<DownloadedItem> mDownloadeds = new ArrayList<DownloadedItem>();
    /** Items whose thread still runs, even if paused meanwhile. */
    private final Set<DownloadingItem> mRunning = new HashSet<DownloadingItem>();

    /**
     * Loads the lists kept by an earlier run; unfinished downloads come back paused.
     */
    public DownloadManagerService(Context context) {
        // One file holds both lists, and load fills them before any listener can register.
        mStore = new File(context.getFilesDir(), "downloads.json");
        load();
    }

    @Override
    public synchronized void registerDownloadListener(DownloadService.DownloadListener listener) {
        // A screen copies a list, then registers: it is not called for changes its copy holds.
        mListeners.put(listener, mChangesCopied);
    }

    @Override
    public void unregisterDownloadListener(DownloadService.DownloadListener listener) {
        // No lock is needed here, because the concurrent map lets the main-thread loop in post
        // keep iterating while entries are removed.
        mListeners.remove(listener);
    }

    @Override
    public synchronized List<DownloadingItem> getAllDownloadings() {
        // For example, with mChanges at 5, a screen copies the list, so mChangesCopied becomes 5,
        // and then registers with 5. An event numbered 5 that is still queued on the handler is
        // skipped for that screen, since 5 < 5 fails, and event 6 is delivered.
        mChangesCopied = mChanges;
        return new ArrayList<DownloadingItem>(mDownloadings);
    }

    @Override
    public synchronized List<DownloadedItem> getAllDownloadeds() {
        mChangesCopied = mChanges;
        return new ArrayList<DownloadedItem>(mDownloadeds);
    }

    @Override
    public synchronized boolean hasDownloadings() {
        return !mDownloadings.isEmpty();
    }

    @Override
    public synchronized boolean hasDownloading(String url) {
        return find(mDownloadings, url) != null;
    }

    @Override
    public synchronized boolean hasDownloaded(String url) {
        return find(mDownloadeds, url) != null;
    }

    @Override
    public synchronized String getLocalUrlIfDownloaded(String url) {
        DownloadedItem item = find(mDownloadeds, url);
        // A listed item whose file no longer exists on disk also gives null.
        if (item == null || !new File(item.getPath()).exists()) {
            return null;
        }
        return Uri.fromFile(new File(item.getPath())).toString();
    }

    @Override
    public synchronized int addDownloading(VideoItem video, String path) {
        // These checks keep each url in only one list and only once, which is what lets find
        // return the first match.
        if (find(mDownloadeds, video.getUrl()) != null) {
            return DownloadManager.ERROR_ALREADY_DOWNLOADED;
        }
        if (find(mDownloadings, video.getUrl()) != null) {
            return DownloadManager.ERROR_ALREADY_ADDED;
        }
        // New items start in STATE_PENDING, which is the state schedule looks for.
        final DownloadingItem item = new DownloadingItem(video, path);
        mDownloadings.add(item);
        save();
        // Posted before schedule runs, so listeners see the add before the change to the
        // downloading state.
        post(l -> l.onDownloadingAdded(item));
        schedule();
        return 0;
    }

    @Override
    public synchronized int pauseDownloading(String url) {
        final DownloadingItem item = find(mDownloadings, url);
        if (item == null) {
            return DownloadManager.ERROR_DOWNLOAD_NOT_FOUND;
        }
        if (item.getState() == DownloadingItem.STATE_PAUSED) {
            return DownloadManager.ERROR_ALREADY_PAUSED;
        }
        // A running thread sees the new state and stops.
        item.updateState(DownloadingItem.STATE_PAUSED);
        // schedule is not called here; the freed slot is filled when the running thread ends and
        // calls schedule itself.
        save();
        post(l -> l.onDownloadingStateChanged(item));
        return 0;
    }

    /**
     * Queues a paused download again. When bytes were written but the temporary file is gone,
     * reports ERROR_TEMP_FILE_LOST and keeps it paused, to start over on the next resume.
     */
    @Override
    public synchronized int resumeDownloading(String url) {
        final DownloadingItem item = find(mDownloadings, url);
        if (item == null) {
            return DownloadManager.ERROR_DOWNLOAD_NOT_FOUND;
        }
        if (item.getState() != DownloadingItem.STATE_PAUSED) {
            return DownloadManager.ERROR_ALREADY_RESUMED;
        }
        // Resetting the completed length to zero means the next resume passes this check, and the
        // thread then starts from an empty file with no Range header.
        if (item.getCompletedLength() > 0 && !tempFile(item).exists()) {
            item.updateCompletedLength(0);
            save();
            post(l -> l.onDownloadingStateChanged(item));
            post(l -> l.onDownloadingError(item, DownloadManager.ERROR_TEMP_FILE_LOST));
            return DownloadManager.ERROR_TEMP_FILE_LOST;
        }
        item.updateState(DownloadingItem.STATE_PENDING);
        post(l -> l.onDownloadingStateChanged(item));
        schedule();
        return 0;
    }

    @Override
    public synchronized int pauseAllDownloadings() {
        // Items that are already paused are set again, and the call always returns 0.
        for (DownloadingItem item : mDownloadings) {
            item.updateState(DownloadingItem.STATE_PAUSED);
        }
        save();
        // The event gets a snapshot, because it runs later on the main thread while the live list
        // may change.
        final List<DownloadingItem> items = new ArrayList<DownloadingItem>(mDownloadings);
        post(l -> l.onDownloadingsStateChanged(items));
        return 0;
    }

    @Override
    public synchronized int deleteDownloading(String url) {
        final DownloadingItem item = find(mDownloadings, url);
        if (item == null) {
            return DownloadManager.ERROR_DOWNLOAD_NOT_FOUND;
        }
        remove(item);
        save();
        post(l -> l.onDownloadingDeleted(item));
        return 0;
    }

    @Override
    public synchronized int deleteAllDownloadings() {
        // The loop runs over a copy because remove takes each item out of mDownloadings, which
        // would break an iterator over the live list.
        final List<DownloadingItem> items = new ArrayList<DownloadingItem>(mDownloadings);
        for (DownloadingItem item : items) {
            remove(item);
        }
        save();
        post(l -> l.onDownloadingsDeleted(items));
        return 0;
    }

    @Override
    public synchronized int deleteDownloaded(String url) {
        final DownloadedItem item = find(mDownloadeds, url);
        if (item == null) {
            return DownloadManager.ERROR_DOWNLOADED_NOT_FOUND;
        }
        mDownloadeds.remove(item);
        new File(item.getPath()).delete();
        save();
        post(l -> l.onDownloadedDeleted(item));
        return 0;
    }

    @Override
    public synchronized int deleteAllDownloadeds() {
        final List<DownloadedItem> items = new ArrayList<DownloadedItem>(mDownloadeds);
        for (DownloadedItem item : items) {
            new File(item.getPath()).delete();
        }
        mDownloadeds.clear();
        save();
        post(l -> l.onDownloadedsDeleted(items));
        return 0;
    }

    /**
     * Takes a downloading item off the list and stops its thread; the thread, if any, deletes
     * the temporary file again when it ends, as it may have written it meanwhile.
     */
    private void remove(DownloadingItem item) {
        // Pausing makes the thread's loop exit. Since the item is then off the list, the thread's
        // closing block deletes the temporary file as well.
        mDownloadings.remove(item);
        item.updateState(DownloadingItem.STATE_PAUSED);
        tempFile(item).delete();
    }

    /**
     * Starts pending downloads while fewer than MAX_RUNNING threads run.
     */
    private synchronized void schedule() {
        // The list is walked in order, so pending items that were added earlier start first.
        for (final DownloadingItem item : mDownloadings) {
            if (mRunning.size() >= MAX_RUNNING) {
                break;
            }
            // mRunning keeps a paused-then-resumed item from getting a second thread while its old
            // one is still closing; the item starts when that thread ends and calls schedule.
            if (item.getState() == DownloadingItem.STATE_PENDING && !mRunning.contains(item)) {
                mRunning.add(item);
                item.updateState(DownloadingItem.STATE_DOWNLOADING);
                post(l -> l.onDownloadingStateChanged(item));
                new Thread(() -> download(item), TAG).start();
            }
        }
    }

    /**
     * Body of a download thread: appends to the temporary file until the end of the video or
     * until the item leaves the downloading state.
     */
    private void download(final DownloadingItem item) {
        // error and read are examined in the closing synchronized block. A nonzero error pauses
        // the item, and read of -1 means the stream ended. Any other value means the loop stopped
        // because the state changed.
        File temp = tempFile(item);
        int error = 0;
        int read = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(item.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // The resume point comes from the temporary file's length, not from the stored
            // completed length.
            long done = temp.length();
            if (done > 0) {
                // For example, 1000 bytes on disk gives bytes=1000-, which asks for the rest of
                // the video.
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A server may ignore Range and answer 200 with the full body. Then done is zeroed and
            // the file is opened without append, so it is overwritten.
            if (code == HttpURLConnection.HTTP_OK) {
                // The whole video came back, so it is written from the start.
                done = 0;
            }
            // The content length counts only the bytes of this reply: 1000 bytes on disk plus a
            // 206 reply of 4000 gives a file length of 5000.
            item.updateFileLength((int) (done + conn.getContentLengthLong()));
            item.updateCompletedLength((int) done);
            temp.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp, done > 0);
            try {
                // About a hundred progress updates per video.
                long step = Math.max(item.getFileLength() / 100, 1);
                // For a 5000000-byte video the step is 50000, so an update is posted after each
                // 50000 bytes since the last one; very small files get a step of 1.
                long reported = done;
                byte[] buffer = new byte[16 * 1024];
                // The state is checked before each read, so a pause or delete stops the loop once
                // the read in progress returns.
                while (item.getState() == DownloadingItem.STATE_DOWNLOADING
                        && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    item.updateCompletedLength((int) done);
                    if (done - reported >= step) {
                        reported = done;
                        final DownloadProgressData data = new DownloadProgressData(done);
                        post(l -> l.onDownloadingProgressUpdate(item, data));
                    }
                }
                // A stream that ends short of the expected length is treated as a network error.
                // The item is paused and the partial file is kept for a resume.
                if (read == -1 && done < item.getFileLength()) {
                    throw new IOException("closed at " + done + " of " + item.getFileLength());
                }
            } finally {
                out.close();
                in.close();
                conn.disconnect();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "download " + item + ": " + e);
            // Every IOException, whether from the network or from writing the temporary file, is
            // reported as ERROR_NETWORK_ERROR.
            error = DownloadManager.ERROR_NETWORK_ERROR;
        }
        // This block is entered only after the streams are closed; during the transfer the thread
        // takes the lock only briefly, inside post.
        synchronized (this) {
            mRunning.remove(item);
            if (!mDownloadings.contains(item)) {
                temp.delete();
            } else if (error != 0) {
                item.updateState(DownloadingItem.STATE_PAUSED);
                final int code = error;
                post(l -> l.onDownloadingStateChanged(item));
                post(l -> l.onDownloadingError(item, code));
            } else if (read == -1) {
                finish(item, temp);
            }
            save();
            // This frees the slot the thread held for the next pending item, including an item
            // that was resumed while this thread was closing.
            schedule();
        }
    }

    /**
     * Moves a complete download to its path and to the downloaded list.
     */
    private void finish(final DownloadingItem item, File temp) {
        File file = new File(item.getPath());
        file.getParentFile().mkdirs();
        // If the rename fails, the item stays in the downloading list, paused with ERROR_IO_ERROR,
        // and the temporary file is left in place.
        if (!temp.renameTo(file)) {
            item.updateState(DownloadingItem.STATE_PAUSED);
            post(l -> l.onDownloadingStateChanged(item));
            post(l -> l.onDownloadingError(item, DownloadManager.ERROR_IO_ERROR));
            return;
        }
        mDownloadings.remove(item);
        final DownloadedItem downloaded = new DownloadedItem(item, item.getPath());
        mDownloadeds.add(downloaded);
        post(l -> l.onDownloadingDeleted(item));
        post(l -> l.onDownloadedAdded(downloaded));
    }

    private static File tempFile(DownloadingItem item) {
        return new File(PathUtil.getVideoTempFilePath(item.getName(), item.getUrl()));
    }

    private static <I extends BaseDownloadItem> I find(List<I> items, String url) {
        for (I item : items) {
            if (item.getUrl().equals(url)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Calls, on the main thread, each listener whose copy of the lists is older than this change.
     */
    private synchronized void post(final Consumer<DownloadService.DownloadListener> event) {
        // Events are numbered under the lock, so their numbers rise in the order they were posted,
        // and the handler runs them in that same order.
        final int change = ++mChanges;
        mHandler.post(() -> {
            for (Map.Entry<DownloadService.DownloadListener, Integer> entry : mListeners.entrySet()) {
                // The listener's number is read when the event runs, not when it was posted, so a
                // listener registered in between still gets events newer than its snapshot.
                if (entry.getValue() < change) {
                    event.accept(entry.getKey());
                }
            }
        });
    }

    /**
     * Writes {"downloadings": [...], "downloadeds": [...]}; each entry has the video's name, url
     * and thumb_url and the path, a downloading one also file_length and completed_length.
     */
    private synchronized void save() {
        try {
            JSONArray downloadings = new JSONArray();
            for (DownloadingItem item : mDownloadings) {
                downloadings.put(toJson(item)
                        .put(KEY_FILE_LENGTH, item.getFileLength())
                        .put(KEY_COMPLETED_LENGTH, item.getCompletedLength()));
            }
            JSONArray downloadeds = new JSONArray();
            for (DownloadedItem item : mDownloadeds) {
                downloadeds.put(toJson(item));
            }
            JSONObject json = new JSONObject()
                    .put(KEY_DOWNLOADINGS, downloadings)
                    .put(KEY_DOWNLOADEDS, downloadeds);
            // Each save rewrites the whole store. A failure is only logged, and the lists in
            // memory stay as they are.
            OutputStream out = new FileOutputStream(mStore);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException | IOException e) {
            LogUtil.e(TAG, "save: " + e);
        }
    }

    private static JSONObject toJson(BaseDownloadItem item) throws JSONException {
        // org.json's put drops a key whose value is null, so a missing thumb url is simply absent
        // from the entry, and fromJson reads it back as null through optString.
        return new JSONObject()
                .put(VideoItem.KEY_NAME, item.getName())
                .put(VideoItem.KEY_URL, item.getUrl())
                .put(VideoItem.KEY_THUMB_URL, item.getThumbUrl())
                .put(KEY_PATH, item.getPath());
    }

    private void load() {
        // On a first run there is no store, and both lists start empty.
        if (!mStore.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(mStore.toPath()), "UTF-8"));
            JSONArray downloadings = json.getJSONArray(KEY_DOWNLOADINGS);
            for (int i = 0; i < downloadings.length(); i++) {
                JSONObject entry = downloadings.getJSONObject(i);
                DownloadingItem item = new DownloadingItem(fromJson(entry), entry.getString(KEY_PATH));
                // The state is not stored, so every restored download starts paused and waits for
                // an explicit resume.
                item.updateState(DownloadingItem.STATE_PAUSED);
                item.updateFileLength(entry.getInt(KEY_FILE_LENGTH));
                item.updateCompletedLength(entry.getInt(KEY_COMPLETED_LENGTH));
                mDownloadings.add(item);
            }
            JSONArray downloadeds = json.getJSONArray(KEY_DOWNLOADEDS);
            for (int i = 0; i < downloadeds.length(); i++) {
                JSONObject entry = downloadeds.getJSONObject(i);
                mDownloadeds.add(new DownloadedItem(fromJson(entry), entry.getString(KEY_PATH)));
            }
        } catch (JSONException | IOException e) {
            // An error partway through leaves the items read before it in the lists.
            LogUtil.e(TAG, "load: " + e);
        }
    }

    private static VideoItem fromJson(JSONObject entry) throws JSONException {
        return new VideoItem(entry.getString(VideoItem.KEY_NAME), entry.getString(VideoItem.KEY_URL),
                entry.optString(VideoItem.KEY_THUMB_URL, null));
    }
}
