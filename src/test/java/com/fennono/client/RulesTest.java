/*
 * Unit checks, on a Robolectric application, of the static rules that the app's services and
 * screens build on. Each test calls a rule directly and asserts its return value or the
 * preference, table or started-activity state it leaves behind. setUp takes the shared application
 * and clears the static play lock before every test, because a lock taken by an earlier play call
 * would drop the first play request here. The wifi test sets its flag back to false at the end so
 * later tests see mobile networks allowed.
 */
package com.fennono.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fennono.client.http.FeedbackHelper;
import com.fennono.client.http.HttpChecker;
import com.fennono.client.model.HistoryItem;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.JSONUtil;
import com.fennono.client.util.ModelUtil;
import com.fennono.client.util.PathUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on: settings, play modes, sizes, playlist parsing, network checks,
 * the history and favourite tables, file paths and the play lock.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application, used as the Context for settings, resources, system services
     * and the database tables.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The play lock is static and outlives a test, so it is cleared here rather than relying
        // on test order.
        PlayService.requestUnlock();
    }

    @Test
    public void sleepModesMapToMinutesAndUnknownDescriptionsThrow() {
        // Mode 0 gives 0 ms and mode 3 gives 20 minutes, 20 × 60 × 1000 = 1,200,000 ms; an unknown
        // mode such as 9 also gives 0 instead of throwing.
        assertEquals(0, Setting.sleepModeToTime(0));
        assertEquals(20 * 60 * 1000L, Setting.sleepModeToTime(3));
        assertEquals(0, Setting.sleepModeToTime(9));
        // Read before any setSleepMode call in this test, so this is the stored default: 5
        // minutes, 300,000 ms.
        assertEquals(5 * 60 * 1000L, Setting.getSleepModeTime(mApp));
        Setting.setSleepMode(mApp, 5);
        // Mode 5 is described by the 60-minute string.
        assertEquals(mApp.getString(R.string.sleep_mode_60), Setting.getSleepModeDescription(mApp));
        // The description array has 6 entries, indexes 0 to 5, so mode 6 is one past the end and
        // must throw IllegalArgumentException.
        assertEquals(6, mApp.getResources().getStringArray(R.array.sleep_mode).length);
        try {
            Setting.sleepModeToDescription(mApp, 6);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void playModesCycleAndUnknownNumbersFallBackToLoop() {
        // The modes cycle LOOP → SINGLE → RANDOM → LOOP, so three presses return to the start.
        assertEquals(PlayMode.SINGLE, PlayMode.nextMode(PlayMode.LOOP));
        assertEquals(PlayMode.RANDOM, PlayMode.nextMode(PlayMode.SINGLE));
        assertEquals(PlayMode.LOOP, PlayMode.nextMode(PlayMode.RANDOM));
        // A number outside the known modes falls back to LOOP, and a null mode converts to 2.
        assertEquals(PlayMode.LOOP, PlayMode.toMode(7));
        assertEquals(2, PlayMode.toInt(null));
    }

    @Test
    public void storageSizesKeepTheirUnits() {
        // Units step by 1024: 1536 B is 1.5 KiB but shows as "1K" with no decimals, while
        // 1,572,864 B (1.5 × 1024 × 1024) shows as "1.50M" with two decimals, as do gigabytes.
        assertEquals("0B", Utils.formatStorageSize(0));
        assertEquals("1K", Utils.formatStorageSize(1536));
        assertEquals("1.50M", Utils.formatStorageSize(1572864));
        assertEquals("2.00G", Utils.formatStorageSize(2 * Utils.SIZE_1G));
    }

    @Test
    public void playlistParsingDecodesUrlsAndStopsAtAMalformedEntry() throws Exception {
        // The first entry has percent-encoded urls, the second has no videoURL and no Thumbnail,
        // and the third is complete.
        JSONArray array = new JSONArray("[{\"title\":\"A\",\"videoURL\":\"http%3A%2F%2Fh%2Fa+b.mp4\","
                + "\"Thumbnail\":\"http%3A%2F%2Fh%2Fa.png\"},{\"title\":\"B\"},"
                + "{\"title\":\"C\",\"videoURL\":\"x\",\"Thumbnail\":\"y\"}]");
        List<VideoItem> videos = JSONUtil.createVideosFrom(array);
        // Only one item comes back: parsing stops at the malformed second entry, so the complete
        // third entry is dropped as well.
        assertEquals(1, videos.size());
        // Decoding turns "%3A%2F%2F" into "://" and "+" into a space.
        assertEquals("http://h/a b.mp4", videos.get(0).getUrl());
        assertEquals("http://h/a.png", videos.get(0).getThumbUrl());
    }

    @Test
    public void onlyWifiRejectsMobileNetworks() {
        // The shadow reports a connected mobile network as the active one.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Setting.setOnlyWifi(mApp, false);
        // With wifi-only off a mobile network counts as available; with it on the checking variant
        // refuses it.
        assertTrue(HttpChecker.isNetworkAvailableWithCheckingWifi(mApp));
        Setting.setOnlyWifi(mApp, true);
        assertFalse(HttpChecker.isNetworkAvailableWithCheckingWifi(mApp));
        // The plain check ignores the wifi-only setting and only asks whether a network is active;
        // with no active network info it returns false.
        assertTrue(HttpChecker.isNetworkAvailable(mApp));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(HttpChecker.isNetworkAvailable(mApp));
        // Restores the setting so tests that run later can download over the shadow's network.
        Setting.setOnlyWifi(mApp, false);
    }

    @Test
    public void feedbackErrorsHaveTheirMessages() {
        // Each known response code maps to its own string resource; an unknown code such as 0 maps
        // to the generic error message.
        assertEquals(R.string.error_network, FeedbackHelper.toastMsgOf(FeedbackHelper.Response.ERROR_NETWORK));
        assertEquals(R.string.error_json, FeedbackHelper.toastMsgOf(FeedbackHelper.Response.ERROR_JSON));
        assertEquals(R.string.error_unknown, FeedbackHelper.toastMsgOf(0));
    }

    @Test
    public void historyKeepsOneRowPerVideoAndFavoritesNoDuplicates() {
        VideoItem a = new VideoItem("A", "http://h/a.mp4", "http://h/a.png");
        VideoItem b = new VideoItem("B", "http://h/b.mp4", "http://h/b.png");
        // A is added twice, at 1000 and 3000, with B in between.
        ModelUtil.addOrUpdateHistory(mApp, a, 1000);
        ModelUtil.addOrUpdateHistory(mApp, b, 2000);
        ModelUtil.addOrUpdateHistory(mApp, a, 3000);
        // Ordered by played_time with true, the newest comes first: A at 3000, then B at 2000, so
        // A's second add updated its one row instead of adding a second.
        List<HistoryItem> histories = ModelUtil.loadHistorys(mApp, "played_time", true);
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(histories.get(0).getName(), histories.get(1).getName()));
        assertEquals(3000, histories.get(0).getPlayTime());
        // The first removal deletes rows and returns true; on the now empty table it returns
        // false.
        assertTrue(ModelUtil.removeHistories(mApp));
        assertFalse(ModelUtil.removeHistories(mApp));

        // Favouriting the same video twice returns true both times but keeps a single row.
        assertTrue(ModelUtil.favorite(mApp, a, 1));
        assertTrue(ModelUtil.favorite(mApp, a, 2));
        assertEquals(1, ModelUtil.loadFavorites(mApp, "favorite_time", true).size());
        // Favourites are looked up and removed by video url.
        assertTrue(ModelUtil.isFavorited(mApp, a.getUrl()));
        assertTrue(ModelUtil.removeFavorite(mApp, a.getUrl()));
        assertFalse(ModelUtil.isFavorited(mApp, a.getUrl()));
    }

    @Test
    public void videoPathsAreStablePerVideoAndDistinctBetweenThem() {
        // The path depends on both name and url: the same pair gives the same path, and a
        // different url with the same name gives another.
        String path = PathUtil.getVideoFilePath("Ocean Waves", "http://h/videos/Ocean_Waves.mp4");
        assertEquals(path, PathUtil.getVideoFilePath("Ocean Waves", "http://h/videos/Ocean_Waves.mp4"));
        assertNotEquals(path, PathUtil.getVideoFilePath("Ocean Waves", "http://h/videos/Other.mp4"));
        assertTrue(path.startsWith(PathUtil.getDataDirectoryPath()));
        // The partial file of a download is the final path with ".tmp" appended.
        assertEquals(path + ".tmp", PathUtil.getVideoTempFilePath("Ocean Waves", "http://h/videos/Ocean_Waves.mp4"));
        // Cache files are keyed by url, so two thumbs get two files.
        assertNotEquals(PathUtil.getCacheFilePath("http://h/a.png"), PathUtil.getCacheFilePath("http://h/b.png"));
    }

    @Test
    public void aSecondPlayRequestIsDroppedUntilUnlocked() {
        // A real activity is needed because play starts the player through it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The play service is reached as a system service under the app's own name.
        PlayService service = (PlayService) mApp.getSystemService(PlayService.PLAY_SERVICE);
        VideoItem a = new VideoItem("A", "http://h/a.mp4", "http://h/a.png");
        service.play(activity, a);
        // B is requested while A's request still holds the lock.
        service.play(activity, new VideoItem("B", "http://h/b.mp4", "http://h/b.png"));
        // Only A's intent was started; the next call returns null because B's request was dropped.
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals("A", ((VideoItem) first.getParcelableExtra(Constants.EXTRA_VIDEO)).getName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // After an unlock the same video can be played again.
        PlayService.requestUnlock();
        service.play(activity, a);
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
    }
}
