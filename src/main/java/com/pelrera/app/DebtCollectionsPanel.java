/*
 * Lists, for each club and debtor, the whole collections ("abonos") that can be moved into the
 * club balance, and sends a collection request after a confirmation dialog or resends a stored
 * unfinished one. attach builds the views and reads any stored pending collection. refresh fetches
 * the projection, render checks every entry before touching any view and then reuses or creates
 * rows keyed "clubId:debtorUserId", and send posts or retries and then refreshes again. A
 * generation counter, bumped by attach and detach, makes callbacks from an earlier attachment
 * return early. The reading, sending and retryPending flags keep at most one read or send running
 * and queue one more refresh.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DebtCollectionsPanel {
    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final NativeApi api;
    private final String actor, clubId;
    private final BooleanSupplier current;
    private final Runnable changed;
    /**
     * Keyed "clubId:debtorUserId", the same key built in render and row; insertion order is the
     * order rows were first created.
     */
    private final Map<String, LinearLayout> rows = new LinkedHashMap<>();
    private Runnable rowsChanged = () -> {};
    /**
     * storageReady is true only after restorePending reads stored intents without an exception,
     * and every collect button stays disabled while it is false.
     */
    private boolean inline, attached, reading, sending, retryPending, storageReady, principalContext;
    /**
     * Captured by each request and compared in its callback, so responses that arrive after a
     * later attach or detach are dropped.
     */
    private long generation;
    /**
     * Payload of an unfinished collection request read from api storage, kept only when clubId,
     * debtorUserId and requestId all pass the uuid check; null otherwise.
     */
    private JSONObject pendingPayload;
    private AlertDialog confirmation;
    private LinearLayout panel, list;
    private TextView feedback;

    DebtCollectionsPanel(Activity activity, ClubPanel.Palette colors, NativeApi api, String actor, String clubId,
            BooleanSupplier current, Runnable changed) {
        this.activity = activity;
        this.colors = colors;
        this.api = api;
        this.actor = actor;
        this.clubId = clubId;
        this.current = current;
        this.changed = changed;
    }

    /**
     * Passed to clubDebtCollections on refresh, and in send it picks mutatePrincipalDebt over
     * mutate, so it must be set before those calls to take effect.
     */
    void principalContext(boolean enabled) {
        principalContext = enabled;
    }

    /**
     * Called again after detach, it builds fresh views. restorePending runs after feedback exists
     * so a storage error can be shown.
     */
    View attach() {
        generation += 1;
        attached = true;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("club.debts.collections");
        panel.setPadding(0, colors.dp(7), 0, colors.dp(7));
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list);
        feedback = colors.text("", 13, colors.accent, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(feedback);
        restorePending();
        return panel;
    }

    private boolean active() {
        return attached && current.getAsBoolean();
    }

    /**
     * Must be called before the first render, because row orientation and label weight are fixed
     * when a row is created. Inline rows are left GONE for the owner to place via row(), and
     * onRowsChanged runs after each render and when access is lost.
     */
    void inlineRows(Runnable onRowsChanged) {
        inline = true;
        rowsChanged = onRowsChanged;
    }

    /**
     * Returns null when the last accepted projection had no entry for this club and debtor.
     */
    View row(String rowClubId, String debtorUserId) {
        return rows.get(rowClubId + ":" + debtorUserId);
    }

    void refresh() {
        if (!active()) return;
        // A read or send is in flight: rather than overlap, mark one more refresh to run from that
        // read's callback. Several calls made meanwhile collapse into that single rerun.
        if (reading || sending) {
            retryPending = true;
            return;
        }
        reading = true;
        retryPending = false;
        long requestGeneration = generation;
        api.clubDebtCollections(actor, clubId, principalContext, (projection, error) -> {
            if (requestGeneration != generation) return;
            reading = false;
            if (!active()) return;
            // These statuses are treated as the panel not being available: every row is dropped,
            // the panel hides and the owner is told, instead of showing an error.
            if (error != null && (error.status == 401 || error.status == 403 || error.status == 404)) {
                removeRowViews();
                rows.clear();
                panel.setVisibility(View.GONE);
                rowsChanged.run();
            } else if (error != null) {
                // Other errors keep the existing rows and show the message unless
                // unreadableRefresh rules it out.
                if (!ClubNetworkDebtsDialog.unreadableRefresh(error)) feedback.setText(error.getMessage());
            } else {
                try {
                    // render throws before changing any view when the projection is malformed, so
                    // a bad response leaves the last good rows on screen.
                    render(projection);
                } catch (RuntimeException ignored) {
                    feedback.setText("No se pudieron comprobar los abonos disponibles.");
                }
            }
            // Runs the refresh that was requested while this one was in flight.
            if (retryPending) {
                retryPending = false;
                refresh();
            }
        });
    }

    private void render(JSONObject projection) {
        // denominationVersion must pass the integer check and equal exactly 2, and collections
        // must be an array; anything else rejects the whole projection.
        if (projection == null || !TableManagementPolicy.integer(projection.opt("denominationVersion"), 2L)
                || projection.optLong("denominationVersion") != 2L || projection.optJSONArray("collections") == null) {
            throw new IllegalArgumentException("Invalid collection projection");
        }
        JSONArray collections = projection.optJSONArray("collections");
        HashSet<String> visible = new HashSet<>();
        for (int i = 0; i < collections.length(); i++) {
            JSONObject collection = collections.optJSONObject(i);
            // Rejects the whole projection when any entry lacks uuid ids or a username, repeats a
            // club and debtor pair (visible.add returns false), has a non-integer available value
            // or non-digit availableUnits, or belongs to another club while this panel is bound to
            // one. An empty clubId accepts entries from any club.
            if (collection == null || !ClubProfilePolicy.uuid(collection.optString("clubId"))
                    || !ClubProfilePolicy.uuid(collection.optString("debtorUserId"))
                    || collection.optString("debtorUsername").trim().isEmpty()
                    || !visible.add(collection.optString("clubId") + ":"
                        + collection.optString("debtorUserId"))
                    || !TableManagementPolicy.integer(collection.opt("available"), 0L)
                    || !collection.optString("availableUnits").matches("[0-9]+")
                    || !clubId.isEmpty() && !clubId.equals(collection.opt("clubId"))) {
                throw new IllegalArgumentException("Invalid available collection");
            }
        }
        // Storage is read again on each render so button text and enablement match the pending
        // request as it is now.
        restorePending();
        panel.setVisibility(collections.length() == 0 ? View.GONE : View.VISIBLE);
        // Iterates over a copy because stale rows are removed from the map during the loop.
        for (String stale : new ArrayList<>(rows.keySet())) {
            if (!visible.contains(stale)) {
                View row = rows.remove(stale);
                if (row.getParent() instanceof ViewGroup) ((ViewGroup) row.getParent()).removeView(row);
            }
        }
        for (int i = 0; i < collections.length(); i++) {
            JSONObject collection = collections.optJSONObject(i);
            String rowClubId = collection.optString("clubId");
            String debtorUserId = collection.optString("debtorUserId");
            String key = rowClubId + ":" + debtorUserId;
            LinearLayout row = rows.get(key);
            if (row == null) {
                row = new LinearLayout(activity);
                // Child 0 is always the label and child 1 the button; the label, enable and send
                // code later casts by these positions.
                row.setOrientation(inline ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                row.setTag("club.debts.collections." + key);
                TextView text = colors.text("", 13, colors.ink, true);
                row.addView(text, new LinearLayout.LayoutParams(inline ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, inline ? 1 : 0));
                Button button = colors.button("Pasar abonos", null, false, false);
                button.setTag("club.debts.collections.collect." + key);
                row.addView(button);
                rows.put(key, row);
                list.addView(row);
            }
            String clubName = collection.optString("clubName", "").trim();
            // The inline check wraps the whole expression, so inline rows get no prefix at all.
            // Otherwise clubName "Norte" and username "ana" give "Norte · ana\n", and an empty
            // club name gives "ana\n".
            String prefix = inline ? "" : (clubName.isEmpty() ? "" : clubName + " · ")
                + collection.optString("debtorUsername") + "\n";
            String text = prefix + "Abonos disponibles · "
                + ChipDisplay.amount(collection.optLong("available"));
            TextView label = (TextView) row.getChildAt(0);
            // Text is only set when it differs, so a refresh with unchanged amounts does not reset
            // the label.
            if (!text.contentEquals(label.getText())) label.setText(text);
            Button button = (Button) row.getChildAt(1);
            // True when the stored unfinished request targets this row; its button then resends
            // that request with its original requestId instead of opening a new one.
            boolean samePending = pendingPayload != null
                    && rowClubId.equals(pendingPayload.optString("clubId"))
                    && debtorUserId.equals(pendingPayload.optString("debtorUserId"));
            button.setText(samePending ? "Confirmar el mismo cobro" : "Pasar abonos");
            // Never enabled while sending or before storage was read. The row matching the pending
            // request is enabled to retry. Any other row needs no stored collection, no other
            // pending intent for the actor, and available above zero; for example, available 0
            // with nothing pending stays disabled.
            button.setEnabled(!sending && storageReady && (samePending
                || !(pendingPayload != null || api.hasPending(actor)) && collection.optLong("available") > 0));
            final boolean retry = samePending;
            // The listener is replaced on every render so it captures this render's retry flag and
            // username.
            button.setOnClickListener(view -> {
                if (!active() || sending) return;
                if (retry) {
                    send(rowClubId, debtorUserId, true);
                } else {
                    review(rowClubId, debtorUserId, collection.optString("debtorUsername"));
                }
            });
            if (inline) row.setVisibility(View.GONE);
        }
        rowsChanged.run();
    }

    /**
     * Opens at most one dialog and none while any intent is pending for the actor. Confirming
     * sends a new request, not a retry.
     */
    private void review(String rowClubId, String debtorUserId, String username) {
        if (confirmation != null || api.hasPending(actor)) return;
        confirmation = new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Pasar abonos")
            .setMessage("Pasar al saldo del club los abonos enteros disponibles de "
                + username + ". La fracción restante se conserva.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Pasar abonos",
                (dialog, which) -> send(rowClubId, debtorUserId, false))
            .create();
        AlertDialog current = confirmation;
        // Clears the field only if it still holds this dialog, so the dismissal of an older dialog
        // cannot clear a newer one.
        confirmation.setOnDismissListener(dialog -> {
            if (confirmation == current) confirmation = null;
        });
        colors.skinAlert(confirmation);
        confirmation.show();
        confirmation.setCanceledOnTouchOutside(true);
    }

    private void send(String rowClubId, String debtorUserId, boolean retry) {
        // Checked again because the dialog's button can fire after detach, during another send or
        // after storage became unreadable.
        if (!active() || sending || !storageReady || !ClubProfilePolicy.uuid(rowClubId)
                || !ClubProfilePolicy.uuid(debtorUserId)) return;
        sending = true;
        feedback.setText("Confirmando cobro…");
        // Every collect button is disabled until the callback's refresh renders them again.
        for (LinearLayout row : rows.values()) row.getChildAt(1).setEnabled(false);
        long requestGeneration = generation;
        // sending is cleared even for a stale callback, so a later attachment can send. Pending
        // storage is then read again before refresh, so the buttons reflect whether the api kept
        // or cleared the intent.
        NativeApi.Callback callback = (ignored, error) -> {
            sending = false;
            if (requestGeneration != generation || !active()) return;
            restorePending();
            feedback.setText(error == null ? "Abonos pasados al saldo del club." : error.getMessage());
            if (error == null) changed.run();
            refresh();
        };
        if (retry) {
            // A retry reuses the stored requestId. When the api reports it cannot find the
            // original request, the callback runs at once with a status-0 error.
            if (!api.retryDebtMutation(actor, "/api/union/network/debts/collections",
                    pendingPayload.optString("requestId"), callback)) {
                callback.done(null, new NativeApi.ApiError(0,
                    "No se encontró el envío original. Vuelve a comprobar la acción pendiente.", null));
            }
            return;
        }
        try {
            JSONObject payload = new JSONObject()
                .put("clubId", rowClubId)
                .put("debtorUserId", debtorUserId);
            if (principalContext) {
                api.mutatePrincipalDebt(actor, "/api/union/network/debts/collections", payload, callback);
            } else {
                api.mutate(actor, "/api/union/network/debts/collections", payload, callback);
            }
        } catch (JSONException ignored) {
            // No request went out, so only the sending flag is reset.
            sending = false;
            feedback.setText("No se pudo preparar el cobro.");
        }
    }

    private void restorePending() {
        // Reset first so any exception below leaves the panel not ready and its buttons disabled.
        storageReady = false;
        pendingPayload = null;
        try {
            JSONObject pending = api.pendingIntent(actor);
            // Pending intents for other routes leave pendingPayload null, but storage still counts
            // as ready.
            if (pending != null && "/api/union/network/debts/collections".equals(pending.opt("route"))) {
                JSONObject payload = pending.optJSONObject("payload");
                if (payload == null || !ClubProfilePolicy.uuid(payload.optString("clubId"))
                        || !ClubProfilePolicy.uuid(payload.optString("debtorUserId"))
                        || !ClubProfilePolicy.uuid(payload.optString("requestId"))) {
                    throw new IllegalStateException();
                }
                pendingPayload = payload;
            }
            storageReady = true;
        } catch (Exception corruptStorage) {
            // feedback is null before attach and after detach, so the message is only shown while
            // attached.
            if (feedback != null) feedback.setText(
                "No se pudo comprobar el cobro anterior. Vuelve a abrir esta pantalla.");
        }
    }

    void detach() {
        // Bumping the generation makes in-flight callbacks return early. sending is not cleared
        // here; the send callback clears it when it arrives.
        generation += 1;
        attached = false;
        retryPending = false;
        reading = false;
        if (confirmation != null) confirmation.dismiss();
        confirmation = null;
        removeRowViews();
        rows.clear();
        list = null;
        panel = null;
        feedback = null;
    }

    private void removeRowViews() {
        for (View row : rows.values()) {
            if (row.getParent() instanceof ViewGroup) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
        }
    }
}
