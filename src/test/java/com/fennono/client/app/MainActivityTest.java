/*
 * Robolectric tests of the home screen against the stub server that TestSupport starts. They cover
 * the first start, the playlist fetch and its cache timestamp, an offline start, multi-play, the
 * bar buttons, the side menus and the eye-protection countdown. Some tests hide server videos by
 * moving their files from VIDEOS into HIDDEN; restoreServer moves them back both before and after
 * every test. The countdown tests advance the main looper's clock with idle(ms), so elapsed time
 * is exact and not real time.
 */
package com.fennono.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvishew.pagedview.GridPagedView;
import com.fennono.client.Constants;
import com.fennono.client.DefaultPreferencesWrapper;
import com.fennono.client.PlayMode;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.TestSupport;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.ModelUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen (MainActivity with its HomeFragment) against the stub server: start from the
 * launcher, the cached playlist, tap and multi-play, the bottom and action bar buttons, and the
 * eye-protection countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The server's playlist in grid order, as awaitGrid and names read it.
     */
    private static final List<String> SERVER_NAMES = Arrays.asList("City Lights", "Mountain Trail", "Ocean Waves");
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /** 30 minutes less the 10 s countdown. */
    private static final long EYES_PERIOD = 30 * 60 * 1000L - 10 * 1000L;
    /**
     * Files moved out of VIDEOS drop out of the server's playlist, which
     * cacheIsKeptForFifteenDaysThenFetchedAgain relies on.
     */
    private static final File VIDEOS = new File(TestSupport.DATA, "videos");
    private static final File HIDDEN = new File(TestSupport.DATA, "videos.hidden");

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpDevice();
        TestSupport.startServer();
        PlayService.requestUnlock();
        mApp = RuntimeEnvironment.getApplication();
        restoreServer(); // in case an earlier run was stopped midway
    }

    /** Puts back the server's videos that a test hid. */
    @After
    public void restoreServer() {
        // listFiles returns null when HIDDEN does not exist, so with nothing hidden this does
        // nothing.
        File[] hidden = HIDDEN.listFiles();
        if (hidden != null) {
            for (File f : hidden) {
                assertTrue(f.renameTo(new File(VIDEOS, f.getName())));
            }
            // delete only succeeds on an empty directory; the assert fails if a move left a file
            // behind.
            assertTrue(HIDDEN.delete());
        }
    }

    // Start

    @Test
    public void launcherIsMainActivityShowingTheServersVideos() {
        // The launch intent comes from the package manifest, which proves MainActivity is the
        // launcher entry.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(SERVER_NAMES, awaitGrid(activity));
    }

    // Home

    @Test
    public void fetchesAndCachesThePlaylistAndATapPlaysTheVideo() {
        MainActivity activity = start().get();
        assertEquals(SERVER_NAMES, awaitGrid(activity));
        // A timestamp under 60 s old means this start fetched the list and stored the time.
        assertTrue("playlist_last_update set", System.currentTimeMillis() - lastUpdate() < 60000);

        // Child 1 is Mountain Trail, the middle server video.
        grid(activity).getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Mountain Trail", name(play.getParcelableExtra(Constants.EXTRA_VIDEO)));
        // The tap records the video in the history, which is read newest first.
        assertEquals("Mountain Trail", ModelUtil.loadHistorys(mApp, "played_time", true).get(0).getName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals("Mountain Trail", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
    }

    /** Offline the fragment must not fetch: the grid can then only come from the cache. */
    @Test
    public void offlineStartShowsTheNetworkDialogAndTheCachedPlaylistIfAny() {
        // A null active network stands for offline.
        setNetwork(false);
        MainActivity offline = start().get();
        assertTrue(networkDialogShowing());
        assertTrue(reloadShown(offline));
        // Offline with no cache yet, the grid stays empty and reload is offered.
        assertEquals(0, grid(offline).getChildCount());

        setNetwork(true);
        ActivityController<MainActivity> online = start();
        assertEquals(SERVER_NAMES, awaitGrid(online.get()));
        // This online start fills the cache that the third, offline start reads.
        online.pause().stop().destroy();

        setNetwork(false);
        MainActivity cached = start().get();
        // names, not awaitGrid: the cached list must be there right after setup, with no fetch to
        // wait for.
        assertEquals(SERVER_NAMES, names(cached));
        assertTrue(grid(cached).isShown());
    }

    /** The server loses a video after the first start: only a new fetch shows that. */
    @Test
    public void cacheIsKeptForFifteenDaysThenFetchedAgain() {
        assertEquals(SERVER_NAMES, awaitGrid(start().get()));
        // City Lights is gone from the server from here on, so it shows only while the cache is
        // used.
        hideServerVideos("City_Lights.mp4");

        // 14 days old is still inside the fifteen-day limit, so the cached list still has City
        // Lights.
        setLastUpdate(System.currentTimeMillis() - 14 * DAY);
        assertEquals(SERVER_NAMES, names(start().get()));

        // At 16 days the list is fetched again, City Lights drops out, and the timestamp is
        // renewed.
        setLastUpdate(System.currentTimeMillis() - 16 * DAY);
        assertEquals(SERVER_NAMES.subList(1, 3), awaitGrid(start().get()));
        assertTrue(System.currentTimeMillis() - lastUpdate() < 60000);
    }

    @Test
    public void emptyFetchShowsReloadAndNoMultiModeAndReloadFetchesAgain() {
        // Every file is hidden, so the server's playlist is empty.
        hideServerVideos(VIDEOS.list());
        MainActivity activity = start().get();
        TestSupport.idleUntil(() -> reloadShown(activity), 10000);
        assertEquals(0, grid(activity).getChildCount());
        // 0 is the getLong default, so the empty result was never stamped.
        assertEquals("an empty playlist is not kept as fresh", 0, lastUpdate());

        // With nothing in the grid, "select" does not enter multi mode.
        button(activity, "select").performClick();
        assertEquals(Arrays.asList("select", "favorite", "download"), buttons(activity));

        // The server is restored mid-test; the later @After call then finds no HIDDEN directory
        // and does nothing.
        restoreServer();
        activity.findViewById(R.id.pl_reload).performClick();
        assertEquals(SERVER_NAMES, awaitGrid(activity));
        assertFalse(reloadShown(activity));
        assertTrue(lastUpdate() > 0);
    }

    // Home multi-play

    @Test
    public void multiPlayStartsTheSelectedVideosInListOrder() {
        MainActivity activity = start().get();
        awaitGrid(activity);
        button(activity, "select").performClick();
        assertEquals(Arrays.asList("play", "cancel"), buttons(activity));

        grid(activity).getChildAt(2).performClick(); // tapped out of order: played in list order
        grid(activity).getChildAt(0).performClick();
        // City Lights and Ocean Waves are selected, and Mountain Trail in between is not.
        assertEquals(Arrays.asList(true, false, true), selections(activity));
        button(activity, "play").performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        List<String> played = new ArrayList<>();
        for (VideoItem video : play.<VideoItem>getParcelableArrayListExtra(Constants.EXTRA_VIDEOS)) {
            played.add(video.getName());
        }
        assertEquals(Arrays.asList("City Lights", "Ocean Waves"), played);
        assertEquals(PlayMode.toInt(PlayMode.LOOP), play.getIntExtra(Constants.EXTRA_REQUESTED_PLAYMODE, -1));
        assertEquals(Arrays.asList("select", "favorite", "download"), buttons(activity));
    }

    @Test
    public void startWithNothingSelectedToastsAndStaysAndCancelClearsTheSelection() {
        MainActivity activity = start().get();
        awaitGrid(activity);
        button(activity, "select").performClick();
        grid(activity).getChildAt(1).performClick();
        grid(activity).getChildAt(1).performClick(); // a second tap deselects
        button(activity, "play").performClick();
        assertEquals(mApp.getString(R.string.no_video_selected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("play", "cancel"), buttons(activity));

        // A selection is made just before cancel, so the later all-false check proves cancel
        // cleared it.
        grid(activity).getChildAt(0).performClick();
        button(activity, "cancel").performClick();
        assertEquals(Arrays.asList("select", "favorite", "download"), buttons(activity));
        // Outside multi mode the indicators are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, grid(activity).getChildAt(0).findViewById(R.id.multi_play_indicate).getVisibility());

        button(activity, "select").performClick();
        // selections also asserts that each indicator is visible again, which holds only in multi
        // mode.
        assertEquals(Arrays.asList(false, false, false), selections(activity));
    }

    // Home buttons

    @Test
    public void buttonsOpenFavoritesDownloadsAndTheSideMenus() {
        MainActivity activity = start().get();
        awaitGrid(activity);
        button(activity, "favorite").performClick();
        assertEquals(FavoritesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        button(activity, "download").performClick();
        assertEquals(DownloadsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The settings button opens the sliding menu showing the settings frame only.
        activity.findViewById(R.id.setting).performClick();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        assertTrue(activity.findViewById(R.id.settings_frame).isShown());
        assertFalse(activity.findViewById(R.id.histories_frame).isShown());

        // The history button then swaps the shown frame within the same menu.
        activity.findViewById(R.id.history).performClick();
        assertTrue(activity.findViewById(R.id.histories_frame).isShown());
        assertFalse(activity.findViewById(R.id.settings_frame).isShown());
    }

    // Eye protection

    @Test
    public void eyeProtectionCountsDownAfterThePeriodAndDismissRestartsTheTimer() {
        // The update check is off, so the latest dialog can only be the countdown.
        awaitGrid(startWithoutUpdateCheck().get());
        setEyesProtection(true);
        // 1,789,000 ms shows nothing; another 1000 reaches 1,790,000 and the countdown opens at
        // 10.
        idle(EYES_PERIOD - 1000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1000);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue("countdown after the period", countdown != null && countdown.isShowing());
        assertEquals(R.drawable.countdown_10, number(countdown));
        // Three seconds later it shows 7, one step per second.
        idle(3000);
        assertEquals(R.drawable.countdown_7, number(countdown));

        countdown.findViewById(R.id.cancel).performClick();
        assertFalse(countdown.isShowing());
        // Dismissing restarts the timer, so the old dialog is still the latest after 1,789,000 ms,
        // and a new one exists after 1,791,000 ms.
        idle(EYES_PERIOD - 1000);
        assertEquals(countdown, ShadowDialog.getLatestDialog());
        idle(2000);
        assertNotEquals(countdown, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eyeProtectionTimerHoldsWhilePausedAndTheCountdownClosesItselfAtZero() {
        ActivityController<MainActivity> controller = startWithoutUpdateCheck();
        awaitGrid(controller.get());
        setEyesProtection(true);
        // 1,000,000 of the 1,790,000 ms pass, and then the activity pauses.
        idle(1000000);
        controller.pause();
        // A whole period while paused must not open the dialog.
        idle(EYES_PERIOD);
        assertNull(ShadowDialog.getLatestDialog());
        controller.resume();
        // Remaining time is 790,000 ms; 789,000 shows nothing and the next 1000 opens the dialog,
        // so paused time did not count.
        idle(EYES_PERIOD - 1000000 - 1000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1000);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue("countdown after the remaining time", countdown != null && countdown.isShowing());
        // Ten seconds reach countdown_0, and the dialog closes itself.
        idle(10000);
        assertEquals(R.drawable.countdown_0, number(countdown));
        assertFalse(countdown.isShowing());
    }

    @Test
    public void aCountdownDismissedWhileAwayStartsOneFullPeriodFromTheReturn() {
        ActivityController<MainActivity> controller = startWithoutUpdateCheck();
        awaitGrid(controller.get());
        setEyesProtection(true);
        idle(EYES_PERIOD);
        Dialog countdown = ShadowDialog.getLatestDialog();
        controller.pause();
        // Dismissed while paused; idle(0) runs the tasks this posts before resume.
        countdown.dismiss();
        idle(0);
        controller.resume();
        // The new period counts from resume, so only after the full 1,790,000 ms is a second
        // dialog shown.
        idle(EYES_PERIOD - 1000);
        assertEquals(countdown, ShadowDialog.getLatestDialog());
        idle(1000);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eyeProtectionTurnedOffStopsTheTimerAndOnAgainStartsAFullPeriod() {
        awaitGrid(startWithoutUpdateCheck().get());
        setEyesProtection(true);
        // 1,000,000 ms pass and the setting is turned off; a whole period then passes with no
        // dialog.
        idle(1000000);
        setEyesProtection(false);
        idle(EYES_PERIOD);
        assertNull(ShadowDialog.getLatestDialog());
        setEyesProtection(true);
        // Turned on again, the full 1,790,000 ms apply, not the 790,000 ms left before.
        idle(EYES_PERIOD - 1000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1000);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue("countdown a full period after turning on again", countdown != null && countdown.isShowing());
    }

    private ActivityController<MainActivity> start() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** No update dialog then stands in the way of the dialogs under test. */
    private ActivityController<MainActivity> startWithoutUpdateCheck() {
        Setting.setUpdateAllowed(mApp, false);
        return start();
    }

    /**
     * Turns the setting as the settings screen does. The garbage collection first stands for the
     * app having run a while: the application must still hear of the change after one.
     */
    private void setEyesProtection(boolean allowed) {
        System.gc();
        Setting.setEyesProtectionAllowed(mApp, allowed);
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static GridPagedView grid(MainActivity activity) {
        return activity.findViewById(R.id.pl_content);
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        GridPagedView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.video_name)).getText().toString());
        }
        return names;
    }

    private static List<String> awaitGrid(MainActivity activity) {
        // Waits until the grid is both filled and shown, with 10000 as the limit passed to
        // idleUntil.
        TestSupport.idleUntil(() -> grid(activity).getChildCount() > 0 && grid(activity).isShown(), 10000);
        return names(activity);
    }

    private static List<Boolean> selections(MainActivity activity) {
        List<Boolean> selections = new ArrayList<>();
        GridPagedView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View indicator = grid.getChildAt(i).findViewById(R.id.multi_play_indicate);
            // Indicators are only visible in multi mode, so calling this outside it fails here.
            assertEquals(View.VISIBLE, indicator.getVisibility());
            selections.add(indicator.isSelected());
        }
        return selections;
    }

    private static boolean reloadShown(MainActivity activity) {
        View reload = activity.findViewById(R.id.pl_reload);
        // The reload view can be absent, which counts as not shown.
        return reload != null && reload.isShown();
    }

    private static List<String> buttons(MainActivity activity) {
        List<String> tags = new ArrayList<>();
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            tags.add(((BaseFragment.Action) bar.getChildAt(i).getTag()).tag());
        }
        return tags;
    }

    private static View button(MainActivity activity, String tag) {
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The first child whose Action tag matches is returned, whether or not it is shown.
            if (((BaseFragment.Action) bar.getChildAt(i).getTag()).tag().equals(tag)) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("No bottom button " + tag + " in " + buttons(activity));
    }

    private static int number(Dialog countdown) {
        // getCreatedFromResId gives the resource id of the shown image, compared with the
        // R.drawable.countdown_N ids.
        return shadowOf(((ImageView) countdown.findViewById(R.id.number)).getDrawable()).getCreatedFromResId();
    }

    private static String name(VideoItem video) {
        return video.getName();
    }

    private static boolean networkDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // btn_ok tells the network dialog apart from any other latest dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_ok) != null;
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network stands for online and null for offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private SharedPreferences prefs() {
        return DefaultPreferencesWrapper.getWrappedPreferences(mApp);
    }

    private long lastUpdate() {
        return prefs().getLong("playlist_last_update", 0);
    }

    private void setLastUpdate(long time) {
        // commit writes at once, so the next start already reads the new time.
        prefs().edit().putLong("playlist_last_update", time).commit();
    }

    private static void hideServerVideos(String... names) {
        // renameTo is asserted, so a name missing from VIDEOS fails the test instead of being
        // skipped.
        HIDDEN.mkdirs();
        for (String name : names) {
            assertTrue(new File(VIDEOS, name).renameTo(new File(HIDDEN, name)));
        }
    }
}
