/*
 * Keeps a per-account queue of seat-flow diagnostic events in SecureStore and uploads them through
 * a caller-supplied Upload. record validates input and hands work to a single storage thread,
 * which appends the event under QUEUE_LOCK and calls startUpload; resume only retries the stored
 * queue. startUpload sends up to MAX_BATCH of the oldest events on a single HTTP thread. upload
 * then removes the acknowledged ids from a freshly loaded queue or records an exponential backoff.
 * UPLOADING, guarded by QUEUE_LOCK, allows one upload in flight per queue key across all
 * instances.
 */
package com.pelrera.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Queues seat diagnostic events per account and uploads them in batches. */
final class SeatDiagnostics {
  /**
   * Only these kinds and outcomes are recorded; record drops other values.
   */
  private static final Set<String> KINDS = Set.of(
      "referral-recovery", "table-read", "watch", "reserve", "seat");
  private static final Set<String> OUTCOMES = Set.of(
      "transport", "timeout", "http-4xx", "http-5xx", "receipt", "busy", "context");
  /**
   * A queue keeps at most 24 events, the newest ones; MAX_BATCH caps the events per request.
   */
  private static final int MAX_EVENTS = 24;
  private static final int MAX_BATCH = 8;
  /**
   * Events older than 259,200,000 ms, which is 72 hours, are pruned when a queue is loaded;
   * MAX_BACKOFF_MS caps the retry delay at five minutes.
   */
  private static final long RETAIN_MS = 259_200_000L;
  private static final long MAX_BACKOFF_MS = 300_000L;
  /**
   * Guards UPLOADING and every read-modify-write of a stored queue, and is shared by both worker
   * threads.
   */
  private static final Object QUEUE_LOCK = new Object();
  private static final Set<String> UPLOADING = new HashSet<>();
  /**
   * Storage work and uploads each run on one daemon thread. Extra tasks wait in a bounded queue of
   * 24 or 4 and are dropped when it is full.
   */
  private static final ThreadPoolExecutor WRITES =
      worker("trio-seat-diagnostics-storage", 24);
  private static final ThreadPoolExecutor UPLOADS =
      worker("trio-seat-diagnostics-http", 4);

  /**
   * Sends one request body and returns the parsed reply. A reply counts as success only when its
   * "accepted" array repeats the batch ids in order.
   */
  interface Upload {
    JSONObject send(JSONObject body) throws Exception;
  }

  private final Context context;
  private final SecureStore store;
  private String version;

  SeatDiagnostics(Context context) {
    this.context = context.getApplicationContext();
    store = new SecureStore(this.context);
  }

