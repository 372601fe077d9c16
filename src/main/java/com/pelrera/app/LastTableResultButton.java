/*
 * An icon button that asks a Reader for the caller's last result at the current room and shows it
 * in a dialog. A click is ignored unless a non-empty room id is present, the connection is up and
 * no result dialog is open. show opens the dialog in a loading state and later replaces its
 * message with summary's text or a generic error. The answer is dropped, or the dialog dismissed,
 * if the dialog was replaced or closed, the button detached, the connection lost, or the room
 * changed in the meantime. onDraw paints a document-style icon over the rippled background.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Opens the caller's compact private summary in the last table they entered. */
final class LastTableResultButton extends ImageButton {
    private static final String LABEL = "Ver último resultado";
    private final Activity activity; private final boolean dark;
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the one open dialog. It doubles as the guard against opening a second one and as the
     * identity check for late replies.
     */
    private AlertDialog resultDialog;

    LastTableResultButton(Activity host, boolean darkTheme, String game,
            Supplier<String> roomId, BooleanSupplier connected, Reader reader) {
        super(host);
        activity = host; dark = darkTheme;
        setTag(game + ".result.latest");
        setContentDescription(LABEL); setTooltipText(LABEL);
        AppPalette theme = AppPalette.of(darkTheme);
        GradientDrawable base = new GradientDrawable();
        base.setColor(theme.card);
        base.setStroke(Math.max(1, dp(1)), theme.edge);
        base.setCornerRadius(dp(9));
        setBackground(new RippleDrawable(ColorStateList.valueOf(
                darkTheme ? 0x33fff7e6 : 0x260c402e), base, null));
        icon.setColor(theme.ink); icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeCap(Paint.Cap.ROUND); icon.setStrokeJoin(Paint.Join.ROUND);
        setOnClickListener(view -> {
            String room = roomId.get();
            if (room == null || room.isEmpty() || !connected.getAsBoolean() || resultDialog != null) return;
            // The liveness check captures the room id read at click time, so a reply for an
            // earlier room is not shown after the selection moves on.
            show(reader, game, room, () -> isAttachedToWindow() && connected.getAsBoolean()
                    && room.equals(roomId.get()));
        });
    }

    LastTableResultButton(Activity host, boolean darkTheme, NativeApi api, String apiKey,
            String game, Supplier<String> roomId, BooleanSupplier connected) {
        // Adapts the NativeApi call to Reader, binding the key and the game so only the room
        // varies per request.
        this(host, darkTheme, game, roomId, connected,
                (room, callback) -> api.readLastTableResult(apiKey, game, room, callback));
    }

    private void show(Reader reader, String game, String roomId, BooleanSupplier alive) {
        AlertDialog dialog = new AlertDialog.Builder(activity, dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Última partida").setMessage("Consultando el resultado…")
                .setPositiveButton("Cerrar", null).create();
        // The field is set before the request starts, so a repeated click is rejected while the
        // reply is still pending.
        resultDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            // Clears the field only if it still refers to this dialog, so dismissing an older
            // dialog cannot erase a newer one.
            if (resultDialog == dialog) resultDialog = null;
        });
        dialog.show();
        reader.read(roomId, (payload, error) -> {
            // A reply for a dialog that was replaced or already closed is dropped.
            if (resultDialog != dialog || !dialog.isShowing()) return;
            if (!alive.getAsBoolean()) { dialog.dismiss(); return; }
            String summary = error == null ? summary(payload, game, roomId) : null;
            dialog.setMessage(summary == null
                    ? "No se pudo consultar el último resultado. Intenta de nuevo." : summary);
        });
    }

    /**
     * Returns the text to display, or null if the payload fails any check. The payload must echo
     * the same game and room. An explicit JSON null result means the caller has no result there,
     * while an absent result is treated as invalid. The result needs a non-empty id, a known
     * outcome, a non-blank reason and a winners array of non-blank strings. Winners are trimmed,
     * and an empty array simply omits the winners line. For example, winners ["a", " b "] produce
     * "Ganaron a, b".
     */
    static String summary(JSONObject payload, String game, String roomId) {
        if (payload == null || !game.equals(payload.optString("game"))
                || !roomId.equals(payload.optString("roomId"))) return null;
        if (payload.has("result") && payload.isNull("result")) {
            return "Todavía no hay un resultado tuyo en esta mesa.";
        }
        JSONObject result = payload.optJSONObject("result");
        if (result == null || result.optString("id").isEmpty()) return null;
        String outcome = result.optString("outcome");
        String headline;
        if ("win".equals(outcome)) headline = "Ganaste";
        else if ("loss".equals(outcome)) headline = "Perdiste";
        else if ("tie".equals(outcome)) headline = "Empate";
        else if ("ended".equals(outcome)) headline = "Partida terminada";
        else if ("void".equals(outcome)) headline = "Partida anulada";
        else return null;
        String reason = result.optString("reason").trim();
        if (reason.isEmpty()) return null;
        JSONArray rawWinners = result.optJSONArray("winners");
        if (rawWinners == null) return null;
        ArrayList<String> winners = new ArrayList<>();
        for (int i = 0; i < rawWinners.length(); i++) {
            Object winner = rawWinners.opt(i);
            if (!(winner instanceof String) || ((String) winner).trim().isEmpty()) return null;
            winners.add(((String) winner).trim());
        }
        String tail = winners.isEmpty() ? "" : "\n\n"
                + (winners.size() == 1 ? "Ganó " : "Ganaron ") + String.join(", ", winners);
        return headline + "\n\n" + reason + tail;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon is at most 18 dp and at most 60% of the button's smaller side, and is centred
        // in the button.
        float size = Math.min(dp(18), Math.min(getWidth(), getHeight()) * 0.6f);
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // The icon is drawn in a 20-unit box. The canvas scale therefore also scales the 1.5-unit
        // stroke width.
        float scale = size / 20f; canvas.scale(scale, scale);
        icon.setStrokeWidth(1.5f);
        canvas.drawRoundRect(4, 2, 16, 18, 1.5f, 1.5f, icon);
        canvas.drawLine(7, 6, 13, 6, icon); canvas.drawLine(7, 10, 13, 10, icon);
        canvas.drawLine(7, 14, 11, 14, icon); canvas.restore();
    }

    @Override protected void onDetachedFromWindow() {
        // Dismissing here triggers the dismiss listener, which clears the field. A late reply is
        // also stopped by the isAttachedToWindow check in the liveness supplier.
        if (resultDialog != null) resultDialog.dismiss();
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    interface Reader { void read(String roomId, NativeApi.Callback callback); }
}
