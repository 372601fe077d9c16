/*
 * Runs a preview dialog for a debt cash movement over up to 20 targets, asking the server for one
 * liquidation quote per target in sequence before Confirm is enabled. show builds the dialog,
 * start resets progress, readNext advances to the next target, and quote issues the request and
 * appends the result row. The generation counter is shared state: every restart and every
 * dismissal bumps it, so callbacks from an older round see a mismatch and drop their result. index
 * counts targets already previewed, and Confirm acts only when it equals the target count.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

final class DebtCashReview {
    /**
     * One debt target: its club id, player id and the name shown in the preview row.
     */
    static final class Target {
        final String club, player, name;
        Target(String club, String player, String name) {
            this.club = club; this.player = player; this.name = name;
        }
    }
    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final NativeApi api;
    private final String actor, kind;
    private final List<Target> targets;
    private final boolean dark, allAvailable, principalContext;
    private final long amount;
    private final Runnable confirmed, closed;
    private final BooleanSupplier current;
    /**
     * Number of targets whose preview row has been added in the current round.
     */
    private int index;
    /**
     * Incremented on every start and on dismissal; each server callback carries the value from its
     * own round and ignores itself if it no longer matches.
     */
    private long generation;
    private LinearLayout rows;
    private TextView status;
    private AlertDialog dialog;
    private DebtCashReview(Activity host, boolean night, NativeApi nativeApi,
                           String actorId, List<Target> chosen, String debtKind,
                           long requested, boolean remaining,
                           BooleanSupplier stillCurrent, Runnable onConfirmed,
                           Runnable onClosed, boolean principal) {
        activity = host; principalContext = principal; dark = night; api = nativeApi;
        // The target list is copied, so later changes to the caller's list do not alter this
        // review.
        actor = actorId; targets = new ArrayList<>(chosen); kind = debtKind;
        amount = requested; allAvailable = remaining; current = stillCurrent;
        confirmed = onConfirmed; closed = onClosed;
        colors = new ClubPanel.Palette(activity, dark);
    }
    static DebtCashReview open(Activity activity, boolean dark, NativeApi api, String actor,
                                List<Target> targets, String kind, long amount,
                                boolean allAvailable, BooleanSupplier active,
                                Runnable confirmed, Runnable closed) {
        DebtCashReview review = new DebtCashReview(activity, dark, api, actor, targets, kind,
            amount, allAvailable, active, confirmed, closed, false);
        review.show();
        return review;
    }
    static DebtCashReview openPrincipal(Activity activity, boolean dark, NativeApi api,
                                         String actor, List<Target> targets, String kind,
                                         long amount, boolean allAvailable, BooleanSupplier active,
                                         Runnable confirmed, Runnable closed) {
        DebtCashReview review = new DebtCashReview(activity, dark, api, actor, targets, kind,
            amount, allAvailable, active, confirmed, closed, true);
        review.show();
        return review;
    }
    /**
     * True only while this dialog is on screen and the caller's supplier still reports the context
     * as current.
     */
    private boolean active() {
        return dialog != null && dialog.isShowing() && current.getAsBoolean();
    }
    private void show() {
        // Nothing opens for a stale context, an empty target list or more than 20 targets, and
        // dialog then stays null, so active() is false.
        if (!current.getAsBoolean() || targets.isEmpty() || targets.size() > 20) return;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(colors.dp(18), colors.dp(8), colors.dp(18), colors.dp(9));
        status = colors.text("Consultando deuda y neto…", 13, colors.accent, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        body.addView(rows);
        body.addView(colors.text("El servidor vuelve a comprobar la deuda y confirma el desglose al enviar.", 12, colors.muted, false));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        dialog = new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Vista previa").setView(scroll).setNegativeButton("Cancelar", null)
            .setNeutralButton("Actualizar", null).setPositiveButton("Confirmar", null)
            .create();
        final AlertDialog shown = dialog;
        dialog.setOnDismissListener(window -> {
            // The check against the captured dialog ensures only this instance's dismissal clears
            // state. The generation bump invalidates any quote still in flight before closed runs.
            if (dialog == shown) { dialog = null; generation++; closed.run(); }
        });
        colors.skinAlert(dialog);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        // Button listeners are attached after show because AlertDialog creates its buttons then.
        // Replacing the positive listener also stops the dialog from dismissing on its own, so
        // Confirm stays disabled until every target is quoted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!active() || index != targets.size()) return;
            shown.dismiss();
            // The current check is repeated after dismissal, so confirmed only runs if the context
            // is still valid.
            if (current.getAsBoolean()) confirmed.run();
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> start());
        start();
    }
    private void start() {
        if (!active()) return;
        // Each refresh starts a new round: it clears the rows and disables both buttons until
        // readNext finishes or a failure re-enables Actualizar.
        generation++; index = 0; rows.removeAllViews();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        readNext(generation);
    }
    private void readNext(long expected) {
        if (!active() || expected != generation) return;
        if (index == targets.size()) {
            status.setText("Vista previa del movimiento");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            return;
        }
        Target target = targets.get(index);
        status.setText("Consultando " + (index + 1) + " de " + targets.size() + "…");
        // In all-available mode the first request asks for 1 just to learn the available amount;
        // otherwise the fixed amount is quoted directly.
        quote(target, allAvailable ? 1L : amount, allAvailable, expected);
    }
    private void quote(Target target, long request, boolean remaining, long expected) {
        api.clubDebtLiquidation(actor, target.club, target.player, kind,
            request, principalContext, (result, error) -> {
                if (!active() || expected != generation) return;
                try {
                    if (error != null) throw error;
                    DebtLiquidationPreview quote = DebtLiquidationPreview.read(result,
                        target.club, target.player, kind, request);
                    // With all-available mode, a reported availability of 750 triggers a second
                    // quote for 750 with remaining off, which renders the full breakdown. An
                    // availability of 0 falls through and shows only the "Disponible" line.
                    if (remaining && quote.available > 0L) {
                        quote(target, quote.available, false, expected);
                        return;
                    }
                    TextView preview = colors.text("", 14, colors.ink, false);
                    preview.setPadding(0, colors.dp(6), 0, colors.dp(9));
                    preview.setTag("club.debts.preview." + target.player);
                    preview.setText(remaining
                        ? target.name + "\nDisponible · " + ChipDisplay.amount(quote.available)
                        : DebtPreviewText.quote(target.name, quote, dark));
                    rows.addView(preview);
                    index++;
                    readNext(expected);
                } catch (Exception failure) {
                    status.setText(error == null
                        ? "No se pudo comprobar el desglose. Conserva el importe y vuelve a consultar."
                        : error.getMessage());
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                }
            });
    }
    /**
     * Dismissing goes through the dismiss listener, which bumps the generation and runs closed.
     */
    void close() { if (dialog != null) dialog.dismiss(); }
}
