/*
 * Reads and checks seat-queue entries from the table-seating endpoints and decides whether a
 * response confirms the request that was sent. read builds an immutable TableSeating only after
 * checking ids, game, status, room assignment, buy-in, location flag and queue position;
 * acknowledges, definitive and full then classify responses and errors for join and cancel calls.
 * cancelUnconfirmed builds a cancel body limited to one request that may no longer exist. The
 * other helpers label the seat button by queue state and style a seat confirmation dialog with the
 * club palette.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

/** Entrada de la cola de asientos: solicitud, mesa de origen, destino y estado. */
final class TableSeating {
    static final int AUTOMATIC = -2; static final String ROUTE = "/api/table-seating";
    static final String CANCEL = "/api/table-seating/cancel"; static final String TOPIC = "seating";
    final String requestId, game, sourceRoom, assignedRoom, status, reason;
    final int position; final boolean locationRequired;

    private TableSeating(JSONObject value) {
        requestId = value.optString("requestId"); game = value.optString("game");
        // A JSON null roomId becomes "", any other value its string form.
        sourceRoom = value.optString("sourceRoomId"); assignedRoom = value.isNull("roomId") ? "" : value.optString("roomId");
        status = value.optString("status"); reason = value.optString("reason");
        // A missing position reads as 0, which buttonLabel shows as "En cola".
        position = value.optInt("position", 0); locationRequired = Boolean.TRUE.equals(value.opt("locationRequired"));
    }

    static TableSeating read(JSONObject response) {
        JSONObject value = response == null ? null : response.optJSONObject("entry"); if (value == null) return null;
        TableSeating seating = new TableSeating(value);
        // requestId and sourceRoom must be UUIDs, game and status must be in their fixed sets,
        // roomId must be present and is a UUID only when seated and explicitly null otherwise, and
        // any buyIn must pass TableManagementPolicy.integer with 0L.
        if (!ClubProfilePolicy.uuid(seating.requestId) || !ClubProfilePolicy.uuid(seating.sourceRoom) ||
            !seating.game.matches("cards|domino|chess|baccarat") || !seating.status.matches("waiting|seated|cancelled|rejected") ||
            !value.has("roomId") || ("seated".equals(seating.status) ? !ClubProfilePolicy.uuid(seating.assignedRoom) : !value.isNull("roomId")) ||
            value.has("buyIn") && !TableManagementPolicy.integer(value.opt("buyIn"), 0L)) return null;
        // locationRequired, when present, must be a Boolean and only on a waiting entry.
        if (value.has("locationRequired") && (!(value.opt("locationRequired") instanceof Boolean) || !"waiting".equals(seating.status))) return null;
        // A non-null position is accepted only on a waiting entry, and only if it passes
        // TableManagementPolicy.integer with 1L and does not exceed 4096.
        Object position = value.opt("position"); if (position != null && position != JSONObject.NULL && ("waiting".equals(seating.status) ? !TableManagementPolicy.integer(position, 1L) || ((Number) position).longValue() > 4096L : true)) return null;
        return seating;
    }
    static boolean acknowledges(String route, JSONObject request, JSONObject response) {
        TableSeating seating = read(response); if (CANCEL.equals(route) && Boolean.TRUE.equals(request.opt("cancelIfMissing"))) {
            // La respuesta debe corresponder a la misma solicitud, juego y mesa de origen.
            return seating != null && seating.requestId.equals(request.opt("requestId")) && seating.game.equals(request.opt("game")) && seating.sourceRoom.equals(request.opt("roomId")) && seating.status.matches("cancelled|seated|rejected");
        }
        // Una entrada nula explícita confirma la cancelación.
        if (CANCEL.equals(route) && seating == null) return response != null && response.has("entry") && response.isNull("entry");
        // Join and plain cancel replies both need the same requestId as the request.
        if (seating == null || !seating.requestId.equals(request.opt("requestId"))) return false;
        // A still-waiting entry does not confirm a cancel.
        if (CANCEL.equals(route)) return "cancelled".equals(seating.status) || "seated".equals(seating.status) || "rejected".equals(seating.status);
        // Different defaults, -1 and -2, mean a response without buyIn never confirms a request
        // that set one; the entry is non-null here because read succeeded.
        return seating.game.equals(request.opt("game")) && seating.sourceRoom.equals(request.opt("roomId")) &&
               (!request.has("buyIn") || request.optLong("buyIn", -1) == response.optJSONObject("entry").optLong("buyIn", -2));
    }
    /** Cancelación acotada a la solicitud, juego y mesa indicados, aunque la entrada ya no exista. */
    static JSONObject cancelUnconfirmed(JSONObject request) throws JSONException {
        // Invalid ids or game throw instead of sending a cancel with an unbounded scope.
        if (!ClubProfilePolicy.uuid(request.optString("requestId")) || !ClubProfilePolicy.uuid(request.optString("roomId")) ||
            !request.optString("game").matches("cards|domino|chess|baccarat")) throw new IllegalArgumentException("Invalid queue scope");
        return new JSONObject().put("requestId", request.getString("requestId")).put("game", request.getString("game")).put("roomId", request.getString("roomId")).put("cancelIfMissing", true);
    }
    static boolean definitive(JSONObject request, NativeApi.ApiError error) {
        // error must be non-null; only 4xx errors flagged definitive for this same requestId
        // count.
        JSONObject data = error.data; return data != null && error.status >= 400 && error.status < 500 && Boolean.TRUE.equals(data.opt("definitive")) && request.optString("requestId").equals(data.opt("requestId"));
    }
    /**
     * Unlike definitive, neither status nor requestId is checked.
     */
    static boolean full(NativeApi.ApiError error) { return error != null && error.data != null && Boolean.TRUE.equals(error.data.opt("definitive")) && "TABLE_SEATING_FULL".equals(error.data.opt("code")); }
    boolean waitingFor(String game, String sourceRoom) { return "waiting".equals(status) && this.game.equals(game) && this.sourceRoom.equals(sourceRoom); }
    /**
     * Waiting with position 3 gives "Cola 3", waiting with 0 gives "En cola", otherwise "Cola"
     * when the queue is open and "Sentarse" when not.
     */
    static String buttonLabel(boolean waiting, int position, boolean queueOpen) { return waiting ? position > 0 ? "Cola " + position : "En cola" : queueOpen ? "Cola" : "Sentarse"; }
    static String buttonDescription(boolean waiting, int position, boolean queueOpen) { return waiting ? buttonLabel(true, position, queueOpen) + ". Toca para salir de la cola." : queueOpen ? "Entrar en cola para esta mesa." : "Sentarse"; }
    static void paintButton(Button button, boolean waiting, int position, boolean queueOpen) {
        String label = buttonLabel(waiting, position, queueOpen);
        // Text and description are set only when they change, which avoids needless updates on
        // repeated repaints.
        if (!label.contentEquals(button.getText())) button.setText(label);
        String description = buttonDescription(waiting, position, queueOpen); if (!TextUtils.equals(description, button.getContentDescription())) button.setContentDescription(description);
    }

