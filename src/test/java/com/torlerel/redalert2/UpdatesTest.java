/*
 * Tests the update check: the version comparison `newer`, and a Robolectric run where a fake HTTPS
 * host answers the version endpoint. A newer reply must show one dialog whose positive button
 * opens the download page. A second launch in the same session must not query again, and once both
 * launchers stop, a fresh launch queries but ignores an older version.
 */
package com.torlerel.redalert2;

import static com.torlerel.redalert2.Updates.newer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String ENDPOINT = "https://downloads.example/api/app_version.php";

    @Test public void newerComparesNumberByNumberAndRejectsOtherForms() {
        assertTrue(newer("1.0-torlerel.12", "1.0-torlerel.11"));
        assertTrue(newer("1.0.1", "1.0"));
        assertFalse(newer("1.0", "1.0.1"));
        // A trailing zero part changes nothing, so neither version is newer.
        assertFalse(newer("1.0", "1.0.0"));
        // Parts beyond the range of long must still compare by value.
        assertTrue(newer("1.0-torlerel.100000000000000000000", "1.0-torlerel.99999999999999999999"));
        // Each malformed form, including null, the empty string and a 42-part version, must give
        // false; it doubles as the failure message.
        for (String bad : new String[] { "1.1-mobsik.1", "v1.1", "1.1-torlerel", "1..1", "", null, "1." + "0.".repeat(40) + "1" })
            assertFalse(bad, newer(bad, "1.0"));
    }

    private static ActivityController<LauncherActivity> start() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Drops services the launch started, so each launch begins with an empty started-service
        // list.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return launcher;
    }

    @Test public void aNewerVersionIsShownOncePerSessionAndOpensThePage() throws Exception {
        Host.answerHttps();
        Host.replies.put(ENDPOINT, "{\"version\":\"1.0-torlerel.12\"}");
        ActivityController<LauncherActivity> launcher = start();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("1.0-torlerel.12", shadowOf(dialog).getMessage().toString());
        // Removing the recorded request lets the later null check see only the second launch.
        assertTrue(Host.sent.remove(ENDPOINT).contains("\"device_id\":\"" + SupportId.id() + "\""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://downloads.example/games/15703-red-alert-2.html#updatelink", shadowOf(launcher.get()).getNextStartedActivity().getDataString());
        ActivityController<LauncherActivity> second = start();
        // Gives a request from the second launch time to arrive before asserting none did.
        Thread.sleep(300);
        assertNull(Host.sent.get(ENDPOINT));
        ShadowAlertDialog.reset();
        Host.replies.put(ENDPOINT, "{\"version\":\"1.0-torlerel.11\"}");
        launcher.pause().stop();
        second.pause().stop();
        start();
        Host.await(() -> Host.sent.containsKey(ENDPOINT));
        // Lets the reply be handled, so a missing dialog means the older version was ignored, not
        // late.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
