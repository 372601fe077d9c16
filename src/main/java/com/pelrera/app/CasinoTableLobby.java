/*
 * Manages a lobby of practice tables for either blackjack or baccarat inside one FrameLayout host,
 * swapping between a filterable table list and a game panel. Three built-in tables are placed
 * first, followed by up to 100 custom tables restored from SharedPreferences as JSON. Create, edit
 * and delete go through dialogs, and each change is written back with save(), with the in-memory
 * list rolled back if that fails. Game objects live in the shared Session, keyed by table id, so a
 * table's practice survives leaving it until its rules change or it is deleted. Callers learn of
 * every switch between the list and a game through setOnGameChanged.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CasinoTableLobby {
    /**
     * Cap on custom tables; with the three built-ins, the list may hold at most 103 entries, which
     * canCreate and openForm check against.
     */
    private static final int MAX_TABLES = 100;
    private static final int BUILT_IN_TABLES = 3;
    private final Activity activity;
    private final PracticeUi design;
    private final boolean baccarat;
    private final SharedPreferences prefs;
    /**
     * Preferences key such as "blackjack:" followed by the consent string, so each game and
     * consent value keeps its own table list.
     */
    private final String key;
    private final String title;
    private final FrameLayout host;
    private final Session session;
    private final Runnable onClose;
    /**
     * Inline mode drops the header and backdrop, adds Entrar buttons to rows, and for blackjack
     * remembers the open table in Session.
     */
    private final boolean inline;
    /**
     * Built-ins occupy indexes 0 to 2 and custom tables follow in creation order; the index checks
     * in edit and delete rely on that ordering.
     */
    private final List<Entry> tables = new ArrayList<>();
    /**
     * Stored already trimmed and lower-cased by filter().
     */
    private String query = "";
    private boolean inGame;
    /**
     * A no-op until a listener is set, so show() can always call it.
     */
    private Consumer<Boolean> onGameChanged = active -> {};

    CasinoTableLobby(Activity activity, boolean dark, boolean baccarat, String consent,
                     Session session, Runnable onClose) {
        this(activity, dark, baccarat, consent, session, onClose, false);
    }

    CasinoTableLobby(Activity activity, boolean dark, boolean baccarat, String consent,
                     Session session, Runnable onClose, boolean inline) {
        this.inline = inline;
        this.activity = activity;
        design = new PracticeUi(activity, dark);
        this.baccarat = baccarat;
        this.session = session;
        this.onClose = onClose;
        // Mode 0 is MODE_PRIVATE.
        prefs = activity.getSharedPreferences("casino-practice-tables", 0);
        title = baccarat ? "Bacar\u00e1" : "Blackjack";
        key = (baccarat ? "baccarat" : "blackjack") + ":" + consent;
        host = new FrameLayout(activity);
        // Built-ins are added before restore() so that duplicateId and the index checks in edit
        // and delete see them at positions 0 to 2.
        for (int i = 1; i <= 2; i++) tables.add(new Entry("bot-" + i, CasinoTableConfig.botTable(baccarat, i)));
        tables.add(new Entry("classic", CasinoTableConfig.classic(baccarat)));
        restore();
        // Read before showTables(), which clears session.blackjackOpenTable; a stored id lets a
        // recreated inline blackjack lobby reopen the table that was open.
        String bonusOpenId = inline && !baccarat ? session.blackjackOpenTable : "";
        showTables();
        if (!bonusOpenId.isEmpty()) {
            // If no table has that id, for example because it was deleted, the list simply stays
            // shown.
            for (Entry entry : tables) if (entry.id.equals(bonusOpenId)) {
                openTable(entry);
                break;
            }
        }
    }

    View view() { return host; }
    boolean inGame() { return inGame; }
    /**
     * Reports the current state at once, so the listener needn't wait for the next switch; passing
     * null restores the no-op.
     */
    void setOnGameChanged(Consumer<Boolean> listener) {
        onGameChanged = listener == null ? active -> {} : listener;
        onGameChanged.accept(inGame);
    }
    /**
     * False while a game is shown or once 100 custom tables exist.
     */
    boolean canCreate() { return !inGame && tables.size() < MAX_TABLES + BUILT_IN_TABLES; }
    void createTable() { if (canCreate()) openForm(null); }
    /**
     * Only redraws when the normalized text changes; while in a game, the new query is kept and
     * applied on the next showTables.
     */
    void filter(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!query.equals(normalized)) {
            query = normalized;
            if (!inGame) showTables();
        }
    }
    /**
     * Returns false on the list so the caller handles back itself; from a game, it returns to the
     * list and consumes the event.
     */
    boolean back() {
        if (!inGame) return false;
        showTables();
        return true;
    }

    private void restore() {
        try {
            // A missing key yields an empty array; unparseable JSON is swallowed by the outer
            // catch, leaving only the built-ins.
            JSONArray source = new JSONArray(prefs.getString(key, "[]"));
            // Reads at most the first 100 stored items, and items skipped below still count toward
            // that number.
            for (int i = 0; i < Math.min(source.length(), MAX_TABLES); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) continue;
                try {
                    String id = item.getString("id");
                    // The id must round-trip through UUID exactly, so only canonical lower-case
                    // UUIDs pass and none can clash with the built-in ids. A malformed id makes
                    // fromString throw and the item is skipped, as is a repeated id.
                    if (!id.equals(UUID.fromString(id).toString()) || duplicateId(id)) continue;
                    tables.add(new Entry(id, CasinoTableConfig.read(item.getJSONObject("rules"))));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }
    private boolean duplicateId(String id) { for (Entry entry : tables) if (id.equals(entry.id)) return true; return false; }
    /**
     * Rewrites the whole custom list each time. apply() commits asynchronously, so false means
     * only that building the JSON threw; callers use it to undo their change to tables.
     */
    private boolean save() {
        try {
            JSONArray source = new JSONArray();
            for (Entry entry : tables) if (!entry.builtIn()) {
                source.put(new JSONObject().put("id", entry.id).put("rules", entry.rules.json()));
            }
            prefs.edit().putString(key, source.toString()).apply();
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Inline pages get tighter padding and no backdrop or header. The header's + button goes
     * straight to openForm, which enforces the table limit itself.
     */
    private LinearLayout shell() {
        LinearLayout root = design.column();
        root.setBackground(ClubHomeArt.backdrop(design.theme.dark));
        root.setPadding(design.dp(inline ? 4 : 13), design.dp(inline ? 0 : 6), design.dp(inline ? 4 : 13),
                design.dp(inline ? 4 : 10));
        if (inline) {
            root.setBackground(null);
            return root;
        }
        LinearLayout header = design.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = design.button("‹", "casino.lobby.back", onClose);
        back.setContentDescription("Volver a Cartas");
        back.setTextSize(22);
        header.addView(back, new LinearLayout.LayoutParams(design.dp(44), design.dp(44)));
        TextView heading = design.label(title, 22);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setGravity(Gravity.CENTER);
        heading.setAccessibilityHeading(true);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button create = design.button("＋", "casino.table.create", () -> openForm(null));
        create.setContentDescription("Crear mesa");
        create.setTextSize(22);
        header.addView(create, new LinearLayout.LayoutParams(design.dp(44), design.dp(44)));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    private void showTables() {
        inGame = false;
        // Clearing the id records that no inline blackjack table is open any more.
        if (inline && !baccarat) session.blackjackOpenTable = "";
        // The page is rebuilt on every call, so filter and list changes appear without separate
        // updates.
        LinearLayout page = shell();
        TextView note = design.label(inline ? "Práctica individual · fichas ficticias"
                : "Mesas de práctica", 14);
        note.setTypeface(Typeface.DEFAULT_BOLD);
        note.setTextColor(design.theme.muted);
        page.addView(note, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout list = design.column();
        for (Entry entry : tables) {
            // A case-insensitive substring match on the table name; for example, query "vip"
            // matches "Mesa VIP".
            if (!query.isEmpty() && !entry.rules.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            list.addView(row(entry));
        }
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        show(page);
    }

    /**
     * Builds one card: a focusable tap area that opens the table and shows its limits, plus a
     * rules button that appears for custom tables only, so built-ins cannot be edited or deleted.
     */
    private View row(Entry entry) {
        CasinoTableConfig r = entry.rules;
        LinearLayout row = design.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(design.dp(7), design.dp(4), design.dp(4), design.dp(4));
        row.setBackground(design.theme.surface(design.theme.card, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = design.dp(7);
        row.setLayoutParams(params);
        LinearLayout open = design.row();
        open.setGravity(Gravity.CENTER_VERTICAL);
        open.setMinimumHeight(design.dp(56));
        open.setTag("casino.table." + entry.id);
        open.setContentDescription("Entrar a " + r.name);
        open.setFocusable(true);
        open.setOnClickListener(value -> openTable(entry));
        TextView suit = design.label(baccarat ? "♣" : "♠", 17);
        suit.setGravity(Gravity.CENTER);
        suit.setTextColor(design.theme.accent);
        suit.setBackground(design.theme.surface(design.theme.tint, 20));
        open.addView(suit, new LinearLayout.LayoutParams(design.dp(39), design.dp(39)));
        LinearLayout text = design.column();
        TextView name = design.label(r.name, 16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        text.addView(name);
        // For example, limits 10 and 500 with 6 decks read "10–500 fichas · 6 barajas"; a single
        // deck uses the singular form.
        TextView details = design.label(r.minBetChips + "–" + r.maxBetChips + " fichas · "
                + r.deckCount + (r.deckCount == 1 ? " baraja" : " barajas"), 12);
        details.setTextColor(design.theme.muted);
        text.addView(details);
        open.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron;
        // Inline rows get an explicit Entrar button that opens the same table as tapping the row;
        // otherwise a plain chevron label is shown.
        if (inline) {
            chevron = design.button("Entrar", "casino.table.enter." + entry.id,
                    () -> openTable(entry));
        } else {
            chevron = design.label("›", 23);
        }
        if (inline) chevron.setTextSize(12);
        chevron.setTextColor(design.theme.accent);
        if (inline) open.addView(chevron, new LinearLayout.LayoutParams(design.dp(65), design.dp(48)));
        else open.addView(chevron);
        row.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
        if (!entry.builtIn()) {
            Button options = design.button("⋯", "casino.table.rules." + entry.id, () -> tableOptions(entry));
            options.setContentDescription("Reglas de " + r.name);
            row.addView(options, new LinearLayout.LayoutParams(design.dp(44), design.dp(44)));
        }
        return row;
    }

    /**
     * Item 0 edits the rules; item 1 asks for confirmation before deleting.
     */
    private void tableOptions(Entry entry) {
        new AlertDialog.Builder(activity, design.theme.dark ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(entry.rules.name)
                .setItems(new String[]{"Editar reglas", "Eliminar mesa"}, (dialog, which) -> {
                    if (which == 0) {
                        openForm(entry);
                        return;
                    }
                    new AlertDialog.Builder(activity, design.theme.dark
                            ? android.R.style.Theme_Material_Dialog_Alert
                            : android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle("Eliminar mesa de práctica").setMessage(entry.rules.name)
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Eliminar", (d, ignored) -> {
                                int position = tables.indexOf(entry);
                                // Returns when the entry is already gone (-1) or sits at index 0;
                                // custom tables are always at index 3 or later.
                                if (position <= 0) return;
                                tables.remove(position);
                                // Only after a successful save is the cached game dropped and the
                                // list redrawn; otherwise the entry is reinserted at its old
                                // position.
                                if (save()) {
                                    forget(entry.id);
                                    showTables();
                                } else tables.add(position, entry);
                            }).show();
                }).show();
    }

    private void openTable(Entry entry) {
        // Set before show() so that onGameChanged reports true.
        inGame = true;
        if (inline && !baccarat) session.blackjackOpenTable = entry.id;
        View panel;
        if (baccarat) {
            // Reuses the session's game for this id so a running practice resumes; a new game is
            // created only on first entry or after forget().
            BaccaratGame game = session.baccaratGames.get(entry.id);
            if (game == null) {
                game = new BaccaratGame(entry.rules);
                session.baccaratGames.put(entry.id, game);
            }
            // The panel's back action returns to this lobby's list.
            panel = new BaccaratPanel(activity, design.theme.dark, game, this::showTables).view();
        } else {
            BlackjackGame game = session.blackjackGames.get(entry.id);
            if (game == null) {
                game = new BlackjackGame(entry.rules);
                session.blackjackGames.put(entry.id, game);
            }
            panel = new BlackjackPanel(activity, design.theme.dark, game, this::showTables).view();
            if (inline) {
                // In inline mode, relabels the panel's back control for screen readers if it
                // carries that tag.
                View tableBack = panel.findViewWithTag("casino.back");
                if (tableBack != null) tableBack.setContentDescription("Volver a las mesas de Blackjack");
            }
        }
        show(panel);
    }

    private void show(View view) {
        // Only one page is attached at a time; the previous list or panel is discarded.
        host.removeAllViews();
        host.addView(view, new FrameLayout.LayoutParams(-1, -1));
        onGameChanged.accept(inGame);
    }

    private void openForm(Entry edit) {
        // The limit applies only to new tables; editing stays allowed at the limit.
        if (edit == null && tables.size() >= MAX_TABLES + BUILT_IN_TABLES) {
            design.alert().setMessage("Elimina una mesa de práctica antes de crear otra.")
                    .setPositiveButton("Aceptar", null).show();
            return;
        }
        // New tables start from the classic defaults and edits start from the current rules; only
        // edits prefill the name.
        CasinoTableConfig base = edit == null ? CasinoTableConfig.classic(baccarat) : edit.rules;
        TableCreationForm form = new TableCreationForm(activity, design.theme.dark, false);
        EditText name = form.name();
        // Limits typed names to 48 characters.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        if (edit != null) name.setText(base.name);
        EditText min = form.number("casinoMin", "Apuesta mínima", base.minBetChips, "fichas");
        EditText max = form.number("casinoMax", "Apuesta máxima", base.maxBetChips, "fichas");
        Spinner decks = form.choice("casinoDecks", "Barajas", new String[]{"1", "2", "4", "6", "8"},
                CasinoTableConfig.deckIndex(base.deckCount));
        Spinner soft17 = null;
        Spinner blackjackPayout = null;
        Spinner doubling = null;
        Spinner splitting = null;
        // Only the spinners for this game's rules are created; the others stay null and the config
        // below falls back to fixed values.
        if (!baccarat) {
            soft17 = form.choice("casinoSoft17", "Crupier con 17 suave",
                    new String[]{"Se planta", "Pide carta"}, base.dealerHitsSoft17 ? 1 : 0);
            blackjackPayout = form.choice("casinoBlackjack", "Pago por blackjack",
                    new String[]{"3 a 2", "6 a 5"}, base.blackjackPaysSixToFive ? 1 : 0);
            doubling = form.choice("casinoDouble", "Doblar", new String[]{"Permitido", "Desactivado"},
                    base.allowDouble ? 0 : 1);
            splitting = form.choice("casinoSplit", "Separar pares",
                    new String[]{"Permitido", "Desactivado"}, base.allowSplit ? 0 : 1);
        }
        Spinner commission = null;
        Spinner tiePayout = null;
        if (baccarat) {
            commission = form.choice("casinoCommission", "Comisión de Banca",
                    new String[]{"5 %", "0 %"}, base.bankerCommissionPercent == 5 ? 0 : 1);
            tiePayout = form.choice("casinoTie", "Pago por empate", new String[]{"8 a 1", "9 a 1"},
                    base.tiePayout == 8 ? 0 : 1);
        }
        form.note("Solo fichas de práctica. Los límites se aplican a la apuesta de apertura.");
        if (edit != null) form.note("Al guardar las reglas se reinicia la práctica de esta mesa.");
        TextView error = design.label("", 12);
        error.setTextColor(design.theme.warning);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        form.addView(error);
        AlertDialog dialog = form.dialog(edit == null ? "Crear mesa de " + title : "Editar reglas")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(edit == null ? "Crear mesa" : "Guardar", null).create();
        form.show(dialog);
        // Copies into locals assigned once, because the lambda can capture only effectively final
        // variables and the spinners above are assigned twice.
        EditText nameField = name; EditText minField = min; EditText maxField = max;
        Spinner deckField = decks; Spinner soft = soft17; Spinner blackjack = blackjackPayout;
        Spinner double17 = doubling; Spinner split = splitting; Spinner bankerCommission = commission;
        Spinner tie = tiePayout;
        // Set after form.show rather than through the builder, so a click does not dismiss the
        // dialog by itself. The dialog closes only after a successful save; otherwise the message
        // stays in the error label.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(value -> {
            try {
                // Null spinners resolve to defaults: no soft-17 hit, 3 to 2 payout, doubling and
                // splitting allowed, 5 % commission and 8 to 1 tie. For example, a baccarat form
                // with commission at position 1 and tie at position 1 gives 0 % and 9 to 1.
                CasinoTableConfig config = new CasinoTableConfig(nameField.getText().toString(),
                        number(minField), number(maxField), CasinoTableConfig.DECKS[deckField.getSelectedItemPosition()],
                        soft != null && soft.getSelectedItemPosition() == 1,
                        blackjack != null && blackjack.getSelectedItemPosition() == 1,
                        double17 == null || double17.getSelectedItemPosition() == 0,
                        split == null || split.getSelectedItemPosition() == 0,
                        bankerCommission == null || bankerCommission.getSelectedItemPosition() == 0 ? 5 : 0,
                        tie != null && tie.getSelectedItemPosition() != 0 ? 9 : 8);
                // New tables append at tables.size(), which is at least 3. An edited entry that is
                // no longer in the list gives -1, and the click then does nothing.
                int index = edit == null ? tables.size() : tables.indexOf(edit);
                if (index <= 0) return;
                // Edits keep the id, so the row stays in place and its stored entry is replaced.
                Entry next = new Entry(edit == null ? UUID.randomUUID().toString() : edit.id, config);
                if (edit == null) tables.add(next);
                else tables.set(index, next);
                if (save()) {
                    // Dropping the cached game makes the next entry build a fresh game with the
                    // new rules.
                    forget(next.id);
                    dialog.dismiss();
                    showTables();
                } else {
                    // Undoes the list change, then throws so the catch below can reuse the error
                    // label.
                    if (edit == null) tables.remove(index);
                    else tables.set(index, edit);
                    throw new IllegalArgumentException("No se pudo guardar la mesa.");
                }
            } catch (IllegalArgumentException failure) { error.setText(failure.getMessage()); }
        });
    }
    /**
     * Removes this table's game from the session map for the current game type.
     */
    private void forget(String id) {
        if (baccarat) session.baccaratGames.remove(id);
        else session.blackjackGames.remove(id);
    }
    /**
     * Empty, non-integer or out-of-int-range text becomes an IllegalArgumentException whose
     * message the form shows.
     */
    private static int number(EditText field) {
        try { return Integer.parseInt(field.getText().toString()); }
        catch (NumberFormatException invalid) { throw new IllegalArgumentException("Introduce un mínimo y un máximo en fichas enteras."); }
    }

    /**
     * Holds state meant to outlive a lobby instance: games keyed by table id and, for inline
     * blackjack, the id of the open table, or empty when none is open.
     */
    static final class Session {
        final Map<String, BaccaratGame> baccaratGames = new LinkedHashMap<>();
        final Map<String, BlackjackGame> blackjackGames = new LinkedHashMap<>();
        String blackjackOpenTable = "";
    }
    private static final class Entry {
        final String id; final CasinoTableConfig rules;
        Entry(String id, CasinoTableConfig rules) { this.id = id; this.rules = rules; }
        /**
         * Built-ins are recognized by their fixed ids; save() skips them and their rows hide the
         * options button.
         */
        boolean builtIn() { return id.equals("classic") || id.equals("bot-1") || id.equals("bot-2"); }
    }
}
