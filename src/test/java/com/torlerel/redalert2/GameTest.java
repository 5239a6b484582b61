/*
 * Checks how the launcher hands off to the game activity while the data is already installed: the
 * timed Play countdown, invitation links passed on through the NetworkBridge JavaScript interface,
 * opening the game directly, and the device report. ready builds a launcher and waits until
 * delivery is ready and the launcher shows Play or has finished. game builds MainActivity from the
 * started intent and fetches the bridge registered on its WebView under TorlerelNet.
 */
package com.torlerel.redalert2;

import static com.torlerel.redalert2.DeliveryTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fentevan.ra2android.MainActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Installing the data before each test lets the launcher reach "ready" without a server.
     */
    @Before public void up() throws Exception { Host.reset(); Host.installed(); }

    @After public void down() throws Exception { Host.settle(); }

    private static Activity ready(Intent intent) throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Ready once the launcher has shown it: Play, or the room entry has opened the game.
        Host.await(() -> !GameDeliveryService.busy() && "ready".equals(GameDeliveryService.state.stage) && (launcher.isFinishing() || Host.action(launcher).startsWith("Play")));
        return launcher;
    }

    private static NetworkBridge game(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity game = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The game's WebView is expected as the first child of the content view.
        WebView web = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        return (NetworkBridge) shadowOf(web).getJavascriptInterface("TorlerelNet");
    }

    @Test public void theCountdownOpensTheGameOnceAndATapCancelsIt() throws Exception {
        Activity launcher = ready(null);
        // Advances the main looper eight seconds, enough for the countdown to start the game on
        // its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Intent play = shadowOf(launcher).getNextStartedActivity();
        NetworkBridge bridge = game(play);
        // A countdown start carries no room entry and leaves the launcher open.
        assertFalse(bridge.hasEntry());
        assertFalse(launcher.isFinishing());
        Activity second = ready(null);
        // Tapping How to play cancels the countdown, so eight more seconds start nothing and the
        // button reads plain "Play".
        click(second.getWindow().getDecorView(), "How to play");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals("Play", Host.action(second));
    }

    @Test public void anInvitationLinkReachesTheGameOnce() throws Exception {
        // A host:port pair followed by 32 hex characters.
        String invite = "10.1.2.3:4000/0123456789abcdef0123456789abcdef";
        Activity launcher = ready(new Intent(Intent.ACTION_VIEW, Uri.parse("ra2mobsik://wifi#" + invite)));
        // A valid link opens the game at once and finishes the launcher.
        assertTrue(launcher.isFinishing());
        NetworkBridge bridge = game(shadowOf(launcher).getNextStartedActivity());
        assertTrue(bridge.hasEntry());
        // takeEntry hands the entry over only once; after it, hasEntry is false.
        JSONObject entry = new JSONObject(bridge.takeEntry());
        assertEquals("joinLan", entry.getString("method"));
        assertEquals(invite, entry.getJSONObject("body").getString("invite"));
        assertFalse(bridge.hasEntry());
        // A link that cannot be read keeps the launcher open and starts no game.
        Activity malformed = ready(new Intent(Intent.ACTION_VIEW, Uri.parse("ra2mobsik://enter#R2ABC")));
        assertFalse(malformed.isFinishing());
        assertNull(shadowOf(malformed).getNextStartedActivity());
    }

    @Test public void theGameOpenedDirectlyLandsOnTheLauncher() {
        // Started without an intent from the launcher, the game finishes and sends the user to
        // LauncherActivity.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(game.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void checkDeviceReportsWhatTheDeviceOffers() throws Exception {
        Activity launcher = ready(null);
        click(launcher.getWindow().getDecorView(), "Settings");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Check device");
        // Check device starts MainActivity with a report intent; its text names the Android
        // version, the ABIs and the game files' status.
        MainActivity report = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        String text = String.join("\n", Host.texts(report.getWindow().getDecorView()));
        assertTrue(text, text.contains("Android ") && text.contains("ABIs: ") && text.contains("Game files: ready"));
        assertFalse(report.isFinishing());
    }
}
