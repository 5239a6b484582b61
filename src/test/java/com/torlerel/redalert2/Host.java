/*
 * Plays the host's part in the tests. await polls for up to 30 seconds; on each turn it runs
 * queued service starts through Robolectric, idles the main looper, checks the condition, and
 * sleeps 5 ms. reset installs the https stub at most once per JVM and puts
 * GameDeliveryService.state back to idle. installed lays the placeholder data down through the
 * app's own config, deliveries and install path. The replies and sent maps are shared by all
 * tests, so each test sets or removes its own URLs.
 */
package com.torlerel.redalert2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host's part in tests: runs started services, lets the main looper run, answers https. */
final class Host {
    /**
     * The path is relative to the working directory of the test run.
     */
    static byte[] archive() throws IOException { return Files.readAllBytes(Paths.get("stubs/gamedata/ra2-data.zip")); }

    /** Runs the services the app started, as Android would. */
    static void runServices() {
        // Drains every queued start: each one gets a new GameDeliveryService that is created and
        // then given startCommand with flags 0 and startId 1.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
            Robolectric.buildService(GameDeliveryService.class, next).create().startCommand(0, 1);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30_000 ms; the sleep in the update clause runs only after a check has
        // failed.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    static void settle() throws InterruptedException { await(() -> !GameDeliveryService.busy()); }

    /** Puts the placeholder game data in place as a finished delivery leaves it. */
    static void installed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The archive is written to the cache directory, then installed by the first configured
        // delivery into folder 0, the same folder the launcher checks.
        File archive = new File(context.getCacheDir(), "ra2-data.zip");
        Files.write(archive.toPath(), archive());
        GameDeliveryService.deliveries(GameDeliveryService.config(context)).get(0).install(archive, GameDeliveryService.folder(context, 0), (step, done, total, speed) -> {});
    }

    static void reset() {
        answerHttps();
        GameDeliveryService.state = new GameDeliveryService.Snapshot("idle", "", 0, 0, 0, 0, 0);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only TextViews that are shown count; buttons are TextViews, so their labels are
        // included, and hidden views are skipped.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * Reads the label of the view tagged torlerel-action; this throws if that view is missing or
     * is not a TextView.
     */
    static String action(Activity activity) { return ((TextView) activity.getWindow().getDecorView().findViewWithTag("torlerel-action")).getText().toString(); }

    /** Replies to https requests by URL; any other https request fails, so no test reaches the network. */
    static final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * The request body written for each answered URL, recorded when the reply is read.
     */
    static final Map<String, String> sent = new ConcurrentHashMap<>();
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws on a second call,
     * so this flag keeps reset from calling it again.
     */
    private static boolean installed;

    static synchronized void answerHttps() {
        if (installed) return;
        installed = true;
        // Returning null for other protocols leaves the built-in handlers in use, so http to the
        // local server still works.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    final ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // With no reply registered for the exact URL, the request fails with an
                    // IOException.
                    String reply() throws IOException {
                        String value = replies.get(url.toString());
                        if (value == null) throw new IOException("no network in tests");
                        sent.put(url.toString(), body.toString(StandardCharsets.UTF_8));
                        return value;
                    }
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                    @Override public OutputStream getOutputStream() { return body; }
                    // A reply that starts with "429" gives status 429 and any other gives 200; the
                    // body is always the whole reply string.
                    @Override public int getResponseCode() throws IOException { return reply().startsWith("429") ? 429 : 200; }
                    @Override public InputStream getInputStream() throws IOException { return new ByteArrayInputStream(reply().getBytes(StandardCharsets.UTF_8)); }
                };
            }
        });
    }
}