  private static ThreadPoolExecutor worker(String name, int queue) {
    // Core and maximum size are both one, and the core timeout lets the thread exit after 30 idle
    // seconds.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(queue), task -> {
          Thread thread = new Thread(task, name);
          thread.setDaemon(true);
          return thread;
        });
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  private static void write(Runnable task) {
    try {
      // Tasks rejected by a full queue are silently discarded, so a full queue never blocks or
      // throws into the caller.
      WRITES.execute(task);
    } catch (RejectedExecutionException ignored) {
    }
  }

  void record(String accountId, String kind, String outcome, int status, long elapsedMs,
      Upload upload) {
    // Status must be 0 or an HTTP error code from 400 to 599; for example, 404 passes and 302 is
    // dropped.
    if (!AccountDeletionReceipt.validId(accountId)
        || kind == null || outcome == null
        || !KINDS.contains(kind) || !OUTCOMES.contains(outcome)
        || status != 0 && (status < 400 || status > 599)
        || Build.VERSION.SDK_INT > 100) {
      return;
    }
    // The timestamp is taken on the caller's thread, before the write is queued.
    long now = System.currentTimeMillis();
    if (now < 0) return;
    write(() -> {
      try {
      String appVersion = appVersion();
      // An app version that is not in x.y.z digit form drops the event.
      if (appVersion == null) return;
      // elapsedMs is clamped to 0..120000; for example, -5 becomes 0 and 200000 becomes 120000.
      JSONObject event = new JSONObject()
          .put("id", UUID.randomUUID().toString())
          .put("kind", kind)
          .put("outcome", outcome)
          .put("status", status)
          .put("elapsedMs", Math.max(0, Math.min(120_000, elapsedMs)))
          .put("version", appVersion)
          .put("sdk", Build.VERSION.SDK_INT)
          .put("network", network())
          .put("at", now);
      String key = queueKey(accountId);
      synchronized (QUEUE_LOCK) {
        JSONObject queue = load(key);
        JSONArray events = queue.getJSONArray("events");
        while (events.length() >= MAX_EVENTS) events.remove(0);
        events.put(event);
        save(key, queue);
        // The queue is saved before the upload starts, so the event stays stored even if the
        // upload is refused.
        startUpload(key, queue, upload);
      }
      } catch (Exception ignored) {
      }
    });
  }

  void resume(String accountId, Upload upload) {
    if (!AccountDeletionReceipt.validId(accountId)) return;
    write(() -> {
      try {
      String key = queueKey(accountId);
      synchronized (QUEUE_LOCK) {
        // Restarts an upload for an existing queue without adding an event, and still honors any
        // stored backoff.
        startUpload(key, load(key), upload);
      }
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * A missing entry yields an empty queue. Otherwise only the last MAX_EVENTS entries with an "at"
   * no older than RETAIN_MS are kept; entries lacking "at" read as -1 and are dropped. The pruned
   * queue is written back only when something was removed.
   */
  private JSONObject load(String key) throws Exception {
    String stored = store.get(key);
    if (stored == null) {
      return new JSONObject().put("events", new JSONArray());
    }
    JSONObject queue = new JSONObject(stored);
    JSONArray old = queue.getJSONArray("events");
    JSONArray events = new JSONArray();
    long horizon = System.currentTimeMillis() - RETAIN_MS;
    for (int index = Math.max(0, old.length() - MAX_EVENTS); index < old.length(); index++) {
      JSONObject event = old.optJSONObject(index);
      if (event != null && event.optLong("at", -1) >= horizon) events.put(event);
    }
    queue.put("events", events);
    if (events.length() != old.length()) save(key, queue);
    return queue;
  }

  private void save(String key, JSONObject queue) throws Exception {
    // An empty queue is passed to the store as null rather than as an empty list.
    store.put(key, queue.getJSONArray("events").length() == 0 ? null : queue.toString());
  }

  private void startUpload(String key, JSONObject queue, Upload upload) throws Exception {
    JSONArray events = queue.getJSONArray("events");
    if (events.length() == 0 || UPLOADING.contains(key)) return;
    // A pending retryAt blocks uploads only while it is at most MAX_BACKOFF_MS ahead. A retryAt
    // further in the future, for example after a clock change, is ignored and the upload proceeds.
    long delay = queue.optLong("retryAt", 0) - System.currentTimeMillis();
    if (delay > 0 && delay <= MAX_BACKOFF_MS) return;
    JSONArray batch = new JSONArray();
    for (int index = 0; index < Math.min(MAX_BATCH, events.length()); index++) {
      batch.put(events.getJSONObject(index));
    }
    JSONObject body = new JSONObject().put("events", batch);
    // The key is marked before the task is queued, so a concurrent record sees the upload in
    // flight; the mark is undone if the executor refuses the task.
    UPLOADING.add(key);
    try {
      UPLOADS.execute(() -> this.upload(key, batch, body, upload));
    } catch (RejectedExecutionException ignored) {
      UPLOADING.remove(key);
    }
  }

  /**
   * The network call runs outside QUEUE_LOCK, so records can append meanwhile. The queue is then
   * reloaded and only the submitted ids are removed, which keeps any newer events.
   */
  private void upload(String key, JSONArray batch, JSONObject body, Upload sender) {
    boolean noResponse = false;
    int retryAfter = 0;
    JSONObject response = null;
    try {
      response = sender.send(body);
      noResponse = response == null;
    } catch (NativeApi.ApiError error) {
      // A NativeApi.ApiError supplies a server retry delay; other exceptions leave retryAfter at 0
      // and fall into the failure path.
      retryAfter = error.retryAfterSeconds;
    } catch (Exception ignored) {
    }
    synchronized (QUEUE_LOCK) {
      try {
        // An empty reply leaves the queue untouched for a later attempt.
        if (noResponse) return;
        JSONObject queue = load(key);
        // The reply must list the batch's ids in the same order.
        if (!acknowledges(response, batch)) {
          // Failures count up to 6 and the delay doubles from 10 s: 1 gives 10 s, 3 gives 40 s,
          // and 6 gives 320 s, capped to 300 s. A retryAfter of 120 s wins when it is larger.
          int failures = Math.min(6, Math.max(0, queue.optInt("failures")) + 1);
          long backoff = Math.min(MAX_BACKOFF_MS, Math.max(10_000L << (failures - 1),
              retryAfter * 1000L));
          queue.put("failures", failures).put("retryAt", System.currentTimeMillis() + backoff);
          save(key, queue);
          return;
        }
        Set<String> submitted = new HashSet<>();
        for (int index = 0; index < batch.length(); index++) {
          submitted.add(batch.getJSONObject(index).getString("id"));
        }
        JSONArray remaining = new JSONArray();
        JSONArray current = queue.getJSONArray("events");
        for (int index = 0; index < current.length(); index++) {
          JSONObject event = current.getJSONObject(index);
          if (!submitted.contains(event.getString("id"))) remaining.put(event);
        }
        queue.put("events", remaining).remove("retryAt");
        queue.remove("failures");
        save(key, queue);
      } catch (Exception ignored) {
      } finally {
        // Runs on every exit, including the early return for an empty reply, so the key is never
        // left marked.
        UPLOADING.remove(key);
      }
    }
  }

  private static boolean acknowledges(JSONObject response, JSONArray batch) throws Exception {
    JSONArray accepted = response == null ? null : response.optJSONArray("accepted");
    if (accepted == null || accepted.length() != batch.length()) return false;
    for (int index = 0; index < batch.length(); index++) {
      if (!batch.getJSONObject(index).getString("id").equals(accepted.opt(index))) return false;
    }
    return true;
  }

  /**
   * The store key comes from a SHA-256 digest of the account id, so the raw id does not appear in
   * the key.
   */
  private static String queueKey(String accountId) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(accountId.getBytes(StandardCharsets.UTF_8));
    return "seat-diagnostics:" + Base64.encodeToString(digest, 10);
  }

  private String appVersion() throws Exception {
    // Only a matching version is cached; a non-matching one is looked up again for each event.
    if (version == null) {
      String value = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
      if (value != null && value.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) {
        version = value;
      }
    }
    return version;
  }

  private String network() {
    try {
      ConnectivityManager manager =
          context.getSystemService(ConnectivityManager.class);
      if (manager == null) return "unknown";
      Network active = manager.getActiveNetwork();
      if (active == null) return "offline";
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
      if (capabilities == null) return "unknown";
      // VPN is tested first, so a VPN network is reported as vpn even if it also lists Wi-Fi or
      // cellular.
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
      return "other";
    } catch (RuntimeException ignored) {
      return "unknown";
    }
  }
}
