package com.pelrera.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank panel of the club network: loads bank notices, marks them read when seen, and runs the
 * deposit and withdrawal dialog. It also keeps the debt-recording and debt-review choices
 * consistent with the latest diagram data.
 */
final class ClubNetworkView {
    private final Activity activity;
    private final ActionHandler actions;
    private final boolean dark;
    private final boolean viewingClub;
    private final AppPalette palette;
    private final int ink;
    private final TextView title;
    private final ImageButton noticeBell;
    private final Diagram diagram;
    private JSONObject bank;
    private JSONObject model;
    private AlertDialog bankDialog;
    private TextView bankStatus;
    private Button bankSubmit;
    private Runnable paintBankSubmit;
    private Runnable recheckBankWithdrawal;
    private CheckBox bankDebt;
    private boolean bankDebtInitiallyEligible, bankDebtStale;
    private boolean busy;
    private boolean principalScope;
    private long bankUnread;
    private String ownId = "";
    private String selectedClub = "";
    private final Map<String, JSONObject> bankNotices = new LinkedHashMap<>();
    private final Map<String, Long> noticesReading = new HashMap<>();
    private final Handler noticeClock = new Handler(Looper.getMainLooper());
    private String pendingBankRequest = "";

    static final class Node {
        JSONObject bankActions;
        boolean canReadPlayers;
        Card card;
        int depth;
        BigDecimal generalEarnings;
        Long memberCount;
        Long onlineCount;
        BigDecimal todayEarnings;
        Long transferBalance;
        float x;
        String ownerId = "";
        String ownerUsername = "";
        final ArrayList<Node> children = new ArrayList<>();
        final String clubId;
        final String title;
        final String kind;
        final String subtitle;

        Node(String clubId, String title, String kind, String subtitle) {
            this.clubId = clubId;
            this.title = title;
            this.kind = kind;
            this.subtitle = subtitle;
        }

        /**
         * A node counts as selectable when it exposes at least one readable figure or bank action;
         * a node with only its names is not.
         */
        boolean selectable() {
            return canReadPlayers || bankActions != null || todayEarnings != null || generalEarnings != null
                    || transferBalance != null;
        }
    }

    private LinearLayout noticeRows;
    private void seeNotices() {
        // Reads are only reported while the notice list has window focus, so rows behind another
        // window are never marked as seen.
        if (noticeRows == null || !noticeRows.hasWindowFocus()) return;
        Rect visible = new Rect();
        for (JSONObject notice : bankNotices.values()) {
            if (!notice.isNull("readAt")) continue;
            String id = notice.optString("id"); long version = notice.optLong("version");
            // A read for this same id and version is already in flight; sending another would
            // duplicate the request.
            if (Long.valueOf(version).equals(noticesReading.get(id))) continue;
            View row = noticeRows.findViewWithTag("notice.network-bank." + id);
            // A row counts as seen when at least half of it is on screen, or half the parent's
            // height for rows taller than the parent. Example: a 300px row in a 400px parent needs
            // 150px visible; a 1000px row needs 200px.
            if (row == null || row.getHeight() == 0 || !row.getGlobalVisibleRect(visible) || visible.height() * 2 < Math.min(row.getHeight(), ((View) noticeRows.getParent()).getHeight())) continue;
            // Recorded before submitting so later scroll passes skip this notice until noticeRead
            // answers.
            noticesReading.put(id, version);
            JSONObject read = value("transferId", id);
            // put only fails on a null name, so a failure here is treated as a programming error
            // rather than skipped.
            try { read.put("version", version); } catch (JSONException e) { throw new IllegalStateException(e); }
            actions.submit("bank-read", read);
        }
    }

