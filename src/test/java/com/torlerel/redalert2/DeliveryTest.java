/*
 * Drives game-data delivery from end to end under Robolectric. A local GameDataServer serves an
 * archive, LauncherActivity starts the delivery, and Host.await runs the started services and the
 * main looper until the shared static GameDeliveryService.state reaches the stage a test waits
 * for. Each test begins with Host.reset, which puts that shared state back to idle. Each test ends
 * by waiting until the service is no longer busy, then stopping any server it started. Other tests
 * call GameDelivery.install and recover directly on folders in the app's files directory. pick
 * imitates choosing a ZIP through the document picker opened from the Settings dialog.
 */
package com.torlerel.redalert2;

import static com.torlerel.redalert2.Host.action;
import static com.torlerel.redalert2.Host.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import gamedata.GameDataServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    /**
     * Stays null in tests that never call serve, which is why down checks it before stopping.
     */
    private GameDataServer server;
    /**
     * The app's files directory, where the tests look for the extracted ra2-data tree, the partial
     * ra2-data.zip and ra2-import.zip.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before public void up() { Host.reset(); }

    @After public void down() throws Exception { Host.settle(); if (server != null) server.stop(); }

    private void serve(byte[] archive) throws Exception { server = new GameDataServer(GameDataServer.PORT, archive).start(); }

    @Test public void launcherDeliversTheDataThenPlaysAndASecondStartDoesNotDownload() throws Exception {
        serve(Host.archive());
        // Slowing the chunks keeps the transfer running across several polls, so the progress
        // screen is on view long enough to be captured.
        server.chunkDelay = 40;
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Set<String> seen = new HashSet<>();
        // Texts are gathered on every poll because the "Downloading game" label is shown only
        // while the transfer runs and is gone by the time the stage is ready.
        await(() -> { seen.addAll(Host.texts(launcher.get().getWindow().getDecorView())); return "ready".equals(GameDeliveryService.state.stage); });
        assertTrue(seen.toString(), seen.contains("Downloading game"));
        await(() -> "Play now".equals(action(launcher.get())));
        // The mix file is extracted at full size, and the downloaded archive is deleted once
        // installed.
        assertEquals(122880, new File(files, "ra2-data/ra2/placeholder.mix").length());
        assertFalse(new File(files, "ra2-data.zip").exists());
        launcher.pause().stop().destroy();
        // The number of range requests after the first delivery; the second launch must add none,
        // which shows that it found the installed data instead of downloading again.
        int requests = server.ranges.size();
        // Without putting the snapshot back to idle, the next await would see the first run's
        // "ready" and pass at once.
        Host.reset();
        Activity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(() -> "ready".equals(GameDeliveryService.state.stage));
        assertEquals(requests, server.ranges.size());
        await(() -> "Play now".equals(action(again)));
    }

    @Test public void pauseKeepsTheBytesAndResumeAsksForTheRest() throws Exception {
        serve(Host.archive());
        // A longer delay per chunk leaves time to pause partway through.
        server.chunkDelay = 100;
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(GameDeliveryService::busy);
        assertEquals("Pause", action(launcher));
        // Waiting for done > 0 makes sure the pause leaves a partial file behind, not an empty
        // one.
        await(() -> "download".equals(GameDeliveryService.state.stage) && GameDeliveryService.state.done > 0);
        assertEquals("Pause", action(launcher));
        // The button tagged torlerel-action toggles between Pause and Resume.
        launcher.getWindow().getDecorView().findViewWithTag("torlerel-action").performClick();
        await(() -> "paused".equals(GameDeliveryService.state.stage));
        await(() -> "Resume".equals(action(launcher)));
        // The partial file must hold some bytes but not the whole archive, or the resume check
        // below proves nothing.
        long kept = new File(files, "ra2-data.zip").length();
        assertTrue(kept > 0 && kept < Host.archive().length);
        launcher.getWindow().getDecorView().findViewWithTag("torlerel-action").performClick();
        await(GameDeliveryService::busy);
        assertEquals("Pause", action(launcher));
        // With the delay removed, the rest arrives quickly.
        server.chunkDelay = 0;
        await(() -> "ready".equals(GameDeliveryService.state.stage));
        // The resumed request must ask for an open-ended range from the first missing byte. For
        // example, 5000 kept bytes give "bytes=5000-".
        assertEquals("bytes=" + kept + "-", server.ranges.get(server.ranges.size() - 1));
    }

    @Test public void aResumedPartThatStartsWithALessThanSignIsKept() throws Exception {
        // The first two bytes are written in advance, so the part still to be fetched, "<rest",
        // begins with '<'; the download has to append it and not throw it away.
        byte[] archive = "PK<rest".getBytes(StandardCharsets.UTF_8);
        serve(archive);
        File part = write(new File(files, "part.zip"), Arrays.copyOf(archive, 2));
        // The expected total is the full archive length, so the download resumes at byte 2 of 7.
        new TorlerelDownload(true).download("http://127.0.0.1:" + GameDataServer.PORT + "/ra2-data.zip", part, archive.length, null, (phase, done, total, speed) -> {});
        assertArrayEquals(archive, Files.readAllBytes(part.toPath()));
    }

    @Test public void aDamagedArchiveIsFetchedThreeTimesThenFailsWithRetry() throws Exception {
        byte[] damaged = Host.archive();
        // Flipping the lowest bit of the middle byte keeps the size the same but changes the
        // content, so only the hash check can catch it.
        damaged[damaged.length / 2] ^= 1;
        serve(damaged);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(() -> "failed".equals(GameDeliveryService.state.stage));
        assertEquals("file_corrupt_server", GameDeliveryService.state.message);
        // Three range requests in all: the damaged archive is fetched three times before the
        // delivery gives up with file_corrupt_server.
        assertEquals(3, server.ranges.size());
        await(() -> "Retry".equals(action(launcher)));
        // A failed check leaves no extracted folder behind.
        assertFalse(new File(files, "ra2-data").exists());
    }

    @Test public void aZipFromTheDeviceInstallsAndAWrongOneIsRefused() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Drops the download service the launcher queued on start, so that Host.await runs only
        // the imports this test picks; no server is running here.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // An archive holding only a README fails the content check.
        pick(launcher, zip("README.txt", "not the game"));
        await(() -> "failed".equals(GameDeliveryService.state.stage));
        assertEquals(TorlerelText.t("Архив не прошёл проверку. Нажмите «Повторить» для новой загрузки."), GameDeliveryService.state.message);
        pick(launcher, Host.archive());
        await(() -> "ready".equals(GameDeliveryService.state.stage) && action(launcher).startsWith("Play"));
        // The picked archive installs; rules.ini has the size stored in the archive.
        assertEquals(51, new File(files, "ra2-data/ra2/rules.ini").length());
        // An endless stream: each bulk read waits 5 ms (5_000_000 ns) and reports a full buffer,
        // so the import never ends on its own and can be paused while busy.
        pick(launcher, new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] buffer, int offset, int length) { LockSupport.parkNanos(5_000_000); return length; }
        });
        await(GameDeliveryService::busy);
        assertEquals("Pause", action(launcher));
        launcher.getWindow().getDecorView().findViewWithTag("torlerel-action").performClick();
        await(() -> "paused".equals(GameDeliveryService.state.stage));
        // Pausing an import deletes the partial copy and leaves the earlier installed tree
        // untouched.
        assertFalse(new File(files, "ra2-import.zip").exists());
        assertEquals(51, new File(files, "ra2-data/ra2/rules.ini").length());
    }

    @Test public void installRefusesUnlistedOversizedAndEscapingEntriesAndKeepsTheLiveTree() throws Exception {
        File root = new File(files, "game");
        assertTrue(new File(root, "ra2").mkdirs());
        write(new File(root, "ra2/a.txt"), "live".getBytes(StandardCharsets.UTF_8));
        // Each row lists the name on the delivery's list, the entry name in the ZIP, that entry's
        // content, and the expected error. The three rows cover an entry not on the list, a listed
        // entry of 16 bytes against a declared size of 5, and a path leaving the root.
        String[][] cases = {
            { "ra2/a.txt", "ra2/b.txt", "fresh", "Состав архива не соответствует игре" },
            { "ra2/a.txt", "ra2/a.txt", "fresh and longer", "Повреждённый файл игры" },
            { "../evil.txt", "../evil.txt", "fresh", "Недопустимый путь в архиве" },
        };
        for (String[] c : cases) {
            // One listed item of 5 bytes whose hash is that of "fresh", the only content that
            // would pass.
            GameDelivery delivery = new GameDelivery(0, "", 5, Arrays.asList(new GameDelivery.Item(c[0], 5, sha("fresh"))));
            try {
                delivery.install(write(new File(files, "x.zip"), zip(c[1], c[2])), root, (step, done, total, speed) -> {});
                fail(c[1]);
            } catch (IOException e) {
                assertEquals(TorlerelText.t(c[3]), e.getMessage());
            }
            // After each refused archive, the live file still holds its old content.
            assertEquals("live", new String(Files.readAllBytes(new File(root, "ra2/a.txt").toPath()), StandardCharsets.UTF_8));
            // The root is files/game, so "../evil.txt" would resolve to files/evil.txt if it were
            // written out.
            assertFalse(new File(files, "evil.txt").exists());
        }
    }

    @Test public void recoverRestoresThePreviousTreeOnlyWhenTheGameFolderIsMissing() throws Exception {
        File dir = new File(files, "ra2-data"), backup = new File(files, "ra2-data.previous");
        assertTrue(backup.mkdirs());
        GameDelivery delivery = new GameDelivery(0, "", 0, Arrays.asList());
        // The game folder is missing and the backup exists, so recover moves the backup into its
        // place.
        delivery.recover(dir);
        assertTrue(dir.isDirectory() && !backup.exists());
        assertTrue(backup.mkdirs());
        // The game folder now exists, so recover leaves the backup as it is.
        delivery.recover(dir);
        assertTrue(dir.isDirectory() && backup.isDirectory());
    }

    /**
     * A lowercase-or-upper hex SHA-256 in whatever form GameDelivery.hex produces, so it matches
     * the hashes that Item is compared against.
     */
    static String sha(String text) throws Exception {
        return GameDelivery.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void pick(Activity launcher, byte[] zip) {
        pick(launcher, new ByteArrayInputStream(zip));
    }

    /**
     * Opens Settings, chooses the ZIP install item, catches the ACTION_OPEN_DOCUMENT request,
     * serves the stream under a content URI and returns RESULT_OK. The stream's hashCode goes into
     * the URI, so each pick gets its own address.
     */
    private void pick(Activity launcher, InputStream zip) {
        click(launcher.getWindow().getDecorView(), "Settings");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Install ZIP from device");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://picker/" + zip.hashCode() + ".zip");
        shadowOf(launcher.getContentResolver()).registerInputStreamSupplier(uri, () -> zip);
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Finds the first view showing the text and climbs parents until one has a click listener. If
     * no view matches, views.get(0) throws.
     */
    static void click(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        View view = views.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Arguments alternate between entry name and content; an odd count makes entries[i + 1] throw.
     */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static File write(File file, byte[] data) throws Exception { Files.write(file.toPath(), data); return file; }
}
