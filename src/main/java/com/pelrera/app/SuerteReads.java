/*
 * Shares and briefly caches reads of draw results and sports days, keyed by a prefixed label or
 * date. draw and sports pass a request-starting lambda to read, which answers from a finished
 * entry, queues the callback on a pending one, or creates an entry and starts the request. The
 * completion lambda and read share the entries map, the closed flag and the current supplier.
 * After close, or once current reports false, callers get a 403 error instead of data.
 */
package com.pelrera.app;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class SuerteReads {

    /**
     * Reuse window in elapsedRealtime milliseconds, counted from when a successful result arrives.
     */
    private static final long REUSE_MS = 5000;

    private final Map<String, Entry> entries = new HashMap<>();
    private final NativeApi api;
    private final String actor;
    private final BooleanSupplier current;
    private boolean closed;

    SuerteReads(NativeApi api, String actor, BooleanSupplier current) {
        this.api = api;
        this.actor = actor;
        this.current = current;
    }

    void draw(String label, NativeApi.Callback callback) {
        read("draw:" + label, done -> api.bolitaResults(actor, label, done), callback);
    }

    void sports(String date, NativeApi.Callback callback) {
        read("sports:" + date, done -> api.sportsDay(actor, date, done), callback);
    }

    void close() {
        closed = true;
        entries.clear();
    }

    private void read(String key, Consumer<NativeApi.Callback> start, NativeApi.Callback callback) {
        if (closed || !current.getAsBoolean()) {
            callback.done(null, new NativeApi.ApiError(
                    403, "Suerte ya no está disponible.", null));
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Only finished, expired entries are pruned; pending entries (null result) stay so their
        // queued callbacks still get answered.
        entries.entrySet().removeIf(entry ->
                entry.getValue().result != null && entry.getValue().expires <= now);
        Entry value = entries.get(key);
        if (value != null) {
            if (value.result == null) {
                value.waiting.add(callback);
            } else {
                callback.done(value.result, null);
            }
            return;
        }
        value = new Entry();
        value.waiting.add(callback);
        entries.put(key, value);
        Entry loading = value;
        start.accept((result, error) -> {
            // A late completion after close, or for an entry that was removed or replaced, is
            // dropped and its waiters are never called.
            if (closed || entries.get(key) != loading) return;
            if (!current.getAsBoolean()) {
                result = null;
                error = new NativeApi.ApiError(
                        403, "Suerte ya no está disponible.", null);
            }
            if (error != null || result == null) {
                // Failures are not cached, so the next read for this key starts a new request.
                entries.remove(key);
            } else {
                loading.result = result;
                loading.expires = SystemClock.elapsedRealtime() + REUSE_MS;
            }
            for (NativeApi.Callback waiting : loading.waiting) {
                waiting.done(result, error);
            }
            loading.waiting.clear();
        });
    }

    private static final class Entry {
        final ArrayList<NativeApi.Callback> waiting = new ArrayList<>();
        JSONObject result;
        long expires;
    }
}