    void noticeRead(String id, long version, JSONObject account) {
        // Only the matching version clears the in-flight mark; an answer for an older version
        // leaves a newer pending read in place.
        if (Long.valueOf(version).equals(noticesReading.get(id))) noticesReading.remove(id);
        JSONObject notice = bankNotices.get(id);
        // The read time is applied only to the same unread version the server acknowledged, so a
        // notice updated meanwhile stays unread.
        if (notice == null || notice.optLong("version") != version || !notice.isNull("readAt") || !NetworkBankMovement.readAcknowledged(account, id, version)) return;
        // Without a readAt in the answer nothing changes, and the unread count is not lowered.
        try { notice.put("readAt", account.getLong("readAt")); } catch (JSONException ignored) { return; }
        // Clamped at zero so repeated acknowledgements cannot drive the badge negative.
        bankUnread = Math.max(0, bankUnread - 1);
        paintNoticeBell(); paintNotices();
    }

    void pendingBankRequest(String id) {
        if (pendingBankRequest.equals(id)) return;
        pendingBankRequest = id; paintNotices();
    }

    private void decideBank(JSONObject current, String decision) {
        JSONObject item = bankNotices.get(current.optString("id"));
        // The decision is checked against the stored notice, not the passed copy, so a notice that
        // changed since painting is refused.
        if (busy || !NetworkBankMovement.allows(item, decision)) return;
        boolean accept = "accept".equals(decision); String verb = accept ? "Aceptar retiro" : "Rechazar retiro";
        // The "fichas" unit word is left out when chips display in a foreign unit.
        ClubPanel48.confirm(activity, noticeBell, dark, "club.network.bank.decision", verb,
                NetworkBankMovement.amount(item) + (ChipDisplay.isForeign() ? " · " : " fichas · ") + NetworkBankMovement.direction(item),
                verb, !accept, () -> actions.submit("bank-decision", NetworkBankMovement.decision(item, decision)));
    }

    private String bankDebtOwner = "", bankDebtTarget = "";
    /**
     * Re-evaluates the debt checkbox against the current owner and permissions of the club the
     * dialog was opened for.
     */
    private void refreshBankDebtOffer() {
        if (bankDebt == null) return;
        Node selected = diagram.clubs.get(bankDebtTarget);
        JSONObject action = availableBankActions(selected);
        boolean eligible = selected != null && bankDebtOwner.equals(selected.ownerId) && RechargeDebtPresentation.networkEligible(true,
                principalScope, viewingClub, model, action, selected.ownerId, selected.ownerUsername);
        // Staleness is sticky: once eligibility is lost it stays stale until the form is reopened,
        // even if eligibility returns.
        if (bankDebtInitiallyEligible && !eligible) bankDebtStale = true;
        // A checked box stays enabled so the user can still clear it. An unchecked box can only be
        // ticked while eligibility has held since opening.
        bankDebt.setEnabled(!busy && (bankDebt.isChecked() || !bankDebtStale && eligible && bankDebtInitiallyEligible));
        if (bankDebtStale && bankDebt.isChecked() && bankStatus != null) {
            bankStatus.setText("El dueño o el permiso de deuda cambió. Se conserva tu elección; vuelve a abrir el formulario.");
        }
    }

    private static boolean canReviewClubWithdrawal(JSONObject action, String ownerId) {
        return Boolean.TRUE.equals(action.opt("recordManualDebt"))
                && ClubProfilePolicy60.uuid(ownerId);
    }

