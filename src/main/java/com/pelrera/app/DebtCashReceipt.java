/*
 * Shows a confirmation dialog listing how much of each confirmed movement went to debt and what
 * net amount remained. show gathers candidate operation objects from the server result: the
 * allocation source, exchange, transfer and each entry of exchanges. append turns each one that
 * carries a debtSettlement with a nonzero debt into a two-line colored row. No dialog appears when
 * no candidate qualifies.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class DebtCashReceipt {
    private DebtCashReceipt() {}
    static void show(Activity activity, boolean dark, JSONObject result) {
        if (result == null) return;
        ClubPanel.Palette colors = new ClubPanel.Palette(activity, dark);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(colors.dp(18), colors.dp(8), colors.dp(18), colors.dp(9));
        JSONObject operation = result.optJSONObject("operation");
        // The operation object is used only when it carries its own debtSettlement; otherwise the
        // separate allocation object is used instead.
        JSONObject allocation = operation != null && operation.has("debtSettlement")
            ? operation : result.optJSONObject("allocation");
        append(body, colors, allocation, dark);
        append(body, colors, result.optJSONObject("exchange"), dark);
        append(body, colors, result.optJSONObject("transfer"), dark);
        JSONArray exchanges = result.optJSONArray("exchanges");
        for (int index = 0; exchanges != null && index < exchanges.length(); index++) {
            append(body, colors, exchanges.optJSONObject(index), dark);
        }
        // If append skipped every candidate, nothing is shown at all.
        if (body.getChildCount() == 0) return;
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Movimiento confirmado").setView(scroll)
            .setPositiveButton("Entendido", null).create();
        colors.skinAlert(dialog);
        dialog.show();
        // Set after show, so tapping outside the dialog also closes the receipt.
        dialog.setCanceledOnTouchOutside(true);
    }
    private static void append(LinearLayout body, ClubPanel.Palette colors,
                               JSONObject operation, boolean dark) {
        JSONObject debt = operation == null ? null
            : operation.optJSONObject("debtSettlement");
        // Both amounts must pass the integer check and the applied debt must be nonzero; a
        // movement that touched no debt produces no row.
        if (debt == null || !TableManagementPolicy.integer(debt.opt("debtApplied"), 0L)
                || !TableManagementPolicy.integer(debt.opt("netAmount"), 0L)
                || debt.optLong("debtApplied") == 0L) return;
        SpannableStringBuilder receipt = new SpannableStringBuilder();
        // The display name prefers recipientName, falls back to username, and is left out when
        // both are absent.
        String name = operation.optString("recipientName", operation.optString("username", ""));
        if (!name.isEmpty()) receipt.append(name).append('\n');
        int debtStart = receipt.length();
        receipt.append("Aplicado a deuda · ").append(ChipDisplay.amount(debt.optLong("debtApplied")));
        // Only the debt line is colored, with a different tint for dark and light palettes; the
        // span covers from debtStart to the current end.
        receipt.setSpan(new ForegroundColorSpan(dark ? 0xFFFF8795 : 0xFFAE1839), debtStart, receipt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        receipt.append('\n');
        int netStart = receipt.length();
        receipt.append("Neto confirmado · ").append(ChipDisplay.amount(debt.optLong("netAmount")));
        // The net line gets its own tint, starting after the newline so the two colors do not
        // overlap.
        receipt.setSpan(new ForegroundColorSpan(dark ? 0xFF8DE3B6 : 0xFF126B42), netStart, receipt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView row = colors.text("", 14, colors.ink, false);
        row.setText(receipt);
        row.setPadding(0, colors.dp(5), 0, colors.dp(8));
        body.addView(row);
    }
}
