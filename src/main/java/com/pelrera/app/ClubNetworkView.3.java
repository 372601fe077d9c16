package com.pelrera.app;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubNetworkView {
    static final class Node {
        final String clubId;
        final String title;
        final String kind;
        final String subtitle;
        final ArrayList<Node> children = new ArrayList<>();
        String ownerId = "";
        String ownerUsername = "";
        Long memberCount;
        Long onlineCount;
        BigDecimal todayEarnings;
        BigDecimal generalEarnings;
        JSONObject bankActions;
        Long transferBalance;
        boolean canReadPlayers;
        int depth;
        float x;
        Card card;

        Node(String clubId, String title, String kind, String subtitle) {
            this.clubId = clubId;
            this.title = title;
            this.kind = kind;
            this.subtitle = subtitle;
        }

        /**
         * Only nodes with player access, bank actions or any earnings or balance figure can be
         * selected. The others have nothing to show in the side panel.
         */
        boolean selectable() {
            return canReadPlayers || bankActions != null || todayEarnings != null || generalEarnings != null
                    || transferBalance != null;
        }
    }

    private final ActionHandler actions;
    private final boolean viewingClub;
    private final ClubNetworkEarningsPanel earningsPanel;
    private final FrameLayout screen;

    // top panel
    private final TextView title;
    private final LinearLayout totals;
    private final TextView totalOnline;
    private final TextView totalEarnings;
    private final TextView totalActiveClubs;
    private final LinearLayout ownerTotals;
    private final TextView ownerPeriod;
    private final TextView ownerCommission;
    private final TextView ownerTotal;
    private final LinearLayout earningsActions;
    private final Button historyButton;
    private final FrameLayout sorteosAction;
    private final Button sorteosReportButton;
    private final TextView sorteosPendingBadge;
    private final Button currencyRatesButton;
    private final Button manageTablesButton;
    private final Button botsButton;
    private final Button debtsButton;
    private final Button affiliationsButton;
    private final Button rouletteSettingsButton;

    // graph
    private final GraphViewport viewport;
    private final Diagram diagram;

    // side panel
    private final PlayerAdapter playerAdapter;
    private final TextView activityTitle;
    private final LinearLayout inviteForm;
    private final TextView inviteButton;
    private final Button depositButton;
    private final Button withdrawButton;
    private final ArrayList<View> decisions = new ArrayList<>();

    // state
    private JSONObject model;
    private boolean busy;
    private boolean principalScope;
    private boolean canViewClubs;
    private boolean ownerEarningsScope;
    private boolean generalEarnings;
    private boolean commissionSetup;
    private int actionableInvitations;
    private TextView commissionStatus;
    private Button commissionSubmit;
    private Runnable paintBankSubmit;
    private View activityLink;
    /**
     * Spanish grouping, for example 12345 is shown as 12.345.
     */
    private final NumberFormat numbers = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-ES"));
    private String ownId = "";
    private String rootKey = "";
    private String selectedClub = "";
    private final Handler noticeClock = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in cancelClubTap can match the one posted
     * by clubTap.
     */
    private final Runnable confirmClubTap = this::openPlayerSelection;
    private String tappedClub = "";
    private long firstTapAt;

    View view() {
        return screen;
    }

    void loading() {
        if (model == null) setStatus("Cargando la red…");
    }

    void error(String message) {
        setBusy(false);
        String text = TextUtils.isEmpty(message) ? "No se pudo consultar la red. Vuelve a intentar." : message;
        // While the commission form exists, errors are shown beside it rather than in the general
        // status line.
        if (commissionStatus != null) {
            commissionStatus.setText(text);
        } else {
            setStatus(text);
        }
    }

    void setBusy(boolean value) {
        busy = value;
        inviteButton.setEnabled(!value);
        if (commissionSubmit != null) commissionSubmit.setEnabled(!value);
        for (View decision : decisions) decision.setEnabled(!value);
        depositButton.setEnabled(!value);
        withdrawButton.setEnabled(!value);
        // The bank submit painter depends on busy, so it runs after the flag changes.
        if (paintBankSubmit != null) paintBankSubmit.run();
        refreshBankDebtOffer();
        paintNotices();
    }

    void setTableManagementAvailable(boolean available) {
        manageTablesButton.setVisibility(principalScope && !viewingClub && available ? View.VISIBLE : View.GONE);
        updateEarningsActions();
    }

    void setRouletteSettingsAvailable(boolean available) {
        rouletteSettingsButton.setVisibility(principalScope && !viewingClub && available
                ? View.VISIBLE
                : View.GONE);
    }

    void setBotsAvailable(boolean available) {
        botsButton.setVisibility(principalScope && !viewingClub && available ? View.VISIBLE : View.GONE);
        updateEarningsActions();
    }

    void setDebtsAvailable(boolean available) {
        debtsButton.setVisibility(principalScope && !viewingClub && available ? View.VISIBLE : View.GONE);
        updateEarningsActions();
    }

    void setCurrencyRatesAvailable(boolean available) {
        currencyRatesButton.setVisibility(principalScope && !viewingClub && available
                ? View.VISIBLE : View.GONE);
        updateEarningsActions();
    }

    void setSorteosReportAvailable(boolean available) {
        sorteosAction.setVisibility(principalScope && !viewingClub && available
                ? View.VISIBLE : View.GONE);
        updateSorteosPending();
        updateEarningsActions();
    }

    private Button networkAction(ClubPanel48.Palette palette, String label, String tag) {
        Button action = palette.button(label, null, false, false);
        action.setTag(tag);
        action.setTextSize(13);
        action.setPadding(dp(4), dp(4), dp(4), dp(4));
        action.setMinHeight(dp(54));
        action.setMinimumHeight(dp(54));
        return action;
    }

    private void addNetworkAction(View action, float weight, boolean separated) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        if (separated) parameters.setMarginStart(dp(6));
        earningsActions.addView(action, parameters);
    }

    private void updateSorteosPending() {
        Long pending = sorteosAction.getVisibility() == View.VISIBLE
                ? nonnegative(model, "sorteosPendingCount")
                : null;
        boolean show = pending != null && pending > 0;
        String value = show ? numbers.format(pending) : "";
        // The text is set only when it differs, which avoids needless relayout and repeated
        // accessibility announcements.
        if (!value.contentEquals(sorteosPendingBadge.getText())) sorteosPendingBadge.setText(value);
        sorteosPendingBadge.setVisibility(show ? View.VISIBLE : View.GONE);
        // The extra top padding leaves room for the badge above the label.
        sorteosReportButton.setPadding(dp(4), dp(show ? 15 : 4), dp(4), dp(4));
        // The pending count is shown as a badge, so its meaning goes into the content description.
        // A count of 1 takes the singular form.
        sorteosReportButton.setContentDescription(show
                ? "Jugadas de sorteos, " + value + (pending == 1 ? " jugada pendiente" : " jugadas pendientes")
                : null);
    }

    private void updateEarningsActions() {
        boolean historyAvailable = totals.getVisibility() == View.VISIBLE || ownerEarningsScope;
        boolean actionsAvailable = sorteosAction.getVisibility() == View.VISIBLE
                || currencyRatesButton.getVisibility() == View.VISIBLE
                || manageTablesButton.getVisibility() == View.VISIBLE
                || affiliationsButton.getVisibility() == View.VISIBLE
                || debtsButton.getVisibility() == View.VISIBLE
                || botsButton.getVisibility() == View.VISIBLE;
        // When an activity link exists and no other action is visible, the link replaces the
        // history button. This avoids a row holding only that button.
        boolean history = historyAvailable && (activityLink == null || actionsAvailable);
        historyButton.setVisibility(history ? View.VISIBLE : View.GONE);
        if (activityLink != null) activityLink.setVisibility(historyAvailable && !history
                ? View.VISIBLE : View.GONE);
        earningsActions.setVisibility(history || actionsAvailable ? View.VISIBLE : View.GONE);
    }

    private BigDecimal periodAmount(BigDecimal today, BigDecimal general) {
        return generalEarnings ? general : today;
    }

    /**
     * The plain value and its "Exact" companion are both passed on. A JSON null companion counts
     * as absent.
     */
    static BigDecimal earningsAmount(JSONObject payload, String key) {
        return payload == null ? null : ClubNetworkEarningsPanel.exactAmount(payload.opt(key),
                payload.isNull(key + "Exact") ? null : payload.opt(key + "Exact"));
    }

    private String periodLabel() {
        return generalEarnings ? "Ganancia general" : "Ganancia de hoy";
    }

    private String otherPeriod() {
        return generalEarnings ? "Ver ganancia de hoy" : "Ver ganancia general";
    }

    private void toggleEarnings() {
        // Toggling does nothing until a model is bound and one of the earnings scopes applies.
        // Every earnings display is repainted so none is left showing the other period.
        if (model == null || (!principalScope && !ownerEarningsScope)) return;
        generalEarnings = !generalEarnings;
        JSONObject values = principalScope && !viewingClub ? model.optJSONObject("unionTotals") : null;
        bindTotals(values, nonnegative(values, "totalChips") != null);
        bindOwnerTotals(model.optJSONObject("ownEarnings"));
        diagram.paintEarnings();
        Node selected = diagram.clubs.get(selectedClub);
        if (selected != null) paintBranchIncome(selected);
        playerAdapter.paintEarnings();
    }

    private void bindOwnerTotals(JSONObject values) {
        ownerTotals.setVisibility(ownerEarningsScope ? View.VISIBLE : View.GONE);
        if (!ownerEarningsScope) {
            ownerPeriod.setText("");
            for (TextView text : new TextView[]{ownerCommission, ownerTotal}) {
                text.setText("");
                text.setContentDescription(null);
            }
            return;
        }
        String period = generalEarnings ? "Comisiones acumuladas" : "Comisiones de hoy";
        if (!period.contentEquals(ownerPeriod.getText())) ownerPeriod.setText(period);

        BigDecimal commission = periodAmount(
                earningsAmount(values, "todayOwnClub"),
                earningsAmount(values, "ownClub"));
        BigDecimal total = periodAmount(
                earningsAmount(values, "todayTotal"),
                earningsAmount(values, "total"));
        // A missing amount, or a commission larger than the total, blanks both figures, so the
        // panel never shows a part bigger than the whole.
        if (commission == null || total == null || commission.compareTo(total) > 0) {
            commission = null;
            total = null;
        }
        String scope = viewingClub ? "Comisión del club" : "Comisión de mi club";
        // The spoken description names the current period and hints at the other one, because a
        // tap switches between them.
        String suffix = ", " + period.toLowerCase(Locale.ROOT) + ", " + otherPeriod();
        summaryAmount(ownerCommission, scope, scope + suffix, commission);
        summaryAmount(ownerTotal, "Total", "Total que corresponde al club" + suffix, total);
    }

    void currencyChanged() {
        if (model != null) {
            bind(model);
            diagram.paintEarnings();
        }
        playerAdapter.paintCurrency();
        earningsPanel.refresh();
    }

    void bind(JSONObject newModel) {
        JSONObject root = newModel == null ? null : newModel.optJSONObject("root");
        // A reply without a root id is rejected before any state changes, so the previous model
        // stays on screen.
        if (root == null || root.optString("id").isEmpty()) {
            error("No se recibió la estructura de la red.");
            return;
        }
        principalScope = "principal".equals(root.optString("kind"));
        canViewClubs = Boolean.TRUE.equals(newModel.opt("canViewClubs"));
        // A principal root never reads ownEarnings, so ownerEarningsScope is always false there.
        JSONObject ownEarnings = principalScope ? null : newModel.optJSONObject("ownEarnings");
        // Owner figures are used only when both values pass the same integer check as nonnegative
        // and the club's part does not exceed the total. For example, ownClub 30 with total 100 is
        // accepted, but 120 with 100 hides the owner panel.
        ownerEarningsScope = ownEarnings != null && TableManagementPolicy.integer(ownEarnings.opt("total"), 0L)
                && TableManagementPolicy.integer(ownEarnings.opt("ownClub"), 0L)
                && ownEarnings.optLong("ownClub") <= ownEarnings.optLong("total");
        JSONObject union = principalScope && !viewingClub ? newModel.optJSONObject("unionTotals") : null;
        Long knownChips = union != null && TableManagementPolicy.integer(union.opt("totalChips"), 0L)
                ? union.optLong("totalChips")
                : null;
        String rootId = root.optString("id");
        JSONObject commissionPolicy = principalScope && !viewingClub
                ? newModel.optJSONObject("commissionPolicy") : null;
        commissionSetup = commissionPolicy != null
                && Boolean.TRUE.equals(commissionPolicy.opt("editable"))
                && Boolean.FALSE.equals(commissionPolicy.opt("active"));
        JSONObject branchEarnings = principalScope || ownerEarningsScope
                ? newModel.optJSONObject("branchEarnings") : null;
        // Branch earnings that belong to another club are dropped, so the root node never shows
        // figures from a different club.
        if (branchEarnings != null && !rootId.equals(branchEarnings.optString("clubId"))) {
            branchEarnings = null;
        }
        // Branch totals for the root come from the union totals when they apply, otherwise from
        // the owner's own-club figures.
        BigDecimal branchToday = union != null
                ? earningsAmount(union, "todayEarnings")
                : earningsAmount(ownEarnings, "todayOwnClub");
        BigDecimal branchGeneral = union != null
                ? earningsAmount(union, "earnings")
                : earningsAmount(ownEarnings, "ownClub");
        // The diagram is rebuilt only when this key changes. It joins every input that
        // diagram.bind reads, and absent objects print as "null", so a reply that only changes
        // bank, invitation or activity data keeps the current graph and its layout.
        String childrenKey = root.toString() + "|" + commissionPolicy + "|" + branchEarnings
                + "|" + branchToday + "|" + branchGeneral + "|" + ownerEarningsScope
                + "|" + canViewClubs;
        // A different root club means a different network. Selection, player list and viewport are
        // reset before ownId is overwritten, because that comparison needs the previous id.
        if (!ownId.equals(rootId)) {
            showClubDetails(false);
            clearPlayers();
            viewport.reset();
        }
        ownId = rootId;
        model = newModel;
        updateSorteosPending();
        if (viewingClub) {
            String club = root.optString("name");
            title.setText(club);
            activityTitle.setText("Datos de " + club);
            if (Build.VERSION.SDK_INT >= 28) screen.setAccessibilityPaneTitle("Red de uniones de " + club);
        }
        bindBank(viewingClub ? null : newModel.optJSONObject("bankTransfers"));
        if (!rootKey.equals(childrenKey)) {
            rootKey = childrenKey;
            diagram.bind(root, commissionPolicy, branchEarnings,
                    branchToday, branchGeneral);
            Node selected = diagram.clubs.get(selectedClub);
            // After a rebuild the old selection is kept only if that club still exists and still
            // has something to show.
            if (selected == null || !selected.selectable()) clearPlayers();
        }
        diagram.bindPrincipalChips(knownChips);
        bindTotals(union, knownChips != null);
        bindOwnerTotals(ownEarnings);
        earningsPanel.validateAccess(totals.getVisibility() == View.VISIBLE,
                ownerEarningsScope);
        Node selected = diagram.clubs.get(selectedClub);
        if (selected != null && selected.selectable()) paintNode(selected);
        JSONArray invitations = !principalScope && !viewingClub
                ? newModel.optJSONArray("invitations") : null;
        // Only invitations the user can accept or approve count as actionable. Others are still
        // listed.
        actionableInvitations = 0;
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject invitation = invitations.optJSONObject(i);
            if (invitation != null && (invitation.optBoolean("canAccept")
                    || invitation.optBoolean("canApprove"))) actionableInvitations++;
        }
        boolean invite = !principalScope && !viewingClub && newModel.optBoolean("canInvite");
        boolean clientData = viewingClub && ownerEarningsScope;
        // The side panel opens for invite rights or for any received invitation, even when none
        // are actionable.
        showSide(clientData,
                invite || invitations != null && invitations.length() > 0);
        inviteForm.setVisibility(invite ? View.VISIBLE : View.GONE);
        renderActivity(clientData ? newModel.optJSONObject("activity") : null,
                clientData ? nonnegative(root, "transferBalance") : null);
        updateEarningsActions();
        refreshBankDebtOffer();
        renderInvitations(invitations);
        paintNoticeBell();
        paintNotices();
        setStatus("");
    }

    private void bindTotals(JSONObject values, boolean principalTotals) {
        boolean visible = values != null
                && TableManagementPolicy.integer(values.opt("onlineCount"), 0L)
                && TableManagementPolicy.integer(values.opt("earnings"), 0L);
        totals.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            bindSummaryValue(totalOnline,
                    principalTotals ? "Conectados" : "Usuarios activos",
                    "Usuarios conectados en total",
                    number(values.optLong("onlineCount")));
            BigDecimal amount = periodAmount(
                    earningsAmount(values, "todayEarnings"),
                    earningsAmount(values, "earnings"));
            summaryAmount(totalEarnings,
                    generalEarnings ? "Ganancia general" : "Ganancia hoy",
                    periodLabel() + " de la Unión, " + otherPeriod(),
                    amount);
            if (principalTotals) {
                bindSummaryValue(totalActiveClubs, "Clubes activos",
                        "Clubes activos", number(diagram.activeClubs()));
            }
        } else {
            totalOnline.setText("");
            totalOnline.setContentDescription(null);
            totalEarnings.setText("");
            totalEarnings.setContentDescription(null);
        }
        totalActiveClubs.setVisibility(visible && principalTotals ? View.VISIBLE : View.GONE);
        // Stale text is cleared so a hidden field does not keep an old accessibility description.
        if (!visible || !principalTotals) {
            totalActiveClubs.setText("");
            totalActiveClubs.setContentDescription(null);
        }
    }

    private static Long nonnegative(JSONObject values, String key) {
        return values != null && TableManagementPolicy.integer(values.opt(key), 0L)
                ? values.optLong(key) : null;
    }

    boolean canViewClub(String clubId) {
        Node node = diagram.clubs.get(clubId);
        // Depth 0 is the root itself, so only descendants with a valid UUID id can be opened as a
        // club view.
        return canViewClubs && node != null && node.depth > 0
                && ClubProfilePolicy60.uuid(clubId);
    }

    private void cancelClubTap() {
        noticeClock.removeCallbacks(confirmClubTap);
        tappedClub = "";
    }

    // A second tap on the same club within the double-tap timeout opens it;
    // a single tap selects its players once the timeout has passed.
    private void clubTap(Node node) {
        // A club that cannot be opened is selected at once, without waiting out the double-tap
        // timeout.
        if (!canViewClub(node.clubId)) {
            cancelClubTap();
            selectPlayers(node);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The second tap is timed against uptimeMillis, which wall-clock changes do not move.
        // Reaching openClubView also cancels the pending single-tap selection.
        if (node.clubId.equals(tappedClub)
                && now - firstTapAt <= ViewConfiguration.getDoubleTapTimeout()) {
            openClubView(node.clubId);
            return;
        }
        cancelClubTap();
        tappedClub = node.clubId;
        firstTapAt = now;
        // If no second tap arrives before the timeout, openPlayerSelection runs for the club
        // stored in tappedClub.
        noticeClock.postDelayed(confirmClubTap, ViewConfiguration.getDoubleTapTimeout());
    }

    private void openClubView(String clubId) {
        cancelClubTap();
        if (canViewClub(clubId)) actions.submit("view-club", value("clubId", clubId));
    }

    private void openPlayerSelection() {
        // The node must be read before cancelClubTap, which clears tappedClub.
        Node node = diagram.clubs.get(tappedClub);
        cancelClubTap();
        if (node != null) selectPlayers(node);
    }

    private void summaryAmount(TextView target, String label, String description,
                               BigDecimal amount) {
        bindSummaryValue(target, label, description,
                amount == null ? null : ChipDisplay.format(amount));
    }

    private void bindSummaryValue(TextView target, String label, String description,
                                  String value) {
        // The label and value go on two lines. A missing value shows a dash on screen and "sin
        // dato" to screen readers.
        String display = label + "\n" + (value == null ? "—" : value);
        if (!display.contentEquals(target.getText())) target.setText(display);

        String content = description + ", "
                + (value == null ? "sin dato" : value);
        if (!TextUtils.equals(content, target.getContentDescription())) {
            target.setContentDescription(content);
        }
    }
}
