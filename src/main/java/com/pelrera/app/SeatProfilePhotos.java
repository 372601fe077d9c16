/*
 * Loads profile photos for the human players seated at a table and pushes each bitmap, or null to
 * blank the seat, to a sink keyed by user id. refresh reads the table's player list, drops entries
 * for players who left, seeds new entries from a Cache that outlives this instance, and starts a
 * read for each entry that is idle, unchecked and past its retry time. read fetches the profile,
 * accepts only the expected photo path, then downloads and decodes the image. Every callback
 * passes valid and revalidate first, so responses for removed entries, older reads or a forced
 * refresh are dropped.
 */
package com.pelrera.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeatProfilePhotos {

    /**
     * Least-recently-used map from user id to photo url and bitmap, scoped to one actor; binding a
     * different actor empties it, so photos never carry across accounts.
     */
    static final class Cache {

        private static final class Photo {
            final String url;
            final Bitmap image;

            Photo(String url, Bitmap image) {
                this.url = url;
                this.image = image;
            }
        }

        private static final int MAX_PHOTOS = 12;
        /**
         * Access order is true, so get and put move a key to the end and the first key in
         * iteration is the least recently used one, which put evicts.
         */
        private final LinkedHashMap<String, Photo> photos = new LinkedHashMap<>(16, .75f, true);
        private String actor = "";

        void clear() {
            photos.clear();
            actor = "";
        }

        /**
         * Rebinding the same owner keeps the photos; for example bind("a") then bind("b") empties
         * the map before storing "b".
         */
        void bind(String owner) {
            if (!actor.equals(owner)) {
                clear();
                actor = owner;
            }
        }

        /**
         * A lookup by an owner other than the bound actor returns null, as if nothing were cached.
         */
        private Photo get(String owner, String player) {
            return actor.equals(owner) ? photos.get(player) : null;
        }

        private void put(String owner, String player, String url, Bitmap image) {
            // Writes from an instance whose actor no longer matches the bound one are dropped.
            if (!actor.equals(owner)) return;
            photos.put(player, new Photo(url, image));
            // With 13 photos after a put, the eldest key is removed and 12 remain.
            while (photos.size() > MAX_PHOTOS)
                photos.remove(photos.keySet().iterator().next());
        }
    }

    /**
     * Minimum wait before an unchecked entry is read again, for example after a network error or a
     * rejected response.
     */
    private static final long RETRY_MS = 10_000L;
    /**
     * Images with either side above this are rejected; accepted ones are downsampled by powers of
     * two toward a longer side of about 512 pixels.
     */
    private static final int MAX_PHOTO_SIDE = 2048;
    private static final int MAX_SEAT_PHOTO_SIDE = 512;
    private final NativeApi api;
    private final String actor;
    private final BiConsumer<String, Bitmap> photoSink;
    private final BooleanSupplier current;
    private final Cache cache;
    private final HashMap<String, Entry> entries = new HashMap<>();

    /**
     * ticket grows with each read so only the latest read's callbacks apply; checked means a final
     * answer was reached and no more reads happen until a forced refresh; nextCheck is the uptime
     * before which no new read starts.
     */
    private static final class Entry {
        String url = "";
        Bitmap image;
        boolean loading;
        boolean invalidated;
        boolean checked;
        long ticket;
        long nextCheck;
    }

    SeatProfilePhotos(NativeApi api, String actor,
                      BiConsumer<String, Bitmap> photoSink,
                      BooleanSupplier current, Cache cache) {
        this.api = api;
        this.actor = actor;
        this.photoSink = photoSink;
        this.current = current;
        this.cache = cache;
        // Binding here empties the shared cache when it last served a different actor.
        cache.bind(actor);
    }

    SeatProfilePhotos(NativeApi api, String actor, TableView view,
                      BooleanSupplier current, Cache cache) {
        this(api, actor, view::seatPhoto, current, cache);
    }

    /**
     * force restarts every entry, including ones that are loading or already checked.
     */
    void refresh(JSONObject table, boolean force) {
        if (!current.getAsBoolean()) return;
        Set<String> players = new HashSet<>();
        JSONArray seats = table.optJSONArray("players");
        if (seats != null)
            for (int index = 0; index < seats.length(); index++) {
                JSONObject player = seats.optJSONObject(index);
                if (player == null || player.optBoolean("bot")) continue;
                // Falls back from "userId" to "id"; bots and ids rejected by validId get no entry.
                String userId = player.optString("userId", player.optString("id"));
                if (AccountDeletionReceipt.validId(userId)) players.add(userId);
            }
        // Iterates a copy because entries are removed inside the loop.
        for (String stale : new HashSet<>(entries.keySet()))
            if (!players.contains(stale)) {
                entries.remove(stale);
                photoSink.accept(stale, null);
            }
        long now = SystemClock.uptimeMillis();
        for (String userId : players) {
            Entry entry = entries.get(userId);
            if (entry == null) {
                entry = new Entry();
                Cache.Photo cached = cache.get(actor, userId);
                if (cached != null) {
                    entry.url = cached.url;
                    entry.image = cached.image;
                }
                entries.put(userId, entry);
            }
            // A load already in flight is not cancelled; setting invalidated makes its response
            // discarded and a fresh read start instead.
            if (force) {
                entry.nextCheck = 0;
                entry.checked = false;
                entry.invalidated = entry.loading;
            }
            // For example with nextCheck 5000 and now 4000 the entry waits; a read moves nextCheck
            // to now plus 10000.
            if (!entry.loading && !entry.checked && now >= entry.nextCheck)
                read(userId, entry, now);
        }
    }

    /**
     * Blanks every seat and forgets the entries, but leaves the cache untouched.
     */
    void clear() {
        for (String userId : entries.keySet()) photoSink.accept(userId, null);
        entries.clear();
    }

    private void read(String userId, Entry entry, long now) {
        // The pre-incremented ticket is captured so both nested callbacks can tell whether a later
        // read started.
        long ticket = ++entry.ticket;
        entry.loading = true;
        // Set before the request, so a failure that leaves the entry unchecked waits the full
        // retry delay.
        entry.nextCheck = now + RETRY_MS;
        api.readProfilePhoto(actor, userId, (body, error) -> {
            if (!valid(userId, entry, ticket) || revalidate(userId, entry)) return;
            if (error != null) {
                // These statuses are a definite answer that there is no photo: the seat is blanked
                // and the entry marked checked, while any other error leaves it unchecked for a
                // retry.
                if (error.status == 401 || error.status == 403
                        || error.status == 404) {
                    clear(userId, entry);
                    entry.checked = true;
                }
                return;
            }
            JSONObject profile = body == null ? null
                    : body.optJSONObject("profile");
            // A response for another user, or whose version fails TableManagementPolicy.integer,
            // is ignored and the entry stays unchecked.
            if (profile == null || !userId.equals(profile.optString("userId"))
                    || !TableManagementPolicy.integer(profile.opt("version"),
                    0L)) return;
            long version = profile.optLong("version");
            // A JSON null photoUrl is treated as no photo.
            String url = profile.isNull("photoUrl") ? ""
                    : profile.optString("photoUrl", "");
            if (url.isEmpty()) {
                clear(userId, entry);
                entry.checked = true;
                return;
            }
            // For user u1 at version 3 the only accepted url is
            // "/api/profile/photo?userId=u1&version=3"; version 0 gives an empty string that never
            // equals the non-empty url, so the response is ignored.
            String authorized = version >= 1
                    ? "/api/profile/photo?userId=" + userId
                    + "&version=" + version : "";
            if (!url.equals(authorized)) return;
            // Same url with a bitmap already held republishes it without downloading.
            if (url.equals(entry.url) && entry.image != null) {
                photoSink.accept(userId, entry.image);
                entry.checked = true;
                return;
            }
            // Blanks the old photo and its cache record before downloading; loading is set again
            // because revalidate cleared it.
            clear(userId, entry);
            entry.loading = true;
            api.requestImage(url, (content, type, imageError) -> {
                // Reuses the profile read's ticket, so a newer read also voids this image
                // callback.
                if (!valid(userId, entry, ticket)
                        || revalidate(userId, entry)) return;
                if (imageError != null) {
                    if (imageError.status == 401
                            || imageError.status == 403
                            || imageError.status == 404) {
                        clear(userId, entry);
                        entry.checked = true;
                    }
                    return;
                }
                // Missing or undecodable content leaves the entry unchecked, so it is retried
                // after the delay.
                if (content == null) return;
                Bitmap image = decodeSeatPhoto(content);
                if (image == null) return;
                entry.url = url;
                entry.image = image;
                entry.checked = true;
                // Stored so a later instance for the same actor shows the photo before its own
                // read finishes.
                cache.put(actor, userId, url, image);
                photoSink.accept(userId, image);
            });
        });
    }

    /**
     * Always clears loading; returns true when a forced refresh arrived mid-load, after starting a
     * new read, so the caller drops its stale response.
     */
    private boolean revalidate(String userId, Entry entry) {
        entry.loading = false;
        if (!entry.invalidated) return false;
        entry.invalidated = false;
        read(userId, entry, SystemClock.uptimeMillis());
        return true;
    }

    /**
     * For unreadable data the bounds pass leaves the size below 1 and null is returned; for
     * 1500x1000 the sample grows 1, 2, 4 until 512*4 reaches 1500, decoding about 375x250.
     */
    static Bitmap decodeSeatPhoto(byte[] content) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(
                content, 0, content.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > MAX_PHOTO_SIDE
                || bounds.outHeight > MAX_PHOTO_SIDE) return null;
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        bounds.inSampleSize = 1;
        while (side > MAX_SEAT_PHOTO_SIDE * bounds.inSampleSize)
            bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(
                content, 0, content.length, bounds);
    }

    /**
     * The entry must still be the map's entry for this user and the read the latest; when the
     * table is no longer current, loading is cleared so a later refresh can read again.
     */
    private boolean valid(String userId, Entry entry, long ticket) {
        if (entries.get(userId) != entry || entry.ticket != ticket)
            return false;
        if (current.getAsBoolean()) return true;
        entry.loading = false;
        return false;
    }

    /**
     * Records an empty url and null bitmap in the cache, so later instances start blank instead of
     * with the old photo.
     */
    private void clear(String userId, Entry entry) {
        entry.url = "";
        entry.image = null;
        cache.put(actor, userId, "", null);
        photoSink.accept(userId, null);
    }
}
