/*
 * Shows one page of network debts at a time, either in an AlertDialog built by open() or as a view
 * returned by attachInline(). load() requests the current offset through NativeApi, and render()
 * turns the parsed ClubNetworkDebtPage into reused row views, each with detail, settle,
 * collections and daily-earnings controls. Every reset bumps a ticket counter, and a response
 * whose captured ticket no longer matches is ignored. The reading and dirty flags merge
 * overlapping load requests into at most one follow-up request. principalContext() must be called
 * before setAllowed(), because setAllowed() combines the two, and buildContent() must have run
 * before load() or render() can touch the views.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Paged list of the union's network debts, shown in a dialog or embedded inline. */
final class ClubNetworkDebtsDialog {
    private final Activity activity;
    private final boolean dark;
    private final NativeApi api;
    private final String actor;
    private final String clubId;
    /**
     * Checked on every load, open and active() test, so the caller can hide the list without
     * calling close().
     */
    private final BooleanSupplier current;
    /**
     * Collections panel that shares active() and refresh() with this list and supplies the
     * per-debtor collections row that render() places in each header.
     */
    private final DebtCollectionsPanel collections;

    private final ClubPanel.Palette colors;
    /**
     * Only true in a principal context with an empty clubId. It is reset to false by a 401 or 403
     * response.
     */
    private boolean allowed;
    /**
     * True while the list built by attachInline() is the host, which lets active() hold without a
     * showing dialog.
     */
    private boolean inlineAttached;
    private AlertDialog dialog;
    private ScrollView scroll;
    private TextView status;
    private TextView pageLabel;
    private LinearLayout list;
    private LinearLayout usersBox;
    private TextView playersHeading;
    private TextView clubsHeading;
    private Button previous;
    private Button next;

    /**
     * Incremented by every reset and by close(). Callbacks compare their captured copy against it,
     * so responses from an earlier generation are dropped.
     */
    private long ticket;
    /**
     * True while a request is outstanding. It disables paging, and any load() called meanwhile
     * only sets dirty.
     */
    private boolean reading;
    /**
     * Records that a load was requested during a read, so the response handler issues one more
     * load afterwards.
     */
    private boolean dirty;
    /**
     * Set after the first "receipt" failure so that failure is retried only once. A successful
     * page clears it.
     */
    private boolean retriedUnreadablePage;
    private boolean principalContext;
    private int offset;
    /**
     * Offset of the page last rendered, or -1 for none. render() keeps the scroll position only
     * when this matches offset.
     */
    private int displayedOffset = -1;
    private ClubNetworkDebtPage page;
    /**
     * Stack of earlier page offsets. The server only supplies nextOffset, so going back pops the
     * last pushed value.
     */
    private final ArrayDeque<Integer> previousOffsets = new ArrayDeque<>();
    /**
     * Row views keyed by group key, reused across renders. Keys missing from a newer page are
     * removed at the end of render().
     */
    private final Map<String, LinearLayout> rows = new LinkedHashMap<>();
    /**
     * Detail open state per group key. Neither close() nor buildContent() clears it, so it
     * survives reloads.
     */
    private final Map<String, Boolean> expanded = new LinkedHashMap<>();
    /**
     * Last recognised collections action label per group key, used when the panel's button shows
     * some other text.
     */
    private final Map<String, String> collectionLabels = new LinkedHashMap<>();
    private DebtLiquidationDialog liquidation;

    interface RoutingSaver {
        void save(String actor, JSONObject request, NativeApi.Callback callback);
    }

    private final RoutingSaver routingSaver;
    /**
     * Request object in flight per group key. The save callback compares identity, so a superseded
     * response is dropped.
     */
    private final Map<String, JSONObject> pendingRouting = new LinkedHashMap<>();
    /**
     * Acknowledged routing per group key, shown until the page data reports the same or a newer
     * version.
     */
    private final Map<String, DailyEarningsRouting> confirmedRouting =
        new LinkedHashMap<>();

    /**
     * Builds the collections panel with active() as its visibility gate and refresh() as its
     * reload hook, and hands render() to it through inlineRows.
     */
    ClubNetworkDebtsDialog(Activity activity, boolean dark, NativeApi api, String actor,
                           String clubId, BooleanSupplier current,
                           RoutingSaver routingSaver) {
        this.activity = activity;
        this.routingSaver = routingSaver;
        this.dark = dark;
        this.api = api;
        this.actor = actor;
        this.clubId = clubId;
        this.current = current;
        this.colors = new ClubPanel.Palette(activity, dark);
        collections = new DebtCollectionsPanel(activity, colors, api, actor, clubId,
            this::active, this::refresh);
        collections.inlineRows(this::render);
    }

