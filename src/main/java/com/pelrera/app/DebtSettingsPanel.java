/*
 * Shows the club's debt payment and normal commission percentages, reads them from the api and
 * saves edits as a versioned mutation. attach builds the views, refresh reads the server values,
 * and detach drops the views while keeping the drafts. A generation counter, bumped on attach,
 * detach and permission changes, lets each async callback tell whether it is still current. The
 * reading, sending and dirty flags keep to one server call at a time. A stored pending settings
 * request, once restored, locks the fields and turns saving into a resend of that same request.
 * paint recomputes the enabled state after every change.
 */
package com.pelrera.app;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class DebtSettingsPanel {
    private final ClubPanel.Palette colors;
    private final NativeApi api;
    private final String actor;
    private final BooleanSupplier current;
    /**
     * Index 0 is the debt payment field and index 1 is the commission field. Null means the user
     * has not typed, so server values may fill that slot. The drafts survive detach because only
     * the inputs are cleared.
     */
    private final String[] drafts = new String[2];
    private final EditText[] inputs = new EditText[2];

    private LinearLayout panel;
    private TextView saved;
    private TextView status;
    private Button save;
    /**
     * -1 means no confirmed server settings, which blocks fresh submits and keeps the fields
     * disabled.
     */
    private long version = -1L;
    /**
     * The payload of an unfinished settings request kept by the api. While it is set, the fields
     * are locked and save resends it.
     */
    private JSONObject pending;
    private boolean allowed;
    private boolean attached;
    private boolean reading;
    private boolean sending;
    /**
     * Records a refresh that was requested while a read or send was running, so the refresh runs
     * once that call finishes.
     */
    private boolean dirty;
    /**
     * False until restorePending reads the stored intent without error. Both submit and the save
     * button require it.
     */
    private boolean storageReady;
    /**
     * Set while apply writes server values, so the text watcher does not store them as user
     * drafts.
     */
    private boolean replacing;
    /**
     * Callbacks capture this value and ignore their result if it has changed since.
     */
    private long generation;

    DebtSettingsPanel(ClubPanel.Palette colors, NativeApi api, String actor,
                      BooleanSupplier current) {
        this.colors = colors;
        this.api = api;
        this.actor = actor;
        this.current = current;
    }

    void setAllowed(boolean nextAllowed) {
        if (allowed != nextAllowed) {
            // A permission change invalidates in-flight replies and clears reading and dirty, so a
            // fresh refresh can start at once.
            generation += 1;
            dirty = false;
            reading = false;
        }
        allowed = nextAllowed;
        if (panel != null) {
            panel.setVisibility(nextAllowed ? View.VISIBLE : View.GONE);
        }
        // Before attach, save is null and paint returns immediately.
        paint();
    }

    View attach(Activity activity) {
        // Bumping the generation here makes replies meant for earlier views be ignored.
        generation += 1;
        attached = true;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, colors.dp(16), 0, 0);
        panel.setTag("club.network.currencyRates.debts");
        panel.addView(colors.text("Deudas", 15, colors.ink, true));
        panel.addView(colors.text("Ambos porcentajes se aplican al premio despu\u00e9s "
                + "de la comisi\u00f3n normal.", 13, colors.muted, false));
        saved = colors.text("Consultando porcentajes\u2026", 13, colors.muted, false);
        panel.addView(saved);

        LinearLayout fields = new LinearLayout(activity);
        String[] labels = {"Abono a deudas (%)", "Ganancia normal (%)"};
        for (int index = 0; index < inputs.length; index++) {
            final int slot = index;
            LinearLayout field = new LinearLayout(activity);
            field.setOrientation(LinearLayout.VERTICAL);
            field.setPadding(index == 0 ? 0 : colors.dp(8), 0, 0, 0);
            field.addView(colors.text(labels[index], 13, colors.ink, true));
            EditText input = new EditText(activity);
            input.setTag("club.network.currencyRates.debts."
                    + (index == 0 ? "payment" : "commission"));
            input.setContentDescription(labels[index]);
            input.setTextColor(colors.ink);
            input.setSingleLine(true);
            // Accepts digits and both decimal separators, capped at 6 characters by the filter
            // below.
            input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            inputs[index] = input;
            // Restores a draft from before a detach. It runs before the watcher is added, so it
            // does not fire the watcher.
            if (drafts[index] != null) input.setText(drafts[index]);
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence source, int start, int count,
                        int after) {}
                public void onTextChanged(CharSequence source, int start, int before,
                        int count) {
                    // Programmatic replacements must not overwrite the user's draft.
                    if (!replacing) drafts[slot] = source.toString();
                    // Re-evaluates the save button on every keystroke.
                    paint();
                }
                public void afterTextChanged(Editable text) {}
            });
            field.addView(input, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, colors.dp(48)));
            fields.addView(field, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        panel.addView(fields);

        save = colors.button("Guardar porcentajes", null, false, false);
        save.setTag("club.network.currencyRates.debts.save");
        save.setOnClickListener(view -> submit());
        panel.addView(save);
        status = colors.text("", 13, colors.accent, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
        // Must run after the inputs and status exist, since it writes to both, and before paint so
        // the button reflects any pending request.
        restorePending();
        panel.setVisibility(allowed ? View.VISIBLE : View.GONE);
        paint();
        return panel;
    }

    private boolean active() {
        return attached && allowed && current.getAsBoolean();
    }

    void refresh() {
        if (!active()) return;
        // A refresh requested mid-call is deferred through dirty instead of starting a second
        // request.
        if (reading || sending) {
            dirty = true;
            return;
        }
        reading = true;
        dirty = false;
        long scope = generation;
        api.clubDebtSettings(actor, (response, error) -> {
            // Ignore answers that belong to an earlier attach or permission state.
            if (scope != generation) return;
            reading = false;
            if (!active()) return;
            // 404 hides the panel and clears the version, so saving stays disabled.
            if (error != null && error.status == 404) {
                version = -1L;
                panel.setVisibility(View.GONE);
            } else if (error != null && (error.status == 401 || error.status == 403)) {
                version = -1L;
                status.setText("No tienes permiso para cambiar estos porcentajes.");
            } else if (error == null && DebtMutationPolicy.settings(response)) {
                // replaceBoth false keeps any value the user has already typed.
                apply(response, false);
            } else {
                version = -1L;
                status.setText(error == null ? "No se pudieron comprobar los porcentajes."
                        : error.getMessage());
            }
            paint();
            // Runs the single refresh that was deferred while this read was in flight.
            if (dirty) {
                dirty = false;
                refresh();
            }
        });
    }

    private void apply(JSONObject response, boolean replaceBoth) {
        // Called only with a response that DebtMutationPolicy.settings accepted. The version it
        // holds gates later submits.
        version = response.optLong("version");
        panel.setVisibility(View.VISIBLE);
        String payment = DebtMutationPolicy.percentage(response.optInt("debtPaymentBps"));
        String commission = DebtMutationPolicy.percentage(response.optInt("commissionBps"));
        saved.setText("Vigente \u00b7 " + payment + "% / " + commission + "%");
        String[] authoritative = {payment, commission};
        for (int index = 0; index < inputs.length; index++) {
            // Without replaceBoth, only slots with no draft take the server value. After a
            // confirmed save, both slots are overwritten.
            if (!replaceBoth && drafts[index] != null) continue;
            drafts[index] = authoritative[index];
            // Skipping equal text avoids firing the watcher for no change.
            if (!inputs[index].getText().toString().equals(authoritative[index])) {
                replacing = true;
                inputs[index].setText(authoritative[index]);
                replacing = false;
            }
        }
    }

    private void restorePending() {
        // Clears the state first, so a failure anywhere below leaves saving blocked.
        pending = null;
        storageReady = false;
        try {
            JSONObject intent = api.pendingIntent(actor);
            // Only a stored intent for the settings route is adopted. With none, or with another
            // route, the panel is ready with no pending request.
            if (intent == null || !"/api/union/network/debts/settings".equals(intent.opt("route"))) {
                storageReady = true;
                return;
            }
            pending = intent.optJSONObject("payload");
            // A malformed payload goes to the catch, so storageReady stays false until the screen
            // is reopened.
            if (!DebtMutationPolicy.settingsIntent(pending)) throw new IllegalStateException();
            drafts[0] = DebtMutationPolicy.percentage(pending.optInt("debtPaymentBps"));
            drafts[1] = DebtMutationPolicy.percentage(pending.optInt("commissionBps"));
            for (int index = 0; index < inputs.length; index++) {
                // replacing is false here, so the watcher also stores these same values as drafts.
                inputs[index].setText(drafts[index]);
            }
            storageReady = true;
        } catch (Exception error) {
            status.setText("No se pudo comprobar el cambio anterior. Vuelve a abrir esta pantalla.");
        }
    }

    private void submit() {
        // Does nothing unless the panel is active, nothing is being sent and the stored state has
        // been read.
        if (!active() || sending || !storageReady) return;
        int payment = DebtMutationPolicy.percentage(drafts[0]);
        int commission = DebtMutationPolicy.percentage(drafts[1]);
        // A retry resends the stored request and skips the local checks below.
        boolean retry = pending != null;
        // A fresh save needs a known version and two parsed values that are non-negative with a
        // sum of at most 10_000, so 6000 and 5000 (sum 11000) are refused. It also needs no other
        // pending action for this actor.
        if (!retry && (version < 0 || payment < 0 || commission < 0
                || payment + commission > 10_000 || api.hasPending(actor))) return;
        sending = true;
        status.setText("Guardando porcentajes\u2026");
        paint();
        long scope = generation;
        NativeApi.Callback callback = (response, error) -> {
            // sending is cleared before the scope check, so even an ignored reply unlocks a later
            // submit.
            sending = false;
            if (scope != generation || !active()) return;
            // Re-reads the stored intent so that pending, the drafts and the button match what the
            // api kept after this attempt.
            restorePending();
            if (error == null && DebtMutationPolicy.settings(response.optJSONObject("settings"))) {
                apply(response.optJSONObject("settings"), true);
                status.setText("Porcentajes confirmados.");
            } else {
                status.setText(error == null ? "No se pudo confirmar el cambio."
                        : error.getMessage());
            }
            paint();
            // Reads the server settings again after every attempt, whether or not it succeeded.
            refresh();
        };
        if (retry) {
            if (!api.retryDebtMutation(actor, "/api/union/network/debts/settings",
                    pending.optString("requestId"), callback)) {
                // A missing original request goes through the same callback with a status of 0, so
                // the UI handles it like any other failure.
                callback.done(null, new NativeApi.ApiError(0, "No se encontr\u00f3 el env\u00edo "
                        + "original. Vuelve a comprobar la acci\u00f3n pendiente.", null));
            }
            return;
        }
        try {
            // Carries the version last read from the server as expectedVersion, alongside the two
            // parsed values.
            api.mutate(actor, "/api/union/network/debts/settings", new JSONObject()
                    .put("debtPaymentBps", payment).put("commissionBps", commission)
                    .put("expectedVersion", version), callback);
        } catch (JSONException error) {
            // The callback will not run after a JSON build failure, so sending is reset here.
            sending = false;
            status.setText("No se pudo preparar el cambio.");
            paint();
        }
    }

    private void paint() {
        if (save == null) return;
        int payment = DebtMutationPolicy.percentage(drafts[0]);
        int commission = DebtMutationPolicy.percentage(drafts[1]);
        for (EditText input : inputs) {
            // The fields stay editable only while no pending request exists and a server version
            // is known.
            if (input != null) input.setEnabled(active() && !sending && pending == null && version >= 0);
        }
        save.setText(sending ? "Guardando\u2026" : pending == null
                ? "Guardar porcentajes" : "Confirmar los mismos porcentajes");
        // With a pending request, the button needs only an active panel, no send in progress and
        // read storage. Otherwise it applies the same checks as submit.
        save.setEnabled(active() && !sending && storageReady && (pending != null
                || version >= 0 && payment >= 0 && commission >= 0 && payment + commission <= 10_000
                && !api.hasPending(actor)));
    }

    void detach() {
        // Invalidates outstanding callbacks and drops the views. drafts, version and pending are
        // kept for the next attach.
        generation += 1;
        attached = false;
        dirty = false;
        reading = false;
        panel = null;
        saved = null;
        status = null;
        save = null;
        inputs[0] = inputs[1] = null;
    }
}
