package com.pelrera.app;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/**
 * Builds and holds the club network screen. It has a header with totals and action buttons, a
 * network diagram layered behind the header, and side panels for players, club details and
 * affiliations.
 */
final class ClubNetworkView {
    /**
     * Receives user actions as a name plus a JSON payload. The buttons built here all send an
     * empty object, e.g. "refresh" or "club-debts".
     */
    interface ActionHandler {
        void submit(String action, JSONObject payload);
    }

    /**
     * Reads figures for an action in a given currency and requested amount, and answers through
     * the callback.
     */
    interface BankDebtQuoteReader {
        void read(String action, String currencyCode, long requestedAmount, NativeApi.Callback callback);
    }

    /**
     * Open states for the affiliations panel and club details. The toggle buttons pass the
     * negation of these flags.
     */
    private boolean affiliationsOpen;
    private boolean clubDetailsOpen;
    private final Activity activity;
    private final boolean dark;
    private final boolean viewingClub;
    private final ClubNetworkEarningsPanel earningsPanel;
    private final ActionHandler actions;
    private final BankDebtQuoteReader bankDebtReader;
    private final boolean split;
    private final int graphWidth;
    private final AppPalette palette;
    private final int ink;
    private final int quiet;
    private final int accent;
    private final int edge;
    private final int green;
    private final int panelTop;
    private final int panelBottom;

    private final FrameLayout screen;
    private View activityLink;
    private View affiliationLink;

    private final TextView title;
    private final TextView clubDetailsButton;
    private final ImageButton noticeBell;
    private final TextView noticeCount;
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
    private final ScrollView scroll;
    private final TextView status;
    private final Diagram diagram;
    private final GraphViewport viewport;
    private final LinearLayout side;
    private final LinearLayout playerPanel;
    private final TextView playerTitle;
    private final TextView branchIncome;
    private final TextView bankBalance;
    private final LinearLayout bankButtons;
    private final Button depositButton;
    private final Button withdrawButton;
    private final TextView playerStatus;
    private final ListView playerList;
    private final PlayerAdapter playerAdapter;
    private final LinearLayout activityPanel;
    private final TextView activityTitle;
    private final LinearLayout details;
    private final LinearLayout affiliatePanel;
    private final LinearLayout inviteForm;
    private final EditText inviteId;
    private final TextView inviteButton;
    private final LinearLayout invitations;

