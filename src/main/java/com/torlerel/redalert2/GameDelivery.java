/*
 * Describes one packaged set of game files: the ZIP archive's expected size and SHA-256, the total
 * unpacked size, and a manifest of per-file paths, sizes and hashes. download fetches the archive
 * through TorlerelDownload in up to three attempts, hashing the result after each one. install
 * extracts into a sibling ".installing" folder, checking every entry against the manifest, then
 * swaps it in while the old tree waits as ".previous" until the swap succeeds. ready,
 * verifyInstalled and recover inspect or restore an installed tree, and resource picks a file
 * across several delivery roots. Long loops poll checkCancelled, which reads the thread's
 * interrupt flag and its cancellation supplier.
 */
package com.torlerel.redalert2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameDelivery {
  // Признак отмены для текущего потока; опрашивается в долгих операциях.
  static final ThreadLocal<BooleanSupplier> cancellation = new ThreadLocal<>();
  /**
   * download compares the archive hash ignoring case, but verifyArchive compares it exactly
   * against hex output, which is lowercase.
   */
  final long archiveSize;
  final String archiveSha;
  /**
   * Used only as the progress total while verifying and extracting.
   */
  final long unpackedSize;
  /**
   * install requires the archive to hold exactly these paths, each once.
   */
  final List<Item> files;
  final boolean localTest;

  GameDelivery(
      long archiveSize, String archiveSha, long unpackedSize, List<Item> files) {
    this(archiveSize, archiveSha, unpackedSize, files, false);
  }

  GameDelivery(
      long archiveSize,
      String archiveSha,
      long unpackedSize,
      List<Item> files,
      boolean localTest) {
    this.archiveSize = archiveSize;
    this.archiveSha = archiveSha;
    this.unpackedSize = unpackedSize;
    this.files = files;
    this.localTest = localTest;
  }

  /**
   * deliveries and roots are parallel lists. The search runs from the last index down, so a later
   * delivery overrides an earlier one. With [base, patch], patch's root is tried first. If no
   * listed file exists on disk, the path under stable is returned without checking that it exists.
   */
  static File resource(
      File stable,
      List<GameDelivery> deliveries,
      List<File> roots,
      String name)
      throws IOException {
    if (deliveries.size() != roots.size()) throw new IOException("invalid_package");
    for (int index = deliveries.size() - 1; index >= 0; index--) {
      for (Item item : deliveries.get(index).files) {
        if (!item.path.equals(name)) continue;
        File root = roots.get(index).getCanonicalFile();
        File candidate = new File(root, name).getCanonicalFile();
        // After canonicalisation, which resolves ".." and symlinks, the candidate must lie
        // strictly inside root. A name such as "../x" is rejected.
        if (!candidate.getPath().startsWith(root.getPath() + File.separator)) {
          throw new IOException("invalid_package");
        }
        // A listed but missing file does not end the search; older deliveries are tried next.
        if (candidate.isFile()) return candidate;
      }
    }
    File root = stable.getCanonicalFile();
    File fallback = new File(root, name).getCanonicalFile();
    if (!fallback.getPath().startsWith(root.getPath() + File.separator)) {
      throw new IOException("invalid_package");
    }
    return fallback;
  }

  static final class Item {
    final String path;
    final long size;
    final String sha;

    Item(String p, long s, String h) {
      path = p;
      size = s;
      sha = h;
    }
  }


  /**
   * Checks only presence and sizes, with no hashing. An empty manifest counts as not ready.
   */
  boolean ready(File dir) {
    if (!dir.isDirectory()) return false;
    for (Item item : files) {
      File file = new File(dir, item.path);
      if (!file.isFile() || file.length() != item.size) return false;
    }
    return !files.isEmpty();
  }

  /**
   * Hashes only after the cheap ready check passes. done accumulates manifest sizes, so progress
   * reaches unpackedSize only if that equals their sum.
   */
  boolean verifyInstalled(File dir, Progress progress) throws Exception {
    if (!ready(dir)) return false;
    long done = 0;
    for (Item item : files) {
      checkCancelled();
      if (!hash(new File(dir, item.path)).equals(item.sha)) return false;
      done += item.size;
      progress.update("verify_data", done, unpackedSize, 0);
    }
    return true;
  }

  /**
   * Puts dir.previous back when an install moved the old tree aside but never renamed staging in.
   * It does nothing if dir exists.
   */
  void recover(File dir) throws IOException {
    File backup = new File(dir.getParentFile(), dir.getName() + ".previous");
    if (!dir.exists()
        && backup.exists()
        && !backup.renameTo(dir)) {
      throw new IOException("Не удалось восстановить файлы игры");
    }
  }


  interface Resolver {
    String parse(String body) throws IOException;
  }

  interface Progress {
    void update(String step, long done, long total, long speed);
  }

  /**
   * integrity returns "stop" to abort, an accepted URL to switch source, or anything else to retry
   * the same URL.
   */
  interface DownloadEvents extends TorlerelDownload.Listener {
    default String integrity(String host, String trusted, String
        observed, long bytes, int attempt, int resumes) throws Exception {
      return "retry";
    }
  }

  /**
   * Only progress is overridden in the events passed on.
   */
  void download(
      String url,
      File archive,
      Progress progress,
      Resolver resolver)
      throws Exception {
    download(
        url,
        archive,
        progress,
        resolver,
        new DownloadEvents() {
          public void progress(String step, long done, long total, long speed) {
            progress.update(step, done, total, speed);
          }
        });
  }

  void download(
      String url,
      File archive,
      Progress progress,
      Resolver resolver,
      DownloadEvents events)
      throws Exception {
    if (!archive.getParentFile().isDirectory()
        && !archive.getParentFile().mkdirs()) {
      throw new IOException("storage_unavailable");
    }
    String current = url;
    // A fresh TorlerelDownload per attempt means finalHost and resumes describe that attempt
    // alone.
    for (int attempt = 1; attempt <= 3; attempt++) {
      TorlerelDownload downloadFile = new TorlerelDownload(localTest);
      TorlerelDownload.Listener listener =
          new TorlerelDownload.Listener() {
            public void progress(String step, long done, long total, long speed) {
              progress.update(step, done, total, speed);
            }
            public boolean online() { return events.online(); }
            public void connection(
                HttpURLConnection connection) {
              events.connection(connection);
            }
            public void event(String name, String fields) {
              events.event(name, fields);
            }
            // The server's claimed checksum is only reported and logged. Acceptance always rests
            // on hashing the file itself.
            public void checksum(String claimed) {
              events.checksum(claimed);
              if (!archiveSha.equalsIgnoreCase(claimed)) {
                events.event(
                    "checksum_header_diff",
                    "expected="
                        + archiveSha
                        + " header="
                        + claimed);
              }
            }
          };
      // An archive already at full size is not fetched again, so a finished file from an earlier
      // run goes straight to hashing.
      if (archive.length() != archiveSize) {
        downloadFile.download(
            current, archive, archiveSize, resolver, listener);
      }
      String observed = TorlerelSha256.hash(archive, progress);
      if (archive.length() == archiveSize
          && observed.equalsIgnoreCase(archiveSha)) {
        events.event("checksum_ok", "bytes=" + archive.length());
        return;
      }
      String next;
      // If the integrity callback throws, the failure is logged and treated as "retry", so
      // reporting problems never abort the download.
      try {
        next = events.integrity(
            downloadFile.finalHost,
            archiveSha,
            observed,
            archive.length(),
            attempt,
            downloadFile.resumes);
      } catch (Exception e) {
        events.event(
            "integrity_queued", e.getClass().getSimpleName());
        next = "retry";
      }
      events.event(
          "checksum_mismatch",
          "expected="
              + archiveSha
              + " actual="
              + observed
              + " bytes="
              + archive.length()
              + " attempt="
              + attempt);
      // "stop" is checked before the attempt limit. On attempt 3 any other answer ends in
      // file_corrupt_server.
      if ("stop".equals(next)) throw new IOException("integrity_stop");
      if (attempt == 3) {
        events.event("file_corrupt_server", "checks=3");
        throw new IOException("file_corrupt_server");
      }
      TorlerelDownload.truncate(archive);
      TorlerelDownload.forget(new File(archive + ".url"));
      if (next.startsWith("https://")
          || (localTest && next.startsWith("http://127.0.0.1:"))) {
        current = next;
      }
    }
  }

  /**
   * On a size or hash mismatch the file is deleted, so the next try starts from scratch. If the
   * delete fails, a different error is raised.
   */
  void verifyArchive(File file) throws Exception {
    if (file.length() != archiveSize || !hash(file).equals(archiveSha)) {
      if (!file.delete()) {
        throw new IOException(
            TorlerelText.t("Повреждённый архив не удалось удалить"));
      }
      throw new IOException(
          TorlerelText.t("Архив не прошёл проверку. Нажмите «Повторить» для новой загрузки."));
    }
  }


  void install(File archive, File root, Progress progress)
      throws Exception {
    File staging =
        new File(root.getParentFile(), root.getName() + ".installing");
    File backup = new File(root.getParentFile(), root.getName() + ".previous");
    // Performs the same restore as recover before touching anything.
    if (!root.exists() && backup.exists() && !backup.renameTo(root)) {
      throw new IOException(
          TorlerelText.t("Не удалось восстановить игровые файлы"));
    }
    // Leftovers from an earlier failed run are wiped so stray files cannot reach the new tree.
    erase(staging);
    if (!staging.mkdirs()) {
      throw new IOException(
          TorlerelText.t("Не удалось создать папку игры"));
    }
    Map<String, Item> expected = new HashMap<>();
    for (Item item : files) expected.put(item.path, item);
    Set<String> seen = new HashSet<>();
    long done = 0;
    long lastUiUpdate = 0;
    try (ZipInputStream zip =
        new ZipInputStream(
            new BufferedInputStream(new FileInputStream(archive)))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        checkCancelled();
        Item item = expected.get(entry.getName());
        // Rejects unknown names, directory entries, duplicate names, and header sizes that differ
        // from the manifest. A size of -1 means unknown and is checked after reading.
        if (item == null
            || entry.isDirectory()
            || !seen.add(entry.getName())
            || (entry.getSize() >= 0 && entry.getSize() != item.size)) {
          throw new IOException(
              TorlerelText.t("Состав архива не соответствует игре"));
        }
        File output = new File(staging, entry.getName());
        // Canonical paths block entries like "../x" from escaping the staging folder.
        String parent = staging.getCanonicalPath() + File.separator;
        if (!output.getCanonicalPath().startsWith(parent)) {
          throw new IOException(
              TorlerelText.t("Недопустимый путь в архиве"));
        }
        // The mkdirs result is ignored because FileOutputStream throws if the folder is still
        // missing.
        output.getParentFile().mkdirs();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long entryDone = 0;
        try (OutputStream writer =
            new BufferedOutputStream(new FileOutputStream(output))) {
          byte[] buffer = new byte[1 << 18];
          int read;
          while ((read = zip.read(buffer)) != -1) {
            checkCancelled();
            entryDone += read;
            // Aborts as soon as an entry exceeds its manifest size. This bounds disk use even when
            // the header gave no size.
            if (entryDone > item.size) {
              throw new IOException(
                  TorlerelText.t("Повреждённый файл игры"));
            }
            writer.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            long now = System.nanoTime();
            // 250_000_000 ns is 250 ms. lastUiUpdate is shared across entries, so updates come at
            // most about four times a second overall.
            if (now - lastUiUpdate > 250_000_000L) {
              progress.update("extract", done + entryDone, unpackedSize, 0);
              lastUiUpdate = now;
            }
          }
        }
        // The writer is closed by now, so the checked bytes are exactly the bytes on disk.
        if (entryDone != item.size || !hex(digest.digest()).equals(item.sha)) {
          throw new IOException(
              TorlerelText.t("Не прошёл проверку файл ") + item.path);
        }
        zip.closeEntry();
        done += entryDone;
      }
    }
    // Every accepted entry is a distinct manifest path, so equal counts mean nothing is missing.
    if (seen.size() != files.size()) {
      throw new IOException(
          TorlerelText.t("В архиве не хватает игровых файлов"));
    }
    checkCancelled();
    // The swap order is: drop the old backup, move root to backup, then rename staging to root. If
    // the last rename fails, the backup is moved back, so root is never lost without a recoverable
    // copy.
    erase(backup);
    if (root.exists() && !root.renameTo(backup)) {
      throw new IOException(
          TorlerelText.t("Не удалось сохранить предыдущие файлы"));
    }
    if (!staging.renameTo(root)) {
      if (backup.exists() && !backup.renameTo(root)) {
        throw new IOException(
            TorlerelText.t(
                "Не удалось завершить установку; предыдущие файлы сохранены в ra2-data.previous"));
      }
      throw new IOException(
          TorlerelText.t("Не удалось завершить установку"));
    }
    // The backup and archive are removed only after a successful swap. deleteOnExit is the
    // fallback when the archive cannot be deleted now.
    erase(backup);
    if (!archive.delete()) {
      archive.deleteOnExit();
    }
    TorlerelDownload.forget(new File(archive + ".url"));
  }

  /**
   * Reads in 1 MiB chunks and checks for cancellation after each one, so large files can be paused
   * mid-hash.
   */
  static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[1 << 20];
      int read;
      while ((read = input.read(buffer)) != -1) {
        checkCancelled();
        digest.update(buffer, 0, read);
      }
    }
    return hex(digest.digest());
  }

  /**
   * Deletes depth-first and stops at the first failure. A null listing raises an error instead of
   * leaving unknown contents behind.
   */
  static void erase(File target) throws IOException {
    if (!target.exists()) return;
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children == null) {
        throw new IOException(
            TorlerelText.t("Не удалось прочитать временные файлы"));
      }
      for (File child : children) erase(child);
    }
    if (!target.delete()) {
      throw new IOException(
          TorlerelText.t("Не удалось очистить временные файлы"));
    }
  }

  /**
   * Uses isInterrupted, which leaves the flag set. The InterruptedIOException lets callers tell a
   * pause apart from a failure.
   */
  static void checkCancelled() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()
        || (cancellation.get() != null && cancellation.get().getAsBoolean())) {
      throw new InterruptedIOException(
          TorlerelText.t(
              "Загрузка приостановлена. Нажмите «Продолжить»."));
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // The mask stops sign extension, so byte -1 becomes "ff" rather than a longer string.
    for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }
}
