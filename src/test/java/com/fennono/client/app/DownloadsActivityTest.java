/*
 * Drives the download screens through real activities built by Robolectric, while the app's
 * DownloadService fetches over real sockets on background threads and the tests advance the main
 * looper by hand. setUp records every media data source, clears the play lock and allows mobile
 * networks; addHeld and addFromStubServer queue videos straight on the service, the way the player
 * does. Rows are checked by their texts and by the drawable resource their buttons were built
 * from. Waits for background progress go through TestSupport.idleUntil, while idle() only runs
 * work already queued on the main thread.
 */
package com.fennono.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvishew.pagedview.GridPagedView;
import com.fennono.client.Constants;
import com.fennono.client.DownloadService;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.TestSupport;
import com.fennono.client.model.VideoItem;
import com.fennono.client.parser.JSONNetworkParser;
import com.fennono.client.util.JSONUtil;
import com.fennono.client.util.PathUtil;
import com.fennono.client.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download screens: the player's download button, the downloads activity's two lists and
 * their buttons, the storage bar, and the home grid's mark. Finished downloads come from the stub
 * server's playlist; downloads that must stay in progress come from a server of this test that
 * sends half of each video and then holds the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    /**
     * Upper bound for every wait on network progress, 20 seconds.
     */
    private static final int TIMEOUT = 20 * 1000;
    /** Length of each held video: the screen shows it as "60K". */
    private static final int HELD_LENGTH = 60 * 1024;

    /**
     * The shared application, reached to get strings, the download service and a playlist.
     */
    private FennonoApplication mApp;
    /**
     * The one download service of the application; every test adds to it and tearDown empties it.
     */
    private DownloadService mService;
    /**
     * A fresh server per test on a free port, so held urls differ from one test to the next.
     */
    private HalfServer mHalfServer;
    /** Every data source the media players were given, in order. */
    private final List<DataSource> mSources = new ArrayList<DataSource>();

    @Before
    public void setUp() throws IOException {
        TestSupport.setUpDevice();
        TestSupport.startServer();
        // Replaces the provider that setUpDevice installed with one that also records each source,
        // so a test can check what the player was given last.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(TestSupport.VIDEO_DURATION, 100);
        });
        // The static play lock is cleared so that a tap that opens the player is not dropped.
        PlayService.requestUnlock();
        mApp = (FennonoApplication) RuntimeEnvironment.getApplication();
        // With wifi-only off, downloads start whatever network the shadow reports.
        Setting.setOnlyWifi(mApp, false);
        // The download service is reached as a system service under the name "download_qpx".
        mService = (DownloadService) mApp.getSystemService("download_qpx");
        mHalfServer = new HalfServer();
    }

    @After
    public void tearDown() throws IOException {
        // Taken off the list first, the held downloads end without telling a later test anything.
        mService.deleteAllDownloadings();
        // Lets the delete events reach the main thread before the held sockets are closed.
        idle();
        mHalfServer.close();
    }

    // From the player

    @Test
    public void playerDownloadButtonDownloadsTheVideoIntoTheGridAndTheHomeGridMarksIt() {
        Setting.setUpdateAllowed(mApp, false);
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridPagedView home = main.findViewById(R.id.pl_content);
        // The home grid fills from the network playlist; at least two items are needed because the
        // second serves as an unmarked control.
        TestSupport.idleUntil(() -> home.getChildCount() >= 2, TIMEOUT);
        String name = text(home.getChildAt(0), R.id.video_name);
        // Before any download the first item carries no downloaded mark.
        assertEquals(View.INVISIBLE, home.getChildAt(0).findViewById(R.id.downloaded_indicate).getVisibility());

        home.getChildAt(0).performClick();
        // The tap started the player by an intent, which start builds into a PlayerActivity.
        Activity player = start(main, PlayerActivity.class);
        player.findViewById(R.id.player_controller_download).performClick();
        idle();
        // The toast is the operation's string followed by the success string.
        assertEquals(string(R.string.op_add_downloading) + string(R.string.success), ShadowToast.getTextOfLatestToast());

        // Waits until the download has finished and the home grid marks the item; the second stays
        // unmarked.
        TestSupport.idleUntil(() -> home.getChildAt(0).findViewById(R.id.downloaded_indicate).getVisibility() == View.VISIBLE, TIMEOUT);
        assertEquals(View.INVISIBLE, home.getChildAt(1).findViewById(R.id.downloaded_indicate).getVisibility());

        // The bottom bar's "download" action opens the downloads screen, which here opens on the
        // downloaded list.
        action(fragmentView(main, R.id.content_frame), R.id.bottom_bar, "download").performClick();
        Activity downloads = start(main, DownloadsActivity.class);
        assertTrue(downloads.findViewById(R.id.downloadeds_switcher).isSelected());
        assertEquals(1, downloadeds(downloads).getChildCount());
        assertEquals(name, text(downloadeds(downloads).getChildAt(0), R.id.video_name));

        // The same player asks again: the toast is operation + failed + ", " + the
        // already-downloaded reason, and no second download is added.
        player.findViewById(R.id.player_controller_download).performClick();
        assertEquals(string(R.string.op_add_downloading) + string(R.string.failed) + ", "
                + string(R.string.download_error_already_downloaded), ShadowToast.getTextOfLatestToast());
    }

    // Downloads in progress

    @Test
    public void rowsShowProgressAndWaitingAndTheirButtonPausesAndResumes() {
        addHeld("A");
        addHeld("B");
        addHeld("C"); // two run at once: C waits
        // The screen opens on the in-progress list.
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertTrue(downloads.findViewById(R.id.downloadings_switcher).isSelected());
        GridView rows = downloadings(downloads);
        // Waits until all three rows show and A and B hold 30K of 60K each, when their threads
        // wait on the half server.
        TestSupport.idleUntil(() -> rows.getChildCount() == 3 && running(rows, 0) && running(rows, 1), TIMEOUT);
        assertEquals("A", text(rows.getChildAt(0), R.id.video_name));
        ProgressBar progress = rows.getChildAt(0).findViewById(R.id.downloading_progress);
        // The bar's range is the announced length, 61,440 bytes, and it stands at half, 30,720.
        assertEquals(HELD_LENGTH, progress.getMax());
        assertEquals(HELD_LENGTH / 2, progress.getProgress());
        // C has not started, so neither its size nor its progress is known yet.
        assertEquals(string(R.string.state_pending) + " 0B/0B", state(rows, 2));

        // Pausing keeps the 30K already written, and the button turns to the start drawable.
        button(rows, 0).performClick();
        idle();
        assertEquals(string(R.string.state_paused) + " 30K/60K", state(rows, 0));
        assertEquals(R.drawable.download_start, shadowOf(button(rows, 0).getDrawable()).getCreatedFromResId());

        // A's thread still holds its connection, so resumed it waits for a free slot.
        button(rows, 0).performClick();
        idle();
        assertEquals(string(R.string.state_pending) + " 30K/60K", state(rows, 0));
    }

    @Test
    public void switchersShowOneListAndLeavingAListEndsItsEditMode() {
        addHeld("A");
        // One held download keeps the in-progress list from being empty, so its edit button is
        // offered.
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        idle();
        View downloadingsList = fragmentView(downloads, R.id.downloadings_frame);
        View downloadedsList = fragmentView(downloads, R.id.downloadeds_frame);
        // Only one list is visible at a time.
        assertEquals(View.VISIBLE, downloadingsList.getVisibility());
        assertEquals(View.GONE, downloadedsList.getVisibility());
        downloads.findViewById(R.id.downloads_edit).performClick();
        idle();
        // In edit mode the row button turns into a delete button.
        assertEquals(R.drawable.download_delete, shadowOf(button(downloadings(downloads), 0).getDrawable()).getCreatedFromResId());

        // Switching to the empty downloaded list shows its empty message.
        downloads.findViewById(R.id.downloadeds_switcher).performClick();
        idle();
        assertTrue(downloads.findViewById(R.id.downloadeds_switcher).isSelected());
        assertFalse(downloads.findViewById(R.id.downloadings_switcher).isSelected());
        assertEquals(View.GONE, downloadingsList.getVisibility());
        assertEquals(View.VISIBLE, downloadedsList.getVisibility());
        assertEquals(string(R.string.empty_msg_downloaded), text(downloadedsList, R.id.downloads_empty));
        // Nothing to act on in an empty list.
        assertEquals(View.GONE, downloads.findViewById(R.id.downloads_edit).getVisibility());
        assertEquals(View.GONE, downloads.findViewById(R.id.downloads_delete_all).getVisibility());

        // Coming back ended edit mode: the edit button shows its start drawable again, pause-all
        // is back, and the row button pauses again.
        downloads.findViewById(R.id.downloadings_switcher).performClick();
        idle();
        assertTrue(downloads.findViewById(R.id.downloadings_switcher).isSelected());
        assertEquals(View.VISIBLE, downloadingsList.getVisibility());
        assertEquals(View.GONE, downloadedsList.getVisibility());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.downloads_pause_all).getVisibility());
        assertEquals(R.drawable.download_edit_start,
                shadowOf(((ImageView) downloads.findViewById(R.id.downloads_edit)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.download_pause, shadowOf(button(downloadings(downloads), 0).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editModeRowButtonDeletesTheDownloadAfterTheWarning() {
        addHeld("A");
        addHeld("B");
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        idle();
        downloads.findViewById(R.id.downloads_edit).performClick();
        idle();
        // Edit mode hides pause-all and delete-all, leaving only the per-row buttons.
        assertEquals(View.GONE, downloads.findViewById(R.id.downloads_pause_all).getVisibility());
        assertEquals(View.GONE, downloads.findViewById(R.id.downloads_delete_all).getVisibility());

        GridView rows = downloadings(downloads);
        // The row button in edit mode only opens a warning; until it is confirmed the download
        // stays in the service.
        button(rows, 0).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.warning_msg_delete_downloading), shadowOf(warning).getMessage().toString());
        assertTrue(mService.hasDownloading(mHalfServer.url("A")));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.op_delete_downloading) + string(R.string.success), ShadowToast.getTextOfLatestToast());
        // After confirming, A's row is gone and B moves up to the first row.
        assertEquals(1, rows.getChildCount());
        assertEquals("B", text(rows.getChildAt(0), R.id.video_name));
        assertFalse(mService.hasDownloading(mHalfServer.url("A")));
    }

    @Test
    public void pauseAllPausesEveryRowAndDeleteAllEmptiesTheListAfterTheWarning() {
        addHeld("A");
        addHeld("B");
        addHeld("C");
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        idle();
        GridView rows = downloadings(downloads);

        // Pause-all pauses every row, the pending one included; a failing row prints its state in
        // the message.
        downloads.findViewById(R.id.downloads_pause_all).performClick();
        idle();
        for (int i = 0; i < 3; i++) {
            assertTrue(state(rows, i), state(rows, i).startsWith(string(R.string.state_paused) + " "));
        }

        // Delete-all also asks first and acts only on the positive button.
        downloads.findViewById(R.id.downloads_delete_all).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.warning_msg_delete_all_downloadings), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.op_delete_all_downloadings) + string(R.string.success), ShadowToast.getTextOfLatestToast());
        View list = fragmentView(downloads, R.id.downloadings_frame);
        // The empty list shows its message and hides the grid, and pause-all goes away with
        // nothing to pause.
        assertEquals(View.VISIBLE, list.findViewById(R.id.downloads_empty).getVisibility());
        assertEquals(string(R.string.empty_msg_downloading), text(list, R.id.downloads_empty));
        assertEquals(View.INVISIBLE, rows.getVisibility());
        assertFalse(mService.hasDownloadings());
        assertEquals(View.GONE, downloads.findViewById(R.id.downloads_pause_all).getVisibility());
    }

    @Test
    public void resumeWithThePartialFileLostToastsAndStartsOver() {
        addHeld("A");
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        GridView rows = downloadings(downloads);
        // Waits until A has written its half, so the temp file exists when paused.
        TestSupport.idleUntil(() -> rows.getChildCount() == 1 && running(rows, 0), TIMEOUT);
        button(rows, 0).performClick();
        idle();
        // Removes A's partial file while paused; its name is the video path with ".tmp".
        assertTrue(new File(PathUtil.getVideoTempFilePath("A", mHalfServer.url("A"))).delete());

        // Resuming without the partial file toasts the video's name with the not-found message and
        // resets the row to 0B of 60K, still paused.
        button(rows, 0).performClick();
        idle();
        assertEquals("A " + string(R.string.download_temp_file_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.state_paused) + " 0B/60K", state(rows, 0));
    }

    @Test
    public void brokenOffDownloadsAreToastedAndStayPaused() throws IOException {
        addHeld("A");
        addHeld("B");
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        GridView rows = downloadings(downloads);
        TestSupport.idleUntil(() -> rows.getChildCount() == 2 && running(rows, 0) && running(rows, 1), TIMEOUT);
        // Rows that break off end in the paused state, so the waits look for this prefix.
        String paused = string(R.string.state_paused) + " ";

        // A reset makes A's read fail; its row turns paused and the toast names A with the error
        // message.
        mHalfServer.reset(mHalfServer.url("A"));
        TestSupport.idleUntil(() -> state(rows, 0).startsWith(paused), TIMEOUT);
        assertEquals("A " + string(R.string.download_error_msg), ShadowToast.getTextOfLatestToast());

        // Closed before the announced length: the half file is no finished video.
        mHalfServer.end(mHalfServer.url("B"));
        // B's row may leave the list or turn paused, so the wait accepts either.
        TestSupport.idleUntil(() -> rows.getChildCount() < 2 || state(rows, 1).startsWith(paused), TIMEOUT);
        assertEquals("B " + string(R.string.download_error_msg), ShadowToast.getTextOfLatestToast());
        // Whatever became of B's row, the short file was not recorded as a finished download.
        assertFalse(mService.hasDownloaded(mHalfServer.url("B")));
    }

    // The screen

    @Test
    public void storageBarShowsTheFourSizesAndHidesWithoutStorage() throws IOException {
        // 4096-byte blocks: total 4,096,000 B, available 1,024,000 B.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getPath(), 1000, 300, 250);
        // A 100 KiB file, 102,400 B, inside the app's data directory counts as the app's own
        // share.
        File ours = new File(PathUtil.getDataDirectoryPath(), "videos/x.mp4");
        ours.getParentFile().mkdirs();
        Files.write(ours.toPath(), new byte[100 * 1024]);
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        View bar = downloads.findViewById(R.id.storage_info);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 4,096,000 − 1,024,000 − 102,400 = 2,969,600 B, which is 2.83 MiB.
        assertEquals("2.83M", text(bar, R.id.storage_size_others)); // total - available - ours
        assertEquals("100K", text(bar, R.id.storage_size_qpx));
        // 1,024,000 B / 1024 = 1000K, not shown as megabytes since it is under 1 MiB.
        assertEquals("1000K", text(bar, R.id.storage_size_available));
        // 4,096,000 B / 1,048,576 ≈ 3.906, shown as "3.91M".
        assertEquals("3.91M", text(bar, R.id.storage_size_total));

        // With storage unmounted a newly built screen hides the whole bar.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals(View.GONE, downloads.findViewById(R.id.storage_info).getVisibility());
    }

    @Test
    public void backActionFinishes() {
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // The "back" action of the content fragment's extra-actions bar finishes the screen.
        action(fragmentView(downloads, R.id.content_frame), R.id.ext_actions, "back").performClick();
        assertTrue(downloads.isFinishing());
    }

    // Downloaded grid

    @Test
    public void tapInTheGridPlaysTheLocalFile() {
        VideoItem video = downloadFromStubServer(0);
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        GridView grid = downloadeds(downloads);
        // Tapping outside edit mode starts the player for the item.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        start(downloads, PlayerActivity.class);

        File file = new File(PathUtil.getVideoFilePath(video.getName(), video.getUrl()));
        assertTrue(file.exists());
        // The player's last data source is the local file's uri, not the network url.
        assertEquals(DataSource.toDataSource(Uri.fromFile(file).toString()), mSources.get(mSources.size() - 1));
    }

    @Test
    public void editModeRemovesAVideoAndDeleteAllTheRestAfterTheWarnings() {
        VideoItem first = downloadFromStubServer(0);
        VideoItem second = downloadFromStubServer(1);
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        idle();
        GridView grid = downloadeds(downloads);
        View remove = grid.getChildAt(0).findViewById(R.id.downloaded_item_remove);
        // The remove button is hidden until edit mode.
        assertEquals(View.INVISIBLE, remove.getVisibility());
        downloads.findViewById(R.id.downloads_edit).performClick();
        idle();
        // No playing while editing.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNull(shadowOf(downloads).getNextStartedActivity());

        grid.getChildAt(0).findViewById(R.id.downloaded_item_remove).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.warning_msg_delete_downloaded), shadowOf(warning).getMessage().toString());
        // Confirming removes the first video's file and its item; the second moves up.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.op_delete_downloaded) + string(R.string.success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(PathUtil.getVideoFilePath(first.getName(), first.getUrl())).exists());
        assertEquals(1, grid.getChildCount());
        assertEquals(second.getName(), text(grid.getChildAt(0), R.id.video_name));

        // Edit is clicked again before delete-all, which edit mode hides in the in-progress list.
        downloads.findViewById(R.id.downloads_edit).performClick();
        downloads.findViewById(R.id.downloads_delete_all).performClick();
        warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.warning_msg_delete_all_downloadeds), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.op_delete_all_downloadeds) + string(R.string.success), ShadowToast.getTextOfLatestToast());
        // Delete-all removes the files and leaves the list's empty message.
        assertFalse(new File(PathUtil.getVideoFilePath(second.getName(), second.getUrl())).exists());
        assertEquals(string(R.string.empty_msg_downloaded),
                text(fragmentView(downloads, R.id.downloadeds_frame), R.id.downloads_empty));
    }

    @Test
    public void aDownloadThatFinishesAsTheScreenOpensShowsOnce() throws InterruptedException {
        VideoItem video = addFromStubServer(0);
        // Its events wait on the main thread until the screen has copied the lists.
        while (!mService.hasDownloaded(video.getUrl())) {
            Thread.sleep(20);
        }
        Activity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        idle();
        // The finished video shows once in the downloaded grid and not in the in-progress list.
        assertEquals(1, downloadeds(downloads).getChildCount());
        assertEquals(0, downloadings(downloads).getChildCount());
    }

    // Helpers

    /** Adds a video of the half server, with a thumbnail of the stub server, as the player does. */
    private void addHeld(String name) {
        // The thumbnail url points at the stub server so thumb loads succeed.
        VideoItem video = new VideoItem(name, mHalfServer.url(name), "http://www.videoclient.example/thumbs/Ocean_Waves.png");
        // addDownloading returns 0 when the video was accepted.
        assertEquals(0, mService.addDownloading(video, PathUtil.getVideoFilePath(name, video.getUrl())));
        // Its added event reaches the listeners before a screen opens, as after a tap.
        idle();
    }

    /** Downloads a video of the stub server's playlist to the end. */
    private VideoItem downloadFromStubServer(int index) {
        // Waits for the whole file, then lets the finished event reach the main thread.
        VideoItem video = addFromStubServer(index);
        TestSupport.idleUntil(() -> mService.hasDownloaded(video.getUrl()), TIMEOUT);
        idle();
        return video;
    }

    /** Adds a video of the stub server's playlist, as the player does. */
    private VideoItem addFromStubServer(int index) {
        VideoItem video;
        try {
            // The playlist is fetched anew; checked exceptions become AssertionError so callers
            // need no throws clause.
            video = JSONUtil.createVideosFrom(new JSONNetworkParser(Constants.PLAYLIST_URL).parse()).get(index);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(0, mService.addDownloading(video, PathUtil.getVideoFilePath(video.getName(), video.getUrl())));
        return video;
    }

    /** Builds the activity that {@code from} started last, from its intent. */
    private static <A extends Activity> A start(Activity from, Class<A> type) {
        // Takes the last started intent off the shadow, so each intent can be taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from that intent, so the new activity gets its extras, such as the video to play.
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The button of a fragment's action or bottom bar whose action has this tag. */
    private static View action(View fragment, int barId, String tag) {
        // Actions are found by the tag object that each bar child carries, not by view id.
        ViewGroup bar = fragment.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            Object action = bar.getChildAt(i).getTag();
            if (action instanceof BaseFragment.Action && tag.equals(((BaseFragment.Action) action).tag())) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no action " + tag);
    }

    private static View fragmentView(Activity activity, int frameId) {
        // The fragment is looked up by the id of its container frame.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(frameId).getView();
    }

    private static GridView downloadings(Activity activity) {
        return activity.findViewById(R.id.downloadings_content);
    }

    private static GridView downloadeds(Activity activity) {
        return activity.findViewById(R.id.downloadeds_content);
    }

    private static String state(GridView rows, int row) {
        return text(rows.getChildAt(row), R.id.downloading_state);
    }

    /**
     * Whether the row shows the download running with all the half server sent written: its
     * thread then waits for more, and takes no step of its own.
     */
    private boolean running(GridView rows, int row) {
        // Running means exactly "downloading 30K/60K": the half server's whole half has been
        // written.
        return (string(R.string.state_downloading) + " 30K/60K").equals(state(rows, row));
    }

    private static ImageView button(GridView rows, int row) {
        return rows.getChildAt(row).findViewById(R.id.downloading_controller_btn);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return mApp.getString(id);
    }

    /** Runs what is due on the main thread, layout included. */
    private static void idle() {
        // Advances the main looper's clock by 100 ms, running whatever comes due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Answers each request with the headers of a HELD_LENGTH video and its first half, then holds
     * the connection open until reset or close, so the download stays in progress.
     */
    private static final class HalfServer {
        private final ServerSocket mSocket;
        /**
         * Filled on the server thread and read on the test thread, keyed by request path such as
         * "/videos/A.mp4".
         */
        private final Map<String, Socket> mHeld = new ConcurrentHashMap<String, Socket>();

        HalfServer() throws IOException {
            // Port 0 takes a free port; it listens on loopback only, with a backlog of 50.
            mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this::serve, "HalfServer");
            // A daemon, so the thread blocked in accept does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + mSocket.getLocalPort() + "/videos/" + name + ".mp4";
        }

        private void serve() {
            try {
                while (true) {
                    Socket socket = mSocket.accept();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request line is "METHOD path VERSION", so the second token is the path.
                    String path = in.readLine().split(" ")[1];
                    // Reads until the blank line that ends the headers.
                    while (!in.readLine().isEmpty()) {
                        // Skips the request's headers.
                    }
                    // Stored before the write, so reset and end can find the socket as soon as the
                    // client shows progress.
                    mHeld.put(path, socket);
                    // Arrays.copyOf pads the headers with 30,720 zero bytes, the first half of the
                    // announced body.
                    byte[] head = ("HTTP/1.1 200 OK\r\nContent-Length: " + HELD_LENGTH + "\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1);
                    // One write, so the half arrives in large reads that each report progress.
                    OutputStream out = socket.getOutputStream();
                    out.write(Arrays.copyOf(head, head.length + HELD_LENGTH / 2));
                    out.flush();
                }
            } catch (IOException closed) {
                // Closed by the test.
            }
        }

        /** Breaks off the connection of a url with a reset. */
        void reset(String url) throws IOException {
            // The socket is found by the url's path, the same key the serve loop used.
            Socket socket = mHeld.get(Uri.parse(url).getPath());
            // Linger on with timeout 0 makes close send a TCP reset instead of an orderly end, so
            // the client's read fails with an error.
            socket.setSoLinger(true, 0);
            socket.close();
        }

        /** Closes the connection of a url in the ordinary way, short of the announced length. */
        void end(String url) throws IOException {
            // An orderly close: the client sees end of stream after 30K of the announced 60K.
            mHeld.get(Uri.parse(url).getPath()).close();
        }

        void close() throws IOException {
            // The listening socket closes first, ending the serve loop, and then the held
            // connections close.
            mSocket.close();
            for (Socket socket : mHeld.values()) {
                socket.close();
            }
        }
    }
}
