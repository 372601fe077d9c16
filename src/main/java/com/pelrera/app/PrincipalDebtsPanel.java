/*
 * Builds the panel where the holder of the principal Unión records manual debts against a player
 * or an affiliated club, with the network debt ledger below. refresh asks api.principalDebtNetwork
 * for the club tree, decides authorization, and flattens the tree into clubs; readMembers then
 * loads the chosen club's members who may carry a debt. selectClub and selectPlayer set the club
 * and player ids, paint derives button labels and enabled states from them, and openPlayer or
 * openClub opens a PlayerDebtDialog whose validity supplier rereads that same state. A generation
 * counter drops late replies after close, and reading/dirty flag pairs merge overlapping requests
 * into one follow-up read.
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincipalDebtsPanel {
    private final Activity activity; private final boolean dark; private final NativeApi api;
    private final String actor; private final BooleanSupplier current; private final Runnable changed;
    private final ClubPanel.Palette colors; private final LinearLayout panel;
    private final TextView status; private final LinearLayout manual, ledgerHost;
    private final Button chooseClub, choosePlayer, recordPlayer, recordClub;
    private final ClubNetworkDebtsDialog ledger; private final Map<String, Club> clubs = new LinkedHashMap<>();
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    /**
     * generation changes only in close, so every callback that captured the old value returns
     * early. Each reading flag marks a request in flight; its dirty partner asks for one more read
     * when that request ends. ledgerAttached records whether the ledger's inline view currently
     * sits in ledgerHost.
     */
    private long generation; private boolean closed, authorized, reading, dirty, membersReading, membersDirty, ledgerAttached;
    /**
     * club and player hold the selected ids, with an empty string meaning no selection; entry is
     * the one open dialog, closed before another replaces it.
     */
    private String club = "", player = ""; private PlayerDebtDialog entry;

    PrincipalDebtsPanel(Activity activity, boolean dark, NativeApi api, String actor,
            BooleanSupplier current, Runnable changed) {
        this.activity = activity; this.dark = dark; this.api = api; this.actor = actor;
        this.current = current; this.changed = changed; colors = new ClubPanel.Palette(activity, dark);
        panel = column(); panel.setTag("union.counter.debts");
        status = colors.text("Comprobando la Unión principal…", 13, colors.muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
        // The manual buttons stay hidden until a refresh reply proves authorization.
        manual = column(); manual.setVisibility(View.GONE); panel.addView(manual);
        chooseClub = colors.button("Elegir club afiliado", null, false, false);
        chooseClub.setTag("union.counter.debts.club"); chooseClub.setOnClickListener(v -> selectClub());
        manual.addView(chooseClub);
        choosePlayer = colors.button("Elegir jugador", null, false, false);
        choosePlayer.setTag("union.counter.debts.player"); choosePlayer.setOnClickListener(v -> selectPlayer());
        manual.addView(choosePlayer);
        recordPlayer = colors.button("Registrar deuda de jugador", null, false, false);
        recordPlayer.setTag("union.counter.debts.record.player");
        recordPlayer.setOnClickListener(v -> openPlayer()); manual.addView(recordPlayer);
        recordClub = colors.button("Registrar deuda del club", null, false, false);
        recordClub.setTag("union.counter.debts.record.club");
        recordClub.setOnClickListener(v -> openClub()); manual.addView(recordClub);
        ledgerHost = column(); panel.addView(ledgerHost);
        // The ledger is gated by this::active and stays detached until the first authorized reply.
        ledger = new ClubNetworkDebtsDialog(activity, dark, api, actor, "", this::active);
        ledger.principalContext(true); paint();
    }

    View view() { return panel; }

    /**
     * Wires two tab buttons, with the first one starting selected. The second tab asks canSwitch
     * first; a false answer leaves pages and selection unchanged and skips openSecond.
     */
    static void bindCounterTabs(Button first, Button second, View firstPage, View secondPage,
            View debtsPage, BooleanSupplier canSwitch, Runnable openFirst, Runnable openSecond) {
        first.setSelected(true);
        first.setOnClickListener(v -> {
            debtsPage.setVisibility(View.GONE); secondPage.setVisibility(View.GONE);
            firstPage.setVisibility(View.VISIBLE); first.setSelected(true); second.setSelected(false);
            openFirst.run();
        });
        second.setOnClickListener(v -> {
            if (!canSwitch.getAsBoolean()) return;
            firstPage.setVisibility(View.GONE); secondPage.setVisibility(View.GONE);
            debtsPage.setVisibility(View.VISIBLE); first.setSelected(false); second.setSelected(true);
            openSecond.run();
        });
    }

    /**
     * Every action and callback checks this: false once closed, or whenever the host's supplier
     * says the panel is not current.
     */
    private boolean active() { return !closed && current.getAsBoolean(); }

    /**
     * A call while a read is in flight only sets dirty, so a burst of calls yields the running
     * request plus at most one more.
     */
    void refresh() {
        if (!active()) return;
        if (reading) { dirty = true; return; }
        reading = true; dirty = false; long gen = generation;
        api.principalDebtNetwork(actor, (json, error) -> {
            if (gen != generation) return; reading = false; if (!active()) return;
            JSONObject root = json == null ? null : json.optJSONObject("root");
            // Authorized requires no error and a principal root whose scope grants configuring and
            // viewing club debts and is not read-only.
            authorized = error == null && RechargeDebtEligibility.principalLedger(json);
            manual.setVisibility(authorized ? View.VISIBLE : View.GONE);
            ledger.setAllowed(authorized);
            if (authorized) {
                clubs.clear(); collect(root, true);
                // If the chosen club left the tree, the club, the player and the member list are
                // all reset.
                if (!clubs.containsKey(club)) { club = ""; player = ""; members.clear(); }
                // The ledger view is added once; later authorized replies only refresh it.
                if (!ledgerAttached) { ledgerHost.addView(ledger.attachInline()); ledgerAttached = true; }
                else ledger.refresh();
                status.setText(""); readMembers();
            } else {
                // Losing authorization detaches the ledger and clears ledgerAttached, so the next
                // authorized reply attaches it again.
                clubs.clear(); members.clear(); ledgerHost.removeAllViews(); ledgerAttached = false;
                status.setText(error == null
                        ? "El registro está reservado al titular de la Unión principal."
                        : error.getMessage());
            }
            // entry.refresh lets the open dialog recheck its validity supplier against the new
            // state.
            paint(); if (entry != null) entry.refresh();
            if (dirty) { dirty = false; refresh(); }
        });
    }

    /**
     * Walks the tree depth-first. The root's id comes from "clubId" and each child's from "id".
     * Only nodes with a UUID id and a non-blank name are kept, and insertion order makes the sheet
     * list clubs in pre-order. A repeated id overwrites the stored club but keeps its first
     * position.
     */
    private void collect(JSONObject root, boolean self) {
        Club node = new Club(root, self);
        if (ClubProfilePolicy.uuid(node.id) && !node.name.trim().isEmpty()) clubs.put(node.id, node);
        JSONArray children = root.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child != null) collect(child, false);
        }
    }

    private void selectClub() {
        // The list is snapshotted so the index the sheet returns maps to the labels it showed,
        // even if clubs changes while the sheet is open.
        if (!active() || !authorized) return; List<Club> list = new ArrayList<>(clubs.values());
        List<String> labels = new ArrayList<>(); for (Club item : list) labels.add(item.name);
        NativeActionSheet.show(activity, "Club de la deuda", labels, index -> {
            if (!active() || !authorized) return; Club choice = list.get(index);
            if (clubs.containsKey(choice.id)) {
                // Picking the same club again keeps the chosen player but still rereads members.
                if (!club.equals(choice.id)) { club = choice.id; player = ""; members.clear(); }
                paint(); readMembers();
            }
        });
    }

    private void readMembers() {
        if (!active() || !authorized || club.isEmpty()) return;
        if (membersReading) { membersDirty = true; return; }
        // The target club and generation are captured so the reply can be checked against the
        // selection made after the request began.
        membersReading = true; membersDirty = false; String target = club; long gen = generation;
        api.principalDebtMembers(actor, target, (json, error) -> {
            membersReading = false; if (!active() || gen != generation) return;
            // The selection moved while the request was in flight, so the reply is discarded and
            // membersDirty forces a read for the new club.
            if (!target.equals(club)) { membersDirty = true; }
            else {
                members.clear();
                // A reply is accepted only when its clubId equals the requested club; otherwise
                // the member list stays empty.
                JSONArray array = error == null && json != null && target.equals(json.opt("clubId"))
                        ? json.optJSONArray("members") : null;
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject member = array.optJSONObject(i);
                    if (member != null && ClubProfilePolicy.uuid(member.optString("userId"))
                            && Boolean.TRUE.equals(member.opt("canRecordDebt"))) {
                        members.put(member.optString("userId"), member);
                    }
                }
                // A player who is no longer listed as debt-eligible is dropped.
                if (!members.containsKey(player)) player = "";
                if (error != null) status.setText(error.getMessage());
                paint(); if (entry != null) entry.refresh();
            }
            if (membersDirty) { membersDirty = false; readMembers(); }
        });
    }

    private void selectPlayer() {
        if (!active() || !authorized) return; List<JSONObject> list = new ArrayList<>(members.values());
        List<String> labels = new ArrayList<>();
        // Labels are usernames, taken from a snapshot for the same index-stability reason as
        // selectClub.
        for (JSONObject item : list) labels.add(item.optString("username")); NativeActionSheet.show(activity, "Jugador deudor", labels, index -> {
            if (!active() || !authorized) return; String id = list.get(index).optString("userId");
            if (members.containsKey(id)) { player = id; paint(); }
        });
    }

    private void openPlayer() {
        Club selected = clubs.get(club); JSONObject selectedPlayer = members.get(player);
        if (!active() || !authorized || selected == null || selectedPlayer == null) return;
        // The ids are copied so the supplier compares against this choice. For example, if the
        // user switches from club A to club B, clubId.equals(club) turns false and the supplier
        // reports the dialog as no longer valid.
        String playerId = player; String clubId = club;
        open(new PlayerDebtDialog(activity, dark, api, actor, clubId, playerId,
                selectedPlayer.optString("username") + " · " + selected.name,
                () -> active() && authorized && clubId.equals(club) && clubs.containsKey(clubId)
                    && members.containsKey(playerId), this::registered));
    }

    private void openClub() {
        Club selected = clubs.get(club);
        if (!active() || !authorized || selected == null || !selected.manual) return;
        // For a club debt the club's owner is the debtor. The supplier fails if the club loses its
        // manual flag or its owner changes.
        String clubId = selected.id; String leaderId = selected.owner;
        open(new PlayerDebtDialog(activity, dark, api, actor, clubId, leaderId,
                selected.name + " · " + selected.ownerName,
                () -> active() && authorized && clubs.containsKey(clubId) && clubs.get(clubId).manual
                    && leaderId.equals(clubs.get(clubId).owner), this::registered, true));
    }

    private void open(PlayerDebtDialog next) {
        // Closing the previous dialog first keeps at most one entry open.
        if (entry != null) entry.close(); entry = next; entry.principalContext(true); entry.open();
    }

    private void registered() {
        // The ledger reloads from its first page so the new debt shows, then the host is told
        // through changed.
        status.setText("Deuda registrada."); ledger.refreshFromStart();
        changed.run();
    }

    /**
     * Both record buttons are also disabled while api.hasPending(actor) reports pending work.
     * Labels fall back to their defaults when the selection is missing.
     */
    private void paint() {
        Club selected = clubs.get(club); JSONObject selectedPlayer = members.get(player);
        chooseClub.setText(selected == null ? "Elegir club afiliado" : selected.name);
        chooseClub.setEnabled(active() && authorized && !clubs.isEmpty());
        choosePlayer.setText(selectedPlayer == null ? "Elegir jugador" : selectedPlayer.optString("username"));
        choosePlayer.setEnabled(active() && authorized && !members.isEmpty());
        recordPlayer.setEnabled(active() && authorized && selected != null
                && selectedPlayer != null && !api.hasPending(actor));
        recordClub.setEnabled(active() && authorized && selected != null && selected.manual
                && !api.hasPending(actor));
    }

    /**
     * Bumping generation makes in-flight callbacks return, and closed stays true, so the panel
     * cannot become active again.
     */
    void close() { closed = true; generation++; ledger.close(); if (entry != null) entry.close(); }
    private LinearLayout column() { LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL); return out; }

    private static final class Club {
        final String id, name, owner, ownerName; final boolean manual;
        Club(JSONObject object, boolean root) {
            // name falls back to "title" when "name" is absent.
            id = object.optString(root ? "clubId" : "id"); name = object.optString("name", object.optString("title"));
            owner = object.optString("ownerId"); ownerName = object.optString("ownerUsername");
            JSONObject actions = object.optJSONObject("bankActions");
            // manual requires bankActions.recordManualDebt to be true, a UUID owner and a
            // non-blank owner username, which openClub needs for its dialog title.
            manual = actions != null && Boolean.TRUE.equals(actions.opt("recordManualDebt"))
                    && ClubProfilePolicy.uuid(owner) && !ownerName.trim().isEmpty();
        }
    }
}
