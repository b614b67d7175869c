/*
 * Robolectric tests that drive FavoritesActivity through its views. Each test favourites videos
 * with rising timestamps and builds the activity in open. It then clicks grid cells, or bar
 * buttons found by their Action tag, and checks grid names, bar tags, dialogs, toasts and the
 * intent sent to PlayerActivity. Every click is followed by draining the main looper, so posted
 * work has run before the asserts. mActivity exists only after open, so every helper that reads
 * views needs open first.
 */
package com.fennono.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennono.client.Constants;
import com.fennono.client.PlayService;
import com.fennono.client.R;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FavoritesActivity: the favourites grid, its bottom bar (Action tags "select", "play", "cancel",
 * "all", "radnom") and the back action.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    /** The player's "requested_playmode" values. */
    private static final int LOOP = 0;
    private static final int RANDOM = 2;

    /**
     * Fixtures built fresh for each test instance. Each name is the text the grid shows in
     * video_name, and the name also forms the video's URLs, which the removal test looks up.
     */
    private final VideoItem mA = video("A");
    private final VideoItem mB = video("B");
    private final VideoItem mC = video("C");
    private Context mApp;
    /**
     * Assigned by open and read by every view helper; it stays null until open runs.
     */
    private FavoritesActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Called again in playAllAndPlayRandomStartTheWholeListWithTheirMode, between its two
        // starts of the player.
        PlayService.requestUnlock();
        TestSupport.setUpDevice();
        TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsNewestFirstAndTapPlays() {
        open(mA, mB, mC);
        // open favourites A, B and C at 1000, 2000 and 3000 ms, so newest first gives C, B, A.
        assertEquals(Arrays.asList("C", "B", "A"), names());
        // Child 1 is B. The started intent is fed to a real PlayerActivity to check that the right
        // video arrives, not just that an intent was sent.
        grid().getChildAt(1).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals("B", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
    }

    @Test
    public void multiPlayStartsTheSelectedInListOrder() {
        open(mA, mB, mC);
        action("select");
        assertEquals(Arrays.asList("play", "cancel"), bottomTags());
        // Children 2 and 0 are A and C, tapped out of order. The intent lists C then A, so the
        // grid order wins over the tap order.
        grid().getChildAt(2).performClick();
        grid().getChildAt(0).performClick();
        assertTrue(grid().getChildAt(0).findViewById(R.id.multi_play_indicate).isSelected());
        assertFalse(grid().getChildAt(1).findViewById(R.id.multi_play_indicate).isSelected());
        action("play");

        assertPlayed(Arrays.asList("C", "A"), LOOP);
        // Starting the selection also ends multi mode, so the normal buttons return.
        assertEquals(Arrays.asList("select", "all", "radnom"), bottomTags());
    }

    @Test
    public void startWithNoneSelectedToastsAndCancelLeavesMultiMode() {
        open(mA, mB);
        action("select");
        action("play");
        assertEquals(mApp.getString(R.string.no_video_selected), ShadowToast.getTextOfLatestToast());
        // A null intent means nothing was started, and the bar shows the activity is still in
        // multi mode.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(Arrays.asList("play", "cancel"), bottomTags());

        action("cancel");
        assertEquals(Arrays.asList("select", "all", "radnom"), bottomTags());
        // After cancel, a tap on a cell starts a single play again instead of toggling a
        // selection.
        grid().getChildAt(0).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playAllAndPlayRandomStartTheWholeListWithTheirMode() {
        open(mA, mB, mC);
        action("all");
        assertPlayed(Arrays.asList("C", "B", "A"), LOOP);
        // Needed again before the second start, as setUp does before the first.
        PlayService.requestUnlock();
        action("radnom");
        assertPlayed(Arrays.asList("C", "B", "A"), RANDOM);
    }

    @Test
    public void emptyListShowsItsMessageAndTheButtonsDoNothing() {
        open();
        assertTrue(mActivity.findViewById(R.id.favorites_empty).isShown());
        assertEquals(mApp.getString(R.string.favorites_empty),
                ((TextView) mActivity.findViewById(R.id.favorites_empty)).getText().toString());
        // With no rows, "select" does not enter multi mode, and the bar keeps its normal tags.
        action("select");
        assertEquals(Arrays.asList("select", "all", "radnom"), bottomTags());
        action("all");
        action("radnom");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void removeAsksFirstThenRemovesTheRow() {
        open(mA, mB, mC);
        // Child 1 is B. Its own remove button opens the confirmation, and nothing is removed
        // before an answer.
        grid().getChildAt(1).findViewById(R.id.favorite_item_remove).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.warning_msg_remove_favorite), shadowOf(warning).getMessage().toString());
        // The negative answer must leave all three rows in place.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("C", "B", "A"), names());

        grid().getChildAt(1).findViewById(R.id.favorite_item_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("C", "A"), names());
        // The removal reaches storage as well as the grid, checked by B's URL.
        assertFalse(ModelUtil.isFavorited(mApp, mB.getUrl()));
    }

    @Test
    public void backLeavesMultiModeFirstThenFinishes() {
        open(mA);
        action("select");
        // action also searches ext_actions, so "back" can come from either bar. The first press
        // only leaves multi mode.
        action("back");
        assertFalse(mActivity.isFinishing());
        assertEquals(Arrays.asList("select", "all", "radnom"), bottomTags());
        // Indicators are hidden again once multi mode ends.
        assertFalse(grid().getChildAt(0).findViewById(R.id.multi_play_indicate).isShown());
        action("back");
        assertTrue(mActivity.isFinishing());
    }

    /** Favourites the videos one second apart, oldest first, then starts the activity. */
    private void open(VideoItem... videos) {
        // Times are 1000 * (i + 1), so three videos get 1000, 2000 and 3000 ms, and a later
        // argument is newer.
        for (int i = 0; i < videos.length; i++) {
            ModelUtil.favorite(mApp, videos[i], 1000L * (i + 1));
        }
        mActivity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // Lets the list that the activity posts be laid out before a test reads the grid.
        idle();
    }

    private ViewGroup grid() {
        return mActivity.findViewById(R.id.favorites_content);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            names.add(((TextView) grid().getChildAt(i).findViewById(R.id.video_name)).getText().toString());
        }
        return names;
    }

    /** Clicks the button of the bottom bar or of the action bar that carries the action's tag. */
    private void action(String tag) {
        // The bottom bar is searched before the action bar. The first shown button with the tag
        // wins, and hidden buttons are skipped.
        for (int id : new int[] {R.id.bottom_bar, R.id.ext_actions}) {
            ViewGroup bar = mActivity.findViewById(id);
            for (int i = 0; i < bar.getChildCount(); i++) {
                View button = bar.getChildAt(i);
                // Every child must carry a BaseFragment.Action tag; a null tag throws here.
                if (button.isShown() && tag.equals(((BaseFragment.Action) button.getTag()).tag())) {
                    button.performClick();
                    idle();
                    return;
                }
            }
        }
        // Reached only when neither bar has a shown button with this tag.
        throw new AssertionError("No button for " + tag);
    }

    /**
     * Unlike action, this also lists hidden buttons, so it shows the whole bar as the activity set
     * it up.
     */
    private List<String> bottomTags() {
        ViewGroup bar = mActivity.findViewById(R.id.bottom_bar);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            tags.add(((BaseFragment.Action) bar.getChildAt(i).getTag()).tag());
        }
        return tags;
    }

    private void assertPlayed(List<String> names, int mode) {
        // Robolectric hands out each started intent once, so this reads the newest start not yet
        // checked.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        List<String> played = new ArrayList<>();
        for (VideoItem video : intent.<VideoItem>getParcelableArrayListExtra(Constants.EXTRA_VIDEOS)) {
            played.add(video.getName());
        }
        assertEquals(names, played);
        // The -1 default makes a missing extra fail instead of matching LOOP, which is 0.
        assertEquals(mode, intent.getIntExtra(Constants.EXTRA_REQUESTED_PLAYMODE, -1));
    }

    private static VideoItem video(String name) {
        return new VideoItem(name, "http://www.videoclient.example/videos/" + name + ".mp4",
                "http://www.videoclient.example/thumbs/" + name + ".png");
    }

    private static void idle() {
        // Runs the tasks due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
