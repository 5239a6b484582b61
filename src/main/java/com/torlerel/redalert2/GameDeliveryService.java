/*
 * Runs as a foreground service that prepares the game's data packages, listed in the asset
 * torlerel/config.json, on a single worker thread. onStartCommand either asks a running worker to
 * pause or starts one; work first imports a picked ZIP if given, then for each package in order
 * recovers its folder, skips it when the installed files verify, and otherwise downloads and
 * installs it. Each step publishes an immutable Snapshot into the static state, which the main
 * looper shows in the notification and passes to the static listener. The static helpers ready,
 * resource and unpackedSize answer from the same config without the service running.
 */
package com.torlerel.redalert2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivers the game's data packages on one worker thread: recover, check what is installed,
 * download, verify and install each package in order, or install a ZIP picked on the device.
 */
public final class GameDeliveryService extends Service {
    /**
     * One immutable progress record: the stage key used by title, the package position, bytes done
     * and total, and speed as reported by the progress callbacks.
     */
    static final class Snapshot {
        final String stage, message;
        final int packageIndex, packageCount;
        final long done, total, speed;

        Snapshot(String stage, String message, int packageIndex, int packageCount, long done, long total, long speed) {
            this.stage = stage; this.message = message; this.packageIndex = packageIndex; this.packageCount = packageCount;
            this.done = done; this.total = total; this.speed = speed;
        }
    }

    /**
     * The last published snapshot, readable from any thread; when the worker ends it reads this
     * back to keep the package position.
     */
    static volatile Snapshot state = new Snapshot("idle", "", 0, 0, 0, 0, 0);
    /**
     * Set by a screen to receive snapshots on the main looper; it is read when each post runs, so
     * a listener cleared meanwhile is not called.
     */
    static volatile Consumer<Snapshot> listener;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * running keeps a second worker from starting; pause is read by the cancellation hook
     * installed on the worker thread.
     */
    private static volatile boolean running, pause;
    /**
     * Cache for the static lookups only, guarded by the synchronized packages method; work parses
     * its own fresh list.
     */
    private static List<GameDelivery> packages;

    static boolean busy() { return running; }

    /**
     * Reads the whole asset as UTF-8 and throws if it is missing or not valid JSON.
     */
    static JSONObject config(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("torlerel/config.json")) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Stages not listed, including "idle", fall through to the generic checking text.
     */
    static String title(String stage) {
        switch (stage) {
            case "download": return TorlerelText.text("Скачиваем игру", "Downloading game");
            case "verify": return TorlerelText.text("Проверяем архив", "Checking archive");
            case "extract": return TorlerelText.text("Устанавливаем игру", "Installing game");
            case "verify_data": return TorlerelText.text("Проверяем файлы", "Checking files");
            case "waiting": return TorlerelText.text("Ждём сеть", "Waiting for network");
            case "pausing": return TorlerelText.text("Ставим на паузу", "Pausing");
            case "paused": return TorlerelText.text("Пауза", "Paused");
            case "ready": return TorlerelText.text("Всё готово", "Ready to play");
            case "failed": return TorlerelText.text("Не удалось подготовить игру", "Could not prepare the game");
            default: return TorlerelText.text("Проверяем игру", "Checking game");
        }
    }

    /**
     * Each entry of the config's "files" array is one package with its own "files" list; the
     * getters throw on a missing key, so one bad entry fails the whole list. localTest is a
     * config-wide flag given to every package and is false when absent.
     */
    static List<GameDelivery> deliveries(JSONObject config) throws Exception {
        JSONArray packages = config.getJSONArray("files");
        List<GameDelivery> deliveries = new ArrayList<>();
        for (int index = 0; index < packages.length(); index++) {
            JSONObject item = packages.getJSONObject(index);
            JSONArray list = item.getJSONArray("files");
            List<GameDelivery.Item> files = new ArrayList<>();
            for (int file = 0; file < list.length(); file++) {
                JSONObject entry = list.getJSONObject(file);
                files.add(new GameDelivery.Item(entry.getString("path"), entry.getLong("size"), entry.getString("sha256")));
            }
            deliveries.add(new GameDelivery(item.getLong("size"), item.getString("sha256"), item.getLong("unpackedSize"), files, config.optBoolean("localTest")));
        }
        return deliveries;
    }

