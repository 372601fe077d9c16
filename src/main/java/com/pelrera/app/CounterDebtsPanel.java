/*
 * Builds an Android panel for one club's counter debts, made of a status line, a searchable picker
 * of members a debt can be recorded against, and an inline ledger from ClubNetworkDebtsDialog. The
 * host passes access and member data in through bindAccess and bindMembers, and both do nothing
 * once close has run or the supplied current check returns false. paintMembers redraws the member
 * buttons from the members map after each change, reusing buttons by user id, and decides whether
 * the register button is enabled. openEntry opens a PlayerDebtDialog whose success callback
 * updates the status, reloads the ledger from the start and runs the changed callback.
 */
package com.pelrera.app;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CounterDebtsPanel {
  private final Activity activity;
  private final boolean dark;
  private final NativeApi api;
  private final String actor;
  private final String clubId;
  private final BooleanSupplier current;
  private final Runnable changed;
  private final ClubPanel.Palette colors;
  private final LinearLayout panel;
  private final TextView status;
  private final LinearLayout picker;
  private final EditText search;
  private final LinearLayout memberRows;
  private final Button register;
  private final LinearLayout ledgerHost;
  private final ClubNetworkDebtsDialog ledger;
  /**
   * Keyed by userId, in the order the rows arrived, and paintMembers lays out buttons in this
   * order.
   */
  private final Map<String, JSONObject> members = new LinkedHashMap<>();
  /**
   * Caches buttons by userId so repaints reuse them, and drops a button's entry once its member is
   * filtered out.
   */
  private final Map<String, Button> memberViews = new LinkedHashMap<>();
  private PlayerDebtDialog entry;
  private boolean canView;
  private boolean canRecord;
  private boolean ledgerAttached;
  private boolean closed;
  /**
   * An empty string means no member is selected, and members.get on it yields null, so eligible
   * returns false.
   */
  private String selected = "";
  /**
   * Holds the text that bindAccess puts back into status when viewing is allowed, and stays empty
   * until a debt is recorded.
   */
  private String confirmation = "";

  CounterDebtsPanel(Activity activity, boolean dark, NativeApi api, String actor, String clubId,
      BooleanSupplier current, Runnable changed) {
    // Rejects any club id that ClubProfilePolicy.uuid does not accept.
    if (!ClubProfilePolicy.uuid(clubId)) {
      throw new IllegalArgumentException("Real club UUID required");
    }
    this.activity = activity;
    this.dark = dark;
    this.api = api;
    this.actor = actor;
    this.clubId = clubId;
    this.current = current;
    this.changed = changed;
    colors = new ClubPanel.Palette(activity, dark);
    panel = column();
    panel.setTag("club.counter.debts");
    status = colors.text("Comprobando acceso a las deudas…", 13, colors.muted, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    panel.addView(status);
    picker = column();
    picker.setVisibility(View.GONE);
    picker.addView(colors.text("Elegir jugador", 15, colors.ink, true));
    search = new EditText(activity);
    search.setSingleLine(true);
    search.setHint("Buscar jugador");
    search.setHintTextColor(colors.muted);
    search.setTextColor(colors.ink);
    search.setTag("club.counter.debts.search");
    picker.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, colors.dp(44)));
    memberRows = column();
    picker.addView(memberRows);
    register = colors.button("Registrar deuda", null, false, false);
    register.setTag("club.counter.debts.register");
    register.setEnabled(false);
    register.setOnClickListener(ignored -> openEntry());
    picker.addView(register);
    panel.addView(picker);
    ledgerHost = column();
    panel.addView(ledgerHost);
    // The ledger shares this panel's active check, so it stops acting once the panel is closed or
    // no longer current.
    ledger = new ClubNetworkDebtsDialog(activity, dark, api, actor, clubId, this::active);
    // Each text change repaints the list, so the filter applies as the user types.
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

      public void onTextChanged(CharSequence value, int start, int before, int count) {
        paintMembers();
      }

      public void afterTextChanged(Editable value) {}
    });
  }

  View view() {
    return panel;
  }

  private boolean active() {
    return !closed && current.getAsBoolean();
  }

  void bindAccess(JSONObject access) {
    if (!active()) return;
    // Access counts only when its clubId matches this panel's, and a null or mismatched object
    // clears both flags.
    boolean same = access != null && clubId.equals(access.opt("clubId"));
    canView = same && Boolean.TRUE.equals(access.opt("canViewClubDebts"));
    canRecord = same && Boolean.TRUE.equals(access.opt("canRecordPlayerDebt"));
    picker.setVisibility(canRecord ? View.VISIBLE : View.GONE);
    status.setText(canView ? confirmation : "Tu cuenta no tiene acceso a las deudas de este club.");
    ledger.setAllowed(canView);
    // The ledger view is attached at most once while viewing is allowed, and revoking access
    // detaches it and resets the flag so a later grant attaches it again.
    if (canView && !ledgerAttached) {
      ledgerHost.addView(ledger.attachInline());
      ledgerAttached = true;
    } else if (!canView) {
      ledgerHost.removeAllViews();
      ledgerAttached = false;
    }
    paintMembers();
    if (entry != null) entry.refresh();
  }

  void bindMembers(JSONObject read) {
    if (!active()) return;
    members.clear();
    // A null read or one for another club yields no rows, leaving members empty, and rows whose
    // userId fails the uuid check are skipped.
    JSONArray rows = read == null || !clubId.equals(read.opt("clubId")) ? null : read.optJSONArray("members");
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row != null && ClubProfilePolicy.uuid(row.optString("userId"))) {
        members.put(row.optString("userId"), row);
      }
    }
    // Clears a selection whose member is no longer present.
    if (!members.containsKey(selected)) selected = "";
    paintMembers();
    if (entry != null) entry.refresh();
  }

  /**
   * A member is eligible only when recording is allowed, the row exists, it is not the acting user
   * and the row's own canRecordDebt is true.
   */
  private boolean eligible(JSONObject row) {
    return canRecord && row != null && !actor.equals(row.optString("userId"))
        && Boolean.TRUE.equals(row.opt("canRecordDebt"));
  }

  private void paintMembers() {
    if (!active()) return;
    // An empty query matches every username, because contains("") is always true.
    String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
    HashSet<String> visibleIds = new HashSet<>();
    int order = 0;
    for (JSONObject row : members.values()) {
      String userId = row.optString("userId");
      String username = row.optString("username");
      if (!eligible(row) || !username.toLowerCase(Locale.ROOT).contains(query)) continue;
      visibleIds.add(userId);
      Button option = memberViews.get(userId);
      if (option == null) {
        option = colors.button("", null, false, false);
        option.setTag("club.counter.debts.member." + userId);
        option.setOnClickListener(ignored -> {
          selected = userId;
          paintMembers();
        });
        memberViews.put(userId, option);
      }
      String text = (userId.equals(selected) ? "✓ " : "○ ") + username;
      // The chip amount is appended only when TableManagementPolicy.integer accepts the raw
      // clubAvailableChips value.
      if (TableManagementPolicy.integer(row.opt("clubAvailableChips"), 0L)) {
        text += " · " + ChipDisplay.amount(row.optLong("clubAvailableChips"));
      }
      if (!text.contentEquals(option.getText())) option.setText(text);
      option.setSelected(userId.equals(selected));
      option.setContentDescription("Elegir " + username
          + (userId.equals(selected) ? ". Seleccionado." : ""));
      // Keeps each button at its loop position, so if the filter hides the first member, the
      // second member's button moves from index 1 to 0.
      if (option.getParent() == null) memberRows.addView(option, order);
      else if (memberRows.indexOfChild(option) != order) {
        memberRows.removeView(option);
        memberRows.addView(option, order);
      }
      order++;
    }
    // Iterates a copy of the keys because removing from memberViews while iterating its key set
    // directly would throw ConcurrentModificationException.
    for (String userId : new ArrayList<>(memberViews.keySet())) {
      if (!visibleIds.contains(userId)) memberRows.removeView(memberViews.remove(userId));
    }
    // Register stays disabled when nothing eligible is selected or while api.hasPending reports
    // work pending for the actor.
    register.setEnabled(active() && eligible(members.get(selected)) && !api.hasPending(actor));
  }

  private void openEntry() {
    JSONObject row = members.get(selected);
    if (!active() || !eligible(row)) return;
    String userId = row.optString("userId");
    // Closes any earlier dialog first, so the panel refers to one entry dialog at a time.
    if (entry != null) entry.close();
    entry = new PlayerDebtDialog(activity, dark, api, actor, clubId, userId, row.optString("username"),
        () -> active() && eligible(members.get(userId)),
        () -> {
          // Stored as well as shown, so a later bindAccess keeps the message instead of blanking
          // it.
          confirmation = "Deuda registrada.";
          status.setText("Deuda registrada.");
          ledger.refreshFromStart();
          changed.run();
        });
    entry.open();
  }

  void refresh() {
    if (!active()) return;
    if (canView) ledger.refresh();
    if (entry != null) entry.refresh();
    paintMembers();
  }

  /**
   * Sets closed before closing the ledger and entry, so every active() check from then on returns
   * false.
   */
  void close() {
    closed = true;
    ledger.close();
    if (entry != null) entry.close();
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }
}
