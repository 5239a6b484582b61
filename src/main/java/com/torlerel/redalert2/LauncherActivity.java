/*
 * Shows a launcher screen that follows a foreground delivery service as it downloads, verifies and
 * installs game data, then starts the game activity. onCreate resolves the language, reads any
 * room entry, loads the config, builds the preloader view and starts delivery when the config has
 * data and the service is idle. While resumed, the activity is the service's listener and repaints
 * from each snapshot. Once the stage is "ready", it either launches at once for a pending entry or
 * runs a seven-second auto-start countdown, which any user action cancels.
 */
package com.torlerel.redalert2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.fentevan.ra2android.BuildConfig;
import com.fentevan.ra2android.MainActivity;

import java.util.Locale;

import org.json.JSONObject;

public final class LauncherActivity extends Activity {
    private Ui ui;
    private GameConfig config;
    private Ra2PreloaderView preloader;
    /**
     * auto starts true and only cancelCountdown clears it. Because onPause also calls
     * cancelCountdown, auto-start can run at most once, before the first pause or user touch of
     * this instance.
     */
    private boolean busy, ready, ru, resumed, entryLaunched, auto = true;
    /**
     * Room entry to hand to the game; empty means none. launch consumes it, and
     * onSaveInstanceState keeps it across recreation.
     */
    private String pendingEntry = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable countdown;
    private String t(String r, String e) {
        return ru ? r : e;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setNavigationBarColor(0xff071008);
        getWindow().setStatusBarColor(0xff071008);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        language();
        // A fresh start reads the entry from the launching intent. A recreated activity restores
        // it from the bundle, so an entry that launch has already cleared is not read from the
        // intent again.
        pendingEntry = saved == null ? EntryInvitation.read(getIntent()) : saved.getString("entry", "");
        // On a bad config, config stays null. The preloader then gets an empty JSON object, and
        // the action button stays disabled because its enabled flag requires a non-null config.
        try { config = new GameConfig(this); } catch (Exception e) { Diagnostics.record("config_invalid"); }
        render();
        // Skips the start when a delivery is already running, so one is not started twice.
        if (config != null && config.hasData() && !GameDeliveryService.busy()) startDelivery();
    }

    private void language() {
        String saved = getSharedPreferences("launcher", MODE_PRIVATE).getString("language", "auto");
        // The result is also copied into TorlerelText's shared static flag, so other screens
        // follow the same language.
        ru = GameLanguage.resolve(saved, Locale.getDefault()).equals("ru");
        TorlerelText.ru = ru;
    }

    private void render() {
        // render also runs after a language change, so the previous preloader is stopped before it
        // is replaced.
        if (preloader != null) preloader.stop();
        ui = new Ui(this);
        // The callbacks are the portal link, settings, help and any other interaction. Each
        // cancels the countdown first, so touching the screen stops auto-start.
        preloader = new Ra2PreloaderView(this, config == null ? new JSONObject() : config.json,
                () -> { cancelCountdown(); open("https://portal.example/" + (ru ? "" : "en/") + "games/red-alert-2/"); },
                () -> { cancelCountdown(); settings(); },
                () -> { cancelCountdown(); help(); },
                this::cancelCountdown);
        setContentView(preloader);
        preloader.start();
    }

    /**
     * Wraps dialog button actions so that they also cancel the countdown.
     */
    private Button button(String text, Runnable action, boolean primary) { return ui.button(text, () -> { cancelCountdown(); action.run(); }, primary); }

