/*
 * Each test starts the stub server and device through TestSupport, launches MainActivity and polls
 * until the update check settles. With the package in the server's update folder, the first test
 * checks the offer dialog's width, taps ok, then waits for the install intent and checks the
 * downloaded file, the progress dialog and that intent. The second test moves the package aside,
 * waits for the activity's update manager to clear its check task, and checks that no update
 * dialog is showing. The helpers at the end read a dialog's root width and private fields by
 * reflection.
 */
package com.fennono.client.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennono.client.R;
import com.fennono.client.TestSupport;
import com.fennono.client.app.MainActivity;
import com.fennono.client.util.PathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The update check that MainActivity starts, against the stub server's update folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * The package on the server side: its length is the expected size of the download, and the
     * second test renames it to ASIDE so that no newer version is found.
     */
    private static final File PACKAGE = new File(TestSupport.DATA, "update/fennono-2.apk");
    /**
     * Lies outside the update folder, so renaming the package here takes it out of update/ without
     * deleting it.
     */
    private static final File ASIDE = new File(TestSupport.DATA, "fennono-2.apk.aside");

    @Before
    public void setUp() throws IOException {
        TestSupport.startServer();
        TestSupport.setUpDevice();
    }

    @Test
    public void newerVersionShowsDialogAndInstallsTheDownload() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls through TestSupport, with a limit of 10000, until the latest dialog is a showing
        // dialog with an ok button.
        TestSupport.idleUntil(() -> isUpdateDialog(ShadowDialog.getLatestDialog()), 10000);

        Application app = RuntimeEnvironment.getApplication();
        // Each dialog is as wide as its layout's root, 320dp.
        int width = Math.round(320 * app.getResources().getDisplayMetrics().density);
        assertEquals(width, rootWidth(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // After the tap, the latest dialog is the progress dialog, which is checked for the same
        // 320dp width.
        Dialog updating = ShadowDialog.getLatestDialog();
        assertEquals(width, rootWidth(updating));
        ProgressBar progress = (ProgressBar) updating.findViewById(R.id.update_progress);
        assertNotNull(progress);
        // A one-element array lets the lambda below store the intent, because a lambda can only
        // capture effectively final locals.
        Intent[] install = new Intent[1];
        // getNextStartedActivity gives null until an activity start is recorded on the
        // application, so this waits for the install to begin.
        TestSupport.idleUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);

        // The local copy of the download, under the app's data directory with the same relative
        // path as on the server.
        File apk = new File(PathUtil.getDataDirectoryPath() + "/update/fennono-2.apk");
        assertEquals(PACKAGE.length(), apk.length());
        // Max and progress both equal the file's byte length, so the bar counts bytes; a full
        // download shows "100%".
        assertEquals(PACKAGE.length(), progress.getMax());
        assertEquals(PACKAGE.length(), progress.getProgress());
        assertEquals("100%", ((TextView) updating.findViewById(R.id.progress_percent)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(Uri.fromFile(apk), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The progress dialog is dismissed once the install intent has been sent.
        assertFalse(updating.isShowing());
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        // renameTo reports failure by returning false, so the assert stops the test before it runs
        // with the package still in place.
        assertTrue(PACKAGE.renameTo(ASIDE));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Read by reflection, so this name must match the private field in MainActivity.
            Object manager = field(activity, "mUpdateManager");
            assertNotNull(manager);
            // The task is cleared when its result arrives, where the dialog would be shown.
            TestSupport.idleUntil(() -> field(manager, "mCheckTask") == null, 10000);
            // isUpdateDialog also accepts null, which covers the case where no dialog was ever
            // shown.
            assertFalse(isUpdateDialog(ShadowDialog.getLatestDialog()));
        } finally {
            // Done in finally, so the package is restored for other tests even when an assert
            // above fails.
            assertTrue(ASIDE.renameTo(PACKAGE));
        }
    }

    private static boolean isUpdateDialog(Dialog dialog) {
        // Identifies the update offer by its ok button; the dialog must also still be showing.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ok) != null;
    }

    private static int rootWidth(Dialog dialog) {
        // Runs the layout work posted to the main looper, so the width is read after layout has
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the window's content frame is the root of the layout that the dialog
        // set.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).getWidth();
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // the field must be declared there.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field turns into a test failure rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
