package com.pelrera.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

/** Club-network page used both for the player's own chain and for a club owner viewing a club chain. */
final class ClubNetworkView {
  interface ActionHandler { void submit(String kind, JSONObject payload); }
  interface BankDebtQuoteReader {
    /**
     * The answer arrives later through the callback rather than as a return value.
     */
    void read(String branchId, String principal, long amount, NativeApi.Callback callback);
  }

  private static final int COMMISSION_LEVELS = 4;
  private static final int FULL_PERCENT = 10000;
  private static final int ACCESSIBILITY_VIEW_CLUB = 16973584;

  private final Activity activity;
  private final boolean dark;
  private final boolean viewingClub;
  private final ActionHandler actions;
  private final BankDebtQuoteReader bankDebtReader;
  private final boolean split;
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
  private JSONObject model, bank;
  private boolean affiliationsOpen, canViewClubs;
  private boolean affiliationsAvailable;
  private int actionableInvitations;
  private int treeScrollY;
  private boolean generalEarnings, ownerEarningsScope, commissionSetup;
  private View activityLink, affiliationLink;
  private boolean principalScope, canTraceEarnings;
  private boolean playerWalletAvailable;
  private boolean busy;
  /**
   * These start empty rather than null, so string comparisons on them never see null before the
   * first load.
   */
  private String ownId = "", rootKey = "", activityKey = "", invitationsKey = "",
    selectedClub = "", viewerActor = "";
  private String bankDebtOwner = "", bankDebtTarget = "";
  private long firstTapAt;
  private boolean clubDetailsOpen;
  private boolean clubDetailsAvailable;
  private ClubPanel48 noticesDialog;
  private LinearLayout noticeRows;
  private int unifiedNoticeCount;
  private boolean unifiedNotifications;
  private AlertDialog bankDialog;
  private CheckBox bankDebt;
  private boolean bankDebtInitiallyEligible;
  private boolean bankDebtStale;
  private TextView bankStatus;
  private Button bankSubmit;
  private long bankUnread;
  private Runnable paintBankSubmit;
  private Runnable recheckBankWithdrawal;
  private AlertDialog commissionDialog;
  private TextView commissionStatus;
  private Button commissionSubmit;
  private final ArrayList<View> decisions = new ArrayList<>();
  /**
   * The locale is fixed, so amounts format the same on every device, e.g. 1234567 shows as
   * "1.234.567" with period grouping.
   */
  private final NumberFormat numbers = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-ES"));
  /**
   * Insertion order is kept, so notices iterate in the order first added; putting an existing key
   * again keeps its original position.
   */
  private final Map<String, JSONObject> bankNotices = new LinkedHashMap<>();
  private final Map<String, Long> noticesReading = new HashMap<>();
  /**
   * Bound to the main looper, so anything posted here runs on the UI thread and may touch views.
   */
  private final Handler noticeClock = new Handler(Looper.getMainLooper());
  /**
   * Kept as a field so the same Runnable instance can be handed to removeCallbacks to cancel a
   * pending post; a new method reference would not match the queued one.
   */
  private final Runnable markVisibleNotices = this::seeNotices;
  /**
   * Held once for the same reason: a queued confirmation can only be cancelled with this exact
   * instance.
   */
  private final Runnable confirmClubTap = this::openPlayerSelection;
  private String pendingBankRequest = "";
  private String tappedClub = "";
}
