/*
 * setUp sets up the device and test server, resets two saved settings, and opens the menu in a
 * freshly built MainActivity. Each test then opens a panel by its list position: 0 is the
 * only-wifi and update switches, 1 is eye protection and sleep mode, 2 is feedback. An open panel
 * lives in popup_content_area inside settings_frame; assertClosed expects that area removed and
 * the frame hidden. Feedback goes out through an AsyncTask. Tests that swap the executor for a
 * list hold those tasks back, to run them later or to prove none was queued.
 */
package com.fennono.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings menu of MainActivity: its three panels open in a frame beside the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The path is relative to the working directory. It is read only after a submit, to find the
     * line this test sent.
     */
    private static final File FEEDBACK_LOG = new File("target/feedback.log");

    private Context mApp;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        PlayService.requestUnlock();
        TestSupport.setUpDevice();
        TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
        // Only-wifi is cached in a static field that outlives a test; the setter resets both.
        Setting.setOnlyWifi(mApp, false);
        // No update check: its dialog is not part of these jobs.
        Setting.setUpdateAllowed(mApp, false);
        // setup() runs create, start and resume. The click then opens the settings menu, and idle
        // runs its posted work so the list rows exist for openRow.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.findViewById(R.id.setting).performClick();
        idle();
    }

    @Test
    public void environmentPanelSavesOnlyWifiAndUpdatesThenCloses() {
        // Both switches read unchecked because setUp reset them. Reopening the panel after saving
        // proves it reads the stored values back.
        openRow(0);
        CheckBox onlyWifi = mActivity.findViewById(R.id.setting_switcher);
        CheckBox updates = mActivity.findViewById(R.id.setting_update_switcher);
        assertFalse(onlyWifi.isChecked());
        assertFalse(updates.isChecked());
        onlyWifi.performClick();
        updates.performClick();
        mActivity.findViewById(R.id.save).performClick();

        assertTrue(Setting.isOnlyWifi(mApp));
        assertTrue(Setting.isUpdateAllowed(mApp));
        assertClosed();
        openRow(0);
        assertTrue(((CheckBox) mActivity.findViewById(R.id.setting_switcher)).isChecked());
        assertTrue(((CheckBox) mActivity.findViewById(R.id.setting_update_switcher)).isChecked());
    }

    @Test
    public void timerPanelSavesEyeProtectionAndPickedSleepMode() {
        openRow(1);
        CheckBox eyes = mActivity.findViewById(R.id.setting_switcher);
        // The sleep-mode label opens a PopupWindow, and the test reads it from the application's
        // shadow.
        TextView sleepMode = mActivity.findViewById(R.id.setting_sleepmode_spinner);
        assertFalse(eyes.isChecked());
        assertEquals(mApp.getString(R.string.sleep_mode_5), sleepMode.getText().toString());
        eyes.performClick();
        sleepMode.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Picking text4 closes the popup, shows sleep_mode_20, and is expected to save sleep mode
        // 3.
        popup.getContentView().findViewById(R.id.text4).performClick();
        assertFalse(popup.isShowing());
        assertEquals(mApp.getString(R.string.sleep_mode_20), sleepMode.getText().toString());
        mActivity.findViewById(R.id.save).performClick();

        assertTrue(Setting.isEyesProtectionAllowed(mApp));
        assertEquals(3, Setting.getSleepMode(mApp));
        assertClosed();
    }

    @Test
    public void feedbackIsSubmittableOnlyWithTextAndReachesTheServer() throws Exception {
        openRow(2);
        View submit = mActivity.findViewById(R.id.submit);
        EditText suggestion = mActivity.findViewById(R.id.setting_feedback_suggestion);
        // Submit is enabled only while the suggestion has text, and emptying it disables the
        // button again.
        assertFalse(submit.isEnabled());
        suggestion.setText("x");
        assertTrue(submit.isEnabled());
        suggestion.setText("");
        assertFalse(submit.isEnabled());
        // The nanoTime suffix makes this run's line unique, since the log file can keep lines from
        // earlier runs.
        String text = "More cartoons " + System.nanoTime();
        suggestion.setText(text);
        ((EditText) mActivity.findViewById(R.id.setting_feedback_contact)).setText("me@example.org");
        submit.performClick();

        String success = mApp.getString(R.string.op_submit_feedback) + mApp.getString(R.string.success);
        TestSupport.idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The server's log line is expected to hold suggestion, contact and feedback type,
        // separated by tabs.
        assertTrue(feedbackLog().contains(text + "\tme@example.org\t" + mApp.getString(R.string.feedback_type)));
        assertClosed();
    }

    @Test
    public void aRefusedSubmitShowsTheErrorToastAndKeepsThePanel() {
        openRow(2);
        // The server refuses feedback without content; a click on the disabled button sends it.
        mActivity.findViewById(R.id.submit).performClick();

        // The panel must survive the error, so the suggestion field is still in the hierarchy.
        String error = mApp.getString(R.string.error_network);
        TestSupport.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNotNull(mActivity.findViewById(R.id.setting_feedback_suggestion));
    }

    @Test
    public void aFailureThatArrivesAfterTheScreenClosedIsDropped() {
        List<Runnable> tasks = new ArrayList<>();
        // Queued AsyncTasks wait in the list. The activity is destroyed first and the tasks run
        // after, so the result arrives once the screen is gone, and no toast may appear for it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        openRow(2);
        mActivity.findViewById(R.id.submit).performClick();
        mController.pause().stop().destroy();
        tasks.forEach(Runnable::run);
        idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void feedbackWithoutNetworkShowsTheDialogAndSendsNothing() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, submit must show a dialog with an OK button, queue no task and
        // keep the panel open.
        shadowOf(cm).setActiveNetworkInfo(null);
        openRow(2);
        ((EditText) mActivity.findViewById(R.id.setting_feedback_suggestion)).setText("offline");
        mActivity.findViewById(R.id.submit).performClick();
        idle();

        assertTrue("nothing is sent", tasks.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btn_ok));
        assertNotNull(mActivity.findViewById(R.id.setting_feedback_suggestion));
    }

    @Test
    public void feedbackResultLeavesAnotherPanelOpen() {
        // The result comes back while panel 0 is open. It must leave that panel and the frame in
        // place instead of closing them.
        openRow(2);
        ((EditText) mActivity.findViewById(R.id.setting_feedback_suggestion)).setText("late " + System.nanoTime());
        mActivity.findViewById(R.id.submit).performClick();
        openRow(0);

        String success = mApp.getString(R.string.op_submit_feedback) + mApp.getString(R.string.success);
        TestSupport.idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNotNull(mActivity.findViewById(R.id.setting_update_switcher));
        assertTrue(mActivity.findViewById(R.id.settings_frame).isShown());
    }

    /** The system re-creates a fragment through its no-argument constructor. */
    @Test
    public void aMenuTheSystemRecreatedOpensItsPanels() {
        // Fragment.instantiate goes through the class name. executePendingTransactions applies the
        // replace at once, so openRow reaches the new fragment's list.
        Fragment recreated = Fragment.instantiate(mActivity, SettingsFragment.class.getName());
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.settings_frame, recreated).commit();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        openRow(0);
        assertNotNull(mActivity.findViewById(R.id.setting_update_switcher));
    }

    @Test
    public void rowsSwapOnePanelAndBackClosesIt() {
        openRow(0);
        // Opening a second row replaces the first panel instead of stacking on it, so the area
        // holds exactly one child.
        openRow(1);
        assertEquals(1, ((ViewGroup) mActivity.findViewById(R.id.popup_content_area)).getChildCount());
        assertNotNull(mActivity.findViewById(R.id.setting_sleepmode_spinner));
        assertNull(mActivity.findViewById(R.id.setting_update_switcher));

        // The back key must be consumed, with true returned, to close the panel without finishing
        // the activity.
        assertTrue(mActivity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertClosed();
        assertFalse(mActivity.isFinishing());
    }

    /**
     * getChildAt counts only the rows that are laid out, so position must be a visible row. The
     * idle then applies the panel change.
     */
    private void openRow(int position) {
        ListView list = mActivity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /**
     * idle comes first so the posted close has run before the hierarchy is checked.
     */
    private void assertClosed() {
        idle();
        assertNull(mActivity.findViewById(R.id.popup_content_area));
        assertFalse(mActivity.findViewById(R.id.settings_frame).isShown());
    }

    private static String feedbackLog() throws Exception {
        // A log that does not exist reads as empty, so the contains check fails instead of
        // throwing.
        return FEEDBACK_LOG.exists() ? new String(Files.readAllBytes(FEEDBACK_LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * idle runs every task that is already due, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
