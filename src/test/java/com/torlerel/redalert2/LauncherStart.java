/*
 * Runs the start screen by hand and reports what it shows instead of asserting. It serves the
 * archive locally, opens the launcher with the link from the "link" system property when one is
 * given, and waits until the delivery is neither busy nor idle. It then prints the stage and
 * message, the visible texts and any started game with its room_entry extra, and saves the drawn
 * screen as target/launcher.png at 800x480 dp in landscape with native graphics.
 */
package com.torlerel.redalert2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import gamedata.GameDataServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): the host's part, run with -Dtest=LauncherStart; not in the default test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class LauncherStart {
    @Test public void start() throws Exception {
        GameDataServer server = new GameDataServer(GameDataServer.PORT, Host.archive()).start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
            String link = System.getProperty("link", "");
            if (!link.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
            // Leaving idle while no longer busy covers every outcome at which the delivery
            // stopped: ready, failed or paused.
            Host.await(() -> !GameDeliveryService.busy() && !"idle".equals(GameDeliveryService.state.stage));
            View screen = launcher.getWindow().getDecorView();
            System.out.println("Delivery: " + GameDeliveryService.state.stage + " " + GameDeliveryService.state.message);
            System.out.println("The launcher screen shows:");
            for (String text : Host.texts(screen)) if (!text.isEmpty()) System.out.println("  " + text.replace("\n", "\n  "));
            Intent game = shadowOf(launcher).getNextStartedActivity();
            if (game != null) System.out.println("Started " + game.getComponent().getClassName() + " with room_entry " + game.getStringExtra("room_entry"));
            // The decor view's measured size sets the bitmap, so the picture follows the
            // qualifiers in @Config.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Picture: target/launcher.png");
        } finally {
            server.stop();
        }
    }
}