    /**
     * Returns the dialog unshown; seat runs only on Confirm.
     */
    static AlertDialog fixedEntry(Activity activity, boolean dark, String message, Runnable seat) {
        ClubPanel.Palette palette = new ClubPanel.Palette(activity, dark); AlertDialog dialog = new AlertDialog.Builder(activity, palette.alertTheme())
            .setTitle("Sentarse").setMessage(message).setNegativeButton("Cancelar", null).setPositiveButton("Confirmar", (value, which) -> seat.run()).create();
        // Styling waits for show because the dialog buttons exist only after it is shown.
        dialog.setOnShowListener(value -> skinEntry(dialog, palette)); return dialog;
    }
    static void skinEntry(AlertDialog dialog, ClubPanel.Palette palette) {
        Window window = dialog.getWindow(); if (window != null) window.setBackgroundDrawable(new InsetDrawable(palette.panel(), palette.dp(8)));
        styleAction(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), palette, false); styleAction(dialog.getButton(AlertDialog.BUTTON_POSITIVE), palette, true);
    }
    private static void styleAction(Button button, ClubPanel.Palette palette, boolean confirm) {
        if (button == null) return; AppPalette appearance = AppPalette.of(palette.dark); int background = confirm ? appearance.copper : appearance.card;
        // The disabled state is added before the empty catch-all state, since a StateListDrawable
        // uses the first matching state.
        int text = confirm ? appearance.copperInk : appearance.ink; StateListDrawable drawable = new StateListDrawable(); int[] disabled = {-android.R.attr.state_enabled};
        drawable.addState(disabled, palette.tile(false, false)); drawable.addState(new int[0], palette.gradient(background, background, confirm ? appearance.copper : appearance.edge, 9));
        button.setBackground(drawable); button.setTextColor(new ColorStateList(new int[][] {disabled, new int[0]}, new int[] {appearance.muted, text}));
        button.setAllCaps(false); button.setMinimumHeight(palette.dp(44));
    }
}
