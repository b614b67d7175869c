/*
 * Robolectric tests of the history menu inside MainActivity. Each test seeds the history with
 * ModelUtil.addOrUpdateHistory, starts MainActivity and opens the menu with the home button. It
 * then checks the ListView names, the empty message, the clear dialog and collapsing. The history
 * is seeded before open, while one test adds an entry after open to check that the shown list
 * follows storage.
 */
package com.fennono.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.TestSupport;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.ModelUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The history menu on the right of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoriesFragmentTest {
    /**
     * Fixtures whose names are what video_name shows in each history row.
     */
    private final VideoItem mA = video("A");
    private final VideoItem mB = video("B");
    private final VideoItem mC = video("C");
    private Context mApp;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        PlayService.requestUnlock();
        TestSupport.setUpDevice();
        TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
        // No update check: its dialog is not part of this job.
        Setting.setUpdateAllowed(mApp, false);
    }

    @Test
    public void listsNewestFirstAndTapPlaysAgainOnTop() {
        // A, B and C enter the history at 1000, 2000 and 3000 ms, so the list reads C, B, A.
        played(mA, mB, mC);
        open();
        assertEquals(Arrays.asList("C", "B", "A"), names());

        ListView list = mActivity.findViewById(R.id.histories_content);
        // Position 2 is A, the oldest entry.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals("A", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
        // After the player is built and the looper drained, the test expects A on top: playing
        // again gives A the newest history time.
        idle();
        assertEquals(Arrays.asList("A", "C", "B"), names());
    }

    @Test
    public void emptyListShowsItsMessageUntilSomethingIsPlayed() {
        open();
        assertTrue(mActivity.findViewById(R.id.histories_empty).isShown());
        // Added after the menu is open, so the shown list must update without reopening the menu.
        ModelUtil.addOrUpdateHistory(mApp, mB, 1000);
        idle();
        assertFalse(mActivity.findViewById(R.id.histories_empty).isShown());
        assertEquals(Arrays.asList("B"), names());
    }

    @Test
    public void clearAsksFirstAndCancelKeepsTheList() {
        played(mA, mB);
        open();
        mActivity.findViewById(R.id.btn_clear_histories).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.clear_histories_warning_msg), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("B", "A"), names());

        mActivity.findViewById(R.id.btn_clear_histories).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // names returns an empty list while the ListView is hidden, so this covers both an emptied
        // and a hidden list.
        assertEquals(Arrays.asList(), names());
        assertTrue(mActivity.findViewById(R.id.histories_empty).isShown());
        // The clear must reach storage, not just the view.
        assertTrue(ModelUtil.loadHistorys(mApp, "played_time", true).isEmpty());
    }

    @Test
    public void collapseReturnsToTheContent() {
        open();
        assertTrue(mActivity.findViewById(R.id.histories_frame).isShown());
        // The id is used as the layout declares it.
        mActivity.findViewById(R.id.histories_colleps).performClick();
        idle();
        // Collapsing hides the history frame and shows the home content again.
        assertFalse(mActivity.findViewById(R.id.histories_frame).isShown());
        assertTrue(mActivity.findViewById(R.id.content_frame).isShown());
    }

    /** Enters the videos into the history one second apart, oldest first. */
    private void played(VideoItem... videos) {
        for (int i = 0; i < videos.length; i++) {
            // Times are 1000 * (i + 1) ms, so the later argument has the newer time.
            ModelUtil.addOrUpdateHistory(mApp, videos[i], 1000L * (i + 1));
        }
    }

    /** Starts MainActivity and opens the history menu with its button on the home screen. */
    private void open() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is opened the way a user does, with the history button on the home screen.
        mActivity.findViewById(R.id.history).performClick();
        idle();
    }

    private List<String> names() {
        ListView list = mActivity.findViewById(R.id.histories_content);
        List<String> names = new ArrayList<>();
        // A hidden list is read as empty, even if it still has children.
        if (list.isShown()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.video_name)).getText().toString());
            }
        }
        return names;
    }

    private static VideoItem video(String name) {
        return new VideoItem(name, "http://www.videoclient.example/videos/" + name + ".mp4",
                "http://www.videoclient.example/thumbs/" + name + ".png");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