    private void openBank(String mode) {
        Node selected = diagram.clubs.get(selectedClub);
        JSONObject action = availableBankActions(selected);
        if (busy || bankDialog != null || action == null) return;
        // The caller's own club is captured here; a submit after it changes is refused and the
        // request is sent for this club.
        String ownerAtOpen = ownId;
        boolean deposit = "deposit".equals(mode); String withdrawMode = action.optString("withdraw");
        // Withdrawals need a "direct" or "approval" mode; any other mode opens nothing.
        if (!(deposit ? action.optBoolean("deposit", false) : withdrawMode.matches("direct|approval"))) return;
        boolean approve = "approval".equals(withdrawMode) && !deposit;
        boolean adjustsSupply = NetworkBankMovement.adjustsSupply(action);
        // Only supply-adjusting withdrawals from the principal ledger offer the debt breakdown review.
        boolean offerDebt = !deposit && adjustsSupply && principalScope && !viewingClub && RechargeDebtEligibility.principalLedger(model) && canReviewClubWithdrawal(action, selected.ownerId);
        String title = deposit ? "Recargar fichas" : approve ? "Solicitar retiro" : "Retirar fichas";
        ClubPanel48.Palette skin = new ClubPanel48.Palette(activity, dark);
        LinearLayout body = column(); body.setPadding(dp(20), dp(5), dp(20), 0);
        body.addView(skin.text(selected.title, 16, skin.ink, true));
        String guidance = adjustsSupply
                ? deposit ? "Aumenta el saldo para transferir de este club y el total de fichas de la Unión."
                        : approve ? "Cuando el dueño apruebe, bajarán el saldo para transferir de este club y el total de fichas de la Unión."
                                : "Reduce el saldo para transferir de este club y el total de fichas de la Unión."
                : deposit ? "De las fichas para transferir de tu club a las de este club."
                        : approve ? "El dueño de este club debe aprobar el retiro." : "De las fichas para transferir de este club a las de tu club.";
        boolean bankEligible = RechargeDebtPresentation.networkEligible(deposit, principalScope, viewingClub, model, action,
                selected.ownerId, selected.ownerUsername);
        boolean bankOffer = RechargeDebtPresentation.networkOffer(deposit, principalScope, viewingClub, model, action);
        String debtOwner = selected.ownerId; TextView hint = skin.text(guidance, 14, skin.muted, false);
        hint.setPadding(0, dp(5), 0, dp(8)); body.addView(hint); bankDebt = null;
        // Debt state from a previous dialog is reset before this one fills it in.
        bankDebtInitiallyEligible = bankEligible; bankDebtTarget = ""; bankDebtOwner = ""; bankDebtStale = false;
        TextView bankOwner = skin.text("Dueño · " + selected.ownerUsername, 14, skin.ink, false);
        bankOwner.setVisibility(View.GONE);
        if (bankOffer) {
            body.addView(bankOwner);
            bankDebt = RechargeDebtPresentation.choice(activity, skin, true, "club.network.bank.recordDebt");
            bankDebt.setEnabled(bankEligible); bankDebtOwner = debtOwner; bankDebtTarget = selected.clubId;
        }
        long maximum = bank.optLong("maxAmount");
        EditText input = new EditText(activity); input.setTag("club.network.bank.amount");
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789")); input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true); input.setImeOptions(EditorInfo.IME_ACTION_DONE); input.setTextColor(skin.ink); ChipInput.bind(input);
        String amountLabel = "Importe · " + ChipInput.unit(input);
        input.setContentDescription(amountLabel);
        // The digit limit follows the maximum. Example: a maximum of 50000 allows 5 digits.
        // Decimal units allow up to 160 characters.
        ChipInput.limitLength(input, ChipInput.decimal(input) ? 160 : Long.toString(maximum).length());
        body.addView(skin.text(amountLabel, 14, skin.ink, true)); body.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView equivalent = skin.text("", 13, skin.muted, false); equivalent.setVisibility(View.GONE); body.addView(equivalent);
        ChipInput.onAdjustment(input, message -> { equivalent.setText(message); equivalent.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); });
        TextView entitlement = skin.text("", 13, skin.ink, false); entitlement.setTag("club.network.bank.debt.summary"); entitlement.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        entitlement.setVisibility(View.GONE); body.addView(entitlement); DebtLiquidationPreview[] debtPreview = {null};
        DebtWithdrawalReview debtReview = offerDebt ? new DebtWithdrawalReview(activity, skin, "club.network.bank.applyDebt",
                eligible -> { if (recheckBankWithdrawal != null) recheckBankWithdrawal.run(); }) : null;
        if (debtReview != null) { debtReview.show(true); body.addView(debtReview.view()); }
        if (bankDebt != null) body.addView(bankDebt, new LinearLayout.LayoutParams(-1, dp(48)));
        Runnable update = () -> {
            boolean debting = bankDebt != null && bankDebt.isChecked(); bankOwner.setVisibility(debting ? View.VISIBLE : View.GONE);
            hint.setText(debting ? RechargeDebtPresentation.explanation(true) : guidance);
            long chips = ChipInput.read(input, 0);
            entitlement.setText(debting ? RechargeDebtPresentation.summary("", chips, dark, ChipInput.rate(input), null) : "");
            entitlement.setVisibility(debting && chips > 0 ? View.VISIBLE : View.GONE);
        };
        if (bankDebt != null) bankDebt.setOnCheckedChangeListener((ignored, checked) -> { if (!checked && bankDebtStale && bankStatus != null) bankStatus.setText(""); update.run(); });
        bankStatus = skin.text("", 13, skin.warn, false); bankStatus.setTag("club.network.bank.status"); bankStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(bankStatus);
        AlertDialog dialog = bankDialog = new AlertDialog.Builder(activity, skin.alertTheme()).setTitle(title).setView(body)
                .setNegativeButton("Cancelar", null).setPositiveButton(title, null).create();
        // Bumped on every amount or review change; a preview answer carrying an older generation
        // is discarded.
        final long[] reviewGeneration = {0};
        // Loads the debt breakdown for the typed amount; answers from an older generation are ignored.
        Runnable previewDebt = () -> {
            long chips = ChipInput.read(input, 0); long generation = reviewGeneration[0];
            Node latestTarget = diagram.clubs.get(selected.clubId);
            // No preview is loaded for an out-of-range amount, or once the target club's owner
            // differs from the owner at opening.
            if (bankDialog != dialog || debtReview == null || !debtReview.checked() || chips <= 0 || chips > maximum
                    || latestTarget == null || !debtOwner.equals(latestTarget.ownerId)) return;
            DebtLiquidationPreview.load(activity, selected.clubId, debtOwner, chips, preview -> {
                if (bankDialog != dialog || reviewGeneration[0] != generation) return;
                // A preview counts only if it was computed for exactly the typed amount.
                debtPreview[0] = preview != null && preview.amount == chips ? preview : null;
                entitlement.setText(debtPreview[0] == null ? "Vuelve a abrir el formulario para comprobar el desglose del retiro." : "");
                entitlement.setVisibility(debtPreview[0] == null ? View.VISIBLE : View.GONE);
                if (paintBankSubmit != null) paintBankSubmit.run();
            });
        };
        // Each change drops the loaded preview, which disables submit until a fresh one arrives.
        Runnable refreshDebt = offerDebt ? () -> {
            reviewGeneration[0]++; debtPreview[0] = null; if (paintBankSubmit != null) paintBankSubmit.run(); long chips = ChipInput.read(input, 0);
            boolean checking = debtReview != null && debtReview.checked() && chips > 0 && chips <= maximum; entitlement.setText(checking ? "Comprobando el importe y la deuda…" : ""); entitlement.setVisibility(checking ? View.VISIBLE : View.GONE);
            // Debounced: typing within 200 ms restarts the wait, so only the last amount is
            // previewed.
            noticeClock.removeCallbacks(previewDebt); if (checking) noticeClock.postDelayed(previewDebt, 200L);
        } : null;
        recheckBankWithdrawal = refreshDebt;
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) { if (deposit) update.run(); else if (recheckBankWithdrawal != null) recheckBankWithdrawal.run(); }
        });
        // Only the dialog still current clears the shared fields, so a late dismiss of an older
        // dialog cannot wipe a newer one.
        bankDialog.setOnDismissListener(dismissed -> { if (bankDialog == dialog) {
            noticeClock.removeCallbacks(previewDebt); bankDialog = null;
            bankStatus = null; bankSubmit = null; paintBankSubmit = null; recheckBankWithdrawal = null; bankDebt = null;
            bankDebtInitiallyEligible = false; bankDebtTarget = ""; bankDebtOwner = ""; bankDebtStale = false;
        } });
        skin.skinAlert(bankDialog); bankDialog.show();
        bankSubmit = bankDialog.getButton(DialogInterface.BUTTON_POSITIVE); bankSubmit.setTag("club.network.bank.submit");
        (paintBankSubmit = () -> { input.setEnabled(!busy); bankSubmit.setEnabled(!busy && (debtReview == null || !debtReview.checked() || debtPreview[0] != null)); if (debtReview != null) debtReview.enabled(!busy); }).run();
        bankSubmit.setOnClickListener(ignored -> {
            if (busy || bankDialog != dialog) return;
            long amount = ChipInput.read(input, 0);
            if (amount <= 0 || amount > maximum) { input.setError("Escribe un importe entre " + ChipInput.amount(input, 1) + " y " + ChipInput.amount(input, maximum) + "."); return; }
            JSONObject latestAction = availableBankActions(diagram.clubs.get(selected.clubId));
            // Permission is re-read at submit time; the withdrawal mode must be the same mode the
            // dialog opened with.
            boolean stillAllowed = latestAction != null && (deposit ? latestAction.optBoolean("deposit", false) : withdrawMode.equals(latestAction.optString("withdraw")));
            if (!ownerAtOpen.equals(ownId) || !stillAllowed || adjustsSupply != NetworkBankMovement.adjustsSupply(latestAction)) { bankStatus.setText("Cambió el permiso para este movimiento. Vuelve a abrir el formulario."); return; }
            boolean recordDebt = bankDebt != null && bankDebt.isChecked();
            Node latestTarget = diagram.clubs.get(selected.clubId);
            // Debt recording is refused if the owner changed, eligibility was lost at any point,
            // or it no longer holds now. The checkbox is left as the user set it.
            if (recordDebt && (bankDebtStale || !bankEligible || latestTarget == null || !debtOwner.equals(latestTarget.ownerId)
                    || !RechargeDebtPresentation.networkEligible(true, principalScope, viewingClub, model, latestAction,
                            latestTarget.ownerId, latestTarget.ownerUsername))) {
                bankStatus.setText("El dueño o el permiso de deuda cambió. Se conserva tu elección; vuelve a abrir el formulario."); return;
            }
            // A debt withdrawal is sent only with a breakdown loaded for this exact amount and owner.
            boolean applyDebt = debtReview != null && debtReview.checked();
            if (applyDebt) {
                if (latestTarget == null || !canReviewClubWithdrawal(latestAction, latestTarget.ownerId) || !debtOwner.equals(latestTarget.ownerId)) {
                    bankStatus.setText("Vuelve a abrir el formulario para comprobar el desglose del retiro."); return;
                }
                if (debtPreview[0] == null || debtPreview[0].amount != amount) {
                    bankStatus.setText("Vuelve a abrir el formulario para comprobar el desglose del retiro."); return;
                }
            }
            // The request names the club captured at opening; the checks above refuse a submit
            // once it differs from the current one.
            JSONObject request = value("clubId", ownerAtOpen);
            try {
                request.put("targetClubId", selected.clubId).put("action", mode).put("amount", amount);
                if (adjustsSupply) request.put("adjustsSupply", true);
                // expectedDebtorId carries the owner seen at opening, so the request names the
                // debtor the user reviewed.
                if (recordDebt) request.put("recordDebt", true).put("expectedDebtorId", debtOwner);
                if (applyDebt) request.put("debtWithdrawal", DebtWithdrawalReview.single(debtPreview[0]))
                        .put("expectedDebtorId", debtOwner);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            bankStatus.setText("Confirmando movimiento…");
            actions.submit("bank-transfer", request);
        });
        input.setOnEditorActionListener((field, action2, event) -> {
            // The Done key submits only if the button is enabled and the click runs; otherwise the
            // event is left to default handling.
            if (action2 != EditorInfo.IME_ACTION_DONE || bankSubmit == null || !bankSubmit.isEnabled() || !bankSubmit.performClick()) return false;
            return true;
        });
    }

}
