/*
 * Builds the scrollable lobby list of domino tables and keeps it current. It reads the table
 * catalogue through NativeApi and may first show a copy from PersistentViewCache, but only if no
 * server answer has arrived yet. It then filters and sorts that catalogue and reconciles one
 * TableRow per room id into the rows container. An expanded row shows a preview fed by a table
 * stream, with a polling fallback. The row also has chair buttons laid over that preview and, when
 * permitted, edit and delete dialogs. The host drives the lifecycle through setVisible, setPaused,
 * setLive and close; invalidate keeps at most one catalogue read in flight and then schedules the
 * next one. Seat, edit, delete and reorder actions all depend on actionsReady, which needs a
 * confirmed read while the lobby is active.
 */
package com.pelrera.app;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static helpers read a single table JSON object and need no instance. The instance members
 * hold the lobby state and the row views.
 */
final class DominoLobby {
    /**
     * Passed to open, and checked by entrySeatAvailable, in place of a seat index. Real seats are
     * 0 or more, and the observe action passes -1, so neither can be mistaken for this value.
     */
    static final int AUTOMATIC_SEAT = -2;
    /**
     * Stake ceiling that maxStake falls back to when the response has no stakeLimits.max that
     * passes TableManagementPolicy.integer with 1.
     */
    private static final long LEGACY_STAKE_LIMIT = 1_000_000;
    /**
     * Equals 2^53 − 1, the largest integer a JSON number read as a double keeps exactly. maxStake
     * and valid divide it by the seat count, so that stake times seats stays within it.
     */
    private static final long MAX_WIRE_AMOUNT = 9_007_199_254_740_991L;
    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    private final ClubLobbyTheme theme;
    private final boolean compact;
    private final ScrollView scroll;
    private final LinearLayout rows;
    private final TextView status;
    /**
     * Part of active(): while it returns false, reads, paints of actions and preview callbacks
     * stop doing work.
     */
    private final BooleanSupplier current;
    /**
     * Receives the table and a seat: a free seat index, AUTOMATIC_SEAT, or -1 when a seated player
     * returns to their own table.
     */
    private final BiConsumer<JSONObject, Integer> open;
    private final BooleanSupplier canWatch;
    private final Consumer<JSONObject> watch;
    private final Runnable actionsChanged;
    private final BooleanSupplier showOrder;
    private final BooleanSupplier management;
    private final LobbyTableOrder tableOrder;
    private final PersistentViewCache cache;
    private final String cacheScope;
    private final String serverScope;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that schedule and setPaused can remove exactly the Runnable that was
     * posted. A fresh method reference would not match.
     */
    private final Runnable fallback = this::invalidate;
    /**
     * Rows keyed by room id and reused across paints, so views, expansion and preview streams
     * survive refreshes. paint drops the entries it did not place and closes their streams.
     */
    private final HashMap<String, TableRow> cards = new HashMap<>();
    /**
     * Mode that paint shows. variant() accepts only 6, 9 or a mode that DominoVariant.additional
     * accepts, and repaints only on a change.
     */
    private int selectedMode = 9;
    /**
     * visible mirrors the host; closed is final after close(); reading marks a catalogue request
     * in flight; dirty records an invalidate that arrived during it; confirmed and failed describe
     * the last read; denied means access was revoked; fromCache means response came from the
     * persistent cache.
     */
    private boolean onlyPlaying, hideFull, visible, closed, paused, live, reading, dirty,
            confirmed, failed, denied, fromCache;
    /**
     * elapsedRealtime of the last successful read. setVisible skips a refetch when that read is
     * less than one second old.
     */
    private long lastConfirmedAt;
    /**
     * Stored trimmed and lower-cased, and paint compares it against lower-cased table names with
     * contains. An empty query matches every name.
     */
    private String query = "";
    /**
     * Room id of the single expanded row, or empty for none. paint clears it when that row is no
     * longer placed.
     */
    private String expandedRoom = "";
    /**
     * One-shot request to expand and scroll to a room. paint consumes it when that room is placed;
     * otherwise it stays set for a later paint.
     */
    private String rosterSummaryRoom = "";
    /**
     * Last accepted catalogue, from the server or from the cache. It stays null until the first
     * one arrives, and a denied read resets it to null.
     */
    private JSONObject response;
    /**
     * At most one dialog of each kind is tracked. Their dismiss listeners clear a field only while
     * it still points at the same dialog, so a newer dialog is never forgotten.
     */
    private AlertDialog entryDialog, editDialog, deleteDialog;

