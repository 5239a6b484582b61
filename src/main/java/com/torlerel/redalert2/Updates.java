/*
 * Asks a remote endpoint whether a newer app version exists and reports it through Result. check
 * returns at once and does the request on its own thread: it posts the news id and device id as
 * JSON, reads a response of at most 16 KiB, takes "version" or else "appversion", and passes it on
 * only when newer ranks it above BuildConfig.VERSION_NAME. Any failure is recorded in Diagnostics
 * and gives no callback, so callers must move to the UI thread themselves.
 */
package com.torlerel.redalert2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

import com.fentevan.ra2android.BuildConfig;

import org.json.JSONObject;

final class Updates {
    interface Result {
        void done(String version);
    }

    /**
     * done runs at most once, on the "RA-update" thread, and never when checks are disabled, the
     * request fails or the version is not newer.
     */
    static void check(GameConfig config, Result result) {
        if (!config.updatesEnabled()) {
            Diagnostics.record("updates_unconfigured");
            return;
        }
        Diagnostics.record("update_check news_id=" + config.newsId);
        new Thread(() -> {
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL("https://downloads.example/api/app_version.php").openConnection();
                // A redirect comes back as a non-200 code and so fails the check below.
                http.setInstanceFollowRedirects(false);
                http.setConnectTimeout(2500);
                http.setReadTimeout(2500);
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                http.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
                http.setRequestProperty("Pragma", "no-cache");
                byte[] bytes = new JSONObject()
                        .put("news_id", config.newsId)
                        .put("device_id", SupportId.id())
                        .toString().getBytes("UTF-8");
                // The request body must be exactly this many bytes once the length is fixed.
                http.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = http.getOutputStream()) { output.write(bytes); }
                if (http.getResponseCode() != 200) throw new IOException("http");
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream input = http.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        // Checked before writing, so data never passes 16384 bytes; a response
                        // even one byte longer is rejected.
                        if (data.size() + read > 16 * 1024) throw new IOException("size");
                        data.write(buffer, 0, read);
                    }
                }
                Diagnostics.record("update_checked news_id=" + config.newsId);
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                Object version = json.opt("version");
                // Falls back when "version" is absent or not a string, such as a JSON number.
                if (!(version instanceof String)) version = json.opt("appversion");
                if (version instanceof String && newer((String) version, BuildConfig.VERSION_NAME)) result.done((String) version);
            } catch (Exception ignored) { Diagnostics.record("update_unavailable"); } finally {
                if (http != null) http.disconnect();
            }
        }, "RA-update").start();
    }

    /**
     * True only when a is strictly greater; equal, null, over-long or malformed strings like
     * "1.0-beta" give false.
     */
    static boolean newer(String a, String b) {
        if (a == null || b == null || a.length() > 80 || b.length() > 80
                || !a.matches("[0-9]+(?:\\.[0-9]+)*(?:-torlerel\\.[0-9]+)?")
                || !b.matches("[0-9]+(?:\\.[0-9]+)*(?:-torlerel\\.[0-9]+)?")) return false;
        // The pattern makes both start with a digit, so no empty leading part: "1.0-torlerel.12"
        // gives [1, 0, 12].
        String[] one = a.split("[^0-9]+");
        String[] two = b.split("[^0-9]+");
        // Missing parts count as zero, so "1.2" equals "1.2.0"; for "1.2-torlerel.3" against "1.2"
        // the parts are [1, 2, 3] and [1, 2], and index 2 compares 3 with 0, giving true.
        // BigInteger keeps very long digit runs from overflowing.
        for (int index = 0; index < Math.max(one.length, two.length); index++) {
            int difference = new BigInteger(index < one.length ? one[index] : "0")
                    .compareTo(new BigInteger(index < two.length ? two[index] : "0"));
            if (difference != 0) return difference > 0;
        }
        // Every part matched, so the versions are equal.
        return false;
    }
}