    /**
     * Must run before setAllowed(), since setAllowed() reads this flag when it decides whether the
     * list may be shown.
     */
    void principalContext(boolean principal) {
        principalContext = principal;
        collections.principalContext(principal);
    }

    /**
     * Uses the API's routing endpoint as the saver. A null api gives a null saver, and
     * renderRouting() then keeps every routing checkbox hidden.
     */
    ClubNetworkDebtsDialog(Activity activity, boolean dark, NativeApi api, String actor,
                           String clubId, BooleanSupplier current) {
        this(activity, dark, api, actor, clubId, current,
            api == null ? null : api::clubDebtDailyEarningsRouting);
    }

    /**
     * For example, setAllowed(true) with a non-empty clubId still leaves allowed false and closes
     * any open view.
     */
    void setAllowed(boolean allowed) {
        this.allowed = allowed && principalContext && clubId.isEmpty();
        if (!this.allowed) {
            close();
        }
    }

    /**
     * Requires permission, the caller's current flag, and a live host: either the inline view or a
     * dialog that is showing.
     */
    private boolean active() {
        return allowed && current.getAsBoolean() && (inlineAttached
            || (dialog != null && dialog.isShowing()));
    }

    void open() {
        if (!allowed || !current.getAsBoolean()) {
            return;
        }
        // A dialog that is already showing is reloaded rather than rebuilt.
        if (dialog != null && dialog.isShowing()) {
            refresh();
            return;
        }
        // The dialog becomes the only host, so active() now depends on it being shown.
        inlineAttached = false;

        LinearLayout content = buildContent();
        scroll = new ScrollView(activity);
        scroll.addView(content);

        // Both buttons get null listeners here. The neutral button's real listener is set after
        // show(), so pressing it reloads without dismissing the dialog.
        AlertDialog created = new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Deudas de la Unión")
            .setView(scroll)
            .setNeutralButton("Actualizar", null)
            .setPositiveButton("Cerrar", null)
            .create();
        dialog = created;
        // close() sets dialog to null before dismissing, so for that path this listener returns at
        // once and close() has already reset the state.
        created.setOnDismissListener(finished -> {
            if (dialog != created) {
                return;
            }
            dialog = null;
            // Bumping the ticket discards any response still in flight for this dialog.
            ticket++;
            page = null;
            rows.clear();
            pendingRouting.clear();
            confirmedRouting.clear();
            reading = false;
            dirty = false;
            collections.detach();
            if (liquidation != null) {
                liquidation.close();
            }
            liquidation = null;
        });
        colors.skinAlert(created);
        created.show();
        created.setCanceledOnTouchOutside(true);
        // getButton only returns the button once the dialog has been shown, so this has to follow
        // show().
        created.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> refresh());
        load();
    }

    /** Builds the list for embedding in another view instead of a dialog. */
    View attachInline() {
        // Closing first dismisses any dialog and clears rows, so the inline view starts from a
        // clean state.
        close();
        inlineAttached = true;
        // With no ScrollView, render() skips restoring the scroll position for the inline list.
        scroll = null;
        LinearLayout content = buildContent();
        content.setPadding(0, dp(5), 0, 0);
        // Posted so the first load runs after the caller has added the view. It is skipped if the
        // list was closed in between.
        content.post(() -> { if (active()) load(); });
        return content;
    }

    /** Drops any pending read and reloads from the first page. */
    void refreshFromStart() { ticket++; dirty = false; reading = false; offset = 0; previousOffsets.clear(); displayedOffset = -1; refresh(); }

    /**
     * Resets paging and bumps the ticket before creating new views, because old rows and responses
     * belong to the previous views. usersBox and clubsHeading are not added here; render() inserts
     * them into list when they are needed.
     */
    private LinearLayout buildContent() {
        offset = 0;
        displayedOffset = -1;
        previousOffsets.clear();
        rows.clear();
        retriedUnreadablePage = false;
        page = null;
        ticket++;
        reading = false;
        dirty = false;

        LinearLayout content = column();
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        // The collections panel view sits above the status line and the debt list.
        View plan = collections.attach();
        content.addView(plan);
        status = colors.text("Consultando deudas…", 13, colors.muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        list = column();
        playersHeading = colors.text("Usuarios", 13, colors.ink, true);
        playersHeading.setTag("club.network.debts.players");
        playersHeading.setPadding(dp(6), dp(2), dp(6), 0);
        usersBox = column();
        usersBox.setTag("club.network.debts.users");
        usersBox.setBackground(colors.tile(false, false));
        usersBox.setPadding(dp(5), dp(5), dp(5), dp(3));
        usersBox.addView(playersHeading);
        clubsHeading = colors.text("Clubes", 13, colors.ink, true);
        clubsHeading.setTag("club.network.debts.clubs");
        content.addView(list);
        pageLabel = colors.text("", 12, colors.muted, false);
        content.addView(pageLabel);
        LinearLayout navigation = new LinearLayout(activity);
        previous = button("Anterior", this::previousPage);
        next = button("Siguiente", this::nextPage);
        navigation.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        navigation.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(navigation);
        return content;
    }

    /**
     * Ignored while a read is outstanding, so the offset stack cannot change under a pending
     * response.
     */
    private void previousPage() {
        if (!reading && !previousOffsets.isEmpty()) {
            offset = previousOffsets.removeLast();
            page = null;
            load();
        }
    }

    /**
     * Pushes the current offset before moving forward, so previousPage() can come back to it.
     */
    private void nextPage() {
        if (!reading && page != null && page.nextOffset != null) {
            previousOffsets.addLast(offset);
            offset = page.nextOffset;
            page = null;
            load();
        }
    }

    void refresh() { if (active()) load(); }

    /** A localized money refresh must not replace the visible Deudas list with loading text. */
    void currencyChanged() { if (active() && page != null) render(); }

    /**
     * Any model change while the list is visible reloads the current page.
     */
    void modelChanged(JSONObject snapshot) {
        if (!active()) return;
        refresh();
    }

    /**
     * Requests the page at offset, coalescing overlapping calls into one follow-up request.
     * Collections and any open liquidation dialog are refreshed with each request.
     */
    private void load() {
        if (!active()) {
            return;
        }
        if (reading) {
            dirty = true;
            return;
        }
        reading = true;
        dirty = false;
        collections.refresh();
        if (liquidation != null) {
            liquidation.refresh();
        }
        // The requested offset and the ticket are captured, because either may change before the
        // callback runs.
        int request = offset;
        long callTicket = ticket;
        // Disables paging while the request is outstanding.
        buttons();
        api.clubNetworkDebts(actor, clubId, request, principalContext,
            (body, error) -> {
                if (callTicket != ticket) {
                    return;
                }
                reading = false;
                if (!active()) {
                    return;
                }
                if (error != null) {
                    // An authorisation failure revokes permission and closes the list. open() then
                    // does nothing until setAllowed() grants access again.
                    if (error.status == 401 || error.status == 403) {
                        allowed = false;
                        close();
                        return;
                    }
                    // An unreadable page is retried once before the failure is shown.
                    if (unreadableRefresh(error)) {
                        // The first time, setting dirty makes the block at the end issue one more
                        // load. The second time, the message appears only when no earlier page is
                        // on screen.
                        if (!retriedUnreadablePage) {
                            retriedUnreadablePage = true;
                            dirty = true;
                        } else if (page == null) {
                            status.setText("No se pudo consultar Deudas.");
                        }
                    } else {
                        // Other failures show a message: a fixed one for 404, otherwise the
                        // error's own message.
                        status.setText(error.status == 404
                            ? "El servidor todavía no ofrece este listado."
                            : error.getMessage());
                    }
                    buttons();
                } else {
                    retriedUnreadablePage = false;
                    try {
                        // read may throw on a malformed body. The catch below then keeps page and
                        // the rendered rows unchanged.
                        page = ClubNetworkDebtPage.read(body, request, clubId);
                        status.setText(page.debts.isEmpty() ? "No hay deudas registradas." : "");
                        render();
                    } catch (RuntimeException invalidPage) {
                        // A malformed response keeps the previously loaded page.
                        status.setText("No se pudo comprobar el listado. Conservamos la vista anterior.");
                        buttons();
                    }
                }
                // Runs the request that was deferred while this one was in flight.
                if (dirty) {
                    dirty = false;
                    load();
                }
            });
    }

    /** True for a status-0 failure whose diagnostic outcome is "receipt". */
    static boolean unreadableRefresh(NativeApi.ApiError error) {
        // Null-safe, so callers can pass the callback's error directly.
        return error != null && error.status == 0 && "receipt".equals(error.diagnosticOutcome);
    }

    private void render() {
        // The scroll position is kept only when re-rendering the same offset; a new page starts at
        // the top.
        if (!active() || page == null) return;
        int scrollY = scroll != null && displayedOffset == offset
            ? scroll.getScrollY() : 0;
        displayedOffset = offset;
        java.util.Set<String> seen = new java.util.HashSet<>();
        java.util.Set<String> collectionSeen = new java.util.HashSet<>();
        DateFormat dates = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
        java.util.List<java.util.List<ClubNetworkDebtPage.Entry>> ordered =
            new java.util.ArrayList<>(ClubNetworkDebtPage.grouped(page.debts));
        // Records the index at which each debtor's first player group appears. The sort then
        // places player groups first in that order, and every other group after them with
        // MAX_VALUE. The sort is stable, so for groups [P(u1), C, P(u2), P(u1)] the keys 0, MAX,
        // 1, 0 give P(u1), P(u1), P(u2), C.
        java.util.Map<String, Integer> players = new java.util.LinkedHashMap<>();
        for (java.util.List<ClubNetworkDebtPage.Entry> candidate : ordered) {
            ClubNetworkDebtPage.Entry lead = candidate.get(0);
            if ("player".equals(lead.category)) players.putIfAbsent(lead.debtorUserId, players.size());
        }
        ordered.sort(java.util.Comparator.comparingInt((java.util.List<ClubNetworkDebtPage.Entry> candidate) -> {
            ClubNetworkDebtPage.Entry lead = candidate.get(0);
            return "player".equals(lead.category)
                ? players.get(lead.debtorUserId)
                : Integer.MAX_VALUE;
        }));
        // placed counts list children in order. firstUser starts at 1 because index 0 of usersBox
        // holds playersHeading.
        boolean usersPlaced = false;
        boolean clubsPlaced = false;
        int placed = 0;
        int firstUser = 1;
        for (java.util.List<ClubNetworkDebtPage.Entry> group : ordered) {
            ClubNetworkDebtPage.Entry entry = group.get(0);
            boolean player = "player".equals(entry.category);
            // usersBox goes in before the first player group and clubsHeading before the first
            // other group, once each.
            if (player && !usersPlaced) {
                placeRow(list, usersBox, placed++);
                usersPlaced = true;
            } else if (!player && !clubsPlaced) {
                placeRow(list, clubsHeading, placed++);
                clubsPlaced = true;
            }
            String key = entry.groupKey();
            seen.add(key);
            LinearLayout row = rows.get(key);
            // New rows get a fixed child order: header, detail text, routing checkbox. Header
            // actions are details, settle, account slot. Later code reads these children by index.
            if (row == null) {
                row = column();
                row.setTag("club.network.debt." + key);
                row.setPadding(dp(5), dp(3), dp(5), dp(3));
                CompactHeader header = new CompactHeader();
                Button details = button("", () -> {
                    // Toggles the open state for this group and re-renders only; no request is
                    // made.
                    expanded.put(key, !Boolean.TRUE.equals(expanded.get(key)));
                    render();
                });
                details.setTag("club.network.debt.detail." + key);
                header.actions.addView(details, new ViewGroup.LayoutParams(dp(44), dp(44)));

                // A placeholder listener. The real one is installed on every render with the
                // current entry.
                Button settle = button("", () -> {});
                settle.setTag("club.network.debt.settle." + key);
                header.actions.addView(settle, new ViewGroup.LayoutParams(dp(44), dp(44)));
                header.actions.addView(new FrameLayout(activity),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(header);
                TextView detail = colors.text("", 13, colors.muted, false);
                detail.setPadding(dp(3), 0, dp(3), dp(5));
                row.addView(detail);
                row.addView(routingCheckbox(key));
                rows.put(key, row);
            }
            boolean open = Boolean.TRUE.equals(expanded.get(key));
            StringBuilder lines = new StringBuilder();
            boolean union = false;
            boolean settleable = false;
            for (ClubNetworkDebtPage.Entry candidate : group) {
                // union becomes true if any entry's kind is not "player", and settleable if any
                // entry can be settled. Detail lines are only built when the row is open.
                union |= !"player".equals(candidate.kind);
                settleable |= candidate.canSettle;
                if (!open) continue;
                if (lines.length() > 0) lines.append('\n');
                lines.append("player".equals(candidate.kind)
                    ? "Deuda con " + candidate.clubName : "Dueño deudor")
                    .append(" · ").append(ChipDisplay.amount(candidate.amount))
                    .append(" · ").append(dates.format(new Date(candidate.recordedAt)))
                    .append(candidate.creditorAnonymized
                        ? "\nRegistro histórico · Acreedor eliminado · "
                        : "\nPendiente del movimiento · ")
                    .append(ChipDisplay.amount(candidate.remaining));
            }
            CompactHeader title = (CompactHeader) row.getChildAt(0);
            String name = entry.summaryName(clubId.isEmpty());
            // A missing outstanding balance shows as a dash, and the spoken description says the
            // server does not supply it yet.
            String amount = entry.debtorKindOutstanding == null
                ? "—" : ChipDisplay.amount(entry.debtorKindOutstanding);
            String summary = name + " · " + amount;
            // Text is only replaced when it differs. The span starts after the name and the
            // three-character separator, so for "Ana · 50" it covers indexes 6 to 8, the amount.
            if (!summary.contentEquals(title.label.getText())) {
                SpannableString colored = new SpannableString(summary);
                colored.setSpan(
                    new ForegroundColorSpan(dark ? 0xFFFF8795 : 0xFFAE1839),
                    name.length() + 3, summary.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.label.setText(colored);
            }
            title.label.setContentDescription((union ? "Deuda del club " : "Deuda con el club ")
                + entry.clubName + ". " + entry.debtorUsername
                + (entry.debtorKindOutstanding == null
                    ? ". El servidor todavía no ofrece el saldo de este tipo de deuda."
                    : ". Deuda restante " + amount));
            Button details = (Button) title.actions.getChildAt(0);
            iconAction(details,
                (open ? "Ocultar detalle de " : "Ver detalle de ") + entry.debtorUsername,
                0, "");
            Button settle = (Button) title.actions.getChildAt(1);
            iconAction(settle,
                "Pagar deuda con fichas de " + entry.debtorUsername + " en " + entry.clubName,
                1, "");
            settle.setVisibility(settleable ? View.VISIBLE : View.GONE);
            // An effectively final copy, so the click listener can capture the flag.
            boolean finalUnion = union;
            // Checks visibility again at click time, closes any earlier liquidation dialog, and
            // ties the new one to this button staying shown.
            settle.setOnClickListener(view -> {
                if (!active() || settle.getVisibility() != View.VISIBLE) return;
                if (liquidation != null) liquidation.close();
                liquidation = new DebtLiquidationDialog(activity, dark, api, actor, entry.clubId,
                    entry.debtorUserId, entry.debtorUsername + " · " + entry.clubName,
                    () -> active() && settle.isShown(), this::refresh, principalContext,
                    finalUnion);
                liquidation.open();
            });
            FrameLayout accountSlot = (FrameLayout) title.actions.getChildAt(2);
            // The collections control is shown only once per club and debtor.
            boolean accountFirst = collectionSeen.add(entry.clubId + ":" + entry.debtorUserId);
            View accountRow = accountFirst ? collections.row(entry.clubId, entry.debtorUserId) : null;
            boolean accountVisible = accountRow != null;
            accountSlot.setVisibility(accountVisible ? View.VISIBLE : View.GONE);
            if (!accountVisible) accountSlot.removeAllViews();
            else {
                // A view can have only one parent, so the shared row is detached from any earlier
                // slot before it is added here.
                if (accountRow.getParent() != accountSlot) {
                    if (accountRow.getParent() instanceof ViewGroup)
                        ((ViewGroup) accountRow.getParent()).removeView(accountRow);
                    accountSlot.removeAllViews();
                    accountSlot.addView(accountRow);
                }
                // Expects the panel row to hold a source TextView at index 0 and an action Button
                // at index 1. The source text is hidden and moved into the button's description
                // and label.
                LinearLayout account = (LinearLayout) accountRow;
                TextView source = (TextView) account.getChildAt(0);
                source.setVisibility(View.GONE);
                Button action = (Button) account.getChildAt(1);
                String accountAction = action.getText().toString();
                // Only these two labels are remembered. Any other text falls back to the last
                // remembered label, or to "Pasar abonos".
                if ("Pasar abonos".equals(accountAction)
                    || "Confirmar el mismo cobro".equals(accountAction)) {
                    collectionLabels.put(key, accountAction);
                }
                accountAction = collectionLabels.containsKey(key)
                    ? collectionLabels.get(key) : "Pasar abonos";
                String sourceText = source.getText().toString();
                // For example, "Abonos disponibles · 120" leaves "120" as the button text. Text
                // without that prefix is used whole.
                String amountOnly = sourceText.startsWith("Abonos disponibles · ")
                    ? sourceText.substring("Abonos disponibles · ".length()) : sourceText;
                iconAction(action, accountAction + " de " + entry.debtorUsername
                    + " en " + entry.clubName
                    + ". Abonos totales de la persona, de sus deudas de jugador y de club. "
                    + sourceText, 2, amountOnly);
                account.setVisibility(View.VISIBLE);
            }
            TextView detail = (TextView) row.getChildAt(1);
            detail.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open && !lines.toString().contentEquals(detail.getText()))
                detail.setText(lines);
            renderRouting((CheckBox) row.getChildAt(2), entry, group);
            // Player rows go into usersBox after its heading; other rows go into list after the
            // headings placed so far.
            if (player) placeRow(usersBox, row, firstUser++);
            else placeRow(list, row, placed++);
        }
        // Headings whose category is absent from this page are taken out of the list.
        if (!usersPlaced) list.removeView(usersBox);
        if (!clubsPlaced) list.removeView(clubsHeading);
        // Iterates over a copy of the keys, because stale entries are removed from rows inside the
        // loop.
        for (String stale : new ArrayList<>(rows.keySet())) {
            if (!seen.contains(stale)) {
                View view = rows.remove(stale);
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        // For example, offset 20 with 10 debts reads "21–30 movimientos".
        pageLabel.setText(page.debts.isEmpty() ? "" :
            (offset + 1) + "–" + (offset + page.debts.size()) + " movimientos");
        buttons();
        // The scroll is restored after layout. The ticket and ScrollView checks skip it if the
        // list was reset or rebuilt in between.
        long renderTicket = ticket;
        if (scroll != null) {
            final ScrollView restore = scroll;
            restore.post(() -> {
                if (active() && renderTicket == ticket && restore == scroll) {
                    restore.scrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * Created hidden. renderRouting() shows it only when the group has one consistent routing and
     * a saver exists.
     */
    private CheckBox routingCheckbox(String groupKey) {
        CheckBox box = new CheckBox(activity);
        box.setTag("club.network.debt.daily-earnings." + groupKey);
        box.setText("Usar ganancia del día para deuda");
        box.setTextColor(colors.ink);
        box.setTextSize(12);
        box.setMinHeight(dp(44));
        box.setButtonTintList(new ColorStateList(new int[][] {
            new int[] { android.R.attr.state_checked }, new int[] {}},
            new int[] { colors.accent, colors.muted }));
        box.setVisibility(View.GONE);
        return box;
    }

    private void renderRouting(CheckBox box, ClubNetworkDebtPage.Entry first,
                               java.util.List<ClubNetworkDebtPage.Entry> group) {
        String key = first.groupKey();
        DailyEarningsRouting routing = routingFor(group);
        if (routing == null || routingSaver == null) {
            // Hidden without a saver or when the grouped entries disagree on their routing.
            box.setVisibility(View.GONE);
            box.setOnClickListener(null);
            return;
        }
        // An acknowledged routing is kept while it is newer than the page data. With confirmed v5
        // and page v4, v5 is shown; once the page reaches v5, the page value replaces it.
        DailyEarningsRouting confirmed = confirmedRouting.get(key);
        if (confirmed == null || confirmed.version <= routing.version) {
            confirmedRouting.remove(key);
            confirmed = routing;
        }
        boolean saving = pendingRouting.containsKey(key);
        box.setVisibility(View.VISIBLE);
        // Disabled while a save for this group is pending.
        box.setEnabled(!saving);
        box.setChecked(confirmed.applyToDebt);
        box.setContentDescription("Usar ganancia del día para deuda de "
            + first.summaryName(true) + (saving ? ". Guardando." : ""));
        DailyEarningsRouting shown = confirmed;
        box.setOnClickListener(view -> {
            // A click toggles a CheckBox itself, so the shown state is put back first. The box
            // only changes once a save is acknowledged and rendered.
            box.setChecked(shown.applyToDebt);
            if (!active() || pendingRouting.containsKey(key)) return;
            saveRouting(first, shown);
        });
    }

    /**
     * Entries without routing are skipped. The result is null when none has routing or when two
     * differ, which hides the checkbox.
     */
    private static DailyEarningsRouting routingFor(
        java.util.List<ClubNetworkDebtPage.Entry> group) {
        DailyEarningsRouting result = null;
        for (ClubNetworkDebtPage.Entry member : group) {
            DailyEarningsRouting routing = member.dailyEarningsRouting;
            if (routing == null) continue;
            if (result != null && !result.same(routing)) return null;
            result = routing;
        }
        return result;
    }

    private void saveRouting(ClubNetworkDebtPage.Entry first,
                             DailyEarningsRouting base) {
        String key = first.groupKey();
        // Each change gets a fresh UUID, and the request is built from the routing currently
        // shown.
        JSONObject request = base.change(UUID.randomUUID().toString(), first.clubId,
            first.debtorUserId, first.category);
        pendingRouting.put(key, request);
        // Re-rendering right away disables the checkbox and adds "Guardando." to its description.
        render();
        routingSaver.save(actor, request, (body, error) -> {
            // A callback for a request that is no longer pending, because it was replaced or
            // cleared by close(), is ignored.
            if (pendingRouting.get(key) != request) return;
            pendingRouting.remove(key);
            if (!active()) return;
            // On an error or an unacknowledged body, nothing is confirmed. The row re-renders from
            // page data, and the page is reloaded either way.
            DailyEarningsRouting acknowledged = error == null
                ? DailyEarningsRouting.acknowledged(request, body)
                : null;
            if (acknowledged != null) confirmedRouting.put(key, acknowledged);
            render();
            refresh();
        });
    }

    /**
     * Adds a detached view at the desired index, or moves it if it sits elsewhere in the same
     * parent, so stable rows are not re-added.
     */
    private void placeRow(LinearLayout parent, View row, int desired) {
        if (row.getParent() == null) parent.addView(row, desired);
        else if (parent.indexOfChild(row) != desired) {
            parent.removeView(row);
            parent.addView(row, desired);
        }
    }

    private void buttons() {
        // Does nothing until buildContent() has created the paging buttons.
        if (previous == null) return;
        previous.setEnabled(!reading && !previousOffsets.isEmpty());
        next.setEnabled(!reading && page != null && page.nextOffset != null);
    }

    /**
     * Dialog is cleared before dismiss() so the dismiss listener sees a different dialog and
     * returns. Rows and views are emptied, so the next render rebuilds them.
     */
    void close() {
        inlineAttached = false;
        ticket++;
        reading = false;
        dirty = false;
        AlertDialog visible = dialog;
        if (visible != null) {
            dialog = null;
            visible.dismiss();
        }
        page = null;
        rows.clear();
        pendingRouting.clear();
        confirmedRouting.clear();
        collections.detach();
        if (liquidation != null) liquidation.close();
        liquidation = null;
        if (usersBox != null) usersBox.removeAllViews();
        if (list != null) list.removeAllViews();
    }

    private LinearLayout column() { LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL); return out; }
    /**
     * Every button built here has a 44dp minimum height and runs the given action on each click.
     */
    private Button button(String label, Runnable action) {
        Button out = new RaisedButton(activity); out.setText(label); out.setTextColor(colors.ink);
        out.setAllCaps(false); out.setMinHeight(dp(44)); out.setPadding(dp(8), dp(5), dp(8), dp(5));
        out.setOnClickListener(ignored -> action.run()); return out;
    }

    /**
     * kind chooses the icon: 0 for details, 1 for settle, 2 for collections. An empty amount gives
     * an icon-only button with no padding between icon and text. Alpha follows the enabled state
     * at the time of the call.
     */
    private void iconAction(Button action, String description, int kind, String amount) {
        ActionIcon icon = new ActionIcon(kind);
        icon.setBounds(0, 0, dp(21), dp(21));
        action.setText(amount);
        action.setTextSize(12);
        action.setAlpha(action.isEnabled() ? 1f : 0.45f);
        action.setContentDescription(description);
        action.setTooltipText(description);
        action.setCompoundDrawables(icon, null, null, null);
        action.setCompoundDrawablePadding(amount.isEmpty() ? 0 : dp(3));
        action.setMinWidth(dp(44));
        action.setMinimumWidth(dp(44));
        action.setMinHeight(dp(44));
        action.setMinimumHeight(dp(44));
        action.setPadding(dp(6), dp(4), dp(6), dp(4));
        action.setBackground(colors.tile(false, false));
    }

    /**
     * Converts dp to pixels with the current display density, rounded to the nearest pixel.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Puts the label and the action strip side by side, and stacks them vertically when the
     * label's natural width plus the actions exceeds the available width.
     */
    private final class CompactHeader extends LinearLayout {
        final TextView label;
        final ActionStrip actions;
        private int layoutMode = -1;
        CompactHeader() {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
            label = colors.text("", 14, colors.ink, false);
            label.setPadding(dp(3), 0, dp(5), 0);
            actions = new ActionStrip();
            addView(label);
            addView(actions);
        }
        @Override protected void onMeasure(int width, int height) {
            // Measures the actions unconstrained to get their natural width. For example, with
            // 300px available, a 220px label and 100px of actions give a stacked layout.
            actions.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int needed = (int) Math.ceil(Layout.getDesiredWidth(label.getText(),
                    label.getPaint()))
                + label.getPaddingLeft() + label.getPaddingRight()
                + actions.getMeasuredWidth();
            int available = MeasureSpec.getSize(width) - getPaddingLeft() - getPaddingRight();
            boolean stacked = MeasureSpec.getMode(width) != MeasureSpec.UNSPECIFIED
                && needed > available;
            // Layout params are replaced only when the mode changes, so repeated measure passes do
            // not keep resetting them.
            if (layoutMode != (stacked ? VERTICAL : HORIZONTAL)) {
                layoutMode = stacked ? VERTICAL : HORIZONTAL;
                setOrientation(layoutMode);
                label.setLayoutParams(new LayoutParams(
                    stacked ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, stacked ? 0 : 1));
                actions.setLayoutParams(new LayoutParams(
                    stacked ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            super.onMeasure(width, height);
        }
    }

    /** Lays out the row actions in reading order, wrapping to a new line when they don't fit. */
    private final class ActionStrip extends ViewGroup {
        ActionStrip() { super(activity); }
        @Override protected void onMeasure(int width, int height) {
            // An unspecified width uses a very large limit, so everything stays on one line.
            int limit = MeasureSpec.getMode(width) == MeasureSpec.UNSPECIFIED
                ? 1 << 20 : MeasureSpec.getSize(width);
            int line = 0;
            int row = 0;
            int top = 0;
            int tallest = 0;
            int gap = dp(3);
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                LayoutParams params = child.getLayoutParams();
                child.measure(
                    MeasureSpec.makeMeasureSpec(params.width >= 0 ? params.width : limit,
                        params.width >= 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(params.height >= 0 ? params.height : 0,
                        params.height >= 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
                int extra = line == 0 ? 0 : gap;
                // Wraps only when the line already holds a child, so an oversized child still gets
                // a line of its own. With a 100px limit, a 3px gap and three 44px children, the
                // first line is 91px and the third wraps, giving a 91 by 91 result.
                if (line > 0 && line + extra + child.getMeasuredWidth() > limit) {
                    row = Math.max(row, line);
                    top += tallest + gap;
                    line = 0;
                    tallest = 0;
                    extra = 0;
                }
                line += extra + child.getMeasuredWidth();
                tallest = Math.max(tallest, child.getMeasuredHeight());
            }
            setMeasuredDimension(resolveSize(Math.max(row, line), width),
                resolveSize(top + tallest, height));
        }
        @Override protected void onLayout(boolean changed, int left, int top,
                                          int right, int bottom) {
            // Repeats the measuring pass's wrapping rule with the final width. In right-to-left
            // layouts each position is mirrored from the right edge.
            int limit = right - left;
            boolean rightToLeft =
                getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int x = 0;
            int y = 0;
            int line = 0;
            int gap = dp(3);
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                int extra = x == 0 ? 0 : gap;
                if (x > 0 && x + extra + child.getMeasuredWidth() > limit) {
                    y += line + dp(3);
                    x = 0;
                    line = 0;
                    extra = 0;
                }
                int start = x + extra;
                if (rightToLeft) {
                    int end = limit - start;
                    int begin = end - child.getMeasuredWidth();
                    child.layout(begin, y, end, y + child.getMeasuredHeight());
                } else {
                    child.layout(start, y, start + child.getMeasuredWidth(),
                        y + child.getMeasuredHeight());
                }
                x = start + child.getMeasuredWidth();
                line = Math.max(line, child.getMeasuredHeight());
            }
        }
    }

    /** Vector icons for the detail, settle and collections actions. */
    private final class ActionIcon extends Drawable {
        /**
         * Draws on a 24-unit grid scaled to the bounds. Kind 0 uses the ink colour and the other
         * kinds use the accent colour.
         */
        private final int kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ActionIcon(int kind) { this.kind = kind; }
        @Override public void draw(Canvas canvas) {
            int state = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(kind == 0 ? colors.ink : colors.accent);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (kind == 0) {
                canvas.drawCircle(12f, 12f, 8.5f, paint);
                canvas.drawLine(12f, 11f, 12f, 17f, paint);
                canvas.drawCircle(12f, 7.5f, .5f, paint);
            } else {
                canvas.drawCircle(9f, 10f, 6.5f, paint);
                canvas.drawLine(9f, 6.5f, 9f, 13.5f, paint);
                canvas.drawLine(7f, 8f, 11f, 8f, paint);
                canvas.drawLine(7f, 12f, 11f, 12f, paint);
                Path contract = new Path();
                // Kinds 1 and 2 share the coin outline and differ only in the mark drawn beside
                // it.
                if (kind == 1) {
                    contract.moveTo(12f, 17f); contract.lineTo(15f, 20f); contract.lineTo(21f, 13f);
                } else {
                    contract.moveTo(14f, 18f); contract.lineTo(22f, 18f);
                    contract.moveTo(18f, 14f); contract.lineTo(22f, 18f); contract.lineTo(18f, 22f);
                }
                canvas.drawPath(contract, paint);
            }
            canvas.restoreToCount(state);
        }
        /**
         * Alpha and colour filters apply to the single paint used for every stroke.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