    /**
     * Builds the whole view tree up front. Most sections start hidden (GONE) and are shown by
     * later calls.
     */
    ClubNetworkView(Activity context, boolean dark, boolean viewingClub, Runnable back, ActionHandler actions,
            ClubNetworkEarningsPanel.Reader earningsReader, BankDebtQuoteReader bankDebtReader,
            BooleanSupplier activityDetailsActive) {
        this.activity = context;
        this.dark = dark;
        this.viewingClub = viewingClub;
        this.actions = actions;
        this.bankDebtReader = bankDebtReader;
        earningsPanel = new ClubNetworkEarningsPanel(context, dark, viewingClub, earningsReader,
                activityDetailsActive);
        // Widths are in dp. At 740 and above the screen gets the side navigation column. At 900
        // and above the side panels sit in a row beside the graph area instead of below it.
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
        boolean wide = screenWidthDp >= 740;
        boolean tablet = screenWidthDp >= 900;
        // The split layout follows only the tablet threshold, not the wide one.
        split = tablet;
        // The screen width less 24dp, converted to pixels. A 400dp screen gives dp(376).
        graphWidth = dp(screenWidthDp - 24);
        palette = AppPalette.of(dark);
        ink = palette.ink;
        quiet = palette.muted;
        accent = palette.blue;
        edge = palette.edge;
        green = dark ? 0xff3bea75 : 0xff17864a;
        panelTop = palette.card;
        panelBottom = dark ? 0xff2e392f : palette.copperTile;
        screen = new FrameLayout(context);
        screen.setTag("club.network.screen");
        screen.setBackground(new Backdrop(dark));
        // Pane titles are available only from API 28, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= 28) {
            screen.setAccessibilityPaneTitle("Red de uniones");
        }
        LinearLayout root = row();
        LinearLayout columns = column();
        LinearLayout content = column();
        columns.addView(content, new LinearLayout.LayoutParams(-1, -2));
        FullscreenWindow.protectContent(root, true);
        if (wide) {
            LinearLayout nav = column();
            // Keeps the RGB of blueTile and replaces its alpha with 0x9b (about 61% opaque) in
            // dark mode or 0xa4 (about 64%) in light mode.
            nav.setBackgroundColor((dark ? 0x9b000000 : 0xa4000000) | (palette.blueTile & 0xffffff));
            nav.setPadding(dp(14), dp(22), dp(10), dp(12));
            TextView lockup = text("Trío y Par", 24, ink, true);
            nav.addView(lockup);
            View underline = new View(context);
            underline.setBackgroundColor(palette.copper);
            LinearLayout.LayoutParams underlineParams = new LinearLayout.LayoutParams(dp(38), dp(3));
            underlineParams.setMargins(0, dp(8), 0, dp(27));
            nav.addView(underline, underlineParams);
            nav.addView(navLink(viewingClub ? "Volver a la red" : "Volver al club", "arrow", back));
            // The graph is looked up by tag when the link is tapped, not now. Its tag is only set
            // further down in this constructor.
            nav.addView(navLink("Red de uniones", "groups",
                    () -> scrollTo(screen.findViewWithTag("club.network.graph"))));
            // These two links exist only on wide screens. On narrower screens both fields stay
            // null.
            activityLink = navLink("Historial", "trophy", this::openEarningsFromNav);
            affiliationLink = navLink("Afiliaciones", "send", () -> showAffiliations(!affiliationsOpen));
            nav.addView(activityLink);
            nav.addView(affiliationLink);
            root.addView(nav, new LinearLayout.LayoutParams(dp(154), -1));
        }
        root.addView(columns, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout topBar = row();
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(wide ? 22 : 13), dp(7), dp(14), dp(5));
        TextView backButton = control("‹", "club.network.back", false);
        backButton.setTextSize(29);
        backButton.setContentDescription(viewingClub ? "Volver a la red anterior" : "Volver al club");
        backButton.setOnClickListener(v -> back.run());
        // On wide screens the nav column already has a back link, so this button takes no space
        // but stays in the tree.
        if (wide) {
            backButton.setVisibility(View.GONE);
        }
        topBar.addView(backButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        title = text("Red de uniones", wide ? 32 : 23, ink, true);
        title.setTag("club.network.title");
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        heading(title);
        title.setPadding(dp(wide ? 0 : 10), 0, dp(6), 0);
        topBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        clubDetailsButton = control("ⓘ", "club.network.activity.open", false);
        clubDetailsButton.setTextSize(21);
        clubDetailsButton.setContentDescription("Ver datos del club");
        clubDetailsButton.setVisibility(View.GONE);
        clubDetailsButton.setOnClickListener(v -> showClubDetails(!clubDetailsOpen));
        topBar.addView(clubDetailsButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        FrameLayout bellHolder = new FrameLayout(context);
        noticeBell = new ImageButton(context);
        noticeBell.setTag("club.network.notifications");
        noticeBell.setContentDescription("Avisos de la red");
        noticeBell.setImageDrawable(new HomeGlyph63("bell", palette.copper, dp(20)));
        noticeBell.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Takes the background of a throwaway control that is never added, so the bell matches the
        // other top-bar buttons.
        noticeBell.setBackground(control("", null, false).getBackground());
        noticeBell.setPadding(dp(12), dp(12), dp(12), dp(12));
        noticeBell.setOnClickListener(v -> openNotices());
        bellHolder.addView(noticeBell, new FrameLayout.LayoutParams(-1, -1));
        // The colour passed here is replaced with white a few lines below.
        noticeCount = text("", 9, panelBottom, true);
        noticeCount.setTag("club.network.notifications.count");
        noticeCount.setGravity(Gravity.CENTER);
        noticeCount.setTextColor(Color.WHITE);
        noticeCount.setBackground(surface(0xffbf414b, 0xff9f2d40, 0xffd7626b, 8));
        noticeCount.setVisibility(View.GONE);
        // Both count badges are excluded from accessibility. The bell's fixed content description
        // does not include the count.
        noticeCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(dp(19), dp(15), Gravity.TOP | Gravity.END);
        countParams.setMargins(0, dp(2), dp(1), 0);
        bellHolder.addView(noticeCount, countParams);
        // Hidden while viewing a club. The holder is still added, but GONE takes no space.
        if (viewingClub) {
            bellHolder.setVisibility(View.GONE);
        }
        topBar.addView(bellHolder, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView refresh = control("↻", "club.network.refresh", false);
        refresh.setContentDescription("Actualizar red de uniones");
        refresh.setTextSize(21);
        refresh.setOnClickListener(v -> actions.submit("refresh", new JSONObject()));
        topBar.addView(refresh, new LinearLayout.LayoutParams(dp(44), dp(44)));
        content.addView(topBar);

        totals = row();
        totals.setTag("club.network.total");
        totals.setPadding(dp(13), 0, dp(14), dp(5));
        totalOnline = summaryCell("club.network.total.online");
        totalEarnings = earningsCell("club.network.total.earnings");
        totalActiveClubs = summaryCell("club.network.total.activeClubs");
        // Each cell needs its own params object. The second and third cells get a 6dp gap on their
        // left.
        LinearLayout.LayoutParams earningsParams = new LinearLayout.LayoutParams(0, -1, 1);
        earningsParams.leftMargin = dp(6);
        LinearLayout.LayoutParams activeClubsParams = new LinearLayout.LayoutParams(0, -1, 1);
        activeClubsParams.leftMargin = dp(6);
        totals.addView(totalOnline, new LinearLayout.LayoutParams(0, -1, 1));
        totals.addView(totalEarnings, earningsParams);
        totals.addView(totalActiveClubs, activeClubsParams);
        totalActiveClubs.setVisibility(View.GONE);
        // The totals row and its active-clubs cell both start hidden.
        totals.setVisibility(View.GONE);
        content.addView(totals, new LinearLayout.LayoutParams(-1, -2));

        ownerTotals = column();
        ownerTotals.setPadding(dp(13), 0, dp(14), dp(5));
        ownerPeriod = text("", 12, quiet, true);
        ownerPeriod.setTag("club.network.owner.period");
        ownerPeriod.setPadding(0, 0, 0, dp(4));
        heading(ownerPeriod);
        ownerTotals.addView(ownerPeriod, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout ownerEarnings = row();
        ownerCommission = earningsCell("club.network.owner.commission");
        ownerTotal = earningsCell("club.network.owner.total");
        ownerEarnings.addView(ownerCommission, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams ownerTotalParams = new LinearLayout.LayoutParams(0, -1, 1);
        ownerTotalParams.setMarginStart(dp(6));
        ownerEarnings.addView(ownerTotal, ownerTotalParams);
        ownerTotals.addView(ownerEarnings, new LinearLayout.LayoutParams(-1, -2));
        ownerTotals.setVisibility(View.GONE);
        content.addView(ownerTotals, new LinearLayout.LayoutParams(-1, -2));

        ClubPanel48.Palette networkPalette = new ClubPanel48.Palette(context, dark);
        earningsActions = row();
        earningsActions.setTag("club.network.actions");
        earningsActions.setGravity(Gravity.END);
        earningsActions.setPadding(dp(13), 0, dp(14), dp(5));
        historyButton = networkAction(networkPalette, "Historial", "club.network.earnings.history");
        historyButton.setOnClickListener(v -> openEarningsFromNav());
        historyButton.setVisibility(View.GONE);
        addNetworkAction(historyButton, 0.85f, false);
        sorteosAction = new FrameLayout(context);
        sorteosAction.setMinimumHeight(dp(54));
        sorteosReportButton = networkAction(networkPalette, "Jugadas de sorteos", "club.network.sorteos.open");
        sorteosReportButton.setOnClickListener(v -> actions.submit("sorteos-report", new JSONObject()));
        sorteosAction.addView(sorteosReportButton, new FrameLayout.LayoutParams(-1, -1));
        sorteosPendingBadge = text("", 10, Color.WHITE, true);
        sorteosPendingBadge.setTag("club.network.sorteos.pending");
        sorteosPendingBadge.setGravity(Gravity.CENTER);
        sorteosPendingBadge.setMinWidth(dp(16));
        sorteosPendingBadge.setPadding(dp(4), 0, dp(4), 0);
        sorteosPendingBadge.setIncludeFontPadding(false);
        sorteosPendingBadge.setSingleLine(true);
        sorteosPendingBadge.setBackground(surface(0xffa12b40, 0xff852639, 0xffb64456, 8));
        sorteosPendingBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        sorteosPendingBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams sorteosBadgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        sorteosBadgeParams.topMargin = dp(2);
        sorteosBadgeParams.setMarginEnd(dp(5));
        sorteosAction.addView(sorteosPendingBadge, sorteosBadgeParams);
        sorteosAction.setVisibility(View.GONE);
        addNetworkAction(sorteosAction, 1.17f, true);
        currencyRatesButton = networkAction(networkPalette, "Tipos de cambio",
                "club.network.currencyRates.open");
        currencyRatesButton.setOnClickListener(v -> actions.submit("currency-rates", new JSONObject()));
        currencyRatesButton.setVisibility(View.GONE);
        addNetworkAction(currencyRatesButton, 1.0f, true);
        manageTablesButton = networkAction(networkPalette, "Mesas de la Unión",
                "club.network.tables.open");
        manageTablesButton.setOnClickListener(v -> actions.submit("manage-tables", new JSONObject()));
        manageTablesButton.setVisibility(View.GONE);
        addNetworkAction(manageTablesButton, 1.12f, true);
        botsButton = networkAction(networkPalette, "Bots", "club.network.bots.open");
        botsButton.setVisibility(View.GONE);
        botsButton.setOnClickListener(v -> actions.submit("bots", new JSONObject()));
        addNetworkAction(botsButton, 0.78f, true);
        debtsButton = networkAction(networkPalette, "Deudas", "club.network.debts.open");
        debtsButton.setVisibility(View.GONE);
        debtsButton.setOnClickListener(v -> {
            // Submits only while the button is visible, so a click delivered after it was hidden
            // sends nothing.
            if (debtsButton.getVisibility() == View.VISIBLE) {
                actions.submit("club-debts", new JSONObject());
            }
        });
        addNetworkAction(debtsButton, 1.0f, true);
        affiliationsButton = networkAction(networkPalette, "Afiliaciones", "club.network.affiliations.open");
        affiliationsButton.setOnClickListener(v -> showAffiliations(!affiliationsOpen));
        affiliationsButton.setVisibility(View.GONE);
        addNetworkAction(affiliationsButton, 1.0f, true);
        earningsActions.setVisibility(View.GONE);
        // The action row is 460dp wide and right-aligned on wide screens, and full width
        // otherwise.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(wide ? dp(460) : -1, -2);
        actionParams.gravity = Gravity.END;
        content.addView(earningsActions, actionParams);
        rouletteSettingsButton = networkAction(networkPalette, "Ruleta", "club.network.roulette.open");
        rouletteSettingsButton.setContentDescription("Configuración e historial de Ruleta");
        rouletteSettingsButton.setOnClickListener(v -> actions.submit("roulette-settings", new JSONObject()));
        rouletteSettingsButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams rouletteParams = new LinearLayout.LayoutParams(dp(112), dp(54));
        rouletteParams.gravity = Gravity.END;
        rouletteParams.setMargins(0, 0, dp(14), dp(6));
        content.addView(rouletteSettingsButton, rouletteParams);

        scroll = new OverlayScrollView();
        // The scroll view is added with wrap-content height and does not stretch its child to fill
        // the viewport.
        scroll.setFillViewport(false);
        scroll.setTag("club.network.scroll");
        LinearLayout body = column();
        body.setPadding(dp(12), 0, dp(12), dp(20));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        columns.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        status = text("", 13, quiet, false);
        status.setTag("club.network.status");
        status.setVisibility(View.GONE);
        // A polite live region, so status changes are announced without interrupting speech
        // already in progress.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(8), dp(6), dp(8), dp(6));
        body.addView(status);

        // A row on tablets and a column otherwise. The gravity pushes the side column to the top
        // end.
        LinearLayout layout = tablet ? row() : column();
        layout.setGravity(Gravity.TOP | Gravity.END);
        body.addView(layout);

        diagram = new Diagram();
        viewport = new GraphViewport(diagram);
        FrameLayout graphCanvas = new FrameLayout(context);
        graphCanvas.setTag("club.network.graph");
        graphCanvas.addView(viewport, new FrameLayout.LayoutParams(-1, -1));
        TextView resetGraph = control("⤢", "club.network.zoom.reset", false);
        resetGraph.setTextSize(19);
        resetGraph.setContentDescription("Restablecer tamaño del diagrama");
        resetGraph.setOnClickListener(v -> viewport.reset());
        // INVISIBLE rather than GONE keeps its 44dp slot. The viewport is handed a reference to it
        // on the next line.
        resetGraph.setVisibility(View.INVISIBLE);
        viewport.resetControl = resetGraph;
        graphCanvas.addView(resetGraph,
                new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM | Gravity.END));
        // The graph canvas is added to the screen before the root, so it is drawn under the header
        // and side panels and fills the whole screen behind them.
        screen.addView(graphCanvas, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(-1, -1);
        screen.addView(root, rootParams);
        // Keeps the graph below the header and the reset control clear of the root padding.
        Runnable syncGraphControls = () -> {
            // The graph rests just below the header, at the root's top padding plus the header
            // column's bottom edge plus 8dp. For example, 24px padding, a header ending at 300px
            // and 8dp at 3x density (24px) give 348px.
            viewport.restingTop(root.getPaddingTop() + content.getBottom() + dp(8));
            FrameLayout.LayoutParams resetParams =
                    (FrameLayout.LayoutParams) resetGraph.getLayoutParams();
            int rightMargin = root.getPaddingRight() + dp(12);
            int bottomMargin = root.getPaddingBottom() + dp(12);
            // Margins are written only when they differ. setLayoutParams requests a new layout,
            // and this runs from layout-change listeners, so writing them every time would keep
            // setting off more layouts.
            if (resetParams.getMarginEnd() != rightMargin
                    || resetParams.bottomMargin != bottomMargin) {
                resetParams.setMarginEnd(rightMargin);
                resetParams.bottomMargin = bottomMargin;
                resetGraph.setLayoutParams(resetParams);
            }
        };
        View.OnLayoutChangeListener syncGraphControlsListener =
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        syncGraphControls.run();
        // A resize of any of these three views can move the values the sync reads, so each one
        // runs it again.
        screen.addOnLayoutChangeListener(syncGraphControlsListener);
        content.addOnLayoutChangeListener(syncGraphControlsListener);
        root.addOnLayoutChangeListener(syncGraphControlsListener);

        side = column();
        // On tablets the side column is a fixed 250dp with a 14dp gap. Otherwise it spans the full
        // width.
        LinearLayout.LayoutParams availableSpaceParams = new LinearLayout.LayoutParams(tablet ? dp(250) : -1, -2);
        if (tablet) {
            availableSpaceParams.leftMargin = dp(14);
        }
        layout.addView(side, availableSpaceParams);

        playerPanel = panel();
        playerPanel.setTag("club.network.players");
        LinearLayout playerHeader = row();
        playerHeader.setGravity(Gravity.CENTER_VERTICAL);
        playerTitle = text("", 18, ink, true);
        heading(playerTitle);
        playerHeader.addView(playerTitle, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = control("×", "club.network.players.close", false);
        close.setTextSize(23);
        close.setContentDescription("Cerrar detalles del club");
        close.setOnClickListener(v -> clearPlayers());
        playerHeader.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        playerPanel.addView(playerHeader);

        branchIncome = text("", 13, accent, false);
        branchIncome.setTag("club.network.branch.income");
        branchIncome.setFocusable(true);
        branchIncome.setMinimumHeight(dp(40));
        branchIncome.setGravity(Gravity.CENTER_VERTICAL);
        branchIncome.setOnClickListener(v -> toggleEarnings());
        playerPanel.addView(branchIncome);
        bankBalance = text("", 13, quiet, false);
        bankBalance.setTag("club.network.bank.balance");
        playerPanel.addView(bankBalance);
        ClubPanel48.Palette bankPalette = new ClubPanel48.Palette(context, dark);
        bankButtons = row();
        bankButtons.setPadding(0, dp(5), 0, dp(5));
        depositButton = bankPalette.button("Recargar fichas", null, false, false);
        depositButton.setTag("club.network.bank.deposit");
        withdrawButton = bankPalette.button("Retirar fichas", null, false, true);
        withdrawButton.setTag("club.network.bank.withdraw");
        // 2dp margins on each side of both buttons leave 4dp between them. Each button gets its
        // own params object.
        for (Button button : new Button[] {depositButton, withdrawButton}) {
            LinearLayout.LayoutParams bankButtonParams = new LinearLayout.LayoutParams(0, -2, 1);
            bankButtonParams.setMargins(dp(2), 0, dp(2), 0);
            bankButtons.addView(button, bankButtonParams);
        }
        depositButton.setOnClickListener(v -> openBank("deposit"));
        withdrawButton.setOnClickListener(v -> openBank("withdraw"));
        playerPanel.addView(bankButtons);
        playerStatus = text("", 13, quiet, false);
        playerStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        playerPanel.addView(playerStatus);

        playerList = new ListView(context);
        playerList.setTag("club.network.players.list");
        playerList.setNestedScrollingEnabled(true);
        playerList.setItemsCanFocus(true);
        playerList.setDivider(null);
        playerList.setSelector(android.R.color.transparent);
        playerAdapter = new PlayerAdapter();
        playerList.setAdapter(playerAdapter);
        // A row opens a player only when canOpenPlayer() allows it. Otherwise the tap toggles the
        // earnings view, as the branch income line does.
        playerList.setOnItemClickListener((parent, view, position, id) -> {
            if (canOpenPlayer()) {
                openPlayer(playerAdapter.getItem(position));
            } else {
                toggleEarnings();
            }
        });
        playerPanel.addView(playerList, new LinearLayout.LayoutParams(-1, 0));
        addPanel(side, playerPanel);
        playerPanel.setVisibility(View.GONE);

        activityPanel = panel();
        activityPanel.setTag("club.network.activity");
        activityTitle = text("Datos del club", 18, ink, true);
        heading(activityTitle);
        LinearLayout activityHeader = row();
        activityHeader.setGravity(Gravity.CENTER_VERTICAL);
        activityHeader.addView(activityTitle, new LinearLayout.LayoutParams(0, -2, 1));
        TextView activityClose = control("×", "club.network.activity.close", false);
        activityClose.setContentDescription("Cerrar datos del club");
        activityClose.setOnClickListener(v -> showClubDetails(false));
        activityHeader.addView(activityClose, new LinearLayout.LayoutParams(dp(44), dp(44)));
        activityPanel.addView(activityHeader);
        details = column();
        activityPanel.addView(details, new LinearLayout.LayoutParams(-1, -2));
        addPanel(side, activityPanel);

        affiliatePanel = panel();
        affiliatePanel.setTag("club.network.affiliations");
        LinearLayout affiliateHeader = row();
        TextView affiliateTitle = text("Afiliaciones", 18, ink, true);
        heading(affiliateTitle);
        affiliateHeader.addView(affiliateTitle, new LinearLayout.LayoutParams(0, -2, 1));
        TextView affiliateClose = control("×", "club.network.affiliations.close", false);
        affiliateClose.setContentDescription("Cerrar afiliaciones");
        affiliateClose.setOnClickListener(v -> showAffiliations(false));
        affiliateHeader.addView(affiliateClose, new LinearLayout.LayoutParams(dp(44), dp(44)));
        affiliatePanel.addView(affiliateHeader);
        inviteForm = column();
        TextView inviteHint = text("ID del club que quieres invitar", 13, quiet, false);
        inviteHint.setPadding(0, dp(9), 0, dp(4));
        inviteForm.addView(inviteHint);
        LinearLayout inviteControls = row();
        inviteControls.setGravity(Gravity.CENTER_VERTICAL);
        inviteId = new EditText(context);
        inviteId.setTag("club.network.invite.id");
        inviteId.setContentDescription("ID de seis cifras del club");
        inviteId.setHint("6 cifras");
        inviteId.setHintTextColor(quiet);
        inviteId.setTextColor(ink);
        inviteId.setTextSize(15);
        inviteId.setSingleLine(true);
        inviteId.setInputType(InputType.TYPE_CLASS_NUMBER);
        inviteId.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Caps the ID at six characters, and the number input type keeps the keyboard to digits.
        // Shorter IDs still reach invite(), because no minimum is checked here.
        inviteId.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        inviteId.setPadding(dp(10), 0, dp(8), 0);
        inviteId.setBackground(surface(panelBottom, panelBottom, edge, 10));
        // Only the send action triggers an invite. Other actions return false so they get default
        // handling.
        inviteId.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEND) {
                return false;
            }
            invite();
            return true;
        });
        inviteControls.addView(inviteId, new LinearLayout.LayoutParams(0, dp(44), 1));
        inviteButton = control("Invitar", "club.network.invite", true);
        inviteButton.setOnClickListener(v -> invite());
        LinearLayout.LayoutParams inviteButtonParams = new LinearLayout.LayoutParams(-2, dp(44));
        inviteButtonParams.leftMargin = dp(7);
        inviteControls.addView(inviteButton, inviteButtonParams);
        inviteForm.addView(inviteControls);
        affiliatePanel.addView(inviteForm, new LinearLayout.LayoutParams(-1, -2));
        // The invite form starts hidden inside the affiliations panel.
        inviteForm.setVisibility(View.GONE);
        invitations = column();
        affiliatePanel.addView(invitations, new LinearLayout.LayoutParams(-1, -2));
        addPanel(side, affiliatePanel);

        // The starting visibility is applied only after every view and panel above has been
        // created.
        showSide(false, false);
        loading();
    }
}
