/*
 * Builds the view row for one network-bank movement given as a JSON object. The row holds a title
 * with the deposit or withdrawal label and the amount, a direction line, and a status line with a
 * Spanish short date-time. For a pending movement it may also hold reject and accept buttons. Each
 * child is tagged with a prefix derived from the movement id, so each part can be found again by
 * tag. Button clicks pass "reject" or "accept" to the supplied callback.
 */
package com.pelrera.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NetworkBankNotice {
    private NetworkBankNotice() {}

    static LinearLayout row(Activity activity, ClubPanel.Palette palette, JSONObject movement, boolean busy, Consumer<String> action) {
        String id = movement.optString("id");
        // Every child tag extends this prefix, so id "42" gives "notice.network-bank.42.title". A
        // missing id gives an empty string, leaving the prefix ending in a dot.
        String prefix = "notice.network-bank."+id;
        boolean pending = "pending".equals(movement.optString("status"));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setTag(prefix);
        row.setPadding(palette.dp(12), palette.dp(9), palette.dp(12), palette.dp(9));
        row.setBackground(palette.tile(pending, false));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, palette.dp(5), 0, palette.dp(3));
        row.setLayoutParams(params);

        // Any action other than "deposit", including a missing one, is labelled Retiro.
        TextView title = palette.text(("deposit".equals(movement.optString("action")) ? "Ingreso" : "Retiro")+" · "+
                ChipDisplay.amount(movement.optLong("amount")), 15, palette.ink, true);
        title.setTag(prefix+".title");
        title.setTypeface(null, Typeface.BOLD);
        row.addView(title);

        TextView direction = palette.text(NetworkBankMovement.direction(movement), 14, palette.ink, false);
        direction.setTag(prefix+".direction");
        row.addView(direction);

        // Any status other than pending or posted, including a missing one, shows Rechazado.
        String status = pending ? "Pendiente de aprobación" :
                "posted".equals(movement.optString("status")) ? "Completado" : "Rechazado";
        // A pending movement shows its creation time. A decided one shows decidedAt, falling back
        // to createdAt when decidedAt is absent. With both missing the date is 0, the epoch.
        long date = pending ? movement.optLong("createdAt") : movement.optLong("decidedAt", movement.optLong("createdAt"));
        TextView state = palette.text(status+" · "+DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.forLanguageTag("es")).format(new Date(date)), 12, palette.muted, false);
        state.setTag(prefix+".status");
        row.addView(state);

        // This check skips building the container when neither flag is set. Each button is still
        // gated on its own by NetworkBankMovement.allows.
        if(pending && (movement.optBoolean("canAccept") || movement.optBoolean("canReject"))) {
            LinearLayout actions = new LinearLayout(activity);
            actions.setTag(prefix+".actions");
            // Reject is added before accept, so it sits on the left.
            for(String item : new String[]{"reject", "accept"}) {
                if(!NetworkBankMovement.allows(movement, item)) continue;
                boolean accept = "accept".equals(item);
                Button button = palette.button(accept ? "Aceptar" : "Rechazar", null, false, !accept);
                button.setTag(prefix+"."+item);
                // While busy, the buttons stay visible but cannot be pressed.
                button.setEnabled(!busy);
                button.setOnClickListener(v -> action.accept(item));
                // Zero width with weight 1 splits the row equally between whichever buttons are
                // present.
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1f);
                buttonParams.setMargins(palette.dp(3), palette.dp(4), palette.dp(3), 0);
                actions.addView(button, buttonParams);
            }
            row.addView(actions);
        }
        return row;
    }
}
