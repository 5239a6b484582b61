/*
 * Fetches up to six related-article links for a numeric news ID, plus optional icon bitmaps for
 * them, away from the main thread. fetch runs load on the NETWORK pool with Request.get as its
 * Transport. load checks a 32-entry in-memory CACHE, requests ENDPOINT and hands the body to
 * parse, which keeps only entries whose links pass trustedURL. Non-empty results go to shared
 * preferences through save and are read back by saved when the network yields nothing. Each
 * Request pairs its worker future with a DEADLINES timer, and callbacks run on the main thread
 * only if the request was not cancelled by then.
 */
package com.torlerel.redalert2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded on-article recommendations: validation, cache and sanitizers. */
final class TorlerelRelatedNews {
  static final String ENDPOINT = "https://news.example/api/related";
  private static final String SITE_HOST = "news.example";
  /**
   * Caps the related JSON body: parse rejects anything larger, and Request.get stops reading
   * beyond it when it is passed as the limit.
   */
  private static final int MAX_JSON_BYTES = 64 * 1024;
  /**
   * Icon downloads stop once they pass 1 MiB of raw bytes.
   */
  private static final int MAX_ICON_BYTES = 1024 * 1024;
  static final int TIMEOUT_MS = 15_000;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Two worker threads are shared by all fetch and icon jobs, so a third job waits in the queue
   * until one of them finishes.
   */
  private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
  /**
   * One timer thread fires the TIMEOUT_MS deadline of every request.
   */
  private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor();
  /**
   * Keyed by the normalized news ID. Insertion order decides eviction in load, and every access
   * synchronizes on the map itself.
   */
  private static final LinkedHashMap<String, Cached> CACHE = new LinkedHashMap<>();
  // Bounded by decoded bitmap byte count; server bytes remain capped separately.
  private static final LruCache<String, Bitmap> ICONS = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
    @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
  };

  /**
   * Lets load run over any function with this shape; fetch passes Request.get.
   */
  interface Transport { Response get(String url, int maxBytes) throws Exception; }
  static final class Response {
    final int status; final byte[] body;
    Response(int status, byte[] body) { this.status = status; this.body = body; }
  }
  static final class Item {
    final String title, url, icon;
    Item(String title, String url, String icon) { this.title = title; this.url = url; this.icon = icon; }
  }
  static final class Result {
    /**
     * Shared result for every rejection or failure. Callers test items.isEmpty() rather than
     * identity.
     */
    static final Result EMPTY = new Result("", Collections.emptyList());
    final String source; final List<Item> items;
    Result(String source, List<Item> items) { this.source = source; this.items = Collections.unmodifiableList(items); }
  }

  /**
   * Accepts 1 to 10 ASCII digits and returns their canonical positive form, or an empty string
   * otherwise. For example, "0042" gives "42", "0" gives "" and "12345678901" fails the length
   * check. Ten digits always fit in a long, so parseLong cannot overflow here.
   */
  static String validNewsID(String value) {
    if (value == null || !value.matches("[0-9]{1,10}")) return "";
    long id = Long.parseLong(value);
    return id > 0 ? Long.toString(id) : "";
  }

  /**
   * True only for https URLs on SITE_HOST that carry no user info, use the default port or 443,
   * and do not point at /sitemap.xml. Malformed strings make the URL constructor throw and yield
   * false.
   */
  static boolean trustedURL(String raw) {
    try {
      URL url = new URL(raw);
      return "https".equals(url.getProtocol()) && SITE_HOST.equalsIgnoreCase(url.getHost())
          && !url.getPath().equalsIgnoreCase("/sitemap.xml") && url.getUserInfo() == null
          && (url.getPort() == -1 || url.getPort() == 443);
    } catch (Exception unused) { return false; }
  }

  /**
   * The reply must say ok true and echo the same news ID after normalization; otherwise the whole
   * result is empty. A numeric 42 and a string "042" both match a current of "42".
   */
  static Result parse(byte[] body, String current) throws Exception {
    if (body.length > MAX_JSON_BYTES) return Result.EMPTY;
    JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
    if (!Boolean.TRUE.equals(root.opt("ok")) || !current.equals(validNewsID(String.valueOf(root.opt("news_id"))))) return Result.EMPTY;
    JSONArray array = root.optJSONArray("items"); if (array == null) return Result.EMPTY;
    ArrayList<Item> items = new ArrayList<>(); HashSet<String> urls = new HashSet<>();
    // Only the first six array slots are examined. Rejected rows among them lower the count
    // instead of pulling in later rows.
    for (int i = 0; i < Math.min(array.length(), 6); ++i) {
      // Rows whose title or url is not a JSON string are skipped rather than coerced.
      JSONObject row = array.optJSONObject(i); if (row == null || !(row.opt("title") instanceof String) || !(row.opt("url") instanceof String)) continue;
      String title = row.getString("title").trim(), link = row.getString("url");
      String icon = row.opt("icon") instanceof String ? row.getString("icon") : "";
      // Titles must be 1 to 300 characters after trimming. urls.add rejects a repeated link, so
      // only its first occurrence is kept. An icon that fails trustedURL is blanked instead of
      // dropping the row.
      if (!title.isEmpty() && title.length() <= 300 && trustedURL(link) && urls.add(link))
        items.add(new Item(title, link, trustedURL(icon) ? icon : ""));
    }
    // A missing source falls back to "related".
    return new Result(root.optString("source", "related"), items);
  }

  /**
   * An invalid ID returns EMPTY without making any request.
   */
  static Result load(String current, Transport transport) {
    String id = validNewsID(current); if (id.isEmpty()) return Result.EMPTY;
    long now = SystemClock.elapsedRealtime();
    // A fresh cache entry short-circuits the network. The lock is released before the request, so
    // other threads can use the cache during a slow call.
    synchronized (CACHE) { Cached old = CACHE.get(id); if (old != null && old.until > now) return old.result; }
    // Failures and non-200 replies are cached as EMPTY too. They last 30 seconds normally, or 5
    // seconds after HTTP 429 so that a rate-limited ID is retried sooner.
    Result result = Result.EMPTY; long ttl = 30_000;
    try {
      Response response = transport.get(ENDPOINT + "?news_id=" + id, MAX_JSON_BYTES);
      if (response.status == 200) result = parse(response.body, id);
      else if (response.status == 429) ttl = 5_000;
    } catch (Exception ignored) { /* caller decides final fallback */ }
    // An interrupted worker does not store its result in the cache.
    if (!Thread.currentThread().isInterrupted()) synchronized (CACHE) {
      // Expiry uses a fresh clock reading, so the TTL counts from when the response arrived. The
      // map keeps insertion order and re-putting an existing key does not move it, so the loop
      // evicts the oldest inserted IDs until 32 remain.
      CACHE.put(id, new Cached(result, SystemClock.elapsedRealtime() + ttl));
      while (CACHE.size() > 32) CACHE.remove(CACHE.keySet().iterator().next());
    }
    return result;
  }

  private static final class Cached { final Result result; final long until; Cached(Result r, long u) { result = r; until = u; } }

  /**
   * Runs the stored JSON through parse again, so saved rows face the same checks as network ones.
   * A missing or unparsable entry yields EMPTY.
   */
  static Result saved(Context context, String newsId) {
    String raw = context.getSharedPreferences("torlerel_related", Context.MODE_PRIVATE).getString(newsId, "");
    try { return parse(raw.getBytes(StandardCharsets.UTF_8), validNewsID(newsId)); }
    catch (Exception ignored) { return Result.EMPTY; }
  }

  /**
   * Empty results are never stored, so a failed fetch does not overwrite an earlier good list. The
   * record mirrors the fields parse requires, including ok true and news_id.
   */
  private static void save(Context context, String newsId, Result result) {
    if (result.items.isEmpty()) return;
    try {
      JSONArray items = new JSONArray();
      for (Item item : result.items) items.put(new JSONObject()
          .put("title", item.title).put("url", item.url).put("icon", item.icon));
      JSONObject root = new JSONObject().put("ok", true).put("news_id", newsId)
          .put("source", result.source).put("items", items);
      context.getSharedPreferences("torlerel_related", Context.MODE_PRIVATE).edit().putString(newsId, root.toString()).apply();
    } catch (JSONException exception) { Log.w("TorlerelRelated", "Unable to cache recommendations", exception); }
  }

  /**
   * Holds one background job's future, its deadline timer and the connection currently open, so
   * that cancel and the timer can abort a blocked read from another thread.
   */
  static final class Request {
    private Future<?> future;
    private Future<?> deadline;
    private volatile HttpURLConnection connection;
    volatile boolean cancelled;
    volatile boolean finished;

    /**
     * Skips scheduling once the job has finished. Because finish is also synchronized, any
     * deadline scheduled earlier is cancelled by it.
     */
    synchronized void armDeadline() {
      if (!finished) deadline = DEADLINES.schedule(this::timeout, TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
    /**
     * cancel(false) drops the timer without interrupting it if it is already running.
     */
    synchronized void finish() {
      finished = true;
      Future<?> pending = deadline; if (pending != null) pending.cancel(false);
    }
    /**
     * Disconnecting unblocks a read stuck on the socket. Cancelling with interrupt makes the
     * worker's isInterrupted checks fail, which also keeps load from caching.
     */
    private void timeout() {
      HttpURLConnection current = connection;
      if (current != null) current.disconnect();
      Future<?> task = future;
      if (task != null) task.cancel(true);
    }
    /**
     * cancelled is set first so that the save step and the main-thread callbacks see it. The
     * deadline is then dropped and the work is aborted at once.
     */
    void cancel() { cancelled = true; finish(); timeout(); }
    /**
     * Follows at most three redirects: four attempts run, and a fourth redirect reply ends in "Too
     * many redirects". Every hop must pass trustedURL before a connection opens, including
     * relative Location targets resolved against the current URL.
     */
    private Response get(String start, int max) throws Exception {
      String current = start;
      for (int redirects = 0; redirects < 4; ++redirects) {
        if (cancelled || Thread.currentThread().isInterrupted() || !trustedURL(current))
          throw new IOException("Cancelled or untrusted related URL");
        HttpURLConnection next = (HttpURLConnection) new URL(current).openConnection();
        connection = next;
        try {
          next.setConnectTimeout(TIMEOUT_MS); next.setReadTimeout(TIMEOUT_MS);
          // Redirects are handled in the loop so that each target is checked.
          next.setInstanceFollowRedirects(false);
          // The byte cap doubles as the request type: the JSON cap asks for JSON, and any other
          // cap asks for an image.
          next.setRequestProperty("Accept", max == MAX_JSON_BYTES ? "application/json" : "image/*");
          int code = next.getResponseCode();
          if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
              || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
            String location = next.getHeaderField("Location");
            if (location == null) throw new IOException("Missing redirect");
            current = new URL(new URL(current), location).toString(); continue;
          }
          // Other statuses return an empty body with their code, so load can react to 429.
          if (code != HttpURLConnection.HTTP_OK) return new Response(code, new byte[0]);
          // A declared length over the cap fails early. An unknown length is -1 and falls through
          // to the streaming check.
          if (next.getContentLengthLong() > max) throw new IOException("Related response too large");
          try (InputStream in = next.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) {
              // Checked before each write. With a cap of 65,536 and 65,000 bytes already held, an
              // 8,192-byte chunk would make 73,192 and stops the request.
              if (cancelled || Thread.currentThread().isInterrupted() || out.size() + read > max)
                throw new IOException("Related request stopped");
              out.write(buffer, 0, read);
            }
            return new Response(code, out.toByteArray());
          }
        } finally { connection = null; next.disconnect(); }
      }
      throw new IOException("Too many redirects");
    }
  }


  /**
   * The worker uses this Request's get as the transport, so its cancelled flag, deadline and
   * connection tracking govern the JSON download.
   */
  static Request fetch(Context context, String newsId, Callback callback) {
    Request request = new Request();
    request.future = NETWORK.submit(() -> {
      Result result = load(newsId, request::get);
      // Cancelled work still loads but is not saved. An empty network result falls back to the
      // copy saved earlier.
      if (!request.cancelled) save(context, newsId, result);
      if (result.items.isEmpty()) result = saved(context, newsId);
      // finish runs before posting, so the deadline cannot interrupt once the result is ready. The
      // cancelled check is repeated on the main thread because cancel may arrive while the post is
      // still queued.
      request.finish(); Result delivered = result; MAIN.post(() -> { if (!request.cancelled) callback.complete(delivered); });
    });
    // The deadline starts counting here, after submit, so it covers time waiting in the NETWORK
    // queue as well as the download.
    request.armDeadline(); return request;
  }
  interface Callback { void complete(Result result); }

  /**
   * Serves from ICONS when the bitmap is present. Otherwise it downloads up to MAX_ICON_BYTES from
   * a URL that passes trustedURL, and delivers null on any failure.
   */
  static Request icon(String raw, IconCallback callback) {
    Request request = new Request();
    request.future = NETWORK.submit(() -> {
      Bitmap cached = ICONS.get(raw); Bitmap bitmap = cached;
      try {
        if (cached == null && trustedURL(raw)) {
          Response response = request.get(raw, MAX_ICON_BYTES);
          if (response.status == 200) {
            // Only the dimensions are read first, so a large image is never decoded at full size.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(response.body, 0, response.body.length, bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
              // inSampleSize doubles until the longer side divided by it is at most 192. A 1000 by
              // 600 image gives 500, 250, then 125, so it is decoded at one eighth scale.
              BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
              while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 192) options.inSampleSize *= 2;
              bitmap = BitmapFactory.decodeByteArray(response.body, 0, response.body.length, options);
              if (bitmap != null) ICONS.put(raw, bitmap);
            }
          }
        }
      } catch (Exception ignored) {} request.finish();
      // bitmap stays null after an exception or a non-200 reply, and the callback receives that
      // null unless the request was cancelled.
      Bitmap delivered = bitmap; MAIN.post(() -> { if (!request.cancelled) callback.complete(delivered); });
    });
    request.armDeadline(); return request;
  }
  interface IconCallback { void complete(Bitmap icon); }
}