    /** The shipped config's packages, read once: the game page asks for its files one by one. */
    private static synchronized List<GameDelivery> packages(Context context) throws Exception {
        // Parsed once per process; a failed parse leaves it null, so the next call tries again.
        if (packages == null) packages = deliveries(config(context));
        return packages;
    }

    /** The first package goes to files/ra2-data, the next ones to files/ra2-data-2 and so on. */
    static File folder(Context context, int index) {
        // Index 1 maps to ra2-data-2 and index 2 to ra2-data-3, so no folder is named ra2-data-1.
        return new File(context.getFilesDir(), index == 0 ? "ra2-data" : "ra2-data-" + (index + 1));
    }

    /** A game file by its path, from the installed package that lists it, for the game page. */
    public static File resource(Context context, String name) throws Exception {
        List<GameDelivery> deliveries = packages(context);
        List<File> roots = new ArrayList<>();
        // Roots line up by index with deliveries, one folder per package in config order.
        for (int index = 0; index < deliveries.size(); index++) roots.add(folder(context, index));
        return GameDelivery.resource(folder(context, 0), deliveries, roots, name);
    }

    /** True when every package's files are present with their sizes. */
    public static boolean ready(Context context) throws Exception {
        List<GameDelivery> deliveries = packages(context);
        // Stops at the first package that is not ready; an empty list passes the loop, so it is
        // reported as not ready.
        for (int index = 0; index < deliveries.size(); index++) if (!deliveries.get(index).ready(folder(context, index))) return false;
        return !deliveries.isEmpty();
    }

    public static long unpackedSize(Context context) throws Exception {
        long total = 0;
        // Sum over every package, used by the device report for its free-space check.
        for (GameDelivery delivery : packages(context)) total += delivery.unpackedSize;
        return total;
    }

    @Override public void onCreate() {
        super.onCreate();
        // The "delivery" channel must exist before foreground posts a notification to it.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("delivery", "Red Alert 2", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A pause request while no worker runs simply stops the service.
        if (intent != null && "pause".equals(intent.getAction())) {
            // Only the flag is set here; the worker notices it at its next cancellation check and
            // ends with a "paused" snapshot.
            if (running) { pause = true; publish(new Snapshot("pausing", "", state.packageIndex, state.packageCount, state.done, state.total, 0)); }
            else stopSelf();
            return START_NOT_STICKY;
        }
        // Every start command promotes the service to the foreground, even when a worker already
        // runs.
        foreground(title("idle"));
        // A second start during a run neither starts another worker nor uses its ZIP.
        if (running) return START_NOT_STICKY;
        running = true; pause = false;
        publish(new Snapshot("idle", "", 0, 0, 0, 0, 0));
        Context context = getApplicationContext();
        // A picked ZIP arrives as the intent's data URI; null means a network delivery only.
        Uri zip = intent == null ? null : intent.getData();
        Thread worker = new Thread(() -> work(context, zip), "RA-delivery");
        worker.start();
        return START_NOT_STICKY;
    }

