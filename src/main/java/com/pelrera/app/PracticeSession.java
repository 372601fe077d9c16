/*
 * Runs one practice table inside a fullscreen dialog. It reads the table from the server, shows it
 * through a Screen chosen by kind (a domino preview, chess or cards), and sends seat and game
 * changes one at a time. refresh fetches the table, and apply keeps it only when it is for the
 * same room and kind and not older. send wraps each change in a Pending that carries a fresh
 * requestId plus the current room and version, and retry posts it until a matching receipt or a
 * definitive error comes back. Every late callback is ignored once finished is set, which happens
 * when the dialog is dismissed.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PracticeSession {
    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    private final String room;
    private final String kind;
    private final BooleanSupplier authorized;
    private final Runnable closed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(fallback) cancels exactly the scheduled poll
     * and nothing else.
     */
    private final Runnable fallback = this::refresh;
    private final TextView status; private final Button join; private final Button leave; private final Button retry;
    private final PracticeUi ui; private final Screen screen; private final Dialog dialog;
    private DominoPreview dominoView;
    /**
     * table is the last accepted table JSON. pending is the one change awaiting confirmation.
     * sending is true while its request is outstanding. reading and again merge overlapping
     * refreshes into one follow-up read.
     */
    private JSONObject table; private Pending pending; private boolean sending; private boolean reading; private boolean again;
    /**
     * While live is true, timed polling stops because updates arrive by other means. paused
     * suspends reads. finished is terminal and is never cleared.
     */
    private boolean live; private boolean paused; private boolean finished;

    PracticeSession(Activity activity, NativeApi api, String actor, String room, String kind, boolean dark,
            boolean reduceMotion, BooleanSupplier authorized, Runnable closed) {
        this.activity = activity; this.api = api; this.actor = actor; this.room = room; this.kind = kind;
        this.authorized = authorized; this.closed = closed;
        ui = new PracticeUi(activity, dark);
        LinearLayout root = ui.column(); root.setBackgroundColor(ui.background);
        LinearLayout header = ui.row();
        Button back = ui.button("‹", "practice.table.back", this::close);
        back.setContentDescription("Volver a las mesas de práctica");
        header.addView(back, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        TextView title = ui.label("Práctica · " + PracticeLobby.label(kind), 16f);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ui.dp(44), 1));
        join = ui.button("Sentarse", "practice.table.join", this::chooseSeat);
        leave = ui.button("Salir", "practice.table.leave", this::confirmLeave);
        join.setVisibility(View.GONE); leave.setVisibility(View.GONE);
        header.addView(join); header.addView(leave); root.addView(header);
        status = ui.label("1.000 fichas ficticias al sentarte", 12f); status.setGravity(Gravity.CENTER);
        status.setTag("practice.table.status"); root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        retry = ui.button("Reintentar la misma acción", "practice.table.retry", this::retry);
        retry.setVisibility(View.GONE); root.addView(retry);
        // send has the Controls signature, so chess and cards moves go through the same pending
        // and retry path as domino moves.
        Controls sendPractice = this::send;
        if (kind.equals("domino")) {
            DominoPreview preview = new DominoPreview(activity, this::close, dark, reduceMotion, new DominoPreview.Remote() {
                public void play(int first, int second, int end, long revision, boolean left) {
                    // Each domino action carries the revision the preview was showing. If that no
                    // longer equals the table version, nothing is sent: the preview is told the
                    // action failed and the table is read again.
                    if (currentRevision(revision)) send("action", data("type", "play", "first", first, "second", second, "end",
                        end, "leftHand", left));
                    else dominoChanged(revision);
                }
                public void pass(long revision, boolean left) {
                    if (currentRevision(revision)) send("action", data("type", "pass", "leftHand", left));
                    else dominoChanged(revision);
                }
                public void next(long revision) {
                    if (currentRevision(revision)) send("new", data());
                    else dominoChanged(revision);
                }
                // Gestures are handled locally only and are never sent to the server.
                public void gesture(int first, boolean selecting, float x, float y, boolean horizontal) {}
            });
            preview.useOuterNavigation();
            dominoView = preview;
            screen = new Screen() {
                public View view() { return preview.view(); }
                public void update(JSONObject latest, long serverNow) {
                    JSONObject game = latest.optJSONObject("game");
                    if (game == null) return;
                    // The game object is copied through its string form before serverNow is added,
                    // so the stored table is left unchanged. If the copy throws a JSONException,
                    // that update is silently dropped.
                    try { preview.applyRemoteState(new JSONObject(game.toString()).put("serverNow", serverNow)); }
                    catch (JSONException ignored) {}
                }
                public void close() { preview.close(); }
            };
        } else if (kind.equals("chess")) {
            screen = new PracticeChess(activity, sendPractice, dark);
        } else screen = new PracticeCards(activity, sendPractice, dark, actor);
        root.addView(screen.view(), new LinearLayout.LayoutParams(-1, 0, 1));
        dialog = ui.dialog(root, this::disposed);
    }

    interface Controls { void send(String route, JSONObject extra); }
    interface Screen { View view(); void update(JSONObject table, long serverNow); default void close() {} }
    static final class Pending { final String route; final JSONObject body; Pending(String route, JSONObject body) { this.route = route; this.body = body; } }

    /**
     * The domino art is prefetched only for domino tables. The final refresh starts the first
     * read.
     */
    void open(boolean realTime) { live = realTime; if (dominoView != null) DominoArt.prefetch(activity); dialog.show(); ui.expand(dialog); refresh(); }
    /**
     * Does nothing when the mode is unchanged. Otherwise it refreshes, and the refresh then
     * schedules or skips the next poll based on the new mode.
     */
    void setLive(boolean realTime) { if (live == realTime) return; live = realTime; refresh(); }
    /**
     * Pausing cancels the scheduled poll, and resuming reads straight away.
     */
    void setPaused(boolean value) { paused = value; if (value) handler.removeCallbacks(fallback); else refresh(); }

    void refresh() {
        if (finished || paused || !authorized.getAsBoolean()) return;
        // The scheduled poll is removed first so that a manual refresh does not also trigger a
        // second read later.
        handler.removeCallbacks(fallback);
        // When a read is already in flight, this only records that one more read must follow it,
        // rather than starting a parallel request.
        if (reading) { again = true; return; }
        reading = true;
        api.practiceRequest(actor, "table?roomId=" + room, null, (body, error) -> {
            reading = false;
            // Once the session has finished or authorization is lost, the result is dropped and no
            // further poll is scheduled.
            if (finished || !authorized.getAsBoolean()) return;
            if (error == null) apply(body); else {
                status.setText(error.getMessage());
                // A 404 means there is no table to sit at or leave, so both buttons are hidden.
                if (error.status == 404) { join.setVisibility(View.GONE); leave.setVisibility(View.GONE); }
            }
            // The queued read schedules its own follow-up poll, so returning here avoids posting
            // the poll twice.
            if (again) { again = false; refresh(); return; }
            // Poll periodically while no live updates are delivered.
            if (!paused && !live) handler.postDelayed(fallback, 3500L);
        });
    }

    /**
     * A null table, or one with no version (which gives -1), never matches. This means any domino
     * action made before the first successful read is rejected.
     */
    private boolean currentRevision(long revision) { return table != null && table.optLong("version", -1L) == revision; }

    private void dominoChanged(long revision) {
        if (dominoView != null) dominoView.remoteActionFailed(revision);
        refresh();
    }

    private void apply(JSONObject body) {
        JSONObject next = body == null ? null : body.optJSONObject("table");
        // A body is rejected if its table is invalid, belongs to another room or kind, or has a
        // lower version. An equal version still updates the buttons and status. For example, with
        // a stored version of 7, an incoming 7 leaves the screen alone, while an incoming 8
        // redraws it.
        if (!valid(next) || !room.equals(next.optString("id")) || !kind.equals(next.optString("kind"))
                || table != null && next.optLong("version") < table.optLong("version")) return;
        boolean changed = table == null || next.optLong("version") > table.optLong("version");
        table = next;
        join.setVisibility(next.optBoolean("canJoin") ? View.VISIBLE : View.GONE);
        leave.setVisibility(table.isNull("yourSeat") ? View.GONE : View.VISIBLE);
        // While a change is pending, the status keeps its confirming or error text instead of
        // showing the default text.
        if (pending == null) status.setText("Práctica · 1.000 fichas ficticias al sentarte");
        // If the server sends no serverNow, the device clock is used.
        if (changed) screen.update(table, body.optLong("serverNow", System.currentTimeMillis()));
    }

    private void chooseSeat() {
        if (table == null || !table.optBoolean("canJoin") || pending != null) return;
        JSONArray seats = table.optJSONArray("availableSeats");
        if (seats == null || seats.length() == 0) return;
        String[] labels = new String[seats.length()];
        for (int index = 0; index < seats.length(); index++) {
            int seat = seats.optInt(index, -1);
            // For chess, seat 0 shows as "Blancas" and any other seat as "Negras". Other kinds
            // number seats from one, so seat 2 shows as "Asiento 3".
            labels[index] = kind.equals("chess") ? seat == 0 ? "Blancas" : "Negras" : "Asiento " + (seat + 1);
        }
        ui.alert().setTitle("Elige un asiento")
            .setItems(labels, (dialog, index) -> send("join", data("seat", seats.optInt(index))))
            .setNegativeButton("Cancelar", null).show();
    }

    private void confirmLeave() {
        if (table == null || table.isNull("yourSeat") || pending != null) return;
        // The reservation id is sent only when it is a UUID. Otherwise leave is posted with no
        // extra fields.
        String reservation = table.optString("yourSeatOccupancyId");
        ui.alert().setTitle("Salir de la práctica").setMessage("Tu asiento quedará disponible.")
            .setNegativeButton("Seguir jugando", null)
            .setPositiveButton("Salir", (dialog, value) -> send("leave", ClubProfilePolicy.uuid(reservation)
                ? data("seatOccupancyId", reservation) : data())).show();
    }

    private void send(String route, JSONObject extra) {
        // A change is refused if the session has finished, there is no table, authorization is
        // missing, or another change is still pending. The domino preview is then told to fall
        // back to the current version.
        if (finished || table == null || !authorized.getAsBoolean() || pending != null) {
            if (table != null && dominoView != null) dominoView.remoteActionFailed(table.optLong("version"));
            return;
        }
        // Only these four routes are sent. Any other route is dropped without notifying the
        // preview.
        if (!route.matches("join|action|leave|new")) return;
        // The body is built once, so every retry of this Pending posts the same requestId and
        // version.
        pending = new Pending(route, mutation(extra, table)); retry();
    }

    private void retry() {
        // sending stops a second concurrent post of the same Pending, for example from a double
        // tap on the retry button.
        if (pending == null || sending || finished || !authorized.getAsBoolean()) return;
        sending = true; retry.setVisibility(View.GONE); status.setText("Confirmando práctica…");
        // The request is captured so the identity check below can ignore a callback that belongs
        // to a Pending which has since been replaced.
        Pending request = pending;
        api.practiceRequest(actor, request.route, request.body, (body, error) -> {
            if (finished || pending != request) return;
            sending = false;
            // If authorization is lost, pending is kept and the retry button is shown, so the same
            // body can be posted later.
            if (!authorized.getAsBoolean()) { status.setText("No se confirmó la acción de práctica."); retry.setVisibility(View.VISIBLE); return; }
            if (error != null || !confirmed(body, request)) {
                // A definitive failure clears pending, shows the server message, reverts the
                // domino preview to the version that was sent, and reads the table again. Any
                // other failure, or a receipt that does not match, keeps pending for a manual
                // retry.
                if (definitive(error, request)) {
                    pending = null; status.setText(error.getMessage());
                    if (dominoView != null) dominoView.remoteActionFailed(request.body.optLong("version", -1L));
                    refresh();
                } else { status.setText("No se confirmó la acción de práctica."); retry.setVisibility(View.VISIBLE); }
                return;
            }
            pending = null; apply(body);
            // A confirmed leave also closes the session.
            if (request.route.equals("leave")) close();
        });
    }

    /**
     * Dismissing the dialog fires the dismiss listener, and disposed does the actual teardown.
     */
    void close() { if (!finished) dialog.dismiss(); }
    private void disposed() {
        // Runs only once. It drops every queued poll, closes the screen, and then notifies the
        // owner.
        if (finished) return; finished = true; handler.removeCallbacksAndMessages(null);
        screen.close(); closed.run();
    }

    /**
     * Copies extra through its string form and adds a random requestId. When a table exists, its
     * id is added as roomId and its version as version. If the table has no id or version,
     * getString or getLong throws, and this surfaces as an IllegalArgumentException.
     */
    static JSONObject mutation(JSONObject extra, JSONObject current) {
        try {
            JSONObject out = new JSONObject(extra.toString()).put("requestId", UUID.randomUUID().toString());
            if (current != null) out.put("roomId", current.getString("id")).put("version", current.getLong("version"));
            return out;
        } catch (JSONException ex) { throw new IllegalArgumentException(ex); }
    }

    /**
     * A table is valid only with all of the following: the practice flag, a UUID id, a positive
     * version (a missing version counts as 0), a known kind, and initialChips exactly 1000.
     */
    static boolean valid(JSONObject value) {
        return value != null && value.optBoolean("practice") && ClubProfilePolicy.uuid(value.optString("id"))
            && value.optLong("version", 0L) > 0L && PracticeLobby.validKind(value.optString("kind"))
            && value.optInt("initialChips") == 1000;
    }

    /**
     * The receipt must echo the same requestId and the route as its action, and carry a UUID
     * roomId. When a roomId was sent, the receipt's roomId must equal it.
     */
    static boolean confirmed(JSONObject body, Pending action) {
        JSONObject receipt = body == null ? null : body.optJSONObject("receipt");
        return receipt != null && action.body.optString("requestId").equals(receipt.optString("requestId"))
            && action.route.equals(receipt.optString("action")) && ClubProfilePolicy.uuid(receipt.optString("roomId"))
            && (!action.body.has("roomId") || action.body.optString("roomId").equals(receipt.optString("roomId")));
    }

    /**
     * Since && binds tighter than ||, any 401 is definitive. Otherwise the error data must be
     * flagged definitive and must name this request's requestId.
     */
    static boolean definitive(NativeApi.ApiError error, Pending action) {
        return error != null && (error.status == 401 || error.data != null
            && error.data.optBoolean("definitive")
            && action.body.optString("requestId").equals(error.data.optString("requestId")));
    }

    /**
     * Takes alternating key and value arguments, so data("seat", 2) gives {"seat":2}. An odd
     * number of arguments throws an index exception, and a key that is not a String throws a
     * ClassCastException.
     */
    static JSONObject data(Object... values) {
        JSONObject output = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2) output.put((String) values[index], values[index + 1]); }
        catch (JSONException ex) { throw new IllegalArgumentException(ex); }
        return output;
    }
}