    /**
     * Stores the callbacks and builds the scroll view, which holds a content column with the rows
     * and the status line. It paints the empty state and then asks the cache for a stored
     * catalogue.
     */
    DominoLobby(Activity activity, NativeApi api, String actor,
                ClubLobbyTheme theme, boolean compact, boolean live,
                PersistentViewCache cache, String cacheScope, String serverScope,
                BooleanSupplier current, BiConsumer<JSONObject, Integer> open,
                BooleanSupplier canWatch,
                Consumer<JSONObject> watch, Runnable actionsChanged,
                BooleanSupplier showOrder, BooleanSupplier ownedOrderAvailable,
                LobbyTableOrder.Commit commitOrder,
                BooleanSupplier management) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.theme = theme;
        this.compact = compact;
        this.current = current;
        this.open = open;
        this.canWatch = canWatch;
        this.watch = watch;
        this.actionsChanged = actionsChanged;
        this.showOrder = showOrder;
        this.management = management;
        this.live = live;
        this.cache = cache;
        this.cacheScope = cacheScope;
        this.serverScope = serverScope;
        scroll = new ScrollView(activity);
        scroll.setTag("lobby.domino.scroll");
        theme.styleTableScroll(scroll);
        LinearLayout content = column();
        content.setPadding(dp(4), dp(6), dp(4), dp(4));
        scroll.addView(content);
        rows = column();
        rows.setTag("lobby.domino.tables");
        // CHANGING animates row height changes, such as a details panel opening or closing, that
        // are not additions or removals of children.
        LayoutTransition motion = new LayoutTransition();
        motion.enableTransitionType(LayoutTransition.CHANGING);
        rows.setLayoutTransition(motion);
        content.addView(rows);
        // Reordering is offered only when actions are ready and the host's ownedOrderAvailable
        // also agrees. paint is passed as the order helper's repaint callback.
        tableOrder = new LobbyTableOrder(scroll, rows, theme.accent,
                () -> actionsReady() && ownedOrderAvailable.getAsBoolean(),
                commitOrder, this::paint);
        status = label("", 13, theme.muted);
        status.setTag("lobby.domino.status");
        status.setPadding(dp(8), dp(8), dp(8), dp(8));
        content.addView(status);
        // With no response and confirmed false, this first paint shows the "consulting" status and
        // no rows.
        paint();
        // The cached catalogue is ignored if the lobby is inactive, access was denied, a response
        // is already present or the copy has no tables array. This keeps a late cache read from
        // replacing server data.
        cache.read(actor, PersistentViewCache.Dataset.DOMINO_LOBBY, cacheScope, cached -> {
            if (!active() || denied || response != null || cached == null
                    || cached.optJSONArray("tables") == null) return;
            response = cached;
            fromCache = true;
            if (visible) paint();
            actionsChanged.run();
        });
    }

    View view() {
        return scroll;
    }

    /**
     * Hands the row's preview stream to the caller only if it has already produced a snapshot;
     * otherwise returns null and keeps the stream. The row then forgets the stream and bumps
     * previewEpoch so that its own frame callbacks are ignored. It also cancels the pending
     * recovery, which would otherwise try to reopen the stream.
     */
    NativeApi.TableStream takePreviewStream(String roomId) {
        TableRow row = cards.get(roomId);
        if (row == null || row.previewStream == null
                || row.previewStream.snapshot() == null) return null;
        NativeApi.TableStream stream = row.previewStream;
        row.previewStream = null;
        row.previewReady = false;
        row.previewLoading = false;
        row.previewEpoch += 1;
        ui.removeCallbacks(row.previewRecovery);
        return stream;
    }

    /**
     * Reads tableOrderVersions.domino[scope] as a long when actions are ready and the value passes
     * TableManagementPolicy.integer with 0. Any other case gives -1, which bindOrder treats as no
     * reordering.
     */
    long orderVersion(String scope) {
        if (!actionsReady()) return -1;
        JSONObject versions = response == null
                ? null : response.optJSONObject("tableOrderVersions");
        JSONObject version = versions == null
                ? null : versions.optJSONObject("domino");
        return version != null
                && TableManagementPolicy.integer(version.opt(scope), 0)
                        ? version.optLong(scope) : -1;
    }

    /**
     * Needs three things: actions ready, a server that supports named tables, and the server's
     * canCreateUnion flag being true.
     */
    boolean canCreateUnion() {
        return actionsReady() && supportsNamedTables()
                && response.optBoolean("canCreateUnion");
    }

    /**
     * Same gate as canCreateUnion, but reads the canCreateTemporary flag.
     */
    boolean canCreateTemporary() {
        return actionsReady() && supportsNamedTables()
                && response.optBoolean("canCreateTemporary");
    }

    /**
     * The presence of the canCreateUnion key, whatever its value, marks a server that supports
     * named tables. enabled must also be true.
     */
    private boolean supportsNamedTables() {
        return response != null && response.optBoolean("enabled")
                && response.has("canCreateUnion");
    }

    /**
     * Only the presence of walletBalance is checked. Its value can be anything, including a
     * negative number.
     */
    boolean supportsStakes() {
        return response != null && response.has("walletBalance");
    }

    int occupiedTableCount() {
        return occupiedTableCount(0);
    }

    /**
     * Variant 0 counts every mode. The method returns -1 when no catalogue is loaded, so callers
     * can tell unknown apart from zero occupied tables.
     */
    int occupiedTableCount(int variant) {
        JSONArray tables = response == null ? null
                : response.optJSONArray("tables");
        if (tables == null) return -1;
        int occupied = 0;
        for (int i = 0; i < tables.length(); i++) {
            JSONObject table = tables.optJSONObject(i);
            if (appearsInLobby(table)
                    && (variant == 0 || mode(table) == variant)
                    && hasSeatedPlayer(table)) occupied++;
        }
        return occupied;
    }

    /**
     * A player counts as seated unless marked withdrawn; null entries are skipped. Without a
     * players array the answer comes from count checked with TableManagementPolicy.integer and 1.
     */
    private static boolean hasSeatedPlayer(JSONObject table) {
        JSONArray players = table.optJSONArray("players");
        if (players == null) return TableManagementPolicy.integer(
                table.opt("count"), 1);
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && !player.optBoolean("withdrawn")) return true;
        }
        return false;
    }

    /**
     * Counts only tables that appearsInLobby accepts, so hidden matchmaking tables and invalid
     * entries are left out. Returns -1 when there is no catalogue.
     */
    int totalTableCount() {
        JSONArray tables = response == null ? null
                : response.optJSONArray("tables");
        if (tables == null) return -1;
        int total = 0;
        for (int i = 0; i < tables.length(); i++) {
            if (appearsInLobby(tables.optJSONObject(i))) total++;
        }
        return total;
    }

    /**
     * Custom rules need a tableRules.version from 2 to 6 inclusive. A missing rules object or
     * version reads as 0 and gives false.
     */
    boolean supportsCustomRules() {
        JSONObject rules = response == null ? null : response.optJSONObject("tableRules");
        int version = rules == null ? 0 : rules.optInt("version");
        return version >= 2 && version <= 6;
    }

    /**
     * Variants need exactly version 6 together with a variants object.
     */
    boolean supportsVariants() {
        JSONObject rules = response == null ? null : response.optJSONObject("tableRules");
        return rules != null && rules.optInt("version") == 6
                && rules.optJSONObject("variants") != null;
    }

    /**
     * The buyIn flag is not enough: maxBuyIn must also be positive, so a flag paired with a
     * missing or zero cap gives false.
     */
    boolean supportsBuyIn() {
        JSONObject rules = response == null ? null
                : response.optJSONObject("tableRules");
        return rules != null && rules.optBoolean("buyIn")
                && maxBuyIn() > 0;
    }

    boolean supportsUnlimitedBuyIn() {
        JSONObject rules = response == null ? null
                : response.optJSONObject("tableRules");
        // supportsBuyIn being true guarantees that rules is not null here, so the optBoolean call
        // has an object to read.
        return supportsBuyIn() && rules.optBoolean("unlimitedBuyIn");
    }

    boolean minimumBuyInAtCost() {
        JSONObject rules = response == null ? null
                : response.optJSONObject("tableRules");
        // Tied to supportsBuyIn. editTable uses this to replace the minimum field with "stake plus
        // one pass".
        return supportsBuyIn()
                && rules.optBoolean("minimumBuyInAtCost");
    }

    /**
     * Returns 0 when the cap is missing or fails TableManagementPolicy.integer with 1.
     * supportsBuyIn relies on that 0 to report no buy-in.
     */
    long maxBuyIn() {
        JSONObject rules = response == null ? null
                : response.optJSONObject("tableRules");
        Object value = rules == null ? null : rules.opt("maxBuyIn");
        return TableManagementPolicy.integer(value, 1)
                ? ((Number) value).longValue() : 0L;
    }

    long maxPassFee() {
        // supportsCustomRules guarantees a tableRules object, so the optJSONObject result below is
        // not null.
        if (!supportsCustomRules()) return 0;
        Object value = response.optJSONObject("tableRules").opt("maxPassFee");
        return TableManagementPolicy.integer(value, 0) ? ((Number) value).longValue() : 0L;
    }

    /**
     * Takes the catalogue cap and limits it so that stake × seats fits MAX_WIRE_AMOUNT. Example:
     * no stakeLimits and 4 seats gives min(1,000,000, 2,251,799,813,685,247) = 1,000,000. Seat
     * counts below 2 are treated as 2.
     */
    long maxStake(int capacity) {
        JSONObject limits = response == null ? null : response.optJSONObject("stakeLimits");
        Object value = limits == null ? null : limits.opt("max");
        long catalogue = TableManagementPolicy.integer(value, 1)
                ? ((Number) value).longValue() : LEGACY_STAKE_LIMIT;
        return Math.min(catalogue, MAX_WIRE_AMOUNT / Math.max(2, capacity));
    }

    long walletBalance() {
        // Returns -1 while actions are not ready or when the key is missing. The
        // insufficient-balance check in update ignores negative balances.
        return actionsReady() ? response.optLong("walletBalance", -1) : -1;
    }

    /**
     * Missing or negative stakes read as 0, as does a null table.
     */
    static long stake(JSONObject table) {
        return table == null ? 0 : Math.max(0, table.optLong("stake"));
    }

    /**
     * Same clamping as stake: a missing, negative or null value gives 0.
     */
    static long passFee(JSONObject table) {
        return table == null ? 0 : Math.max(0, table.optLong("passFee"));
    }

    static boolean stackMode(JSONObject table) {
        return table != null && table.optBoolean("stackMode");
    }

    /**
     * A stack-mode table has unlimited entry when it is flagged so, or when its maxBuyIn equals
     * the wire maximum.
     */
    static boolean unlimitedEntry(JSONObject table) {
        return stackMode(table) && (table.optBoolean("unlimitedBuyIn")
                || maximumEntry(table) == MAX_WIRE_AMOUNT);
    }

    /**
     * Without stack mode the entry is fixed at the stake, so the minimum and maximum entries are
     * equal.
     */
    static long minimumEntry(JSONObject table) {
        return stackMode(table) ? table.optLong("minBuyIn") : stake(table);
    }

    static long maximumEntry(JSONObject table) {
        return stackMode(table) ? table.optLong("maxBuyIn") : stake(table);
    }

    /**
     * Defaults to 4 seats when the key is missing. maxPip below defaults to 9.
     */
    static int capacity(JSONObject table) {
        return table.optInt("capacity", 4);
    }

    static int maxPip(JSONObject table) {
        return table.optInt("maxPip", 9);
    }

    /**
     * DominoVariant decides the mode from the table and its maxPip. handSize below uses that mode
     * and the capacity.
     */
    static int mode(JSONObject table) {
        return DominoVariant.mode(table, maxPip(table));
    }

    static int handSize(JSONObject table) {
        return DominoVariant.handSize(
                table, mode(table), capacity(table));
    }

    /**
     * Used by the queued-seat condition in chooseSeat. A queued seat stays wanted only while the
     * table keeps the same money terms, seats, mode, hand size, turn time (default 25) and
     * scoring. Both tables must also be valid.
     */
    static boolean sameTerms(JSONObject first, JSONObject second) {
        return valid(first) && valid(second)
                && stake(first) == stake(second)
                && passFee(first) == passFee(second)
                && stackMode(first) == stackMode(second)
                && minimumEntry(first) == minimumEntry(second)
                && maximumEntry(first) == maximumEntry(second)
                && unlimitedEntry(first) == unlimitedEntry(second)
                && capacity(first) == capacity(second)
                && mode(first) == mode(second)
                && handSize(first) == handSize(second)
                && first.optInt("turnSeconds", 25)
                == second.optInt("turnSeconds", 25)
                && first.optString("scoring")
                .equals(second.optString("scoring"));
    }

    /**
     * Invalid tables never count as full. The comparison uses count against capacity, not the
     * players array.
     */
    static boolean full(JSONObject table) {
        return valid(table)
                && table.optInt("count") >= capacity(table);
    }

    private boolean automaticSeating() {
        return activity instanceof MainActivity
                && ((MainActivity) activity).automaticSeating();
    }

    /**
     * Re-runs update on every row that has data, so that join, queue and seat-map controls follow
     * a change in the host's automatic-seating state.
     */
    void seatingChanged() {
        for (TableRow row : cards.values()) {
            if (row.table != null) row.update(row.table);
        }
    }

    /**
     * Only mode 11 tables can have automatic entry. automaticSeat must pass
     * TableManagementPolicy.integer with 0, be below capacity and still be free.
     */
    static boolean hasAutomaticEntry(JSONObject table) {
        if (table == null || mode(table) != 11) return false;
        Object seat = table.opt("automaticSeat");
        return TableManagementPolicy.integer(seat, 0)
                && ((Number) seat).longValue() < capacity(table)
                && seatAvailable(table, ((Number) seat).intValue());
    }

    /**
     * AUTOMATIC_SEAT is valid only when the table offers automatic entry. When it does, only the
     * server's automaticSeat may be picked explicitly. Example: a mode 11 table with automaticSeat
     * 2 free rejects seat 0 even if seat 0 is empty.
     */
    static boolean entrySeatAvailable(JSONObject table, int seat) {
        boolean automatic = hasAutomaticEntry(table);
        if (seat == AUTOMATIC_SEAT) return automatic;
        return seatAvailable(table, seat)
                && (!automatic || seat == table.optInt("automaticSeat", -1));
    }

    /**
     * The message depends on the request: an automatic entry that was already used up, or an
     * explicitly chosen seat that was taken.
     */
    static String entrySeatUnavailable(int seat) {
        return seat == AUTOMATIC_SEAT
                ? "Ya se asignaron los primeros asientos. Elige un asiento libre."
                : "El asiento elegido ya no está disponible.";
    }

    /**
     * A seat is free only when the table can be joined and the seat is in range. The players array
     * must also match count exactly, and no player may hold that seat. An inconsistent snapshot,
     * or a null player entry, makes every seat unavailable.
     */
    static boolean seatAvailable(JSONObject table, int seat) {
        if (!valid(table) || !table.optBoolean("canJoin")
                || seat < 0 || seat >= capacity(table)) return false;
        JSONArray players = table.optJSONArray("players");
        if (players == null
                || players.length() != table.optInt("count", -1)) return false;
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null || player.optInt("seat", -1) == seat) return false;
        }
        return true;
    }

    /**
     * The pass-fee paragraph is added only when the table's passFee is not zero.
     */
    static String reservationMessage(JSONObject table) {
        long reserve = stake(table);
        long fee = passFee(table);
        String message = "Se apartarán " + chips(reserve) + " para esta partida.";
        return fee == 0 ? message : message + "\n\nCada pase paga al momento hasta "
                + chips(fee) + " al último que colocó. El cobro se limita al saldo disponible para jugar de ambos.";
    }

    static String chips(long amount) {
        return ChipDisplay.amount(amount);
    }

    /**
     * The required amount is shown as at least 1, so a table with no minimum still shows a
     * positive need.
     */
    static String insufficientFunds(long balance, long required) {
        return "Tienes " + chips(balance) + " para jugar. Necesitas "
                + chips(Math.max(1, required)) + ".";
    }

    /**
     * Joining free tables skips this confirmation: it is needed only when a stake or a pass fee
     * applies.
     */
    static boolean needsSeatConfirmation(JSONObject table) {
        return stake(table) > 0 || passFee(table) > 0;
    }

    /**
     * The action runs only from the positive button. Cancelling, or dismissing the dialog any
     * other way, does nothing.
     */
    static AlertDialog seatConfirmation(
            Activity activity, boolean dark, JSONObject table, Runnable action) {
        return new AlertDialog.Builder(activity,
                new ClubPanel.Palette(activity, dark).alertTheme())
                .setTitle("Entrar a la mesa")
                .setMessage(reservationMessage(table))
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Entrar",
                        (confirmation, choice) -> action.run())
                .create();
    }

    /**
     * Management mode always blocks play. Hosts other than MainActivity otherwise allow it.
     */
    private boolean tablePlayAllowed() {
        return !management.getAsBoolean() && (!(activity instanceof MainActivity)
                || ((MainActivity) activity).tablePlayAllowed());
    }

    /**
     * The guards run in order, so the cast inside checkTableQueue only happens when
     * automaticSeating() is true, and that requires a MainActivity. When the host's
     * checkTableQueue returns true for this table, the tap ends there. No entry is offered while a
     * dialog is open, the lobby is hidden, actions are not ready, or the player already has a
     * room.
     */
    private void chooseSeat(TableRow row) {
        if (!tablePlayAllowed() || (visible && automaticSeating()
                && ((MainActivity) activity).checkTableQueue("domino", row.id))
                || entryDialog != null || !visible
                || !actionsReady() || !activeRoom().isEmpty()
                || row.table == null) return;
        // Under automatic seating, tapping a table you are queued for leaves the queue. A full
        // table is queued. Any other table opens with AUTOMATIC_SEAT, if canJoin allows it.
        if (automaticSeating()) {
            MainActivity host = (MainActivity) activity;
            if (host.queuedForTable("domino", row.id)) {
                host.leaveTableSeating();
                return;
            }
            if (full(row.table)) {
                // The table is captured here. The queue's condition later compares these terms
                // with whatever row.table holds at that moment, and gives up if they differ or the
                // lobby is no longer ready.
                JSONObject table = row.table;
                host.queueTableSeat("domino", table, null,
                        stake(table), passFee(table), () -> visible
                        && actionsReady() && activeRoom().isEmpty()
                        && sameTerms(table, row.table));
                return;
            }
            if (row.table.optBoolean("canJoin")) {
                open.accept(row.table, AUTOMATIC_SEAT);
            }
            return;
        }
        // When the server already names an automatic seat, that seat is requested directly and no
        // picker is shown.
        if (hasAutomaticEntry(row.table)) {
            requestSeat(row, AUTOMATIC_SEAT);
            return;
        }
        // requestSeat returns early while entryDialog is set. The callback therefore clears
        // entryDialog itself before asking for the seat.
        AlertDialog chooser = seatPicker(
                activity, theme.dark, row.table, seat -> {
            entryDialog = null;
            requestSeat(row, seat);
        });
        rememberDialog(chooser);
        NativeActionSheet.showImmersive(chooser);
    }

    /**
     * Lists only free seats, with 1-based labels. The parallel seats list maps a tapped index back
     * to the real seat, because occupied seats leave gaps. With no free seat the dialog shows only
     * a message.
     */
    static AlertDialog seatPicker(
            Activity activity, boolean dark, JSONObject table, IntConsumer choose) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> seats = new ArrayList<>();
        for (int seat = 0; seat < capacity(table); seat++) {
            if (seatAvailable(table, seat)) {
                labels.add("Asiento " + (seat + 1));
                seats.add(seat);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                new ClubPanel.Palette(activity, dark).alertTheme())
                .setTitle("Elige un asiento libre");
        if (seats.isEmpty()) {
            return builder.setMessage("No hay asientos libres ahora.")
                    .setPositiveButton("Entendido", null).create();
        }
        return builder.setItems(labels.toArray(new String[0]),
                (choice, index) -> {
                    choice.dismiss();
                    choose.accept(seats.get(index));
                }).setNegativeButton("Cancelar", null).create();
    }

    /**
     * Checks again against the current state, since the picker or chair button may be stale. If
     * the row has been replaced or removed from cards, or the seat is no longer valid, a toast
     * appears and the catalogue is reread instead of opening.
     */
    private void requestSeat(TableRow row, int seat) {
        if (entryDialog != null || !visible
                || !actionsReady() || !activeRoom().isEmpty()) return;
        if (cards.get(row.id) != row
                || !entrySeatAvailable(row.table, seat)) {
            Toast.makeText(activity, entrySeatUnavailable(seat),
                    Toast.LENGTH_SHORT).show();
            invalidate();
            return;
        }
        open.accept(row.table, seat);
    }

    /**
     * Editing needs an active, visible lobby, unlimited buy-in support, permission to create union
     * tables, the order view shown, and the table's own canEdit flag.
     */
    private boolean canEdit(JSONObject table) {
        return active() && visible && supportsUnlimitedBuyIn()
                && canCreateUnion() && showOrder.getAsBoolean()
                && table != null && table.optBoolean("canEdit");
    }

    /**
     * A request is never sent while another one for this actor is pending, outside management
     * mode, or while a delete dialog is open.
     */
    private void deleteTable(TableRow row) {
        if (deleteDialog != null || !management.getAsBoolean() || !actionsReady() || api.hasPending(actor)
                || row.table == null) return;
        JSONObject table = row.table;
        // The blocked reason falls back through three keys. The "null" string is also treated as
        // empty, because optString gives that text when the key holds JSON null.
        String reason = table.optString("blockedReason",
                table.optString("deleteBlockedReason",
                        table.optString("manageBlockedReason", "")));
        // Once a request has been sent, later taps resend the same request id without checking
        // version and canDelete again.
        final boolean[] submitted = {false};
        // A table that cannot be deleted only gets a toast, with no dialog. The default text asks
        // for the table to be empty.
        if (!table.optBoolean("canDelete")) {
            Toast.makeText(activity, reason.isEmpty() || "null".equals(reason)
                            ? "La mesa debe estar vacía." : reason,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The version and a new request id are fixed once per dialog, so every retry from this
        // dialog sends an identical request.
        long version = table.optLong("version");
        JSONObject request;
        try {
            request = new JSONObject().put("roomId", row.id).put("version", version)
                    .put("requestId", UUID.randomUUID().toString());
        } catch (JSONException ex) {
            // put with literal keys and these values cannot throw, so reaching this catch is
            // treated as an assertion failure.
            throw new AssertionError(ex);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity, theme.dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Eliminar mesa")
                .setMessage("¿Eliminar «" + table.optString("name")
                        + "»? Se conservan el historial y los saldos.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Eliminar", null).create();
        deleteDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (deleteDialog == dialog) deleteDialog = null;
        });
        // The positive button's listener is replaced after the dialog is shown, so a tap no longer
        // closes the dialog automatically and the dialog stays open while the request runs.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    if (!management.getAsBoolean() || !actionsReady() || row.table == null) return;
                    // Before the first send, a table whose version or canDelete has changed since
                    // the dialog opened closes the dialog and forces a reread instead of sending a
                    // stale version.
                    if (!submitted[0]
                            && (row.table.optLong("version") != version
                            || !row.table.optBoolean("canDelete"))) {
                        dialog.dismiss();
                        invalidate();
                        Toast.makeText(activity, "La mesa cambió. Vuelve a comprobarla.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    submitted[0] = true;
                    submitDelete(dialog, request);
                }));
        dialog.show();
    }

    /**
     * The button stays disabled while the request is in flight. Results that arrive after the
     * dialog is closed or the lobby goes inactive are dropped.
     */
    private void submitDelete(AlertDialog dialog, JSONObject request) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        api.dominoRequest(actor, "/api/domino/delete", request, (result, failure) -> {
            if (!active() || !dialog.isShowing()) return;
            // A quiet confirmation re-enables the button and only refreshes the catalogue, leaving
            // the dialog open.
            if (NativeApi.quietConfirmation(failure)) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                invalidate();
                return;
            }
            JSONObject receipt = result == null ? null : result.optJSONObject("receipt");
            // Success needs a delete receipt whose room, request id and version match the request,
            // a Boolean duplicate field, and no table left in the result.
            boolean confirmed = failure == null && receipt != null
                    && "delete".equals(receipt.optString("action"))
                    && request.optString("roomId").equals(receipt.optString("roomId"))
                    && request.optString("requestId").equals(receipt.optString("requestId"))
                    && receipt.optLong("version", -1) == request.optLong("version")
                    && result.opt("duplicate") instanceof Boolean
                    && (!result.has("table") || result.isNull("table"));
            if (confirmed) {
                dialog.dismiss();
                invalidate();
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.setMessage(failure == null
                        ? "No se pudo confirmar la eliminación. Puedes reintentar la misma solicitud."
                        : failure.getMessage());
                // On a 409 the catalogue is reread and the button stays disabled, so the same
                // request with the old version cannot be sent again.
                if (failure != null && failure.status == 409) {
                    invalidate();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Opens an edit form prefilled from the table. The name is limited to 40 characters.
     */
    private void editTable(TableRow row) {
        JSONObject table = row.table;
        if (entryDialog != null || editDialog != null || !canEdit(table)) return;
        TableCreationForm form = new TableCreationForm(activity, theme.dark, false);
        EditText name = form.name();
        name.setText(table.optString("name"));
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        EditText stake = form.amount("stake", "Apuesta por mano", stake(table));
        // In at-cost mode there is no minimum field; the form shows a note that the minimum is the
        // stake plus one pass.
        boolean atCost = minimumBuyInAtCost();
        EditText minimum = atCost ? null
                : form.amount("minBuyIn", "Mínimo para sentarse",
                Math.max(1, minimumEntry(table)));
        TableEntryMaximum maximumRule =
                new TableEntryMaximum(form, table, true, this::maxBuyIn);
        EditText turn = form.number("turnSeconds", "Tiempo por turno (15–300)",
                table.optInt("turnSeconds", 25), "segundos");
        int currentVariant = mode(table);
        // Additional variants take their seat and hand-size choice from DominoVariant.formats. The
        // others use simple spinners: pips index 0 means 6, else 9, and seats index 0 means 2,
        // else 4.
        boolean advanced = DominoVariant.additional(currentVariant);
        Spinner pips = advanced ? null : form.choice("maxPip", "Juego",
                new String[]{"Doble 6", "Doble 9"},
                currentVariant == 6 ? 0 : 1);
        Spinner seats = advanced ? DominoVariant.formats(
                form, currentVariant, capacity(table), handSize(table))
                : form.choice("capacity", "Jugadores",
                new String[]{"2 jugadores", "4 jugadores"},
                capacity(table) == 2 ? 0 : 1);
        if (currentVariant == 11) {
            form.note("La Longana reparte 6 fichas.");
        }
        EditText fee = form.amount("passFee", "Cobro por pase", passFee(table));
        // Reads the capacity the spinners currently show, so the stake cap follows the chosen seat
        // count.
        IntSupplier selectedCapacity = () -> advanced
                ? DominoVariant.capacity(seats)
                : seats.getSelectedItemPosition() == 0 ? 2 : 4;
        LongSupplier available = () -> maxStake(selectedCapacity.getAsInt());
        // In at-cost mode the fee is also capped so that stake + fee does not exceed maxBuyIn.
        // Example: maxBuyIn 1,000 and stake 800 give min(maxPassFee, 200).
        LongSupplier passAvailable = () -> {
            long selected = number(stake);
            if (atCost && selected > 0) {
                return Math.min(maxPassFee(),
                        Math.max(0, maxBuyIn() - selected));
            }
            return maxPassFee();
        };
        ChipInput.maximum(stake, available);
        ChipInput.maximum(fee, passAvailable);
        if (minimum != null) ChipInput.maximum(minimum, this::maxBuyIn);
        if (atCost) form.note("Mínimo para sentarse: apuesta por mano más un pase.");
        AlertDialog dialog = form.dialog("Editar mesa de Dominó")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", null).create();
        editDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (editDialog == dialog) editDialog = null;
        });
        form.show(dialog);
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        JSONObject[] pending = { null };
        String[] pendingBody = { "" };
        // The click handler ignores taps once the dialog is no longer the current edit dialog, or
        // when the lobby is not ready or not visible.
        save.setOnClickListener(button -> {
            if (editDialog != dialog || !actionsReady()
                    || !visible) return;
            String tableName = name.getText().toString().trim();
            if (tableName.isEmpty()) {
                name.setError("Escribe el nombre de la mesa.");
                return;
            }
            // The non-short-circuit | makes all three fields get reviewed in a single tap. If any
            // of them was adjusted to its maximum, saving stops so the user can look at the new
            // values.
            if (ChipInput.reviewMaximum(stake, available.getAsLong())
                    | ChipInput.reviewMaximum(fee, passAvailable.getAsLong())
                    | ChipInput.reviewMaximum(minimum, maxBuyIn())) {
                Toast.makeText(activity,
                        "Ajusté el importe al máximo. Revisa antes de guardar.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            int chairs = selectedCapacity.getAsInt();
            long reserve = number(stake);
            long turnSeconds = number(turn);
            long passFee = number(fee);
            long minimumBuyIn = minimum == null ? 0 : number(minimum);
            // number() passes -1 as ChipInput.read's fallback, and the negative value fails these
            // checks. A table that already has a stake needs at least 1, so it cannot become free.
            // Example: current stake 50 and input 0 is rejected.
            if (reserve < (stake(table) > 0 ? 1 : 0)
                    || reserve > maxStake(chairs)) {
                stake.setError("Comprueba el importe de la apuesta por mano.");
                return;
            }
            // When a stake is set, the minimum field must lie between the stake and maxBuyIn.
            if (minimum != null && reserve > 0
                    && (minimumBuyIn < reserve
                    || minimumBuyIn > maxBuyIn())) {
                minimum.setError("La entrada mínima debe cubrir la apuesta por mano.");
                return;
            }
            if (turnSeconds < 15 || turnSeconds > 300) {
                turn.setError("Introduce de 15 a 300 segundos.");
                return;
            }
            // A pass fee above zero needs a stake. maxPassFee caps the fee in every mode.
            if (passFee < 0 || passFee > maxPassFee()
                    || (passFee > 0 && reserve == 0)) {
                fee.setError("Introduce un cobro válido para esta apuesta.");
                return;
            }
            if (atCost && passFee > maxBuyIn() - reserve) {
                fee.setError("La apuesta más un pase supera el máximo de fichas admitido.");
                return;
            }
            // The maximum entry is checked against the smallest real entry: the larger of stake +
            // fee and the minimum. Example: stake 100, fee 20 and minimum 100 give 120.
            if (!maximumRule.validate(Math.max(reserve + passFee,
                    minimum == null ? reserve : minimumBuyIn), maxBuyIn())) {
                return;
            }
            // Additional variants take maxPip from DominoVariant; otherwise pips index 0 means 6,
            // else 9.
            int selectedMaxPip = advanced ? DominoVariant.maxPip(currentVariant)
                    : pips.getSelectedItemPosition() == 0 ? 6 : 9;
            JSONObject request = new JSONObject();
            try {
                request.put("roomId", row.id)
                        .put("version", table.optLong("version"))
                        .put("name", tableName).put("stake", reserve)
                        .put("turnSeconds", turnSeconds)
                        .put("capacity", chairs).put("maxPip", selectedMaxPip)
                        .put("scoring", "individual")
                        .put("passFee", passFee);
                // Only additional variants send variant and handSize. minBuyIn is sent only when
                // that field exists and a stake is set.
                if (advanced) request.put("variant",
                        DominoVariant.wire(currentVariant)).put("handSize",
                        DominoVariant.handSize(currentVariant, seats));
                if (minimum != null && reserve > 0) request.put("minBuyIn", minimumBuyIn);
                maximumRule.put(request);
                String body = request.toString();
                // An unchanged form reuses the previous request id so the server can deduplicate.
                if (!body.equals(pendingBody[0])) {
                    // Only a changed body re-checks canEdit and the version and gets a fresh
                    // request id. Pressing Save again with an unchanged form resends pending[0] as
                    // it is.
                    if (!canEdit(row.table)
                            || table.optLong("version")
                            != row.table.optLong("version")) {
                        Toast.makeText(activity,
                                "La mesa cambió. Abre de nuevo el editor.",
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        invalidate();
                        return;
                    }
                    pending[0] = request.put("requestId",
                            UUID.randomUUID().toString());
                    pendingBody[0] = body;
                }
            } catch (JSONException ex) {
                // A JSONException here can only come from the builder calls above, and it is
                // rethrown unchecked.
                throw new IllegalStateException(ex);
            }
            submitEdit(dialog, save, pending[0], true);
        });
    }

    /**
     * Sends the edit and keeps Save disabled until the reply. Results are dropped once the dialog
     * is replaced or the lobby goes inactive.
     */
    private void submitEdit(AlertDialog dialog, Button save,
                            JSONObject request, boolean firstAttempt) {
        if (!actionsReady()) return;
        save.setEnabled(false);
        api.dominoRequest(actor, "/api/domino/edit", request, (result, failure) -> {
            if (editDialog != dialog || !active()) return;
            // A quiet confirmation re-enables Save and refreshes the catalogue, leaving the dialog
            // open.
            if (NativeApi.quietConfirmation(failure)) {
                save.setEnabled(true);
                invalidate();
                return;
            }
            // Transient failures are retried once with the same request.
            if (failure != null && (failure.status == 0
                    || failure.status == 408 || failure.status >= 500)
                    && firstAttempt) {
                // Status 0, 408 and 5xx count as transient. The second call passes false, so the
                // retry happens at most once.
                submitEdit(dialog, save, request, false);
                return;
            }
            JSONObject receipt = result == null ? null
                    : result.optJSONObject("receipt");
            // Success needs an edit receipt with the same request id and room, and a version
            // exactly one above the version that was sent.
            boolean saved = failure == null && receipt != null
                    && "edit".equals(receipt.optString("action"))
                    && request.optString("requestId")
                    .equals(receipt.optString("requestId"))
                    && request.optString("roomId")
                    .equals(receipt.optString("roomId"))
                    && receipt.optLong("version")
                    == request.optLong("version") + 1;
            if (saved) {
                dialog.dismiss();
                invalidate();
            } else {
                save.setEnabled(true);
                Toast.makeText(activity, failure == null
                        ? "No se pudo confirmar el guardado. Vuelve a pulsar Guardar."
                        : failure.getMessage(), Toast.LENGTH_SHORT).show();
                // A 409 also triggers a catalogue reread so the next edit starts from the current
                // version.
                if (failure != null && failure.status == 409) invalidate();
            }
        });
    }

    /**
     * Returns -1 when the field cannot be read, which fails every range check in the edit form.
     */
    private static long number(EditText value) {
        return ChipInput.read(value, -1);
    }

    /**
     * Tracks the entry dialog so that chooseSeat and requestSeat refuse to open another while it
     * is shown.
     */
    private void rememberDialog(AlertDialog dialog) {
        entryDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (entryDialog == dialog) entryDialog = null;
        });
    }

    /**
     * A UUID myRoomId counts as the active room. When the response has scheduledRoomIds, a seated
     * table without myRoomId does not count. Otherwise a table with yourSeat becomes the active
     * room and blocks joining elsewhere.
     */
    private String activeRoom() {
        if (!actionsReady() || response == null) return "";
        String room = response.optString("myRoomId");
        if (ClubProfilePolicy.uuid(room)) return room;
        return response.has("scheduledRoomIds") ? ""
                : displayedOwnRoom();
    }

    /**
     * Unlike activeRoom, this falls back to the displayed seated table even when scheduledRoomIds
     * is present.
     */
    String myRoom() {
        String room = activeRoom();
        return room.isEmpty() ? displayedOwnRoom() : room;
    }

    /**
     * Returns the first valid table with a non-negative yourSeat, or an empty string when no table
     * matches or actions are not ready.
     */
    private String displayedOwnRoom() {
        if (!actionsReady()) return "";
        String room = response == null ? "" : response.optString("myRoomId");
        if (ClubProfilePolicy.uuid(room)) return room;
        JSONArray tables = response == null ? null : response.optJSONArray("tables");
        if (tables != null) for (int i = 0; i < tables.length(); i++) {
            JSONObject table = tables.optJSONObject(i);
            if (valid(table) && table.optInt("yourSeat", -1) >= 0)
                return table.optString("id");
        }
        return "";
    }

    JSONObject myTable() {
        return find(response, myRoom());
    }

    /**
     * Returns -1 when no catalogue is loaded or it lacks serverNow.
     */
    long seatServerNow() {
        return response == null ? -1 : response.optLong("serverNow", -1);
    }

    /**
     * Returns null for a missing catalogue or a room that is not a UUID. Only valid tables can
     * match.
     */
    static JSONObject find(JSONObject response, String room) {
        JSONArray tables = response == null ? null : response.optJSONArray("tables");
        if (tables == null || !ClubProfilePolicy.uuid(room)) return null;
        for (int i = 0; i < tables.length(); i++) {
            JSONObject table = tables.optJSONObject(i);
            if (valid(table) && room.equals(table.optString("id"))) return table;
        }
        return null;
    }

    /**
     * A valid table needs a UUID id, a version of at least 1, a positive hand size and integer
     * money fields. Stack mode also needs min ≥ stake and max ≥ min within the wire limit, and the
     * stake must fit the wire limit divided by the seat count. Example: 4 seats and a stake above
     * 2,251,799,813,685,247 make the table invalid.
     */
    static boolean valid(JSONObject table) {
        if (table == null || !ClubProfilePolicy.uuid(table.optString("id"))
                || table.optLong("version") < 1) return false;
        int actual = capacity(table);
        return handSize(table) > 0
                && (!table.has("stake")
                || TableManagementPolicy.integer(table.opt("stake"), 0))
                && (!table.has("passFee")
                || TableManagementPolicy.integer(table.opt("passFee"), 0))
                && (!stackMode(table)
                || (TableManagementPolicy.integer(
                table.opt("minBuyIn"), 1)
                && TableManagementPolicy.integer(
                table.opt("maxBuyIn"), 1)
                && minimumEntry(table) >= stake(table)
                && maximumEntry(table) >= minimumEntry(table)
                && maximumEntry(table) <= MAX_WIRE_AMOUNT))
                && stake(table) <= MAX_WIRE_AMOUNT / actual;
    }

    /**
     * Tables of kind temporary are passed to LobbyTableOrder.playerCreated as player-created.
     */
    private static boolean playerCreated(JSONObject table) {
        return LobbyTableOrder.playerCreated(
                table, "temporary".equals(table.optString("kind")));
    }

    /**
     * Union and temporary tables always appear. Matchmaking tables appear only when occupied or
     * when you hold a seat. Any other kind is hidden.
     */
    private static boolean appearsInLobby(JSONObject table) {
        if (!valid(table)) return false;
        String kind = table.optString("kind");
        if (kind.equals("union") || kind.equals("temporary")) return true;
        return kind.equals("matchmaking") && (table.optInt("count") > 0
                || table.optInt("yourSeat", -1) >= 0);
    }

    void variant(int mode) {
        if ((mode != 6 && mode != 9 && !DominoVariant.additional(mode))
                || selectedMode == mode) return;
        selectedMode = mode;
        paint();
    }

    /**
     * Does nothing when all three values match the stored ones, after trimming and lower-casing
     * the search.
     */
    void filters(boolean playingOnlyValue, boolean hideFullTables, String search) {
        String normalized = search.trim().toLowerCase(Locale.ROOT);
        if (onlyPlaying == playingOnlyValue && hideFull == hideFullTables
                && normalized.equals(query)) return;
        onlyPlaying = playingOnlyValue;
        hideFull = hideFullTables;
        query = normalized;
        paint();
    }

    /**
     * paint consumes rosterSummaryRoom when that room is placed. If it is still set afterwards,
     * the room was not in the current list, so the catalogue is reread for a later paint to find
     * it.
     */
    void showRosterSummary(String roomId) {
        rosterSummaryRoom = roomId;
        paint();
        if (rosterSummaryRoom.equals(roomId)) invalidate();
    }

    void currencyChanged() {
        if (visible) paint();
    }

    /**
     * The view's visibility is applied on every call. Other changes happen only on a real
     * transition. Showing repaints and refetches unless a read is in flight or the last
     * confirmation is under a second old. Hiding collapses rows, closes preview streams and
     * dismisses every dialog.
     */
    void setVisible(boolean newVisible) {
        scroll.setVisibility(newVisible ? View.VISIBLE : View.GONE);
        if (visible == newVisible) return;
        visible = newVisible;
        if (visible) {
            paint();
            if (!reading && (!confirmed || SystemClock.elapsedRealtime()
                    - lastConfirmedAt >= 1_000)) {
                invalidate();
            }
        } else {
            expandedRoom = "";
            for (TableRow row : cards.values()) row.closePreviewStream();
            if (entryDialog != null) entryDialog.dismiss();
            if (editDialog != null) editDialog.dismiss();
            if (deleteDialog != null) deleteDialog.dismiss();
        }
    }

    /**
     * Pausing closes the streams and drops confirmed, so actions stay disabled until a fresh read
     * after resuming. It also cancels the refresh timer.
     */
    void setPaused(boolean newPaused) {
        if (paused == newPaused) return;
        paused = newPaused;
        if (paused) {
            for (TableRow row : cards.values()) row.closePreviewStream();
            confirmed = false;
            ui.removeCallbacks(fallback);
        } else {
            invalidate();
        }
    }

    /**
     * Going live refreshes at once. Leaving live reschedules the timer, which polls every 5 s
     * outside live mode.
     */
    void setLive(boolean newLive) {
        if (live == newLive) return;
        live = newLive;
        if (live) invalidate();
        else schedule();
    }

    /**
     * Skipped while a read is in flight or the catalogue is confirmed.
     */
    void prefetch() {
        if (reading || confirmed) return;
        invalidate();
    }

    /**
     * Keeps one read in flight and merges extra requests. Any number of calls during a read lead
     * to exactly one follow-up read. A denied read clears the response and the cache. A failed
     * read keeps the previous response shown. A success stores the response and writes the stable
     * part to the cache.
     */
    void invalidate() {
        if (!active()) return;
        if (reading) {
            dirty = true;
            return;
        }
        reading = true;
        api.dominoRequest(actor, "/api/domino/tables?lobby=1", null, (result, failure) -> {
            reading = false;
            if (!active()) {
                dirty = false;
                return;
            }
            denied = CachedCatalog.revoked(failure);
            // A reply also counts as failed when enabled is not a Boolean or the tables array is
            // missing.
            failed = failure != null || result == null
                    || !(result.opt("enabled") instanceof Boolean)
                    || result.optJSONArray("tables") == null;
            confirmed = !failed;
            if (denied) {
                response = null;
                fromCache = false;
                cache.remove(actor, PersistentViewCache.Dataset.DOMINO_LOBBY, cacheScope);
            } else if (!failed) {
                response = result;
                fromCache = false;
                lastConfirmedAt = SystemClock.elapsedRealtime();
                // The cache gets only what CachedCatalog.tables returns, and nothing is written
                // when that result is null.
                JSONObject stable = CachedCatalog.tables(
                        result, PersistentViewCache.Dataset.DOMINO_LOBBY);
                if (stable != null) cache.write(actor,
                        PersistentViewCache.Dataset.DOMINO_LOBBY, cacheScope, stable);
            }
            if (visible) paint();
            actionsChanged.run();
            // Inactive lobbies return earlier and drop dirty. Otherwise a pending dirty flag
            // starts the next read straight away instead of waiting for the timer.
            if (dirty) {
                dirty = false;
                invalidate();
            } else {
                schedule();
            }
        });
    }

    /**
     * close is final: active() is false from now on. Removing every posted message also cancels
     * the refresh timer and every row's preview recovery.
     */
    void close() {
        closed = true;
        for (TableRow row : cards.values()) row.closePreviewStream();
        tableOrder.close();
        if (entryDialog != null) entryDialog.dismiss();
        if (editDialog != null) editDialog.dismiss();
        if (deleteDialog != null) deleteDialog.dismiss();
        ui.removeCallbacksAndMessages(null);
    }

    private boolean active() {
        return !closed && !paused && current.getAsBoolean();
    }

    /**
     * An empty serverScope keeps every action disabled, even with a confirmed catalogue.
     */
    private boolean actionsReady() {
        return !serverScope.isEmpty() && confirmed && active();
    }

    /**
     * True when the last read failed but server data, not a cached copy, is still shown. Rows then
     * keep their actions visible but disabled.
     */
    private boolean recoveringCatalogue() {
        return failed && !denied && !fromCache && response != null;
    }

    // An action that is already shown stays visible (but disabled) while cached data is being recovered.
    static void paintLobbyAction(View action, boolean allowed,
                                 boolean enabled, boolean allowVisibleFeedback) {
        // Example: an action that is no longer allowed stays visible and disabled while it is
        // visible and feedback is permitted; if it was already hidden, it stays hidden.
        boolean visibleFeedback = allowVisibleFeedback
                && action.getVisibility() == View.VISIBLE;
        action.setVisibility(allowed || visibleFeedback ? View.VISIBLE : View.GONE);
        action.setEnabled(allowed && enabled);
    }

    /**
     * Only one timer is ever pending. Live and healthy lobbies refresh every 30 s; others refresh
     * every 5 s.
     */
    private void schedule() {
        ui.removeCallbacks(fallback);
        if (active()) ui.postDelayed(fallback, live && !failed ? 30_000 : 5_000);
    }

    /**
     * Skipped during a drag so rows do not move under the finger. Tables of the selected mode are
     * sorted with non-player-created tables first, then by ascending minimum entry.
     */
    private void paint() {
        if (closed || tableOrder.dragging()) return;
        ArrayList<JSONObject> visibleTables = new ArrayList<>();
        JSONArray items = response == null ? null : response.optJSONArray("tables");
        if (items != null) for (int index = 0; index < items.length(); index++) {
            JSONObject table = items.optJSONObject(index);
            if (appearsInLobby(table) && mode(table) == selectedMode)
                visibleTables.add(table);
        }
        visibleTables.sort(Comparator
                .comparing(DominoLobby::playerCreated)
                .thenComparingLong(DominoLobby::minimumEntry));
        // -1 versions mean reordering is unavailable for that scope, and bindOrder then hides the
        // grips.
        long persistentOrder = orderVersion("permanent");
        long temporaryOrder = orderVersion("temporary");
        int visibleRow = 0;
        int rank = 0;
        HashSet<String> activeRows = new HashSet<>();
        ArrayList<LobbyTableOrder.Item> orderItems = new ArrayList<>();
        // rank counts every sorted table, including filtered ones, so a row's rank shows its place
        // in the full list. The expanded room and the requested summary room skip the filters, so
        // an open row does not vanish when filters change.
        for (JSONObject table : visibleTables) {
            rank++;
            String roomId = table.optString("id");
            boolean requestedSummary = roomId.equals(rosterSummaryRoom);
            if (!requestedSummary && !roomId.equals(expandedRoom)
                    && (!table.optString("name").toLowerCase(Locale.ROOT)
                    .contains(query)
                    || (onlyPlaying && !table.optString("phase").equals("playing"))
                    || (hideFull && table.optInt("count")
                    >= table.optInt("capacity", 4)))) continue;
            if (requestedSummary) expandedRoom = roomId;
            TableRow row = placeTable(table, visibleRow++, activeRows);
            if (requestedSummary) {
                rosterSummaryRoom = "";
                // The post runs after layout, so the heading and details have sizes. The scroll
                // brings the heading and up to 100 dp of details into view.
                row.details.post(() -> {
                    if (!roomId.equals(expandedRoom) || !row.details.isShown()) return;
                    row.details.requestRectangleOnScreen(new Rect(0,
                            -row.heading.getHeight(),
                            row.details.getWidth(), dp(100)), false);
                });
            }
            row.heading.rank(rank);
            String kind = table.optString("kind");
            if ("union".equals(kind)) bindOrder(row, "permanent",
                    persistentOrder, orderItems);
            else if ("temporary".equals(kind)) bindOrder(row, "temporary",
                    temporaryOrder, orderItems);
        }
        // Rows that were not placed in this paint are removed from both cards and the container,
        // and their preview streams are closed first.
        cards.entrySet().removeIf(entry -> {
            if (activeRows.contains(entry.getKey())) return false;
            entry.getValue().closePreviewStream();
            rows.removeView(entry.getValue().view);
            return true;
        });
        if (!activeRows.contains(expandedRoom)) expandedRoom = "";
        boolean empty = activeRows.isEmpty();
        // The status message is chosen in priority order: denied, then failed, then unconfirmed,
        // then filters with no match, then enabled without named tables, then disabled.
        String message = denied
                ? "Entra desde un club de la Unión para ver las mesas de Dominó."
                : failed ? "Reconectando las mesas de Dominó…"
                : !confirmed ? "Consultando mesas de Dominó…"
                : supportsNamedTables() ? "No hay mesas de Dominó con estos filtros."
                : response.optBoolean("enabled") ? "Cuatro puestos · Sin fichas de saldo"
                : "El Dominó en línea aún no está disponible.";
        if (!message.contentEquals(status.getText())) status.setText(message);
        // The status stays hidden only while rows exist and the data is either confirmed without
        // failure or still shown during recovery.
        status.setVisibility(!empty && (!failed && confirmed
                || recoveringCatalogue()) ? View.GONE : View.VISIBLE);
        tableOrder.showRows("domino", persistentOrder, temporaryOrder, orderItems);
    }

    /**
     * Reordering needs a known version, the order view shown, and canReorder being exactly Boolean
     * true. A string "true" does not count.
     */
    private void bindOrder(TableRow row, String scope, long version,
                           ArrayList<LobbyTableOrder.Item> items) {
        boolean ordered = version >= 0 && showOrder.getAsBoolean()
                && Boolean.TRUE.equals(row.table.opt("canReorder"));
        row.orderHandle.setVisibility(ordered ? View.VISIBLE : View.GONE);
        row.heading.setLongClickable(ordered);
        row.view.setLongClickable(ordered);
        if (ordered) items.add(new LobbyTableOrder.Item(row.id, scope,
                row.view, minimumEntry(row.table), playerCreated(row.table)));
    }

    /**
     * Reuses the row for this room when one exists, so its views and stream survive. Marks the
     * room active, so that paint keeps it.
     */
    private TableRow placeTable(JSONObject table, int index, HashSet<String> activeRows) {
        String roomId = table.optString("id");
        activeRows.add(roomId);
        TableRow row = cards.get(roomId);
        if (row == null) {
            row = new TableRow(roomId);
            cards.put(roomId, row);
        }
        row.update(table);
        place(row.view, index);
        return row;
    }

    /**
     * Moves the view only when it is not already at the index, which avoids needless relayouts.
     * The index is clamped to the current child count.
     */
    private void place(View child, int index) {
        if (rows.indexOfChild(child) == index) return;
        ViewParent parent = child.getParent();
        if (parent == rows) rows.removeView(child);
        rows.addView(child, Math.min(index, rows.getChildCount()));
    }

    /**
     * Holds the views and preview state for one room. The same instance lives in cards for as long
     * as the room keeps being painted.
     */
    private final class TableRow {
        final String id; final LinearLayout view = column();
        final LinearLayout details = column();
        final LobbyTableHeading heading;
        final ImageButton orderHandle;
        final DominoLobbyPreview preview = new DominoLobbyPreview(activity, theme.dark);
        final SeatMap seatMap;
        final Button edit = action("Editar mesa", false);
        final Button remove = action("Eliminar mesa", false);
        final TextView seatHelp = label("", 12, theme.muted);
        final LobbyTableHeading.RowAction observe;
        final LobbyTableHeading.RowAction join;
        /**
         * Kept as one instance so every removeCallbacks matches what was posted.
         */
        final Runnable previewRecovery = this::loadPreview;
        /**
         * previewVersion is the table version the preview shows, with 0 meaning nothing served.
         * previewEpoch is bumped to void callbacks from earlier streams and polls.
         */
        JSONObject table; long previewVersion; boolean previewLoading;
        NativeApi.TableStream previewStream;
        long previewEpoch;
        boolean previewUnavailable, previewReady;

        TableRow(final String roomId) {
            id = roomId;
            orderHandle = tableOrder.grip(activity, roomId);
            seatMap = new SeatMap(this);
            heading = new LobbyTableHeading(activity, theme, compact, orderHandle);
            heading.styleCard(view);
            heading.setTag("lobby.domino.table." + roomId);
            heading.name.setTag("lobby.domino.name." + roomId);
            heading.buyIn.setTag("lobby.domino.buyIn." + roomId);
            heading.variant.setTag("lobby.domino.rules." + roomId);
            heading.variant.setMaxLines(1);
            heading.variant.setEllipsize(TextUtils.TruncateAt.END);
            view.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Toggles expansion for this room, which collapses any other. Ignored while rows come
            // from the cache.
            heading.setOnClickListener(ignored -> {
                if (!active() || !visible || table == null || fromCache) return;
                expandedRoom = expandedRoom.equals(roomId) ? "" : roomId;
                paint();
                if (roomId.equals(expandedRoom)) {
                    // Posted so the details panel has been laid out. It skips the scroll if the
                    // row collapsed, the lobby went inactive, or the panel is not shown.
                    details.post(() -> {
                        if (!active() || !visible || !roomId.equals(expandedRoom)
                                || !details.isShown()) return;
                        details.requestRectangleOnScreen(new Rect(
                                0, -heading.getHeight(), details.getWidth(),
                                Math.min(details.getHeight(), dp(100))), false);
                    });
                }
            });
            tableOrder.bindSurface(view, roomId);
            tableOrder.bindSurface(heading, roomId);
            tableOrder.bindSurface(heading.name, roomId);
            details.setPadding(dp(8), dp(4), dp(8), dp(6));
            preview.setTag("lobby.domino.preview." + roomId);
            // A seated player returns to their own table with seat -1, or forces a reread if
            // actions are not ready. Others watch, when allowed.
            observe = heading.openAction(() -> {
                if (!active() || !visible || table == null) return;
                if (table.optInt("yourSeat", -1) >= 0) {
                    if (actionsReady()) open.accept(table, -1);
                    else invalidate();
                } else if (canWatch.getAsBoolean()) watch.accept(table);
            });
            observe.setTag("lobby.domino.watch." + roomId);
            join = heading.seatAction(() -> chooseSeat(this));
            seatHelp.setTag("lobby.domino.seat.help." + roomId);
            seatHelp.setPadding(dp(6), dp(6), dp(6), dp(6));
            seatHelp.setVisibility(View.GONE);
            details.addView(seatHelp, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            details.addView(seatMap, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            edit.setTag("lobby.domino.edit." + roomId);
            edit.setVisibility(View.GONE);
            edit.setOnClickListener(ignored -> editTable(this));
            details.addView(edit, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            remove.setTag("lobby.domino.delete." + roomId);
            remove.setOnClickListener(ignored -> deleteTable(this));
            details.addView(remove, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            details.setVisibility(View.GONE);
            view.addView(details, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Refreshes every label and action for this table's data.
         */
        void update(JSONObject data) {
            // cachedRow is true when a failed read kept the old response and this row still holds
            // the same JSON object. Actions then stay visible but disabled, and the seat help is
            // left as it was.
            boolean cachedRow = recoveringCatalogue() && table == data;
            table = data;
            int players = data.optInt("count");
            int size = capacity(data);
            String tableName = data.optString("name", "Dominó");
            String phase = data.optString("phase");
            boolean playing = phase.equals("playing");
            String phaseText = playing ? "En juego" : phase.equals("finished")
                    ? "Mano terminada" : "Esperando";
            boolean seated = data.optInt("yourSeat", -1) >= 0;
            String ownRoom = activeRoom();
            boolean joinable = actionsReady() && data.optBoolean("canJoin")
                    && ownRoom.isEmpty();
            boolean watchable = !fromCache && canWatch.getAsBoolean();
            boolean expanded = expandedRoom.equals(id);
            heading.seats(players, size);
            // The entry deadline is shown only for joinable tables with live data. The server
            // clock is preferred over the device clock for the comparison.
            long entryDeadline = !fromCache && joinable
                    ? data.optLong("entryWindowUntil", 0) : 0;
            long serverTime = response == null
                    ? System.currentTimeMillis()
                    : response.optLong("serverNow", System.currentTimeMillis());
            heading.markPlayStatus(playing, entryDeadline, serverTime);
            if (!tableName.contentEquals(heading.name.getText())) {
                heading.name.setText(tableName);
            }
            long bet = stake(data);
            long minimumBuyIn = minimumEntry(data);
            long maximumBuyIn = maximumEntry(data);
            long passFee = passFee(data), balance = walletBalance();
            int playerLimit = data.optInt("turnSeconds", 25);
            // A negative balance means unknown and never counts as insufficient. A zero minimum is
            // treated as 1.
            boolean insufficient = joinable && !seated && balance >= 0
                    && balance < Math.max(1, minimumBuyIn);
            String buyInLabel = "";
            // Example: min 100 and max 500 show the formatted min, an en dash and the formatted
            // max. Unlimited entry shows "Desde" plus the min. A foreign currency uses the compact
            // form for the min.
            if (minimumBuyIn != 0) {
                buyInLabel = ChipDisplay.format(minimumBuyIn);
                if (unlimitedEntry(data)) buyInLabel = "Desde " + buyInLabel;
                else if (minimumBuyIn != maximumBuyIn) {
                    if (ChipDisplay.isForeign()) {
                        buyInLabel = ChipDisplay.compact(minimumBuyIn);
                    }
                    buyInLabel += "–" + ChipDisplay.format(maximumBuyIn);
                }
            }
            if (!buyInLabel.contentEquals(heading.buyIn.getText())) {
                heading.buyIn.setText(buyInLabel);
            }
            String entryLabel = buyInLabel.isEmpty() ? ""
                    : " · Entrada " + buyInLabel + (ChipDisplay.isForeign()
                            ? "" : " fichas");
            int variant = mode(data);
            String tableRules = DominoVariant.additional(variant)
                    ? DominoVariant.name(variant) + " · "
                            + handSize(data) + " fichas"
                    : "Doble " + maxPip(data);
            // Zero or negative amounts add no text.
            String reserve = bet < 0 ? "" : bet == 0 ? "" : " · "
                    + chips(bet) + " por mano";
            String reward = passFee < 0 ? "" : passFee == 0 ? "" : " · "
                    + chips(passFee) + " por pase";
            String rules = tableRules + reserve + reward;
            // Summary example: a classic double-nine table with 25 s turns, stake 50 and fee 10
            // gives "Dominó · D9 · 25 s · " then the compact stake, "/" and the compact fee,
            // followed by badges.
            String summary = (!DominoVariant.additional(variant)
                    ? "Dominó · D" + maxPip(data) : tableRules)
                    + " · " + playerLimit + " s";
            if (bet > 0) summary += " · " + ChipDisplay.compact(bet);
            if (passFee > 0) summary += "/" + ChipDisplay.compact(passFee);
            if (ChipDisplay.isForeign() && (bet > 0 || passFee > 0)) {
                summary += " " + ChipDisplay.code();
            }
            summary += TablePinAccess.badge(data);
            if ("temporary".equals(data.optString("kind"))) {
                summary += " · Temporal";
            }
            if ("matchmaking".equals(data.optString("kind"))) {
                summary += " · Partida rápida";
            }
            if (compact) summary += " · " + players + "/" + size;
            if (!summary.contentEquals(heading.variant.getText())) {
                heading.variant.setText(summary);
            }
            heading.showSummary(playing ? phaseText : "");
            // The heading stays enabled until actions are ready, and afterwards only while some
            // action applies to this table.
            heading.setEnabled(!actionsReady() || seated || joinable
                    || watchable || canEdit(data));
            heading.setContentDescription(tableName + ". " + players
                    + " de " + size + " puestos. " + rules + ". "
                    + playerLimit + " segundos por turno. "
                    + phaseText + entryLabel + (insufficient
                    ? ". Saldo insuficiente para sentarse" : "")
                    + (expanded ? ". Ocultar mesa" : ". Mostrar mesa"));
            if (automaticSeating()) {
                MainActivity host = (MainActivity) activity;
                boolean queued = host.queuedForTable("domino", id);
                boolean tableFull = full(data);
                boolean canQueue = host.canCheckTableQueue("domino", id);
                // Queueing needs no seat at this table and play allowed, plus one of three things:
                // an existing queue check, an existing queue entry, or a ready lobby with no own
                // room where the table is joinable or full. The button is enabled when a check
                // exists or the host queue is not busy.
                boolean queueAllowed = (canQueue || queued
                        || actionsReady() && ownRoom.isEmpty()
                        && (joinable || tableFull)) && !seated
                        && tablePlayAllowed();
                join.setTag("lobby.domino.seating." + id);
                join.queue(queued, host.tableQueuePosition("domino", id),
                        tableFull, tableName, canQueue,
                        host.tableQueueActionProblem("domino", id));
                paintLobbyAction(join, queueAllowed,
                        canQueue || !host.tableQueueBusy(), cachedRow);
            } else {
                // Without automatic seating the join button is shown only for joinable tables
                // where play is allowed and you are not seated.
                join.setTag("lobby.domino.join." + id);
                join.queue(false, 0, false, tableName);
                paintLobbyAction(join, tablePlayAllowed() && joinable
                        && !seated, joinable, cachedRow);
            }
            // Seated players can reopen their table once actions are ready. Others can watch when
            // allowed.
            paintLobbyAction(observe, seated && actionsReady()
                    || !seated && watchable, true, cachedRow);
            observe.describe((seated ? (data.optBoolean("away")
                    ? "Volver a mi asiento · " : "Volver a mi mesa · ")
                    : "Abrir mesa ") + tableName);
            // Only the first matching reason is shown, in the order of the checks below. A seated
            // player gets no message.
            String seatMessage = "";
            if (!seated) {
                if (!ownRoom.isEmpty()) {
                    seatMessage = "Ya tienes asiento en otra mesa de Dominó.";
                } else if (players >= size && !automaticSeating()) {
                    seatMessage = "No hay asientos libres ahora.";
                } else if (!actionsReady()) {
                    seatMessage = "Comprobando los asientos disponibles…";
                } else if (!joinable
                        && (players < size || !automaticSeating())) {
                    seatMessage = "No puedes sentarte en esta mesa ahora.";
                } else if (insufficient) {
                    seatMessage = insufficientFunds(balance, minimumBuyIn);
                } else if (playing) {
                    seatMessage = "Si te sientas ahora, jugarás en la próxima mano.";
                }
            }
            // A host queue problem replaces any message chosen above.
            if (automaticSeating()) {
                String queueProblem = ((MainActivity) activity)
                        .tableQueueProblem("domino", id);
                if (!queueProblem.isEmpty()) seatMessage = queueProblem;
            }
            if (!cachedRow) {
                if (!seatMessage.contentEquals(seatHelp.getText())) {
                    seatHelp.setText(seatMessage);
                }
                seatHelp.setVisibility(seatMessage.isEmpty()
                        ? View.GONE : View.VISIBLE);
            }
            boolean canEdit = canEdit(data);
            paintLobbyAction(edit, canEdit, canEdit, cachedRow);
            // The button appears whenever canDelete is present, even when false; deleteTable then
            // explains why the table is blocked.
            remove.setVisibility(management.getAsBoolean()
                    && data.has("canDelete") ? View.VISIBLE : View.GONE);
            remove.setEnabled(actionsReady() && !api.hasPending(actor));
            details.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // Chair buttons appear only in expanded rows when joining is possible and not seated.
            // Automatic-entry tables, and tables you are already queued for, do not show them.
            seatMap.bind(data, tablePlayAllowed() && expanded && joinable
                    && !seated && (automaticSeating()
                    || !hasAutomaticEntry(data))
                    && (!automaticSeating()
                    || !((MainActivity) activity)
                    .queuedForTable("domino", id)), cachedRow);
            // A PIN-locked table shows no preview unless it is unlocked or can be watched without
            // a PIN.
            boolean lockedPreview = TablePinAccess.locked(data)
                    && !Boolean.TRUE.equals(data.opt("pinUnlocked"))
                    && !Boolean.TRUE.equals(data.opt("canWatchWithoutPin"));
            // Collapsed or locked rows drop all preview state. Bumping the epoch makes an
            // in-flight poll ignore its result.
            if (!expanded || lockedPreview) {
                closePreviewStream();
                if (previewVersion > 0 || previewLoading) {
                    previewEpoch++;
                    previewVersion = 0;
                    previewLoading = false;
                    preview.setTable(null);
                }
                if (lockedPreview) preview.setTable(null);
                return;
            }
            // Users who can neither watch nor are seated get a static preview from the lobby data,
            // with no stream.
            if (!watchable && !seated) {
                preview.setTable(data);
                return;
            }
            // Until the stream serves a version, the lobby's own data is shown.
            if (previewVersion == 0) preview.setTable(data);
            loadPreview();
        }

        /**
         * Runs only while visible, active and expanded. A stopped stream that is not marked
         * unavailable is discarded and reopened.
         */
        private void loadPreview() {
            if (!visible || !active() || !expandedRoom.equals(id))
                return;
            if (previewStream != null && !previewStream.running()
                    && !previewUnavailable) {
                previewStream.close();
                previewStream = null;
                previewReady = false;
            }
            if (previewStream == null && !previewUnavailable) {
                // Each stream captures its epoch, so frames from replaced streams are dropped.
                long epoch = ++previewEpoch;
                previewStream = api.openTableStream(actor, "domino", id, "",
                        new NativeApi.TableFrames() {
                            @Override public void tableFrame(JSONObject frame) {
                                if (epoch != previewEpoch || !visible
                                        || !active() || !expandedRoom.equals(id)) return;
                                JSONObject served = frame.optJSONObject("table");
                                // An invalid or foreign frame marks the preview not ready and
                                // schedules recovery.
                                if (!valid(served) || !id.equals(served.optString("id"))) {
                                    previewReady = false;
                                    ui.removeCallbacks(previewRecovery);
                                    ui.postDelayed(previewRecovery, 2_400);
                                    return;
                                }
                                previewReady = true;
                                ui.removeCallbacks(previewRecovery);
                                previewVersion = served.optLong("version");
                                preview.setTable(served);
                                seatMap.requestLayout();
                            }
                            @Override public void tableConnection(boolean live) {
                                if (epoch == previewEpoch) {
                                    previewReady = live;
                                    if (live) ui.removeCallbacks(previewRecovery);
                                }
                            }
                            @Override public void tableFailure(
                                    NativeApi.TableStreamFailure failure) {
                                if (epoch != previewEpoch) return;
                                previewReady = false;
                                // Any failure except RETRYING marks the stream unavailable, and
                                // later recoveries fall back to polling. DENIED also clears the
                                // preview.
                                previewUnavailable = failure
                                        != NativeApi.TableStreamFailure.RETRYING;
                                if (failure == NativeApi.TableStreamFailure.DENIED) {
                                    previewVersion = 0;
                                    preview.setTable(null);
                                }
                                ui.removeCallbacks(previewRecovery);
                                ui.postDelayed(previewRecovery, 4_000);
                            }
                        });
                // Safety timer: if no frame arrives within 2.4 s, recovery runs again and can
                // switch to polling.
                ui.postDelayed(previewRecovery, 2_400);
                return;
            }
            // Polling is skipped while the stream is ready, a poll is in flight, or the preview
            // already matches the lobby version.
            if (previewReady || previewLoading || table.optLong("version") <= previewVersion)
                return;
            previewLoading = true;
            long epoch = previewEpoch;
            long targetVersion = table.optLong("version");
            // Results older than the shown preview are not displayed. If the lobby version moved
            // past both the target and the shown version during the request, another poll follows.
            api.dominoRequest(actor, "/api/domino/table?roomId=" + id, null, (result, failure) -> {
                if (epoch != previewEpoch) return;
                previewLoading = false;
                if (!visible || !active() || cards.get(id) != this
                        || !expandedRoom.equals(id)) return;
                JSONObject served = result == null ? null : result.optJSONObject("table");
                if (failure == null && valid(served) && id.equals(served.optString("id"))) {
                    if (served.optLong("version") >= previewVersion) {
                        previewVersion = served.optLong("version");
                        preview.setTable(served);
                        seatMap.requestLayout();
                    }
                    if (previewVersion < table.optLong("version")
                            && targetVersion < table.optLong("version"))
                        loadPreview();
                } else {
                    // Revoked access clears the preview. The unavailable state is shown only when
                    // nothing has been served yet.
                    if (CachedCatalog.revoked(failure)) {
                        previewVersion = 0;
                        preview.setTable(null);
                    }
                    if (previewVersion == 0) preview.unavailable();
                }
            });
        }

        /**
         * Bumping the epoch voids callbacks from the closed stream. Clearing previewUnavailable
         * lets the next expand try a stream again.
         */
        private void closePreviewStream() {
            previewEpoch++;
            if (previewStream != null) previewStream.close();
            previewStream = null;
            previewUnavailable = false;
            previewReady = false;
            previewLoading = false;
            ui.removeCallbacks(previewRecovery);
        }
    }

    /**
     * Lays the preview full size with up to four chair buttons placed at the preview's seat
     * anchors.
     */
    private final class SeatMap extends FrameLayout {
        private final ImageButton[] choices = new ImageButton[4];
        private final TableRow row;
        private int capacity = 4;

        SeatMap(final TableRow row) {
            super(activity);
            this.row = row;
            addView(row.preview, new FrameLayout.LayoutParams(-1, -1));
            for (int seat = 0; seat < choices.length; seat++) {
                ImageButton button = iconAction("chair",
                        "Asiento libre " + (seat + 1), true);
                button.setTag("lobby.domino.seat." + row.id + "."
                        + seat);
                button.setVisibility(View.GONE);
                final int chosen = seat;
                button.setOnClickListener(ignored ->
                        requestSeat(row, chosen));
                choices[seat] = button;
                addView(button, new FrameLayout.LayoutParams(
                        dp(48), dp(48)));
            }
        }

        /**
         * The third argument is used as paintLobbyAction's visible-feedback flag; update passes
         * cachedRow. A layout is requested only when the capacity changes.
         */
        void bind(JSONObject table, boolean joinable, boolean visible) {
            int actual = capacity(table);
            if (capacity != actual) {
                capacity = actual;
                requestLayout();
            }
            for (int seat = 0; seat < choices.length; seat++) {
                paintLobbyAction(choices[seat],
                        joinable && entrySeatAvailable(table, seat), true,
                        visible);
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = DominoLobbyPreview.heightForWidth(width);
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top,
                                int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            row.preview.layout(0, 0, width, height);
            for (int seat = 0; seat < capacity; seat++) {
                ImageButton button = choices[seat];
                if (button.getVisibility() != View.VISIBLE) continue;
                PointF point = row.preview.seatAnchor(
                        seat, width, height);
                int x = Math.max(0, Math.min(
                        width - button.getMeasuredWidth(),
                        Math.round(point.x
                                - button.getMeasuredWidth() / 2f)));
                int y = Math.max(0, Math.min(
                        height - button.getMeasuredHeight(),
                        Math.round(point.y
                                - button.getMeasuredHeight() / 2f)));
                button.layout(x, y,
                        x + button.getMeasuredWidth(),
                        y + button.getMeasuredHeight());
            }
        }
    }

    /**
     * Builds a text button with mixed-case 13 sp text and the themed ripple.
     */
    private Button action(String text, boolean primary) {
        final Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(13);
        button.setAllCaps(false);
        styleAction(button, primary);
        return button;
    }

    /**
     * Builds a raised icon button with 12 dp padding around a centred glyph.
     */
    private ImageButton iconAction(
            String glyph, String label, boolean primary) {
        ImageButton button = new RaisedImageButton(activity);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        paintIcon(button, glyph, label, primary);
        return button;
    }

    /**
     * The label is used for both the content description and the tooltip.
     */
    private void paintIcon(ImageButton button, String glyph, String label,
                           boolean primary) {
        button.setBackground(theme.surface(
                primary ? theme.primary : theme.tint, 12));
        button.setImageDrawable(new HomeGlyph(glyph,
                primary ? theme.primaryInk : theme.ink, dp(24)));
        button.setContentDescription(label);
        button.setTooltipText(label);
    }

    /**
     * Wraps the themed surface, with a 12 radius, in a ripple whose colour depends on the dark
     * theme.
     */
    private void styleAction(Button button, boolean primary) {
        button.setTextColor(primary ? theme.primaryInk : theme.ink);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                theme.dark ? 0x38EDC29A : 0x3841576E),
                theme.surface(primary ? theme.primary : theme.tint, 12), null));
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Rounds to the nearest pixel. Example: at density 2.75, 4 dp gives 11 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources()
                .getDisplayMetrics().density);
    }
}
