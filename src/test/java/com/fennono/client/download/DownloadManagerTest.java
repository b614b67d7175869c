/*
 * setUp writes two seeded random files into a fresh temporary folder, starts StubServer on them,
 * and registers a RecordingListener on the DownloadService obtained from the application as
 * "download_qpx". Tests add videos with a final path from PathUtil. They then wait through
 * TestSupport.idleUntil for service state or recorded events, and compare what the service reports
 * with the bytes and temp files on disk. addAndPause busy-waits on the item's completed length so
 * it can pause a transfer that is still running. tearDown pauses anything still downloading before
 * it stops the server.
 */
package com.fennono.client.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.fennono.client.DownloadService;
import com.fennono.client.R;
import com.fennono.client.TestSupport;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.PathUtil;
import com.fennono.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Drives the download engine through DownloadService against the stub server, which serves a
 * small and a large video of this test's own data folder on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 30,000 ms. idleUntil takes it as is, and the spin in addAndPause turns it into nanoseconds.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * A new folder is created for each test and removed after it, so files from one test never
     * reach the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    private Application mApp;
    private DownloadService mService;
    private byte[] mSmall;
    private byte[] mLarge;
    private VideoItem mSmallVideo;
    private VideoItem mLargeVideo;
    /** Listener calls in order: "added", "state N", "progress N", "error N", ... */
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The storage state is set before any file paths are built or downloads added.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File videos = mFolder.newFolder("data", "videos");
        // Seed 1 makes the data the same on every run. The small file is 102,400 bytes and the
        // large one 33,554,432.
        Random random = new Random(1);
        mSmall = new byte[100 * 1024];
        random.nextBytes(mSmall);
        // Large enough to pause while it downloads over the loopback.
        mLarge = new byte[32 * 1024 * 1024];
        random.nextBytes(mLarge);
        Files.write(new File(videos, "small.mp4").toPath(), mSmall);
        Files.write(new File(videos, "large.mp4").toPath(), mLarge);
        // Port 0 lets the system choose a free port, which is read back for the URLs. The server
        // serves the parent data folder, so the files sit under /videos/.
        mServer = StubServer.start(0, videos.getParentFile(), new File(mFolder.getRoot(), "feedback.log"));
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/videos/";
        mSmallVideo = new VideoItem("Small", base + "small.mp4", null);
        mLargeVideo = new VideoItem("Large", base + "large.mp4", null);

        mApp = RuntimeEnvironment.getApplication();
        mService = (DownloadService) mApp.getSystemService("download_qpx");
        // The listener is registered before any add, so "added" is the first event each test sees.
        mService.registerDownloadListener(new RecordingListener());
    }

    @After
    public void tearDown() {
        // Pausing first stops a transfer, such as a paused-and-resumed large file, from still
        // talking to a server that is going away.
        mService.pauseAllDownloadings();
        mServer.stop(0);
    }

    @Test
    public void finishedDownloadMovesToTheDownloadedList() throws Exception {
        // An add returns 0 when it is accepted. The test waits for both the service flag and the
        // event, since either can come first.
        assertEquals(0, add(mSmallVideo));
        TestSupport.idleUntil(() -> mService.hasDownloaded(mSmallVideo.getUrl()), TIMEOUT);
        TestSupport.idleUntil(() -> mEvents.contains("downloadedAdded"), TIMEOUT);

        // added, started, some progress, then off the downloading list and onto the downloaded one
        assertEquals("added", mEvents.get(0));
        assertEquals("state 1", mEvents.get(1));
        assertTrue(mEvents.get(2).startsWith("progress"));
        // The event before "deleted" must be progress, which rules out an error or state change
        // between the last chunk and the move.
        assertTrue(mEvents.get(mEvents.size() - 3).startsWith("progress"));
        assertEquals("deleted", mEvents.get(mEvents.size() - 2));
        assertEquals("downloadedAdded", mEvents.get(mEvents.size() - 1));

        File file = new File(finalPath(mSmallVideo));
        assertArrayEquals(mSmall, Files.readAllBytes(file.toPath()));
        // Once the download is done, the temp file has been moved or removed, and the item is off
        // the downloading list.
        assertFalse(new File(PathUtil.getVideoTempFilePath(mSmallVideo.getName(), mSmallVideo.getUrl())).exists());
        assertFalse(mService.hasDownloadings());
        assertEquals(mSmallVideo.getUrl(), mService.getAllDownloadeds().get(0).getUrl());
        assertEquals(Uri.fromFile(file).toString(), mService.getLocalUrlIfDownloaded(mSmallVideo.getUrl()));

        assertEquals(DownloadManager.ERROR_ALREADY_DOWNLOADED, add(mSmallVideo));
    }

    @Test
    public void resumeContinuesWithARangeRequest() throws Exception {
        long paused = addAndPause(mLargeVideo);
        assertEquals(DownloadingItem.STATE_PAUSED, mService.getAllDownloadings().get(0).getState());
        // A paused item still counts as added, so adding it again is refused.
        assertEquals(DownloadManager.ERROR_ALREADY_ADDED, add(mLargeVideo));

        // Draining the looper first delivers the events from the pause, and clearing after that
        // leaves only events from the resume.
        shadowOf(Looper.getMainLooper()).idle();
        mEvents.clear();
        assertEquals(0, mService.resumeDownloading(mLargeVideo.getUrl()));
        TestSupport.idleUntil(() -> mEvents.contains("downloadedAdded"), TIMEOUT);

        // Without a Range request the engine would count again from 0.
        for (String event : mEvents) {
            if (event.startsWith("progress")) {
                // Each progress value after the resume must be at least the byte count written
                // before the pause.
                assertTrue(event, Long.parseLong(event.substring("progress ".length())) >= paused);
            }
        }
        assertArrayEquals(mLarge, Files.readAllBytes(new File(finalPath(mLargeVideo)).toPath()));
    }

    @Test
    public void resumeWithTheTempFileLostReportsTheError() throws Exception {
        addAndPause(mLargeVideo);
        assertTrue(new File(PathUtil.getVideoTempFilePath(mLargeVideo.getName(), mLargeVideo.getUrl())).delete());

        // The resume is refused at once with ERROR_TEMP_FILE_LOST. The listener must also report
        // code 13, which errorToString maps to the temp-file-lost text.
        assertEquals(DownloadManager.ERROR_TEMP_FILE_LOST, mService.resumeDownloading(mLargeVideo.getUrl()));
        TestSupport.idleUntil(() -> mEvents.contains("error 13"), TIMEOUT);
    }

    @Test
    public void deleteRemovesTheFiles() throws Exception {
        add(mSmallVideo);
        TestSupport.idleUntil(() -> mService.hasDownloaded(mSmallVideo.getUrl()), TIMEOUT);
        // The small video finishes first, so the large one is the only downloading item when
        // addAndPause reads get(0).
        addAndPause(mLargeVideo);
        File temp = new File(PathUtil.getVideoTempFilePath(mLargeVideo.getName(), mLargeVideo.getUrl()));
        File file = new File(finalPath(mSmallVideo));
        assertTrue(temp.exists() && file.exists());

        assertEquals(0, mService.deleteDownloading(mLargeVideo.getUrl()));
        assertEquals(0, mService.deleteDownloaded(mSmallVideo.getUrl()));
        TestSupport.idleUntil(() -> mEvents.contains("downloadedDeleted"), TIMEOUT);

        // Both the paused temp file and the finished file have to disappear, and the service
        // forgets both URLs.
        assertFalse(temp.exists());
        assertFalse(file.exists());
        assertFalse(mService.hasDownloading(mLargeVideo.getUrl()));
        assertFalse(mService.hasDownloaded(mSmallVideo.getUrl()));
        assertNull(mService.getLocalUrlIfDownloaded(mSmallVideo.getUrl()));
    }

    @Test
    public void listsSurviveARestart() throws Exception {
        add(mSmallVideo);
        TestSupport.idleUntil(() -> mService.hasDownloaded(mSmallVideo.getUrl()), TIMEOUT);
        // Not on the server: the download stops with an error and stays in the list.
        VideoItem missing = new VideoItem("Missing", mSmallVideo.getUrl().replace("small", "missing"), null);
        add(missing);
        // The test waits until the listener reports code 8 for the missing video.
        TestSupport.idleUntil(() -> mEvents.contains("error 8"), TIMEOUT);

        // A second DownloadManagerService on the same application must read back what the first
        // stored. The finished video stays downloaded, and the failed one comes back paused.
        IDownloadManager restarted = IDownloadManager.Stub.asInterface(new DownloadManagerService(mApp));
        assertEquals(mSmallVideo.getUrl(), restarted.getAllDownloadeds().get(0).getUrl());
        assertNotNull(restarted.getLocalUrlIfDownloaded(mSmallVideo.getUrl()));
        DownloadingItem downloading = restarted.getAllDownloadings().get(0);
        assertEquals(missing.getUrl(), downloading.getUrl());
        assertEquals(DownloadingItem.STATE_PAUSED, downloading.getState());
    }

    @Test
    public void errorToStringMapsCodes() {
        assertEquals(mApp.getString(R.string.download_error_temp_file_lost), DownloadManager.errorToString(mApp, 13));
        // A code with no mapping, 99 here, falls back to the unknown-error text.
        assertEquals(mApp.getString(R.string.download_error_unknown_error), DownloadManager.errorToString(mApp, 99));
    }

    /**
     * Returns the service's code: 0 when accepted, or one of the DownloadManager error codes.
     */
    private int add(VideoItem video) {
        return mService.addDownloading(video, finalPath(video));
    }

    private static String finalPath(VideoItem video) {
        return PathUtil.getVideoFilePath(video.getName(), video.getUrl());
    }

    /**
     * Adds the video and pauses it once a tenth of it is written; returns the bytes written then.
     */
    private long addAndPause(VideoItem video) {
        assertEquals(0, add(video));
        DownloadingItem item = mService.getAllDownloadings().get(0);
        // Spins without sleeping, so the pause lands well before the end.
        long end = System.nanoTime() + TIMEOUT * 1000000L;
        // The loop exits once more than a tenth of mLarge is written, that is over 3,355,443
        // bytes, so it assumes the large video. The deadline assert fails the test if no progress
        // arrives in time.
        while (item.getCompletedLength() <= mLarge.length / 10) {
            assertTrue("no progress", System.nanoTime() < end);
        }
        // Reading the length after the pause gives the count the resume test compares against. It
        // must be below the full size, or the pause came too late.
        assertEquals(0, mService.pauseDownloading(video.getUrl()));
        long paused = item.getCompletedLength();
        assertTrue(paused < mLarge.length);
        return paused;
    }

    /**
     * Each callback appends one string to mEvents. List callbacks record no sizes, and a progress
     * entry carries the completed byte count.
     */
    private class RecordingListener implements DownloadService.DownloadListener {
        public void onDownloadingAdded(DownloadingItem item) {
            mEvents.add("added");
        }

        public void onDownloadingStateChanged(DownloadingItem item) {
            mEvents.add("state " + item.getState());
        }

        public void onDownloadingsStateChanged(List<DownloadingItem> itemList) {
            mEvents.add("states");
        }

        public void onDownloadingProgressUpdate(DownloadingItem item, DownloadProgressData progressData) {
            mEvents.add("progress " + progressData.completedLength);
        }

        public void onDownloadingError(DownloadingItem item, int errorCode) {
            mEvents.add("error " + errorCode);
        }

        public void onDownloadingDeleted(DownloadingItem item) {
            mEvents.add("deleted");
        }

        public void onDownloadingsDeleted(List<DownloadingItem> itemList) {
            mEvents.add("deleteds");
        }

        public void onDownloadedAdded(DownloadedItem item) {
            mEvents.add("downloadedAdded");
        }

        public void onDownloadedDeleted(DownloadedItem item) {
            mEvents.add("downloadedDeleted");
        }

        public void onDownloadedsDeleted(List<DownloadedItem> itemList) {
            mEvents.add("downloadedsDeleted");
        }

        public void onDownloadAddingFail(DownloadRequest request, int errorCode) {
            mEvents.add("addingFail " + errorCode);
        }
    }
}
