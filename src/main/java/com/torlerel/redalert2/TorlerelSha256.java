/*
 * Computes the SHA-256 of a whole file on a separate daemon thread while the calling thread polls
 * it every 400 ms. The reader streams through a 1 MiB buffer and records the bytes read and the
 * time of the last read in shared atomics. The caller uses these to report progress, detect a
 * stall and confirm that the size matches the length taken at the start. Any exit from the polling
 * loop flags the reader as abandoned, cancels it and closes its stream on another thread.
 */
package com.torlerel.redalert2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** SHA-256 helper for full-file integrity checks with coarse progress events. */
final class TorlerelSha256 {
  interface Source { InputStream open(File file) throws IOException; }
  /**
   * Opens the file directly and allows 30 seconds without read progress.
   */
  static String hash(File file, GameDelivery.Progress progress) throws Exception {
    return hash(file, progress, f -> new FileInputStream(f), 30_000L);
  }

  /**
   * Returns the GameDelivery.hex form of the digest. Otherwise it throws whatever ended the loop:
   * a reader exception, a size change, a stall or cancellation.
   */
  static String hash(File file, GameDelivery.Progress progress,
      Source source, long idleTimeoutMillis) throws Exception {
    // The file size is taken before reading and compared afterwards.
    final long declared = file.length();
    final AtomicLong actual = new AtomicLong();
    final AtomicLong lastProgress = new AtomicLong(System.nanoTime());
    final AtomicReference<InputStream> active = new AtomicReference<>();
    final AtomicBoolean readAbandoned = new AtomicBoolean();
    Callable<String> reader = () -> {
      try (InputStream input = source.open(file)) {
        active.set(input);
        // If the caller gave up while open was still pending, try-with-resources closes the stream
        // and no hashing starts.
        if (readAbandoned.get()) throw new InterruptedIOException("hash_cancelled");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1024 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (readAbandoned.get()) throw new InterruptedIOException("hash_cancelled");
          if (read == 0) continue;
          digest.update(buffer, 0, read);
          actual.addAndGet(read);
          lastProgress.set(System.nanoTime());
        }
        // Catches growth or truncation that happened before the end of the stream was reached.
        if (actual.get() != declared) throw new IOException("hash_size_changed");
        return GameDelivery.hex(digest.digest());
      }
    };
    FutureTask<String> task = new FutureTask<>(reader);
    Thread worker = new Thread(task, "MOHAA-hash-read");
    worker.setDaemon(true);
    worker.start();
    try {
      while (true) {
        GameDelivery.checkCancelled();
        // Abort if the file became unreadable or changed size while hashing.
        if (!file.canRead() || file.length() != declared || actual.get() > declared)
          throw new IOException("hash_file_unavailable");
        try {
          // Waiting at most 400 ms per turn lets cancellation, file checks and progress run even
          // while one read is blocked.
          String signature = task.get(400L, TimeUnit.MILLISECONDS);
          progress.update("verify", declared, declared, 0L); return signature;
        } catch (TimeoutException expected) { /* keep reader and UI responsive */ }
        catch (ExecutionException failed) {
          // Exceptions from the reader surface unchanged, while an Error is wrapped in
          // hash_failed.
          Throwable cause = failed.getCause(); if (cause instanceof Exception) throw (Exception) cause;
          throw new IOException("hash_failed", cause);
        }
        // lastProgress moves only on a successful read. A read blocked for idleTimeoutMillis
        // therefore ends hashing even though the worker is still alive.
        long stalledMs = (System.nanoTime() - lastProgress.get()) / 1_000_000L;
        if (stalledMs >= idleTimeoutMillis) throw new IOException("hash_read_timeout");
        // Progress is capped at 99% until the digest returns. For a 1,000-byte file, reading all
        // 1,000 bytes shows 990 of 1,000, and only success reports 1,000.
        long completed = Math.min(actual.get(), declared * 99L / 100L);
        progress.update("verify", completed, declared, 0L);
      }
    } finally {
      // readAbandoned stops a reader that ignores interrupts at its next check. Closing on a
      // separate daemon thread keeps a blocking close from holding up the caller.
      readAbandoned.set(true);
      task.cancel(true);
      InputStream input = active.get();
      if (input != null) {
        Thread closer = new Thread(() -> { try { input.close(); } catch (IOException ignored) {} },
            "MOHAA-hash-close");
        closer.setDaemon(true);
        closer.start();
      }
    }
  }
}
