/*
 * Each test has a bare host activity make the PlayService request, takes the intent that request
 * started, builds PlayerActivity from it and then moves the paused main looper's clock forward
 * with idle. Because that clock drives every timer and media player callback, progress,
 * completion, the sleep timer and the switch to the next video all happen only inside idle,
 * complete or start. setUp must run before any request: it fixes the fake media length and obtains
 * the application and PlayService instances that every test shares. Checks read on-screen text,
 * view visibility, stored settings and the stream volume.
 */
package com.fennono.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fennono.client.PlayMode;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.ModelUtil;
import com.fennono.client.widget.VideoView;
import com.meldelia.levelup.views.gallery.Gallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Starts the player through PlayService and drives it with Robolectric's media player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Length that every fake video reports, 60,000 ms. complete() idles one second past it, and
     * the "01:00" total-time label is derived from it.
     */
    private static final int DURATION_MS = 60 * 1000;

    /**
     * The three items differ only in name, and their URLs come from the name, so each has its own
     * media data source and an exception can be tied to one of them alone.
     */
    private final VideoItem mA = video("A");
    private final VideoItem mB = video("B");
    private final VideoItem mC = video("C");
    private FennonoApplication mApp;
    private PlayService mPlayService;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and the preparation delay: 60 s long and ready after 100
        // ms, so the one-second idle in start() is enough for a video to begin playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 100));
        PlayService.requestUnlock();
        mApp = (FennonoApplication) RuntimeEnvironment.getApplication();
        // PlayService is obtained from the application's getSystemService under
        // PlayService.PLAY_SERVICE, so the application has to answer that name.
        mPlayService = (PlayService) mApp.getSystemService(PlayService.PLAY_SERVICE);
    }

    // One video

    @Test
    public void oneVideoOpensShowsNameAndPlays() {
        // The expected labels show whole seconds: just under a second of playback still reads
        // 00:00, and three more seconds read 00:03, while the total of 01:00 is DURATION_MS.
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mA));
        assertEquals("A", name(player));
        assertTrue(videoView(player).isPlaying());
        assertEquals("00:00", ((TextView) player.findViewById(R.id.time_current)).getText().toString());
        idle(3000);
        assertEquals("00:03", ((TextView) player.findViewById(R.id.time_current)).getText().toString());
        assertEquals("01:00", ((TextView) player.findViewById(R.id.time)).getText().toString());
    }

    /**
     * B starts in the middle of a three-item playlist, so one completion goes forward to C and the
     * next has to wrap around to A.
     */
    @Test
    public void completionMovesThroughPlaylistByMode() {
        // The playlist is stored on the application before the request, and PlayerActivity follows
        // it when a video ends.
        mApp.setPlaylist(Arrays.asList(mA, mB, mC));
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mB));
        complete();
        assertEquals("C", name(player));
        complete();
        assertEquals("A", name(player)); // LOOP wraps
        click(player, R.id.player_controller_mode); // SINGLE
        complete();
        // In SINGLE mode a completion replays the same item and leaves it playing instead of
        // stopping.
        assertEquals("A", name(player));
        assertTrue(videoView(player).isPlaying());
    }

    @Test
    public void errorShowsRetryTipAndFinishes() {
        // The exception is registered only for A's URL, so only A fails to prepare. The player is
        // expected to show the retry tip as a toast and finish itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mA.getUrl()), new IOException("broken"));
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mA));
        assertEquals(mApp.getString(R.string.player_retry_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    // Several videos

    @Test
    public void multiPlayMarksCurrentAndTapPlaysAnother() {
        // multiPlay builds one gallery child per item, three here, and marks the first one.
        PlayerActivity player = open(ctx -> mPlayService.multiPlay(ctx, Arrays.asList(mA, mB, mC), PlayMode.SINGLE));
        Gallery gallery = player.findViewById(R.id.recommended_list);
        assertEquals(3, gallery.getChildCount());
        assertMarked(gallery, 0);
        // The gallery starts hidden. The switcher shows it, and a pick hides it again with GONE.
        click(player, R.id.recommended_switcher);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // Tapping the third child plays C. The one-second idle covers C's 100 ms preparation
        // before its name shows.
        gallery.getChildAt(2).performClick();
        idle(1000);
        assertEquals("C", name(player));
        assertMarked(gallery, 2);
        assertEquals(View.GONE, gallery.getVisibility());
        complete(); // SINGLE stays
        assertEquals("C", name(player));
    }

    @Test
    public void recommendedListIsNavigatedFromGivenIndex() {
        // The index must match the item being played: B is at index 1 of the list, so the mark
        // starts on the second child.
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mB, new ArrayList<>(Arrays.asList(mA, mB, mC)), 1));
        Gallery gallery = player.findViewById(R.id.recommended_list);
        assertMarked(gallery, 1);
        click(player, R.id.player_controller_next);
        idle(1000);
        assertEquals("C", name(player));
        // After wrapping to A, the mark moves to child 0, so the gallery stays in step with the
        // video that is playing.
        complete(); // LOOP wraps past the last
        assertEquals("A", name(player));
        assertMarked(gallery, 0);
    }

    @Test
    public void backCollapsesGalleryFirstThenFinishes() {
        PlayerActivity player = open(ctx -> mPlayService.multiPlay(ctx, Arrays.asList(mA, mB), PlayMode.LOOP));
        click(player, R.id.recommended_switcher);
        // With the gallery open, the first back press only collapses it. The second press finishes
        // the activity.
        player.onBackPressed();
        assertEquals(View.GONE, player.findViewById(R.id.recommended_list).getVisibility());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    // Controls

    @Test
    public void favoriteToggles() {
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mA));
        // The favorite state is looked up by the video URL through ModelUtil, so each click flips
        // the stored flag.
        click(player, R.id.player_favorite);
        assertTrue(ModelUtil.isFavorited(mApp, mA.getUrl()));
        click(player, R.id.player_favorite);
        assertFalse(ModelUtil.isFavorited(mApp, mA.getUrl()));
    }

    @Test
    public void lockBlocksOtherControls() {
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mA));
        // While the lock is on, the favorite, pause and back clicks must all do nothing. A second
        // lock click releases it, and pause and back work again.
        click(player, R.id.player_lock);
        click(player, R.id.player_favorite);
        click(player, R.id.player_controller_pause);
        click(player, R.id.player_back);
        assertFalse(ModelUtil.isFavorited(mApp, mA.getUrl()));
        assertTrue(videoView(player).isPlaying());
        assertFalse(player.isFinishing());
        click(player, R.id.player_lock);
        click(player, R.id.player_controller_pause);
        assertFalse(videoView(player).isPlaying());
        click(player, R.id.player_back);
        assertTrue(player.isFinishing());
    }

    @Test
    public void soundSwitchAndVolumeKeysAreSaved() {
        // The saved volume of 5 is written before the player opens, so the check after opening
        // proves it is applied to STREAM_MUSIC on resume.
        Setting.setLastVolumn(mApp, 5);
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mA));
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // restored on resume
        // A volume-up key raises the volume by one step, 5 to 6, and the new value goes both to
        // the stream and to Setting.
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, Setting.getLastVolume(mApp, -1));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Turning the sound off sets the stream to 0 but keeps 6 as the saved volume. Turning it
        // back on restores that 6.
        click(player, R.id.player_sound_switcher);
        assertFalse(Setting.isSoundOn(mApp));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(player, R.id.player_sound_switcher);
        assertTrue(Setting.isSoundOn(mApp));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sleepTimerShowsTipAndPauses() {
        // A one-hour video cannot complete during the five-minute wait, so nothing but the sleep
        // timer can pause it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 100));
        PlayerActivity player = open(ctx -> mPlayService.play(ctx, mA));
        click(player, R.id.player_controller_sleep);
        assertEquals("Sleep after 5 minutes", ShadowToast.getTextOfLatestToast());
        // One second before the sleep time no dialog exists yet. Two seconds later the tip is
        // showing and playback is paused.
        idle(Setting.getSleepModeTime(mApp) - 1000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(2000);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        assertFalse(videoView(player).isPlaying());
    }

    @Test
    public void aSleepTimerDueWhileAwayShowsItsTipOnReturnAndKeepsTheVideoPaused() {
        // Here the timer comes due while the activity is paused. No tip may appear then; it must
        // show on resume, and the video must stay paused.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 100));
        ActivityController<PlayerActivity> controller = start(ctx -> mPlayService.play(ctx, mA));
        click(controller.get(), R.id.player_controller_sleep);
        controller.pause();
        idle(Setting.getSleepModeTime(mApp) + 1000);
        assertNull(ShadowDialog.getLatestDialog());
        controller.resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(videoView(controller.get()).isPlaying());
    }

    /**
     * These URLs are never fetched; the shadow media player only uses them as keys for media info
     * and errors.
     */
    private static VideoItem video(String name) {
        return new VideoItem(name, "http://www.videoclient.example/videos/" + name + ".mp4",
                "http://www.videoclient.example/thumbs/" + name + ".png");
    }

    /** Lets a plain activity make the request, then opens the player with the intent it started. */
    private PlayerActivity open(Consumer<Context> request) {
        return start(request).get();
    }

    /**
     * Because the host is a plain Activity, the start request is only recorded by its shadow, and
     * getNextStartedActivity hands the recorded intent to a fully set-up PlayerActivity. The
     * controller is returned so tests can pause and resume the player.
     */
    private static ActivityController<PlayerActivity> start(Consumer<Context> request) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        request.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The one-second idle lets the 100 ms preparation finish, so the tests start with the
        // video already playing.
        idle(1000);
        return player;
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task that falls due in
     * that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One second past DURATION_MS lets the completion callback run and the next video get through
     * its 100 ms preparation.
     */
    private static void complete() {
        idle(DURATION_MS + 1000);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String name(Activity activity) {
        return ((TextView) activity.findViewById(R.id.player_name)).getText().toString();
    }

    private static VideoView videoView(Activity activity) {
        return activity.findViewById(R.id.videoview);
    }

    /**
     * The marked item is the one whose background is a ColorDrawable. Every other child must lack
     * one, and the message names the index that failed.
     */
    private static void assertMarked(Gallery gallery, int position) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            assertEquals("item " + i, i == position, gallery.getChildAt(i).getBackground() instanceof ColorDrawable);
        }
    }
}
