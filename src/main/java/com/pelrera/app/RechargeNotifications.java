/*
 * Shows Android notifications for unread credits received by the active actor. Credits come either
 * from paging the club notifications endpoint or from a push payload. bind switches the actor,
 * cancels the previous actor's visible notices and loads its stored cursor. connected,
 * permissionResult and invalidate start a poll that walks pages from newest to older until it
 * passes a time floor; deliver then filters the gathered credits through State.accept and posts
 * each one. A generation counter and the reading and dirty flags drop stale callbacks and fold
 * overlapping requests into one follow-up poll. Poll and push read and write the same per-actor
 * stored State under one static lock, so an id already in its delivered set is not posted again.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RechargeNotifications {
    static final String ACTION_OPEN = "com.pelrera.app.OPEN_RECHARGE_NOTICE";
    static final String EXTRA_ACTOR = "rechargeNoticeActor";
    /**
     * Request code passed to requestPermissions from the prompt dialog's positive button.
     */
    static final int PERMISSION_REQUEST = 6503;
    private static final String CHANNEL = "recharges";
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms. With no stored cursor, a first poll or push looks
     * back only this far.
     */
    private static final long RECENT_MILLIS = 5L * 60L * 1000L;
    /**
     * Static so the instance poll and the static push path serialize their read-modify-write of
     * the same stored State.
     */
    private static final Object DELIVERY_LOCK = new Object();

    private final Activity activity;
    private final NativeApi api;
    private final SecureStore storage;
    private final Supplier<String> activeActor;
    private final BooleanSupplier usable;
    private final BooleanSupplier currencyReady;
    /**
     * Empty when no valid actor is bound; the actor must match activeActor on every check in
     * current().
     */
    private String actor = "";
    /**
     * Null when no actor is bound or the stored cursor failed to parse; either way invalidate does
     * not poll. A missing stored value still yields a non-null, uninitialized State.
     */
    private State state;
    /**
     * Bumped by bind, pause and close. A page callback whose captured generation differs returns
     * without doing anything.
     */
    private long generation;
    /**
     * True while a page chain is in flight. dirty records that invalidate was called meanwhile, so
     * exactly one rerun follows when the chain ends.
     */
    private boolean reading;
    private boolean dirty;
    private boolean closed;

    RechargeNotifications(
            Activity activity,
            NativeApi api,
            SecureStore storage,
            Supplier<String> activeActor,
            BooleanSupplier usable,
            BooleanSupplier currencyReady
    ) {
        this.activity = activity;
        this.api = api;
        this.storage = storage;
        this.activeActor = activeActor;
        this.usable = usable;
        this.currencyReady = currencyReady;
    }

    /**
     * An id that fails ClubProfilePolicy.uuid binds as the empty actor. Rebinding the same actor
     * returns at once, so callers may call this before every action. A change drops any in-flight
     * poll and resets the cached state.
     */
    void bind(String actorId) {
        String safe = ClubProfilePolicy.uuid(actorId) ? actorId : "";
        if (safe.equals(actor)) return;
        // Must run before actor is replaced, because clearVisible builds its tag prefix from the
        // old actor.
        clearVisible();
        ++generation;
        actor = safe;
        reading = false;
        dirty = false;
        state = null;
        if (!safe.isEmpty()) {
            try {
                // restore(null) returns an uninitialized State, so an actor with nothing stored
                // can still poll.
                state = State.restore(storage.get(storageKey()));
            } catch (Exception ignored) {
                // An invalid stored cursor leaves the state unset, which
                // disables polling for this actor.
            }
        }
    }

    /**
     * Binds the active actor, shows the permission prompt at most once (tracked by a preference
     * flag), then polls.
     */
    void connected() {
        bind(activeActor.get());
        if (!current() || state == null) return;
        requestPermissionOnce();
        invalidate();
    }

    /**
     * Polls again after the permission answer. If the answer was a refusal, enabled() fails and
     * invalidate returns without a request.
     */
    void permissionResult() {
        if (current()) invalidate();
    }

    /**
     * Keeps the actor and cached state but bumps generation, so any page callback still in flight
     * is ignored.
     */
    void pause() {
        ++generation;
        reading = false;
        dirty = false;
    }

    private void requestPermissionOnce() {
        // No prompt below API 33, where POST_NOTIFICATIONS is not a runtime permission, when it is
        // already granted, or when the flag shows the prompt was shown before.
        if (Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
                || activity.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("rechargeNotificationPermissionAsked", false)) {
            return;
        }
        // The flag is saved before the dialog appears, so dismissing it or tapping "Ahora no" also
        // counts as asked.
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
                .putBoolean("rechargeNotificationPermissionAsked", true).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Avisos de recargas")
                .setMessage("Permite las notificaciones para recibir un aviso cuando te recarguen saldo.")
                .setPositiveButton(
                        "Permitir",
                        (dialog, which) -> activity.requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                PERMISSION_REQUEST
                        )
                )
                .setNegativeButton("Ahora no", null)
                .show();
    }

    /**
     * Starts a poll only when the bound actor is current, has a parsed state and notifications are
     * enabled. Calls made during a poll set dirty instead of starting a second chain.
     */
    void invalidate() {
        bind(activeActor.get());
        if (!current() || state == null || !enabled()) return;
        if (reading) {
            dirty = true;
            return;
        }
        reading = true;
        dirty = false;
        // Captured so each page callback can tell whether a bind, pause or close happened since it
        // was issued.
        long fetchGeneration = generation;
        String fetchActor = actor;
        // Initialized state resumes from its newest seen timestamp. Otherwise the floor is now
        // minus five minutes: at now = 1,000,000,000 the floor is 999,700,000.
        long floor = state.initialized
                ? state.latest
                : Math.max(0L, System.currentTimeMillis() - RECENT_MILLIS);
        readPage(fetchGeneration, fetchActor, floor, null, new ArrayList<>(), new HashSet<>());
    }

    /**
     * Reads one page and recurses from the callback with the next cursor. credits and seenCursors
     * are shared across the whole chain, and delivery happens only after the last page.
     */
    private void readPage(
            long fetchGeneration,
            String fetchActor,
            long floor,
            String before,
            List<Credit> credits,
            Set<String> seenCursors
    ) {
        // Without a before cursor, the request returns the newest page.
        String path = "/api/club/notifications?limit=100"
                + (before == null ? "" : "&before=" + before);
        api.request(path, null, (result, error) -> {
            // A stale callback leaves reading alone, because the bind or pause that made it stale
            // already reset that flag.
            if (fetchGeneration != generation || !fetchActor.equals(actor)) return;
            if (!current()) {
                reading = false;
                return;
            }
            // A failed request ends the chain without delivering and keeps the stored cursor for a
            // later invalidate.
            if (error != null || result == null) {
                reading = false;
                return;
            }
            try {
                NotificationState.checkedPage(result);
                JSONArray array = result.getJSONArray("notifications");
                long oldestRead = Long.MAX_VALUE;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // One item addressed to another recipient rejects the whole reconciliation,
                    // not only that item.
                    if (!fetchActor.equals(item.optString("recipientId"))) {
                        throw new IllegalArgumentException("Different recipient");
                    }
                    Credit credit = Credit.read(item);
                    credits.add(credit);
                    oldestRead = Math.min(oldestRead, credit.createdAt);
                }
                String next = result.optString("nextBefore", "");
                // Paging continues while hasMore is set and this page is not yet older than the
                // floor. With floor 1000, a page whose oldest item is 1200 fetches more, and one
                // reaching 900 stops. An empty page leaves oldestRead at Long.MAX_VALUE and so
                // continues.
                if (result.getBoolean("hasMore") && oldestRead >= floor) {
                    // Each cursor must pass the uuid check and be new in this chain; the 50-cursor
                    // cap limits a chain to 51 pages.
                    if (!ClubProfilePolicy.uuid(next) || !seenCursors.add(next)
                            || seenCursors.size() > 50) {
                        throw new IllegalArgumentException("Invalid cursor");
                    }
                    readPage(fetchGeneration, fetchActor, floor, next, credits, seenCursors);
                    return;
                }
                deliver(credits, floor);
            } catch (Exception ignored) {
                // Keep every durable cursor unchanged; a later invalidation
                // retries the reconciliation.
            }
            // Reached after delivery or after the catch. A pending dirty flag triggers exactly one
            // new poll.
            reading = false;
            if (dirty) invalidate();
        });
    }

    /**
     * Reloads the State from storage instead of using the cached copy, so a push recorded
     * meanwhile is honoured. Nothing is saved unless every notice posts. Notices posted before a
     * blocked one are posted again on retry under the same tag, which replaces the entry instead
     * of adding a second.
     */
    private void deliver(List<Credit> credits, long floor) throws Exception {
        synchronized (DELIVERY_LOCK) {
            // A corrupt stored value throws here, and readPage's catch swallows it.
            State next = State.restore(storage.get(storageKey()));
            for (Credit credit : next.accept(credits, floor)) {
                if (!post(activity, actor, credit, currencyReady.getAsBoolean())) {
                    // Leave the stored cursor unchanged when Android blocked
                    // the visible notification, so it can be retried.
                    return;
                }
            }
            storage.put(storageKey(), next.json().toString());
            // The cached state follows the stored one only after a successful save.
            state = next;
        }
    }

    /**
     * Delivers a pushed notification using the same durable set of delivered
     * credit identifiers as the paginated poll. The same stable notification
     * tag makes a poll/push race update one platform entry.
     */
    static boolean deliverPush(
            Context context,
            SecureStore storage,
            String actorId,
            JSONObject notification
    ) throws Exception {
        // The actor, the payload recipient and the payload id must all pass the checks and agree
        // before the lock is taken.
        if (!ClubProfilePolicy.uuid(actorId)
                || !actorId.equals(notification.optString("recipientId"))
                || !ClubProfilePolicy.uuid(notification.optString("id"))) return false;
        synchronized (DELIVERY_LOCK) {
            // Refused when nothing is stored under session, or the stored user is a different
            // account from the push's actor.
            String rawUser = storage.get("user");
            if (rawUser == null || storage.get("session") == null
                    || !actorId.equals(new JSONObject(rawUser).optString("id"))) {
                return false;
            }
            Credit credit = Credit.read(notification);
            if (!credit.isCredit()) return false;
            State next = State.restore(storage.get("recharge-notices:" + actorId));
            // An already delivered id counts as handled, so a poll-then-push race posts once.
            if (next.deliveredIds.contains(credit.id)) return true;
            // A credit that already has readAt is recorded as delivered without being shown.
            if (credit.unread && !post(context, actorId, credit, false)) return false;
            next.remember(credit.id);
            // Unlike accept, this path does not move latest or latestIds forward for an
            // initialized cursor; the later poll still sees the credit and skips it through
            // deliveredIds.
            if (!next.initialized) {
                // A first cursor reaches back only as far as a first poll would.
                next.initialized = true;
                next.latest = Math.max(0L, System.currentTimeMillis() - RECENT_MILLIS);
            }
            storage.put("recharge-notices:" + actorId, next.json().toString());
            return true;
        }
    }

    /**
     * Returns false when the app, the channel or the runtime permission blocks notices. Callers
     * treat false as "not delivered" and keep their cursor.
     */
    private static boolean post(Context context, String actorId, Credit credit,
                                boolean currencyReady) {
        if (!enabled(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        // Recreating an existing channel only updates its name and description, so this runs on
        // every post.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Recargas",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Avisos de saldo recibido");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        // Android can block a channel independently from its app notification.
        // Checking again after the idempotent channel refresh closes the race
        // without creating a channel for users who refused notifications.
        if (!enabled(context)) return false;
        // The data URI differs per actor and credit. PendingIntents with the same request code 0
        // but different data are distinct, so one notice's tap target does not overwrite
        // another's.
        Intent open = new Intent(context, MainActivity.class)
                .setAction(ACTION_OPEN)
                .setData(Uri.parse("pelrera://recargas/" + actorId + "/" + credit.id))
                .putExtra(EXTRA_ACTOR, actorId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(
                context,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String text = credit.message(currencyReady);
        // Public version shown on a secure lock screen instead of the amount and club.
        Notification hidden = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_recharge_notice)
                .setContentTitle("Recarga recibida")
                .setContentText("Abre Trío y Par para ver tu saldo.")
                .build();
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_recharge_notice)
                .setContentTitle("Recarga recibida")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(hidden)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setWhen(credit.createdAt)
                .setContentIntent(intent)
                .build();
        // The tag "recharge:<actor>:<credit id>" is shared by poll and push, so both update one
        // entry, and clearVisible cancels by its prefix.
        manager.notify("recharge:" + actorId + ":" + credit.id, 1, notification);
        return true;
    }

    private boolean enabled() {
        return enabled(activity);
    }

    /**
     * A channel that does not exist yet counts as enabled, so the first post can create it.
     * Importance NONE means the user blocked the channel.
     */
    private static boolean enabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null
                ? null : manager.getNotificationChannel(CHANNEL);
        return manager != null
                && manager.areNotificationsEnabled()
                && (channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE)
                && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * False after close, when no actor is bound, when another actor became active, or when usable
     * reports false.
     */
    private boolean current() {
        return !closed && !actor.isEmpty()
                && actor.equals(activeActor.get())
                && usable.getAsBoolean();
    }

    private String storageKey() {
        return "recharge-notices:" + actor;
    }

    private String tagPrefix() {
        return "recharge:" + actor + ":";
    }

    /**
     * Cancels only notices whose tag carries the bound actor's prefix; other actors' notices stay
     * visible.
     */
    private void clearVisible() {
        if (actor.isEmpty()) return;
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification visible : manager.getActiveNotifications()) {
            String tag = visible.getTag();
            if (tag != null && tag.startsWith(tagPrefix())) {
                manager.cancel(tag, visible.getId());
            }
        }
    }

    /**
     * Permanent: current() stays false, so every later invalidate or connected returns early.
     */
    void close() {
        closed = true;
        ++generation;
        reading = false;
        dirty = false;
    }

    /**
     * Parsed view of one notification item, used both for filtering in State.accept and for the
     * notice text.
     */
    static final class Credit {
        final String id;
        final String kind;
        final String club;
        final long createdAt;
        final boolean unread;
        final Long amount;
        final int denomination;

        Credit(String id, String kind, String club, long createdAt, boolean unread,
               Long amount, int denomination) {
            this.id = id;
            this.kind = kind;
            this.club = club;
            this.createdAt = createdAt;
            this.unread = unread;
            this.amount = amount;
            this.denomination = denomination;
        }

        /**
         * The amount is kept only when TableManagementPolicy.integer accepts it with 1L; otherwise
         * it is null and the text stays generic. readAt missing or JSON null marks the credit
         * unread.
         */
        static Credit read(JSONObject item) {
            Object raw = item.opt("creditedAmount");
            Long amount = TableManagementPolicy.integer(raw, 1L)
                    ? ((Number) raw).longValue() : null;
            String clubName = item.optString("clubName", "").trim();
            // A malformed club label must not control notification text.
            if (clubName.length() > 100 || clubName.matches("(?s).*\\p{Cntrl}.*")) {
                clubName = "";
            }
            return new Credit(
                    item.optString("id"),
                    item.optString("kind"),
                    clubName,
                    item.optLong("createdAt"),
                    item.isNull("readAt"),
                    amount,
                    item.optInt("amountDenominationVersion", 0)
            );
        }

        boolean isCredit() {
            return "wallet-credit".equals(kind) || "club-chip-credit".equals(kind);
        }

        /**
         * Shows the generic text when the amount is missing, currency data is not ready, or the
         * denomination version is neither 1 nor 2.
         */
        String message(boolean currencyReady) {
            if (amount == null || !currencyReady
                    || (denomination != 1 && denomination != 2)) {
                return "Recibiste una recarga. Toca para ver tu saldo.";
            }
            try {
                return "Recibiste " + ChipDisplay.amount(ChipDisplay.transferUnits(
                        amount,
                        denomination,
                        ChipDisplay.currentRate().moneyVersion
                )) + (club.isEmpty() ? "." : " en " + club + ".");
            } catch (ArithmeticException overflow) {
                // An amount that cannot be converted falls back to the generic text.
                return "Recibiste una recarga. Toca para ver tu saldo.";
            }
        }
    }

    /**
     * Durable cursor. latest is the newest createdAt seen, and latestIds are the ids at exactly
     * that time, used to break ties. deliveredIds keeps insertion order, up to 5000 ids, for
     * de-duplication across poll and push.
     */
    static final class State {
        boolean initialized;
        long latest;
        final Set<String> latestIds = new HashSet<>();
        final LinkedHashSet<String> deliveredIds = new LinkedHashSet<>();

        /**
         * Any stored value restores as initialized. The version must be 1, the latest value must
         * pass the integer check, and each list may hold at most 5000 entries. delivered may be
         * absent.
         */
        static State restore(String raw) throws Exception {
            State state = new State();
            if (raw == null) return state;
            JSONObject object = new JSONObject(raw);
            if (object.optInt("version") != 1
                    || !TableManagementPolicy.integer(object.opt("latest"), 0L)) {
                throw new IllegalArgumentException("Invalid recharge cursor");
            }
            state.initialized = true;
            state.latest = object.getLong("latest");
            JSONArray ids = object.getJSONArray("ids");
            if (ids.length() > 5_000) {
                throw new IllegalArgumentException("Invalid recharge cursor");
            }
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                // A repeated id in ids rejects the cursor, while repeats in delivered simply
                // merge.
                if (!ClubProfilePolicy.uuid(id) || !state.latestIds.add(id)) {
                    throw new IllegalArgumentException("Invalid recharge cursor");
                }
            }
            JSONArray delivered = object.optJSONArray("delivered");
            if (delivered != null) {
                if (delivered.length() > 5_000) {
                    throw new IllegalArgumentException("Invalid recharge cursor");
                }
                for (int i = 0; i < delivered.length(); i++) {
                    String id = delivered.getString(i);
                    if (!ClubProfilePolicy.uuid(id)) {
                        throw new IllegalArgumentException("Invalid recharge cursor");
                    }
                    state.deliveredIds.add(id);
                }
            }
            return state;
        }

        /**
         * Evicts from the oldest insertion: at 5000 ids, adding a new one removes the first.
         * Re-adding a known id does not refresh its position.
         */
        void remember(String id) {
            deliveredIds.add(id);
            while (deliveredIds.size() > 5_000) {
                deliveredIds.remove(deliveredIds.iterator().next());
            }
        }

        State copy() {
            State state = new State();
            state.initialized = initialized;
            state.latest = latest;
            state.latestIds.addAll(latestIds);
            state.deliveredIds.addAll(deliveredIds);
            return state;
        }

        /**
         * Returns the unread credit-kind items that are past the cursor and not yet delivered, and
         * records every item. Example: latest 1000 with latestIds {a}. a at 1000 is skipped, b at
         * 1000 is new, c at 999 is skipped, and d at 1001 is new and moves latest to 1001.
         */
        List<Credit> accept(List<Credit> credits, long floor) {
            List<Credit> notices = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            long firstFloor = initialized ? latest : floor;
            // Snapshot taken because the loop clears and refills latestIds.
            Set<String> priorLatest = new HashSet<>(latestIds);
            for (Credit credit : credits) {
                // A credit repeated across pages is handled once.
                if (!seen.add(credit.id)) continue;
                boolean firstCoverage = credit.createdAt > firstFloor
                        || (credit.createdAt == firstFloor && !priorLatest.contains(credit.id));
                if (firstCoverage && credit.unread
                        && credit.isCredit() && !deliveredIds.contains(credit.id)) {
                    notices.add(credit);
                }
                // Read items and other kinds are remembered too, so a later push for them is
                // ignored.
                remember(credit.id);
                if (credit.createdAt > latest) {
                    latest = credit.createdAt;
                    latestIds.clear();
                }
                if (credit.createdAt == latest) latestIds.add(credit.id);
            }
            initialized = true;
            return notices;
        }

        /**
         * Writes the same version 1 shape that restore checks.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("version", 1)
                    .put("latest", latest)
                    .put("ids", new JSONArray(latestIds))
                    .put("delivered", new JSONArray(deliveredIds));
        }
    }
}
