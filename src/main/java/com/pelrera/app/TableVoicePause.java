/*
 * Keeps the player's microphone-pause state in sync with a server route by polling it every 3
 * seconds and posting actions to it. Server timestamps are turned into local elapsed-realtime
 * deadlines, the microphone is switched through a callback, and a State is painted only when it
 * changes. Requests from other players appear as a non-cancelable dialog whose answer is posted as
 * a vote, and denials appear as a timed banner over the content view. Two runnables on the main
 * looper drive everything: a 250 ms clock (tick) that expires pauses, ballots and the banner, and
 * the poll (refresh). The reading and writing flags plus writeRevision keep a read that overlapped
 * a write from overwriting that write's result. Call start after construction; once close runs,
 * every method does nothing.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TableVoicePause {
    /**
     * Immutable snapshot handed to the paint callback; render compares each field with the last
     * one sent to skip repaints.
     */
    static final class State {
        private final boolean muted;
        private final boolean pending;
        private final String countdown;
        private final String description;

        State(boolean muted, boolean pending, String countdown, String description) {
            this.muted = muted;
            this.pending = pending;
            this.countdown = countdown;
            this.description = description;
        }

        boolean muted() {
            return muted;
        }

        boolean pending() {
            return pending;
        }

        String countdown() {
            return countdown;
        }

        String description() {
            return description;
        }
    }

    /**
     * POLL_MILLIS is the idle poll interval, DIRECT_PAUSE_MILLIS caps any pause deadline at 5
     * minutes, and DENIAL_NOTICE_MILLIS is how old, in server time, a denial may be and still be
     * shown.
     */
    private static final long POLL_MILLIS = 3_000L;
    private static final long DIRECT_PAUSE_MILLIS = 5L * 60L * 1000L;
    private static final long DENIAL_NOTICE_MILLIS = 12_000L;
    private static final String ROUTE = "/api/table-voice/pause";

    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    private final String roomId;
    /**
     * Extra liveness condition checked by active(); when it turns false, the next tick closes this
     * object.
     */
    private final BooleanSupplier current;
    /**
     * Receives true to turn the microphone on and false to turn it off; updateMicrophone calls it
     * only on a change.
     */
    private final Consumer<Boolean> microphone;
    private final Consumer<State> paint;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clock = this::tick;
    private final Runnable poll = this::refresh;

    private boolean closed;
    private boolean writing;
    private boolean reading;
    /**
     * Set when a refresh is asked for while a request is in flight, or after any write, so
     * reschedule polls as soon as nextRead allows instead of after POLL_MILLIS.
     */
    private boolean refreshQueued;
    /**
     * retryAt, freeAt and mutedUntil are local elapsedRealtime deadlines, where 0 means none.
     */
    private long retryAt;
    private long freeAt;
    private long mutedUntil;
    /**
     * Pause allowance reported by the server, with -1 when unknown.
     */
    private long remainingMs = -1;
    private long approvedRemainingMs;
    /**
     * Nonzero only while the server reports the pause as frozen; render then shows this fixed
     * amount instead of a running countdown.
     */
    private long frozenPauseMs;
    private boolean pending;
    /**
     * Null until the first successful apply and again after stopMicrophone; render treats null as
     * still checking.
     */
    private Boolean microphoneWanted;
    /**
     * Incremented on each write; a read callback drops its data when the revision it captured no
     * longer matches.
     */
    private long writeRevision;
    /**
     * Earliest local time the next read may start: at least 1.5 s after the previous one, and
     * later after a 429.
     */
    private long nextRead;
    private AlertDialog ballot;
    private String ballotId = "";
    private long ballotDeadline;
    private State painted;
    TableVoicePause(
            Activity activity,
            NativeApi api,
            String actor,
            String roomId,
            BooleanSupplier current,
            Consumer<Boolean> microphone,
            Consumer<State> paint) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.roomId = roomId;
        this.current = current;
        this.microphone = microphone;
        this.paint = paint;
    }

    /**
     * tick starts the clock loop, which reposts itself, and refresh starts the poll loop.
     */
    void start() {
        if (active()) {
            tick();
            refresh();
        }
    }

    void refresh() {
        if (!active()) {
            return;
        }
        // Coalesces: the read is deferred until the in-flight request's callback reschedules.
        if (reading || writing) {
            refreshQueued = true;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Too soon after the last read, so the poll is posted for when the spacing allows.
        if (now < nextRead) {
            schedule(nextRead - now);
            return;
        }
        handler.removeCallbacks(poll);
        reading = true;
        nextRead = now + 1_500L;
        long requestRevision = writeRevision;
        api.voiceRequest(actor, ROUTE + "?roomId=" + Uri.encode(roomId), null, (data, error) -> {
            reading = false;
            if (!active()) {
                return;
            }
            // Data is dropped if a write is in flight or has started since this read began,
            // because it may predate that write.
            if (!writing && requestRevision == writeRevision) {
                if (error == null) {
                    apply(data);
                } else if (error.status == 401 || error.status == 403 || error.status == 409) {
                    stopMicrophone();
                }
            }
            // Runs even when the data was dropped, so polling always continues.
            reschedule(error);
        });
    }

    /**
     * With an unknown state a tap only refreshes. While paused it resumes. Otherwise it sends a
     * request only when none is pending and the retry cooldown has passed; any other tap is
     * ignored.
     */
    void tap() {
        if (!active() || writing) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (microphoneWanted == null) {
            refresh();
        } else if (paused(now)) {
            send("resume", null, false);
        } else if (!pending && retryAt <= now) {
            send("request", null, false);
        }
    }

    /**
     * Idempotent; removing all callbacks stops both the clock and the poll, and the microphone is
     * turned off only if it was on.
     */
    void close() {
        if (!closed) {
            closed = true;
            handler.removeCallbacksAndMessages(null);
            dismissBallot();
            clearDenialNotice();
            if (Boolean.TRUE.equals(microphoneWanted)) {
                microphone.accept(false);
            }
        }
    }

    private boolean active() {
        return !closed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && current.getAsBoolean();
    }

    /**
     * Builds a body such as {"roomId":…, "action":"vote", "requestId":…, "approve":true};
     * requestId and approve are included only for votes.
     */
    private void send(String action, String requestId, boolean approved) {
        if (!active() || writing) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("roomId", roomId).put("action", action);
            if (requestId != null) {
                body.put("requestId", requestId).put("approve", approved);
            }
        } catch (JSONException error) {
            // put declares the checked JSONException; it is rethrown unchecked.
            throw new IllegalStateException(error);
        }
        writing = true;
        // Bumping the revision makes any read already in flight discard its result.
        writeRevision++;
        handler.removeCallbacks(poll);
        api.voiceRequest(actor, ROUTE, body, (data, error) -> {
            writing = false;
            if (!active()) {
                return;
            }
            if (error == null) {
                apply(data);
            } else {
                // A 409 carrying VOICE_PAUSE_NO_VOTERS only shows its message and keeps the local
                // state; other 409s, 401 and 403 reset it.
                String code = error.data == null ? "" : error.data.optString("code");
                if (error.status == 401 || error.status == 403
                        || (error.status == 409
                            && !"VOICE_PAUSE_NO_VOTERS".equals(code))) {
                    stopMicrophone();
                }
                String message = "VOICE_PAUSE_NO_VOTERS".equals(code)
                        ? "Hace falta otro jugador activo para aprobar más tiempo de silencio."
                        : "No se pudo confirmar la solicitud de micrófono.";
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
            // After every write, success or not, a read is queued so the screen reflects the
            // server promptly.
            refreshQueued = true;
            reschedule(error);
        });
    }

    /**
     * After a 429 the next read waits max(2, retryAfterSeconds) seconds, so 0 gives 2 s and 10
     * gives 10 s; nextRead only ever moves later. A queued refresh then fires once nextRead is
     * reached, or immediately if it has passed; otherwise the next poll comes after 3 s.
     */
    private void reschedule(NativeApi.ApiError error) {
        if (error != null && error.status == 429) {
            long delay = Math.max(2, error.retryAfterSeconds) * 1_000L;
            nextRead = Math.max(nextRead, SystemClock.elapsedRealtime() + delay);
        }
        long delay = refreshQueued
                ? Math.max(0, nextRead - SystemClock.elapsedRealtime())
                : POLL_MILLIS;
        refreshQueued = false;
        schedule(delay);
    }

    private void schedule(long delayMilliseconds) {
        // Removing first keeps at most one poll pending.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, delayMilliseconds);
    }

    /**
     * Resets to the unknown state. With every deadline 0, pending false and microphoneWanted null,
     * render falls through to "Comprobando el micrófono".
     */
    private void stopMicrophone() {
        freeAt = 0;
        retryAt = 0;
        mutedUntil = 0;
        remainingMs = -1;
        approvedRemainingMs = 0;
        frozenPauseMs = 0;
        serverManagedPause = false;
        pending = false;
        if (Boolean.TRUE.equals(microphoneWanted)) {
            microphone.accept(false);
        }
        microphoneWanted = null;
        dismissBallot();
        clearDenialNotice();
        render();
    }

    private void apply(JSONObject data) {
        // All state comes from the micPause object; serverNow is the server's reference time, and
        // a response without mine or without a positive serverNow is ignored entirely.
        JSONObject voice = data == null ? null : data.optJSONObject("micPause");
        JSONObject mine = voice == null ? null : voice.optJSONObject("mine");
        long offset = voice == null ? 0 : voice.optLong("serverNow");
        if (mine == null || offset <= 0) {
            return;
        }
        long local = SystemClock.elapsedRealtime();
        // Pauses are capped at 5 minutes ahead, the retry cooldown at 60 s (373) and freeAt at one
        // hour (374).
        mutedUntil = deadline(mine.optLong("mutedUntil"), offset, local, DIRECT_PAUSE_MILLIS);
        long serverRemaining = mine.optLong("pauseRemainingMs", -1);
        Object frozen = mine.opt("pauseFrozen");
        // The server controls the pause only while it is unexpired, pauseFrozen is a real boolean,
        // and the remaining time lies in (0, 5 min].
        serverManagedPause = mutedUntil > local
                && frozen instanceof Boolean
                && serverRemaining > 0
                && serverRemaining <= DIRECT_PAUSE_MILLIS;
        frozenPauseMs = serverManagedPause && Boolean.TRUE.equals(frozen)
                ? serverRemaining : 0;
        retryAt = deadline(mine.optLong("retryAt"), offset, local, 60_000L);
        freeAt = deadline(mine.optLong("freeAt"), offset, local, 60L * 60L * 1_000L);
        remainingMs = mine.optLong("remainingMs", -1);
        approvedRemainingMs = mine.optLong("approvedRemainingMs");
        // Pending means pendingId is present, non-null and non-empty.
        pending = !mine.isNull("pendingId") && !mine.optString("pendingId").isEmpty();
        // The microphone is on exactly when no pause is in effect.
        updateMicrophone(!paused(local));
        updateBallot(voice.optJSONArray("requests"), offset, local);
        showDenial(voice.optJSONArray("denials"), mine, offset);
        render();
    }

    private boolean serverManagedPause;
    private long denialUntil;
    private LinearLayout denialNotice;

    private final LinkedHashSet<String> shownDenials = new LinkedHashSet<>();
    /**
     * A denial counts when its id is non-empty and not yet shown, and deniedAt is at most 12 s
     * before serverNow; with serverNow 100000, deniedAt 95000 qualifies (5000 ms old) but 85000
     * does not (15000 ms old).
     */
    private boolean recentDenial(String id, long deniedAt, long offset) {
        return !id.isEmpty()
                && !shownDenials.contains(id)
                && deniedAt > 0
                && deniedAt <= offset
                && offset - deniedAt < DENIAL_NOTICE_MILLIS;
    }

    /**
     * The player's own recent denial takes priority; otherwise the newest qualifying denial that
     * has a requester name is shown.
     */
    private void showDenial(JSONArray denials, JSONObject mine, long offset) {
        String id = mine.optString("deniedRequestId", "");
        String message = null;
        if (recentDenial(id, mine.optLong("deniedAt"), offset)) {
            message = "Denegaron tu solicitud para silenciar el micrófono.";
        } else if (denials != null) {
            long newest = 0;
            for (int index = 0; index < denials.length(); index++) {
                JSONObject entry = denials.optJSONObject(index);
                if (entry == null) {
                    continue;
                }
                String candidate = entry.optString("id", "");
                String name = entry.optString("requesterName", "").trim();
                long deniedAt = entry.optLong("deniedAt");
                if (!name.isEmpty() && deniedAt > newest
                        && recentDenial(candidate, deniedAt, offset)) {
                    id = candidate;
                    newest = deniedAt;
                    message = "Se denegó la pausa del micrófono de " + name + ".";
                }
            }
        }
        if (message == null) {
            return;
        }
        // The set is capped at 12 ids; insertion order lets the oldest be evicted first.
        shownDenials.add(id);
        if (shownDenials.size() > 12) {
            shownDenials.remove(shownDenials.iterator().next());
        }
        clearDenialNotice();
        denialNotice = new LinearLayout(activity);
        denialNotice.setTag("table.voice.denial");
        denialNotice.setGravity(Gravity.CENTER_VERTICAL);
        denialNotice.setPadding(dp(6), dp(4), dp(12), dp(4));
        denialNotice.setElevation(dp(9));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff252e28);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0xffb99157);
        denialNotice.setBackground(background);
        // The speaker button is purely decorative: disabled, not clickable, not focusable and
        // hidden from accessibility.
        TableAudioButton speaker = new TableAudioButton(activity, false);
        speaker.setTag("table.voice.denial.speaker");
        speaker.setEnabled(false);
        speaker.setClickable(false);
        speaker.setFocusable(false);
        speaker.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        denialNotice.addView(speaker, new LinearLayout.LayoutParams(
                dp(36), dp(36)));
        TextView label = new TextView(activity);
        label.setTag("table.voice.denial.message");
        label.setText(message);
        label.setTextSize(14);
        label.setTextColor(0xffffe1ac);
        // A polite live region lets screen readers announce the message without it being focused.
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        denialNotice.addView(label, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The banner stays 8 s locally; tick removes it once this passes.
        denialUntil = SystemClock.elapsedRealtime() + 8_000L;
        // Without a FrameLayout content view the banner is discarded and the message is shown as a
        // long toast instead.
        if (!mountDenialNotice()) {
            clearDenialNotice();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the banner once at the top of the content FrameLayout, 54 dp down with 12 dp side
     * margins; tick calls this each cycle, re-adding the banner if it was detached.
     */
    private boolean mountDenialNotice() {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            return false;
        }
        if (denialNotice.getParent() == null) {
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP);
            layout.setMargins(dp(12), dp(54), dp(12), 0);
            ((FrameLayout) content).addView(denialNotice, layout);
        }
        return true;
    }

    private void clearDenialNotice() {
        if (denialNotice != null && denialNotice.getParent() instanceof FrameLayout) {
            ((FrameLayout) denialNotice.getParent()).removeView(denialNotice);
        }
        denialNotice = null;
        denialUntil = 0;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Maps a server timestamp to a local deadline using only its distance from serverNow, so clock
     * skew between devices does not matter. With serverNow 1000000, at 1090000, localNow 5000 and
     * a 60000 cap, the result is 5000 + min(60000, 90000) = 65000; at ≤ serverNow gives 0.
     */
    private static long deadline(
            long at, long serverNow, long localNow, long maxMilliseconds) {
        return at <= serverNow ? 0 : localNow + Math.min(maxMilliseconds, at - serverNow);
    }

    private boolean paused(long now) {
        return serverManagedPause || mutedUntil > now;
    }

    /**
     * The callback fires on the first known value and afterwards only on a change.
     */
    private void updateMicrophone(boolean active) {
        if (microphoneWanted == null || microphoneWanted != active) {
            microphoneWanted = active;
            microphone.accept(active);
        }
    }

    /**
     * An inactive tick closes everything and is not reposted, which ends the clock loop.
     */
    private void tick() {
        if (!active()) {
            close();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (denialNotice != null) {
            if (denialUntil <= now) {
                clearDenialNotice();
            } else {
                mountDenialNotice();
            }
        }
        // A locally timed pause has run out (microphone off, not frozen, deadline passed). Unless
        // the server manages it, the microphone is switched back on and the allowances zeroed
        // before refresh confirms with the server.
        if (Boolean.FALSE.equals(microphoneWanted)
                && frozenPauseMs == 0
                && mutedUntil > 0
                && mutedUntil <= now) {
            if (!serverManagedPause) {
                if (remainingMs >= 0) {
                    remainingMs = 0;
                }
                approvedRemainingMs = 0;
                updateMicrophone(true);
            }
            refresh();
        }
        // An expired ballot is dropped and a refresh fetches any newer request.
        if (ballotDeadline > 0 && ballotDeadline <= now) {
            dismissBallot();
            refresh();
        }
        render();
        handler.postDelayed(clock, 250L);
    }

    /**
     * The countdown is the frozen amount if any; otherwise time until mutedUntil while paused, or
     * until retryAt when not paused.
     */
    private void render() {
        long now = SystemClock.elapsedRealtime();
        boolean paused = paused(now);
        long countdown = frozenPauseMs > 0
                ? frozenPauseMs
                : (paused ? mutedUntil : retryAt) - now;
        // Whether a new request would be offered: not paused, nothing pending, no cooldown,
        // allowance left, and either under 5 minutes or with approved time.
        boolean request = !paused
                && !pending
                && countdown <= 0
                && remainingMs > 0
                && (remainingMs < DIRECT_PAUSE_MILLIS || approvedRemainingMs > 0);
        // A running countdown wins; otherwise the remaining allowance is shown only when a request
        // is possible; otherwise empty.
        String formattedCountdown = countdown > 0 ? format(countdown) : request
                ? format(remainingMs) : "";
        String description;
        // The description branches are checked in priority order: frozen, paused, cooldown,
        // pending, unknown, allowance, then the two request prompts.
        if (frozenPauseMs > 0) {
            description = "Micrófono en pausa. Te quedan "
                    + formattedCountdown
                    + ". El tiempo se detuvo porque todos apagaron su micrófono."
                    + " Toca para reanudar ahora";
        } else if (paused) {
            description = formattedCountdown.isEmpty()
                    ? "Comprobando la pausa del micrófono. Toca para reanudar ahora"
                    : "Micrófono en pausa. Se reanuda en "
                            + formattedCountdown
                            + ". Toca para reanudar ahora";
        } else if (countdown > 0) {
            description = "Puedes volver a pedir una pausa en " + formattedCountdown;
        } else if (pending) {
            description = "Esperando la aprobación de todos los jugadores";
        } else if (microphoneWanted == null) {
            description = "Comprobando el micrófono";
        } else if (remainingMs > 0) {
            description = "Micrófono activo. Pausa disponible: "
                    + format(remainingMs);
        } else if (remainingMs == 0 || freeAt > now) {
            description = "Solicitar una pausa del micrófono a los demás jugadores";
        } else {
            description = "Pausar el micrófono hasta 5 minutos";
        }
        State state = new State(paused, pending, formattedCountdown, description);
        // Ticks every 250 ms mostly produce equal states, since the formatted text changes once
        // per second, so the callback is skipped.
        if (painted != null
                && paused == painted.muted()
                && pending == painted.pending()
                && formattedCountdown.equals(painted.countdown())
                && description.equals(painted.description())) {
            return;
        }
        painted = state;
        paint.accept(state);
    }

    /**
     * Rounds up to whole seconds: 61001 ms gives 62 s, "1:02"; 1 ms gives "0:01"; 0 gives "0:00".
     */
    private static String format(long milliseconds) {
        long seconds = (milliseconds + 999) / 1_000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * If the open dialog still matches an unexpired request, only its deadline is updated.
     * Otherwise it is dismissed and the first unexpired request is shown, unless a write is in
     * flight. Request expiry is capped at 30 s ahead.
     */
    private void updateBallot(JSONArray requests, long offset, long local) {
        JSONObject current = null;
        long currentExpiry = 0;
        for (int index = 0; requests != null && index < requests.length(); index++) {
            JSONObject item = requests.optJSONObject(index);
            if (item == null || item.optString("id").isEmpty()) {
                continue;
            }
            long expiry = deadline(item.optLong("expiresAt"), offset, local, 30_000L);
            if (expiry <= local) {
                continue;
            }
            if (item.optString("id").equals(ballotId)) {
                ballotDeadline = expiry;
                return;
            }
            if (current == null) {
                current = item;
                currentExpiry = expiry;
            }
        }
        dismissBallot();
        if (current == null || writing) {
            return;
        }
        String requestId = current.optString("id");
        ballotId = requestId;
        ballotDeadline = currentExpiry;
        ballot = new AlertDialog.Builder(activity)
                .setTitle("Pausa de micrófono")
                .setMessage(current.optString("requesterName", "Un jugador")
                        + " pide 5 minutos más de silencio para su micrófono. Todos los demás jugadores tienen que aceptar.")
                .setNegativeButton("Rechazar", (dialog, which) -> vote(requestId, false))
                .setPositiveButton("Aceptar", (dialog, which) -> vote(requestId, true))
                .setCancelable(false)
                .show();
    }

    /**
     * The dialog is dismissed first; if another write is already in flight, send ignores the vote.
     */
    private void vote(String requestId, boolean approved) {
        dismissBallot();
        send("vote", requestId, approved);
    }

    /**
     * Clearing the id and deadline stops tick from treating a closed dialog as expired.
     */
    private void dismissBallot() {
        if (ballot != null) {
            ballot.dismiss();
        }
        ballot = null;
        ballotId = "";
        ballotDeadline = 0;
    }
}
