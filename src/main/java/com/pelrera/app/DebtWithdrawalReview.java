/*
 * Wraps a hidden "Aplicar a deuda" checkbox and adds static helpers that build and check the JSON
 * debt object sent with withdrawals. The box counts as checked only while it is offered through
 * show. reset unchecks it without notifying the listener. single and many build expectation
 * objects from liquidation previews, and validSingle and sameSingle check the single form against
 * an amount.
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DebtWithdrawalReview {
    private final CheckBox choice;
    /**
     * Set by show. It makes checked() report false while the box is hidden, even if it was ticked
     * earlier.
     */
    private boolean offered;
    private boolean resetting;

    DebtWithdrawalReview(Activity activity, ClubPanel.Palette colors, String tag,
                         Consumer<Boolean> onChanged) {
        choice = new CheckBox(activity);
        choice.setTag(tag);
        choice.setText("Aplicar a deuda");
        choice.setTextColor(colors.ink);
        choice.setMinimumHeight(colors.dp(44));
        choice.setVisibility(View.GONE);
        choice.setOnCheckedChangeListener((view, value) -> {
            // Reports checked() rather than the raw state, and stays silent while reset is
            // unchecking the box.
            if (!resetting) onChanged.accept(checked());
        });
    }

    View view() {
        return choice;
    }

    void show(boolean required) {
        // Hiding the box does not uncheck it, but checked() still returns false because offered is
        // false.
        offered = required;
        choice.setVisibility(required ? View.VISIBLE : View.GONE);
    }

    void reset() {
        resetting = true;
        choice.setChecked(false);
        resetting = false;
    }

    void enabled(boolean value) {
        choice.setEnabled(value);
    }

    boolean checked() {
        return offered && choice.isChecked();
    }

    static JSONObject single(DebtLiquidationPreview preview) throws JSONException {
        // Produces exactly three keys, which matches the three-key rule that validSingle enforces.
        return expectation(preview).put("apply", true);
    }

    static JSONObject many(Iterable<DebtOperationQuote> quotes) throws JSONException {
        JSONArray targets = new JSONArray();
        for (DebtOperationQuote quote : quotes) {
            // Each target adds debtorUserId to its expectation, and apply is set once at the top
            // level rather than per target.
            targets.put(expectation(quote.summary)
                    .put("debtorUserId", quote.summary.playerId));
        }
        return new JSONObject().put("apply", true).put("targets", targets);
    }

    private static JSONObject expectation(DebtLiquidationPreview preview) throws JSONException {
        return new JSONObject()
                .put("expectedDebtUnits", preview.outstandingUnits)
                .put("expectedAmount", preview.amount);
    }

    static boolean validSingle(JSONObject debt, long amount) {
        // Requires exactly three keys and apply as the boolean true. expectedDebtUnits must be a
        // string of up to 26 digits with no leading zero, so "0" and "120" pass but "007" fails.
        // expectedAmount must pass TableManagementPolicy.integer with 1L and equal amount.
        return debt != null && debt.length() == 3 && Boolean.TRUE.equals(debt.opt("apply"))
                && debt.opt("expectedDebtUnits") instanceof String
                && debt.optString("expectedDebtUnits").matches("0|[1-9][0-9]{0,25}")
                && TableManagementPolicy.integer(debt.opt("expectedAmount"), 1L)
                && debt.optLong("expectedAmount") == amount;
    }

    static boolean sameSingle(JSONObject first, JSONObject second, long amount) {
        // Two nulls count as the same, and one null against one object counts as different.
        if (first == null || second == null) return first == second;
        return validSingle(first, amount) && validSingle(second, amount)
                && first.optString("expectedDebtUnits").equals(second.optString("expectedDebtUnits"));
    }
}
