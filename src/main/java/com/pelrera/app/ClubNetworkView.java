/*
 * Builds and runs the club network screen. It draws a pannable, zoomable tree of clubs with a
 * header of totals and a row of network actions. Side panels show a selected club's players and
 * bank buttons, the club's data, and affiliation invitations, and dialogs handle bank transfers,
 * commission splits and notices. The host feeds data in through bind, bindPlayers, noticeRead,
 * bankResult and similar calls, and every user action goes out through ActionHandler.submit as an
 * action name plus a JSON payload. Shared fields such as model, selectedClub, generalEarnings,
 * principalScope, busy and the Diagram's clubs map tie the parts together, so bind must run before
 * selections or dialogs can act.
 */
package com.pelrera.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkView {
  /**
   * Single outlet for every user action. Each call carries an action name such as "players",
   * "bank-transfer", "invite" or "commission" and its JSON payload. "players" is sent with a null
   * payload when a selection is cleared or the club's players cannot be read.
   */
  interface ActionHandler { void submit(String action, JSONObject payload); }
  /**
   * Asynchronous lookup of the debt breakdown for a withdrawal amount. onBankQuote calls it with
   * the target club, the expected debtor and the typed chips, then reads either the quote model or
   * the error from the callback.
   */
  interface BankDebtQuoteReader {
    void read(String clubId, String debtorUserId, long amount, NativeApi.Callback callback);
  }

  private static final int COMMISSION_LEVELS = 4;
  private static final int FULL_PERCENT = 10000;
  private static final int ACCESSIBILITY_VIEW_CLUB = 16973584;

  private final Activity activity;
  private final boolean dark;
  /**
   * True when this screen shows another club's network opened from a parent view. In that case the
   * bell is hidden, bank payloads are ignored, invitations are not read, and every principal-only
   * action button stays hidden.
   */
  private final boolean viewingClub;
  private final ActionHandler actions;
  private final BankDebtQuoteReader bankDebtReader;
  /**
   * Set for layouts at least 900dp wide. The side column then always stays visible beside the
   * diagram instead of collapsing when no panel is open, and scrollTo skips the club data panel.
   */
  private final boolean split;
  /**
   * Diagram width in pixels: the screen width less 24dp. Diagram.onMeasure uses it only to squeeze
   * exactly two leaves onto screens between 252dp and 370dp wide.
   */
  private final int graphWidth;
  private final AppPalette palette;
  private final int ink, quiet, accent, edge, green, panelTop, panelBottom;
  private final FrameLayout screen;
  private final TextView title, clubDetailsButton, status;
  private final ImageButton noticeBell;
  private final TextView noticeCount;
  private final LinearLayout totals;
  private final TextView totalOnline, totalEarnings, totalActiveClubs;
  private final LinearLayout details, playerPanel, activityPanel, bankButtons, affiliatePanel, inviteForm, invitations;
  private final ScrollView scroll;
  private final Diagram diagram;
  private final GraphViewport viewport;
  private final LinearLayout side;
  private final FrameLayout sorteosAction;
  private final Button sorteosReportButton;
  private final TextView playerTitle, branchIncome, bankBalance, playerStatus, activityTitle, ownerPeriod,
    ownerCommission, ownerTotal, sorteosPendingBadge;
  private final ClubNetworkEarningsPanel earningsPanel;
  private final ListView playerList;
  private final PlayerAdapter playerAdapter;
  private final LinearLayout ownerTotals;
  private final LinearLayout earningsActions;
  private final Button depositButton;
  private final Button withdrawButton;
  private final Button affiliationsButton;
  private final Button historyButton;
  private final Button rouletteSettingsButton;
  private final Button manageTablesButton;
  private final Button currencyRatesButton;
  private final Button debtsButton;
  private final Button botsButton;
  private final EditText inviteId;
  private final TextView inviteButton;
  /**
   * model is the last network payload that bind accepted. bank is that payload's bankTransfers
   * object, kept only when its maxAmount passes TableManagementPolicy.integer with a floor of 1;
   * otherwise bank is null and availableBankActions returns nothing.
   */
  private JSONObject model, bank;
  private boolean affiliationsOpen, canViewClubs;
  private boolean affiliationsAvailable;
  private int actionableInvitations;
  /**
   * Scroll offset of the overlay, saved when a club is selected. On narrow layouts clearPlayers
   * scrolls back to it after the player panel closes.
   */
  private int treeScrollY;
  /**
   * generalEarnings switches every earnings figure between today and accumulated.
   * ownerEarningsScope is true for non-principal roots whose ownEarnings has valid ownClub and
   * total values with ownClub ≤ total. commissionSetup marks a commission policy that is editable
   * but not yet active.
   */
  private boolean generalEarnings, ownerEarningsScope, commissionSetup;
  /**
   * Nav rail links built only on wide screens; both stay null otherwise. Several visibility rules
   * test for null here to decide between showing a rail link and showing a button in the action
   * row.
   */
  private View activityLink, affiliationLink;
  private boolean principalScope, canTraceEarnings;
  private boolean playerWalletAvailable;
  private boolean busy;
  /**
   * rootKey, activityKey and invitationsKey fingerprint the last rendered input, so bind rebuilds
   * the tree, the club data or the invitations only when their source changes. tappedClub and
   * firstTapAt track a pending single tap.
   */
  private String ownId = "", rootKey = "", activityKey = "", invitationsKey = "",
    selectedClub = "", viewerActor = "";
  /**
   * Owner and club captured when the bank dialog offered the record-debt choice.
   * refreshBankDebtOffer compares them against the current tree, and the submit handler does the
   * same.
   */
  private String bankDebtOwner = "", bankDebtTarget = "";
  private long firstTapAt;
  private boolean clubDetailsOpen;
  private boolean clubDetailsAvailable;
  private ClubPanel noticesDialog;
  private LinearLayout noticeRows;
  private int unifiedNoticeCount;
  private boolean unifiedNotifications;
  private AlertDialog bankDialog;
  private CheckBox bankDebt;
  /**
   * bankDebtInitiallyEligible holds debt eligibility at the moment the dialog opened.
   * bankDebtStale latches true once that eligibility is lost and stays true until the dialog
   * closes, so a lapse cannot be undone by a later refresh.
   */
  private boolean bankDebtInitiallyEligible;
  private boolean bankDebtStale;
  private TextView bankStatus;
  private Button bankSubmit;
  /**
   * Count of unread bank notices reported by the server. noticeRead lowers it by one per
   * acknowledged read and never lets it go below zero.
   */
  private long bankUnread;
  /**
   * Callbacks installed by the open bank dialog and set back to null on dismiss. setBusy runs
   * paintBankSubmit to refresh the submit button, and bankResult runs recheckBankWithdrawal after
   * a revision conflict to request a fresh debt preview.
   */
  private Runnable paintBankSubmit;
  private Runnable recheckBankWithdrawal;
  private AlertDialog commissionDialog;
  private TextView commissionStatus;
  private Button commissionSubmit;
  /**
   * Invitation decision buttons from the latest render. setBusy enables or disables them all
   * together, and renderInvitations clears the list before it redraws.
   */
  private final ArrayList<View> decisions = new ArrayList<>();
  private final NumberFormat numbers = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-ES"));
  /**
   * Bank movement notices keyed by id, kept in server order and limited to those that involve the
   * own club. Entries are changed in place when a read is acknowledged or a bank result arrives,
   * so later paints show the new state.
   */
  private final Map<String, JSONObject> bankNotices = new LinkedHashMap<>();
  /**
   * Maps a notice id to the version whose read request is in flight. seeNotices will not resend
   * that version, and noticeRead removes the entry once that exact version is answered.
   */
  private final Map<String, Long> noticesReading = new HashMap<>();
  /**
   * Main-thread handler shared by the double-tap timer, the 250 ms notice-seen delay and the 200
   * ms debt preview delay. Each is cancelled through its own Runnable, so the timers never clear
   * one another.
   */
  private final Handler noticeClock = new Handler(Looper.getMainLooper());
  private final Runnable markVisibleNotices = this::seeNotices;
  private final Runnable confirmClubTap = this::openPlayerSelection;
  private String pendingBankRequest = "";
  private String tappedClub = "";

    /**
     * Builds the whole view tree once; later calls only change text, visibility and listeners. A
     * width of 740dp adds the nav rail and hides the back arrow, and 900dp places the side column
     * beside the diagram. The graph fills the screen behind the header and panels. The constructor
     * ends with every panel closed and a loading status.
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
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
        boolean wide = screenWidthDp >= 740;
        boolean tablet = screenWidthDp >= 900;
        split = tablet;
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
            // Keeps the RGB of the palette's blue tile and replaces its alpha with a translucent
            // value chosen by theme, so the rail tints the backdrop instead of covering it.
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
            // The graph container carries the "club.network.graph" tag, which scrollTo treats as a
            // request to scroll the overlay back to the top.
            nav.addView(navLink("Red de uniones", "groups",
                    () -> scrollTo(screen.findViewWithTag("club.network.graph"))));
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
        noticeBell.setImageDrawable(new HomeGlyph("bell", palette.copper, dp(20)));
        noticeBell.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Borrows the ripple background from a throwaway control so the bell matches the other
        // header buttons without duplicating their drawable setup.
        noticeBell.setBackground(control("", null, false).getBackground());
        noticeBell.setPadding(dp(12), dp(12), dp(12), dp(12));
        noticeBell.setOnClickListener(v -> openNotices());
        bellHolder.addView(noticeBell, new FrameLayout.LayoutParams(-1, -1));
        noticeCount = text("", 9, panelBottom, true);
        noticeCount.setTag("club.network.notifications.count");
        noticeCount.setGravity(Gravity.CENTER);
        noticeCount.setTextColor(Color.WHITE);
        noticeCount.setBackground(surface(0xffbf414b, 0xff9f2d40, 0xffd7626b, 8));
        noticeCount.setVisibility(View.GONE);
        noticeCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(dp(19), dp(15), Gravity.TOP | Gravity.END);
        countParams.setMargins(0, dp(2), dp(1), 0);
        bellHolder.addView(noticeCount, countParams);
        // The bell is hidden when viewing another club; useUnifiedNotifications makes its holder
        // visible again when the host takes over notices.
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

        // Union summary row. bindTotals shows it only when onlineCount and earnings are both
        // valid, and adds the active clubs cell only for principal totals.
        totals = row();
        totals.setTag("club.network.total");
        totals.setPadding(dp(13), 0, dp(14), dp(5));
        totalOnline = summaryCell("club.network.total.online");
        totalEarnings = earningsCell("club.network.total.earnings");
        totalActiveClubs = summaryCell("club.network.total.activeClubs");
        LinearLayout.LayoutParams earningsParams = new LinearLayout.LayoutParams(0, -1, 1);
        earningsParams.leftMargin = dp(6);
        LinearLayout.LayoutParams activeClubsParams = new LinearLayout.LayoutParams(0, -1, 1);
        activeClubsParams.leftMargin = dp(6);
        totals.addView(totalOnline, new LinearLayout.LayoutParams(0, -1, 1));
        totals.addView(totalEarnings, earningsParams);
        totals.addView(totalActiveClubs, activeClubsParams);
        totalActiveClubs.setVisibility(View.GONE);
        totals.setVisibility(View.GONE);
        content.addView(totals, new LinearLayout.LayoutParams(-1, -2));

        // Owner commission block for non-principal roots: a period heading over the own-club
        // commission and the club total. bindOwnerTotals fills it.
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

        ClubPanel.Palette networkPalette = new ClubPanel.Palette(context, dark);
        // Row of weighted action buttons. Each button starts hidden; the set*Available methods and
        // updateEarningsActions decide which appear and whether the row itself is shown.
        earningsActions = row();
        earningsActions.setTag("club.network.actions");
        earningsActions.setGravity(Gravity.END);
        earningsActions.setPadding(dp(13), 0, dp(14), dp(5));
        historyButton = networkAction(networkPalette, "Historial", "club.network.earnings.history");
        historyButton.setOnClickListener(v -> openEarningsFromNav());
        historyButton.setVisibility(View.GONE);
        addNetworkAction(historyButton, 0.85f, false);
        // Frame that overlays the pending-plays badge on the top-end corner of the sorteos button;
        // updateSorteosPending shifts the label down when the badge shows.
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
        // Checks visibility again at click time, so a click delivered just after availability was
        // withdrawn sends nothing.
        debtsButton.setOnClickListener(v -> {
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
        // On wide screens the action row is fixed at 460dp and right-aligned under the header;
        // otherwise it spans the full width.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(wide ? dp(460) : -1, -2);
        actionParams.gravity = Gravity.END;
        content.addView(earningsActions, actionParams);
        // The roulette button sits on its own line under the action row, so updateEarningsActions
        // never counts it when deciding whether the row shows.
        rouletteSettingsButton = networkAction(networkPalette, "Ruleta", "club.network.roulette.open");
        rouletteSettingsButton.setContentDescription("Configuración e historial de Ruleta");
        rouletteSettingsButton.setOnClickListener(v -> actions.submit("roulette-settings", new JSONObject()));
        rouletteSettingsButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams rouletteParams = new LinearLayout.LayoutParams(dp(112), dp(54));
        rouletteParams.gravity = Gravity.END;
        rouletteParams.setMargins(0, 0, dp(14), dp(6));
        content.addView(rouletteSettingsButton, rouletteParams);

        // Overlay scroll view drawn above the graph. It only takes gestures that start on a
        // visible panel or the status line, so pans and pinches elsewhere reach the diagram below.
        scroll = new OverlayScrollView();
        scroll.setFillViewport(false);
        scroll.setTag("club.network.scroll");
        LinearLayout body = column();
        body.setPadding(dp(12), 0, dp(12), dp(20));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        columns.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        status = text("", 13, quiet, false);
        status.setTag("club.network.status");
        status.setVisibility(View.GONE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(8), dp(6), dp(8), dp(6));
        body.addView(status);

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
        // INVISIBLE rather than GONE keeps its layout slot; GraphViewport.applyTransform shows it
        // whenever the diagram is zoomed or moved away from its resting spot.
        resetGraph.setVisibility(View.INVISIBLE);
        viewport.resetControl = resetGraph;
        graphCanvas.addView(resetGraph,
                new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM | Gravity.END));
        // The graph is added first and root second, so the header and panels draw on top of the
        // diagram; restingTop later moves the tree below the header.
        screen.addView(graphCanvas, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(-1, -1);
        screen.addView(root, rootParams);
        // Keeps the graph below the header and the reset control clear of the root padding.
        Runnable syncGraphControls = () -> {
            // Example at density 1: root padding top 24 and a header bottom of 180 give a resting
            // top of 24 + 180 + 8 = 212; restingTop then clamps it to the viewport height less
            // 44dp.
            viewport.restingTop(root.getPaddingTop() + content.getBottom() + dp(8));
            FrameLayout.LayoutParams resetParams =
                    (FrameLayout.LayoutParams) resetGraph.getLayoutParams();
            int rightMargin = root.getPaddingRight() + dp(12);
            int bottomMargin = root.getPaddingBottom() + dp(12);
            // Params are written only when a margin differs, because setLayoutParams requests a
            // new layout and this runs from layout-change listeners; writing every time would keep
            // layout running.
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
        // Any of the three can move the header bottom or the padding, so each one reruns the sync.
        screen.addOnLayoutChangeListener(syncGraphControlsListener);
        content.addOnLayoutChangeListener(syncGraphControlsListener);
        root.addOnLayoutChangeListener(syncGraphControlsListener);

        side = column();
        // On tablets the side column is a fixed 250dp with a 14dp gap from the diagram area; on
        // phones it takes the full width under it.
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
        ClubPanel.Palette bankPalette = new ClubPanel.Palette(context, dark);
        bankButtons = row();
        bankButtons.setPadding(0, dp(5), 0, dp(5));
        depositButton = bankPalette.button("Recargar fichas", null, false, false);
        depositButton.setTag("club.network.bank.deposit");
        withdrawButton = bankPalette.button("Retirar fichas", null, false, true);
        withdrawButton.setTag("club.network.bank.withdraw");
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
        // Opens the player's details when tracing or the wallet is available; otherwise a click
        // toggles today/general earnings. The adapter's isEnabled already blocks clicks on rows
        // that have neither.
        playerList.setOnItemClickListener((parent, view, position, id) -> {
            if (canOpenPlayer()) {
                openPlayer(playerAdapter.getItem(position));
            } else {
                toggleEarnings();
            }
        });
        // Height starts at 0; bindPlayers sets it to 49dp per row, capped at six rows, so the list
        // scrolls inside the panel.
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
        // Six characters at most, matching the six-digit check in invite.
        inviteId.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        inviteId.setPadding(dp(10), 0, dp(8), 0);
        inviteId.setBackground(surface(panelBottom, panelBottom, edge, 10));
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
        inviteForm.setVisibility(View.GONE);
        invitations = column();
        affiliatePanel.addView(invitations, new LinearLayout.LayoutParams(-1, -2));
        addPanel(side, affiliatePanel);

        // Starts with every side panel closed; loading then shows the status line because no model
        // has arrived yet.
        showSide(false, false);
        loading();
    }

    /**
     * One club in the tree. clubId, title, kind and subtitle are fixed when parse builds it;
     * parse, place and Diagram.bind fill the other fields. depth is 0 for the root. x is the
     * horizontal position in leaf units, with leaf i at i + 0.5.
     */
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
        /**
         * Set only when parse sees a depth above 0, a UUID id, a view of the own network, and
         * either deposit true or withdraw equal to "direct" or "approval".
         */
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
         * A card responds to taps only when there is something to show: readable players, bank
         * buttons, an earnings figure or a transfer balance.
         */
        boolean selectable() {
            return canReadPlayers || bankActions != null || todayEarnings != null || generalEarnings != null
                    || transferBalance != null;
        }
    }
    View view() {
        return screen;
    }

    /**
     * Shows the loading text only before the first model, so a later refresh does not blank a
     * screen that already has data.
     */
    void loading() {
        if (model == null) setStatus("Cargando la red…");
    }

    /**
     * Always clears busy first. An open commission dialog gets the message so a failed save is
     * shown where it was made; otherwise the screen status shows it. An empty message is replaced
     * with a generic retry text.
     */
    void error(String message) {
        setBusy(false);
        String text = TextUtils.isEmpty(message) ? "No se pudo consultar la red. Vuelve a intentar." : message;
        if (commissionStatus != null) {
            commissionStatus.setText(text);
        } else {
            setStatus(text);
        }
    }

    /**
     * Turns every submit path on or off together, then repaints the parts that read busy: the bank
     * dialog's submit and amount field, the debt checkbox, and the notice rows' retry and decision
     * buttons.
     */
    void setBusy(boolean value) {
        busy = value;
        inviteButton.setEnabled(!value);
        if (commissionSubmit != null) commissionSubmit.setEnabled(!value);
        for (View decision : decisions) decision.setEnabled(!value);
        depositButton.setEnabled(!value);
        withdrawButton.setEnabled(!value);
        if (paintBankSubmit != null) paintBankSubmit.run();
        refreshBankDebtOffer();
        paintNotices();
    }

    /**
     * The host's availability alone is not enough: the root must be principal and the screen must
     * show the own network. principalScope comes from bind, so these calls are meaningful only
     * after a model is bound.
     */
    void setTableManagementAvailable(boolean available) {
        manageTablesButton.setVisibility(principalScope && !viewingClub && available ? View.VISIBLE : View.GONE);
        updateEarningsActions();
    }

    /**
     * No call to updateEarningsActions here, because the roulette button lives outside the action
     * row.
     */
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

    /**
     * The badge count depends on the button being visible, so it is recomputed before the row
     * visibility.
     */
    void setSorteosReportAvailable(boolean available) {
        sorteosAction.setVisibility(principalScope && !viewingClub && available
                ? View.VISIBLE : View.GONE);
        updateSorteosPending();
        updateEarningsActions();
    }

    /**
     * Sets both the TextView minimum and the View minimum height, because each keeps its own value
     * and measuring uses the larger of the two.
     */
    private Button networkAction(ClubPanel.Palette palette, String label, String tag) {
        Button action = palette.button(label, null, false, false);
        action.setTag(tag);
        action.setTextSize(13);
        action.setPadding(dp(4), dp(4), dp(4), dp(4));
        action.setMinHeight(dp(54));
        action.setMinimumHeight(dp(54));
        return action;
    }

    /**
     * Weights share the row width in proportion, so 1.17 for sorteos against 0.78 for bots gives
     * the longer label more room; separated buttons get a 6dp start gap.
     */
    private void addNetworkAction(View action, float weight, boolean separated) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        if (separated) parameters.setMarginStart(dp(6));
        earningsActions.addView(action, parameters);
    }

    /**
     * The count is read only while the sorteos button is visible. Example: a count of 3 shows the
     * badge "3", adds 15dp of top padding so the label clears it, and sets a description ending in
     * "3 jugadas pendientes"; a count of 1 uses the singular; 0 or a missing count hides the
     * badge.
     */
    private void updateSorteosPending() {
        Long pending = sorteosAction.getVisibility() == View.VISIBLE
                ? nonnegative(model, "sorteosPendingCount")
                : null;
        boolean show = pending != null && pending > 0;
        String value = show ? numbers.format(pending) : "";
        if (!value.contentEquals(sorteosPendingBadge.getText())) sorteosPendingBadge.setText(value);
        sorteosPendingBadge.setVisibility(show ? View.VISIBLE : View.GONE);
        sorteosReportButton.setPadding(dp(4), dp(show ? 15 : 4), dp(4), dp(4));
        sorteosReportButton.setContentDescription(show
                ? "Jugadas de sorteos, " + value + (pending == 1 ? " jugada pendiente" : " jugadas pendientes")
                : null);
    }

    /**
     * Decides where history lives. It is available when union totals show or owner earnings apply.
     * Without a nav rail it is always a row button. With a rail it joins the row only when some
     * other action makes the row visible, and otherwise stays as the rail link. The row shows if
     * history or any action is visible.
     */
    private void updateEarningsActions() {
        boolean historyAvailable = totals.getVisibility() == View.VISIBLE || ownerEarningsScope;
        boolean actionsAvailable = sorteosAction.getVisibility() == View.VISIBLE
                || currencyRatesButton.getVisibility() == View.VISIBLE
                || manageTablesButton.getVisibility() == View.VISIBLE
                || affiliationsButton.getVisibility() == View.VISIBLE
                || debtsButton.getVisibility() == View.VISIBLE
                || botsButton.getVisibility() == View.VISIBLE;
        boolean history = historyAvailable && (activityLink == null || actionsAvailable);
        historyButton.setVisibility(history ? View.VISIBLE : View.GONE);
        if (activityLink != null) activityLink.setVisibility(historyAvailable && !history
                ? View.VISIBLE : View.GONE);
        earningsActions.setVisibility(history || actionsAvailable ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks today's or the general figure according to the current toggle; either may be null, and
     * the null passes through to the display.
     */
    private BigDecimal periodAmount(BigDecimal today, BigDecimal general) {
        return generalEarnings ? general : today;
    }

    /**
     * Reads key and, when present and not JSON null, key + "Exact", and hands both to
     * ClubNetworkEarningsPanel.exactAmount. A null payload gives null.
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

    /**
     * Only principal or owner-earnings views have periods to toggle. After flipping the flag it
     * repaints every place that shows a period amount: union totals, owner totals, diagram cards,
     * the selected club's income line and the visible player rows.
     */
    private void toggleEarnings() {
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

    /**
     * Hidden and blanked outside owner scope. Inside it, the heading switches between accumulated
     * and today's commissions, and both cells read the matching today/general pair.
     */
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
        // Both cells fall back to dashes together when either figure is missing or the commission
        // exceeds the total, so the pair never shows contradicting numbers.
        if (commission == null || total == null || commission.compareTo(total) > 0) {
            commission = null;
            total = null;
        }
        String scope = viewingClub ? "Comisión del club" : "Comisión de mi club";
        // Example: "Comisión de mi club" in today mode gets the description "Comisión de mi club,
        // comisiones de hoy, Ver ganancia general".
        String suffix = ", " + period.toLowerCase(Locale.ROOT) + ", " + otherPeriod();
        summaryAmount(ownerCommission, scope, scope + suffix, commission);
        summaryAmount(ownerTotal, "Total", "Total que corresponde al club" + suffix, total);
    }

    /**
     * Re-runs bind to reformat amounts. bind rebuilds the diagram only when its fingerprint
     * changes, and a currency switch leaves that unchanged, so card earnings are repainted
     * separately.
     */
    void currencyChanged() {
        if (model != null) {
            bind(model);
            diagram.paintEarnings();
        }
        playerAdapter.paintCurrency();
        earningsPanel.refresh();
    }

    /**
     * Main entry for network data. It derives the scope flags, fingerprints the tree inputs to
     * skip unchanged rebuilds, resets selection when the root club changes, then refreshes the
     * bank, diagram, totals, side panels, invitations and notices in that order. A payload without
     * a root id is rejected through error and leaves the previous state in place.
     */
    void bind(JSONObject newModel) {
        JSONObject root = newModel == null ? null : newModel.optJSONObject("root");
        if (root == null || root.optString("id").isEmpty()) {
            error("No se recibió la estructura de la red.");
            return;
        }
        principalScope = "principal".equals(root.optString("kind"));
        canViewClubs = Boolean.TRUE.equals(newModel.opt("canViewClubs"));
        JSONObject ownEarnings = principalScope ? null : newModel.optJSONObject("ownEarnings");
        // Owner scope needs both figures to pass the integer check and the own-club part not to
        // exceed the total; otherwise the owner block and the own-club player earnings stay off.
        ownerEarningsScope = ownEarnings != null && TableManagementPolicy.integer(ownEarnings.opt("total"), 0L)
                && TableManagementPolicy.integer(ownEarnings.opt("ownClub"), 0L)
                && ownEarnings.optLong("ownClub") <= ownEarnings.optLong("total");
        // Union totals are read only for a principal root on the own network; otherwise they stay
        // null and the root card's earnings come from ownEarnings.
        JSONObject union = principalScope && !viewingClub ? newModel.optJSONObject("unionTotals") : null;
        Long knownChips = union != null && TableManagementPolicy.integer(union.opt("totalChips"), 0L)
                ? union.optLong("totalChips")
                : null;
        String rootId = root.optString("id");
        JSONObject commissionPolicy = principalScope && !viewingClub
                ? newModel.optJSONObject("commissionPolicy") : null;
        // Setup mode requires editable to be exactly true and active exactly false; any other
        // value, including a missing one, keeps the setup hint out of the notices.
        commissionSetup = commissionPolicy != null
                && Boolean.TRUE.equals(commissionPolicy.opt("editable"))
                && Boolean.FALSE.equals(commissionPolicy.opt("active"));
        JSONObject branchEarnings = principalScope || ownerEarningsScope
                ? newModel.optJSONObject("branchEarnings") : null;
        // Earnings rows for a different club than the root are dropped, so a mismatched payload
        // cannot paint figures onto the wrong tree.
        if (branchEarnings != null && !rootId.equals(branchEarnings.optString("clubId"))) {
            branchEarnings = null;
        }
        BigDecimal branchToday = union != null
                ? earningsAmount(union, "todayEarnings")
                : earningsAmount(ownEarnings, "todayOwnClub");
        BigDecimal branchGeneral = union != null
                ? earningsAmount(union, "earnings")
                : earningsAmount(ownEarnings, "ownClub");
        // Fingerprint of everything Diagram.bind reads. When it is unchanged the cards keep their
        // state and only the chip total, totals and selection are repainted.
        String childrenKey = root.toString() + "|" + commissionPolicy + "|" + branchEarnings
                + "|" + branchToday + "|" + branchGeneral + "|" + ownerEarningsScope
                + "|" + canViewClubs;
        // A new root club closes the data panel, drops the selection and recentres the graph,
        // because the old selection and zoom belong to a different tree.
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
        // The bank payload is bound before the tree and the selected card are repainted, because
        // availableBankActions in paintNode reads the bank field.
        bindBank(viewingClub ? null : newModel.optJSONObject("bankTransfers"));
        if (!rootKey.equals(childrenKey)) {
            rootKey = childrenKey;
            diagram.bind(root, commissionPolicy, branchEarnings,
                    branchToday, branchGeneral);
            Node selected = diagram.clubs.get(selectedClub);
            // A selection is kept across rebinds only while its club still exists and still has
            // something to show.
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
        actionableInvitations = 0;
        // Counts invitations that need the user's accept or approve, for the bell badge and the
        // affiliation shortcut in the notices panel.
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject invitation = invitations.optJSONObject(i);
            if (invitation != null && (invitation.optBoolean("canAccept")
                    || invitation.optBoolean("canApprove"))) actionableInvitations++;
        }
        boolean invite = !principalScope && !viewingClub && newModel.optBoolean("canInvite");
        // The club data panel is offered only when viewing another club with owner earnings in
        // scope.
        boolean clientData = viewingClub && ownerEarningsScope;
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
        // Clears the loading or error text now that a model is bound; updateOverlayVisibility may
        // then hide the overlay.
        setStatus("");
    }

    /**
     * Shown only when onlineCount and earnings are both valid. principalTotals selects the
     * "Conectados" label and adds the active clubs cell counted from the diagram; otherwise the
     * first cell reads "Usuarios activos" and the third cell is hidden and blanked.
     */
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
        if (!visible || !principalTotals) {
            totalActiveClubs.setText("");
            totalActiveClubs.setContentDescription(null);
        }
    }

    /**
     * Returns the long at key when TableManagementPolicy.integer accepts it with a floor of 0,
     * else null; a null object also gives null.
     */
    private static Long nonnegative(JSONObject values, String key) {
        return values != null && TableManagementPolicy.integer(values.opt(key), 0L)
                ? values.optLong(key) : null;
    }

    /**
     * A club can be opened as its own network only when the model allows it, the club is in the
     * tree below the root, and its id is a UUID.
     */
    boolean canViewClub(String clubId) {
        Node node = diagram.clubs.get(clubId);
        return canViewClubs && node != null && node.depth > 0
                && ClubProfilePolicy.uuid(clubId);
    }

    /**
     * Cancels the pending single-tap timer and forgets the tapped club, so a late timer cannot
     * select players.
     */
    private void cancelClubTap() {
        noticeClock.removeCallbacks(confirmClubTap);
        tappedClub = "";
    }

    // A second tap on the same club within the double-tap timeout opens it;
    // a single tap selects its players once the timeout has passed.
    private void clubTap(Node node) {
        // Clubs that cannot be opened are selected at once, with no wait for a possible second
        // tap.
        if (!canViewClub(node.clubId)) {
            cancelClubTap();
            selectPlayers(node);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Example with a 300 ms timeout: a second tap on the same card 200 ms after the first
        // opens the club. At 400 ms the timer has already selected its players and cleared
        // tappedClub, so that tap starts a new wait.
        if (node.clubId.equals(tappedClub)
                && now - firstTapAt <= ViewConfiguration.getDoubleTapTimeout()) {
            openClubView(node.clubId);
            return;
        }
        cancelClubTap();
        tappedClub = node.clubId;
        firstTapAt = now;
        noticeClock.postDelayed(confirmClubTap, ViewConfiguration.getDoubleTapTimeout());
    }

    /**
     * Checks permission again before submitting, since the tree may have been rebound between the
     * tap and this call.
     */
    private void openClubView(String clubId) {
        cancelClubTap();
        if (canViewClub(clubId)) actions.submit("view-club", value("clubId", clubId));
    }

    /**
     * Runs when the double-tap timeout passes without a second tap; the node is looked up again
     * because the tree may have changed meanwhile.
     */
    private void openPlayerSelection() {
        Node node = diagram.clubs.get(tappedClub);
        cancelClubTap();
        if (node != null) selectPlayers(node);
    }

    private void summaryAmount(TextView target, String label, String description,
                               BigDecimal amount) {
        bindSummaryValue(target, label, description,
                amount == null ? null : ChipDisplay.format(amount));
    }

    /**
     * Writes only changed text and descriptions to avoid needless relayouts. A null value shows
     * "Total\n—" on screen and a description ending in ", sin dato".
     */
    private void bindSummaryValue(TextView target, String label, String description,
                                  String value) {
        String display = label + "\n" + (value == null ? "—" : value);
        if (!display.contentEquals(target.getText())) target.setText(display);

        String content = description + ", "
                + (value == null ? "sin dato" : value);
        if (!TextUtils.equals(content, target.getContentDescription())) {
            target.setContentDescription(content);
        }
    }

  /**
   * Records which side panels are offered. Withdrawing an offer also closes that panel. On wide
   * screens the rail's affiliation link replaces the row button, and the history link follows the
   * same availability as updateEarningsActions.
   */
  private void showSide(boolean details, boolean affiliations) {
    clubDetailsAvailable = details;
    if (!details) clubDetailsOpen = false;
    clubDetailsButton.setVisibility(details ? View.VISIBLE : View.GONE);
    paintClubDetails();
    affiliationsAvailable = affiliations;
    if (!affiliations) affiliationsOpen = false;
    affiliatePanel.setVisibility(affiliationsOpen ? View.VISIBLE : View.GONE);
    affiliationsButton.setVisibility(affiliations && affiliationLink == null ? View.VISIBLE : View.GONE);
    updateSideVisibility();
    if (activityLink != null) activityLink.setVisibility(ownerEarningsScope || totals.getVisibility() == View.VISIBLE
      ? View.VISIBLE : View.GONE);
    if (affiliationLink != null) affiliationLink.setVisibility(affiliations ? View.VISIBLE : View.GONE);
  }

  /**
   * Opening is ignored unless bind has offered club data.
   */
  private void showClubDetails(boolean open) {
    clubDetailsOpen = clubDetailsAvailable && open;
    paintClubDetails();
    updateSideVisibility();
    if (clubDetailsOpen) scrollTo(activityPanel);
  }

  private void paintClubDetails() {
    activityPanel.setVisibility(clubDetailsOpen ? View.VISIBLE : View.GONE);
    clubDetailsButton.setContentDescription(clubDetailsOpen ? "Cerrar datos del club" : "Ver datos del club");
    clubDetailsButton.setSelected(clubDetailsOpen);
  }

  /**
   * Opening is ignored unless affiliations are offered; the notices shortcut relies on this to
   * open the panel directly.
   */
  private void showAffiliations(boolean open) {
    affiliationsOpen = affiliationsAvailable && open;
    affiliatePanel.setVisibility(affiliationsOpen ? View.VISIBLE : View.GONE);
    updateSideVisibility();
    if (affiliationsOpen) scrollTo(affiliatePanel);
  }

  /**
   * On phones the side column collapses when no panel is showing; on tablets it always stays. The
   * overlay is then re-evaluated.
   */
  private void updateSideVisibility() {
    side.setVisibility(!split && activityPanel.getVisibility() != View.VISIBLE
      && affiliatePanel.getVisibility() != View.VISIBLE && playerPanel.getVisibility() != View.VISIBLE
      ? View.GONE : View.VISIBLE);
    updateOverlayVisibility();
  }

  /**
   * The overlay scroll view is hidden when there is nothing in it, so the graph is fully exposed.
   */
  private void updateOverlayVisibility() {
    boolean visible = status.getVisibility() == View.VISIBLE || activityPanel.getVisibility() == View.VISIBLE
      || affiliatePanel.getVisibility() == View.VISIBLE || playerPanel.getVisibility() == View.VISIBLE;
    scroll.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Tapping the selected club again clears it. Otherwise the current scroll is saved, the card is
   * highlighted, the panel shows empty with a loading text, and a players request goes out with a
   * null payload when players are not readable. bindPlayers later fills the list.
   */
  private void selectPlayers(Node node) {
    if (!node.selectable()) return;
    if (node.clubId.equals(selectedClub)) {
      clearPlayers();
      return;
    }
    treeScrollY = scroll.getScrollY();
    selectedClub = node.clubId;
    diagram.paintSelection();
    paintNode(node);
    playerStatus.setText(node.canReadPlayers ? "Cargando jugadores…" : "");
    canTraceEarnings = false;
    playerAdapter.update(Collections.emptyList(), false);
    playerList.setVisibility(View.GONE);
    playerPanel.setVisibility(View.VISIBLE);
    updateSideVisibility();
    if (!split) scrollTo(playerPanel);
    actions.submit("players", node.canReadPlayers ? value("clubId", selectedClub) : null);
  }

  /**
   * Example: a depth-1 card under a principal root in today mode reads "Ganancia de hoy para la
   * Unión · <amount>", with a description that also names the other period; the root card shows
   * only the period label.
   */
  private void paintBranchIncome(Node node) {
    boolean visible = node.todayEarnings != null || node.generalEarnings != null;
    branchIncome.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (!visible) return;
    String period = periodLabel();
    String label = node.depth > 0 ? period + " para " + (principalScope ? "la Unión"
      : viewingClub ? title.getText().toString() : "tu club") : period;
    BigDecimal amount = periodAmount(node.todayEarnings, node.generalEarnings);
    String text = label + " · " + (amount == null ? "—" : ChipDisplay.amount(amount));
    branchIncome.setText(text);
    branchIncome.setContentDescription(text + ", " + otherPeriod());
  }

  /**
   * Gives a node's actions only when the node and the bank payload agree on whether the movement
   * adjusts total supply. Supply-adjusting actions also require a principal root viewed as the own
   * network; anything else returns null and hides the bank buttons.
   */
  private JSONObject availableBankActions(Node node) {
    if (bank == null || node == null || node.bankActions == null) return null;
    boolean movementUnit = NetworkBankMovement.adjustsSupply(node.bankActions);
    if (movementUnit != NetworkBankMovement.adjustsSupply(bank)) return null;
    return !movementUnit || principalScope && !viewingClub ? node.bankActions : null;
  }

  private void paintNode(Node node) {
    playerTitle.setText(node.title);
    paintBranchIncome(node);
    JSONObject actions = availableBankActions(node);
    bankButtons.setVisibility(actions == null ? View.GONE : View.VISIBLE);
    depositButton.setVisibility(actions != null && actions.optBoolean("deposit") ? View.VISIBLE : View.GONE);
    String withdraw = actions == null ? "" : actions.optString("withdraw");
    // Only the two known withdraw modes show the button; "approval" changes its label to a
    // request.
    withdrawButton.setVisibility("direct".equals(withdraw) || "approval".equals(withdraw)
      ? View.VISIBLE : View.GONE);
    withdrawButton.setText("approval".equals(withdraw) ? "Solicitar retiro" : "Retirar fichas");
    bankBalance.setVisibility(node.transferBalance == null ? View.GONE : View.VISIBLE);
    bankBalance.setText(node.transferBalance == null ? "" : "Para transferir en este club · "
      + ChipDisplay.amount(node.transferBalance.longValue()));
    playerStatus.setVisibility(node.canReadPlayers ? View.VISIBLE : View.GONE);
    // Clubs without readable players drop any list left over from a previous selection.
    if (!node.canReadPlayers) {
      playerList.setVisibility(View.GONE);
      canTraceEarnings = false;
      playerAdapter.update(Collections.emptyList(), false);
    }
  }

  /**
   * Does nothing when nothing is selected. The deferred scroll restore checks the selection again,
   * so a new selection made before it runs keeps its own position.
   */
  void clearPlayers() {
    if (selectedClub.isEmpty()) return;
    selectedClub = "";
    diagram.paintSelection();
    playerList.setVisibility(View.GONE);
    playerPanel.setVisibility(View.GONE);
    canTraceEarnings = false;
    playerAdapter.update(Collections.emptyList(), false);
    updateSideVisibility();
    int scrollY = treeScrollY;
    if (!split) scroll.post(() -> {
      if (selectedClub.isEmpty()) scroll.scrollTo(0, scrollY);
    });
    actions.submit("players", null);
  }

  void playersUnavailable() {
    if (selectedClub.isEmpty()) return;
    playerStatus.setText("No se pudo actualizar la lista de jugadores.");
  }

  /**
   * Responses for a club other than the current selection are dropped. Rows are kept only with a
   * UUID id, a non-empty name, a first occurrence of that id and a boolean online flag. Earnings
   * are read only in principal or owner scope. The list height follows the row count, up to six
   * rows.
   */
  void bindPlayers(JSONObject data) {
    if (!selectedClub.equals(data.optString("clubId"))) return;
    Node node = diagram.clubs.get(selectedClub);
    if (node == null || !node.canReadPlayers) return;
    JSONArray rows = data.optJSONArray("players");
    if (rows == null || !TableManagementPolicy.integer(data.opt("onlineCount"), 0L)) {
      playersUnavailable();
      return;
    }
    canTraceEarnings = data.optBoolean("canTraceEarnings");
    ArrayList<PlayerEntry> next = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row == null) continue;
      String id = row.optString("userId");
      String name = row.optString("username");
      if (!ClubProfilePolicy.uuid(id) || name.isEmpty() || !ids.add(id)
        || !(row.opt("online") instanceof Boolean)) continue;
      boolean hasBalance = TableManagementPolicy.integer(row.opt("playBalance"), 0L);
      Long transferable = hasBalance ? Long.valueOf(row.optLong("playBalance")) : null;
      boolean byChips = principalScope || ownerEarningsScope;
      BigDecimal today = byChips ? UnionOnlinePlayersPanel.todayGenerated(row) : null;
      BigDecimal general = byChips ? UnionOnlinePlayersPanel.generated(row, "generatedChipMicros",
        "generatedChips") : null;
      String currency = playerCurrencyLabel(row.opt("displayCurrency"));
      next.add(new PlayerEntry(id, name, currency, row.optBoolean("online"), transferable, today, general));
    }
    // When memberCount is missing the number of valid rows stands in. Example: 12 members with 3
    // online reads "12 jugadores · 3 en línea".
    long members = TableManagementPolicy.integer(data.opt("memberCount"), 0L)
      ? data.optLong("memberCount") : next.size();
    playerStatus.setText(next.isEmpty() ? "No hay jugadores en este club." : number(members)
      + (members == 1 ? " jugador" : " jugadores") + " · " + number(data.optLong("onlineCount"))
      + " en línea");
    playerAdapter.update(next, true);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playerList.getLayoutParams();
    // Example at density 1: 10 players give 6 × 49 = 294 px, and 2 players give 98 px.
    int height = Math.min(next.size(), 6) * dp(49f);
    if (lp.height != height) {
      lp.height = height;
      playerList.setLayoutParams(lp);
    }
    playerList.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
  }

  void setPlayerWalletAvailable(boolean available) {
    playerWalletAvailable = available;
  }

  void viewerActor(String userId) {
    viewerActor = ClubProfilePolicy.uuid(userId) ? userId : "";
  }

  private boolean canOpenPlayer() {
    return canTraceEarnings || playerWalletAvailable;
  }

  /**
   * Both checks run again because the row's click listener may fire after a rebind has cleared the
   * selection or the permissions.
   */
  private void openPlayer(PlayerEntry player) {
    if (!canOpenPlayer() || selectedClub.isEmpty()) return;
    try {
      actions.submit("player-details", new JSONObject().put("clubId", selectedClub)
        .put("playerId", player.id).put("playerName", player.name)
        .put("general", generalEarnings).put("traceEarnings", canTraceEarnings));
    } catch (JSONException e) { throw new IllegalStateException(e); }
  }

  /**
   * Clears the field only when it still holds the invited id, so text typed after sending is kept.
   */
  void completeInvite(String clubId) {
    if (clubId.equals(inviteId.getText().toString().trim())) inviteId.setText("");
  }

  void closeCommissionDialog() {
    if (commissionDialog != null) commissionDialog.dismiss();
  }

  /**
   * Cancels every timer and dialog owned by the screen; the dismiss listeners then clear their own
   * references.
   */
  void closeOverlays() {
    cancelClubTap();
    closeCommissionDialog();
    earningsPanel.close();
    if (bankDialog != null) bankDialog.dismiss();
    if (noticesDialog != null) noticesDialog.dismiss();
    noticeClock.removeCallbacks(markVisibleNotices);
  }

  /**
   * Rebuilds the notice map from the new payload, keeping only notices that pass validNotice and
   * include the own club; unreadCount falls back to 0 when invalid.
   */
  private void bindBank(JSONObject payload) {
    bank = payload == null || !TableManagementPolicy.integer(payload.opt("maxAmount"), 1L)
      ? null : payload;
    bankNotices.clear();
    JSONArray rows = bank == null ? null : bank.optJSONArray("notifications");
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject notice = rows.optJSONObject(i);
      if (NetworkBankMovement.validNotice(notice)
        && NetworkBankMovement.includes(notice, ownId)) bankNotices.put(notice.optString("id"), notice);
    }
    bankUnread = bank != null && TableManagementPolicy.integer(bank.opt("unreadCount"), 0L)
      ? bank.optLong("unreadCount") : 0L;
    paintNoticeBell();
    paintNotices();
  }

  /**
   * Hands the bell to the host: clicks go to its handler, the bell shows even when viewing another
   * club, and the count comes from the host instead of local notices.
   */
  void useUnifiedNotifications(Consumer<View> open, int count) {
    unifiedNotifications = true;
    noticeBell.setOnClickListener(open::accept);
    ((View) noticeBell.getParent()).setVisibility(View.VISIBLE);
    setUnifiedNoticeCount(count);
  }

  void setUnifiedNoticeCount(int count) {
    unifiedNoticeCount = count;
    paintNoticeBell();
  }

  /**
   * Example without unified notices: 2 unread, 1 actionable invitation and one read notice still
   * waiting for accept or reject give 4. Counts over 99 show "99+", and 0 hides the badge.
   */
  private void paintNoticeBell() {
    long count = unifiedNoticeCount;
    if (!unifiedNotifications) {
      // Read notices still count while they wait for a decision.
      count = bankUnread + actionableInvitations;
      for (JSONObject notice : bankNotices.values())
        if (!notice.isNull("readAt")
          && (notice.optBoolean("canAccept") || notice.optBoolean("canReject"))) count++;
    }
    noticeCount.setText(count > 99 ? "99+" : number(count));
    noticeCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    noticeBell.setContentDescription((unifiedNotifications ? "Avisos"
      : "Avisos de la red") + (count > 0 ? " · " + number(count) + " pendientes" : ""));
  }

  /**
   * Only one notices panel at a time. The dismiss listener clears noticesDialog and noticeRows,
   * which paintNotices and seeNotices test to know the panel is gone.
   */
  private void openNotices() {
    if (noticesDialog != null) return;
    noticesDialog = new ClubPanel(activity, noticeBell, "Avisos de la red", "", dark,
      "club.network.notifications.panel", "club.network.notifications.close", true);
    noticeRows = column();
    ScrollView rows = new ScrollView(activity);
    rows.addView(noticeRows);
    // Scrolling brings new rows into view, so the seen check is queued again.
    rows.setOnScrollChangeListener((view, x, y, oldX, oldY) -> queueNoticeSeen());
    noticesDialog.body().addView(rows, new LinearLayout.LayoutParams(-1, 0, 1f));
    noticesDialog.setOnDismissListener(dialog -> {
      noticesDialog = null;
      noticeRows = null;
      noticeClock.removeCallbacks(markVisibleNotices);
    });
    noticesDialog.show();
    // The listener is added after show, when the window exists; regaining focus queues another
    // seen check.
    noticesDialog.getWindow().getDecorView().getViewTreeObserver()
      .addOnWindowFocusChangeListener(focused -> queueNoticeSeen());
    paintNotices();
  }

  /**
   * Builds the rows in a fresh container in a fixed order: pending-movement retry, commission
   * setup hint, affiliation shortcut, then bank notices, with an empty text when none apply.
   * NativeRows.patch then applies it to the live container, and a seen check is queued.
   */
  private void paintNotices() {
    if (noticeRows == null) return;
    ClubPanel.Palette colors = noticesDialog.colors();
    LinearLayout content = column();
    if (!pendingBankRequest.isEmpty()) {
      Button retry = colors.button("Comprobar movimiento pendiente", null, false, false);
      retry.setTag("club.network.bank.retry");
      retry.setEnabled(!busy);
      retry.setOnClickListener(view -> actions.submit("bank-retry",
        value("requestId", pendingBankRequest)));
      content.addView(retry);
    }
    if (commissionSetup) {
      TextView setup = colors.text("Configura el reparto en las líneas del diagrama.",
        13, colors.muted, false);
      setup.setTag("club.network.commission.setup");
      content.addView(setup);
    }
    if (actionableInvitations > 0) {
      Button invitations = colors.button("Solicitudes de afiliación · "
        + number(actionableInvitations), null, false, false);
      invitations.setTag("club.network.notifications.affiliations");
      invitations.setOnClickListener(view -> {
        if (noticesDialog != null) noticesDialog.dismiss();
        showAffiliations(true);
      });
      content.addView(invitations);
    }
    for (JSONObject notice : bankNotices.values())
      content.addView(NetworkBankNotice.row(activity, colors, notice, busy,
        decision -> decideBank(notice, decision)));
    if (content.getChildCount() == 0)
      content.addView(colors.text("No tienes avisos de la red.", 14, colors.muted, false));
    NativeRows.patch(noticeRows, content, true);
    queueNoticeSeen();
  }

  /**
   * Debounces the seen check to 250 ms after the last scroll, focus change or repaint, and only
   * while the panel has window focus.
   */
  private void queueNoticeSeen() {
    noticeClock.removeCallbacks(markVisibleNotices);
    if (noticeRows != null && noticeRows.hasWindowFocus()) noticeClock.postDelayed(markVisibleNotices, 250L);
  }

    /**
     * Sends one read request per unread notice whose row is at least half shown. The required
     * height is half of the smaller of the row height and the scroller height. Example: a 200 px
     * row in a 300 px scroller needs 100 px visible; a 400 px row needs 150 px.
     */
    private void seeNotices() {
        if (noticeRows == null || !noticeRows.hasWindowFocus()) return;
        Rect visible = new Rect();
        for (JSONObject notice : bankNotices.values()) {
            if (!notice.isNull("readAt")) continue;
            String id = notice.optString("id"); long version = notice.optLong("version");
            // A version already in flight is skipped, so repeated checks do not send duplicate
            // read requests.
            if (Long.valueOf(version).equals(noticesReading.get(id))) continue;
            View row = noticeRows.findViewWithTag("notice.network-bank." + id);
            if (row == null || row.getHeight() == 0 || !row.getGlobalVisibleRect(visible) || visible.height() * 2 < Math.min(row.getHeight(), ((View) noticeRows.getParent()).getHeight())) continue;
            noticesReading.put(id, version);
            JSONObject read = value("transferId", id);
            try { read.put("version", version); } catch (JSONException e) { throw new IllegalStateException(e); }
            actions.submit("bank-read", read);
        }
    }

    /**
     * Clears the in-flight mark for that version, then stamps readAt onto the stored notice only
     * if it is still unread at the same version and NetworkBankMovement.readAcknowledged accepts
     * the account data.
     */
    void noticeRead(String id, long version, JSONObject account) {
        if (Long.valueOf(version).equals(noticesReading.get(id))) noticesReading.remove(id);
        JSONObject notice = bankNotices.get(id);
        if (notice == null || notice.optLong("version") != version || !notice.isNull("readAt") || !NetworkBankMovement.readAcknowledged(account, id, version)) return;
        try { notice.put("readAt", account.getLong("readAt")); } catch (JSONException ignored) { return; }
        bankUnread = Math.max(0, bankUnread - 1);
        paintNoticeBell(); paintNotices();
    }

    /**
     * Ignores repeats so the panel is not rebuilt for the same request id.
     */
    void pendingBankRequest(String id) {
        if (pendingBankRequest.equals(id)) return;
        pendingBankRequest = id; paintNotices();
    }

    /**
     * Uses the stored notice rather than the row's copy, so a decision is checked against the
     * latest state. Nothing happens while busy or when NetworkBankMovement.allows rejects it.
     */
    private void decideBank(JSONObject current, String decision) {
        JSONObject item = bankNotices.get(current.optString("id"));
        if (busy || !NetworkBankMovement.allows(item, decision)) return;
        boolean accept = "accept".equals(decision); String verb = accept ? "Aceptar retiro" : "Rechazar retiro";
        // The amount is followed by " fichas · " unless ChipDisplay.isForeign, then the movement
        // direction.
        ClubPanel.confirm(activity, noticeBell, dark, "club.network.bank.decision", verb,
                NetworkBankMovement.amount(item) + (ChipDisplay.isForeign() ? " · " : " fichas · ") + NetworkBankMovement.direction(item),
                verb, !accept, () -> actions.submit("bank-decision", NetworkBankMovement.decision(item, decision)));
    }

    /**
     * A checked box stays enabled (unless busy) so it can always be unchecked. An unchecked box
     * can be checked only when nothing has gone stale, the target is still eligible with the same
     * owner, and it was eligible at open. Losing eligibility marks the offer stale and warns when
     * the box is checked.
     */
    private void refreshBankDebtOffer() {
        if (bankDebt == null) return;
        Node selected = diagram.clubs.get(bankDebtTarget);
        JSONObject action = availableBankActions(selected);
        boolean eligible = selected != null && bankDebtOwner.equals(selected.ownerId) && RechargeDebtPresentation.networkEligible(true,
                principalScope, viewingClub, model, action, selected.ownerId, selected.ownerUsername);
        if (bankDebtInitiallyEligible && !eligible) bankDebtStale = true;
        bankDebt.setEnabled(!busy && (bankDebt.isChecked() || !bankDebtStale && eligible && bankDebtInitiallyEligible));
        if (bankDebtStale && bankDebt.isChecked() && bankStatus != null) {
            bankStatus.setText("El dueño o el permiso de deuda cambió. Se conserva tu elección; vuelve a abrir el formulario.");
        }
    }

    private static boolean canReviewClubWithdrawal(JSONObject action, String ownerId) {
        return Boolean.TRUE.equals(action.opt("recordManualDebt"))
                && ClubProfilePolicy.uuid(ownerId);
    }

    /**
     * Opens the deposit or withdrawal dialog for the selected club. It is refused while busy,
     * while another bank dialog is open, or when the club has no usable actions. The amount is
     * capped by the bank's maxAmount. Supply-adjusting withdrawals may add a debt breakdown
     * review, and an eligible target may add a record-debt choice. Submission checks permissions
     * again against the current tree.
     */
    private void openBank(String mode) {
        Node selected = diagram.clubs.get(selectedClub);
        JSONObject action = availableBankActions(selected);
        if (busy || bankDialog != null || action == null) return;
        // The own club id at open; a rebind to another root before submitting is refused.
        String ownerAtOpen = ownId;
        boolean deposit = "deposit".equals(mode); String withdrawMode = action.optString("withdraw");
        // The requested mode must still be offered: deposit true, or withdraw "direct" or
        // "approval".
        if (!(deposit ? action.optBoolean("deposit", false) : withdrawMode.matches("direct|approval"))) return;
        boolean approve = "approval".equals(withdrawMode) && !deposit;
        boolean adjustsSupply = NetworkBankMovement.adjustsSupply(action);
        // Only supply-adjusting withdrawals from the principal ledger offer the debt breakdown review.
        boolean offerDebt = !deposit && adjustsSupply && principalScope && !viewingClub && RechargeDebtEligibility.principalLedger(model) && canReviewClubWithdrawal(action, selected.ownerId);
        String title = deposit ? "Recargar fichas" : approve ? "Solicitar retiro" : "Retirar fichas";
        ClubPanel.Palette skin = new ClubPanel.Palette(activity, dark);
        LinearLayout body = column(); body.setPadding(dp(20), dp(5), dp(20), 0);
        body.addView(skin.text(selected.title, 16, skin.ink, true));
        // Text depends on whether the movement changes the union's total chips and on deposit,
        // approval or direct withdrawal.
        String guidance = adjustsSupply
                ? deposit ? "Aumenta el saldo para transferir de este club y el total de fichas de la Unión."
                        : approve ? "Cuando el dueño apruebe, bajarán el saldo para transferir de este club y el total de fichas de la Unión."
                                : "Reduce el saldo para transferir de este club y el total de fichas de la Unión."
                : deposit ? "De las fichas para transferir de tu club a las de este club."
                        : approve ? "El dueño de este club debe aprobar el retiro." : "De las fichas para transferir de este club a las de tu club.";
        boolean bankEligible = RechargeDebtPresentation.networkEligible(deposit, principalScope, viewingClub, model, action,
                selected.ownerId, selected.ownerUsername);
        // bankOffer decides whether the record-debt choice is shown at all; bankEligible decides
        // whether it starts enabled.
        boolean bankOffer = RechargeDebtPresentation.networkOffer(deposit, principalScope, viewingClub, model, action);
        String debtOwner = selected.ownerId; TextView hint = skin.text(guidance, 14, skin.muted, false);
        hint.setPadding(0, dp(5), 0, dp(8)); body.addView(hint); bankDebt = null;
        // Clears state left by any earlier dialog before this one fills it in.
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
        // Whole-chip input is limited to the digit count of the maximum, for example 5 characters
        // for 50000; decimal input allows up to 160.
        ChipInput.limitLength(input, ChipInput.decimal(input) ? 160 : Long.toString(maximum).length());
        body.addView(skin.text(amountLabel, 14, skin.ink, true)); body.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView equivalent = skin.text("", 13, skin.muted, false); equivalent.setVisibility(View.GONE); body.addView(equivalent);
        ChipInput.onAdjustment(input, message -> { equivalent.setText(message); equivalent.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); });
        TextView entitlement = skin.text("", 13, skin.ink, false); entitlement.setTag("club.network.bank.debt.summary"); entitlement.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // One-slot array so lambdas can replace the loaded preview; it stays null until a quote
        // for the typed amount arrives.
        entitlement.setVisibility(View.GONE); body.addView(entitlement); DebtLiquidationPreview[] debtPreview = {null};
        DebtWithdrawalReview debtReview = offerDebt ? new DebtWithdrawalReview(activity, skin, "club.network.bank.applyDebt",
                eligible -> { if (recheckBankWithdrawal != null) recheckBankWithdrawal.run(); }) : null;
        if (debtReview != null) { debtReview.show(true); body.addView(debtReview.view()); }
        if (bankDebt != null) body.addView(bankDebt, new LinearLayout.LayoutParams(-1, dp(48)));
        // Swaps the guidance for the debt explanation while the debt box is checked and shows the
        // debt summary only for a positive amount.
        Runnable update = () -> {
            boolean debting = bankDebt != null && bankDebt.isChecked(); bankOwner.setVisibility(debting ? View.VISIBLE : View.GONE);
            hint.setText(debting ? RechargeDebtPresentation.explanation(true) : guidance);
            long chips = ChipInput.read(input, 0);
            entitlement.setText(debting ? RechargeDebtPresentation.summary("", chips, dark, ChipInput.rate(input), null) : "");
            entitlement.setVisibility(debting && chips > 0 ? View.VISIBLE : View.GONE);
        };
        // Unchecking a stale choice also clears its warning.
        if (bankDebt != null) bankDebt.setOnCheckedChangeListener((ignored, checked) -> { if (!checked && bankDebtStale && bankStatus != null) bankStatus.setText(""); update.run(); });
        bankStatus = skin.text("", 13, skin.warn, false); bankStatus.setTag("club.network.bank.status"); bankStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(bankStatus);
        AlertDialog dialog = bankDialog = new AlertDialog.Builder(activity, skin.alertTheme()).setTitle(title).setView(body)
                .setNegativeButton("Cancelar", null).setPositiveButton(title, null).create();
        // Counter bumped on every amount change; onBankQuote drops answers tagged with an older
        // value.
        final long[] reviewGeneration = {0};
        // Loads the debt breakdown for the typed amount; answers from an older generation are ignored.
        Runnable previewDebt = new BankDebtPreview(this, input, dialog, debtReview, maximum, reviewGeneration, selected, debtOwner, entitlement, debtPreview);
        // Runs on each withdrawal amount change and after revision conflicts. It drops the loaded
        // preview, which disables submit through paintBankSubmit, shows a checking note for a
        // valid amount with review checked, and schedules a quote 200 ms later, replacing any
        // earlier one.
        Runnable refreshDebt = offerDebt ? () -> {
            reviewGeneration[0]++; debtPreview[0] = null; if (paintBankSubmit != null) paintBankSubmit.run(); long chips = ChipInput.read(input, 0);
            boolean checking = debtReview != null && debtReview.checked() && chips > 0 && chips <= maximum; entitlement.setText(checking ? "Comprobando el importe y la deuda…" : ""); entitlement.setVisibility(checking ? View.VISIBLE : View.GONE);
            noticeClock.removeCallbacks(previewDebt); if (checking) noticeClock.postDelayed(previewDebt, 200L);
        } : null;
        recheckBankWithdrawal = refreshDebt;
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            // Deposits only refresh the summary text; withdrawals also re-request the debt
            // breakdown.
            @Override public void afterTextChanged(Editable text) { if (deposit) update.run(); else if (recheckBankWithdrawal != null) recheckBankWithdrawal.run(); }
        });
        // The identity check keeps a late dismiss of an older dialog from clearing state that
        // belongs to a newer one.
        bankDialog.setOnDismissListener(dismissed -> { if (bankDialog == dialog) {
            noticeClock.removeCallbacks(previewDebt); bankDialog = null;
            bankStatus = null; bankSubmit = null; paintBankSubmit = null; recheckBankWithdrawal = null; bankDebt = null;
            bankDebtInitiallyEligible = false; bankDebtTarget = ""; bankDebtOwner = ""; bankDebtStale = false;
        } });
        skin.skinAlert(bankDialog); bankDialog.show();
        bankSubmit = bankDialog.getButton(DialogInterface.BUTTON_POSITIVE); bankSubmit.setTag("club.network.bank.submit");
        (paintBankSubmit = () -> { input.setEnabled(!busy); bankSubmit.setEnabled(!busy && (debtReview == null || !debtReview.checked() || debtPreview[0] != null)); if (debtReview != null) debtReview.enabled(!busy); }).run();
        // Checks everything again against the current tree before sending: the amount range, the
        // same mode and supply behaviour, the same root, debt eligibility and owner, and a preview
        // matching this exact amount. Each failure leaves a message and sends nothing.
        bankSubmit.setOnClickListener(ignored -> {
            if (busy || bankDialog != dialog) return;
            long amount = ChipInput.read(input, 0);
            // Example: with a maximum of 5000, typing 0 or 6000 sets the field error and sends
            // nothing.
            if (amount <= 0 || amount > maximum) { input.setError("Escribe un importe entre " + ChipInput.amount(input, 1) + " y " + ChipInput.amount(input, maximum) + "."); return; }
            JSONObject latestAction = availableBankActions(diagram.clubs.get(selected.clubId));
            boolean stillAllowed = latestAction != null && (deposit ? latestAction.optBoolean("deposit", false) : withdrawMode.equals(latestAction.optString("withdraw")));
            if (!ownerAtOpen.equals(ownId) || !stillAllowed || adjustsSupply != NetworkBankMovement.adjustsSupply(latestAction)) { bankStatus.setText("Cambió el permiso para este movimiento. Vuelve a abrir el formulario."); return; }
            boolean recordDebt = bankDebt != null && bankDebt.isChecked();
            Node latestTarget = diagram.clubs.get(selected.clubId);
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
            // clubId is the own club at open and targetClubId the selected club. expectedDebtorId
            // ties both debt options to the owner seen at open.
            JSONObject request = value("clubId", ownerAtOpen);
            try {
                request.put("targetClubId", selected.clubId).put("action", mode).put("amount", amount);
                if (adjustsSupply) request.put("adjustsSupply", true);
                if (recordDebt) request.put("recordDebt", true).put("expectedDebtorId", debtOwner);
                if (applyDebt) request.put("debtWithdrawal", DebtWithdrawalReview.single(debtPreview[0]))
                        .put("expectedDebtorId", debtOwner);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            bankStatus.setText("Confirmando movimiento…");
            actions.submit("bank-transfer", request);
        });
        // The keyboard's done action works only when submit is enabled, and is treated as handled
        // only when the click was performed.
        input.setOnEditorActionListener((field, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE || bankSubmit == null || !bankSubmit.isEnabled() || !bankSubmit.performClick()) return false;
            return true;
        });
    }

    /**
     * Runs when the 200 ms delay fires. It checks again that the same dialog is open, the review
     * is checked, the amount is in range and the target owner is unchanged before asking for a
     * quote.
     */
    void previewBankDebt(EditText input, AlertDialog dialog, DebtWithdrawalReview debtReview, long maximum, long[] reviewGeneration, Node selected, String debtOwner, TextView entitlement, DebtLiquidationPreview[] debtPreview) {
        long chips = ChipInput.read(input, 0);
        Node latestTarget = diagram.clubs.get(selected.clubId);
        if (bankDialog != dialog || debtReview == null || !debtReview.checked() || chips <= 0 || chips > maximum
                || latestTarget == null || !debtOwner.equals(latestTarget.ownerId)) return;
        onBankQuote(input, dialog, debtReview, maximum, reviewGeneration, selected, debtOwner, entitlement, debtPreview);
    }

  /**
   * A summary cell tinted copper whose click toggles today/general earnings.
   */
  private final TextView earningsCell(String tag) {
    TextView value = summaryCell(tag);
    value.setTextColor(palette.copper);
    value.setFocusable(true);
    // Translucent ripple tinted with the palette's blue.
    int ripple = (dark ? 0x3D000000 : 0x27000000) | palette.blue & 0xFFFFFF;
    value.setBackground(new RippleDrawable(
        ColorStateList.valueOf(ripple), value.getBackground(), null));
    value.setOnClickListener(ignored -> toggleEarnings());
    return value;
  }

  private final TextView summaryCell(String tag) {
    TextView value = text("", 13, accent, true);
    value.setTag(tag);
    value.setGravity(Gravity.CENTER);
    value.setMinHeight(dp(44));
    value.setPadding(dp(6), dp(4), dp(6), dp(4));
    value.setBackground(surface(
        panelTop, panelBottom, edge, 10));
    return value;
  }

  /**
   * The "Red de uniones" link gets the blue style; other links use the ink colour. Links have no
   * tag and are 48dp tall.
   */
  private TextView navLink(String label, String icon, Runnable action) {
    TextView link = control(label, null, "Red de uniones".equals(label));

    link.setGravity(Gravity.CENTER_VERTICAL);

    link.setPadding(
        dp(6), dp(3), dp(4), dp(3)
    );

    link.setTextSize(13);

    link.setCompoundDrawables(
        new HomeGlyph(icon, accent, dp(16)),
        null,
        null,
        null
    );

    link.setCompoundDrawablePadding(dp(6));

    link.setOnClickListener(
        view -> action.run()
    );

    link.setLayoutParams(
        new LinearLayout.LayoutParams(
            -1,
            dp(48)
        )
    );

    return link;
  }

  /**
   * Asks bankDebtReader for the breakdown of the typed amount, tagging the request with the
   * current generation. The answer is ignored if the dialog changed or a newer amount was typed.
   * Otherwise it shows the error, a no-funds note, or the quote text, and stores the preview so
   * submit can enable.
   */
  void onBankQuote(
    EditText field,
    AlertDialog dialog,
    DebtWithdrawalReview review,
    long maximum,
    long[] revision,
    Node node,
    String operation,
    TextView quote,
    DebtLiquidationPreview[] preview
  ) {
    long chips =
        ChipInput.read(
            field,
            0L
        );

    // The same guards as previewBankDebt except the owner check, since the quote itself is asked
    // for with that owner.
    if (bankDialog != dialog
        || review == null
        || !review.checked()
        || chips < 1
        || chips > maximum) return;

    long version = revision[0];

    bankDebtReader.read(
        node.clubId,
        operation,
        chips,
        (quoteModel, error) -> {
          if (bankDialog != dialog
              || version != revision[0]) {
            return;
          }

          if (error != null) {
            quote.setText(
                error.getMessage()
            );
            return;
          }

          try {
            // A quote outside the expected debt scope is treated like an unreadable quote and
            // shows the generic failure text.
            if (!DebtMutationPolicy.liquidationScope(
                quoteModel, true)) {
              throw new IllegalArgumentException(
                  "La categoría de deuda cambió");
            }

            DebtLiquidationPreview selected =
                DebtOperationQuote.read(
                    quoteModel,
                    node.clubId,
                    operation,
                    "withdraw",
                    "",
                    Long.toString(chips)
                ).summary;

            if (selected.maximum == 0) {
              quote.setText(
                  "Este club no tiene "
                      + "fichas disponibles "
                      + "para retirar.");
              return;
            }

            // An amount above what the club can release is lowered to the quoted maximum. Setting
            // the field fires the text watcher, which bumps the generation and requests a new
            // quote for that amount.
            if (chips > selected.maximum) {
              ChipInput.set(
                  field,
                  selected.maximum
              );
              return;
            }

            preview[0] = selected;

            quote.setText(
                DebtPreviewText.quote(
                    node.title,
                    selected,
                    dark,
                    ChipInput.rate(field),
                    null
                )
            );

            // Re-enables submit now that a matching preview exists.
            paintBankSubmit.run();
          } catch (IllegalArgumentException e) {
            quote.setText(
                "No se pudo comprobar "
                    + "el desglose "
                    + "del retiro."
            );
          }
        }
    );
  }

  /**
   * A message means failure: it goes to the open dialog or a toast, and a revision conflict
   * triggers a fresh debt preview. On success the dialog closes, and a valid movement updates its
   * stored notice and shows a success toast.
   */
  void bankResult(
    JSONObject model,
    String message,
    boolean revisionConflict
  ) {
    if (message != null) {
      if (bankStatus != null) {
        bankStatus.setText(message);
      } else {
        Toast.makeText(
            activity,
            message,
            Toast.LENGTH_LONG
        ).show();
      }

      if (revisionConflict
          && recheckBankWithdrawal != null) {
        recheckBankWithdrawal.run();
      }

      return;
    }

    if (bankDialog != null) {
      bankDialog.dismiss();
    }

    if (!NetworkBankMovement.valid(model)) {
      return;
    }

    JSONObject stored =
        bankNotices.get(
            model.optString("id")
        );

    if (stored != null) {
      NetworkBankMovement.applyResult(
          stored,
          model
      );
    }

    paintNotices();

    String success =
        NetworkBankMovement.success(model);

    // For a posted, supply-adjusting movement on the principal network the toast shows the union
    // total change, added below the success text when a debt was recorded and replacing it
    // otherwise.
    if (principalScope
        && !viewingClub
        && NetworkBankMovement.adjustsSupply(model)
        && "posted".equals(model.optString("status"))) {
      String supply =
          "Total de fichas de la Unión · "
              + ChipDisplay.signed(
                  model.optLong(
                      "supplyDelta"
                  )
              );
      if (Boolean.TRUE.equals(model.opt("recordDebt"))) {
        success += "\n" + supply;
      } else {
        success = supply;
      }
    }

    Toast.makeText(
        activity,
        success,
        Toast.LENGTH_SHORT
    ).show();
  }

  /**
   * Basis points become a fraction with scale 4 before percent formatting. Example: 2550 becomes
   * 0.2550 and prints as 25,5 %; at most two decimals are kept.
   */
  private String percent(long basisPoints) {
    NumberFormat format =
        NumberFormat.getPercentInstance(Locale.forLanguageTag("es"));
    format.setMaximumFractionDigits(2);
    return format.format(BigDecimal.valueOf(basisPoints, 4));
  }

  /** Parses a percentage with up to two decimals into basis points, or -1 when invalid. */
  private static int rateFromInput(EditText field) {
    // A comma is accepted as the decimal mark. Example: "12,5" gives 1250 basis points; "100,01"
    // gives 10001 and is rejected; "1000" fails the pattern.
    String raw = field.getText().toString().trim().replace(',', '.');
    if (!raw.matches("[0-9]{1,3}(\\.[0-9]{1,2})?")) return -1;
    int basisPoints = new BigDecimal(raw).movePointRight(2).intValueExact();
    return basisPoints <= 10000 ? basisPoints : -1;
  }

  /**
   * Level N has N rates: index 0 is the principal union and the others are "Nivel 1" to "Nivel
   * N-1". What remains goes to the club that generated the commission. Saving sends the rates in
   * basis points with the level's version, and the host's answer or error reaches the dialog
   * through commissionStatus.
   */
  private void editCommission(CommissionLevel level) {
    if (commissionDialog != null || busy) return;
    ClubPanel.Palette skin = new ClubPanel.Palette(activity, dark);
    LinearLayout body = column();
    body.setPadding(dp(24), dp(8), dp(24), dp(10));
    body.setFocusableInTouchMode(true);
    TextView intro = skin.text(
        "Reparte la comisión generada por los clubes de este nivel.",
        13, skin.muted, false);
    intro.setPadding(0, 0, 0, dp(6));
    body.addView(intro);
    ArrayList<EditText> fields = new ArrayList<>();
    int index = 0;
    while (index < level.level) {
      String label = index == 0 ? "Unión principal" : "Nivel " + index;
      LinearLayout entry = row();
      entry.setGravity(Gravity.CENTER_VERTICAL);
      entry.addView(skin.text(label, 15, skin.ink, true),
          new LinearLayout.LayoutParams(0, -2, 1));
      EditText field = new EditText(activity);
      field.setTag("club.network.commission.rate." + index);
      field.setSingleLine(true);
      field.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
      field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
      // Shows stored basis points as a percent with a comma. Example: 1250 becomes "12,5" and 1000
      // becomes "10".
      field.setText(BigDecimal.valueOf(level.rates[index], 2)
          .stripTrailingZeros().toPlainString().replace('.', ','));
      field.setTextColor(skin.ink);
      field.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      field.setContentDescription("Porcentaje para " + label);
      index++;
      // Every field but the last moves focus to the next with the keyboard action.
      field.setImeOptions(index < level.level
          ? EditorInfo.IME_ACTION_NEXT
          : EditorInfo.IME_ACTION_DONE);
      entry.addView(field, new LinearLayout.LayoutParams(dp(86), dp(44)));
      TextView sign = skin.text("%", 14, skin.muted, false);
      sign.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      entry.addView(sign);
      body.addView(entry);
      fields.add(field);
    }
    TextView remainder = skin.text("", 14, skin.ink, true);
    remainder.setTag("club.network.commission.remainder");
    remainder.setPadding(0, dp(8), 0, dp(4));
    body.addView(remainder);
    // Example: rates of 10 % and 25 % total 3500, leaving 6500, shown as "Club que generó la
    // comisión · 65 %". Any invalid field blanks the line.
    Runnable updateRemainder = () -> {
      int total = 0;
      for (EditText field : fields) {
        int rate = rateFromInput(field);
        if (rate < 0) {
          remainder.setText("");
          return;
        }
        total += rate;
      }
      remainder.setText(total > 10000
          ? "El reparto supera el 100 %."
          : "Club que generó la comisión · " + percent(10000 - total));
    };
    TextWatcher watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        updateRemainder.run();
      }

      @Override
      public void afterTextChanged(Editable editable) {}

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    };
    for (EditText field : fields) {
      field.addTextChangedListener(watcher);
    }
    updateRemainder.run();
    commissionStatus = skin.text("", 13, skin.muted, false);
    commissionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(commissionStatus);
    ScrollView scroller = new ScrollView(activity);
    scroller.addView(body);
    AlertDialog dialog = new AlertDialog.Builder(activity, skin.alertTheme())
        .setTitle("Comisión del nivel " + level.level)
        .setView(scroller)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Guardar", null)
        .create();
    commissionDialog = dialog;
    dialog.setOnDismissListener(ignored -> {
      if (commissionDialog == dialog) {
        commissionDialog = null;
        commissionStatus = null;
        commissionSubmit = null;
      }
    });
    skin.skinAlert(dialog);
    dialog.show();
    body.requestFocus();
    commissionSubmit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    commissionSubmit.setTag("club.network.commission.save");
    commissionSubmit.setTextColor(skin.accent);
    // Every field must parse and the total must stay within 100 %; the first invalid field gets
    // the error and focus.
    commissionSubmit.setOnClickListener(ignored -> {
      if (busy || commissionDialog != dialog) return;
      JSONArray rates = new JSONArray();
      int total = 0;
      for (EditText field : fields) {
        int rate = rateFromInput(field);
        if (rate < 0) {
          field.setError("Escribe un porcentaje de 0 a 100 con hasta dos decimales.");
          field.requestFocus();
          return;
        }
        total += rate;
        rates.put(rate);
      }
      if (total > 10000) {
        commissionStatus.setText("La suma de los porcentajes debe ser de 100 % o menos.");
        return;
      }
      JSONObject input = new JSONObject();
      try {
        // expectedVersion carries the version read with the level, so a save made against an
        // outdated split can be refused.
        input.put("level", level.level)
            .put("ratesBps", rates)
            .put("expectedVersion", level.version);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      commissionStatus.setText("Guardando…");
      actions.submit("commission", input);
    });
  }

  /**
   * Sends an affiliation invite for a six-digit public id. busy stays on until the host clears it,
   * and completeInvite clears the field on success.
   */
  private void invite() {
    JSONObject current = model;
    if (current == null || !current.optBoolean("canInvite") || busy) return;
    String target = inviteId.getText().toString().trim();
    if (!target.matches("[0-9]{6}")) {
      inviteId.setError("Escribe las seis cifras.");
      return;
    }
    setBusy(true);
    JSONObject input = value("clubId", ownId);
    try {
      input.put("targetPublicId", target);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    actions.submit("invite", input);
  }

  /**
   * Rebuilds the club data metrics only when the inputs change. Members and played chips appear
   * only when the account belongs to the current root; the transfer balance appears on its own.
   */
  private void renderActivity(
      JSONObject account,
      Long transferBalance) {
    String key =
        ownId
            + "|"
            + account
            + "|"
            + transferBalance;
    if (key.equals(activityKey)) return;
    activityKey = key;
    LinearLayout container = column();
    if (account != null && ownId.equals(account.optString("clubId"))) {
      Long members = nonnegative(account, "memberCount");
      Long playedChips = nonnegative(account, "playedChips");
      if (members != null) {
        addMetric(container, "Miembros", members, "club.network.metric.members");
      }
      if (playedChips != null) {
        addMetric(container,
            "Fichas jugadas registradas",
            playedChips,
            "club.network.metric.played");
      }
    }
    if (transferBalance != null) {
      addMetric(container,
          "Fichas para transferir",
          transferBalance,
          "club.network.metric.transferBalance");
    }
    NativeRows.patch(
        details,
        container,
        !ValueAnimator.areAnimatorsEnabled());
  }

  /**
   * Opens earnings history anchored to the visible history button or the rail link. Union totals
   * open it in union mode; owner earnings open it in owner mode; otherwise nothing happens.
   */
  private void openEarningsFromNav() {
    if (principalScope
        && totals.getVisibility() == View.VISIBLE) {
      earningsPanel.open(
          historyButton.getVisibility() == View.VISIBLE
              ? historyButton
              : activityLink,
          true
      );

      return;
    }

    if (ownerEarningsScope) {
      earningsPanel.open(
          historyButton.getVisibility() == View.VISIBLE
              ? historyButton
              : activityLink,
          false
      );
    }
  }

  void refreshEarnings() {
    earningsPanel.refresh();
  }

  /**
   * Redraws only when the invitations JSON text changes. Entries without an id are skipped, and
   * each entry gets a divider, its parent → target names, a status line and its allowed decision
   * buttons.
   */
  private void renderInvitations(JSONArray items) {
    String key = items == null ? "[]" : items.toString();
    if (key.equals(invitationsKey)) return;
    invitationsKey = key;
    decisions.clear();
    invitations.removeAllViews();
    if (items == null || items.length() == 0) {
      TextView empty = text("No hay invitaciones pendientes.", 13, quiet, false);
      empty.setPadding(0, dp(8), 0, 0);
      invitations.addView(empty);
      return;
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject invitation = items.optJSONObject(i);
      if (invitation == null || invitation.optString("id").isEmpty()) continue;
      line(invitations);
      invitations.addView(text(
          invitation.optString("parentName") + " → " + invitation.optString("targetName"),
          14, ink, true));
      String state = invitation.optString("status");
      String description;
      // An "accepted" invitation that the user can approve waits for approval; otherwise it waits
      // for the invited owner's confirmation. Any other unknown status reads as awaiting an
      // answer.
      if ("accepted".equals(state)) {
        description = invitation.optBoolean("canApprove")
            ? "Aceptada por el club · espera aprobación"
            : "Pendiente de confirmación del dueño invitado";
      } else if ("approved".equals(state)) {
        description = "Afiliación aprobada";
      } else if ("rejected".equals(state)) {
        description = "Invitación rechazada";
      } else {
        description = "Espera la respuesta del dueño invitado";
      }
      TextView detail = text(description, 12, quiet, false);
      detail.setPadding(0, dp(3), 0, dp(5));
      invitations.addView(detail);
      LinearLayout buttons = row();
      if (invitation.optBoolean("canReject")) {
        decision(buttons, invitation, "reject", "Rechazar", false);
      }
      if (invitation.optBoolean("canAccept")) {
        decision(buttons, invitation, "accept",
            "accepted".equals(state) ? "Confirmar" : "Aceptar", true);
      }
      if (invitation.optBoolean("canApprove")) {
        decision(buttons, invitation, "approve", "Aprobar", true);
      }
      if (buttons.getChildCount() > 0) {
        invitations.addView(buttons);
      }
    }
  }

  /**
   * Adds a decision button that asks for confirmation before sending. busy is checked at click and
   * again at confirm, and it is set before the request goes out so a second confirmation cannot
   * send twice.
   */
  private void decision(
      LinearLayout container,
      JSONObject invitation,
      String action,
      String label,
      boolean primary) {
    String invitationId = invitation.optString("id");
    TextView button = control(label, "club.network." + action + "." + invitationId, primary);
    button.setTextSize(13);
    button.setEnabled(!busy);
    decisions.add(button);
    button.setOnClickListener(ignored -> {
      if (busy) return;
      ClubPanel.confirm(
          activity,
          null,
          dark,
          "club.network.confirm." + action,
          label + " afiliación",
          invitation.optString("parentName") + " → " + invitation.optString("targetName"),
          label,
          "reject".equals(action),
          () -> {
            if (busy) return;
            setBusy(true);
            actions.submit(action, value("invitationId", invitationId));
          });
    });
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, dp(44), 1);
    if (container.getChildCount() > 0) {
      params.leftMargin = dp(7);
    }
    container.addView(button, params);
  }

  /**
   * An empty message hides the status line, which may also hide the overlay.
   */
  private void setStatus(String message) {
    status.setText(message);
    status.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    updateOverlayVisibility();
  }

  /**
   * Scrolls the overlay so the target's top sits 4dp below the overlay's top. Example: target at
   * window y 900, overlay at 100, already scrolled 200: 900 - 100 + 200 - 4 = 996. It is deferred
   * with post so a view made visible just now has been laid out.
   */
  private void scrollTo(View target) {
    if (target == null || (split && target == activityPanel)) return;
    if ("club.network.graph".equals(target.getTag())) {
      scroll.smoothScrollTo(0, 0);
      return;
    }
    target.post(() -> {
      int[] targetLocation = new int[2];
      int[] scrollLocation = new int[2];
      target.getLocationInWindow(targetLocation);
      scroll.getLocationInWindow(scrollLocation);
      int y = targetLocation[1] - scrollLocation[1] + scroll.getScrollY() - dp(4);
      scroll.smoothScrollTo(0, Math.max(0, y));
    });
  }

  private LinearLayout panel() {
    LinearLayout panel = column();
    panel.setPadding(dp(14), dp(14), dp(14), dp(14));
    panel.setBackground(surface(panelTop, panelBottom, edge, 13));
    return panel;
  }

  private void line(LinearLayout container) {
    View line = new View(activity);
    line.setBackgroundColor(edge);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(-1, dp(1));
    params.setMargins(
        0, dp(9), 0, dp(8));
    container.addView(line, params);
  }

  private void addPanel(
      LinearLayout container,
      LinearLayout panel) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(11);
    container.addView(panel, params);
  }

  private void addMetric(
      LinearLayout container,
      String label,
      long value,
      String tag) {
    LinearLayout row = row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(6), 0, dp(1));
    row.setTag(tag);
    TextView name = text(
        label, 13, quiet, false);
    row.addView(name,
        new LinearLayout.LayoutParams(
            0, -2, 1));
    row.addView(text(ChipDisplay.format(value),
        15, accent, true));
    container.addView(row,
        new LinearLayout.LayoutParams(-1, -2));
  }

    /**
     * Clickable text with a ripple over a gradient tile; blue controls use the accent colour and
     * the blue tile.
     */
    private TextView control(String label, String tag, boolean blue) {
        TextView view = text(label, 14, blue ? accent : ink, true);
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(9), 0, dp(9), 0);
        view.setFocusable(true);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf((dark ? 0x3d000000 : 0x27000000) | (palette.blue & 0xffffff)),
                surface(blue ? palette.blueTile : panelTop, panelBottom, edge, 10), null));
        return view;
    }

    private GradientDrawable surface(int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static void heading(TextView view) {
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    }

    private static JSONObject value(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return object;
    }

    private String number(long amount) {
        return numbers.format(amount);
    }

    /**
     * Converts density-independent units to whole pixels; at density 2, dp(14) is 28.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout row() {
        return new LinearLayout(activity);
    }

    private LinearLayout column() {
        LinearLayout layout = row();
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    /**
     * Maps display currency codes to badge text; "MN" reads as chips, and unknown or non-string
     * values give an empty label, which hides the badge.
     */
    static String playerCurrencyLabel(Object value) {
        if (!(value instanceof String)) return "";
        switch ((String) value) {
            case "BRL": return "BRL";
            case "EUR": return "EUR";
            case "USD": return "USD";
            case "T": return "T";
            case "RUB": return "RUB";
            case "MN": return "Fichas";
            default: return "";
        }
    }

    /**
     * One row of the player list; its value equality lets PlayerAdapter.update skip unchanged
     * lists.
     */
    private static final class PlayerEntry {
        final String id;
        final String name;
        final String currencyLabel;
        final boolean online;
        final Long balance;
        final BigDecimal generatedToday;
        final BigDecimal generatedOverall;

        PlayerEntry(String id, String name, String currencyLabel, boolean online, Long balance,
                    BigDecimal generatedToday, BigDecimal generatedOverall) {
            this.id = id;
            this.name = name;
            this.currencyLabel = currencyLabel;
            this.online = online;
            this.balance = balance;
            this.generatedToday = generatedToday;
            this.generatedOverall = generatedOverall;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PlayerEntry)) return false;
            PlayerEntry value = (PlayerEntry) other;
            return id.equals(value.id) && name.equals(value.name)
                    && currencyLabel.equals(value.currencyLabel) && online == value.online
                    && Objects.equals(balance, value.balance)
                    && Objects.equals(generatedToday, value.generatedToday)
                    && Objects.equals(generatedOverall, value.generatedOverall);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, currencyLabel, online, balance, generatedToday,
                    generatedOverall);
        }

        /**
         * Adds the display currency to the spoken name only when there is one.
         */
        String accessibilityName() {
            return currencyLabel.isEmpty() ? name : name + ", moneda de visualización "
                    + currencyLabel;
        }
    }

    private final class PlayerAdapter extends BaseAdapter {
        private List<PlayerEntry> players = Collections.emptyList();

        /**
         * Replaces the rows only when they differ. When preserveTop is set, the first visible
         * player is found again by id and kept at its pixel offset; otherwise the list returns to
         * the top. An empty list just clears.
         */
        void update(List<PlayerEntry> next, boolean preserveTop) {
            if (players.equals(next)) return;
            int top = playerList.getFirstVisiblePosition();
            PlayerEntry anchor = preserveTop && top >= 0 && top < players.size()
                    ? players.get(top) : null;
            View first = playerList.getChildAt(0);
            int offset = first == null ? 0 : first.getTop();
            players = next;
            notifyDataSetChanged();
            if (players.isEmpty()) return;
            int restored = top;
            if (anchor != null) {
                for (int i = 0; i < players.size(); i++) {
                    if (anchor.id.equals(players.get(i).id)) {
                        restored = i;
                        break;
                    }
                }
            }
            int position = anchor == null ? 0
                    : Math.min(restored, players.size() - 1);
            playerList.setSelectionFromTop(position, anchor == null ? 0 : offset);
        }

        /**
         * Repaints only the rows on screen; off-screen rows pick up the new period when getView
         * binds them again.
         */
        void paintEarnings() {
            int first = playerList.getFirstVisiblePosition();
            for (int i = 0; i < playerList.getChildCount(); i++) {
                int position = first + i;
                if (position >= players.size()) break;
                View child = playerList.getChildAt(i);
                if (child instanceof PlayerRow) {
                    ((PlayerRow) child).paintEarnings(players.get(position));
                }
            }
        }

        void paintCurrency() {
            int first = playerList.getFirstVisiblePosition();
            for (int i = 0; i < playerList.getChildCount(); i++) {
                int position = first + i;
                if (position >= players.size()) break;
                View child = playerList.getChildAt(i);
                if (child instanceof PlayerRow) {
                    ((PlayerRow) child).paintAmounts(players.get(position));
                }
            }
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public PlayerEntry getItem(int position) {
            return players.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row accepts clicks when players can be opened or it has an earnings figure to toggle.
         */
        @Override
        public boolean isEnabled(int position) {
            PlayerEntry player = getItem(position);
            return canOpenPlayer() || player.generatedToday != null
                    || player.generatedOverall != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlayerRow row = convertView instanceof PlayerRow
                    ? (PlayerRow) convertView : new PlayerRow();
            row.bind(getItem(position));
            return row;
        }

        /**
         * Must be false because isEnabled varies by row, so the list checks each one.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Fixed 49dp row: online dot, name with an optional currency badge, and on the right the play
     * balance over the earnings figure. The row speaks a single combined description.
     */
    private final class PlayerRow extends LinearLayout {
        private final View dot;
        private final TextView name;
        private final TextView currency;
        private final TextView balance;
        private final LinearLayout amounts;
        private final TextView generated;

        PlayerRow() {
            super(activity);
            setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(49)));
            setPadding(dp(3), 0, dp(2), 0);
            setGravity(Gravity.CENTER_VERTICAL);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            dot = new View(activity);
            LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(dp(8), dp(8));
            marker.rightMargin = dp(8);
            addView(dot, marker);

            name = text("", 14, ink, false);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout nameRow = row();
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            nameRow.addView(name, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            currency = text("", 11, accent, true);
            currency.setSingleLine(true);
            currency.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            currency.setPadding(dp(5), dp(1), dp(5), dp(1));
            currency.setBackground(surface(panelTop, panelBottom, edge, 8));
            LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            currencyParams.setMarginStart(dp(5));
            nameRow.addView(currency, currencyParams);
            FrameLayout nameCell = new FrameLayout(activity);
            nameCell.addView(nameRow, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START
                            | Gravity.CENTER_VERTICAL));
            addView(nameCell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            balance = text("", 13, accent, true);
            balance.setSingleLine(true);
            balance.setGravity(Gravity.END);
            balance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            amounts = column();
            amounts.setGravity(Gravity.END);
            amounts.setPadding(dp(8), 0, 0, 0);
            amounts.addView(balance, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            generated = text("", 13, accent, true);
            generated.setGravity(Gravity.END);
            generated.setFocusable(true);
            generated.setOnClickListener(value -> toggleEarnings());
            amounts.addView(generated, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(amounts, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * The name is clickable and focusable only when players can be opened, and its description
         * says whether it opens the wallet or the game and earnings trace.
         */
        void bind(PlayerEntry player) {
            setTag("club.network.players.row." + player.id);
            dot.setTag("club.network.players.online." + player.id);
            dot.setSelected(player.online);
            GradientDrawable state = new GradientDrawable();
            state.setShape(GradientDrawable.OVAL);
            state.setColor(player.online ? green : quiet);
            dot.setBackground(state);

            name.setText(player.name);
            currency.setText(player.currencyLabel);
            currency.setVisibility(player.currencyLabel.isEmpty() ? View.GONE : View.VISIBLE);
            name.setTag("club.network.players.trace." + player.id);
            boolean open = canOpenPlayer();
            name.setImportantForAccessibility(open ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            name.setContentDescription(!open ? null
                    : (playerWalletAvailable ? "Ver jugador " : "Ver partidas y ganancias de ")
                            + player.accessibilityName());
            name.setOnClickListener(open ? value -> openPlayer(player) : null);
            name.setClickable(open);
            name.setFocusable(open);

            paintAmounts(player);
        }

        void paintAmounts(PlayerEntry player) {
            String amount = player.balance == null ? "" : ChipDisplay.amount(player.balance);
            balance.setText(amount);
            balance.setVisibility(amount.isEmpty() ? View.GONE : View.VISIBLE);
            paintEarnings(player);
        }

        /**
         * The row description combines name, currency, online state and balance. The earnings text
         * reads "Hoy <amount>" or "General <amount>" and hides when both figures are missing; the
         * right column hides when there is neither earnings nor balance.
         */
        void paintEarnings(PlayerEntry player) {
            boolean available = player.generatedToday != null
                    || player.generatedOverall != null;
            BigDecimal value = periodAmount(player.generatedToday,
                    player.generatedOverall);
            String prefix = generalEarnings ? "General " : "Hoy ";
            String display = prefix + (value == null ? "—"
                    : ChipDisplay.format(value));
            generated.setTag("club.network.players.earnings." + player.id);
            generated.setText(display);
            String identity = player.accessibilityName() + (player.online
                    ? ", en línea" : ", desconectado");
            if (player.balance != null) {
                identity += ", " + ChipDisplay.amount(player.balance) + " para jugar";
            }
            generated.setContentDescription(periodLabel() + " de " + player.name + ", "
                    + (value == null ? "sin dato" : ChipDisplay.amount(value)) + ", "
                    + otherPeriod());
            setContentDescription(identity);
            generated.setVisibility(available ? View.VISIBLE : View.GONE);
            amounts.setVisibility(available || player.balance != null
                    ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Group or single-person icon drawn in a 32 × 32 unit space scaled to the view; multiple draws
     * a third figure centred between two smaller ones.
     */
    private final class People extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean multiple;

        People() {
            super(activity);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            canvas.scale(getWidth() / 32f, getHeight() / 32f);
            paint.setColor(accent);
            if (multiple) {
                person(canvas, 5, 12, 3);
                person(canvas, 27, 12, 3);
                paint.setColor(accent);
                person(canvas, 16, 9, 5);
            } else {
                person(canvas, 23, 11, 4);
                paint.setColor(accent);
                person(canvas, 12, 9, 5);
            }
            canvas.restoreToCount(save);
        }

        /**
         * A head circle of radius r, then a rounded body 2.9r wide and 2.3r tall starting 2 units
         * below the head.
         */
        private void person(Canvas canvas, float cx, float top, float radius) {
            canvas.drawCircle(cx, top, radius, paint);
            float shoulder = 1.45f * radius;
            canvas.drawRoundRect(cx - shoulder, top + radius + 2,
                    cx + shoulder, top + radius + 2 + radius * 2.3f,
                    radius, radius, paint);
        }
    }

    private final class OverlayScrollView extends ScrollView {
        OverlayScrollView() {
            super(activity);
        }

        /**
         * Compares the touch position in window coordinates with the panel's window bounds; hidden
         * or null views never match.
         */
        private boolean containsVisible(View view, MotionEvent event) {
            if (view == null || !view.isShown()) return false;
            int[] panel = new int[2];
            int[] overlay = new int[2];
            view.getLocationInWindow(panel);
            getLocationInWindow(overlay);
            float x = event.getX() + overlay[0];
            float y = event.getY() + overlay[1];
            return x >= panel[0] && x < panel[0] + view.getWidth()
                    && y >= panel[1] && y < panel[1] + view.getHeight();
        }

        /**
         * Only ACTION_DOWN is tested. Returning false on a down means this view gets none of the
         * gesture's later events, while gestures that start inside a panel scroll normally.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // A gesture that starts outside every visible panel is not taken by
            // this view, so it reaches the views below.
            return event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && !containsVisible(status, event)
                    && !containsVisible(playerPanel, event)
                    && !containsVisible(activityPanel, event)
                    && !containsVisible(affiliatePanel, event)
                    ? false : super.dispatchTouchEvent(event);
        }
    }

    /**
     * Hosts the diagram and applies pan and pinch-zoom through its scale and translation, with the
     * pivot at the top-left corner. It asks its parent not to intercept during its own gestures
     * and hands vertical drags back when it cannot pan further.
     */
    private final class GraphViewport extends ViewGroup {
        private final int touchSlop;
        private final int minimumSpan;

        private float lastX;
        private float lastY;
        private boolean pinchMoved;
        private boolean pinching;

        private float lastSpan;
        private float lastFocusX;
        private float lastFocusY;

        private final Diagram graph;
        /**
         * scale and origin are the diagram's transform; restingTop is the untouched vertical
         * position below the header; positioned becomes true after the first layout with a
         * measured graph.
         */
        private float scale = 1f, originX, originY, restingTop;
        private float downX, downY;
        private boolean positioned, multiTouch, dragging;
        private int firstPointer = MotionEvent.INVALID_POINTER_ID, secondPointer = MotionEvent.INVALID_POINTER_ID;
        private View resetControl;

        GraphViewport(Diagram graph) {
            super(activity);
            this.graph = graph;
            setTag("club.network.branches");
            setClipChildren(true);
            graph.setPivotX(0);
            graph.setPivotY(0);
            addView(graph, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            minimumSpan = dp(12);
        }

        /**
         * Returns to scale 1 and lets the next layout recentre horizontally and set the resting
         * top.
         */
        void reset() {
            scale = 1f;
            positioned = false;
            requestLayout();
        }

        /**
         * Clamped between 0 and the viewport height less 44dp. The graph follows the new value
         * only while it sits at rest, so a graph the user moved stays put.
         */
        void restingTop(int value) {
            var next = Math.min(Math.max(0, value), Math.max(0, getHeight() - dp(44)));
            var atRest = positioned && scale == 1f
                    && Math.abs(originX - (getWidth() - graph.getWidth()) / 2f) < .5f
                    && Math.abs(originY - restingTop) < .5f;
            restingTop = next;
            if (atRest) {
                originY = next;
                applyTransform();
            }
        }

        /**
         * The graph gets exactly the viewport width and any height it needs, so tall trees extend
         * below the screen and are panned into view.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            var width = MeasureSpec.getSize(widthSpec);
            graph.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(width, resolveSize(MeasureSpec.getSize(heightSpec), heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            graph.layout(0, 0, graph.getMeasuredWidth(), graph.getMeasuredHeight());
            if (!positioned && graph.getHeight() > 0) {
                originX = (getWidth() - graph.getWidth()) / 2f;
                originY = restingTop;
                positioned = true;
            }
            applyTransform();
        }

        /**
         * Clamps the origin before applying it and shows the reset control whenever the scale or
         * position differs from rest by more than half a pixel.
         */
        private void applyTransform() {
            originX = keepReachable(originX, getWidth(), graph.getWidth() * scale);
            originY = keepReachable(originY, getHeight(), graph.getHeight() * scale);
            graph.setScaleX(scale);
            graph.setScaleY(scale);
            graph.setTranslationX(originX);
            graph.setTranslationY(originY);
            if (resetControl != null) {
                var centered = (getWidth() - graph.getWidth()) / 2f;
                var moved = scale != 1f
                        || Math.abs(originX - centered) > .5f
                        || Math.abs(originY - restingTop) > .5f;
                resetControl.setVisibility(moved ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // Clamps the origin so that at least a small part of the content stays on screen.
        private float keepReachable(float origin, int viewportLength, float contentLength) {
            // Example at density 1: a 1000 px viewport and 2000 px of content keep 24 px visible,
            // so the origin stays between -1976 and 976.
            var visible = Math.min(dp(24), Math.min(viewportLength, contentLength));
            return Math.max(visible - contentLength, Math.min(viewportLength - visible, origin));
        }

        /**
         * Tests whether the origin still has room in the drag's direction, using the clamp bounds
         * at the current scale with half a pixel of tolerance.
         */
        private boolean canPan(float direction, float origin, int viewportLength, int contentLength) {
            var boundary = keepReachable(
                    direction > 0 ? Float.MAX_VALUE : -Float.MAX_VALUE,
                    viewportLength, contentLength * scale);
            return direction > 0 ? origin < boundary - .5f : origin > boundary + .5f;
        }

        /**
         * Never less than 12dp, so a near-zero finger distance cannot make the scale ratio
         * explode.
         */
        private float pointerSpan(MotionEvent event, int first, int second) {
            return Math.max(minimumSpan, (float) Math.hypot(
                    event.getX(first) - event.getX(second),
                    event.getY(first) - event.getY(second)));
        }

        /**
         * Rebases tracking on the pointers that remain, skipping the one leaving. The first
         * becomes the pan anchor, and a second restarts the pinch span and focus; with one pointer
         * left, pinching stops.
         */
        private void rebasePinch(MotionEvent event, int leaving) {
            firstPointer = secondPointer = MotionEvent.INVALID_POINTER_ID;
            pinching = false;
            int first = -1;
            for (int index = 0; index < event.getPointerCount(); index++) {
                if (index == leaving) continue;
                if (first < 0) {
                    first = index;
                    firstPointer = event.getPointerId(index);
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                } else {
                    secondPointer = event.getPointerId(index);
                    lastSpan = pointerSpan(event, first, index);
                    lastFocusX = (lastX + event.getX(index)) / 2f;
                    lastFocusY = (lastY + event.getY(index)) / 2f;
                    return;
                }
            }
        }

        /**
         * With one pointer left after a pinch, movement pans; before any pinch movement it is
         * ignored. Two pointers start pinching only after the span or focus moves past the touch
         * slop.
         */
        private void movePinch(MotionEvent event) {
            if (firstPointer == MotionEvent.INVALID_POINTER_ID) return;
            var first = event.findPointerIndex(firstPointer);
            if (first < 0) return;
            if (secondPointer == MotionEvent.INVALID_POINTER_ID) {
                if (pinchMoved) panTo(event.getX(first), event.getY(first));
                return;
            }
            var second = event.findPointerIndex(secondPointer);
            if (second < 0) return;
            var span = pointerSpan(event, first, second);
            var centreX = (event.getX(first) + event.getX(second)) / 2f;
            var centreY = (event.getY(first) + event.getY(second)) / 2f;
            if (!pinching && Math.abs(span - lastSpan) < touchSlop
                    && Math.hypot(centreX - lastFocusX, centreY - lastFocusY) < touchSlop) return;
            // The scale floor is 1 over the graph's larger side; a 2000 px wide graph can shrink
            // to 0.0005 but not to zero.
            var requested = (float) Math.max(
                    1 / (double) Math.max(1, Math.max(graph.getWidth(), graph.getHeight())),
                    (double) scale * span / lastSpan);
            var factor = (double) requested / scale;
            // Keeps the content under the old focus under the new focus. Example: origin 0, focus
            // 100 and a doubling give origin -100, so the point that was at 100 stays at 100.
            final var nextOrigin = new float[] {
                    (float) (centreX - (lastFocusX - originX) * factor),
                    (float) (centreY - (lastFocusY - originY) * factor)
            };
            pinchMoved = true;
            pinching = true;
            lastSpan = span;
            lastFocusX = centreX;
            lastFocusY = centreY;
            // Non-finite results are dropped, leaving the last good transform in place.
            if (!Float.isFinite(nextOrigin[0])
                    || !Float.isFinite(nextOrigin[1])
                    || !Float.isFinite(graph.getWidth() * requested)
                    || !Float.isFinite(graph.getHeight() * requested)) return;
            originX = nextOrigin[0];
            originY = nextOrigin[1];
            scale = requested;
            applyTransform();
        }

        private void panTo(float x, float y) {
            originX += x - lastX;
            originY += y - lastY;
            lastX = x;
            lastY = y;
            applyTransform();
        }

        /**
         * Tracks the gesture before the children see it. Down records the start and claims the
         * touch stream, extra pointers start a pinch, and vertical moves give the parent the
         * stream back when the graph cannot pan that way. Up or cancel clears all tracking.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    downX = lastX;
                    downY = lastY;
                    pinchMoved = false;
                    multiTouch = pinching = dragging = false;
                    firstPointer = secondPointer = MotionEvent.INVALID_POINTER_ID;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    multiTouch = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (secondPointer == MotionEvent.INVALID_POINTER_ID) rebasePinch(event, -1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (multiTouch) {
                        movePinch(event);
                        break;
                    }
                    float horizontal = event.getX() - downX;
                    float vertical = event.getY() - downY;
                    if (Math.abs(vertical) > Math.abs(horizontal)
                            && Math.abs(vertical) > touchSlop) {
                        float delta = dragging ? event.getY() - lastY : vertical;
                        if (delta != 0 && !canPan(delta, originY, getHeight(), graph.getHeight())) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    var leaving = event.getActionIndex();
                    var identifier = event.getPointerId(leaving);
                    if (identifier == firstPointer || identifier == secondPointer) {
                        rebasePinch(event, leaving);
                    }
                    break;
                }
            }
            var accepted = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                secondPointer = MotionEvent.INVALID_POINTER_ID;
                firstPointer = MotionEvent.INVALID_POINTER_ID;
                pinchMoved = false;
                multiTouch = pinching = dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return accepted;
        }

        /**
         * Once two fingers are down, the viewport takes the gesture from the cards; a single
         * finger is taken only when startDrag decides a pan has begun.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (multiTouch) return true;
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
            return startDrag(event);
        }

        /**
         * Pans along the stronger axis only past the touch slop and only when there is room in
         * that direction, so taps reach the cards and blocked drags can scroll the parent.
         */
        private boolean startDrag(MotionEvent event) {
            float horizontal = event.getX() - downX;
            float vertical = event.getY() - downY;
            if (Math.abs(horizontal) > Math.abs(vertical)) {
                if (Math.abs(horizontal) <= touchSlop
                        || !canPan(horizontal, originX, getWidth(), graph.getWidth())) return false;
            } else if (Math.abs(vertical) <= touchSlop
                    || !canPan(vertical, originY, getHeight(), graph.getHeight())) return false;
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        /**
         * Always claims the event so a drag that started on empty space keeps arriving here.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !multiTouch) {
                if (dragging || startDrag(event)) panTo(event.getX(), event.getY());
            }
            return true;
        }
    }

    /**
     * Lays out the club tree. Rows are depth levels spaced by stride, leaves are evenly spaced,
     * and parents sit centred over their first and last child. Cards are reused by club id across
     * binds. Optional commission lines sit in the gaps between levels, and the connecting branches
     * and arrows are drawn behind the cards.
     */
    private final class Diagram extends ViewGroup {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path branches = new Path();
        private final Path directions = new Path();
        private final CommissionLine[] commissionLines = new CommissionLine[4];
        private final int[] commissionLeft = new int[4];
        private final float textScale;
        private final Map<String, Card> cards = new HashMap<>();
        private final Map<String, Node> clubs = new HashMap<>();
        private final ArrayList<Node> ordered = new ArrayList<>();
        private Node root;
        private Long principalChips;
        private int depthMax;
        private int nextLeaf;
        private int cardHeight;
        private int stride;
        private int gutter;
        private int leafSpacing;
        private int offset;

        Diagram() {
            super(activity);
            textScale = Math.max(1f, Math.min(activity.getResources().getConfiguration().fontScale, 1.6f));
            setTag("club.network.diagram");
            setWillNotDraw(false);
            setClipChildren(false);
        }
        /**
         * Counts clubs below the root with at least one member online; the root itself is never
         * counted.
         */
        int activeClubs() {
            int active = 0;
            for (Node node : ordered) {
                if (node.depth > 0 && node.onlineCount != null && node.onlineCount > 0L) active++;
            }
            return active;
        }
        /**
         * Only the appearance or disappearance of the total triggers a layout, since that changes
         * the root card width between 220dp and up to 280dp.
         */
        void bindPrincipalChips(Long value) {
            boolean changed = (principalChips == null) != (value == null);
            principalChips = value;
            if (root != null && root.card != null) root.card.bindPrincipalChips(root, value);
            if (changed) requestLayout();
        }
        /**
         * Rebuilds the nodes from the tree JSON, fills each node's today and general earnings, and
         * reuses or creates one Card per club. It then sizes rows for earnings and commission
         * lines and removes cards for clubs no longer present. An invalid root leaves the previous
         * cards untouched.
         */
        void bind(JSONObject tree, JSONObject commissions, JSONObject earnings,
                  BigDecimal todayPrincipalEarnings, BigDecimal generalPrincipalEarnings) {
            ordered.clear();
            clubs.clear();
            depthMax = 0;
            nextLeaf = 0;
            root = parse(tree, 0);
            if (root == null) return;
            JSONObject today = earnings == null ? null : earnings.optJSONObject("todayByClub");
            JSONObject exactToday = earnings == null ? null : earnings.optJSONObject("todayByClubExact");
            JSONArray histories = earnings == null ? null : earnings.optJSONArray("rows");
            Map<String, BigDecimal> historyByClub = new HashMap<>();
            for (int i = 0; histories != null && i < histories.length(); i++) {
                JSONObject row = histories.optJSONObject(i);
                BigDecimal posted = earningsAmount(row, "posted");
                BigDecimal pending = earningsAmount(row, "pending");
                // Sums above 2^53 - 1 are skipped.
                if (posted == null || pending == null || posted.add(pending)
                        .compareTo(BigDecimal.valueOf(9_007_199_254_740_991L)) > 0) continue;
                // General earnings for a club are posted plus pending from its history row; a
                // later row for the same club replaces an earlier one.
                historyByClub.put(row.optString("sourceClubId"), posted.add(pending));
            }
            Set<String> preserved = new HashSet<>();
            place(root);
            boolean hasEarnings = false;
            for (Node node : ordered) {
                node.todayEarnings = node.depth == 0 ? todayPrincipalEarnings
                        : ClubNetworkEarningsPanel.exactAmount(today == null ? null : today.opt(node.clubId),
                        exactToday == null ? null : exactToday.opt(node.clubId));
                node.generalEarnings = node.depth == 0 ? generalPrincipalEarnings : historyByClub.get(node.clubId);
                hasEarnings |= node.todayEarnings != null || node.generalEarnings != null;
                preserved.add(node.clubId);
                Card card = cards.get(node.clubId);
                if (card == null) {
                    card = new Card();
                    cards.put(node.clubId, card);
                    addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                node.card = card;
                card.bind(node);
            }
            paintSelection();
            // Example with font scale 1: cards are 96dp tall when any club has earnings and 76dp
            // otherwise; font scale is clamped to 1..1.6.
            cardHeight = dp((hasEarnings ? 96 : 76) * textScale);
            boolean configurableCommissions = bindCommissionLines(commissions);
            // Example without commission lines: 76dp cards give a stride of 122dp; with lines, 76
            // + 33 + 36 = 145dp.
            stride = cardHeight + (configurableCommissions ? dp(33) + commissionHeight() : dp(46));
            for (String clubId : new ArrayList<>(cards.keySet())) {
                if (!preserved.contains(clubId)) removeView(cards.remove(clubId));
            }
            requestLayout();
            invalidate();
        }
        void paintEarnings() {
            for (Node node : ordered) if (node.card != null) node.card.paintEarnings(node);
        }

        /**
         * Commission lines are built only from an editable policy; each level lands in the slot of
         * its own level number, a repeated level overwrites the earlier one, and missing slots
         * lose their line.
         */
        private boolean bindCommissionLines(JSONObject commissions) {
            CommissionLevel[] levels = new CommissionLevel[4];
            JSONArray configured = commissions != null
                    && Boolean.TRUE.equals(commissions.opt("editable"))
                    ? commissions.optJSONArray("levels") : null;
            for (int offset = 0; configured != null && offset < Math.min(configured.length(), levels.length); offset++) {
                CommissionLevel level = CommissionLevel.parse(configured.optJSONObject(offset));
                if (level != null) levels[level.level - 1] = level;
            }
            boolean any = false;
            for (int index = 0; index < levels.length; index++) {
                if (levels[index] == null) {
                    if (commissionLines[index] != null) removeView(commissionLines[index]);
                    commissionLines[index] = null;
                    continue;
                }
                if (commissionLines[index] == null) {
                    commissionLines[index] = new CommissionLine();
                    addView(commissionLines[index], new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
                commissionLines[index].bind(levels[index]);
                any = true;
            }
            return any;
        }
        /**
         * With nothing selected the root card is highlighted; otherwise only the selected club's
         * card is.
         */
        void paintSelection() {
            for (Node node : ordered) {
                if (node.card == null) continue;
                node.card.select(selectedClub.isEmpty() ? node.depth == 0 : selectedClub.equals(node.clubId));
            }
        }
        /**
         * Builds a node and its children depth first. Subtrees deeper than 8, entries without an
         * id, repeated ids and unknown kinds are skipped with everything below them.
         */
        private Node parse(JSONObject value, int depth) {
            if (value == null || depth > 8) return null;
            String clubId = value.optString("id");
            String title = value.optString("name");
            String kind = value.optString("kind");
            if (clubId.isEmpty() || clubs.containsKey(clubId)) return null;
            String code = value.optString("publicId");
            if (!"principal".equals(kind) && !"club".equals(kind) && !"union".equals(kind)) return null;
            // Example: a principal with publicId "123456" reads "Unión principal · 123456"; an
            // affiliated union reads "Unión afiliada"; a plain club shows its public id as is.
            String detail = "union".equals(kind) ? "Unión afiliada"
                    : "principal".equals(kind) ? "Unión principal" + (code.matches("[0-9]{6}") ? " · " + code : "")
                    : code;
            Node node = new Node(clubId, title, kind, detail);
            node.ownerId = value.optString("ownerId");
            node.ownerUsername = value.optString("ownerUsername");
            node.onlineCount = nonnegative(value, "onlineCount");
            node.memberCount = "principal".equals(kind) ? null
                    : nonnegative(value, "memberCount");
            // Players are readable for the root, or for any club on a principal network, when the
            // flag is exactly true and the id is a UUID.
            node.canReadPlayers = (principalScope || depth == 0)
                    && Boolean.TRUE.equals(value.opt("canReadPlayers"))
                    && ClubProfilePolicy.uuid(clubId);
            if ((depth > 0 && (principalScope || ownerEarningsScope)
                    || viewingClub && depth == 0)
                    && TableManagementPolicy.integer(value.opt("transferBalance"), 0L)) {
                node.transferBalance = value.optLong("transferBalance");
            }
            JSONObject bankActions = value.optJSONObject("bankActions");
            if (!viewingClub && depth > 0 && ClubProfilePolicy.uuid(clubId) && bankActions != null
                    && (Boolean.TRUE.equals(bankActions.opt("deposit"))
                    || bankActions.optString("withdraw").matches("direct|approval"))) {
                node.bankActions = bankActions;
            }
            clubs.put(clubId, node);
            node.depth = depth;
            JSONArray children = value.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                Node child = parse(children.optJSONObject(i), depth + 1);
                if (child != null) node.children.add(child);
            }
            return node;
        }
        /**
         * Assigns x in leaf units in depth-first order. Example: a root with a leaf A and a club B
         * holding two leaves gives A 0.5, B's leaves 1.5 and 2.5, B 2.0 and the root 1.25.
         */
        private void place(Node node) {
            ordered.add(node);
            depthMax = Math.max(depthMax, node.depth);
            if (node.children.isEmpty()) {
                node.x = nextLeaf++ + 0.5f;
                return;
            }
            for (Node child : node.children) place(child);
            node.x = (node.children.get(0).x + node.children.get(node.children.size() - 1).x) / 2f;
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            gutter = dp(17);
            leafSpacing = dp(168);
            // Exactly two leaves on a 252dp to 370dp screen use a 4dp gutter and split the rest
            // evenly; at 320 the spacing is (320 - 8) / 2 = 156.
            if (nextLeaf == 2 && graphWidth >= dp(252) && graphWidth < dp(370)) {
                gutter = dp(4);
                leafSpacing = (graphWidth - gutter * 2) / 2;
            }
            int width = Math.max(dp(248), gutter * 2 + nextLeaf * leafSpacing);
            int mode = MeasureSpec.getMode(widthSpec);
            int allotted = MeasureSpec.getSize(widthSpec);
            final int allottedWidth = mode == MeasureSpec.EXACTLY ? Math.max(width, allotted) : width;
            width = allottedWidth;
            // Centres the leaf columns when the parent gives more width than they need. Example:
            // 600 px allotted for 538 px of columns gives an offset of 31.
            offset = (width - (gutter * 2 + nextLeaf * leafSpacing)) / 2;
            for (Node node : ordered) {
                // The root card widens to up to 280dp when it shows the chip total; other cards
                // are at most 150dp and 8dp narrower than the leaf spacing.
                int cardWidth = node.depth == 0 ? (principalChips == null
                                ? dp(220) : Math.min(dp(280), width))
                        : Math.min(dp(150), leafSpacing - dp(8));
                node.card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
            }
            int height = top(depthMax) + cardHeight;
            for (int level = 0; level < commissionLines.length; level++) {
                if (commissionLines[level] == null) continue;
                measureCommissionLine(level, width);
                height = Math.max(height, commissionTop(level + 1) + commissionLines[level].getMeasuredHeight());
            }
            setMeasuredDimension(width, root == null ? 0 : height + dp(14));
        }
        @Override protected void onLayout(boolean changed, int left, int topEdge, int right, int bottomEdge) {
            for (Node node : ordered) {
                int measuredWidth = node.card.getMeasuredWidth();
                int cardLeft = Math.round(center(node)) - measuredWidth / 2;
                int cardTop = top(node);
                node.card.layout(cardLeft, cardTop, cardLeft + measuredWidth, cardTop + cardHeight);
            }
            for (int level = 0; level < commissionLines.length; level++) {
                if (commissionLines[level] == null) continue;
                int childLeft = commissionLeft[level];
                int childTop = commissionTop(level + 1);
                commissionLines[level].layout(childLeft, childTop,
                        childLeft + commissionLines[level].getMeasuredWidth(),
                        childTop + commissionLines[level].getMeasuredHeight());
            }
            rebuildBranches();
        }
        private int commissionHeight() {
            return dp(36 * textScale);
        }
        /**
         * Places a line in the gap above depth level. Example with 76dp cards, a 145dp stride and
         * depthMax 2: level 1 starts at 10 + 76 + 26 = 112dp. Levels below the deepest row stack
         * under it 10dp apart.
         */
        private int commissionTop(int level) {
            int top = top(Math.min(level - 1, depthMax)) + cardHeight;
            return top + (level <= depthMax ? dp(26)
                    : dp(10) + (level - depthMax - 1) * (commissionHeight() + dp(10)));
        }
        private int top(int depth) { return dp(10) + depth * stride; }
        private int top(Node node) { return top(node.depth); }
        /**
         * Example: offset 0, gutter 17 and spacing 168 place the first leaf (x 0.5) at 101 px.
         */
        private float center(Node node) { return offset + gutter + node.x * leafSpacing; }
        /**
         * Finds the widest run free of child branches in the row below, keeping 10dp clear of each
         * child centre, and centres a line of up to 136dp there. Example: width 400 with children
         * at 100 and 300 picks 110..290 and places the line at 132.
         */
        private void measureCommissionLine(int level, int width) {
            int start = dp(8);
            int cursor = start;
            int bestStart = cursor;
            int bestWidth = 0;
            for (Node node : ordered) {
                if (node.depth != level + 1) continue;
                int childLeft = Math.round(center(node));
                int space = childLeft - dp(10) - cursor;
                if (space > bestWidth) {
                    bestStart = cursor;
                    bestWidth = space;
                }
                cursor = childLeft + dp(10);
            }
            int trailingSpace = width - dp(8) - cursor;
            if (trailingSpace > bestWidth) {
                bestStart = cursor;
                bestWidth = trailingSpace;
            }
            int lineWidth = Math.min(dp(136 * textScale), bestWidth);
            commissionLeft[level] = bestStart + (bestWidth - lineWidth) / 2;
            commissionLines[level].measure(
                    MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(commissionHeight(), MeasureSpec.EXACTLY));
        }
        private float cardCenter(Card card) {
            return (card.getLeft() + card.getRight()) * 0.5f;
        }
        /**
         * Draws a stem under each parent, a crossbar spanning its children, drops to each child,
         * and an arrowhead 15dp above each child card. It needs laid-out cards, so it runs at the
         * end of onLayout.
         */
        private void rebuildBranches() {
            branches.rewind();
            directions.rewind();
            for (Node node : ordered) {
                if (node.children.isEmpty()) continue;
                float x = cardCenter(node.card);
                float startY = node.card.getBottom();
                float middleY = startY + dp(17);
                branches.moveTo(x, startY);
                branches.lineTo(x, middleY);
                float left = Math.min(x, cardCenter(node.children.get(0).card));
                float right = Math.max(x, cardCenter(node.children.get(node.children.size() - 1).card));
                if (left < right) {
                    branches.moveTo(left, middleY);
                    branches.lineTo(right, middleY);
                }
                for (Node child : node.children) {
                    float childX = cardCenter(child.card);
                    float childTop = child.card.getTop();
                    branches.moveTo(childX, middleY);
                    branches.lineTo(childX, childTop);
                    float arrowTip = childTop - dp(15);
                    directions.moveTo(childX - dp(5), arrowTip + dp(5));
                    directions.lineTo(childX, arrowTip);
                    directions.lineTo(childX + dp(5), arrowTip + dp(5));
                }
            }
            invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(accent);
            canvas.drawPath(branches, paint);
            paint.setColor(green);
            canvas.drawPath(directions, paint);
        }
    }

    /**
     * Tappable label in the diagram gap for one commission level; a click opens the split editor
     * for the rule last bound.
     */
    private final class CommissionLine extends FrameLayout {
        private final TextView label;
        private CommissionLevel rule;

        CommissionLine() {
            super(activity);
            label = text("", 12, accent, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(5), 0, dp(5), 0);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setBackground(surface(panelTop, panelBottom, edge, 13));
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            setFocusable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setForeground(new RippleDrawable(ColorStateList.valueOf((palette.blue & 0xffffff) | 0x55000000),
                    null, surface(-1, -1, -1, 8)));
            setOnClickListener(view -> editCommission(rule));
        }

        /**
         * Version 0 means the level was never saved, so the label invites setup instead of showing
         * the total split.
         */
        void bind(CommissionLevel value) {
            rule = value;
            setTag("club.network.commission.level." + value.level);
            String detail = rule.version == 0L ? "Configurar" : percent(rule.total) + " repartido";
            label.setText("Nivel " + value.level + "  ✎\n" + detail);
            setContentDescription("Editar reparto del nivel " + value.level + ", " + detail);
        }

        /**
         * Reported as a button to accessibility services, since it acts as one.
         */
        @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
    }

    /**
     * A parsed commission split for one level: level 1..4, the server version, one basis-point
     * rate per payer and their sum.
     */
    private static final class CommissionLevel {
        final int level;
        final long version;
        final int[] rates;
        final int total;

        private CommissionLevel(int level, long version, int[] rates, int total) {
            this.level = level;
            this.version = version;
            this.rates = rates;
            this.total = total;
        }

        /**
         * Accepts only a level of 1 to 4 with exactly that many rates, each between 0 and 10000,
         * and a total of at most 10000 (100 %); anything else returns null and the level gets no
         * line.
         */
        static CommissionLevel parse(JSONObject value) {
            if (value == null || !TableManagementPolicy.integer(value.opt("level"), 1L)
                    || value.optLong("level") > 4L
                    || !TableManagementPolicy.integer(value.opt("version"), 0L)) return null;
            int level = value.optInt("level");
            JSONArray configured = value.optJSONArray("ratesBps");
            if (configured == null || configured.length() != level) return null;
            int[] rates = new int[level];
            int total = 0;
            for (int i = 0; i < level; i++) {
                if (!TableManagementPolicy.integer(configured.opt(i), 0L)
                        || configured.optLong(i) > 10_000L) return null;
                rates[i] = configured.optInt(i);
                total += rates[i];
            }
            return total <= 10_000 ? new CommissionLevel(level, value.optLong("version"), rates, total) : null;
        }
    }

  /**
   * One club card: icon, title, subtitle, earnings, an optional chip total for the root, and the
   * online count over the member badge. The card itself is the accessible element with one
   * combined description.
   */
  private final class Card extends LinearLayout {
    private final TextView title;
    private final TextView subtitle;
    private final People icon;
    private final TextView earnings;
    private final LinearLayout chipTotal;
    private final TextView chipAmount;
    private final TextView online;
    private final TextView memberBadge;
    private boolean active;

    Card() {
      super(activity);
      setGravity(Gravity.CENTER_VERTICAL);
      setOrientation(HORIZONTAL);
      setPadding(dp(9), dp(6), dp(8), dp(6));

      icon = new People();
      LinearLayout.LayoutParams iconParams = new LayoutParams(dp(29), dp(32));
      iconParams.rightMargin = dp(7);
      addView(icon, iconParams);

      LinearLayout labels = column();
      title = text("", 15, ink, true);
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      title.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      subtitle = text("", 10, accent, false);
      subtitle.setMaxLines(1);
      subtitle.setEllipsize(TextUtils.TruncateAt.END);
      subtitle.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      labels.addView(title);
      labels.addView(subtitle);
      earnings = text("", 11, accent, false);
      earnings.setMaxLines(2);
      earnings.setFocusable(true);
      earnings.setOnClickListener(view -> toggleEarnings());
      labels.addView(earnings);
      addView(labels, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

      chipTotal = column();
      chipTotal.setGravity(Gravity.CENTER);
      chipTotal.setTag("club.network.total.chips");
      chipTotal.setPadding(dp(6), dp(4), dp(6), dp(4));
      chipTotal.setBackground(surface(panelTop, panelBottom, edge, 8));
      chipTotal.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      TextView chipLabel = text("Fichas totales", 10, quiet, true);
      chipLabel.setGravity(Gravity.CENTER);
      chipTotal.addView(chipLabel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
      chipAmount = text("", 15, accent, true);
      chipAmount.setTag("club.network.total.chips.amount");
      chipAmount.setGravity(Gravity.CENTER);
      chipAmount.setMaxLines(1);
      // Long totals shrink from 15sp down to 9sp to fit the fixed 116dp box.
      chipAmount.setAutoSizeTextTypeUniformWithConfiguration(9, 15, 1, TypedValue.COMPLEX_UNIT_SP);
      chipTotal.addView(chipAmount, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(22)));
      LayoutParams totalParams = new LayoutParams(dp(116), ViewGroup.LayoutParams.WRAP_CONTENT);
      totalParams.leftMargin = dp(6);
      addView(chipTotal, totalParams);
      chipTotal.setVisibility(GONE);

      online = text("", 11, green, true);
      online.setGravity(Gravity.CENTER);
      online.setIncludeFontPadding(false);
      online.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

      LinearLayout metrics = column();
      metrics.setGravity(Gravity.END);
      metrics.addView(online, new LayoutParams(dp(24), dp(24)));
      memberBadge = text("", 10, accent, true);
      memberBadge.setSingleLine(true);
      memberBadge.setIncludeFontPadding(false);
      memberBadge.setCompoundDrawablesRelative(new HomeGlyph("groups", accent, dp(12)),
        null, null, null);
      memberBadge.setCompoundDrawablePadding(dp(2));
      memberBadge.setPadding(dp(3), dp(2), dp(3), dp(2));
      memberBadge.setBackground(surface(panelTop, panelBottom, edge, 6));
      memberBadge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      LayoutParams badgeParams = new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      badgeParams.topMargin = dp(3);
      metrics.addView(memberBadge, badgeParams);
      LayoutParams metricsParams = new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      metricsParams.gravity = Gravity.TOP;
      metricsParams.leftMargin = dp(3);
      addView(metrics, metricsParams);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
      // The card announces one combined description instead of its children.
      labels.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      setFocusable(true);
      updateFace();
    }

    /**
     * Binds a node to a reused card. Tags, texts and listeners are all replaced, so nothing from
     * the previous club carries over. Cards respond to taps only when selectable or openable.
     */
    void bind(Node node) {
      setTag("club.network.card." + node.clubId);
      title.setText(node.title);
      subtitle.setText(node.subtitle);
      subtitle.setVisibility(node.subtitle.isEmpty() ? GONE : VISIBLE);
      if ("union".equals(node.kind)) {
        // Union rows show their subtitle as a tinted tag.
        subtitle.setPadding(dp(4), 0, dp(4), 0);
        subtitle.setBackground(surface(palette.blueTile, panelBottom,
          palette.blueTile, 8));
      } else {
        subtitle.setPadding(0, 0, 0, 0);
        subtitle.setBackground(null);
      }
      icon.multiple = !"club".equals(node.kind);
      icon.invalidate();
      paintEarnings(node);
      memberBadge.setTag("club.network.members." + node.clubId);
      memberBadge.setVisibility(node.memberCount != null ? VISIBLE : GONE);
      if (node.memberCount != null) {
        memberBadge.setText(number(node.memberCount));
      }
      online.setTag("club.network.online." + node.clubId);
      if (node.onlineCount != null) {
        boolean known = node.onlineCount > 0;
        online.setText(number(node.onlineCount));
        // Example: 250 online use 9sp and 1500 use 8sp so the number fits the 24dp circle; zero
        // shows in the quiet colour.
        online.setTextSize(node.onlineCount >= 1000 ? 8f
          : node.onlineCount >= 100 ? 9f : 11f);
        online.setTextColor(known ? green : quiet);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(panelBottom);
        oval.setStroke(dp(1), known ? green : edge);
        online.setBackground(oval);
      }
      boolean viewable = canViewClub(node.clubId);
      setOnClickListener(node.selectable() || viewable ? view -> clubTap(node) : null);
      setClickable(node.selectable() || viewable);
      // Only rows whose club can be opened get the extra accessibility action.
      setAccessibilityDelegate(viewable ? new AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
          super.onInitializeAccessibilityNodeInfo(host, info);
          info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            16973584, "Ver red del club"));
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
          if (action == 16973584) {
            openClubView(node.clubId);
            return true;
          }
          return super.performAccessibilityAction(host, action, arguments);
        }
      } : null);
      // Only the root can carry the chip total; other cards always clear it.
      bindPrincipalChips(node, node.depth == 0 ? diagram.principalChips : null);
    }

    /**
     * Example in today mode: "Hoy +1.250" with a description naming the club and the other period;
     * general mode drops the plus sign. Hidden when both figures are missing.
     */
    void paintEarnings(Node node) {
      BigDecimal value = periodAmount(node.todayEarnings, node.generalEarnings);
      boolean visible = node.todayEarnings != null || node.generalEarnings != null;
      String text = (generalEarnings ? "General " : "Hoy +")
        + (value == null ? "—" : ChipDisplay.amount(value));
      earnings.setTag("club.network.earnings." + (generalEarnings ? "general." : "today.") + node.clubId);
      earnings.setText(text);
      earnings.setContentDescription(periodLabel() + " de " + node.title + ", "
        + (value == null ? "sin dato" : ChipDisplay.amount(value)) + ", "
        + otherPeriod());
      earnings.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Showing the total hides the online circle, puts subtitle parts on separate lines, and adds
     * the total to the card's spoken description.
     */
    void bindPrincipalChips(Node node, Long principal) {
      chipTotal.setVisibility(principal == null ? GONE : VISIBLE);
      String value = principal == null ? "" : ChipDisplay.format(principal);
      if (!value.contentEquals(chipAmount.getText())) {
        chipAmount.setText(value);
      }
      // The root card uses a larger title unless it shows the chip total.
      title.setTextSize(node.depth == 0 && principal == null ? 20 : 15);
      subtitle.setTag(principal == null ? null : "club.network.principal.id");
      subtitle.setMaxLines(principal == null ? 1 : 2);
      String playerFact = node.subtitle;
      if (principal != null) {
        // With the chip total shown, the subtitle parts go on separate lines.
        playerFact = playerFact.replace(" · ", "\n");
      }
      if (!playerFact.contentEquals(subtitle.getText())) {
        subtitle.setText(playerFact);
      }
      online.setVisibility(node.onlineCount == null || principal != null ? GONE : VISIBLE);
      boolean loadedTotal = principal != null;
      setContentDescription(node.title + (node.subtitle.isEmpty() ? "" : ", " + node.subtitle)
        + (node.memberCount == null ? "" : ", " + number(node.memberCount)
        + (node.memberCount == 1 ? " miembro" : " miembros"))
        + (node.onlineCount == null || principal != null ? "" : ", " + number(node.onlineCount) + " en línea")
        + (loadedTotal ? ", Fichas totales del juego, " + value : "")
        + (node.canReadPlayers ? ", jugadores del club" : ""));
    }

    /**
     * Skips work when nothing changed, since each repaint builds a new background drawable.
     */
    void select(boolean value) {
      if (active == value) {
        return;
      }
      active = value;
      setSelected(value);
      updateFace();
    }

    /**
     * Selected cards get an accent border, and in dark mode a blue tile at the top of the
     * gradient.
     */
    private void updateFace() {
      int border = active ? accent : edge;
      int top = active && dark ? palette.blueTile : panelTop;
      setBackground(new RippleDrawable(
        ColorStateList.valueOf((palette.blue & 0x00FFFFFF) | 0x55000000),
        surface(top, panelBottom, border, 11),
        null
      ));
    }
  }

  /** Gradient backdrop with a copper sweep in the upper right corner. */
  private static final class Backdrop extends Drawable {
    private final AppPalette palette;
    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path sweep = new Path();

    Backdrop(boolean dark) {
      this.dark = dark;
      this.palette = AppPalette.of(dark);
    }

    /**
     * Paints three layers: a diagonal page gradient, a radial blue glow centred at the right edge
     * 18 % down, and a translucent copper band curving to the top-right corner. Empty bounds draw
     * nothing.
     */
    @Override
    public void draw(Canvas canvas) {
      float width = getBounds().width();
      float height = getBounds().height();
      if (width <= 0f || height <= 0f) {
        return;
      }
      paint.setShader(new LinearGradient(0f, 0f, width, height, palette.page,
        dark ? 0xFF171B17 : palette.card, Shader.TileMode.CLAMP));
      canvas.drawRect(getBounds(), paint);
      int blue = palette.blueTile & 0x00FFFFFF;
      paint.setShader(new RadialGradient(width, height * 0.18f,
        Math.max(width, height) * 0.74f,
        (dark ? 0x68000000 : 0xFF000000) | blue, blue, Shader.TileMode.CLAMP));
      canvas.drawRect(getBounds(), paint);
      paint.setShader(null);
      paint.setColor((palette.copper & 0x00FFFFFF) | 0x26000000);
      sweep.rewind();
      sweep.moveTo(width * 0.62f, height * 0.19f);
      sweep.cubicTo(width * 0.78f, height * 0.17f, width * 0.92f, height * 0.07f,
        width, 0f);
      sweep.lineTo(width, height * 0.40f);
      sweep.cubicTo(width * 0.87f, height * 0.33f, width * 0.71f, height * 0.29f,
        width * 0.62f, height * 0.19f);
      sweep.close();
      canvas.drawPath(sweep, paint);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
  }
}