    private void settings() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = ui.column();
        box.setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(14));
        box.setBackground(ui.fill(0xff071008));
        ui.add(box, ui.label(t("Настройки", "Settings"), 22, 0xfff5f7f1));
        // After a language change the view is rebuilt blank. It is repainted at once from the last
        // service snapshot rather than waiting for the next update.
        ui.add(box, button(t("Язык: Авто / RU / EN", "Language: Auto / RU / EN"), () -> { dialog.dismiss(); ui.language(() -> { language(); render(); showDelivery(GameDeliveryService.state); }); }, false));
        // A local ZIP install is only offered while no delivery is running.
        if (!GameDeliveryService.busy()) ui.add(box, button(t("Установить ZIP с устройства", "Install ZIP from device"), () -> {
            dialog.dismiss();
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/zip")
                    .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 42 is matched in onActivityResult.
            try { startActivityForResult(picker, 42); }
            catch (ActivityNotFoundException e) { ui.message("TORLEREL PLAY", t("Выбор файлов недоступен", "File picker unavailable")); }
        }, false));
        ui.add(box, button(t("Проверить устройство", "Check device"), () -> { dialog.dismiss(); startActivity(new Intent(this, MainActivity.class).putExtra("diagnostics", true).putExtra("ru", ru)); }, false));
        ui.add(box, ui.label(BuildConfig.VERSION_NAME + "\n" + t("Язык игры зависит от игровых ресурсов.", "Game language depends on the game resources."), 12, 0xffb2c1b8));
        ui.add(box, button(t("Готово", "Done"), dialog::dismiss, true));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        dialog.setContentView(scroll);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Width is the screen width minus ui.dp(40), capped at ui.dp(430). Height is the screen
        // height minus ui.dp(32), capped at ui.dp(380).
        dialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - ui.dp(40), ui.dp(430)), Math.min(getResources().getDisplayMetrics().heightPixels - ui.dp(32), ui.dp(380)));
    }

    private void help() { ui.message(t("Подготовка Red Alert 2", "Preparing Red Alert 2"), t("APK содержит лаунчер и движок. Игровые файлы скачиваются отдельно с карточки Red Alert 2. Загрузка продолжается в фоне; кнопка «Пауза» сохраняет скачанную часть.\n\nПосле проверки архива и установки можно играть без интернета. Сохранения игры остаются при обновлении данных.\n\nКасание — выбор; движение пальца — камера; удержание — рамка выбора; два пальца — команда; щипок — масштаб.", "The APK contains the launcher and engine. Game files download separately from the Red Alert 2 page. Downloads continue in the background; Pause keeps downloaded bytes.\n\nAfter archive verification and installation, you can play offline. Saved games are preserved when data is updated.\n\nTap to select; swipe to move the camera; hold to select an area; two fingers to issue a command; pinch to zoom.")); }

    private void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { ui.message("TORLEREL PLAY", t("Браузер недоступен", "Browser unavailable")); } }

    private void startDelivery() { ContextCompat.startForegroundService(this, new Intent(this, GameDeliveryService.class)); }

    /**
     * One button serves three cases: launch when ready, pause while busy, and otherwise restart
     * delivery. The restart covers both resume and retry.
     */
    private void primaryAction() {
        if (ready) launch();
        else if (GameDeliveryService.busy()) startService(new Intent(this, GameDeliveryService.class).setAction("pause"));
        else startDelivery();
    }

    private void showDelivery(GameDeliveryService.Snapshot state) {
        // Snapshots can arrive after destruction; returning early avoids updating a dead view.
        if (isDestroyed()) return;
        busy = GameDeliveryService.busy();
        ready = "ready".equals(state.stage);
        // A non-empty service message wins. Otherwise the default text depends on whether files
        // are ready.
        String status = state.message.isEmpty() ? t(ready ? "Файлы проверены. Можно играть без интернета." : "Игровые файлы загружаются отдельно. Загрузка продолжится в фоне.",
                ready ? "Files verified. You can play offline." : "Game files download separately. Downloads continue in the background.") : state.message;
        if ("download".equals(state.stage)) preloader.download(state.packageIndex, state.packageCount, state.done, state.total, state.speed);
        else preloader.stage(GameDeliveryService.title(state.stage), status);
        // The label is Play, Pause, Resume (after a pause) or Retry. The button is disabled during
        // "pausing", so a second pause request is not sent while the first is in progress.
        preloader.action(t(ready ? "Играть" : (busy ? "Пауза" : ("paused".equals(state.stage) ? "Продолжить" : "Повторить")),
                ready ? "Play" : (busy ? "Pause" : ("paused".equals(state.stage) ? "Resume" : "Retry"))), () -> { cancelCountdown(); primaryAction(); }, config != null && config.hasData() && !"pausing".equals(state.stage));
        // A pending entry launches at once, only once per instance because of entryLaunched.
        // Without an entry, readiness starts the countdown if auto is still set.
        if (ready && !pendingEntry.isEmpty() && resumed && !entryLaunched) { entryLaunched = true; cancelCountdown(); launch(); }
        else if (ready && resumed && auto) countdown();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only content URIs from the picker are accepted. The URI and its read grant are forwarded
        // to the delivery service.
        if (request == 42 && result == RESULT_OK && data != null && data.getData() != null && "content".equals(data.getData().getScheme())) {
            // Clears ready, so primaryAction does not launch and cancelCountdown does not show
            // ready text until the service reports again.
            ready = false;
            ContextCompat.startForegroundService(this, new Intent(this, GameDeliveryService.class).setData(data.getData()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    private void launch() {
        // The game is allowed before MainActivity starts.
        MainActivity.Companion.allowGame();
        String entry = pendingEntry;
        pendingEntry = "";
        startActivity(new Intent(this, MainActivity.class).putExtra("ru", ru).putExtra("room_entry", entry));
        // The launcher finishes only when entering a room; otherwise it stays on the back stack.
        if (!entry.isEmpty()) finish();
    }
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("entry", pendingEntry); super.onSaveInstanceState(state); }

    private void countdown() {
        // Repeated ready snapshots would otherwise post extra runnables and speed up the count.
        if (countdown != null) return;
        countdown = new Runnable() {
            // The first run shows 7, then each second shows 6 down to 1. The run after 1 sees 0
            // and launches, about seven seconds after the first display.
            int seconds = 7;
            @Override public void run() {
                // If paused or cancelled, the runnable stops without posting itself again.
                if (!resumed || !auto) return;
                if (seconds == 0) { cancelCountdown(); launch(); return; }
                preloader.countdown(t("Запуск через", "Starting in"), seconds);
                preloader.action(t("Играть сейчас", "Play now"), () -> { cancelCountdown(); launch(); }, true);
                seconds--;
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(countdown);
    }
    void pauseForUpdate() { cancelCountdown(); }
    /**
     * Also clears auto for good. When ready, it restores the ready text and the Play button that
     * the countdown had overwritten.
     */
    private void cancelCountdown() { auto = false; if (countdown != null) handler.removeCallbacks(countdown); countdown = null; if (ready && preloader != null) { preloader.stage(t("Всё готово", "Ready to play"), t("Файлы проверены. Можно играть без интернета.", "Files verified. You can play offline.")); preloader.action(t("Играть", "Play"), this::primaryAction, true); } }
    /**
     * Updates were not received while paused, so the current snapshot is applied immediately after
     * the listener is registered.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; preloader.start(); GameDeliveryService.listener = this::showDelivery; showDelivery(GameDeliveryService.state); }
    /**
     * Unregisters the listener and cancels the countdown, which also disables auto-start for the
     * rest of this instance.
     */
    @Override protected void onPause() { resumed = false; preloader.stop(); GameDeliveryService.listener = null; cancelCountdown(); super.onPause(); }
    @Override protected void onDestroy() { cancelCountdown(); if (preloader != null) preloader.stop(); super.onDestroy(); }
}
