/*
 * Formats download progress for display: size renders a byte count as MB or GB text, and transfer
 * builds a two-line status from speed, remaining bytes and an estimated time, with Russian or
 * English labels from TorlerelText.
 */
package com.torlerel.redalert2;

import java.util.Locale;

final class DeliveryMetrics {
    static String size(long bytes) {
        // GB is used from 1073741824 bytes upward, otherwise MB with one decimal, e.g. 1572864
        // gives "1.5 MB"; negative input prints "0.0 MB".
        boolean gb = bytes >= 1024L * 1024L * 1024L;
        return String.format(Locale.ROOT, gb ? "%.2f GB" : "%.1f MB", Math.max(0L, bytes) / (gb ? 1024.0 * 1024.0 * 1024.0 : 1024.0 * 1024.0));
    }

    static String transfer(
        long downloaded,
        long expected,
        long bytesPerSecond
    ) {
        long remaining = Math.max(0L, expected - downloaded);
        // Rounds up, so 1000 bytes left at 300 B/s gives 4 s; -1 marks an unknown speed.
        long seconds = bytesPerSecond > 0L ? (remaining + bytesPerSecond - 1L) / bytesPerSecond : -1L;
        String eta = seconds < 0L
            ? TorlerelText.text("рассчитываем…", "calculating…")
            : seconds < 60L ? seconds + " s"
            : seconds < 3600L ? seconds / 60L + " min " + seconds % 60L + " s"
            : seconds / 3600L + " h " + seconds % 3600L / 60L + " min";
        String speed = bytesPerSecond > 0L
            ? size(bytesPerSecond) + "/s"
            : TorlerelText.text("Определяем скорость…", "Measuring speed…");
        return speed + "\n" + TorlerelText.text("Осталось ", "Remaining ") + size(remaining) + " · " + eta;
    }
}
