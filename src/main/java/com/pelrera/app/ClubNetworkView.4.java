package com.pelrera.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkView {
  private final Activity activity;
  private final boolean dark;
  private final ActionHandler actions;
  private final ClubNetworkEarningsPanel earningsPanel;
  private String ownId = "";
  private boolean principalScope;
  private final boolean viewingClub;
  private String selectedClub = "", viewerActor = "";
  private boolean canTraceEarnings, playerWalletAvailable, busy, unifiedNotifications;
  private JSONObject bank;
  private final Map<String, JSONObject> bankNotices = new LinkedHashMap<>();
  private long bankUnread;
  private int actionableInvitations, unifiedNoticeCount, treeScrollY;
  private final Handler noticeClock = new Handler(Looper.getMainLooper());
  private final Runnable markVisibleNotices = this::seeNotices;
  private String pendingBankRequest = "";
  private boolean commissionSetup, generalEarnings;
  private AlertDialog commissionDialog, bankDialog;
  private ClubPanel48 noticesDialog;
  private LinearLayout noticeRows;

  private final LinearLayout side, bankButtons, activityPanel, affiliatePanel;
  private final EditText inviteId;
  private final ScrollView scroll;
  private final Diagram diagram;
  private final TextView title, clubDetailsButton, playerTitle, branchIncome, playerStatus, bankBalance;
  private final ImageButton noticeBell;
  private final TextView noticeCount;
  private final LinearLayout totals;
  private final Button depositButton, withdrawButton;
  private final ListView playerList;
  private final PlayerAdapter playerAdapter;
  private final LinearLayout playerPanel;
  private final boolean split;
  private View activityLink, affiliationLink;
  private final Button affiliationsButton;
  private final TextView status;
  private boolean clubDetailsAvailable, clubDetailsOpen, affiliationsAvailable, affiliationsOpen;
  private boolean ownerEarningsScope;

  private void showSide(boolean details, boolean affiliations) {
    clubDetailsAvailable = details;
    if (!details) clubDetailsOpen = false;
    clubDetailsButton.setVisibility(details ? View.VISIBLE : View.GONE);
    paintClubDetails();
    affiliationsAvailable = affiliations;
    if (!affiliations) affiliationsOpen = false;
    affiliatePanel.setVisibility(affiliationsOpen ? View.VISIBLE : View.GONE);
    // The button is shown only when no affiliation link view exists to stand in for it.
    affiliationsButton.setVisibility(affiliations && affiliationLink == null ? View.VISIBLE : View.GONE);
    updateSideVisibility();
    if (activityLink != null) activityLink.setVisibility(ownerEarningsScope || totals.getVisibility() == View.VISIBLE
      ? View.VISIBLE : View.GONE);
    if (affiliationLink != null) affiliationLink.setVisibility(affiliations ? View.VISIBLE : View.GONE);
  }

  private void showClubDetails(boolean open) {
    // A panel can only open while it is available. showSide also forces it closed when it becomes
    // unavailable.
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

  private void showAffiliations(boolean open) {
    affiliationsOpen = affiliationsAvailable && open;
    affiliatePanel.setVisibility(affiliationsOpen ? View.VISIBLE : View.GONE);
    updateSideVisibility();
    if (affiliationsOpen) scrollTo(affiliatePanel);
  }

  private void updateSideVisibility() {
    // The split layout always keeps the side column. Otherwise it is hidden when no panel in it is
    // open.
    side.setVisibility(!split && activityPanel.getVisibility() != View.VISIBLE
      && affiliatePanel.getVisibility() != View.VISIBLE && playerPanel.getVisibility() != View.VISIBLE
      ? View.GONE : View.VISIBLE);
    updateOverlayVisibility();
  }

  private void updateOverlayVisibility() {
    // The scroll container is shown whenever the status or any panel needs space.
    boolean visible = status.getVisibility() == View.VISIBLE || activityPanel.getVisibility() == View.VISIBLE
      || affiliatePanel.getVisibility() == View.VISIBLE || playerPanel.getVisibility() == View.VISIBLE;
    scroll.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void selectPlayers(Node node) {
    if (!node.selectable()) return;
    // Tapping the selected club again deselects it.
    if (node.clubId.equals(selectedClub)) {
      clearPlayers();
      return;
    }
    // The tree position is saved before scrolling to the player panel, so clearPlayers can return
    // to it.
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
    // A null payload is sent when players cannot be read, the same as in clearPlayers.
    actions.submit("players", node.canReadPlayers ? value("clubId", selectedClub) : null);
  }

  private void paintBranchIncome(Node node) {
    boolean visible = node.todayEarnings != null || node.generalEarnings != null;
    branchIncome.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (!visible) return;
    String period = periodLabel();
    // For nodes below the root, the label says whose earnings are counted.
    String label = node.depth > 0 ? period + " para " + (principalScope ? "la Unión"
      : viewingClub ? title.getText().toString() : "tu club") : period;
    BigDecimal amount = periodAmount(node.todayEarnings, node.generalEarnings);
    String text = label + " · " + (amount == null ? "—" : ChipDisplay.amount(amount));
    branchIncome.setText(text);
    branchIncome.setContentDescription(text + ", " + otherPeriod());
  }

  private JSONObject availableBankActions(Node node) {
    if (bank == null || node == null || node.bankActions == null) return null;
    boolean movementUnit = NetworkBankMovement.adjustsSupply(node.bankActions);
    if (movementUnit != NetworkBankMovement.adjustsSupply(bank)) return null;
    // Supply-adjusting actions are offered only when the node and the loaded bank agree on whether
    // movements adjust supply, and then only in principal scope outside a single club's view.
    // Plain actions pass whenever the units match.
    return !movementUnit || principalScope && !viewingClub ? node.bankActions : null;
  }

  private void paintNode(Node node) {
    playerTitle.setText(node.title);
    paintBranchIncome(node);
    JSONObject actions = availableBankActions(node);
    bankButtons.setVisibility(actions == null ? View.GONE : View.VISIBLE);
    depositButton.setVisibility(actions != null && actions.optBoolean("deposit") ? View.VISIBLE : View.GONE);
    String withdraw = actions == null ? "" : actions.optString("withdraw");
    // Only "direct" and "approval" show the withdraw button. Any other value hides it.
    withdrawButton.setVisibility("direct".equals(withdraw) || "approval".equals(withdraw)
      ? View.VISIBLE : View.GONE);
    withdrawButton.setText("approval".equals(withdraw) ? "Solicitar retiro" : "Retirar fichas");
    bankBalance.setVisibility(node.transferBalance == null ? View.GONE : View.VISIBLE);
    bankBalance.setText(node.transferBalance == null ? "" : "Para transferir en este club · "
      + ChipDisplay.amount(node.transferBalance.longValue()));
    playerStatus.setVisibility(node.canReadPlayers ? View.VISIBLE : View.GONE);
    // A node without player access must not keep rows from an earlier selection.
    if (!node.canReadPlayers) {
      playerList.setVisibility(View.GONE);
      canTraceEarnings = false;
      playerAdapter.update(Collections.emptyList(), false);
    }
  }

  void clearPlayers() {
    // Does nothing when no club is selected, so it never sends a second empty "players" request.
    if (selectedClub.isEmpty()) return;
    selectedClub = "";
    diagram.paintSelection();
    playerList.setVisibility(View.GONE);
    playerPanel.setVisibility(View.GONE);
    canTraceEarnings = false;
    playerAdapter.update(Collections.emptyList(), false);
    updateSideVisibility();
    int scrollY = treeScrollY;
    // The restore is posted so it runs after the panel collapse is laid out. It re-checks
    // selectedClub because another club may be selected before the post runs, and that selection
    // must keep its own scroll.
    if (!split) scroll.post(() -> {
      if (selectedClub.isEmpty()) scroll.scrollTo(0, scrollY);
    });
    actions.submit("players", null);
  }

  void playersUnavailable() {
    if (selectedClub.isEmpty()) return;
    playerStatus.setText("No se pudo actualizar la lista de jugadores.");
  }

  void bindPlayers(JSONObject data) {
    // Replies for a club that is no longer selected are ignored, so a slow response cannot fill
    // the list of another club.
    if (!selectedClub.equals(data.optString("clubId"))) return;
    Node node = diagram.clubs.get(selectedClub);
    if (node == null || !node.canReadPlayers) return;
    JSONArray rows = data.optJSONArray("players");
    // A missing players array or an onlineCount that fails the integer check marks the whole list
    // unavailable instead of showing partial data.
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
      // A row is skipped if its id is not a UUID, its name is empty, its online flag is not a
      // Boolean, or its id was already seen. With duplicates, the first row wins.
      if (!ClubProfilePolicy60.uuid(id) || name.isEmpty() || !ids.add(id)
        || !(row.opt("online") instanceof Boolean)) continue;
      boolean hasBalance = TableManagementPolicy.integer(row.opt("playBalance"), 0L);
      Long transferable = hasBalance ? Long.valueOf(row.optLong("playBalance")) : null;
      // Per-player earnings are read only in principal or owner scope. Otherwise they stay null.
      boolean byChips = principalScope || ownerEarningsScope;
      BigDecimal today = byChips ? UnionOnlinePlayersPanel.todayGenerated(row) : null;
      BigDecimal general = byChips ? UnionOnlinePlayersPanel.generated(row, "generatedChipMicros",
        "generatedChips") : null;
      String currency = playerCurrencyLabel(row.opt("displayCurrency"));
      next.add(new PlayerEntry(id, name, currency, row.optBoolean("online"), transferable, today, general));
    }
    // If memberCount fails the check, the count of accepted rows is used instead.
    long members = TableManagementPolicy.integer(data.opt("memberCount"), 0L)
      ? data.optLong("memberCount") : next.size();
    playerStatus.setText(next.isEmpty() ? "No hay jugadores en este club." : number(members)
      + (members == 1 ? " jugador" : " jugadores") + " · " + number(data.optLong("onlineCount"))
      + " en línea");
    playerAdapter.update(next, true);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playerList.getLayoutParams();
    // The list grows by 49 dp per row up to six rows and scrolls after that. For example, 3
    // players give 147 dp and 10 players give 294 dp.
    int height = Math.min(next.size(), 6) * dp(49f);
    // Layout params are reassigned only when the height changes, to avoid needless relayouts.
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
    // Any value that is not a UUID resets the actor to empty.
    viewerActor = ClubProfilePolicy60.uuid(userId) ? userId : "";
  }

  private boolean canOpenPlayer() {
    return canTraceEarnings || playerWalletAvailable;
  }

  private void openPlayer(PlayerEntry player) {
    if (!canOpenPlayer() || selectedClub.isEmpty()) return;
    try {
      actions.submit("player-details", new JSONObject().put("clubId", selectedClub)
        .put("playerId", player.id).put("playerName", player.name)
        .put("general", generalEarnings).put("traceEarnings", canTraceEarnings));
    } catch (JSONException e) { throw new IllegalStateException(e); }
  }

  void completeInvite(String clubId) {
    // The field is cleared only if it still holds the completed club id, so newer typing is kept.
    if (clubId.equals(inviteId.getText().toString().trim())) inviteId.setText("");
  }

  void closeCommissionDialog() {
    if (commissionDialog != null) commissionDialog.dismiss();
  }

  void closeOverlays() {
    cancelClubTap();
    closeCommissionDialog();
    earningsPanel.close();
    if (bankDialog != null) bankDialog.dismiss();
    if (noticesDialog != null) noticesDialog.dismiss();
    // Removes any pending seen-mark so it cannot run after the overlays close.
    noticeClock.removeCallbacks(markVisibleNotices);
  }

  private void bindBank(JSONObject payload) {
    bank = payload == null || !TableManagementPolicy.integer(payload.opt("maxAmount"), 1L)
      ? null : payload;
    // Notices are cleared before the check, so a rejected or null payload leaves no stale notices
    // and zero unread.
    bankNotices.clear();
    JSONArray rows = bank == null ? null : bank.optJSONArray("notifications");
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject notice = rows.optJSONObject(i);
      // Notices are keyed by id. A repeated id replaces the earlier notice but keeps its first
      // position in the map.
      if (NetworkBankMovement.validNotice(notice)
        && NetworkBankMovement.includes(notice, ownId)) bankNotices.put(notice.optString("id"), notice);
    }
    bankUnread = bank != null && TableManagementPolicy.integer(bank.opt("unreadCount"), 0L)
      ? bank.optLong("unreadCount") : 0L;
    paintNoticeBell();
    paintNotices();
  }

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

  private void paintNoticeBell() {
    long count = unifiedNoticeCount;
    if (!unifiedNotifications) {
      // Read notices still count while they wait for a decision.
      count = bankUnread + actionableInvitations;
      for (JSONObject notice : bankNotices.values())
        if (!notice.isNull("readAt")
          && (notice.optBoolean("canAccept") || notice.optBoolean("canReject"))) count++;
    }
    // The badge caps at "99+". For example, 3 unread, 1 invitation and 2 read notices still
    // awaiting a decision show 6.
    noticeCount.setText(count > 99 ? "99+" : number(count));
    noticeCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    noticeBell.setContentDescription((unifiedNotifications ? "Avisos"
      : "Avisos de la red") + (count > 0 ? " · " + number(count) + " pendientes" : ""));
  }

  private void openNotices() {
    // Only one notices panel can exist. The reference is cleared again on dismiss.
    if (noticesDialog != null) return;
    noticesDialog = new ClubPanel48(activity, noticeBell, "Avisos de la red", "", dark,
      "club.network.notifications.panel", "club.network.notifications.close", true);
    noticeRows = column();
    ScrollView rows = new ScrollView(activity);
    rows.addView(noticeRows);
    rows.setOnScrollChangeListener((view, x, y, oldX, oldY) -> queueNoticeSeen());
    noticesDialog.body().addView(rows, new LinearLayout.LayoutParams(-1, 0, 1f));
    // Clearing both references makes paintNotices a no-op once the panel is closed. It also drops
    // any pending seen-mark.
    noticesDialog.setOnDismissListener(dialog -> {
      noticesDialog = null;
      noticeRows = null;
      noticeClock.removeCallbacks(markVisibleNotices);
    });
    noticesDialog.show();
    // Regaining window focus queues the seen-mark again, because queueNoticeSeen does nothing
    // while the panel lacks focus.
    noticesDialog.getWindow().getDecorView().getViewTreeObserver()
      .addOnWindowFocusChangeListener(focused -> queueNoticeSeen());
    paintNotices();
  }

  private void paintNotices() {
    if (noticeRows == null) return;
    ClubPanel48.Palette colors = noticesDialog.colors();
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
        // The panel is closed first so the affiliations panel is not left underneath it.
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

  private void queueNoticeSeen() {
    noticeClock.removeCallbacks(markVisibleNotices);
    // The 250 ms delay restarts on every scroll, repaint or focus change, so notices are marked
    // seen only after the panel has settled while focused. Without focus nothing is queued.
    if (noticeRows != null && noticeRows.hasWindowFocus()) noticeClock.postDelayed(markVisibleNotices, 250L);
  }

  static final class Node {
    final String clubId, title, kind, subtitle;
    String ownerId = "", ownerUsername = "";
    BigDecimal todayEarnings, generalEarnings;
    Long transferBalance, memberCount, onlineCount;
    boolean canReadPlayers;
    JSONObject bankActions;
    final ArrayList<Node> children = new ArrayList<>(); Card card; float x; int depth;
    Node(String id, String title, String kind, String subtitle) {
      clubId = id;
      this.title = title;
      this.kind = kind;
      this.subtitle = subtitle;
    }

    /**
     * A node is selectable only when it has something to show: player access, bank actions,
     * earnings or a transfer balance.
     */
    boolean selectable() {
      return canReadPlayers || bankActions != null || todayEarnings != null
        || generalEarnings != null || transferBalance != null;
    }
  }
}