    private void work(Context context, Uri zip) {
        // GameDelivery's cancellation checks on this thread read the pause flag through this hook,
        // which the finally block removes.
        GameDelivery.cancellation.set(() -> pause);
        Snapshot end;
        try {
            JSONObject config = config(context);
            List<GameDelivery> deliveries = deliveries(config);
            int count = deliveries.size();
            // The imported ZIP is installed before the loop, so the loop can find that package
            // already installed.
            if (zip != null) local(context, zip, deliveries);
            for (int index = 0; index < count; index++) {
                GameDelivery delivery = deliveries.get(index);
                GameDelivery.Progress progress = progress(index, count);
                File dir = folder(context, index);
                delivery.recover(dir);
                if (delivery.verifyInstalled(dir, progress)) continue;
                File archive = archive(context, index);
                // The URL comes from the raw config entry with the same index; the resolver turns
                // a JSON reply into its "href" and maps any parse failure to IOException
                // "invalid_resolver".
                delivery.download(config.getJSONArray("files").getJSONObject(index).getString("url"), archive, progress, json -> {
                    try { return new JSONObject(json).getString("href"); }
                    catch (Exception e) { throw new IOException("invalid_resolver"); }
                }, events(context, progress));
                delivery.install(archive, dir, progress);
            }
            // Reached only when every package was either verified or installed.
            end = new Snapshot("ready", "", count, count, 0, 0, 0);
        } catch (Exception e) {
            Diagnostics.record("delivery_stopped " + e.getClass().getSimpleName() + " " + e.getMessage());
            // Any exception ends the run: with pause set it is reported as paused, keeping
            // position and bytes; otherwise it fails with the message, or the class name when
            // there is none, and zero bytes.
            end = pause
                    ? new Snapshot("paused", TorlerelText.t("Загрузка приостановлена. Нажмите «Продолжить»."), state.packageIndex, state.packageCount, state.done, state.total, 0)
                    : new Snapshot("failed", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), state.packageIndex, state.packageCount, 0, 0, 0);
        } finally {
            GameDelivery.cancellation.remove();
        }
        // Cleared before the last publish, so that posted update leaves the notification text
        // alone.
        running = false;
        publish(end);
        // Posted after the final publish, and running is checked again so that a start arriving
        // meanwhile keeps the service alive.
        MAIN.post(() -> { if (!running) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); } });
    }

    /** Copies the picked ZIP into the archive of the package with its size, then checks and installs it. */
    private void local(Context context, Uri zip, List<GameDelivery> deliveries) throws Exception {
        // The content URI is copied to a fixed file so it can later be renamed into place;
        // cancellation is checked on every chunk of 1 << 18 = 262,144 bytes.
        File copy = new File(context.getFilesDir(), "ra2-import.zip");
        try (InputStream input = context.getContentResolver().openInputStream(zip); OutputStream output = new FileOutputStream(copy)) {
            byte[] buffer = new byte[1 << 18];
            for (int read; (read = input.read(buffer)) != -1;) { GameDelivery.checkCancelled(); output.write(buffer, 0, read); }
        } catch (Exception e) {
            // A paused or failed copy is not kept: it is as large as the game.
            copy.delete();
            throw e;
        }
        int target = 0;
        // Chooses the last package whose archiveSize equals the copy's length; when none matches,
        // package 0 is used and verifyArchive decides.
        for (int index = 0; index < deliveries.size(); index++) if (deliveries.get(index).archiveSize == copy.length()) target = index;
        File archive = archive(context, target);
        GameDelivery.erase(archive);
        // The old archive and its ".url" sidecar are both handled before the copy takes that name.
        TorlerelDownload.forget(new File(archive + ".url"));
        // A rename within the files folder; failure is reported as storage_unavailable.
        if (!copy.renameTo(archive)) throw new IOException("storage_unavailable");
        GameDelivery delivery = deliveries.get(target);
        delivery.verifyArchive(archive);
        delivery.install(archive, folder(context, target), progress(target, deliveries.size()));
    }

    private static File archive(Context context, int index) {
        // The archive sits beside its folder: ra2-data.zip, ra2-data-2.zip and so on.
        return new File(folder(context, index).getPath() + ".zip");
    }

    private GameDelivery.Progress progress(int index, int count) {
        // Binds the package index and count, so the callbacks supply only the step and the byte
        // figures.
        return (step, done, total, speed) -> publish(new Snapshot(step, "", index, count, done, total, speed));
    }

    private GameDelivery.DownloadEvents events(Context context, GameDelivery.Progress progress) {
        return new GameDelivery.DownloadEvents() {
            @Override public void progress(String step, long done, long total, long speed) { progress.update(step, done, total, speed); }
            @Override public boolean online() {
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Online only when there is an active network that reports itself connected.
                return network != null && network.isConnected();
            }
            @Override public void event(String name, String fields) { Diagnostics.record(name + " " + fields); }
        };
    }

    /** Keeps the state, shows it in the notification and hands it to the listener on the main looper. */
    private void publish(Snapshot next) {
        state = next;
        MAIN.post(() -> {
            // The notification changes only while running: the download stage shows bytes and
            // speed through DeliveryMetrics, and other stages show their title. The listener still
            // gets every snapshot, the final one included.
            if (running) foreground("download".equals(next.stage) ? DeliveryMetrics.transfer(next.done, next.total, next.speed) : title(next.stage));
            Consumer<Snapshot> current = listener;
            if (current != null) current.accept(next);
        });
    }

    private void foreground(String text) {
        Notification notification = new Notification.Builder(this, "delivery")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Red Alert 2")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOngoing(true)
                .build();
        // The same id every time, so the notification is replaced rather than added.
        startForeground(1, notification);
    }
}
