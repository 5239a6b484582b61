/*
 * Shows either a device report or the game page, chosen by intent extras. The game page opens only
 * once per grant: the launcher sets Companion.allowed, onCreate consumes it, and without it the
 * user is sent back to LauncherActivity. The WebView exposes a NetworkBridge to page scripts and
 * answers every request on the bridge's origin from the installed game files through
 * GameDeliveryService.resource, with a 404 for anything absent or unreadable. onDestroy closes the
 * bridge when one was made.
 */
package com.fentevan.ra2android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlerel.redalert2.GameDeliveryService;
import com.torlerel.redalert2.LauncherActivity;
import com.torlerel.redalert2.NetworkBridge;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

/** The game screen: the engine's page in a WebView joined to the room bridge, or the device check. */
public final class MainActivity extends Activity {
    /** The launcher lets exactly one game start through after it found the files ready. */
    public static final class Companion {
        /**
         * Volatile so the launcher's write is seen by the onCreate that reads it; it is reset
         * after one use.
         */
        private static volatile boolean allowed;

        public static void allowGame() { allowed = true; }
    }

    private NetworkBridge bridge;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // An intent without the "ru" extra gets Russian text, since the default is true.
        boolean ru = getIntent().getBooleanExtra("ru", true);
        // The report path needs no grant and makes no bridge, so onDestroy later finds bridge
        // null.
        if (getIntent().getBooleanExtra("diagnostics", false)) { diagnostics(ru); return; }
        // Without a grant the launcher opens and this activity closes before any WebView exists.
        if (!Companion.allowed) { startActivity(new Intent(this, LauncherActivity.class)); finish(); return; }
        // Cleared before loading, so a second onCreate with no new grant goes back to the
        // launcher.
        Companion.allowed = false;
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The room_entry extra may be absent, in which case the bridge receives null.
        bridge = new NetworkBridge(this, web, getIntent().getStringExtra("room_entry"));
        web.addJavascriptInterface(bridge, "TorlerelNet");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (!NetworkBridge.ORIGIN.equals(url.getScheme() + "://" + url.getHost()) || url.getPath() == null || url.getPath().length() < 2) return null;
                try {
                    File file = GameDeliveryService.resource(MainActivity.this, url.getPath().substring(1));
                    // Every file goes out as application/octet-stream with no encoding, and
                    // WebView takes over the stream.
                    if (file.isFile()) return new WebResourceResponse("application/octet-stream", null, new FileInputStream(file));
                } catch (Exception ignored) {}
                // Reached when the file is missing or when resolving or opening it throws, for
                // example on an unreadable config.
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
            }
        });
        // The engine's page is not part of this project: a plain stand-in page takes its place.
        String text = ru ? "Заглушка движка игры: настоящий движок не входит в проект." : "Stand-in for the game engine: the real engine is not part of this project.";
        // The base URL sits on the bridge's origin, so requests from this page pass the
        // interception check above.
        web.loadDataWithBaseURL(NetworkBridge.ORIGIN + "/", "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
                + "<body style='background:#071008;color:#fff;font:18px sans-serif;padding:24px'><h1>Red Alert 2</h1><p>" + text + "</p><p>" + (ru ? "Язык: русский" : "Language: English") + "</p></body>",
                "text/html", "UTF-8", null);
        setContentView(web);
    }

    /** What the device offers the game, computed here. */
    private void diagnostics(boolean ru) {
        StringBuilder report = new StringBuilder(ru ? "Проверка устройства\n\n" : "Device check\n\n");
        report.append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append(ru ? "Архитектуры: " : "ABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS)).append('\n');
        try {
            // Free space in the app's files folder is compared with the sum of every package's
            // unpackedSize.
            long free = getFilesDir().getUsableSpace(), needed = GameDeliveryService.unpackedSize(this);
            report.append(ru ? "Свободно: " : "Free space: ").append(megabytes(free)).append(ru ? ", нужно " : ", needed ").append(megabytes(needed))
                    .append(free >= needed ? (ru ? " — достаточно\n" : " — enough\n") : (ru ? " — мало места\n" : " — not enough\n"));
            report.append(ru ? "Файлы игры: " : "Game files: ").append(GameDeliveryService.ready(this) ? (ru ? "готовы" : "ready") : (ru ? "не установлены" : "not installed"));
        } catch (Exception e) {
            // Lines already appended stay in the report; only the rest is replaced by this one
            // line.
            report.append(ru ? "Настройки игры недоступны" : "Game config unavailable");
        }
        TextView view = new TextView(this);
        view.setText(report);
        view.setTextColor(0xffffffff);
        view.setTextSize(16);
        view.setPadding(48, 48, 48, 48);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff071008);
        scroll.addView(view);
        setContentView(scroll);
    }

    /**
     * Divides by 2^20 and keeps a dot decimal in every locale: 1,572,864 bytes gives "1.5 MB".
     */
    private static String megabytes(long bytes) { return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576d); }

    @Override protected void onDestroy() {
        // bridge is null when onCreate took the report or launcher path.
        if (bridge != null) bridge.close();
        super.onDestroy();
    }
}
