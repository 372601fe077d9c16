/*
 * Runs a full-screen chess table dialog. It opens a room in one of four ways (create form, given
 * snapshot, delayed spectator view or plain navigation), keeps a table snapshot current through a
 * table stream or timed reads, and paints seats, money, board, captures, clocks and action buttons
 * from that snapshot. Every snapshot passes through receiveTable, which rejects malformed or older
 * data, repaints only the parts whose signature, position or turn changed, and queues chip and
 * piece animations. Taps, drags and buttons end in submit, which sets writing, sends a mutation or
 * retries the stored pending intent, and routes the reply to navigation, a refund close or another
 * receiveTable. A 250 ms pulse on the main looper draws clocks, sends presence heartbeats and
 * falls back to reads, while readTicket and tableStreamTicket make late replies from an earlier
 * room or stream drop out.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChessPanel {
  /**
   * After a compact move receipt while the stream holds state, the next read waits this long, so
   * the stream gets 1.2 s to deliver the confirmed version before pulse falls back to refresh.
   */
  private static final long MOVE_STREAM_TIMEOUT_MS = 1_200L;
  /**
   * Files a to h at indexes 0 to 7; square keys such as "e4" are built from and parsed back to
   * this index.
   */
  private static final String FILES = "abcdefgh";
  /**
   * Prefix of every mutation route; submit appends the command to it, and also uses it to tell
   * whether a stored pending intent belongs to chess and to strip it back to a command.
   */
  private static final String ROUTE = "/api/chess/";
  private final Activity activity;
  private final NativeApi api;
  private final String actor;
  /**
   * Extra gate from the host; active() needs both a showing dialog and this supplier returning
   * true.
   */
  private final BooleanSupplier current;
  /**
   * The create form hands its final submit step to this consumer instead of running it directly.
   */
  private final Consumer<Runnable> moderate;
  private final BooleanSupplier voiceEnabled;
  private final BooleanSupplier voiceSpectatorEnabled;
  private final BooleanSupplier chatEnabled;
  private final ChessChat.MessageAction messageAction;
  private final Runnable onClose;
  private final Runnable onTurn;
  /**
   * Main-looper handler that carries the pulse; the dismiss listener and close() remove every
   * callback on it.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::pulse;
  /**
   * Square views keyed by square name, in layout order from the top-left corner as seen by the
   * local side; emptied whenever the board orientation is rebuilt.
   */
  private final LinkedHashMap<String, ChessSquare> cells = new LinkedHashMap<>();
  private Dialog dialog;
  private FrameLayout scene;
  private ChessChipMotion chipMotion;
  private InitialTableCountdown initialCountdown;
  /**
   * Set when updates may have been missed (pause, lost stream); the next accepted snapshot then
   * animates chips only if it carries a receipt, so a jump in balances is shown without a flow.
   */
  private boolean moneyBaselinePending;
  /**
   * Set once a waiting-phase stand is confirmed with a receipt; it counts as a pending action,
   * keeps chip animations through pause, keeps the wallet visible, and makes stopped() close the
   * panel.
   */
  private boolean closingWithRefund;
  private AppPalette palette = AppPalette.of(true);
  private boolean dark;
  private LinearLayout navigation;
  private Button retry;
  private ChessChat chat;
  private JSONObject table;
  private TextView status;
  private TextView title;
  private LinearLayout body;
  private LinearLayout roomHeader;
  private LinearLayout oppositeChessSeat;
  private LinearLayout localChessSeat;
  private LinearLayout roomFooter;
  private LinearLayout grid;
  /**
   * True for the delayed spectator view; it switches reads to the spectator route, hides the
   * wallet and retry button, freezes clock extrapolation and drives voice in listen mode.
   */
  private boolean delayedSpectator;
  private TextView spectatorLabel;
  private TextView liveVoiceLabel;
  /**
   * Empty means any match of the room; the first projection naming a match fills it.
   */
  private String spectatorMatch = "";
  private ChessSpectatorProjection spectator;
  private ChessVoiceControls voice;
  private boolean voiceEventConnection;
  private String room = "";
  private String selection = "";
  /**
   * Joined text of seats, names, stake, result, draw offer and action flags; paintRoom runs only
   * when a snapshot yields a different value.
   */
  private String roomSignature = "";
  /**
   * Key of the last turn reported to onTurn, in the form match:moveCount:color.
   */
  private String lastSoundTurn = "";
  private PieceDrag drag;
  /**
   * reading, heartbeat and writing mark an in-flight read, presence call and mutation; refresh
   * waits while reading or writing and pulse skips reads while a heartbeat is out.
   */
  private boolean reading;
  private boolean heartbeat;
  private boolean writing;
  private TextView recentMoves;
  private TextView turnLabel;
  private TextView walletAmount;
  private TextView entryAmount;
  private TextView potAmount;
  private TableStandButton standButton;
  /**
   * Opened instead of a search when the play wallet holds less than the stake.
   */
  private final AgentWalletPanel.SeatFunding seatFunding =
      new AgentWalletPanel.SeatFunding();
  /**
   * Counts color-confirmation sheets; a sheet acts only while its number is still the latest, so a
   * sheet left over from an earlier tap does nothing.
   */
  private long seatChoice;
  /**
   * Seat views used as chip endpoints: index 0 is the white seat and 1 the black seat.
   */
  private final View[] moneySeats =
      new View[2];
  /**
   * Side whose seat the wallet anchors to, -1 until a seat is seen; it is kept after the player
   * stands so a refund still has a target.
   */
  private int walletSide = -1;
  private NativeApi.TableStream tableStream;
  private String tableStreamMatch = "";
  /**
   * Raised by every closeTableStream; listener callbacks that carry an older value are ignored.
   */
  private long tableStreamTicket;
  /**
   * tableStreamConnected and tableStreamHasState together decide streamingTable();
   * tableStreamRequested means a stream was opened or adopted for tableStreamMatch.
   */
  private boolean tableStreamConnected;
  private boolean tableStreamHasState;
  private boolean tableStreamRequested;
  private final TextView[] clocks = new TextView[2];
  private final TextView[] captureLabels = new TextView[2];
  private final TextView[] captures = new TextView[2];
  /**
   * Floating pieces animating confirmed moves, keyed by destination square; paintBoard hides the
   * piece on those squares until the view lands.
   */
  private final java.util.LinkedHashMap<String, TextView> pieceMotions =
      new java.util.LinkedHashMap<>();
  /**
   * Scratch buffer for getLocationOnScreen, reused by drag, drop and animation code on the main
   * thread.
   */
  private final int[] dragLocation = new int[2];
  /**
   * True while the board is laid out with black at the bottom.
   */
  private boolean boardFromBlack;
  private Button automaticSeatButton;
  /**
   * Square size last applied in pixels; 0 makes resizeBoard apply the measured size again.
   */
  private int boardSquareSize;
  private View notificationControl;
  /**
   * sampledAt is the elapsedRealtime when serverNow arrived; drawClock adds the time since then to
   * estimate the server clock.
   */
  private long sampledAt;
  private long serverNow;
  /**
   * elapsedRealtime deadlines checked by pulse for the next presence heartbeat and the next read.
   */
  private long nextPresence;
  private long nextRead;
  /**
   * Version named by a compact move receipt that no snapshot has reached yet; while nonzero it
   * counts as a pending action and pulse keeps reading even with a live stream.
   */
  private long confirmedMoveVersion;
  /**
   * Set when a read is asked for during another read or a write, so one follow-up read runs when
   * the read reply arrives.
   */
  private boolean refreshAgain;
  /**
   * Raised by each read, each write and each navigation; a read reply whose ticket is no longer
   * current is dropped.
   */
  private long readTicket;
  private boolean playWallet;
  private long walletBalance;
  /**
   * Back press scheduled a stand after the hand; a confirmed receipt for that stand then leaves
   * the room.
   */
  private boolean standOnBack;
  /**
   * Set when the panel reopens on a seat the player returned to; the first accepted snapshot then
   * cancels a scheduled after-hand stand.
   */
  private boolean cancelStandOnReturn;
  /**
   * Only stores collaborators; no view exists until open or openSpectator builds the dialog.
   */
  ChessPanel(Activity activity,
             NativeApi api,
             String actor,
             BooleanSupplier current,
             Consumer<Runnable> moderate,
             BooleanSupplier voiceEnabled,
             BooleanSupplier voiceSpectatorEnabled,
             BooleanSupplier chatEnabled,
             ChessChat.MessageAction messageAction,
             Runnable onClose,
             Runnable onTurn) {
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.current = current;
    this.moderate = moderate;
    this.voiceEnabled = voiceEnabled;
    this.voiceSpectatorEnabled = voiceSpectatorEnabled;
    this.chatEnabled = chatEnabled;
    this.messageAction = messageAction;
    this.onClose = onClose;
    this.onTurn = onTurn;
  }
  // Mesa visible para el jugador; nula en la vista de espectador.
  JSONObject locationTable() { return showing() && !delayedSpectator ? table : null; }
  /**
   * Every cast of activity to MainActivity that follows a true result relies on this instanceof
   * test.
   */
  private boolean automaticSeating() {
    return activity instanceof MainActivity
        && ((MainActivity) activity).automaticSeating();
  }
  /**
   * Runs when the host's seating queue changes. If the queue button exists it is repainted in
   * place, with full meaning neither color is free; otherwise an unseated player gets a full
   * paintRoom so the button can appear.
   */
  void seatingChanged() {
    if (!active() || table == null || !automaticSeating()) return;
    if (automaticSeatButton != null) {
      MainActivity host = (MainActivity) activity;
      host.paintTableQueueButton(
          automaticSeatButton,
          "chess",
          room,
          !colorAvailable(table, "w") && !colorAvailable(table, "b"));
      automaticSeatButton.setEnabled(!host.tableQueueBusy());
      String problem = host.tableQueueProblem("chess", room);
      if (!problem.isEmpty()) status.setText(problem);
    } else if (!seatColorValid(table.optString("yourColor"))) paintRoom();
  }
  /** A seat given by the queue turns the delayed view of that table into the player's own, as a join from it does. */
  void seatGiven(String sourceRoom, String assignedRoom) {
    // Only the delayed view of the same source room is converted; the assigned room may differ,
    // and navigate reads it fresh.
    if (!active() || !delayedSpectator || !room.equals(sourceRoom)) return;
    delayedSpectator = false;
    spectatorLabel.setVisibility(View.GONE);
    navigate(assignedRoom);
  }
  void open(
      String id,
      boolean unlisted,
      JSONObject initialTable,
      boolean darkTheme) {
    open(id, unlisted, initialTable, darkTheme, false);
  }
  void open(
      String id,
      boolean unlisted,
      JSONObject initialTable,
      boolean darkTheme,
      boolean returnedToSeat) {
    // The flag needs a valid id; when it is set the passed snapshot is dropped, so openScreen
    // reads the table before confirmReturningSeat acts on it.
    cancelStandOnReturn = returnedToSeat && validId(id);
    openScreen(id, unlisted, cancelStandOnReturn ? null : initialTable,
        darkTheme);
  }
  void openSpectator(String id, boolean darkTheme) {
    openSpectator(id, darkTheme, "");
  }
  void openSpectator(String id, boolean darkTheme, String matchId) {
    openSpectator(id, darkTheme, matchId, null);
  }
  void openSpectator(
      String id, boolean darkTheme, String matchId, NativeApi.TableStream stream) {
    // matchId must be non-null and either empty or a valid id; on rejection the stream handed over
    // is closed here because the caller passed it on.
    if (!validId(id) || matchId == null
        || !matchId.isEmpty() && !validId(matchId)) {
      if (stream != null) stream.close();
      return;
    }
    delayedSpectator = true;
    spectatorMatch = matchId;
    openScreen(id, false, null, darkTheme, stream);
  }
  private void openScreen(
      String id, boolean unlisted, JSONObject initialTable, boolean darkTheme) {
    openScreen(id, unlisted, initialTable, darkTheme, null);
  }
  /**
   * Builds the dialog tree: navigation row, optional spectator labels, scrolling body, next-game
   * badge, status, retry and chat in root, with the chip and countdown overlays stacked above root
   * in scene. voice and status are created before navigation adds the voice view, and the dismiss
   * listener is set before showing.
   */
  private void openScreen(
      String id, boolean unlisted, JSONObject initialTable, boolean darkTheme,
      NativeApi.TableStream initialStream) {
    dark = darkTheme;
    palette = AppPalette.of(darkTheme);
    scene = new FrameLayout(activity);
    LinearLayout root = column();
    if (darkTheme) root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { palette.page, 0xFF171B17 }));
    else root.setBackgroundColor(palette.page);
    root.setPadding(dp(8), dp(4), dp(8), dp(4));
    navigation = row();
    navigation.setGravity(Gravity.CENTER_VERTICAL);
    Button back = button("‹", this::tryClose);
    back.setTag("chess.back");
    back.setContentDescription("Volver a las mesas del club");
    navigation.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    title = text("Ajedrez", 17);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(null, Typeface.BOLD);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    // In portrait the title goes right after the back button; in landscape it is added last, and
    // resizeForWindow moves it by the same rule.
    boolean landscape = activity.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
    LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
        0, dp(48), 1);
    if (!landscape) navigation.addView(title, titleLayout);
    status = text("", 13);
    status.setTag("chess.status");
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Voice messages go to the status line, and the last known event-connection state is replayed
    // because setVoiceEventConnection may have run before any voice controls existed.
    voice = new ChessVoiceControls(activity, api, actor, status::setText);
    voice.setEventConnection(voiceEventConnection);
    voice.resume();
    // The result button reads the room through a supplier, so it follows later navigation without
    // being rebuilt.
    navigation.addView(new LastTableResultButton(activity, darkTheme, api, actor,
        "chess", () -> room, this::active), new LinearLayout.LayoutParams(dp(40), dp(40)));
    if (notificationControl != null) navigation.addView(notificationControl,
        new LinearLayout.LayoutParams(dp(40), dp(44)));
    navigation.addView(voice.view());
    if (landscape) navigation.addView(title, titleLayout);
    root.setFocusableInTouchMode(true);
    root.requestFocus();
    root.addView(navigation);
    if (delayedSpectator) {
      spectatorLabel = text("Vista de espectador · 60 s de retraso", 12);
      spectatorLabel.setTag("chess.spectator.delay");
      spectatorLabel.setPadding(dp(8), 0, dp(8), dp(4));
      root.addView(spectatorLabel);
      liveVoiceLabel = text("Voz en directo", 11);
      liveVoiceLabel.setTag("chess.spectator.liveVoice");
      liveVoiceLabel.setGravity(Gravity.END);
      liveVoiceLabel.setPadding(dp(8), 0, dp(8), dp(4));
      liveVoiceLabel.setVisibility(View.GONE);
      root.addView(liveVoiceLabel);
    }
    // A null route makes submit retry the stored pending intent instead of sending a new action.
    retry = button("Comprobar acción pendiente", () -> submit(null, null));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body = column());
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    nextGameBadge = NextRoundCountdown.badge(activity, "chess.next.game");
    LinearLayout.LayoutParams nextGameLayout =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(22));
    nextGameLayout.gravity = Gravity.CENTER_HORIZONTAL;
    root.addView(nextGameBadge, nextGameLayout);
    root.addView(status);
    root.addView(retry);
    retry.setVisibility(View.GONE);
    chat = new ChessChat(activity, api, actor, this::active, moderate, messageAction);
    root.addView(chat.view());
    // Any setText("") on status hides the line and any text shows it, so callers never toggle its
    // visibility themselves.
    status.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
      }

      @Override
      public void afterTextChanged(Editable s) { }
    });
    status.setVisibility(View.GONE);
    // Back press goes through tryClose so a seated player stands or schedules a stand instead of
    // just leaving the screen.
    dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
      @Override
      public void onBackPressed() { tryClose(); }
    };
    scene.addView(root, new FrameLayout.LayoutParams(-1, -1));
    // chipMotion locates its endpoints through moneyAnchor and calls paintMoney as amounts land,
    // so labels change in step with the animation.
    chipMotion = new ChessChipMotion(activity, this::moneyAnchor, this::paintMoney);
    scene.addView(chipMotion, new FrameLayout.LayoutParams(-1, -1));
    initialCountdown = new InitialTableCountdown(activity, () -> grid);
    scene.addView(initialCountdown, new FrameLayout.LayoutParams(-1, -1));
    dialog.setContentView(scene);
    dialog.setCanceledOnTouchOutside(false);
    // Teardown on any dismiss: stream, drag, floating pieces, chips, voice and all timer callbacks
    // go before the host is told through onClose.
    dialog.setOnDismissListener(ignored -> {
      closeTableStream();
      clearDrag(false);
      clearPieceMotion(false);
      chipMotion.clear();
      voice.stop();
      timer.removeCallbacksAndMessages(null);
      onClose.run();
    });
    NativeActionSheet.showImmersive(dialog);
    if (dialog.getWindow() != null) {
      dialog.getWindow().setLayout(-1, -1);
      chat.configureWindow(dialog.getWindow(), root);
    }
    // Entry paths: an empty id shows the create form; a given snapshot is applied at once with a
    // read if it is rejected; a spectator adopts a matching stream or opens its own; otherwise
    // navigate resets state and reads.
    if (id.isEmpty()) {
      create(unlisted, darkTheme);
      showRetry();
    } else if (initialTable != null) {
      room = id;
      if (!receiveTable(initialTable, id)) refresh();
    } else if (delayedSpectator) {
      room = id;
      // The first spectator read waits 2.4 s, giving the stream a chance to deliver the projection
      // first.
      nextRead = SystemClock.elapsedRealtime() + 2_400L;
      // A handed-over stream is adopted only for this actor, room and match; transferTo moves its
      // frames to this panel's listener, and if that fails the stream state is reset.
      if (initialStream != null && initialStream.matches(
          actor, "chess", room, spectatorMatch, true)) {
        tableStream = initialStream;
        tableStreamMatch = spectatorMatch;
        tableStreamRequested = true;
        if (!initialStream.transferTo(tableStreamListener(room, tableStreamTicket))) {
          closeTableStream();
        }
      } else {
        if (initialStream != null) initialStream.close();
      }
      syncTableStream();
    } else navigate(id);
    // Starts the pulse loop, which reschedules itself every 250 ms while the dialog shows.
    timer.post(tick);
  }
  boolean showing() { return dialog != null && dialog.isShowing(); }
  /**
   * After a size or orientation change, drags and floating pieces use stale screen coordinates, so
   * they are dropped and the board is repainted before squares are resized.
   */
  void resizeForWindow() { if (showing()) {
    clearDrag(false);
    clearPieceMotion(true);
    boolean landscape = activity.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
    // Target index: last child in landscape, index 1 after the back button in portrait.
    int target = landscape ? navigation.getChildCount() - 1 : 1;
    if (navigation.indexOfChild(title) != target) {
      LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) title.getLayoutParams();
      navigation.removeView(title);
      navigation.addView(title, target, layout);
    }
    resizeBoard();
    scene.requestApplyInsets();
    if (dialog.getWindow() != null)
      FullscreenWindow.hideBars(dialog.getWindow());
  }}
  void setNotificationControl(View control) { notificationControl = control; }
  String rotationRoom() { return room; }
  String rotationMatch() { return delayedSpectator ? spectatorMatch : ""; }
  boolean rotationSpectator() { return delayedSpectator; }
  /**
   * A stream that already holds state keeps the table current, so only non-streaming players read.
   */
  void invalidateTables() { if (!delayedSpectator && !streamingTable()) refresh(); }
  void close() { if (showing()) dialog.dismiss(); timer.removeCallbacksAndMessages(null); }
  boolean requestingMicrophone() { return showing() && voice.requestingPermission(); }
  boolean hasLiveMicrophone(String roomId) {
    return active() && roomId.equals(room) && voice.hasLiveMicrophone();
  }
  /**
   * Pausing closes the stream, so updates can be missed; moneyBaselinePending keeps the balance
   * jump on the next snapshot from being animated, and a refund close keeps its chips.
   */
  void paused() {
    if (!showing()) return;
    closeTableStream();
    clearDrag(false);
    clearPieceMotion(true);
    moneyBaselinePending = true;
    if (!closingWithRefund) chipMotion.clear();
    paintMoney();
    voice.pause();
  }
  /**
   * During a refund close the panel closes instead of staying open in the background.
   */
  void stopped() { if (showing()) {
    closeTableStream();
    clearDrag(false); clearPieceMotion(true); chipMotion.clear(); if (closingWithRefund) {
      close(); return;
    }
    voice.stop();
  }}
  /**
   * nextRead = 0 makes the next pulse read at once, and syncTableStream reopens the stream if one
   * is needed.
   */
  void resumed() { if (showing()) {
    voice.resume(); nextRead = 0; syncTableStream(); chat.refresh();
  }}
  void refreshChat() { if (showing()) chat.refresh(); }
  void setVoiceEventConnection(boolean connected) {
    voiceEventConnection = connected;
    if (voice != null) voice.setEventConnection(connected);
  }
  void voiceChanged() { if (showing()) voice.invalidatePresence(); }
  /**
   * Returns true only when the voice controls consumed this request code; a read then follows.
   */
  boolean permissionResult(int requestCode, int[] result) {
    if (!showing() || !voice.permissionResult(requestCode, result)) return false;
    nextRead = 0;
    refresh();
    return true;
  }
  /**
   * A seated player closes at once while an action is pending. Without scheduled stands an idle
   * stand or leave is sent, or the exit is refused; an already scheduled stand closes; otherwise
   * an after-hand stand is scheduled and standOnBack makes its confirmation leave the room.
   */
  private void tryClose() {
    if (table != null && !delayedSpectator
        && table.optString("yourColor").matches("[wb]")) {
      if (actionPending()) { close(); return; }
      if (!actions().optBoolean("standAfterHand")) {
        String action = idleStandAction();
        if (!action.isEmpty()) { act(action, action); return; }
        status.setText("Actualiza la mesa antes de salir.");
        return;
      }
      if (table.optBoolean("standAfterHand")) { close(); return; }
      standOnBack = true;
      submit("stand", scheduledStandPayload("afterHand"));
      return;
    }
    close();
  }
  private boolean active() { return showing() && current.getAsBoolean(); }
  /**
   * Never null: an empty object stands in for a missing table or actions block, so every
   * optBoolean flag reads false.
   */
  private JSONObject actions() {
    JSONObject value = table == null ? null : table.optJSONObject("actions");
    return value == null ? new JSONObject() : value;
  }
  private void navigate(String id) { navigate(id, null); }
  /**
   * Resets all per-room state; an empty id closes the dialog. Raising readTicket drops any read
   * still in flight for the previous room.
   */
  private void navigate(String id, JSONObject initialTable) { if (active()) {
    if (id.isEmpty()) { close(); return; }
    closeTableStream();
    clearDrag(false); clearPieceMotion(false); voice.clear(); chat.attach("");
    // Moving to another room drops the pending cancel of a scheduled stand.
    if (!room.isEmpty() && !room.equals(id)) cancelStandOnReturn = false;
    room = id; table = null; selection = ""; roomSignature = ""; lastSoundTurn = "";
    spectatorMatch = ""; spectator = null; title.setText("Ajedrez");
    body.removeAllViews(); roomFooter = null; grid = null; roomHeader = null;
    // show(0, 0) clears the initial countdown.
    cells.clear(); if (initialCountdown != null) initialCountdown.show(0, 0);
    walletAmount = null; potAmount = null; entryAmount = null;
    recentMoves = null; turnLabel = null; standButton = null;
    nextPresence = 0; NextRoundCountdown.paint(nextGameBadge, "");
    chipMotion.clear(); walletSide = -1; moneyBaselinePending = false;
    closingWithRefund = false;
    readTicket++; reading = false; refreshAgain = false; confirmedMoveVersion = 0;
    // A snapshot from a join or create reply is applied directly; a read follows only when there
    // is none or it is rejected.
    if (initialTable != null && receiveTable(initialTable, id)) return;
    refresh();
  }}
  /**
   * Counts only when the stream is connected and its last frame was accepted.
   */
  private boolean streamingTable() { return tableStreamConnected && tableStreamHasState; }
  private boolean actionPending() {
    return writing || confirmedMoveVersion > 0 || closingWithRefund;
  }
  /**
   * A spectator needs a stream until the projection is complete, a player while the table grants
   * presence. An existing request for the same match is kept. The ticket is captured before
   * opening, and if it changed during the open call the new stream is closed at once.
   */
  private void syncTableStream() {
    if (!active()) return;
    final boolean spectatorStream = delayedSpectator;
    final String matchId = spectatorStream ? spectatorMatch : "";
    final boolean needsStream = spectatorStream
        ? spectator == null || !spectator.complete
        : table != null && actions().optBoolean("presence");
    if (!needsStream) {
      if (tableStreamRequested) closeTableStream();
      return;
    }
    // Requesting again for the same match would only reopen a working stream.
    if (tableStreamRequested && matchId.equals(tableStreamMatch)) return;
    closeTableStream();
    final long ticket = tableStreamTicket;
    final String expected = room;
    tableStreamMatch = matchId;
    tableStreamRequested = true;
    final NativeApi.TableFrames frames =
        tableStreamListener(expected, ticket);
    final NativeApi.TableStream openedStream = spectatorStream
        ? api.openSpectatorTableStream(actor, expected, matchId, frames)
        : api.openTableStream(actor, "chess", expected, matchId, frames);
    if (ticket == tableStreamTicket) tableStream = openedStream;
    else if (openedStream != null) openedStream.close();
  }
  /**
   * Frames and connection changes are applied only while the ticket, activity and room still match
   * the ones the stream was opened for.
   */
  private NativeApi.TableFrames tableStreamListener(String expected, long ticket) {
    return new NativeApi.TableFrames() {
      @Override public void tableFrame(JSONObject document) {
        if (ticket != tableStreamTicket || !active()
            || !expected.equals(room)) return;
        // Player frames count as confirmed moves only when the stream already held state, so the
        // first frame after connecting repaints without piece animation.
        boolean accepted = delayedSpectator
            ? receiveSpectator(document, expected)
            : receiveTable(document, expected, streamingTable());
        // receiveTable can end in syncTableStream, which may close or replace this stream, so the
        // ticket is checked again before recording the result; a rejected frame forces a read.
        if (ticket != tableStreamTicket) return;
        tableStreamHasState = accepted;
        if (!accepted) nextRead = 0;
      }
      @Override public void tableConnection(boolean connected) {
        if (ticket != tableStreamTicket || !active()
            || !expected.equals(room)) return;
        boolean wasActive = streamingTable();
        tableStreamConnected = connected;
        if (!connected) tableStreamHasState = false;
        // Al perder el flujo se vuelve a leer y se descartan las animaciones en curso.
        if (wasActive && !connected) {
          nextRead = 0;
          moneyBaselinePending = true;
          clearDrag(false);
          clearPieceMotion(true);
          if (!closingWithRefund) chipMotion.clear();
          paintMoney();
        }
      }
    };
  }
  /**
   * Raising the ticket first makes the old listener ignore any frames delivered during or after
   * close.
   */
  private void closeTableStream() {
    tableStreamTicket++;
    if (tableStream != null) tableStream.close();
    tableStream = null;
    tableStreamMatch = "";
    tableStreamHasState = false;
    tableStreamConnected = false;
    tableStreamRequested = false;
  }
  void currencyChanged() {
    paintMoney();
    if (chipMotion != null) chipMotion.invalidate();
  }
  /**
   * Endpoints 0 and 1 are the white and black seats, 2 the pot, 3 the entry label; anything else
   * has no anchor.
   */
  private View moneyAnchor(int endpoint) {
    if (endpoint == 2) return potAmount;
    if (endpoint == 3) return entryAmount;
    return endpoint >= 0 && endpoint < moneySeats.length
        ? moneySeats[endpoint] : null;
  }
  /**
   * Does nothing until paintRoom has built the labels. The pot shown is the real pot plus chips
   * still flying toward it, never below zero, and the pot label stays in layout while hidden.
   */
  private void paintMoney() {
    if (table == null || entryAmount == null || potAmount == null
        || walletAmount == null) return;
    setMoneyLabel(
        entryAmount,
        "Entrada · " + ChipDisplay.amount(table.optLong("stake")));
    BigDecimal actualPot = ChessChipFlow.pot(table);
    BigDecimal pendingPot = chipMotion.pendingPot();
    BigDecimal displayedPot = actualPot.add(pendingPot)
        .max(BigDecimal.ZERO);
    boolean hasPot = actualPot.signum() > 0 || pendingPot.signum() > 0;
    potAmount.setVisibility(hasPot ? View.VISIBLE : View.INVISIBLE);
    if (hasPot) {
      setMoneyLabel(potAmount, "Bote · " + ChipDisplay.amount(displayedPot));
    }
    // Credits still in flight are held back from the wallet label, so it rises as chips land: a
    // balance of 500 with 100 in flight shows 400.
    BigDecimal credit = chipMotion.pendingCredit(walletSide);
    boolean visible = !delayedSpectator && walletSide >= 0
        && (ChessChipFlow.side(table.optString("yourColor")) >= 0
            || closingWithRefund || credit.signum() > 0);
    walletAmount.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible) {
      setMoneyLabel(walletAmount,
          "Saldo · " + ChipDisplay.amount(
              BigDecimal.valueOf(walletBalance).subtract(credit)
                  .max(BigDecimal.ZERO)));
    }
  }
  /**
   * Skips setText when the text is unchanged, avoiding a relayout on every update.
   */
  private static void setMoneyLabel(TextView view, String value) {
    if (!value.contentEquals(view.getText())) view.setText(value);
  }
  /**
   * A complete spectator projection is never read again. While reading or writing, the call only
   * records refreshAgain, so concurrent requests collapse into one follow-up read.
   */
  void refresh() {
    if (!active() || room.isEmpty()) return;
    if (delayedSpectator && spectator != null && spectator.complete) return;
    if (reading || writing) { refreshAgain = true; return; }
    reading = true;
    // The read deadline moves forward before the request so the pulse does not send another read
    // meanwhile.
    deferRead();
    final long ticket = ++readTicket;
    final String expected = room;
    String route = delayedSpectator
        ? ChessSpectatorProjection.route(expected, spectatorMatch)
        : "/api/chess/table?roomId=" + expected;
    api.chessRequest(actor, route, null, (document, error) -> {
      if (ticket != readTicket) return;
      reading = false;
      if (!active()) return;
      if (error != null) {
        // A PIN rejection forgets the stored PIN for this room, so the next attempt asks again.
        if (TablePinAccess.required(error)
            && activity instanceof MainActivity) {
          ((MainActivity) activity).forgetTablePin("chess", expected);
        }
        // Spectator access errors (401, 403, 404) also end live voice and hide its label.
        if (delayedSpectator) {
          if (error.status == 401 || error.status == 403
              || error.status == 404) {
            voice.clear();
            liveVoiceLabel.setVisibility(View.GONE);
          }
          status.setText(error.getMessage());
        } else if (error.status == 404 && !expected.isEmpty()
            && !actions().optBoolean("presence")) {
          // 404 for a player without presence means the table is gone, so the dialog closes.
          navigate("");
        } else status.setText(error.getMessage());
      } else if (delayedSpectator) receiveSpectator(document, expected);
      else receiveTable(document, expected);
      // The follow-up read is skipped when a stream now supplies state.
      if (refreshAgain) {
        refreshAgain = false;
        if (!streamingTable()) refresh();
      }
    });
    showRetry();
  }
  private void deferRead() {
    // Intervalo de lectura según el modo: espectador, esperando rival o normal.
    nextRead = SystemClock.elapsedRealtime()
        + (delayedSpectator ? 2_500 : awaitingRival() ? 1_500 : 5_000);
  }
  /**
   * True only for a waiting table where this player holds presence, which shortens the read
   * interval to 1.5 s.
   */
  private boolean awaitingRival() {
    return table != null && "waiting".equals(table.optString("phase"))
        && actions().optBoolean("presence");
  }
  /**
   * The projection is checked for room, match, version and snapshot rules; a failure clears voice
   * and returns false. An older serverNow is ignored but reported as accepted, so a stream keeps
   * its state. Clearing table on a match change lets receiveTable accept the new match even with a
   * lower version.
   */
  private boolean receiveSpectator(JSONObject response, String roomId) {
    ChessSpectatorProjection parsed =
        ChessSpectatorProjection.read(response, roomId, spectatorMatch);
    if (parsed == null || parsed.table.optLong("version") < 1
        || !SnapshotRules.temporaryValid(parsed.table)) {
      voice.clear();
      liveVoiceLabel.setVisibility(View.GONE);
      status.setText("No se pudo comprobar la vista retrasada.");
      return false;
    }
    if (spectator != null && parsed.serverNow < spectator.serverNow) {
      return true;
    }
    if (spectatorMatch.isEmpty() && !parsed.matchId.isEmpty()) {
      spectatorMatch = parsed.matchId;
      // The stream was requested for the empty match, so it is relabelled to the adopted one and
      // syncTableStream does not reopen it.
      if (tableStreamRequested) tableStreamMatch = spectatorMatch;
    }
    if (table != null && !parsed.matchId.equals(
        spectator == null ? "" : spectator.matchId)) {
      table = null;
      roomSignature = "";
    }
    spectator = parsed;
    spectatorLabel.setText(parsed.label());
    // The raw response, not the projection, supplies serverNow to receiveTable.
    return receiveTable(parsed.table, response, roomId, false);
  }
  private boolean receiveTable(JSONObject response, String roomId) {
    return receiveTable(response, roomId, false);
  }
  /**
   * Takes the "table" object out of a reply; a null reply goes on as a null table and is rejected.
   */
  private boolean receiveTable(
      JSONObject response, String roomId, boolean confirmedMove) {
    return receiveTable(response == null ? null
        : response.optJSONObject("table"), response, roomId, confirmedMove);
  }
  /**
   * A snapshot must match the room and carry position, clock, actions, players, version ≥ 1, a
   * positive serverNow and a parseable FEN; otherwise status reports the failure and false is
   * returned. It returns true when the snapshot was applied or was just older than the one held.
   */
  private boolean receiveTable(
      JSONObject next, JSONObject response, String roomId, boolean confirmedMove) {
    JSONObject board = next == null ? null : next.optJSONObject("position");
    long nextNow = response == null ? 0 : response.optLong("serverNow");
    if (next == null || !roomId.equals(next.optString("id"))
        || !SnapshotRules.temporaryValid(next) || board == null
        || next.optJSONObject("clock") == null
        || next.optJSONObject("actions") == null
        || next.optJSONArray("players") == null
        || next.optLong("version") < 1 || nextNow <= 0
        || board(board.optString("fen")) == null) {
      status.setText("No se pudo comprobar la mesa de ajedrez.");
      return false;
    }
    // Una instantánea más antigua no sobrescribe la actual.
    if (table != null && (next.optLong("version") < table.optLong("version")
        || next.optLong("version") == table.optLong("version")
        && nextNow < serverNow)) return true;
    // With version 12 held at serverNow 1000, version 11 or version 12 at 990 was dropped above,
    // while version 12 at 1000 or later is applied again.
    JSONObject previous = table;
    // The first snapshot always counts as a changed position.
    boolean changedFen = table == null
        || !board.optString("fen")
        .equals(table.optJSONObject("position").optString("fen"));
    boolean sameSide = activeSide(next).equals(activeSide(table));
    // Taken before the checks below, so the board repaints when this call empties a selection that
    // was set.
    boolean clearedSelection = selection.isEmpty();
    List<PieceMove> animatedMoves = Collections.emptyList();
    // Pieces animate only for confirmed moves seen by a player, and only when system animators are
    // on.
    if (changedFen && confirmedMove && !delayedSpectator
        && ValueAnimator.areAnimatorsEnabled()) {
      animatedMoves = confirmedPieceMoves(table, next);
    }
    // Reutiliza la pieza soltada como primer tramo de la animación.
    TextView draggedPiece = null;
    // The ghost is reused only when the piece was dropped exactly on the first animated move, such
    // as a drag from e2 released on e4 and confirmed as e2 to e4.
    if (!animatedMoves.isEmpty() && drag != null && drag.ghost != null
        && drag.released && animatedMoves.get(0).from.equals(drag.square)
        && animatedMoves.get(0).to.equals(drag.releasedTo)) {
      draggedPiece = drag.ghost;
      // Stops the slide toward the drop square and its end action before the ghost becomes the
      // animated piece.
      draggedPiece.animate().withEndAction(null).cancel();
      drag = null;
    }
    if (changedFen) clearPieceMotion(false);
    // A drag in progress ends when the position changes, moving is no longer allowed or the match
    // changes.
    if (drag != null && (changedFen || !next.optJSONObject("actions")
        .optBoolean("move") || !next.optString("matchId").equals(
            table.optString("matchId")))) clearDrag(false);
    // The selection is cleared when moves can't be prepared, when there was no earlier table, when
    // the match changed, or when the square no longer holds one of the player's pieces.
    if (!selection.isEmpty()
        && (!canPrepare(next) || table == null
            || !next.optString("matchId").equals(table.optString("matchId"))
            || !ownsSquare(board(board.optString("fen")), selection,
                next.optString("yourColor")))) selection = "";
    // A new match makes the presence heartbeat due at once.
    if (table == null || !table.optString("matchId")
        .equals(next.optString("matchId"))) nextPresence = 0;
    table = next;
    serverNow = nextNow;
    sampledAt = SystemClock.elapsedRealtime();
    if (initialCountdown != null) {
      initialCountdown.show(next.optLong("initialStartAt"), nextNow);
    }
    // A pending compact move is settled once any snapshot reaches its version; until then the read
    // deadline is left alone so the pulse keeps reading.
    if (confirmedMoveVersion > 0
        && next.optLong("version") >= confirmedMoveVersion) {
      confirmedMoveVersion = 0;
    }
    if (confirmedMoveVersion == 0) deferRead();
    // A spectator hears live voice only when the projection is current, not complete, and both
    // voice settings are on; the label mirrors that.
    if (delayedSpectator) {
      boolean plannedVoice = spectator != null && spectator.voiceCurrent
          && !spectator.complete && voiceEnabled.getAsBoolean()
          && voiceSpectatorEnabled.getAsBoolean();
      liveVoiceLabel.setVisibility(plannedVoice ? View.VISIBLE : View.GONE);
      voice.confirm(roomId, next, plannedVoice, plannedVoice, true);
    } else {
      // response is non-null here because a positive serverNow was required above.
      walletBalance = response.optLong("walletBalance");
      playWallet = Boolean.TRUE.equals(response.opt("usesAgentPlayWallet"));
      int side = ChessChipFlow.side(next.optString("yourColor"));
      // A negative side (not seated) keeps the last walletSide, so refund chips still fly to the
      // seat just left.
      if (side >= 0) walletSide = side;
      voice.confirm(
          roomId, next, voiceEnabled.getAsBoolean(),
          voiceSpectatorEnabled.getAsBoolean(), false);
    }
    // Chat attaches only for a player with presence and chat enabled; an empty room detaches it.
    chat.attach(!delayedSpectator && chatEnabled.getAsBoolean()
        && actions().optBoolean("presence") ? roomId : "");
    status.setText("");
    JSONObject nextActions = actions();
    String signature = next.optString("yourColor") + ":"
        + next.optJSONArray("players") + ":"
        + next.optString("name") + ":" + next.optLong("stake") + ":"
        + next.optString("result") + ":" + next.optString("drawOfferFrom")
        + ":" + nextActions.optBoolean("join") + ":"
        + nextActions.optBoolean("leave") + ":"
        + nextActions.optBoolean("stand") + ":"
        + nextActions.optBoolean("standAfterHand") + ":"
        + nextActions.optBoolean("offerDraw") + ":"
        + nextActions.optBoolean("acceptDraw") + ":"
        + nextActions.optBoolean("resign") + ":"
        + nextActions.optBoolean("search") + ":"
        + next.optBoolean("searching") + ":"
        + next.optJSONArray("availableColors");
    boolean sameRoom = signature.equals(roomSignature);
    // paintRoom may rebuild the board cells, so it runs before the piece animations that look them
    // up.
    if (!sameRoom) { roomSignature = signature; paintRoom(); }
    for (int i = 0; i < animatedMoves.size(); i++) {
      animateConfirmedPiece(animatedMoves.get(i),
          i == 0 ? draggedPiece : null);
    }
    // The board is repainted for a new layout, a new position, a turn change, or a selection this
    // call cleared.
    if (!sameRoom || changedFen || !sameSide
        || !clearedSelection && selection.isEmpty()) paintBoard();
    JSONObject receipt = response.optJSONObject("receipt");
    // Tras una pausa solo se animan fichas si llega un recibo.
    if (!moneyBaselinePending || receipt != null) {
      chipMotion.enqueue(ChessChipFlow.movements(previous, next, receipt));
    }
    // The baseline is taken once, so only the first snapshot after a pause skips chip animation.
    moneyBaselinePending = false;
    paintMoney();
    paintStandButton();
    // syncTableStream runs last because presence in the new snapshot decides whether a stream is
    // needed.
    signalTurn(); drawRecentMoves(); drawClock(); syncTableStream();
    confirmReturningSeat();
    return true;
  }
  /**
   * One-shot: the flag is cleared first. The stand cancel is posted so it runs after the current
   * receiveTable returns, and it goes out only if the same room, match and seat occupancy still
   * have a scheduled stand.
   */
  private void confirmReturningSeat() {
    if (!cancelStandOnReturn) return;
    cancelStandOnReturn = false;
    if (delayedSpectator || !table.optBoolean("standAfterHand")
        || !actions().optBoolean("standAfterHand")
        || !seatColorValid(table.optString("yourColor"))) return;
    String expected = room;
    String match = table.optString("matchId");
    String occupancy = table.optString("seatOccupancyId");
    if (!validId(match) || !validId(occupancy)) return;
    timer.post(() -> {
      if (!active() || table == null || !expected.equals(room)
          || !match.equals(table.optString("matchId"))
          || !occupancy.equals(table.optString("seatOccupancyId"))
          || !table.optBoolean("standAfterHand")
          || !actions().optBoolean("standAfterHand")) return;
      submit("stand", scheduledStandPayload("cancel"));
    });
  }
  /**
   * The skeleton (header, opposite seat, grid, local seat, two capture lines, recent moves,
   * footer) is built once per room, since navigate sets grid to null; each call then rebuilds the
   * contents of header, seats and footer.
   */
  private void paintRoom() {
    if (grid == null) {
      roomHeader = column(); grid = column();
      grid.setBackground(background(0xFF57876F, dp(8)));
      grid.setClipToOutline(true); roomFooter = column();
      recentMoves = text("", 11); recentMoves.setTag("chess.recent");
      recentMoves.setTextColor(palette.muted); recentMoves.setSingleLine(true);
      recentMoves.setEllipsize(TextUtils.TruncateAt.START);
      oppositeChessSeat = row(); localChessSeat = row();
      body.addView(roomHeader); body.addView(oppositeChessSeat,
          new LinearLayout.LayoutParams(-1, dp(43))); body.addView(grid);
      body.addView(localChessSeat, new LinearLayout.LayoutParams(-1, dp(43)));
      for (int index = 0; index < captures.length; index++) {
        LinearLayout line = row(); line.setGravity(Gravity.CENTER_VERTICAL);
        captureLabels[index] = text("", 11);
        captureLabels[index].setTextColor(palette.muted); line.addView(
            captureLabels[index], new LinearLayout.LayoutParams(dp(109), -2));
        captures[index] = text("", 19);
        captures[index].setPadding(dp(6), 0, dp(6), 0);
        captures[index].setGravity(Gravity.CENTER_VERTICAL);
        captures[index].setIncludeFontPadding(false); captures[index].setMaxLines(1);
        captures[index].setAutoSizeTextTypeUniformWithConfiguration(
            12, 19, 1, TypedValue.COMPLEX_UNIT_SP); captures[index].getPaint()
            .setStyle(Paint.Style.FILL_AND_STROKE);
        captures[index].getPaint().setStrokeWidth(dp(1) * 0.7F); line.addView(captures[index],
            new LinearLayout.LayoutParams(0, -1, 1)); body.addView(line,
            new LinearLayout.LayoutParams(-1, dp(27)));
      }
      body.addView(recentMoves, new LinearLayout.LayoutParams(-1, dp(25)));
      body.addView(roomFooter); }
    // Seat rows are emptied before voice controls are reset, so no seat keeps a control from the
    // previous layout.
    roomHeader.removeAllViews(); roomFooter.removeAllViews();
    oppositeChessSeat.removeAllViews(); localChessSeat.removeAllViews();
    // Se recrean los controles de voz de cada asiento.
    voice.resetPlayerControls();
    title.setText(table.optString("name"));
    entryAmount = text("", 13); entryAmount.setSingleLine(true);
    entryAmount.setEllipsize(TextUtils.TruncateAt.END);
    potAmount = text("", 13); potAmount.setTag("chess.pot");
    potAmount.setTextColor(palette.copper); potAmount.setGravity(Gravity.END);
    potAmount.setSingleLine(true); potAmount.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout moneyLine = row();
    moneyLine.addView(entryAmount, new LinearLayout.LayoutParams(
        0, -2, 1));
    moneyLine.addView(potAmount, new LinearLayout.LayoutParams(
        0, -2, 1)); roomHeader.addView(moneyLine);
    walletAmount = text("", 12); walletAmount.setTag("chess.wallet");
    walletAmount.setGravity(Gravity.END); walletAmount.setSingleLine(true);
    walletAmount.setEllipsize(TextUtils.TruncateAt.END);
    roomHeader.addView(walletAmount);
    // Seats indexed by color: a player with color "b" goes to 1, any other to 0; a later player of
    // the same color replaces an earlier one.
    JSONObject[] seats = new JSONObject[2];
    for (int index = 0; index < table.optJSONArray("players").length();
        index++) {
      JSONObject player = table.optJSONArray("players").optJSONObject(index);
      if (player != null) seats["b".equals(player.optString("color")) ? 1 : 0]
          = player;
    }
    // The local seat sits below the board: black for a black player, white for a white player and
    // for spectators.
    int local = "b".equals(table.optString("yourColor")) ? 1 : 0;
    for (int opponent = 0; opponent < 2; opponent++) {
      JSONObject player = seats[opponent]; String side =
          opponent == 0 ? "Blancas" : "Negras"; LinearLayout seat = row();
      seat.setGravity(Gravity.CENTER_VERTICAL); seat.setBackground(
          background(palette.card, dp(8)));
      moneySeats[opponent] = seat;
      LinearLayout opponentColumn = column(); TextView name = text(
          player == null ? side : player.optString("name"), 12);
      name.setSingleLine(true); name.setEllipsize(
          TextUtils.TruncateAt.END); name.setPadding(dp(8), 0, dp(4), 0);
      opponentColumn.addView(name); TextView clock = text("", 18);
      clock.setPadding(dp(8), 0, dp(4), 0); clock.setTypeface(
          Typeface.MONOSPACE); clock.setTag(opponent == 0 ? "chess.clock.white"
              : "chess.clock.black"); opponentColumn.addView(clock);
      clock.setTag(opponent == 0 ? "chess.clock.w" : "chess.clock.b");
      clocks[opponent] = clock; seat.addView(opponentColumn,
          new LinearLayout.LayoutParams(0, -2, 1));
      if (player != null) {
        View playerControl = voice.playerControl(player);
        if (playerControl != null) seat.addView(playerControl);
      }
      LinearLayout target = opponent == local ? localChessSeat : oppositeChessSeat;
      target.setGravity(Gravity.CENTER_VERTICAL);
      target.addView(seat, new LinearLayout.LayoutParams(0, -1, 1));
    }
    turnLabel = text("", 13); turnLabel.setMaxLines(2); turnLabel.setGravity(
        Gravity.CENTER_VERTICAL); turnLabel.setTag("chess.turn");
    LinearLayout turnLine = row(); turnLine.setGravity(
        Gravity.CENTER_VERTICAL); turnLine.addView(turnLabel,
            new LinearLayout.LayoutParams(0, dp(42), 1));
    // Searching counts only with presence; its cancel button sends stand when allowed, else leave.
    boolean searching = table.optBoolean("searching") && actions().optBoolean("presence");
    if (searching || actions().optBoolean("search")) {
      String leaveName = actions().optBoolean("stand") ? "stand" : "leave";
      Button searchButton = searching ? chessCommand(leaveName, "Cancelar búsqueda", leaveName)
          : chessCommand("search", "Buscar rival", "search");
      searchButton.setTag(searching ? "chess.search.cancel" : "chess.search");
      searchButton.setMinHeight(0); searchButton.setMinimumHeight(0);
      turnLine.addView(searchButton, new LinearLayout.LayoutParams(dp(112), dp(42)));
    }
    standButton = null;
    // The stand toggle appears when a scheduled stand is allowed or an idle stand or leave exists,
    // and never while searching.
    if (!searching && (actions().optBoolean("standAfterHand")
        || !idleStandAction().isEmpty())) {
      standButton = new TableStandButton(
          activity, true, false);
      standButton.setTag("chess.stand-after-hand");
      standButton.setOnClickListener(ignored -> toggleStandAfterHand());
      turnLine.addView(standButton, new LinearLayout.LayoutParams(dp(86), dp(42)));
    }
    roomHeader.addView(turnLine, new LinearLayout.LayoutParams(-1, dp(42)));
    // Orientation follows the player's color; layoutBoard skips the rebuild when it is unchanged.
    layoutBoard("b".equals(table.optString("yourColor"))); LinearLayout actionsLine = row();
    automaticSeatButton = null;
    actionsLine.setBaselineAligned(false);
    // During play the draw buttons come first; an empty spacer takes their slot when none are
    // allowed, so resign never fills the whole row.
    if (actions().optBoolean("resign")) {
      addIf(actionsLine, "offerDraw", "Proponer tablas", "draw-offer");
      addIf(actionsLine, "acceptDraw", "Aceptar tablas", "draw-accept");
      if (actionsLine.getChildCount() == 0) addMatch(actionsLine, new View(
          activity)); addIf(actionsLine, "resign", "Rendirme", "resign");
    } else { boolean playAllowed = !(activity instanceof MainActivity)
          || ((MainActivity) activity).tablePlayAllowed(); boolean joinAllowed
            = playAllowed && actions().optBoolean("join"); boolean full
            = table.optJSONArray("players").length() >= 2; boolean queued
            = automaticSeating() && ((MainActivity) activity)
            .queuedForTable("chess", room);
      // The queue button replaces color buttons for unseated players with automatic seating, when
      // they can join, the table is full or they are already queued.
      if (playAllowed && automaticSeating()
          && !seatColorValid(table.optString("yourColor"))
          && (joinAllowed || full || queued)) {
        MainActivity host = (MainActivity) activity;
        automaticSeatButton = matchButton("Sentarse", false, this::joinAutomatic);
        host.paintTableQueueButton(automaticSeatButton, "chess", room, full);
        automaticSeatButton.setEnabled(!host.tableQueueBusy());
        String problem = host.tableQueueProblem("chess", room);
        if (!problem.isEmpty()) status.setText(problem);
        addMatch(actionsLine, automaticSeatButton); }
      // Manual color buttons are offered only while joining is allowed and the player is not
      // queued; colors the table does not list are skipped.
      if (joinAllowed && !queued) {
        for (String color : new String[] { "w", "b" }) {
          if (!colorAvailable(table, color)) continue; Button seat = seatColorButton(activity,
              color, "chess.seat." + color, () -> joinColor(color));
          paintSeatColor(seat, color, true, true); addMatch(actionsLine, seat);
        }
      }
    }
    // Spectators get no history button.
    if (!delayedSpectator) addMatch(actionsLine, matchButton("Historial", false, this::history));
    if (actionsLine.getChildCount() > 0) roomFooter.addView(actionsLine);
    String drawOffer = table.optString("drawOfferFrom");
    // The draw note names the side that offered, such as "Propuesta de tablas de las blancas".
    if (drawOffer.matches("[wb]")) roomFooter.addView(
        text("Propuesta de tablas de las " + color(drawOffer).toLowerCase(Locale.ROOT), 13));
  }
  /**
   * Rebuilds the 64 cells only when there are none or the orientation flips. Row 0 column 0 is a8
   * for white at the bottom and h1 for black. Rank labels go on the first column, file labels on
   * the last row, and a8 is light either way.
   */
  private void layoutBoard(boolean fromBlack) { int size;
    if (!cells.isEmpty() && boardFromBlack == fromBlack) return; boardFromBlack = fromBlack; cells.clear();
    grid.removeAllViews(); size = measuredSquareSize(); boardSquareSize = 0;
    for (int rank = 0; rank < 8; rank++) { LinearLayout line = row(); line.setBaselineAligned(
        false); for (int file = 0; file < 8; file++) { String key = "" + FILES.charAt(
            fromBlack ? 7 - file : file) + (fromBlack ? rank + 1 : 8 - rank);
          ChessSquare cell = new ChessSquare(activity, (file + rank) % 2 == 0, file
              == 0 ? key.substring(1) : "", rank == 7 ? key.substring(0, 1) : "");
          cell.setTag("chess.square." + key); cell.setOnClickListener(ignored
              -> selectSquare(key)); cell.setOnTouchListener((ignored,
              event) -> touchPiece(key, cell, event)); cells.put(key, cell);
          line.addView(cell, new LinearLayout.LayoutParams(size, size)); } grid.addView(line); }
    resizeBoard();
  }
  private int measuredSquareSize() {
    Configuration configuration = activity.getResources().getConfiguration();
    // Lado del tablero limitado por la altura y el ancho disponibles.
    int boardClient = Math.max(184, Math.min(388, configuration.screenHeightDp - 395));
    int widthPixels = configuration.screenWidthDp > 0 ? dp(configuration.screenWidthDp)
        : activity.getResources().getDisplayMetrics().widthPixels;
    // With 800 dp of height and 360 dp of width at density 1: 800 − 395 = 405 is clamped to 388,
    // width gives 360 − 16 = 344, and min(388, 344) / 8 = 43 px per square.
    return Math.max(1, Math.min(dp(boardClient), widthPixels - dp(16)) / 8);
  }
  /**
   * Applies a new square size to the grid and every cell, and does nothing when the measured size
   * is unchanged.
   */
  private void resizeBoard() {
    if (grid == null || cells.isEmpty()) return;
    int size = measuredSquareSize();
    if (size == boardSquareSize) return;
    boardSquareSize = size;
    LinearLayout.LayoutParams boardLayout = new LinearLayout.LayoutParams(size * 8, size * 8);
    boardLayout.gravity = Gravity.CENTER_HORIZONTAL;
    grid.setLayoutParams(boardLayout);
    for (ChessSquare square : cells.values()) {
      square.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    }
  }
  /**
   * Adds the button only when the table's actions grant the flag.
   */
  private void addIf(LinearLayout line, String flag, String label, String command) {
    if (!actions().optBoolean(flag)) return; addMatch(line, chessCommand(flag, label, command));
  }
  // Botón de acción de mesa; buscar rival y rendirse piden confirmación.
  private Button chessCommand(String flag, String label, String command) {
    Button result = matchButton(label, command.equals("resign")
        || command.equals("stand") || command.equals("leave"), () -> {
      boolean search = command.equals("search");
      // A search the play wallet cannot cover opens seat funding instead; funding proceeds only
      // while the same room still allows the action, and the table is read again afterwards.
      if (search && playWallet && walletBalance < table.optLong("stake")) {
        String expected = room;
        seatFunding.open(activity, api, actor, table.optLong("stake"),
            () -> active() && expected.equals(room)
                && actions().optBoolean(flag), this::refresh, status::setText);
        return;
      }
      if (command.equals("resign") || search) {
        new AlertDialog.Builder(activity)
            .setTitle(label)
            .setMessage(command.equals("search")
                ? "Entrada de " + ChipDisplay.amount(table.optLong("stake"))
                + ". Te emparejaremos con un rival que elija la misma entrada y el mismo reloj."
                : "La rendición termina la partida.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar", (ignored, choice) -> act(flag, command))
            .show();
      } else act(flag, command);
    });
    // Etiqueta fija para los botones de salida.
    if (command.equals("stand") || command.equals("leave")) result.setTag("chess.stand");
    return result;
  }
  /**
   * Rechecks that the action is still granted. The body carries room and version, plus the match
   * id (JSON null when the table's is null) for everything except leave and stand.
   */
  private void act(String flag, String command) {
    if (!active() || table == null || !actions().optBoolean(flag)) return;
    JSONObject body = json("roomId", room, "version", table.optLong("version"));
    if (!command.equals("leave") && !command.equals("stand"))
      put(body, "matchId", table.isNull("matchId")
          ? JSONObject.NULL : table.optString("matchId"));
    // A search first asks the host to prepare seat voice; when that answers, the room, match and
    // flag are checked again and the request is rebuilt with the current version and the voice
    // admission.
    if (command.equals("search")) {
      String expected = room;
      String match = table.optString("matchId");
      prepareVoice(expected, () -> active() && expected.equals(room), admission -> {
        if (!active() || table == null || !expected.equals(room)
            || !match.equals(table.optString("matchId"))
            || !actions().optBoolean(flag)) return;
        submit(command, MainActivity.withVoiceAdmission(
            json("roomId", room, "version", table.optLong("version"),
                "matchId", match), admission));
      });
      return;
    }
    submit(command, body);
  }
  // Pide el PIN de la mesa si hace falta antes de elegir color.
  private void joinColor(String color) {
    if (activity instanceof MainActivity
        && !((MainActivity) activity).tablePlayAllowed()) return;
    // writing blocks a second join while one is in flight; the color must still be listed as
    // available.
    if (!active() || writing || !actions().optBoolean("join")
        || !colorAvailable(table, color)) return;
    String expected = room;
    Runnable join = () -> joinUnlockedColor(color);
    if (activity instanceof MainActivity) {
      ((MainActivity) activity).withTablePin(
          "chess", table, true, () -> active() && expected.equals(room), join);
    } else join.run();
  }
  /**
   * A tap taken by the queue check ends here. Tapping while queued leaves the queue. With a free
   * color, the player joins after PIN and confirmation, otherwise the player is queued.
   */
  private void joinAutomatic() {
    if (activity instanceof MainActivity
        && !((MainActivity) activity).tablePlayAllowed()) return;
    if (!automaticSeating() || !active() || writing || table == null
        || seatColorValid(table.optString("yourColor"))) return;
    MainActivity host = (MainActivity) activity;
    String expected = room;
    // A true result means the host's queue check took the tap, so nothing more happens here.
    if (host.checkTableQueue("chess", expected)) return;
    if (host.queuedForTable("chess", expected)) {
      host.leaveTableSeating();
      return;
    }
    // Re-checked at each step: still active, same room, still unseated.
    BooleanSupplier stillWaiting = () -> active() && table != null
        && expected.equals(room)
        && !seatColorValid(table.optString("yourColor"));
    if (colorAvailable(table, "w") || colorAvailable(table, "b")) {
      host.withTablePin("chess", table, true, stillWaiting, () -> {
        // The snapshot shown in the confirmation is kept, and its version goes into the join, so
        // the request refers to what the player actually reviewed.
        JSONObject reviewed = table;
        host.confirmAutomaticChess(reviewed, stillWaiting, admission -> {
          if (!stillWaiting.getAsBoolean()) return;
          submit("join", MainActivity.withVoiceAdmission(json("roomId", expected,
              "version", reviewed.optLong("version")), admission));
        });
      });
      return;
    }
    host.queueChessSeat(table, stillWaiting);
  }
  /**
   * Shows the fixed-entry sheet with the color and stake. Before submitting it checks that this is
   * the latest sheet, the color is still free, and the stake has not changed since the sheet
   * opened; otherwise status asks for a new color.
   */
  private void joinUnlockedColor(String color) {
    if (!active() || writing || !actions().optBoolean("join")
        || !colorAvailable(table, color)) return;
    String expected = room;
    long choice = ++seatChoice;
    long agreedStake = table.optLong("stake");
    String detail = color(color) + "\n"
        + (agreedStake > 0 ? "Entrada · " + ChipDisplay.amount(agreedStake)
            : "Entrada sin fichas");
    BooleanSupplier current = () -> active() && table != null && expected.equals(room)
        && choice == seatChoice && actions().optBoolean("join")
        && colorAvailable(table, color) && table.optLong("stake") == agreedStake;
    NativeActionSheet.showImmersive(TableSeating.fixedEntry(activity, dark, detail, () -> {
      if (current.getAsBoolean() && !actionPending()) {
        prepareVoice(expected, current, admission -> {
          if (current.getAsBoolean()) submit("join",
              seatRequest(expected, table.optLong("version"), color, admission));
        });
      } else if (active()) status.setText("La mesa cambió. Elige un color disponible.");
    }));
  }
  private void prepareVoice(
      String expected, BooleanSupplier current,
      java.util.function.Consumer<String> ready) {
    // Only a MainActivity host prepares voice; problems reach status only while the caller's
    // condition still holds.
    if (!(activity instanceof MainActivity)) return;
    ((MainActivity) activity).prepareSeatVoice(expected, current, ready, problem -> {
      if (current.getAsBoolean() && !problem.isEmpty()) status.setText(problem);
    });
  }
  static boolean seatColorValid(String color) {
    return "w".equals(color) || "b".equals(color);
  }

  /**
   * False for a null table, a missing color list, or any value other than "w" or "b".
   */
  static boolean colorAvailable(JSONObject table, String color) {
    JSONArray colors = table == null ? null : table.optJSONArray("availableColors");
    if (colors == null || !seatColorValid(color)) return false;
    for (int index = 0; index < colors.length(); index++) {
      if (color.equals(colors.opt(index))) return true;
    }
    return false;
  }

  static JSONObject seatRequest(String expected, long version, String color) {
    return json("roomId", expected, "version", version, "color", color);
  }

  /**
   * Same request with the voice admission added by the host helper.
   */
  static JSONObject seatRequest(String expected, long version, String color,
                                String admission) {
    return MainActivity.withVoiceAdmission(
        seatRequest(expected, version, color), admission);
  }

  /**
   * Builds a color button with the king glyph scaled 1.45 times before the color name and a fixed
   * 44 dp minimum height; colors are fixed and do not follow the theme palette.
   */
  static Button seatColorButton(
      Activity activity, String color, String tag, Runnable action) {
    boolean white = "w".equals(color);
    String piece = glyph(white ? 'K' : 'k');
    SpannableString label = new SpannableString(piece + "  " + color(color));
    label.setSpan(new RelativeSizeSpan(1.45F), 0, piece.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    Button button = new RaisedButton(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setSingleLine(true);
    button.setTextSize(13);
    button.setTextColor(white ? 0xFFF5FFF8 : 0xFF101912);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    int side = Math.round(44 * activity.getResources().getDisplayMetrics().density);
    button.setMinHeight(side);
    button.setMinimumHeight(side);
    button.setPadding(0, 0, 0, 0);
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(white ? 0xFF28533E : 0xFFC0CBC2);
    surface.setCornerRadius(
        Math.round(8 * activity.getResources().getDisplayMetrics().density));
    button.setBackground(surface);
    button.setTag(tag);
    button.setOnClickListener(ignored -> action.run());
    return button;
  }

  /**
   * Enabled only when available and joinable; a disabled button is dimmed to 45 % and its
   * description says the seat is not available.
   */
  static void paintSeatColor(
      Button button, String color, boolean available, boolean canJoin) {
    button.setEnabled(available && canJoin);
    button.setAlpha(button.isEnabled() ? 1F : 0.45F);
    button.setContentDescription(available
        ? "Sentarme con " + color(color).toLowerCase(Locale.ROOT)
        : color(color) + ", asiento no disponible");
  }
  /**
   * board() lists rank 8 first, so square index is (7 − rank) × 8 + file: e2 has file 4 and rank
   * 1, giving 6 × 8 + 4 = 52. Legal targets come only from the selected square while moving is
   * allowed; squares with the side to move are activated, and squares under a drag or floating
   * piece draw empty.
   */
  private void paintBoard() { char[] pieces = board(
      table.optJSONObject("position").optString("fen")); if (pieces == null) return;
    JSONArray moveHistory = table.optJSONArray("moves"); drawCaptures(pieces, moveHistory);
    JSONObject lastMove = moveHistory == null ? null
        : moveHistory.optJSONObject(moveHistory.length() - 1);
    String turnSide = activeSide(table);
    String checkedBy = checkedSide(table);
    HashSet<String> targets = new HashSet<>();
    JSONArray legalMoves = table.optJSONObject("position").optJSONArray("legalMoves");
    if (actions().optBoolean("move") && !selection.isEmpty() && legalMoves != null) {
      for (int index = 0; index < legalMoves.length(); index++) {
        JSONObject move = legalMoves.optJSONObject(index); if (move != null
            && selection.equals(move.optString("from")))
          targets.add(move.optString("to")); } }
    for (String key : cells.keySet()) {
      int file = FILES.indexOf(key.charAt(0)); int rank = key.charAt(1)
          - '1'; char piece = pieces[(7 - rank) * 8 + file]; ChessSquare cell = cells.get(key);
      boolean legalTarget = targets.contains(key);
      boolean lastMoveSquare = lastMove != null && (key.equals(
          lastMove.optString("from")) || key.equals(lastMove.optString("to")));
      String side = "b"; boolean inCheck = piece == 'K' && checkedBy.equals("w")
          || piece == 'k' && checkedBy.equals("b"); boolean selected =
              key.equals(selection); cell.setSelected(selected); cell.setContentDescription(
                  key + " · " + pieceName(piece) + (inCheck ? " · En jaque" : "")
                      + (selected ? " · Seleccionada" : "") + (legalTarget ? " · Destino legal"
                          : "")); cell.setActivated(piece != '\0'
                              && turnSide.equals(Character.isUpperCase(piece) ? "w" : side)); boolean
                      lifted = pieceMotions.containsKey(key) || drag != null
                          && drag.ghost != null && key.equals(drag.square);
      cell.position(piece, lifted, legalTarget,
          lastMoveSquare, inCheck); }
  }
  /**
   * "" outside the playing phase or when the clock names no valid color; a null document also
   * gives "".
   */
  private static String activeSide(JSONObject document) {
    if (document == null || !"playing".equals(
        document.optString("phase"))) return "";
    String side = document.optJSONObject("clock").optString("activeColor");
    return "w".equals(side) || "b".equals(side) ? side : "";
  }
  /**
   * The side in check is the side to move; a finished game with check but no checkmate reports
   * none, so the check highlight and label go away.
   */
  private static String checkedSide(JSONObject document) {
    JSONObject board = document.optJSONObject("position"); String phase
        = document.optString("phase");
    return board == null || !Boolean.TRUE.equals(board.opt("inCheck")) ? "" : "finished".equals(phase)
        && !Boolean.TRUE.equals(board.opt("checkmate")) ? "" : board.optString("turn").matches(
            "[wb]") ? board.optString("turn") : "";
  }
  // Avisa una vez por turno; la clave es partida, número de jugadas y color.
  private void signalTurn() {
    // Fires onTurn once per turn: match m at move 14 with white to move gives "m:14:w", and later
    // snapshots with the same key stay quiet.
    String turn = activeSide(table);
    String match = table.optString("matchId", "");
    if (turn.isEmpty() || !validId(match)) return;
    JSONArray moveHistory = table.optJSONArray("moves"); String turnKey = match
        + ':' + (moveHistory == null ? 0 : moveHistory.length()) + ':' + turn;
    if (!turnKey.equals(lastSoundTurn)) { lastSoundTurn = turnKey; onTurn.run(); }
  }
  /**
   * A seated player sees their own captures in row 0. For a black player row 0 shows white's lost
   * pieces, for a white player black's lost pieces. Spectators see black's captures on top, then
   * white's. White lost material is drawn light on dark.
   */
  private void drawCaptures(char[] pieces, JSONArray moveHistory) {
    String[] lost = lostMaterial(pieces, moveHistory);
    String owner = table.optString("yourColor");
    boolean seat = seatColorValid(owner);
    int first = "b".equals(owner) ? 0 : 1;
    for (int row = 0; row < captures.length; row++) {
      int side = (first + row) % 2;
      boolean material = side == 0;
      String label = seat
          ? row == 0 ? "Tus capturas" : "Del rival"
          : material ? "Capturas de negras" : "Capturas de blancas";
      if (!label.contentEquals(captureLabels[row].getText())) {
        captureLabels[row].setText(label);
      }
      String value = lost[side];
      StringBuilder glyphs = new StringBuilder();
      StringBuilder description = new StringBuilder(label);
      for (int index = 0; index < value.length(); index++) {
        char kind = value.charAt(index);
        char lower = Character.toLowerCase(kind);
        glyphs.append(glyph(lower));
        // U+FE0E asks for the text, not emoji, presentation of the pawn glyph.
        if (lower == 'p') glyphs.append('\uFE0E');
        description.append(index == 0 ? ": " : ", ").append(pieceName(kind));
      }
      if (value.isEmpty()) {
        glyphs.append("—");
        description.append(": sin capturas");
      }
      TextView view = captures[row];
      String key = "chess.captures." + (seat ? row == 0 ? "mine" : "rival"
          : material ? "by-black" : "by-white");
      view.setTag(key);
      int color = material ? 0xFFF4F7F2 : 0xFF17251E;
      if (view.getCurrentTextColor() != color) {
        view.setTextColor(color);
        view.setBackground(background(material ? 0xFF263C32 : 0xFFB8CABD, dp(5)));
      }
      if (!glyphs.toString().contentEquals(view.getText())) view.setText(glyphs);
      if (!description.toString().contentEquals(view.getContentDescription() == null
          ? "" : view.getContentDescription())) {
        view.setContentDescription(description);
      }
    }
  }
  /**
   * Starts each side from queen, rooks, bishops, knights and pawns, moves one pawn count to the
   * promoted kind for each recorded promotion, then subtracts pieces on the board; what remains is
   * lost, uppercase for white. A white pawn promoted to queen with nothing captured gives queens
   * 2, pawns 7 on both sides of the count, so nothing lost.
   */
  static String[] lostMaterial(char[] pieces, JSONArray moveHistory) {
    // Piezas iniciales de cada lado en orden qrbnp.
    int[][] remaining = {{1,2,2,2,8},{1,2,2,2,8}};
    if (moveHistory != null) for (int index = 0; index < moveHistory.length(); index++) {
      JSONObject move = moveHistory.optJSONObject(index); if (move == null) continue;
      String promotion = move.optString("promotion"), side = move.optString("color");
      int kind = promotion.length() == 1 ? "qrbnp".indexOf(promotion) : -1;
      if (kind >= 0 && kind < 4 && ("w".equals(side) || "b".equals(side))) {
        remaining["w".equals(side) ? 0 : 1][kind]++;
        remaining["w".equals(side) ? 0 : 1][4]--; } }
    for (char piece : pieces) { int kind = "qrbnp".indexOf(Character.toLowerCase(piece));
      if (kind >= 0) remaining[Character.isUpperCase(piece) ? 0 : 1][kind]--; }
    String[] result = new String[2]; for (int side = 0; side < 2; side++) {
      StringBuilder lost = new StringBuilder(); for (int kind = 0; kind < 5; kind++) {
        char piece = "qrbnp".charAt(kind); for (int count = 0; count < remaining[side][kind]; count++)
          lost.append(side == 0 ? Character.toUpperCase(piece) : piece); }
      result[side] = lost.toString(); }
    return result;
  }
  /**
   * Shows at most the last three moves. Move index 4 by white prints "3. e2–e4" and index 5 by
   * black "3… ", while a promotion adds the Spanish initial D, T, A or C.
   */
  private void drawRecentMoves() {
    JSONArray moves = table.optJSONArray("moves"); StringBuilder line = new StringBuilder();
    if (moves != null) for (int index = Math.max(0, moves.length() - 3); index < moves.length();
        index++) {
      JSONObject move = moves.optJSONObject(index); if (move == null) continue;
      line.append(line.length() == 0 ? "Últimas · " : "   ").append(index / 2 + 1).append(
          "w".equals(move.optString("color")) ? ". " : "… ").append(move.optString(
              "from")).append("–").append(move.optString("to")); String promotionPiece
              = move.optString("promotion"); if (promotionPiece.matches("[qrbn]"))
                line.append('=').append("DTAC".charAt("qrbn".indexOf(promotionPiece))); }
    if (!line.toString().contentEquals(recentMoves.getText())) recentMoves.setText(line);
  }
  /**
   * 300 initial seconds with 2 s increment gives "Reloj · 5:00 + 2 s".
   */
  static String clockLabel(JSONObject rules) { return "Reloj · "
      + format(rules.optLong("initialSeconds") * 1_000) + " + "
      + rules.optLong("incrementSeconds") + " s"; }
  /**
   * Moves can be prepared only by a seated color in a valid match that is playing or reconnecting.
   */
  private static boolean canPrepare(JSONObject document) {
    if (document == null || !validId(document.optString("matchId"))) return false;
    String phase = document.optString("phase"), color = document.optString("yourColor");
    return ("playing".equals(phase) || "reconnecting".equals(phase)) && ("w".equals(color)
        || "b".equals(color));
  }
  /**
   * Returns '\0' for a null board, a key not two characters long, or a file or rank outside the
   * board.
   */
  private static char pieceAt(char[] pieces, String key) { if (pieces == null || key.length() != 2)
      return '\0'; int file = FILES.indexOf(key.charAt(0)); int rank = key.charAt(1)
          - '1'; return file < 0 || rank < 0 || rank > 7 ? '\0'
              : pieces[(7 - rank) * 8 + file]; }
  /**
   * Returns the piece moves to animate for exactly one new move by the seated player in the same
   * match, or none. Both boards must agree: the mover's piece leaves from and the landing piece
   * (or promoted piece) is on to. A king going e1 to g1 adds the rook h1 to f1, and castling must
   * check out fully or nothing animates.
   */
  static List<PieceMove> confirmedPieceMoves(JSONObject previous, JSONObject next) {
    if (previous == null || next == null
        || !"playing".equals(previous.optString("phase"))
        || !next.optString("phase").matches("playing|finished")
        || !previous.optString("id", "").equals(next.optString("id", ""))
        || !validId(previous.optString("matchId"))
        || !previous.optString("matchId").equals(next.optString("matchId"))
        || !previous.optString("yourColor").matches("[wb]")
        || !previous.optString("yourColor").equals(next.optString("yourColor"))
        || next.optLong("version") <= previous.optLong("version")) {
      return Collections.emptyList(); }
    JSONArray previousMoves = previous.optJSONArray("moves");
    JSONArray nextMoves = next.optJSONArray("moves");
    if (previousMoves == null || nextMoves == null
        || nextMoves.length() != previousMoves.length() + 1) return Collections.emptyList();
    int appendIndex = previousMoves.length();
    // The previously last move must be unchanged, so a rewritten history never animates.
    if (appendIndex > 0 && !sameRecordedMove(
        previousMoves.optJSONObject(appendIndex - 1), nextMoves.optJSONObject(
            appendIndex - 1))) return Collections.emptyList();
    JSONObject appended = nextMoves.optJSONObject(appendIndex);
    JSONObject beforeBoard = previous.optJSONObject("position");
    JSONObject afterBoard = next.optJSONObject("position");
    if (appended == null || beforeBoard == null || afterBoard == null) return Collections.emptyList();
    String from = appended.optString("from"), to = appended.optString("to"),
        by = appended.optString("color"), promotion = appended.optString("promotion");
    if (!from.matches("[a-h][1-8]") || !to.matches("[a-h][1-8]") || from.equals(to)
        || !by.matches("[wb]")) return Collections.emptyList();
    char[] before = board(beforeBoard.optString("fen")), after = board(afterBoard.optString("fen"));
    if (before == null || after == null || !ownsSquare(before, from, by)
        || pieceAt(after, from) != '\0') return Collections.emptyList();
    char piece = pieceAt(before, from), finalPiece = piece;
    if (!promotion.isEmpty()) {
      if (Character.toLowerCase(piece) != 'p' || !promotion.matches("[qrbn]")
          || to.charAt(1) != ("w".equals(by) ? '8' : '1')) return Collections.emptyList();
      finalPiece = "w".equals(by) ? Character.toUpperCase(promotion.charAt(0))
          : promotion.charAt(0); }
    if (pieceAt(after, to) != finalPiece) return Collections.emptyList();
    ArrayList<PieceMove> result = new ArrayList<>();
    result.add(new PieceMove(from, to, piece));
    if (Character.toLowerCase(piece) == 'k'
        && Math.abs(from.charAt(0) - to.charAt(0)) == 2) {
      char rank = from.charAt(1);
      if (from.charAt(0) != 'e' || to.charAt(1) != rank
          || rank != ("w".equals(by) ? '1' : '8')) return Collections.emptyList();
      boolean kingside = to.charAt(0) == 'g';
      String rookFrom = "" + (kingside ? 'h' : 'a') + rank,
          rookTo = "" + (kingside ? 'f' : 'd') + rank;
      char rookPiece = "w".equals(by) ? 'R' : 'r';
      // El enroque anima el rey y la torre, o nada.
      if (pieceAt(before, rookFrom) != rookPiece || pieceAt(after, rookFrom) != '\0'
          || pieceAt(after, rookTo) != rookPiece) return Collections.emptyList();
      result.add(new PieceMove(rookFrom, rookTo, rookPiece)); }
    return result;
  }
  /**
   * Moves match when from, to, color and promotion all agree; a null entry never matches.
   */
  private static boolean sameRecordedMove(JSONObject first, JSONObject second) {
    if (first == null || second == null) return false; String[] fields = {
        "from", "to", "color", "promotion" }; for (String field : fields) { if (!
            first.optString(field).equals(second.optString(field))) return false; }
    return true;
  }
  private static boolean ownsSquare(char[] pieces, String key, String owner) {
    char piece = pieceAt(pieces, key);
    return piece != '\0' && owner.equals(Character.isUpperCase(piece) ? "w" : "b");
  }
  /**
   * null while the player may not move, so move choices are empty.
   */
  private JSONArray legalMoves() {
    return actions().optBoolean("move") ? table.optJSONObject("position")
        .optJSONArray("legalMoves") : null;
  }
  /**
   * Several entries come back only for a promotion, one per promoted piece.
   */
  private ArrayList<JSONObject> moveChoices(String from, String to) {
    ArrayList<JSONObject> result = new ArrayList<>(); JSONArray legal = legalMoves();
    if (legal != null && !from.isEmpty()) for (int index = 0; index < legal.length();
        index++) { JSONObject move = legal.optJSONObject(index); if (move == null) continue;
          if (from.equals(move.optString("from")) && to.equals(move.optString("to")))
            result.add(move); }
    return result;
  }
  /**
   * ACTION_DOWN takes the gesture only on the player's own piece while a move may be prepared, and
   * stops the scroll view from intercepting. Later events count only for the same square. Cancel
   * or a second finger returns the piece; movement past touch slop lifts a ghost; lifting the
   * finger without a ghost is treated as a tap.
   */
  private boolean touchPiece(String key, Button square, MotionEvent event) {
    int action = event.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) {
      if (!active() || actionPending() || !canPrepare(table)
          || !actions().optBoolean("move") || api.hasPending(actor)) return false;
      char[] pieces = board(table.optJSONObject("position").optString("fen"));
      if (!ownsSquare(pieces, key, table.optString("yourColor"))) return false;
      clearDrag(true); drag = new PieceDrag(key, pieceAt(pieces, key), event);
      square.getParent().requestDisallowInterceptTouchEvent(true); return true;
    } if (drag == null || drag.released || !key.equals(drag.square)) return false;
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
      returnPiece(drag, square); return true; }
    if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
      float deltaX = event.getRawX() - drag.startX;
      float deltaY = event.getRawY() - drag.startY; if (drag.ghost == null
          && Math.hypot(deltaX, deltaY) >= ViewConfiguration.get(activity).getScaledTouchSlop())
        liftPiece(drag, square); if (drag.ghost != null) positionPiece(
            drag.ghost, event.getRawX(), event.getRawY()); if (action == MotionEvent.ACTION_UP) {
              square.getParent().requestDisallowInterceptTouchEvent(false);
              if (drag.ghost == null) {
                clearDrag(false);
                square.performClick();
              } else
                releasePiece(drag, square, event, deltaX, deltaY); } }
    return true;
  }
  /**
   * The ghost is 8 dp larger than a square. Setting the selection shows legal targets, and the
   * source square draws empty because the drag holds it.
   */
  private void liftPiece(PieceDrag source, Button origin) {
    TextView ghost = new FloatingChessPiece(activity, source.piece); ghost.setTag("chess.drag.piece");
    int size = origin.getWidth() + dp(8); scene.addView(ghost, new FrameLayout.LayoutParams(
        size, size)); source.ghost = ghost; selection = source.square; paintBoard();
  }
  /**
   * Converts raw screen coordinates to scene coordinates and centers the ghost under the finger.
   */
  private void positionPiece(TextView ghost, float rawX, float rawY) { scene.getLocationOnScreen(
      dragLocation); ghost.setX(rawX - dragLocation[0] - ghost.getLayoutParams().width / 2F);
    ghost.setY(rawY - dragLocation[1] - ghost.getLayoutParams().height / 2F); }
  /**
   * Returns "" when the point lies outside the visible board or beyond eight cells. With 40 px
   * cells and white at the bottom, a point 85 px right and 10 px down lands on file 2, rank row 0,
   * giving "c8".
   */
  private String dropSquare(float rawX, float rawY, int cellSize) {
    if (cellSize <= 0) return ""; grid.getLocationOnScreen(dragLocation); int left = (int) Math.floor(
        rawX - dragLocation[0]), top = (int) Math.floor(rawY - dragLocation[1]);
    Rect visibleBoard = new Rect();
    if (!grid.getLocalVisibleRect(visibleBoard) || !visibleBoard.contains(left, top)
        || left >= cellSize * 8 || top >= cellSize * 8) return "";
    int file = left / cellSize, rank = top / cellSize;
    return "" + FILES.charAt(boardFromBlack ? 7 - file : file) + (boardFromBlack ? rank + 1 : 8 - rank);
  }
  /**
   * Rescues quick flicks of a king or pawn: within 250 ms and between 0.32 and 1.85 squares of
   * travel, it picks the one-square legal target within about 20° (cos 0.94) of the flick. With
   * 100 px squares, a 60, −5 flick from e4 accepts f4, since 60 ≥ 60.2 × 0.94.
   */
  private String assistedStep(PieceDrag source, Button origin, MotionEvent event,
      float deltaX, float deltaY) {
    char piece = Character.toLowerCase(source.piece); int size = origin.getWidth();
    float travel = Math.max(Math.abs(deltaX), Math.abs(deltaY));
    if ((piece != 'k' && piece != 'p') || size <= 0
        || event.getEventTime() - source.startedAt > 250
        || travel < size * 0.32F || travel > size * 1.85F) return "";
    JSONArray legal = legalMoves(); if (legal == null) return "";
    char originFile = source.square.charAt(0), originRank = source.square.charAt(1);
    int direction = boardFromBlack ? -1 : 1; String selected = "";
    for (int index = 0; index < legal.length(); index++) { JSONObject move = legal.optJSONObject(index);
      if (move == null || !source.square.equals(move.optString("from"))) continue;
      String target = move.optString("to"); if (!cells.containsKey(target)) continue;
      int forward = (target.charAt(0) - originFile) * direction;
      int rise = (originRank - target.charAt(1)) * direction;
      if (Math.max(Math.abs(forward), Math.abs(rise)) != 1) continue;
      // Exige alineación para no adivinar entre destinos contiguos.
      if (forward * deltaX + rise * deltaY
          < Math.hypot(deltaX, deltaY) * Math.hypot(forward, rise) * 0.94) continue;
      // Two different targets in the same direction make the flick ambiguous, so nothing is
      // chosen.
      if (!selected.isEmpty() && !selected.equals(target)) return "";
      selected = target; }
    return selected;
  }
  /**
   * The drop square is tried first, then the assisted step. With no legal move the piece slides
   * back; one move slides to the target and is sent; several promotion choices drop the ghost and
   * ask for the piece.
   */
  private void releasePiece(PieceDrag source, Button origin, MotionEvent event,
      float deltaX, float deltaY) {
    String selected = dropSquare(event.getRawX(), event.getRawY(), origin.getWidth());
    ArrayList<JSONObject> choices = moveChoices(source.square, selected);
    if (choices.isEmpty()) {
      selected = assistedStep(source, origin, event, deltaX, deltaY);
      choices = moveChoices(source.square, selected); }
    if (choices.isEmpty()) { returnPiece(source, origin); return; }
    source.released = true;
    if (choices.size() == 1) { source.releasedTo = selected;
      // Desliza la pieza hasta la casilla de destino.
      slidePiece(source, cells.get(selected), null); move(choices.get(0)); return; }
    // Con varias promociones se pregunta la pieza.
    clearDrag(true); chooseMove(choices);
  }
  /**
   * Releases the parent's touch lock; without a ghost the drag just ends, otherwise the ghost
   * slides home and clears only if it is still the current drag.
   */
  private void returnPiece(PieceDrag source, Button origin) {
    if (origin.getParent() != null)
      origin.getParent().requestDisallowInterceptTouchEvent(false);
    source.released = true;
    if (source.ghost == null) { clearDrag(false); return; }
    slidePiece(source, origin, () -> { if (drag == source) clearDrag(true); });
  }
  /**
   * Slides the ghost center to the target center in 135 ms; without animators it jumps there and
   * runs the end action at once.
   */
  private void slidePiece(PieceDrag source, Button target, Runnable end) {
    target.getLocationOnScreen(dragLocation);
    float x = dragLocation[0] + target.getWidth() / 2F, y = dragLocation[1] + target.getHeight() / 2F;
    if (!ValueAnimator.areAnimatorsEnabled()) {
      positionPiece(source.ghost, x, y); if (end != null) end.run(); return;
    } scene.getLocationOnScreen(dragLocation); source.ghost.animate().x(x - dragLocation[0]
        - source.ghost.getLayoutParams().width / 2F).y(y - dragLocation[1]
            - source.ghost.getLayoutParams().height / 2F).setDuration(135)
        .withEndAction(end).start();
  }
  /**
   * Removes the ghost and forgets the drag; restoreBoard repaints so the source square shows its
   * piece again.
   */
  private void clearDrag(boolean restoreBoard) {
    PieceDrag currentDrag = drag; if (currentDrag == null) return; TextView ghost = currentDrag.ghost;
    drag = null; if (ghost != null) { ghost.animate().cancel();
      scene.removeView(ghost); } if (restoreBoard && table != null && !cells.isEmpty()) paintBoard();
  }
  /**
   * Skips the animation when either square is unmeasured or off-screen, removing a carried ghost.
   * A new floating piece takes 220 ms, a carried ghost 120 ms, and a ghost already within 1 px of
   * the target is just removed. The end action clears only if the view is still the one registered
   * for that square, so a newer motion there stays.
   */
  private void animateConfirmedPiece(PieceMove move, TextView carried) {
    ChessSquare origin = cells.get(move.from), destination = cells.get(move.to);
    Rect bounds = new Rect(); if (origin == null || destination == null
        || origin.getWidth() <= 0 || destination.getWidth() <= 0
        || !origin.getGlobalVisibleRect(bounds) || !destination.getGlobalVisibleRect(bounds)) {
      if (carried != null) scene.removeView(carried); return;
    } scene.getLocationOnScreen(dragLocation); int sceneX = dragLocation[0], sceneY = dragLocation[1];
    int size = carried == null ? Math.min(origin.getWidth(), origin.getHeight())
        : carried.getLayoutParams().width; TextView animated = carried == null
        ? new FloatingChessPiece(activity, move.piece) : carried; destination.getLocationOnScreen(dragLocation);
    float x = dragLocation[0] - sceneX + (destination.getWidth() - size) / 2F;
    float y = dragLocation[1] - sceneY + (destination.getHeight() - size) / 2F; if (carried == null) {
      origin.getLocationOnScreen(dragLocation); scene.addView(animated, new FrameLayout.LayoutParams(
          size, size, Gravity.TOP | Gravity.LEFT)); animated.setX(dragLocation[0] - sceneX);
      animated.setY(dragLocation[1] - sceneY);
    } else if (Math.hypot(animated.getX() - x, animated.getY() - y) < 1) {
      scene.removeView(animated); return;
    } animated.setTag("chess.confirmed.piece"); pieceMotions.put(move.to, animated);
    TextView moving = animated; animated.animate().x(x).y(y).setDuration(carried == null
        ? 220 : 120).withEndAction(() -> { if (pieceMotions.get(move.to) == moving) {
          pieceMotions.remove(move.to); scene.removeView(moving);
          if (table != null && showing()) paintBoard(); } }).start();
  }
  /**
   * End actions are detached before cancelling, then every floating piece is removed.
   */
  private void clearPieceMotion(boolean restoreBoard) { for (TextView moving : pieceMotions.values()) {
    moving.animate().withEndAction(null).cancel(); scene.removeView(moving); }
    pieceMotions.clear(); if (restoreBoard && table != null && !cells.isEmpty()) paintBoard();
  }

  /**
   * A tap that completes a legal move from the selection sends it. Otherwise a tap on the player's
   * own piece toggles the selection, and any other tap clears an existing selection.
   */
  private void selectSquare(String key) {
    if (!active() || actionPending() || !canPrepare(table)) return;
    JSONObject document = table.optJSONObject("position");
    boolean canMove = actions().optBoolean("move");
    ArrayList<JSONObject> choices = moveChoices(selection, key);
    if (choices.isEmpty()) {
      if (ownsSquare(board(document.optString("fen")), key, table.optString("yourColor"))) {
        selection = selection.equals(key) ? "" : key; paintBoard(); return; }
      if (canMove && !selection.isEmpty()) { selection = ""; paintBoard(); }
      return;
    }
    chooseMove(choices);
  }

  /**
   * One choice is sent straight away. For promotions the choice is applied only if the room and
   * version are still the ones the dialog was built for.
   */
  private void chooseMove(ArrayList<JSONObject> choices) { if (choices.size() == 1) { move(choices.get(0));
      return; } String[] labels = new String[choices.size()]; boolean white = "w".equals(
          table.optString("yourColor")); for (int index = 0; index < labels.length; index++) { char
              promotion = choices.get(index).optString("promotion", " ").charAt(0);
              labels[index] = pieceName(white ? Character.toUpperCase(promotion) : promotion); }
    String expected = room; long version = table.optLong("version"); new AlertDialog.Builder(activity)
        .setTitle("Elige la promoción").setItems(labels, (ignored, selectedIndex) -> {
          if (table != null && expected.equals(room) && version == table.optLong(
              "version")) move(choices.get(selectedIndex));
        }).setNegativeButton("Cancelar", null).show(); }

  /**
   * The selection is cleared and the board repainted before the request, so the piece stays on its
   * square until the position changes.
   */
  private void move(JSONObject choice) { if (!active() || actionPending()
      || !actions().optBoolean("move")) return; JSONObject body
      = json("roomId", room, "matchId", table.optString("matchId"), "version",
          table.optLong("version"), "from", choice.optString("from"), "to", choice.optString("to"));
    String promotion = choice.optString("promotion"); if (promotion.matches("[qrbn]"))
      put(body, "promotion", promotion); selection = ""; paintBoard(); submit("move", body); }

  /**
   * stand when allowed; leave only when the actions carry no stand key at all and the table is
   * waiting or finished; otherwise "".
   */
  private String idleStandAction() {
    JSONObject allowed = actions();
    if (allowed.optBoolean("stand")) return "stand";
    return !allowed.has("stand") && allowed.optBoolean("leave")
        && table.optString("phase").matches("waiting|finished")
        ? "leave" : "";
  }

  /**
   * The toggle is enabled only when no action of this panel or of the api is pending.
   */
  private void paintStandButton() {
    if (standButton != null) standButton.render(
        actions().optBoolean("standAfterHand"),
        table.optBoolean("standAfterHand"),
        !actionPending() && !api.hasPending(actor));
  }

  /**
   * Without scheduled stands it falls back to an idle stand or leave; otherwise it flips the
   * scheduled stand between afterHand and cancel.
   */
  private void toggleStandAfterHand() {
    if (!active() || actionPending() || api.hasPending(actor)) return;
    if (!actions().optBoolean("standAfterHand")) {
      String action = idleStandAction();
      if (!action.isEmpty()) act(action, action);
      return;
    }
    submit("stand", scheduledStandPayload(
        table.optBoolean("standAfterHand") ? "cancel" : "afterHand"));
  }

  /**
   * timing is "afterHand" or "cancel"; the seat occupancy id is added only when it is a valid id.
   */
  private JSONObject scheduledStandPayload(String timing) {
    JSONObject body = json("roomId", room,
        "matchId", table.optString("matchId"),
        "version", table.optLong("version"), "timing", timing);
    String occupancy = table.optString("seatOccupancyId");
    if (validId(occupancy)) put(body, "seatOccupancyId", occupancy);
    return body;
  }

  private void submit(String route, JSONObject payload) {
    submit(route, payload, true);
  }

  /**
   * A null route retries the stored pending intent: a stored route "/api/chess/move" yields the
   * command "move". A given payload replaces any stored body. A new action is refused while the
   * api holds a pending one.
   */
  private void submit(String route, JSONObject payload,
                      boolean refundRecordedSeat) {
    if (!active() || actionPending()) return;
    if (route != null && api.hasPending(actor)) {
      clearDrag(true);
      status.setText("Comprueba primero la acción pendiente.");
      showRetry();
      return;
    }
    String command;
    JSONObject body;
    if (route == null) {
      try {
        JSONObject intent = api.pendingIntent(actor);
        // Intents for other routes are left alone.
        if (intent == null || !intent.optString("route").startsWith(ROUTE)) return;
        command = intent.optString("route").substring(ROUTE.length());
        body = intent.optJSONObject("payload");
      } catch (Exception unavailable) { return; }
    } else {
      command = route;
      body = null;
    }
    if (payload != null) body = payload;
    boolean scheduledStand = command.equals("stand") && body != null
        && body.has("timing");
    // Retrying an intent may first need the table PIN. In that case the stored intent is retried
    // once the PIN is recovered.
    if (payload == null && activity instanceof MainActivity
        && ((MainActivity) activity).recoverPendingTablePin(
            actor, this::active, () -> submit(null, null))) return;
    // A direct leave keeps the table it left from, so a stale-table conflict can be reconciled
    // against it.
    boolean returnToLobby = refundRecordedSeat && payload != null
        && command.equals("leave");
    JSONObject refundTable = returnToLobby ? table : null;
    // A refund is possible only for an immediate stand by a seated player while the table is
    // waiting.
    boolean canRefund = "stand".equals(command) && !scheduledStand
        && table != null
        && "waiting".equals(table.optString("phase"))
        && ChessChipFlow.side(table.optString("yourColor")) >= 0;
    String expected = room;
    final String action = command;
    final JSONObject action_body = body;
    // writing blocks reads and other actions; raising readTicket drops a read already in flight.
    writing = true; readTicket++; reading = false; paintStandButton();
    // Leaving or standing now ends voice before the reply; a scheduled stand keeps it.
    if (action.equals("leave") || action.equals("stand") && !scheduledStand) {
      voice.clear();
    }
    NativeApi.Callback callback = (document, error) -> {
      writing = false; if (!active() || !expected.equals(room)) return; if ("move".equals(action)
          && error != null) clearDrag(true); if (NativeApi.quietConfirmation(error)) {
            // A quiet confirmation just rereads the table without showing an error.
            if (scheduledStand) standOnBack = false;
            status.setText("");
            paintStandButton();
            refresh();
            return;
          }
      // A direct leave rejected as stale, with nothing pending in the api, is reconciled by a
      // fresh read instead of showing the error.
      if (refundTable != null && error != null && error.status == 409
          && error.data != null
          && "CHESS_STALE_TABLE".equals(error.data.optString("code"))
          && !api.hasPending(actor)) { reconcileLeave(expected, refundTable); return; }
      if (error != null) {
        // With automatic seating a full-table join error becomes a queue hint for the host.
        if ("join".equals(action) && automaticSeating() && TableSeating.full(error)) {
          ((MainActivity) activity).showTableQueueProblem("chess", expected,
              "La mesa se llenó. Toca Cola para esperar un asiento.");
          return;
        }
        if (scheduledStand && !api.hasPending(actor)) standOnBack = false;
        if (TablePinAccess.required(error) && activity instanceof MainActivity) {
          ((MainActivity) activity).forgetTablePin("chess", expected);
        }
        status.setText(error.getMessage());
        // A 409 conflict triggers an immediate read unless the stream already keeps the table
        // current; other errors wait 5 s.
        if (error.status == 409 && !streamingTable()) {
          nextRead = 0;
        } else {
          nextRead = SystemClock.elapsedRealtime() + 5_000;
        }
      }
      else {
        // Un espectador puede entrar y sentarse en el mismo gesto.
        JSONObject confirmedReceipt = null;
        JSONObject confirmedTable = null;
        if (document != null) {
          confirmedReceipt = document.optJSONObject("receipt");
          confirmedTable = document.optJSONObject("table");
        }
        // A spectator's join that returns a seated table turns the delayed view into the player's
        // own and applies that table directly.
        if ("join".equals(action) && delayedSpectator
            && confirmedTable != null
            && seatColorValid(confirmedTable.optString("yourColor"))) {
          delayedSpectator = false;
          spectatorLabel.setVisibility(View.GONE);
          navigate(expected, document);
          return;
        }
        // The back-press stand counts as done only when it was the afterHand timing and the
        // receipt names this room.
        boolean stoodAfterHand = standOnBack && scheduledStand
            && "afterHand".equals(
                action_body.optString("timing"))
            && confirmedReceipt != null
            && expected.equals(
                confirmedReceipt.optString("roomId"));
        if (scheduledStand) standOnBack = false;
        // Reply routing: leaving or standing now closes or returns to the lobby, a create or a
        // search landing in another room navigates there, and anything else applies the returned
        // table, where a compact move receipt stands in for a full table.
        refreshAgain = false;
        if (action.equals("leave") || action.equals("stand")
            && !scheduledStand || stoodAfterHand) {
          // A confirmed refund shows the refund table and lets the chips finish; completeThen
          // returning true means the panel closes after the animation.
          if (canRefund && confirmedReceipt != null
              && expected.equals(confirmedReceipt.optString("roomId"))) {
            closingWithRefund = true;
            receiveTable(document, expected);
            if (chipMotion.completeThen(this::close)) return;
          }
          navigate("");
        }
        else if (confirmedReceipt != null
            && validId(confirmedReceipt.optString("roomId"))
            && (action.equals("create")
                || action.equals("search")
                && !room.equals(
                    confirmedReceipt.optString("roomId")))) navigate(
                        confirmedReceipt.optString("roomId"), document);
        else if (!room.isEmpty()
            && (!"move".equals(action)
                || !acceptCompactMove(document, expected, action_body))
            && !receiveTable(document, room, "move".equals(action)
                && payload != null)) {
          // Sin una mesa válida se vuelve a leer.
          if ("move".equals(action)) clearDrag(true);
          // No usable table came back, so the table is read again.
          refresh();
        }
      }
      showRetry();
    };
    // A null payload means the stored intent is resent as it was.
    if (payload == null) {
      api.retryPending(actor, callback);
      return;
    }
    api.mutate(actor, ROUTE + command, payload, callback);
  }
  /**
   * Accepts a move reply with tableReceipt 1 and a move receipt for this room and match whose
   * version is above the one sent. Sent version 20 and receipt 21 with the table still below 21
   * sets confirmedMoveVersion to 21 and reads at once without a stream, or 1.2 s later with one.
   */
  private boolean acceptCompactMove(
      JSONObject document, String expected, JSONObject body) {
    if (document == null || body == null
        || !(document.opt("tableReceipt") instanceof Number)
        || document.optInt("tableReceipt") != 1) return false;
    JSONObject receipt = document.optJSONObject("receipt");
    if (receipt == null || !"move".equals(receipt.optString("action"))
        || !expected.equals(receipt.optString("roomId"))
        || !validId(receipt.optString("matchId"))
        || !body.optString("matchId").equals(
            receipt.optString("matchId"))
        || !TableManagementPolicy.integer(receipt.opt("version"), 1L)
        || receipt.optLong("version") <= body.optLong("version")
    ) return false;
    long version = receipt.optLong("version");
    if (table == null || table.optLong("version") < version) {
      confirmedMoveVersion = version;
      nextRead = SystemClock.elapsedRealtime()
          + (streamingTable() ? MOVE_STREAM_TIMEOUT_MS : 0L);
    }
    return true;
  }
  /**
   * Rereads the table with writing set so nothing else starts. table == reloaded shows
   * receiveTable applied this snapshot. If it is newer and presence is gone the lobby opens; if
   * the left match had finished with the same color and leave is still allowed, leave is resent
   * with the new version and without a second reconcile.
   */
  private void reconcileLeave(String expected, JSONObject leaving) { writing = true;
    api.chessRequest(actor, "/api/chess/table?roomId=" + expected, null, (document, error) -> {
      writing = false; if (!active() || !expected.equals(room)) return; if (error != null) {
        if (error.status == 404) navigate(""); else status.setText(error.getMessage()); }
      else { receiveTable(document, expected); JSONObject reloaded = document.optJSONObject("table");
        if (reloaded != null && table == reloaded && reloaded.optLong("version")
            > leaving.optLong("version")) { if (!actions().optBoolean("presence")) { navigate(""); return; }
              String match = leaving.optString("matchId", "");
              if ("finished".equals(leaving.optString("phase")) && validId(match)
                  && match.equals(reloaded.optString("matchId")) && leaving.optString("yourColor")
                  .equals(reloaded.optString("yourColor")) && actions().optBoolean("leave")) {
                submit("leave", json("roomId", expected, "version",
                    reloaded.optLong("version")), false); return; } }
        // Any other outcome leaves the decision to the player.
        status.setText("La mesa cambió. Revisa tu asiento y vuelve a tocar Salir."); }
      nextRead = SystemClock.elapsedRealtime() + 5_000; showRetry(); });
  }
  /**
   * Spectators never see retry. Otherwise it shows while a chess intent is stored and is disabled
   * during a pending action; a failure to read the intent hides it.
   */
  private void showRetry() {
    paintStandButton();
    if (delayedSpectator) {
      retry.setVisibility(View.GONE);
      return;
    }
    try {
      JSONObject pending = api.pendingIntent(actor);
      retry.setVisibility(pending != null && pending.optString("route").startsWith(ROUTE)
          ? View.VISIBLE : View.GONE); }
    catch (Exception ignored) { retry.setVisibility(View.GONE); }
    retry.setEnabled(!actionPending());
  }
  /**
   * Reads name, optional PIN, stake and clock fields. Defaults are 100 chips, 300 s, 0 s increment
   * and 60 s reconnect.
   */
  private void create(boolean unlisted, boolean darkTheme) {
    TableCreationForm form = new TableCreationForm(activity, darkTheme, unlisted);
    EditText name = form.name();
    EditText optionalPin = form.optionalPin(activity instanceof MainActivity
        && ((MainActivity) activity).privateTablePinsSupported());
    EditText stake = form.amount(
        "stake", "Entrada por jugador", 100);
    ChipInput.maximum(stake, () -> 0x000F_FFFF_FFFF_FFFFL);
    TableEntryMaximum entryLimit = new TableEntryMaximum(
        form, null, false, () -> 9_007_199_254_740_991L);
    EditText initialTime = form.number(
        "initialSeconds", "Reloj inicial", 300, "segundos");
    EditText increment = form.number(
        "incrementSeconds", "Incremento por jugada", 0, "segundos");
    EditText reconnection = form.number(
        "reconnectSeconds", "Tiempo de reconexión", 60, "segundos");
    AlertDialog created = form.dialog("Crear mesa de ajedrez")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Crear", null)
        .create();
    // The positive button's listener is replaced once the dialog shows, so failed validation keeps
    // the form open instead of dismissing it.
    created.setOnShowListener(ignored -> created.getButton(
        AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
      if (!active()) return;
      try {
        String value = name.getText().toString().trim();
        if (value.isEmpty()) { name.setError("Escribe un nombre."); return; }
        String pin = TablePinAccess.entered(optionalPin);
        if (pin == null) return;
        // A stake already cut to the maximum is shown back to the player instead of being sent.
        if (ChipInput.reviewMaximum(stake, 0x000F_FFFF_FFFF_FFFFL)) {
          stake.setError(
              "Ajustado al máximo. Revisa la entrada antes de crear la mesa.");
          return;
        }
        long stakeValue = ChipInput.read(stake, -1);
        int initial = Integer.parseInt(initialTime.getText().toString().trim());
        int increase = Integer.parseInt(increment.getText().toString().trim());
        int reconnect = Integer.parseInt(reconnection.getText().toString().trim());
        // Stake, initial time and reconnection must be positive; increment may be zero; a
        // non-number falls to the catch below.
        boolean invalid = stakeValue <= 0 || initial <= 0
            || increase < 0 || reconnect <= 0;
        if (invalid) { stake.setError("Revisa las fichas y el reloj."); return; }
        if (!entryLimit.validate(
            stakeValue, 9_007_199_254_740_991L)) return;
        JSONObject body = json("name", value, "stake", stakeValue,
            "clock", json("initialSeconds", initial, "incrementSeconds", increase,
                "reconnectSeconds", reconnect));
        entryLimit.put(body);
        if (unlisted) put(body, "temporary", true);
        if (!pin.isEmpty()) put(body, "tablePin", pin);
        // The dismiss listener is removed before dismissing, so the create path does not close the
        // panel.
        moderate.accept(() -> {
          if (active() && created.isShowing()) {
            created.setOnDismissListener(null);
            created.dismiss();
            submit("create", body);
          }
        });
      } catch (NumberFormatException invalid) {
        stake.setError("Comprueba el importe y los tiempos del reloj.");
      }
    }));
    // Dismissing the form without a room, a write or a pending intent closes the whole panel.
    created.setOnDismissListener(ignored -> { if (room.isEmpty() && !writing
        && !api.hasPending(actor)) close(); });
    form.show(created);
  }

  /**
   * Shows history for the current room only if the room has not changed by the time the reply
   * arrives.
   */
  private void history() { String expected = room; api.chessRequest(actor,
      "/api/chess/history?roomId=" + expected, null, (document, error) -> { if (!active() || !expected
          .equals(room)) return; if (error != null) { status.setText(error.getMessage()); return; }
        JSONArray history = document.optJSONArray("history"); if (history == null) { status.setText(
            "No se pudo comprobar el historial."); return; }
        ChessHistoryPanel.show(activity, history); }); }
  /**
   * Every 250 ms: clocks, voice and chat poll. Without a stream, and while nothing is written, a
   * presence heartbeat goes out at most every 5 s; its table is applied only if no stream took
   * over, and a 409 forces a read.
   */
  private void pulse() {
    if (!showing()) return;
    if (active()) {
      long sampled = SystemClock.elapsedRealtime();
      drawClock();
      voice.poll();
      chat.poll(sampled);
      if (!streamingTable() && !writing && !heartbeat && sampled >= nextPresence
          && actions().optBoolean("presence")) {
        heartbeat = true;
        nextPresence = sampled + 5_000L;
        String expected = room;
        Object match = table.opt("matchId");
        api.chessRequest(actor, "/api/chess/presence", json("roomId", expected,
            "matchId", match == null ? JSONObject.NULL : match), (document, error) -> {
              heartbeat = false;
              if (!active() || writing || !expected.equals(room)) return;
              if (!streamingTable()) {
                if (error == null) receiveTable(document, expected);
                else if (error.status == 409) nextRead = 0;
              }
            });
      }
      // Lee mientras no haya flujo o falte confirmar un movimiento.
      if ((confirmedMoveVersion > 0 || !streamingTable()) && !heartbeat
          && sampled >= nextRead) refresh();
    }
    // The loop keeps running while the dialog shows even when inactive, so it resumes without a
    // new post.
    timer.postDelayed(tick, 250);
  }
  /**
   * Clocks run down from the last snapshot by the time since sampling, but only for the side to
   * move; spectators see them as sampled. White at 61,000 ms, 1,500 ms later, shows 59,500 ms,
   * printed as "1:00".
   */
  private void drawClock() {
    if (table == null || turnLabel == null) return;
    JSONObject clock = table.optJSONObject("clock");
    long frozenFor = delayedSpectator ? 0
        : Math.max(0, SystemClock.elapsedRealtime() - sampledAt);
    long representedNow = serverNow + frozenFor;
    boolean waitingForOpponent = NextRoundCountdown.chessWaiting(
        table.optString("phase"), table.optBoolean("searching"),
        table.optString("yourColor").matches("[wb]"));
    NextRoundCountdown.paint(nextGameBadge, waitingForOpponent
        ? "Esperando rival" : "");
    String phase = clock.optString("activeColor");
    // Solo el reloj del turno activo descuenta el tiempo transcurrido.
    long whiteMs = clock.optLong("whiteMs") - ("w".equals(phase) ? frozenFor : 0);
    // Black is charged the elapsed time only when black is to move.
    long blackMs = clock.optLong("blackMs") - ("b".equals(phase) ? frozenFor : 0);
    boolean regularTime = phase.matches("[wb]")
        && TurnReserve.active(clock, representedNow,
            "regularDeadlineAt", "deadlineAt");
    long graceMs = -1;
    long graceRemaining = clock.optLong(
        "activeGraceRemainingMs", -1);
    long regularDeadline = clock.optLong("deadlineAt");
    // In regular time with at most 60 s of grace, the active clock shows the smaller of grace and
    // time to the deadline, with a leading "+".
    if (regularTime && graceRemaining >= 0
        && graceRemaining <= 60_000 && regularDeadline > 0) {
      graceMs = Math.min(graceRemaining,
          Math.max(0, regularDeadline - representedNow));
    }
    if ("w".equals(phase) && graceMs >= 0) whiteMs = graceMs;
    if ("b".equals(phase) && graceMs >= 0) blackMs = graceMs;
    setClock(0, whiteMs, "w".equals(phase) && graceMs >= 0);
    setClock(1, blackMs, "b".equals(phase) && graceMs >= 0);
    String base;
    // The reconnection countdown uses the same frozen time as the clocks.
    if ("reconnecting".equals(table.optString("phase")))
      base = "Tiempo para reconectar · "
          + format(clock.optLong("reconnectDeadlineAt") - serverNow - frozenFor);
    else if (actions().optBoolean("move")) base = "Tu turno";
    else if (phase.matches("[wb]")) base = "Turno de " + color(phase).toLowerCase(Locale.ROOT);
    else base = table.optJSONObject("result") == null
            ? "" : resultLabel(table.optJSONObject("result"));
    // Only a player in the playing phase gets a second line with the guaranteed turn time.
    if ("playing".equals(table.optString("phase")) && !delayedSpectator) {
      boolean myTurn = phase.matches("[wb]")
          && phase.equals(table.optString("yourColor"));
      long guaranteed = TurnReserve.remaining(clock, representedNow,
          myTurn, "regularDeadlineAt", "deadlineAt");
      if (guaranteed >= 0) {
        base += (base.isEmpty() ? "" : "\n")
            + TurnReserve.caption(guaranteed, myTurn && regularTime);
      }
    }
    // Check adds "Jaque", "Jaque a las …" for the other side, or "Jaque mate" once finished, and
    // turns the turn label to the danger color.
    String checked = checkedSide(table);
    if (!checked.isEmpty()) {
      String state = "finished".equals(table.optString("phase"))
          ? "Jaque mate" : checked.equals(table.optString("yourColor"))
          ? "Jaque" : "Jaque a las " + color(checked).toLowerCase(Locale.ROOT);
      base = base.isEmpty() ? state : state + " · " + base;
    }
    turnLabel.setTextColor(checked.isEmpty() ? palette.ink : palette.danger);
    if (!base.contentEquals(turnLabel.getText())) turnLabel.setText(base);
  }
  /**
   * Skips the update when the text is unchanged; the description names the side and any extra
   * time.
   */
  private void setClock(int side, long milliseconds, boolean grace) {
    String value = (grace ? "+" : "") + format(milliseconds);
    TextView label = clocks[side]; if (value.contentEquals(label.getText())) return;
    label.setText(value); label.setContentDescription(
        (side == 0 ? "Blancas " : "Negras ") + (grace ? "tiempo extra " : "") + value);
  }
  /**
   * Rounds up to whole seconds and clamps negatives to 0: 0 ms gives "0:00", 1 ms "0:01", 61,000
   * ms "1:01".
   */
  private static String format(long milliseconds) {
    long seconds = (Math.max(0, milliseconds) + 999) / 1_000;
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * Any value other than "w" or "b" reads as "Tablas".
   */
  private static String color(String seat) {
    return seat.equals("w") ? "Blancas" : seat.equals("b") ? "Negras" : "Tablas";
  }
  private static String resultLabel(JSONObject result) {
    String winner = result.optString("winnerColor"); return winner.matches("[wb]")
        ? "Victoria de " + color(winner).toLowerCase(Locale.ROOT)
        : "Partida terminada · Tablas";
  }
  /**
   * Parses the placement field of a FEN into 64 cells, rank 8 first, '\0' for empty. A wrong rank
   * count, unknown character, rank overflow or short rank gives null; "8/8/8/8/4P3/8/8/8" puts P
   * at index 36, e4.
   */
  static char[] board(String position) {
    String[] ranks = position.split(" ", 2)[0].split("/", -1); if (ranks.length != 8) return null;
    char[] result = new char[64]; for (int rank = 0; rank < 8; rank++) { char[] line =
        ranks[rank].toCharArray(); int file = 0; for (char token : line) { if (token >= '1'
            && token <= '8') file += token - '0'; else if ("kqrbnpKQRBNP".indexOf(token)
                >= 0 && file < 8) result[rank * 8 + file++] = token; else return null;
          if (file > 8) return null; } if (file != 8) return null; } return result;
  }
  /**
   * Maps K Q R B N P and then lowercase to the Unicode chess symbols from U+2654 in the same
   * order; unknown pieces give "".
   */
  static String glyph(char piece) { int index = "KQRBNPkqrbnp".indexOf(piece);
    if (index < 0) return "";
    return String.valueOf((char) (0x2654 + index)); }
  /**
   * Spanish name with gender agreement: dama and torre take the feminine ending, so 'Q' reads
   * "dama blanca" and 'n' "caballo negro"; empty squares read "vacía".
   */
  private static String pieceName(char piece) {
    String[] names = {"rey","dama","torre","alfil","caballo","peón"}; int index = "kqrbnp".indexOf(
        Character.toLowerCase(piece)); if (index < 0) return "vacía"; boolean feminine = index == 1
        || index == 2; return names[index] + " " + (Character.isUpperCase(piece) ? "blanc" : "negr")
        + (feminine ? "a" : "o"); }
  private static boolean validId(String value) { return ClubProfilePolicy.uuid(value); }
  /**
   * Takes alternating keys and values; each key must be a String.
   */
  private static JSONObject json(Object... values) {
    JSONObject result = new JSONObject(); for (int index = 0; index < values.length; index += 2)
      put(result, (String) values[index], values[index + 1]); return result; }
  /**
   * Turns JSONException into an unchecked exception, so callers need no try block.
   */
  private static void put(JSONObject object, String key, Object value) { try { object.put(key, value); }
    catch (JSONException error) { throw new IllegalArgumentException(error); } }
  private int dp(int value) { return Math.round(value * activity
      .getResources().getDisplayMetrics().density); }
  /**
   * Created in openScreen; drawClock shows "Esperando rival" in it while the player waits for an
   * opponent.
   */
  private TextView nextGameBadge;
  private LinearLayout column() { LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL); return value; }
  private LinearLayout row() { return new LinearLayout(activity); }
  private TextView text(String value, int size) { TextView view = new TextView(activity);
    view.setTextColor(palette.ink); view.setText(value); view.setTextSize(size);
    view.setPadding(dp(4), dp(4), dp(4), dp(4)); return view; }
  /**
   * Base button with a 48 dp touch height; matchButton restyles it for table actions.
   */
  private Button button(String label, Runnable action) { Button button = new RaisedButton(activity); button
      .setAllCaps(false); button.setText(label); button.setTextColor(palette.blue); button.setMinWidth(0);
    button.setMinimumWidth(0);
    // Altura mínima táctil de 48 dp.
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(4), dp(5), dp(4), dp(5));
    button.setBackground(background(palette.blueTile, dp(24)));
    button.setOnClickListener(ignored -> action.run()); return button; }
  private GradientDrawable background(int color, int radius) { GradientDrawable shape
      = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(radius); return shape; }
  /**
   * Destructive actions (resign, stand, leave) use the danger text color.
   */
  private Button matchButton(String label, boolean destructive, Runnable action) {
    Button button = button(label, action); button.setTextColor(destructive
        ? palette.danger : palette.ink); GradientDrawable shape = background(palette.card, dp(8));
    shape.setStroke(dp(1), palette.edge); button.setBackground(shape); return button;
  }
  /**
   * Equal-weight cell that fills the row height, with 2 dp margins.
   */
  private void addMatch(LinearLayout parent, View button) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -1, 1);
    layout.setMargins(dp(2), dp(2), dp(2), dp(2)); parent.addView(button, layout);
  }
  private void add(LinearLayout parent, View view) { LinearLayout.LayoutParams layout
      = new LinearLayout.LayoutParams(0, -2, 1); layout.setMargins(dp(2), dp(2), dp(2), dp(2));
    parent.addView(view, layout); }

  /** Desplazamiento de una pieza confirmado por la mesa. */
  static final class PieceMove {
    final String from;
    final String to;
    final char piece;
    PieceMove(String from, String to, char piece) {
      this.from = from;
      this.to = to;
      this.piece = piece;
    }
  }

  /**
   * One drag gesture: the start point and time feed touch slop and the assisted step, ghost exists
   * once the piece is lifted, released is set on drop or return, and releasedTo records the square
   * sent as a move.
   */
  private static final class PieceDrag {
    final String square;
    final char piece;
    final float startX;
    final float startY;
    final long startedAt;
    TextView ghost;
    boolean released;
    String releasedTo = "";
    PieceDrag(String square, char piece, MotionEvent event) { this.square = square;
      this.piece = piece; startX = event.getRawX(); startY = event.getRawY();
      startedAt = event.getEventTime(); }
  }

  /**
   * Drawn with the board art rather than as text, and hidden from accessibility because the square
   * already describes the piece.
   */
  private static final class FloatingChessPiece extends TextView { private final android.graphics
      .Paint artwork = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final char piece; FloatingChessPiece(Activity activity, char piece) { super(activity);
      this.piece = piece; setText(ChessPanel.glyph(piece)); setImportantForAccessibility(
          IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) { ChessBoardArt.drawPiece(canvas, artwork, piece,
        0F, 0F, Math.min(getWidth(), getHeight())); }
  }

  /**
   * Square that draws its own color, markers, coordinates and piece. Text color 0 is transparent,
   * so the glyph text never shows over the drawn art.
   */
  private static final class ChessSquare extends Button {
    private final boolean light;
    private final String rankLabel;
    private final String fileLabel;
    private final android.graphics.Paint artwork = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private char piece;
    private boolean lifted;
    private boolean reachable;
    private boolean moved;
    private boolean checked;

    ChessSquare(Activity activity, boolean light, String rankLabel, String fileLabel) {
      super(activity);
      this.light = light;
      this.rankLabel = rankLabel;
      this.fileLabel = fileLabel;
      setTextColor(0);
      setBackground(null);
      setStateListAnimator(null);
      setPadding(0, 0, 0, 0);
      setMinWidth(0);
      setMinimumWidth(0);
      setMinHeight(0);
      setMinimumHeight(0);
    }

    /**
     * The text is only changed when it differs; the canvas is always invalidated.
     */
    void position(char piece, boolean lifted, boolean reachable, boolean moved, boolean checked) {
      this.piece = piece;
      this.lifted = lifted;
      this.reachable = reachable;
      this.moved = moved;
      this.checked = checked;
      String glyph = lifted ? "" : ChessPanel.glyph(piece);
      // Solo cambia el texto si difiere; el lienzo se redibuja siempre.
      if (!glyph.contentEquals(getText())) setText(glyph);
      invalidate();
    }

    /**
     * Color precedence, highest last: check over selection over last move over activated over the
     * plain square. A reachable empty square gets a dot, an occupied one a ring, and the piece is
     * skipped while lifted.
     */
    @Override protected void onDraw(android.graphics.Canvas canvas) {
      float size = Math.min(getWidth(), getHeight());
      int color = ChessBoardArt.squareColor(light);
      if (isActivated()) color = light ? 0xFFF1F0D8 : 0xFF7C9D57;
      if (moved) color = light ? 0xFFF1EE80 : 0xFFBFCB4C;
      if (isSelected()) color = light ? 0xFFECE56A : 0xFFADC147;
      if (checked) color = 0xFFDC8370;
      artwork.setColor(color);
      canvas.drawRect(0, 0, getWidth(), getHeight(), artwork);
      if (reachable) {
        artwork.setColor(0x49515B34);
        if (piece == '\0') {
          canvas.drawCircle(size / 2F, size / 2F, size * 0.17F, artwork);
        } else {
          artwork.setStyle(android.graphics.Paint.Style.STROKE);
          artwork.setStrokeWidth(size * 0.055F);
          canvas.drawCircle(size / 2F, size / 2F, size * 0.445F, artwork);
          artwork.setStyle(android.graphics.Paint.Style.FILL);
        }
      }
      ChessBoardArt.coordinate(canvas, artwork, rankLabel, fileLabel, light, 0F, 0F, size);
      if (!lifted) ChessBoardArt.drawPiece(canvas, artwork, piece, 0F, 0F, size);
    }
  }
}
