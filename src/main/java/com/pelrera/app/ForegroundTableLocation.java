/*
 * Collects Android location fixes for the current table scope from the fused and network providers
 * and from a GoogleTableLocation source, and stores them in a Samples store that callers query for
 * the best reading. update() must run first: it records the scope and permission, resets the store
 * and registers listeners, and requestCurrent() adds one-shot fixes on top. Every incoming fix
 * passes through record(), which drops it unless a scope and permission are set, files it as live
 * or warm-start, then calls onReading. Identity checks against the shared registered and current
 * maps, and against the scope, discard fixes that arrive after a change.
 */
package com.pelrera.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ForegroundTableLocation {
    private static final String FUSED_PROVIDER = "fused";
    /**
     * Interval requested from providers, for both continuous updates and one-shot requests.
     */
    private static final long FIX_INTERVAL_MS = 750L;
    /**
     * Minimum spacing between provider re-checks in update() unless forced, measured in
     * elapsedRealtime milliseconds.
     */
    private static final long PROVIDER_CHECK_MS = 2_000L;
    /**
     * Warm-start readings (last known or historical fixes) are kept only while at most 10 s old,
     * in elapsedRealtimeNanos units.
     */
    static final long WARM_START_NS = 10_000_000_000L;
    /**
     * Live samples expire once they are older than 30 s.
     */
    static final long MAX_AGE_NS = 30_000_000_000L;
    /**
     * Declaration order is the priority: preferredTo ranks GOOGLE over FUSED over NETWORK before
     * it compares accuracy or time.
     */
    enum Feed { GOOGLE, FUSED, NETWORK }

    /**
     * Immutable fix with its elapsed-realtime timestamp in nanoseconds, its accuracy and its
     * source feed.
     */
    static final class Reading<T> {
        final T value;
        final long measuredAt;
        final float accuracy;
        final Feed feed;

        Reading(T value, long measuredAt, float accuracy, Feed feed) {
            this.value = value;
            this.measuredAt = measuredAt;
            this.accuracy = accuracy;
            this.feed = feed;
        }

        /**
         * A reading from a higher-ranked feed wins outright, whatever its accuracy or age; only
         * same-feed readings are compared through TableLocationPolicy.betterFix. Any reading beats
         * null, which lets best() start from an empty result.
         */
        boolean preferredTo(Reading<T> other) {
            if (other == null) return true;
            if (feed != other.feed) return feed.compareTo(other.feed) < 0;
            return TableLocationPolicy.betterFix(
                    accuracy, measuredAt, other.accuracy, other.measuredAt);
        }
    }

    /**
     * Keeps three stores: samples holds live fixes for at most 30 s, one per feed per 500 ms
     * bucket; cached holds one warm-start fix per feed for at most 10 s; latest holds the newest
     * valid fix per feed outside those windows and is read only by admissionFallback. All times
     * are elapsedRealtimeNanos.
     */
    static final class Samples<T> {
        private static final long BUCKET_NS = 500_000_000L;
        private final ArrayDeque<Reading<T>> samples = new ArrayDeque<>();
        private final EnumMap<Feed, Reading<T>> cached = new EnumMap<>(Feed.class);
        private final EnumMap<Feed, Reading<T>> latest = new EnumMap<>(Feed.class);
        /**
         * Scope epoch: offer rejects live fixes measured before it, and record routes such fixes
         * to seed.
         */
        private long lowerBound;
        /**
         * -1 and infinity mean nothing has been submitted yet, so freshAfter and accuracyLimit
         * fall back to the caller's values.
         */
        private long lastSubmitted = -1L;
        private float submittedAccuracy = Float.POSITIVE_INFINITY;

        /**
         * Called on every scope change and on stop, so no fix from a previous scope survives.
         */
        void reset(long epoch) {
            samples.clear();
            cached.clear();
            latest.clear();
            lowerBound = epoch;
            lastSubmitted = -1L;
            submittedAccuracy = Float.POSITIVE_INFINITY;
        }

        void offer(T value, long measuredAt, float accuracy, long now) {
            offer(value, measuredAt, accuracy, now, Feed.NETWORK);
        }

        void offer(T value, long measuredAt, float accuracy,
                long now, Feed feed) {
            // Pruning first keeps the bucket scan below from matching an expired sample.
            prune(now);
            // remember validates the fix and updates latest even when the age checks below then
            // reject it.
            if (!remember(value, measuredAt, accuracy, now, feed)) return;
            if (measuredAt < lowerBound || now - measuredAt > MAX_AGE_NS) return;
            // Fixes at 1.2 s and 1.4 s share bucket 2 and compete for one slot, while a fix at 1.6
            // s falls in bucket 3 and is kept alongside them.
            long bucket = measuredAt / BUCKET_NS;
            Reading<T> current = null;
            for (Reading<T> sample : samples) {
                if (sample.feed == feed
                        && sample.measuredAt / BUCKET_NS == bucket) {
                    current = sample;
                    break;
                }
            }
            // An equal or worse fix in an occupied bucket is dropped; a better one replaces the
            // old entry and moves to the tail of the deque.
            if (current != null && !TableLocationPolicy.betterFix(
                    accuracy, measuredAt, current.accuracy, current.measuredAt)) return;
            if (current != null) samples.remove(current);
            samples.add(new Reading<>(value, measuredAt, accuracy, feed));
        }

        void seed(T value, long measuredAt, float accuracy, long now) {
            seed(value, measuredAt, accuracy, now, Feed.NETWORK);
        }

        /**
         * Keeps only the preferred warm-start fix per feed; a stored fix older than 10 s is
         * replaced even when the candidate is less accurate.
         */
        void seed(T value, long measuredAt, float accuracy, long now, Feed feed) {
            if (!remember(value, measuredAt, accuracy, now, feed)) return;
            if (now - measuredAt > WARM_START_NS) return;
            Reading<T> current = cached.get(feed);
            Reading<T> candidate = new Reading<>(value, measuredAt, accuracy, feed);
            if (current == null
                    || now - current.measuredAt > WARM_START_NS
                    || candidate.preferredTo(current)) {
                cached.put(feed, candidate);
            }
        }

        Reading<T> best(long now, long after, float maxAccuracy) {
            return best(now, after, maxAccuracy, true);
        }

        /**
         * Returns the preferred reading measured strictly after 'after' with accuracy at most
         * maxAccuracy, or null. Because preferredTo ranks the feed first, a cached GOOGLE fix
         * beats any live FUSED sample. Passing allowCached as false limits the choice to live
         * samples.
         */
        Reading<T> best(
                long now, long after, float maxAccuracy, boolean allowCached) {
            prune(now);
            // Cached entries expire against the same clock, and those with future timestamps are
            // dropped as well.
            cached.values().removeIf(sample ->
                    now < sample.measuredAt || now - sample.measuredAt > WARM_START_NS);
            Reading<T> best = null;
            if (allowCached) {
                for (Reading<T> sample : cached.values()) {
                    if (sample.measuredAt > after
                            && sample.accuracy <= maxAccuracy
                            && sample.preferredTo(best)) {
                        best = sample;
                    }
                }
            }
            for (Reading<T> sample : samples) {
                if (sample.measuredAt > after
                        && !(sample.accuracy > maxAccuracy)
                        && sample.preferredTo(best)) {
                    best = sample;
                }
            }
            return best;
        }

        /**
         * Rejects null values, non-positive or future timestamps, fixes older than 90 s, and
         * non-finite or non-positive accuracy; returns true otherwise. A newer fix replaces the
         * entry in latest, and so does a fix with the same time and a smaller accuracy.
         */
        private boolean remember(T value, long measuredAt,
                float accuracy, long now, Feed feed) {
            if (value == null || measuredAt <= 0L || measuredAt > now
                    || now - measuredAt > 90_000_000_000L
                    || !Float.isFinite(accuracy) || accuracy <= 0f) return false;
            Reading<T> current = latest.get(feed);
            if (current == null || measuredAt > current.measuredAt
                    || measuredAt == current.measuredAt
                    && accuracy < current.accuracy) {
                latest.put(feed, new Reading<>(value, measuredAt, accuracy, feed));
            }
            return true;
        }

        /**
         * Fallback that ignores the 30 s and 10 s windows and picks the newest fix from latest. It
         * returns nothing until receivedAtMs exceeds 30 000; after that the allowed age grows with
         * it, up to 90 s, so receivedAtMs 45 000 accepts fixes up to 45 s old. A tie in timestamp
         * goes to the preferred feed.
         */
        Reading<T> admissionFallback(long now, long after, float maxAccuracy,
                long receivedAtMs) {
            if (receivedAtMs <= 30_000L) return null;
            long latestClaim = Math.min(receivedAtMs, 90_000L) * 1_000_000L;
            Reading<T> best = null;
            for (Reading<T> sample : latest.values()) {
                if (sample.measuredAt > after && sample.measuredAt <= now
                        && now - sample.measuredAt <= latestClaim
                        && !(sample.accuracy > maxAccuracy)
                        && (best == null
                        || sample.measuredAt > best.measuredAt
                        || (sample.measuredAt == best.measuredAt
                        && sample.preferredTo(best)))) {
                    best = sample;
                }
            }
            return best;
        }

        /**
         * With requireImprovement, the threshold also excludes any fix that is not newer than the
         * last submitted one.
         */
        long freshAfter(boolean requireImprovement, long previousMeasurement) {
            return requireImprovement
                    ? Math.max(lastSubmitted, previousMeasurement)
                    : previousMeasurement;
        }

        /**
         * With requireImprovement, the limit tightens to 90% of the last submitted accuracy, so 20
         * m submitted gives 18 m unless previousAccuracy is lower. Before any submission the
         * infinite default leaves previousAccuracy in force.
         */
        float accuracyLimit(boolean requireImprovement, float previousAccuracy) {
            return requireImprovement
                    ? Math.min(previousAccuracy, submittedAccuracy * 0.9f)
                    : previousAccuracy;
        }

        /**
         * Only a newer measurement updates the pair, so an out-of-order acknowledgement is
         * ignored.
         */
        void submitted(long measuredAt, float accuracy) {
            if (measuredAt > lastSubmitted) {
                lastSubmitted = measuredAt;
                submittedAccuracy = accuracy;
            }
        }

        /**
         * Drops samples from the future as well as those older than 30 s.
         */
        private void prune(long now) {
            samples.removeIf(sample -> now < sample.measuredAt
                    || now - sample.measuredAt > MAX_AGE_NS);
        }
    }

    /**
     * Identity of the table context; the epoch tells otherwise identical scopes apart, so a
     * restart counts as a change.
     */
    static final class Scope {
        final String actor, game, room;
        final long epoch;
        Scope(String actor, String game, String room, long epoch) {
            this.actor = actor; this.game = game;
            this.room = room; this.epoch = epoch;
        }
        /**
         * Returns null unless actor and room pass ClubProfilePolicy.uuid and the game is an active
         * proximity game according to TableLocationPolicy.
         */
        static Scope read(String actor, String game, String room, long epoch) {
            if (!ClubProfilePolicy.uuid(actor)
                    || !TableLocationPolicy.activeProximityGame(game)
                    || !ClubProfilePolicy.uuid(room)) return null;
            return new Scope(actor, game, room, epoch);
        }
        /**
         * A null argument never matches, so update treats a null request as a change while a scope
         * is active.
         */
        boolean same(Scope other) {
            return other != null && epoch == other.epoch
                    && actor.equals(other.actor)
                    && game.equals(other.game)
                    && room.equals(other.room);
        }
        /**
         * An active scope takes precedence, and the pending one is used only when proximity is
         * set.
         */
        static Scope capture(Scope current, Scope pending, boolean proximity) {
            return current != null ? current : (proximity ? pending : null);
        }
    }

    private final LocationManager manager;
    private final Runnable onReading;
    private final Samples<Location> samples = new Samples<>();
    /**
     * Maps each provider name to its active listener; update compares its key set against the
     * enabled providers, and requestCurrent iterates it.
     */
    private final Map<String, LocationListener> registered = new HashMap<>();
    /**
     * Outstanding one-shot requests per provider; an entry is removed when its callback fires,
     * when the request fails to start, or on cancellation.
     */
    private final Map<String, CancellationSignal> current = new HashMap<>();
    private final GoogleTableLocation google;
    private Scope scope;
    private boolean allowed;
    /**
     * Starts at minus the interval so the first update checks providers at once; it is reset to
     * the same value to force the next check.
     */
    private long lastCheck = -PROVIDER_CHECK_MS;

    ForegroundTableLocation(Context context, Runnable onReading) {
        manager = context.getSystemService(LocationManager.class);
        this.onReading = onReading;
        // The first consumer records Google fixes as live, the second as historical warm-start
        // fixes.
        google = new GoogleTableLocation(context,
                location -> record(location, Feed.GOOGLE, false),
                location -> record(location, Feed.GOOGLE, true));
    }

    Scope scope() { return scope; }
    Samples<Location> samples() { return samples; }
    boolean receiving() {
        return google.receiving() || !registered.isEmpty();
    }
    long googleStartupWaitMs() { return google.startupWaitMs(); }
    boolean available() { return manager != null; }
    /**
     * Before Android P there is no global switch to query, so having the manager is enough.
     */
    boolean locationServicesEnabled() {
        return manager != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || manager.isLocationEnabled());
    }

    /**
     * A change in scope or permission tears everything down and resets samples to a new epoch
     * before anything else. The provider check then runs at most every 2 s unless forced.
     * Listeners are rebuilt only when the set of enabled providers differs from the registered
     * set, so repeated calls in the same state keep the existing listeners.
     */
    void update(Scope requested, boolean locationAllowed, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // With no current scope, only a non-null request is a change; otherwise a different scope,
        // null included, or a flip in permission is a change.
        if (scope == null ? requested != null
                : !scope.same(requested) || allowed != locationAllowed) {
            // stop clears scope and allowed, so both are reassigned after it.
            stop();
            scope = requested;
            allowed = locationAllowed;
            samples.reset(SystemClock.elapsedRealtimeNanos());
        }
        if (scope == null || !allowed || manager == null) return;
        if (!force && now - lastCheck < PROVIDER_CHECK_MS) return;
        lastCheck = now;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && !manager.isLocationEnabled()) {
            google.stop();
        } else {
            google.startIfAvailable();
        }
        Set<String> providers = new LinkedHashSet<>();
        // Fused is checked before network, and a provider that throws on query is treated as
        // disabled.
        for (String provider : new String[]{FUSED_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.isProviderEnabled(provider)) providers.add(provider);
            } catch (RuntimeException ignored) {
            }
        }
        // A provider whose registration failed is missing from registered, so this comparison
        // fails and the next check retries all registrations.
        if (providers.equals(registered.keySet())) return;
        removeListeners();
        for (String provider : providers) register(provider, scope);
    }

    /**
     * observed captures the scope at registration time; fixes that reach a listener which has
     * since been replaced, or that arrive after the scope changed, are dropped.
     */
    private void register(String provider, Scope observed) {
        Feed feed = FUSED_PROVIDER.equals(provider)
                ? Feed.FUSED : Feed.NETWORK;
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (registered.get(provider) == this && scope != null
                        && scope.same(observed)) {
                    record(location, feed, false);
                }
            }
            @Override public void onProviderEnabled(String p) {
                // Resetting lastCheck makes the next update re-examine providers without waiting
                // out the interval.
                if (registered.get(provider) == this) lastCheck = -PROVIDER_CHECK_MS;
            }
            @Override public void onProviderDisabled(String p) {
                if (registered.get(provider) == this) lastCheck = -PROVIDER_CHECK_MS;
            }
            @Override public void onStatusChanged(String p, int s, Bundle b) { }
        };
        try {
            // Seeds the warm-start cache with the provider's last known fix before live updates
            // begin.
            seedLastKnown(provider, feed);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                LocationRequest request = new LocationRequest.Builder(
                        FIX_INTERVAL_MS)
                        .setQuality(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                        .build();
                // The executor posts callbacks to the main looper, matching the pre-S path.
                Handler handler = new Handler(Looper.getMainLooper());
                manager.requestLocationUpdates(provider, request,
                        handler::post, listener);
            } else {
                manager.requestLocationUpdates(provider, FIX_INTERVAL_MS,
                        0f, listener, Looper.getMainLooper());
            }
            // The listener is stored only after the request succeeded; on an exception it is
            // neither kept nor active.
            registered.put(provider, listener);
        } catch (RuntimeException ignored) {
        }
    }

    private void seedLastKnown(String provider, Feed feed) {
        try {
            record(manager.getLastKnownLocation(provider), feed, true);
        } catch (RuntimeException ignored) {
            // Last known location is only a warm-start optimization.
        }
    }

    /**
     * Starts one-shot fixes: always from Google, and from platform providers only on Android R and
     * later and only for providers update has already registered. Returns true if any request is
     * in flight, including ones already outstanding. Returns false without requesting when there
     * is no scope, no permission or no manager, when the duration is not positive, or when
     * location services are off.
     */
    boolean requestCurrent(long durationMs, boolean singleFixPreferred) {
        Scope requested = scope;
        if (requested == null || !allowed || manager == null
                || durationMs <= 0L) return false;
        if (!locationServicesEnabled()) return false;
        boolean active = google.requestCurrent(durationMs, singleFixPreferred);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return active;
        Handler handler = new Handler(Looper.getMainLooper());
        for (String provider : registered.keySet()) {
            if (current.containsKey(provider)) {
                active = true;
                continue;
            }
            CancellationSignal signal = new CancellationSignal();
            Feed requestFeed = FUSED_PROVIDER.equals(provider)
                    ? Feed.FUSED : Feed.NETWORK;
            Scope requestScope = requested;
            Consumer<Location> callback = location -> {
                // A callback whose signal is no longer the stored one, because it was cancelled or
                // superseded, is ignored. Removing the entry lets the next requestCurrent issue a
                // new request.
                if (current.get(provider) != signal) return;
                current.remove(provider);
                if (scope != null && scope.same(requestScope)) {
                    record(location, requestFeed, false);
                }
            };
            // The signal is stored before the call so that the posted callback finds it.
            current.put(provider, signal);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    LocationRequest request = new LocationRequest.Builder(
                            FIX_INTERVAL_MS)
                            .setQuality(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                            .setDurationMillis(durationMs)
                            .build();
                    manager.getCurrentLocation(provider, request, signal,
                            handler::post, callback);
                } else {
                    // Before S there is no request object, so durationMs is not passed to the
                    // platform.
                    manager.getCurrentLocation(provider, signal,
                            handler::post, callback);
                }
                active = true;
            } catch (RuntimeException ignored) {
                current.remove(provider);
            }
        }
        return active;
    }

    void cancelCurrent() {
        google.cancelCurrent();
        // Clearing the map also makes any late callback fail its identity check.
        for (CancellationSignal signal : current.values()) signal.cancel();
        current.clear();
    }

    /**
     * Historical fixes and fixes measured before the current epoch go to the 10 s warm-start
     * cache, and all others become live samples. onReading runs for every fix that passes the
     * first check, whether or not Samples keeps it. The Location is copied before it is stored.
     */
    private void record(Location location, Feed feed, boolean historical) {
        if (!allowed || scope == null || location == null
                || !location.hasAccuracy()) return;
        long now = SystemClock.elapsedRealtimeNanos();
        long measuredAt = location.getElapsedRealtimeNanos();
        Location copy = new Location(location);
        if (historical || measuredAt < samples.lowerBound) {
            samples.seed(copy, measuredAt, location.getAccuracy(), now, feed);
        } else {
            samples.offer(copy, measuredAt, location.getAccuracy(), now, feed);
        }
        onReading.run();
    }

    String status() {
        if (scope == null) return "";
        if (!allowed) return "Ubicación: falta el permiso de Android";
        if (!available() || !receiving()) return "Ubicación: revisa la ubicación de Android";
        // Passing -1 and infinite accuracy accepts any stored reading, so this only reports
        // whether one exists and which feed it came from.
        Reading<Location> reading = samples.best(
                SystemClock.elapsedRealtimeNanos(), -1L, Float.POSITIVE_INFINITY);
        if (reading == null) return "Buscando ubicación…";
        return reading.feed == Feed.GOOGLE
                ? "Ubicación de Google lista"
                : "Ubicación lista";
    }

    /**
     * Leaves the object reusable: the next update with a scope re-registers everything and checks
     * providers at once.
     */
    void stop() {
        cancelCurrent();
        google.stop();
        removeListeners();
        scope = null;
        allowed = false;
        lastCheck = -PROVIDER_CHECK_MS;
        samples.reset(SystemClock.elapsedRealtimeNanos());
    }

    private void removeListeners() {
        for (LocationListener listener : registered.values()) {
            try { manager.removeUpdates(listener); }
            catch (RuntimeException ignored) { }
        }
        registered.clear();
    }
}
