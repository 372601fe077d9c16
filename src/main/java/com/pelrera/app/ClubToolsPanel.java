/*
 * Builds and drives the club tools screens inside a single full-screen Dialog: administration,
 * career, hand history, members and member detail, admissions, the chip counter with its amount
 * keypad, chip requests, reports and tournaments. Each screen is rebuilt from scratch by screen(),
 * which bumps generation and clears liveReads so that late network results from the previous
 * screen are dropped. Reads are registered with observe() or observeSection() and repaint only
 * when their payload changes. invalidate(), invalidateFinancial() and invalidateEarningsScope()
 * re-run or reset those reads from outside. Writes go through send(), which calls NativeApi.mutate
 * and then runs a continuation that usually reopens a screen. The host must call clubAccess,
 * principalCounter, earningsContext and the other setters before opening screens that read those
 * values.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubToolsPanel {
    /**
     * Query suffix for report reads that cover the whole history: from 0 up to a fixed upper
     * bound. Because liveReads is keyed by the full path, every screen built on this suffix
     * registers under the same key for the report section.
     */
    private static final String ALL_HISTORY = "&from=0&to=253402300799999";
    private final Activity activity;
    private final NativeApi api;
    private final String actor, clubId, role;
    /**
     * organizer is derived from the role in the constructor (owner or admin only), while manager
     * is passed in by the caller. Many checks below also accept role "gestor" explicitly because
     * gestor is not an organizer.
     */
    private final boolean manager, organizer;
    /**
     * current is polled before painting any network result and before most user actions; once it
     * returns false, callbacks return without touching views. tournamentsEnabled is re-read at
     * each use instead of being cached, so toggling it takes effect on the next screen or action.
     */
    private final BooleanSupplier current, tournamentsEnabled;
    private final Consumer<String> openRoom, openHistory;
    private final Consumer<JSONObject> exportReport;
    private final ClubLobbyTheme theme;
    /**
     * Colours are resolved once from the theme at construction. RED is the only one chosen here
     * from the dark flag instead of from the theme.
     */
    private final int BLACK, CARD, GREEN, INK, MUTED, RED;
    /**
     * The one dialog every screen draws into; null means the panel is closed. screen() reuses it
     * and only swaps its content view.
     */
    private Dialog dialog;
    /**
     * root is the dialog content and rows is the scrolling column each screen fills. Both are
     * replaced on every screen() call, so helpers that add to rows always target the newest
     * screen.
     */
    private LinearLayout root, rows;
    private ClubSectionSurface section;
    /**
     * Search text and role filter of the member list survive between openMembers() calls;
     * members() resets them to the defaults.
     */
    private String memberQuery = "", memberRoleFilter = "player";
    /**
     * members holds the last roster read (either the members or the counter-members section) and
     * exchanges the last exchange list. chooseMemberParent reads whichever roster was stored last.
     */
    private JSONArray members = new JSONArray(), exchanges = new JSONArray();
    private CounterOperationDialog counterOperation;
    /**
     * Counter targets keyed by userId in tap order. The click handler keeps it at 20 entries at
     * most and never lets the actor sit in it next to other members.
     */
    private final LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();
    private String exchangeQuery = "", exchangeRole = "player";
    /**
     * available is -1 while unknown or out of scope. The two dates come from clubAccess, and 0
     * hides the date line in administration().
     */
    private long available = -1, clubCreatedAt, memberJoinedAt;
    private JSONObject lifecycle, supervisor, clubIdentity, prefillMember;
    private Runnable returnToGroups;
    private Runnable openPrincipalCounter;
    /**
     * Context suppliers default to false so that a panel whose host never bound them behaves as if
     * outside that context.
     */
    private BooleanSupplier principalCounterContext = () -> false;
    private boolean canPreviewDebtExchange, canQuoteExchangeFunds;
    private BooleanSupplier unionHistoryAccess = () -> false;
    private PrincipalDebtsPanel principalDebts;
    private AgentWalletPanel walletPanel;
    private CounterMovementHistory counterHistory;
    private boolean unlimitedTransfer, autoReject,
            collectionCapability, collectionAccess, exchangeSortByNet;
    /**
     * Index into the orders array of showMembers; 0 to 5 pick fee, net or hands in pairs, and 6 is
     * by name.
     */
    private int memberOrder;
    private AlertDialog dissolutionDialog;
    private ClubLogoEditor logoEditor;
    private Runnable refreshLogo, openUnionRequests, clearEarningsPresentation;
    /**
     * The variant shown on the administration card; it starts at the first entry of
     * GameVariant.displayOrder() and survives between visits.
     */
    private GameVariant administrationVariant = GameVariant.displayOrder()[0];
    /**
     * Live reads keyed by request path. Insertion order is kept so invalidate() refreshes in
     * registration order. Registering the same path again replaces the entry, and the older
     * LiveRead's pending response is ignored because refresh() checks liveReads.get(path) against
     * its own object.
     */
    private final Map<String, LiveRead> liveReads = new LinkedHashMap<>();
    /**
     * Incremented by every screen() and close() and by dismissal of the dialog. Async callbacks
     * capture it and drop their result when it has moved on.
     */
    private int generation;
    /**
     * Bumped by invalidateEarningsScope(). Financial reads and earnings-dependent actions compare
     * it with the value they captured.
     */
    private long earningsScopeRevision;
    private BooleanSupplier earningsContext = () -> false;
    private BooleanSupplier principalEarningsContext = () -> false;

    /**
     * Primary constructor. It keeps the callbacks without invoking them and derives the colours
     * from a ClubLobbyTheme built with the dark flag.
     */
    ClubToolsPanel(Activity a, NativeApi n, String actor, String club, String role, boolean manager,
                   BooleanSupplier current, BooleanSupplier tournaments, Consumer<String> room,
                   Consumer<String> history, Consumer<JSONObject> export, boolean dark) {
        activity = a; api = n; this.actor = actor; clubId = club; this.role = role; this.manager = manager;
        // Only "owner" and "admin" count as organizer; "gestor" reaches the same screens through
        // separate role checks.
        organizer = role.equals("owner") || role.equals("admin"); this.current = current;
        tournamentsEnabled = tournaments;
        openRoom = room; openHistory = history; exportReport = export;
        theme = new ClubLobbyTheme(a, dark);
        BLACK = theme.tint; CARD = theme.card; GREEN = theme.palette.blueTile; INK = theme.ink;
        MUTED = theme.muted; RED = dark ? 0xFF713B47 : 0xFFF1D4DB;
    }

    /**
     * Stores the club and membership dates and the lifecycle object that administration() uses for
     * the leave and dissolve buttons. afterLeave runs after a successful leave or close. This has
     * to be called before administration() for those buttons to appear.
     */
    void clubAccess(JSONObject access, Runnable afterLeave) {
        clubCreatedAt = access.optLong("clubCreatedAt");
        memberJoinedAt = access.optLong("memberJoinedAt");
        lifecycle = access.optJSONObject("lifecycle"); returnToGroups = afterLeave;
        bindCounterExchangeAccess(access);
    }

    /**
     * Both flags stay false unless the access object names this club. Boolean.TRUE.equals requires
     * a real JSON boolean true; a string "true" does not count. canQuoteExchangeFunds is also true
     * whenever debt previews are allowed. For example, {clubId: this club, canPreviewDebtExchange:
     * true} enables both flags.
     */
    private void bindCounterExchangeAccess(JSONObject access) {
        boolean club = clubId.equals(access.optString("clubId"));
        canPreviewDebtExchange = club && Boolean.TRUE.equals(access.opt("canPreviewDebtExchange"));
        canQuoteExchangeFunds = club && (canPreviewDebtExchange
                || Boolean.TRUE.equals(access.opt("canQuoteExchangeFunds")));
    }
    /**
     * Non-owners keep openUnionRequests null, so administration() shows no union requests button
     * for them.
     */
    void unionRequests(Runnable open) { if ("owner".equals(role)) openUnionRequests = open; }
    void earningsContext(BooleanSupplier v) { earningsContext = v; }
    void principalEarningsContext(BooleanSupplier v) {
        // A null supplier is replaced with one returning false, so later calls never need a null
        // check.
        principalEarningsContext = v == null ? () -> false : v;
    }
    void unionHistoryAccess(BooleanSupplier value) { unionHistoryAccess = value; }

    /**
     * Stores the supplier that decides whether the actor acts as a principal counter, which
     * controls the Deudas tab and the recharge button, along with the runnable that opens that
     * counter.
     */
    void principalCounter(BooleanSupplier context, Runnable open) {
        principalCounterContext = context == null ? () -> false : context;
        openPrincipalCounter = open;
    }

    /**
     * Convenience constructor that reads the dark-mode flag from the "appearance" preferences,
     * defaulting to light.
     */
    ClubToolsPanel(Activity a, NativeApi n, String actor, String club, String role, boolean manager,
                   BooleanSupplier current, BooleanSupplier tournaments, Consumer<String> room,
                   Consumer<String> history, Consumer<JSONObject> export) {
        this(a, n, actor, club, role, manager, current, tournaments, room, history, export,
                a.getSharedPreferences("appearance", Activity.MODE_PRIVATE).getBoolean("darkHome", false));
    }

    /**
     * Teardown order matters. Overlays, the dissolution prompt and the logo editor are closed
     * first. dialog is then set to null before dismiss(), so the dismiss listener's dialog ==
     * ignored test fails and does not repeat the cleanup. The generation bump makes every
     * in-flight callback drop its result.
     */
    void close() { closeDebtOverlays();
        if (dissolutionDialog != null) dissolutionDialog.dismiss();
        if (logoEditor != null) { logoEditor.close(); logoEditor = null; }
        Dialog previous = dialog; dialog = null; generation++; liveReads.clear(); clearEarningsPresentation = null;
        if (previous != null) previous.dismiss();
    }
    /**
     * Logo data is kept only for organizers and only when it describes this club. Its publicId is
     * also what the dissolve flow requires.
     */
    void clubLogo(JSONObject club, Runnable updated) {
        if (!organizer || club == null || !clubId.equals(club.optString("id"))) return;
        clubIdentity = club; refreshLogo = updated;
    }
    /**
     * Returns false when no logo editor exists, so the host can pass the result on to other
     * handlers.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        return logoEditor != null && logoEditor.onActivityResult(request, result, data);
    }
    /**
     * The editor is created once and reused. Its liveness supplier reads the dialog field each
     * time it is asked, so it reports false after close() or after a dismissal. The local variable
     * current shadows the field inside the lambda, which is why the field is reached through
     * this.current.
     */
    private void editLogo() {
        if (organizer && clubIdentity != null && current.getAsBoolean()) {
            if (logoEditor == null) logoEditor = new ClubLogoEditor(activity, api, actor, () -> {
                Dialog current = dialog;
                return current != null && current.isShowing() && this.current.getAsBoolean();
            }, refreshLogo);
            logoEditor.open(clubIdentity);
        }
    }
    /**
     * Rebuilds the whole administration screen. Choosing a variant tab stores it and calls
     * administration() again, which creates a fresh screen and fresh reads.
     */
    void administration() {
        // club selects the club-wide view for owner, admin and gestor; every other role sees
        // figures for their own membership.
        boolean club = organizer || role.equals("gestor");
        screen(club ? "Administración del club"
                : role.equals("player") ? "Detalles del miembro" : role.equals("sa") ? "Súper agente" : "Agente Administrador", null);
        long joined = club ? clubCreatedAt : memberJoinedAt;
        if (joined > 0) rows.addView(text((club ? "Fecha de creación del club" : "Fecha de unión al club")
                + "    " + DateFormat.format("yyyy-MM-dd", joined), 12, MUTED));
        GameVariant[] variants = GameVariant.displayOrder();
        String[] labels = new String[variants.length];
        for (int i = 0; i < variants.length; i++) labels[i] = variants[i].label;
        // Tab labels are mapped back to variants by comparing labels, so two variants with the
        // same label would resolve to the last one in display order.
        tabs(labels, administrationVariant.label, selected -> {
            for (GameVariant variant : variants) if (variant.label.equals(selected)) administrationVariant = variant;
            administration();
        });
        // Empty card that the report read below fills in; clearEarningsPresentation empties it
        // again when the earnings scope changes.
        LinearLayout card = column(); card.setBackground(surface(CARD));
        card.setPadding(dp(13), dp(12), dp(13), dp(12)); rows.addView(card);
        addRow(rows, button("Historial de manos", CARD, this::handHistory));
        addRow(rows, button("Datos de la partida", CARD, this::reports));
        addRow(rows, button("Historial de suscripciones", CARD, this::subscriptionHistory));
        addRow(rows, button("Carrera", CARD, this::career));
        if (club && tournamentsEnabled.getAsBoolean()) addRow(rows, button("Torneos", CARD, this::tournaments));
        if (openUnionRequests != null) addRow(rows, button("Solicitudes de fichas a la Unión", CARD, () -> {
            if (!current.getAsBoolean()) return;
            close();
            openUnionRequests.run();
        }));
        if (clubIdentity != null) addRow(rows, button("Cambiar logo", CARD, this::editLogo));
        // Leave needs canLeave, a positive membershipVersion and a non-empty membershipId. Close
        // needs canClose and a positive clubVersion. The close button also needs a six-digit
        // publicId, checked in lifecycleAction.
        if (lifecycle != null) {
            if (lifecycle.optBoolean("canLeave") && lifecycle.optLong("membershipVersion") > 0
                    && !lifecycle.optString("membershipId", "").isEmpty()) lifecycleAction(false);
            if (lifecycle.optBoolean("canClose") && lifecycle.optLong("clubVersion") > 0) lifecycleAction(true);
        }
        Runnable clear = () -> card.removeAllViews();
        clearEarningsPresentation = clear;
        // Club roles count every table of the selected variant and its table-level hands. When the
        // report is in union financial scope and the table carries a signed net, that table net is
        // added and the player loop is skipped. Otherwise only the actor's own player net is
        // added. Non-club roles count only the tables where the actor appears, using the actor's
        // hands. Example: two Hold'em tables with 100 and 60 hands, actor on the second with 25
        // hands: club shows Mesas 2, Manos 160; a player shows Mesas 1, Manos 25.
        observeSection("report", ALL_HISTORY, snapshot -> {
            JSONObject report = scopedReport(snapshot);
            boolean financialScope = unionFinancialScope(snapshot);
            long tables = 0, hands = 0, net = 0; boolean hasNet = false;
            for (JSONObject table : objects(report.optJSONArray("tables"))) {
                if (GameVariant.of(table.optString("variant")) != administrationVariant) continue;
                if (club) { tables++; hands += table.optLong("hands"); }
                // The continue skips the actor's own player entry, so a table net and a player net
                // are never added for the same table.
                if (club && financialScope && signedResult(table.opt("net"))) {
                    net += table.optLong("net"); hasNet = true; continue;
                }
                for (JSONObject player : objects(table.optJSONArray("players"))) {
                    if (!actor.equals(player.optString("id"))) continue;
                    if (!club) { tables++; hands += player.optLong("hands"); }
                    if (signedResult(player.opt("net"))) { net += player.optLong("net"); hasNet = true; }
                }
            }
            card.removeAllViews(); card.addView(text(administrationVariant.label, 15, theme.accent));
            card.addView(text("Mesas   " + tables + "     ·     Manos   " + hands
                    + (hasNet ? "\nGanancias y pérdidas   " + ChipDisplay.format(net) : ""), 14, INK));
        });
    }
    /**
     * Builds one card per variant, summing the actor's appearances across that variant's tables.
     * hasWins starts true and is ANDed with player.has("wins"), so one appearance without the
     * field hides the wins line. A variant with no appearances keeps hasWins true and shows zero
     * wins.
     */
    private void career() {
        screen("Carrera", this::administration);
        rows.addView(text("Tus estadísticas en este club", 13, MUTED));
        LinearLayout cards = column(); rows.addView(cards);
        // When the earnings scope changes, all cards are removed until the next report repaints
        // them.
        clearEarningsPresentation = cards::removeAllViews;
        observeSection("report", ALL_HISTORY, snapshot -> {
            JSONObject report = scopedReport(snapshot);
            cards.removeAllViews();
            for (GameVariant variant : GameVariant.displayOrder()) {
                long tables = 0, hands = 0, wins = 0, net = 0; boolean hasWins = true, hasNet = false;
                for (JSONObject table : objects(report.optJSONArray("tables"))) {
                    if (GameVariant.of(table.optString("variant")) != variant) continue;
                    for (JSONObject player : objects(table.optJSONArray("players")))
                        if (actor.equals(player.optString("id"))) {
                            tables++; hands += player.optLong("hands");
                            if (signedResult(player.opt("net"))) { net += player.optLong("net"); hasNet = true; }
                            hasWins &= player.has("wins"); wins += player.optLong("wins");
                        }
                }
                LinearLayout card = column(); card.setBackground(surface(CARD));
                card.setPadding(dp(12), dp(10), dp(12), dp(10));
                card.addView(text(variant.label, 16, INK));
                card.addView(text("Mesas " + number(tables) + "   ·   Manos " + number(hands), 13, MUTED));
                if (hasWins) card.addView(text("Manos ganadas " + number(wins), 13, MUTED));
                if (hasNet) card.addView(text("Ganancias y pérdidas " + ChipDisplay.format(net), 13, INK));
                addRow(cards, card);
            }
        });
    }
    /**
     * Lists subscriptions in which the actor is the issuer or the user. A null history array shows
     * the unavailable text and an empty one shows the no-subscriptions text. The counterpart name
     * falls back to a generic label when it is missing or JSON null.
     */
    private void subscriptionHistory() {
        screen("Historial de suscripciones", this::administration);
        TextView status = text("Consultando tus suscripciones…", 13, MUTED); rows.addView(status);
        LinearLayout list = column(); rows.addView(list);
        observeSection("programs", "", data -> {
            JSONArray history = data.optJSONArray("subscriptionHistory");
            list.removeAllViews();
            status.setText(history == null ? "El historial aún no está disponible." : history.length() == 0
                    ? "Aún no tienes suscripciones en este club." : "Hasta 50 suscripciones recientes");
            for (JSONObject item : objects(history)) {
                boolean sent = actor.equals(item.optString("issuerId"));
                if (!sent && !actor.equals(item.optString("userId"))) continue;
                // isNull is true both for an absent key and for an explicit null, so either case
                // shows "Miembro del club".
                String other = item.isNull(sent ? "recipientName" : "issuerName") ? "Miembro del club"
                        : item.optString(sent ? "recipientName" : "issuerName");
                String issued = sent ? "Concedida a " + other : "Recibida de " + other;
                long granted = item.optLong("grantedAt");
                LinearLayout card = column(); card.setBackground(surface(CARD));
                card.setPadding(dp(12), dp(8), dp(12), dp(8));
                card.addView(text(issued, 14, INK));
                // The grant time prefix appears only for a positive grantedAt; the expiry is
                // printed whatever its value.
                card.addView(text((granted > 0 ? dateTime(granted) + " · " : "")
                        + "Vencimiento " + dateTime(item.optLong("expiresAt")), 12, MUTED));
                addRow(list, card);
            }
        });
    }
    /**
     * Builds the leave or dissolve action. The body carries the version read from lifecycle as
     * expectedVersion. Leaving confirms in one dialog and then closes the panel and runs
     * returnToGroups. Dissolving needs the club's six-digit publicId, which is only known after
     * clubLogo(), and otherwise adds no button.
     */
    private void lifecycleAction(boolean close) {
        String label = close ? "Disolver club" : "Salir del club", path = close
                ? "/api/union/clubs/close" : "/api/union/members/leave";
        long expected = lifecycle.optLong(close ? "clubVersion" : "membershipVersion");
        JSONObject body = close ? json("clubId", clubId, "expectedVersion", expected)
                : json("clubId", clubId, "membershipId", lifecycle.optString("membershipId"),
                "expectedVersion", expected);
        if (close) {
            String identifier = clubIdentity == null ? "" : clubIdentity.optString("publicId");
            if (!identifier.matches("[0-9]{6}")) return;
            // Hidden status line that shows dissolution errors inline under the button.
            TextView status = text("", 13, RED); status.setVisibility(View.GONE);
            addRow(rows, button(label, RED, () -> confirmDissolution(
                    identifier, expected, body, status)));
            addRow(rows, status);
            return;
        }
        // send() treats the leave path as leaving, so its continuation runs on success even when
        // the panel has already closed.
        addRow(rows, button(label, RED, () -> NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                .setTitle(label).setMessage("Perderás el acceso a las herramientas de este club.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Confirmar", (whole, part)
                        -> send(path, body, () -> { close(); returnToGroups.run(); })).create())));
    }

    /**
     * At most one dissolution prompt exists at a time. The positive button stays disabled until
     * the typed text equals the identifier. On confirm it checks again that current still holds,
     * that lifecycle still has the expected clubVersion (clubAccess may have replaced it) and that
     * the text still matches.
     */
    private void confirmDissolution(String identifier, long expected, JSONObject body, TextView status) {
        if (!current.getAsBoolean() || dissolutionDialog != null) return;
        LinearLayout layout = column(); layout.setPadding(dp(20), dp(8), dp(20), dp(8));
        layout.addView(text(clubIdentity.optString("name") + " · ID " + identifier, 16, INK));
        layout.addView(text("El club dejará de estar disponible para sus miembros. Escribe su ID para confirmar.",
                14, MUTED));
        EditText confirm = search("ID del club", ""); confirm.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirm.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        layout.addView(confirm);
        AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Disolver club").setView(layout)
                .setNegativeButton("Cancelar", null).setPositiveButton("Disolver", (whole, part) -> {
                    if (!current.getAsBoolean() || lifecycle.optLong("clubVersion") != expected
                            || !identifier.equals(confirm.getText().toString())) return;
                    status.setVisibility(View.GONE);
                    send("/api/union/clubs/close", body, () -> { close(); returnToGroups.run(); },
                            error -> {
                                // The status view belongs to the screen that opened the prompt. If
                                // that screen has since been replaced, the error goes to a toast.
                                if (status.isAttachedToWindow()) {
                                    status.setText(error.getMessage()); status.setVisibility(View.VISIBLE);
                                } else message(error.getMessage());
                            });
                }).create();
        // The listener clears the field only when it still points at this alert, so a newer prompt
        // is not forgotten.
        dissolutionDialog = alert; alert.setOnDismissListener(ignored -> {
            if (dissolutionDialog == alert) dissolutionDialog = null;
        }); alert.setOnShowListener(ignored -> {
            // Wired in the show listener because AlertDialog creates its buttons only when the
            // dialog is shown, so getButton would return null earlier.
            Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setEnabled(false); changed(confirm, value ->
                    positive.setEnabled(identifier.equals(value)));
        }); NativeActionSheet.showImmersive(alert);
    }
    /**
     * Lists one button per table in which the actor played, labelled with the actor's hand count.
     * The message runnable is both the loading placeholder and what the earnings-scope clear runs;
     * it offers a retry that calls invalidate().
     */
    private void handHistory() {
        screen("Historial de manos", this::administration);
        LinearLayout list = column(); rows.addView(list);
        Runnable message = () -> {
            list.removeAllViews(); list.addView(text("Consultando el historial…", 14, MUTED));
            addRow(list, button("Volver a consultar", CARD, this::invalidate));
        };
        clearEarningsPresentation = message; message.run();
        observeSection("report", ALL_HISTORY, snapshot -> {
            // A snapshot for another club puts the placeholder back instead of listing anything.
            if (!clubId.equals(snapshot.optString("clubId"))) { message.run(); return; }
            list.removeAllViews();
            for (JSONObject table : objects(scopedReport(snapshot).optJSONArray("tables"))) {
                for (JSONObject player : objects(table.optJSONArray("players"))) {
                    if (!actor.equals(player.optString("id"))) continue;
                    // The break ends the player loop after the actor's entry; a table without an
                    // id produces no button.
                    String id = table.optString("id"); if (id.isEmpty()) break;
                    addRow(list, button(table.optString("name", table.optString("roomName", "Mesa")) + " · "
                            + player.optLong("hands") + " manos", CARD, () -> {
                        // The panel closes before history opens, so the history view is not
                        // stacked under this dialog.
                        if (current.getAsBoolean()) { close(); openHistory.accept(id); }
                    })); break;
                }
            }
            if (list.getChildCount() == 0) list.addView(text("Aún no tienes manos registradas en este club.",
                    14, MUTED));
        });
    }
    /**
     * Entry point from outside: resets filter and search before showing the list.
     */
    void members() { memberRoleFilter = "player"; memberQuery = ""; openMembers(); }
    /**
     * Only organizer and gestor get the member/applicant tabs; other roles see the member list
     * alone.
     */
    private void openMembers() {
        screen("Miembros del club", null);
        if (organizer || role.equals("gestor"))
            tabs(new String[]{"Lista de miembros", "Lista de solicitantes"}, "Lista de miembros",
                    selected -> { if (selected.equals("Lista de solicitantes")) memberApplicants(); });
        showMembers();
    }
    private void memberApplicants() {
        screen("Miembros del club", null);
        tabs(new String[]{"Lista de miembros", "Lista de solicitantes"}, "Lista de solicitantes",
                selected -> { if (selected.equals("Lista de miembros")) openMembers(); });
        // Passing itself as the refresh makes each accept or reject rebuild the applicants screen.
        loadApplicants(this::memberApplicants);
    }
    /**
     * Managers open the exchange tab by default; everyone else opens the history tab.
     */
    void accounting() { accounting(manager ? "Intercambio" : "Historial"); }
    void openClubHistory() { if (current.getAsBoolean() && (organizer || role.equals("gestor"))) accounting("Historial"); }
    void requests() { accounting("Solicitud de ficha"); }
    /**
     * Reports start at a one-day window ending now.
     */
    void reports() { report(1, 0); }
    /**
     * Each programs read clears all rows before painting, and tournamentsEnabled is checked again
     * at paint time so a disabled feature leaves the screen empty.
     */
    void tournaments() {
        if (!current.getAsBoolean() || !tournamentsEnabled.getAsBoolean()) return;
        screen("Torneos", null); observeSection("programs", "", system -> {
            rows.removeAllViews();
            if (tournamentsEnabled.getAsBoolean()) showTournaments(system);
        });
    }
    /**
     * Starts a new screen. It closes the debt overlays and forgets the wallet panel, collection
     * flags and earnings clearer. It creates the dialog only once, then bumps generation and
     * clears liveReads so the previous screen's reads stop painting. It then builds a header with
     * a back button and centred title, and a scrolling rows column inside a ClubSectionSurface. A
     * null back makes the back button close the panel.
     */
    private void screen(String title, Runnable back) {
        closeDebtOverlays(); walletPanel = null; collectionCapability = false;
        collectionAccess = false; clearEarningsPresentation = null;
        if (dialog == null) {
            dialog = new Dialog(activity, theme.dark ? android.R.style.Theme_Material_NoActionBar
                    : android.R.style.Theme_Material_Light_NoActionBar);
            // Cleanup runs only when the dismissed dialog is still the current one. close() sets
            // dialog to null first, so its own dismissal is skipped here.
            dialog.setOnDismissListener(ignored -> { if (dialog == ignored) {
                closeDebtOverlays(); dialog = null; generation++; liveReads.clear();
                clearEarningsPresentation = null;
            } });
        }
        generation++; liveReads.clear();
        root = column(); root.setBackground(ClubHomeArt.backdrop(theme.dark));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        Button backButton = button("‹", BLACK, back == null ? this::close : back);
        backButton.setContentDescription("Volver"); backButton.setTextSize(26);
        header.addView(backButton, new LinearLayout.LayoutParams(dp(44), dp(50)));
        TextView heading = text(title, 17, theme.accent); heading.setGravity(Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(50), 1));
        // Empty view as wide as the back button, so the title stays centred.
        header.addView(new TextView(activity), new LinearLayout.LayoutParams(dp(44), dp(50)));
        root.addView(header); rows = column(); rows.setPadding(dp(9), dp(7), dp(9), dp(8));
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(rows);
        // section is replaced per screen, and tabs() attaches to it, so tabs() must be called
        // after screen().
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); section = new ClubSectionSurface(activity, theme);
        section.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams surfaceParams = new LinearLayout.LayoutParams(-1, 0, 1);
        surfaceParams.setMargins(dp(8), 0, dp(8), dp(8)); root.addView(section, surfaceParams);
        dialog.setContentView(root); NativeActionSheet.showFullscreen(dialog, root);
    }
    /**
     * One-shot read of a club-tools section. Any query must start with '&' because it is appended
     * directly after the section name.
     */
    private void load(String section, String query, Consumer<JSONObject> read) {
        fetch("/api/union/club-tools?clubId=" + encode(clubId) + "&section=" + section + query, read);
    }
    /**
     * Live counterpart of load(): registers the same URL with observe() so invalidate() can re-run
     * it.
     */
    private void observeSection(String section, String query, Consumer<JSONObject> read) {
        observe("/api/union/club-tools?clubId=" + encode(clubId) + "&section=" + section + query, read);
    }
    private void observe(String path, Consumer<JSONObject> read) { observe(path, read, null); }
    /**
     * A new LiveRead replaces any read already registered for the path, and the first request
     * starts immediately.
     */
    private void observe(String path, Consumer<JSONObject> read, Runnable presentImmediately) {
        LiveRead live = new LiveRead(read, presentImmediately); liveReads.put(path, live); refresh(path, live);
    }
    /**
     * Refreshes the overlay panels and then every live read. A read still in flight is marked
     * dirty and re-requested once its response arrives.
     */
    void invalidate() {
        if (counterHistory != null) counterHistory.refresh(); if (principalDebts != null) principalDebts.refresh();
        if (walletPanel != null) walletPanel.refresh();
        for (Map.Entry<String, LiveRead> read : liveReads.entrySet())
            refresh(read.getKey(), read.getValue());
    }

    /**
     * Like invalidate(), but restricted to report, exchanges and counter-members reads, so member
     * policy, programs and capabilities are not re-fetched.
     */
    void invalidateFinancial() {
        if (counterHistory != null) counterHistory.refresh(); if (principalDebts != null) principalDebts.refresh();
        if (walletPanel != null) walletPanel.refresh();
        for (Map.Entry<String, LiveRead> read : liveReads.entrySet()) {
            String path = read.getKey();
            if (scopedFinancialRead(path) || path.contains("&section=counter-members"))
                refresh(path, read.getValue());
        }
    }

    /**
     * Does not fetch. It bumps the revision so in-flight financial reads repeat instead of
     * painting, clears the current earnings views, and nulls the cached snapshot so the next
     * identical payload still repaints.
     */
    void invalidateEarningsScope() {
        earningsScopeRevision++;
        if (clearEarningsPresentation != null) clearEarningsPresentation.run();
        for (Map.Entry<String, LiveRead> read : liveReads.entrySet())
            if (scopedFinancialRead(read.getKey())) { read.getValue().value = null; }
    }

    /**
     * Substring test, so report reads with from, to or roomId suffixes also count as financial.
     */
    private static boolean scopedFinancialRead(String path) {
        return path.contains("&section=report") || path.contains("&section=exchanges");
    }
    /**
     * Single entry for loading a live read. It returns quietly when the panel is closed or not
     * current. The generation and scope revision are captured before the request so the callback
     * can tell whether the world moved on.
     */
    private void refresh(String path, LiveRead live) {
        Dialog active = dialog;
        if (active == null || !active.isShowing() || !current.getAsBoolean()) return;
        // Only one request per LiveRead runs at a time. Extra calls set dirty, and one follow-up
        // request is made after the response.
        if (live.busy) { live.dirty = true; return; }
        int token = generation; long scopeToken = earningsScopeRevision;
        boolean privatePath = scopedFinancialRead(path);
        live.busy = true;
        api.request(path, null, (data, error) -> {
            live.busy = false;
            Dialog currentDialog = dialog;
            // Drops the response if the panel closed, the screen changed, the path was
            // re-registered with another LiveRead, or the club is no longer current.
            if (currentDialog == null || !currentDialog.isShowing() || generation != token
                    || liveReads.get(path) != live || !current.getAsBoolean()) return;
            boolean more = live.dirty; live.dirty = false;
            // A financial read started before the earnings scope changed is repeated instead of painted.
            if (privatePath && scopeToken != earningsScopeRevision) {
                refresh(path, live); return;
            }
            // presentImmediately runs exactly once, on the first response that passes the checks,
            // whether or not it succeeded.
            if (live.presentImmediately != null) {
                Runnable present = live.presentImmediately; live.presentImmediately = null; present.run();
            }
            if (error == null && data != null) {
                // The snapshot string is the change detector. For financial and member paths the
                // current ChipDisplay rate is appended, so a rate change repaints even when the
                // JSON is identical, e.g. "{...}\nMN:1:1" versus "{...}\nUSD:1:100".
                String snapshot = data.toString();
                if (privatePath || path.contains("&section=counter-members") || path.endsWith("&section=members")) {
                    ChipDisplay.Rate rate = ChipDisplay.currentRate();
                    snapshot += "\n" + rate.code + ":" + rate.numerator + ":" + rate.denominator;
                }
                if (!snapshot.equals(live.value)) {
                    live.value = snapshot; live.paint.accept(data);
                }
            } else if (error != null && (error.status == 401 || error.status == 403
                    || error.status == 404) && (privatePath
                    || path.equals("/api/union/club-tools?clubId=" + encode(clubId) + "&section=members")
                    || path.equals("/api/union/club-tools?clubId=" + encode(clubId) + "&section=counter-members"))) {
                // Denied access repaints the section empty once.
                if (!"".equals(live.value)) {
                    live.value = ""; live.paint.accept(new JSONObject());
                    message(error.getMessage());
                }
            } else if (privatePath && clearEarningsPresentation != null) {
                clearEarningsPresentation.run(); live.value = null;
            } else if (live.value == null && error != null) {
                live.value = ""; message(error.getMessage());
            }
            if (more && liveReads.get(path) == live) refresh(path, live);
        });
    }
    /**
     * One-shot read with no caching or busy state. An error replaces the entire rows column with
     * the message, and a success is passed to read only if the screen is unchanged and the club is
     * current.
     */
    private void fetch(String path, Consumer<JSONObject> read) {
        int token = generation;
        api.request(path, null, (data, error) -> {
            Dialog currentDialog = dialog;
            if (currentDialog == null || !currentDialog.isShowing() || generation != token) return;
            if (!current.getAsBoolean()) return;
            if (error != null) {
                rows.removeAllViews(); rows.addView(text(error.getMessage(), 13, MUTED)); return;
            }
            read.accept(data);
        });
    }
    /**
     * Admission screen for organizers; decisions re-run all live reads instead of rebuilding the
     * screen.
     */
    void admissions() {
        if (!organizer) return;
        screen("Admisión al club", null); loadApplicants(this::invalidate);
    }

    /**
     * For organizers, the capabilities read decides whether the admission settings read is
     * registered. It is registered only when capabilities advertise exactly these settings and
     * batch endpoints; otherwise the read is removed and the panel emptied. containsKey stops a
     * capabilities repaint from re-registering, which would reset the settings read.
     */
    private void loadApplicants(Runnable refresh) {
        if (organizer) {
            LinearLayout panel = column(); rows.addView(panel);
            observe("/api/native/capabilities", capabilities -> {
                JSONObject admissions = capabilities.optJSONObject("clubAdmissions");
                String path = "/api/union/membership-requests/admission?clubId=" + encode(clubId);
                if (admissions != null && "/api/union/membership-requests/admission".equals(admissions.optString("settings"))
                        && "/api/union/membership-requests/decision-batch".equals(admissions.optString("batchDecision"))) {
                    if (!liveReads.containsKey(path)) observe(path, settings -> paintAdmissions(panel, settings));
                } else { liveReads.remove(path); panel.removeAllViews(); }
            });
        }
        LinearLayout requests = column(); rows.addView(requests);
        loadApplicantPage(requests, 0, refresh);
    }

    /**
     * Shows one page of up to 100 pending requests. Reads for every other offset are removed
     * first, so only the visible page stays live. If requests were resolved and the offset now
     * lies past the total, it steps back a page: offset 100 with total 100 reloads offset 0.
     */
    private void loadApplicantPage(LinearLayout requests, int offset, Runnable refresh) {
        String prefix = "/api/union/membership-requests?clubId=" + encode(clubId)
                + "&status=pending&limit=100&offset=";
        liveReads.keySet().removeIf(path -> path.startsWith(prefix));
        observe(prefix + offset, data -> {
            int total = data.optInt("total");
            if (offset > 0 && offset >= total) {
                loadApplicantPage(requests, Math.max(0, offset - 100), refresh); return;
            }
            LinearLayout next = column();
            for (JSONObject request : objects(data.optJSONArray("requests"))) {
                LinearLayout card = column();
                // The tag combines request id and version, so a request whose version changes gets
                // a different tag.
                card.setTag("club.admissions.request." + request.optString("id")
                        + ":" + request.optLong("version"));
                next.addView(card);
                card.addView(text(request.optString("username") + " · Solicita entrar", 15, INK));
                // Non-managers see the request cards without accept or reject buttons.
                if (!manager) continue;
                LinearLayout actions = new LinearLayout(activity); card.addView(actions);
                for (String decision : new String[]{"reject", "approve"}) {
                    boolean approve = decision.equals("approve");
                    // Each decision sends the version the card was read at as expectedVersion,
                    // together with an empty reason.
                    addAction(actions, button(approve ? "Aceptar" : "Rechazar", approve ? GREEN : RED,
                            () -> send("/api/union/membership-requests/decision", json("membershipRequestId",
                                    request.optString("id"), "expectedVersion", request.optLong("version"),
                                    "decision", decision, "reason", ""), refresh)));
                }
            }
            if (next.getChildCount() == 0) {
                TextView empty = text("No hay solicitudes pendientes.", 13, MUTED);
                empty.setTag("club.admissions.empty"); next.addView(empty);
            }
            if (offset > 0) addRow(next, button("Solicitudes anteriores", CARD,
                    () -> loadApplicantPage(requests, offset - 100, refresh)));
            if (offset + 100 < total) addRow(next, button("Más solicitudes", CARD,
                    () -> loadApplicantPage(requests, offset + 100, refresh)));
            // The page is built off-screen in next and then handed to NativeRows.patch for
            // requests, with a flag derived from whether system animations are enabled.
            NativeRows.patch(requests, next, !ValueAnimator.areAnimatorsEnabled());
        });
    }

    /**
     * Paints the auto-admission setting and bulk actions. Any missing or malformed field (a
     * non-boolean autoApprove, a non-integer version or count, or a revision that is not 64
     * lowercase hex characters) leaves the panel empty. The toggle sends the opposite setting with
     * the current version. The bulk buttons send the revision the count was read at as
     * expectedPendingRevision.
     */
    private void paintAdmissions(LinearLayout panel, JSONObject data) {
        JSONObject settings = data.optJSONObject("settings"), pending = data.optJSONObject("pending");
        panel.removeAllViews();
        if (settings == null || pending == null || !(settings.opt("autoApprove") instanceof Boolean)
                || !TableManagementPolicy.integer(settings.opt("version"), 0)
                || !TableManagementPolicy.integer(pending.opt("count"), 0)
                || !pending.optString("revision").matches("[a-f0-9]{64}")) return;
        boolean autoApprove = settings.optBoolean("autoApprove"); long count = pending.optLong("count");
        // Singular only for exactly one, e.g. "1 solicitud pendiente" but "0 solicitudes
        // pendientes" and "3 solicitudes pendientes".
        String pendingText = count + (count == 1 ? " solicitud pendiente" : " solicitudes pendientes");
        TextView pendingView = text(pendingText, 15, INK); pendingView.setTag("club.admissions.pending");
        panel.addView(pendingView);
        TextView setting = text("Admisión automática: " + (autoApprove ? "activada" : "desactivada"), 14, INK);
        setting.setTag("club.admissions.setting"); panel.addView(setting);
        String toggle = autoApprove ? "Desactivar admisión automática" : "Activar admisión automática";
        addRow(panel, button(toggle, CARD, () -> confirmAdmission(toggle,
                "El cambio solo se aplica a solicitudes futuras. Las pendientes y los reingresos "
                        + "tras una expulsión requieren revisión.", "/api/union/membership-requests/admission",
                json("clubId", clubId, "autoApprove", !autoApprove, "expectedVersion",
                        settings.optLong("version")))));
        if (count != 0) {
            LinearLayout bulk = new LinearLayout(activity); panel.addView(bulk);
            for (String decision : new String[]{"approve", "reject"}) {
                boolean approve = "approve".equals(decision);
                String label = approve ? "Aceptar pendientes" : "Rechazar pendientes";
                addAction(bulk, button(label, approve ? GREEN : RED, () -> confirmAdmission(label,
                        (approve ? "¿Aceptar " : "¿Rechazar ") + pendingText + "?",
                        "/api/union/membership-requests/decision-batch",
                        json("clubId", clubId, "decision", decision, "expectedPendingRevision",
                                pending.optString("revision")))));
            }
        }
    }

    /**
     * The generation is captured when the prompt is built, so confirming after the screen changed
     * does nothing. Success and failure both re-run the live reads, but only if the screen is
     * still the same one.
     */
    private void confirmAdmission(String title, String message, String path, JSONObject body) {
        int token = generation;
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("Cancelar", null).setPositiveButton("Confirmar", (whole, part) -> {
                    if (token != generation || dialog == null || !current.getAsBoolean()) return;
                    send(path, body, () -> { if (token == generation) invalidate(); }, error -> {
                        if (token != generation) return; message(error.getMessage()); invalidate();
                    });
                }).show();
    }
    /**
     * Builds the roster list. show filters members by role and search term, sorts, groups and
     * patches the list. Non-managers are fixed to name order (6). Managers without a union
     * financial report are raised to a hands order with max(4, memberOrder); for example a stored
     * memberOrder 2 (Ganancias ↓) shows as 4 (Manos ↓) until report[0] becomes true.
     */
    private void showMembers() {
        EditText query = search("Buscar por usuario o apodo", memberQuery);
        query.setTag("club.members.search");
        rows.addView(query, new LinearLayout.LayoutParams(-1, dp(42)));
        LinearLayout roleRow = new LinearLayout(activity); addRow(rows, roleRow);
        LinearLayout sort = new LinearLayout(activity); sort.setGravity(Gravity.CENTER_VERTICAL);
        rows.addView(sort);
        TextView count = text("", 13, INK);
        sort.addView(count, new LinearLayout.LayoutParams(0, dp(43), 1));
        String[] orders = {"Cargo ↓", "Cargo ↑", "Ganancias ↓", "Ganancias ↑",
                "Manos ↓", "Manos ↑", "Nombre"};
        // One-element array so the lambdas can change the flag; true while the report read is in
        // union financial scope.
        boolean[] report = {false};
        Button ordering = button(orders[manager ? Math.max(4, memberOrder) : 6] + "  ▾", CARD, () -> {});
        sort.addView(ordering, new LinearLayout.LayoutParams(0, dp(37), 1));
        LinearLayout list = column(); rows.addView(list);
        // Per-user stats from the report: [0] fee, [1] net, [2] hands, [3] set to 1 when any net
        // was a signed integer. The field order/2 maps orders 0–1 to fee, 2–3 to net and 4–5 to
        // hands.
        Map<String, long[]> memberStats = new HashMap<>();
        Consumer<String> show = term -> {
            memberQuery = term;
            int order = manager ? report[0] ? memberOrder : Math.max(4, memberOrder) : 6;
            ordering.setText(orders[order] + "  ▾");
            ArrayList<JSONObject> source = objects(members);
            source.removeIf(info -> !matchesMember(info, term, memberRoleFilter));
            source.sort((left, right) -> {
                if (order < 6) {
                    int field = order / 2, compared = Long.compare(
                            memberStats.getOrDefault(left.optString("userId"), new long[4])[field],
                            memberStats.getOrDefault(right.optString("userId"), new long[4])[field]);
                    // Even orders are descending (compared is negated) and odd ones ascending;
                    // ties and name order fall back to a case-insensitive username comparison.
                    if (compared != 0) return order % 2 == 0 ? -compared : compared;
                }
                return left.optString("username").compareToIgnoreCase(right.optString("username"));
            });
            LinearLayout groups = column();
            addMemberGroups(groups, source, "members", info -> {
                long[] stat = memberStats.get(info.optString("userId"));
                String metric = order >= 6 || stat == null ? "" : "     " + (order < 4
                        ? ChipDisplay.format(stat[order / 2]) : number(stat[2]));
                // Outside financial scope, the actor's own row still shows their own net when the
                // report gave them a signed result.
                if (!report[0] && stat != null && stat[3] > 0 && actor.equals(info.optString("userId")))
                    metric += " · Ganancia propia " + ChipDisplay.format(stat[1]);
                Button member = button(TableView.avatarGlyph(info.optInt("avatar")) + "  "
                        + rosterMemberName(info) + metric + availableMemberChips(info),
                        CARD, () -> memberDetail(info));
                member.setTag("club.member." + info.optString("userId"));
                member.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                member.setPadding(dp(12), dp(6), dp(12), dp(6));
                return member;
            });
            NativeRows.patch(list, groups, !ValueAnimator.areAnimatorsEnabled());
            count.setText("Total de miembros   " + source.size());
        };
        rosterFilters(roleRow, "club.members.filter.", memberRoleFilter, selected -> {
            memberRoleFilter = selected;
            show.accept(query.getText().toString());
        });
        // The sheet lists only the orders this viewer may use, starting at offset, and the chosen
        // index is shifted back by offset. If the earnings scope changed while the sheet was open,
        // the choice is ignored.
        ordering.setOnClickListener(ignored -> {
            int offset = manager ? report[0] ? 0 : 4 : 6;
            long token = earningsScopeRevision;
            NativeActionSheet.show(activity, "Ordenar miembros", java.util.Arrays.asList(orders).subList(
                            offset, orders.length),
                    selected -> {
                if (token != earningsScopeRevision) return;
                memberOrder = offset + selected;
                show.accept(query.getText().toString());
            });
        });
        // members is reset so a roster from another screen is not shown before this screen's read
        // arrives.
        changed(query, show); members = new JSONArray();
        observeSection("members", "", source -> {
            members = source.optJSONArray("members");
            show.accept(query.getText().toString());
        });
        // On an earnings-scope change, fee, net and the signed flag are zeroed but hand counts are
        // kept, and the list is repainted in the restricted order.
        Runnable clear = () -> {
            report[0] = false;
            for (long[] stat : memberStats.values()) stat[0] = stat[1] = stat[3] = 0;
            show.accept(query.getText().toString());
        };
        clearEarningsPresentation = clear;
        // Only managers read the report for sorting and metrics; stats are rebuilt from scratch on
        // every snapshot.
        if (manager) observeSection("report", ALL_HISTORY, snapshot -> {
            JSONObject scoped = scopedReport(snapshot);
            report[0] = unionFinancialScope(snapshot);
            memberStats.clear();
            for (JSONObject table : objects(scoped.optJSONArray("tables")))
                for (JSONObject player : objects(table.optJSONArray("players"))) {
                    long[] stat = memberStats.computeIfAbsent(player.optString("id"), id -> new long[4]);
                    stat[0] += player.optLong("fee");
                    stat[1] += player.optLong("net");
                    stat[2] += player.optLong("hands");
                    if (signedResult(player.opt("net"))) stat[3] = 1;
                }
            show.accept(query.getText().toString());
        });
    }
    /**
     * The "player" filter matches every role. The search looks at username plus alias and at
     * userId.
     */
    private static boolean matchesMember(JSONObject member, String term, String role) {
        return ("player".equals(role) || role.equals(rosterRole(member))) && match(
                member.optString("username") + " " + member.optString("alias"),
                member.optString("userId"), term);
    }
    /**
     * An owner, whether flagged by clubRole or by isOwner, is filtered as "gestor".
     */
    private static String rosterRole(JSONObject member) {
        String role = member.optString("clubRole");
        return "owner".equals(role) || member.optBoolean("isOwner") ? "gestor" : role;
    }
    private static String rosterMemberName(JSONObject member) {
        String role = rosterRole(member), alias = member.optString("alias");
        boolean owner = "owner".equals(member.optString("clubRole"))
                || member.optBoolean("isOwner");
        return member.optString("username") + (owner ? " ★" : "")
                + (role.isEmpty() ? "" : " · " + roleName(role))
                + (alias.isEmpty() ? "" : " · " + alias);
    }
    /**
     * The filter buttons offered depend on the viewer's role. Tapping the selected button does
     * nothing; otherwise every child of the row is recoloured, which assumes the row holds only
     * these buttons.
     */
    private void rosterFilters(LinearLayout differentRow, String idBase, String currentFilter, Consumer<String> selected) {
        String[] roles = organizer || role.equals("gestor") ? new String[] {
                "gestor", "sa", "agent", "player"
        } : role.equals("sa") ? new String[] { "agent", "player" } : new String[] { "player" };
        for (String item : roles) {
            boolean enabled = item.equals(currentFilter);
            Button button = button(item.equals("sa") ? "SA" : roleName(item), enabled ? GREEN : CARD, () -> {});
            button.setTag(idBase + item); button.setSelected(enabled); button.setTextSize(12);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            if (differentRow.getChildCount() > 0) params.setMarginStart(dp(6));
            differentRow.addView(button, params);
            button.setOnClickListener(ignored -> {
                if (ignored.isSelected()) return;
                for (int childIndex = 0; childIndex < differentRow.getChildCount(); childIndex++) {
                    View child = differentRow.getChildAt(childIndex);
                    child.setSelected(child == ignored);
                    child.setBackground(surface(child == ignored ? GREEN : CARD));
                }
                selected.accept(item);
            });
        }
    }
    /**
     * Grouping is 0 players, 1 agents and 2 management. A non-player clubRole other than agent or
     * sa is management. A player is placed by managementRole, then by hasAgentWallet: a "player"
     * with managementRole "gestor" goes to 2, and one with only hasAgentWallet true goes to 1.
     */
    private static int memberGroup(JSONObject member) {
        String clubRole = member.optString("clubRole");
        if ("agent".equals(clubRole) || "sa".equals(clubRole)) return 1;
        if (!"player".equals(clubRole)) return 2;
        String managedRole = member.optString("managementRole");
        if ("agent".equals(managedRole) || "sa".equals(managedRole)) return 1;
        if ("owner".equals(managedRole) || "gestor".equals(managedRole)
                || "admin".equals(managedRole)) return 2;
        return Boolean.TRUE.equals(member.opt("hasAgentWallet")) ? 1 : 0;
    }
    /**
     * Prefers availableChips and falls back to clubTransferChips; each must pass the integer check
     * with a floor of 0, otherwise nothing is appended.
     */
    private String availableMemberChips(JSONObject member) {
        Object value = member.opt("availableChips");
        if (TableManagementPolicy.integer(value, 0)) return "\nFichas disponibles · "
                + ChipDisplay.format(((Number) value).longValue());
        Object transfer = member.opt("clubTransferChips");
        return TableManagementPolicy.integer(transfer, 0) ? "\nPara transferir en este club · "
                + ChipDisplay.format(((Number) transfer).longValue()) : "";
    }
    /**
     * Adds a heading with the count before each non-empty group. Members keep the order of ordered
     * within their group, and each row comes from createRow.
     */
    private void addMemberGroups(LinearLayout list, ArrayList<JSONObject> ordered, String prefix,
                                 Function<JSONObject, View> createRow) {
        String[] labels = {"Jugadores", "Agentes", "Gestión"};
        for (int group = 0; group < 3; group++) {
            int count = 0;
            for (JSONObject member : ordered) if (memberGroup(member) == group) count++;
            if (count == 0) continue;
            TextView heading = text(labels[group] + " · " + count, 14, INK);
            heading.setTag("club." + prefix + ".group." + group); addRow(list, heading);
            for (JSONObject member : ordered) if (memberGroup(member) == group)
                addRow(list, createRow.apply(member));
        }
    }
    /**
     * Default statistics range is from 0 to now.
     */
    private void memberDetail(JSONObject member) {
        memberDetail(member, 0, System.currentTimeMillis());
    }

    /**
     * Builds the member detail. Management controls appear only for a manager looking at someone
     * else. Statistics appear for managers and for one's own entry. The range tabs re-enter this
     * method with new bounds, which rebuilds the whole screen and its reads.
     */
    private void memberDetail(JSONObject member, long from, long to) {
        screen("Detalles del miembro", this::openMembers);
        rows.addView(text("@" + member.optString("username"), 18, INK));
        String alias = member.optString("alias");
        if (!alias.isEmpty()) rows.addView(text("Apodo · " + alias, 12, MUTED));
        if (member.has("clubRole")) rows.addView(text(roleName(member.optString("clubRole")),
                13, MUTED));
        if (manager && !actor.equals(member.optString("userId"))) {
            // One-shot lookup of the member's room; a null room means the member is not seated at
            // a table in this club.
            addRow(rows, button("Rastrear jugador", GREEN, () -> load("member-room",
                    "&userId=" + encode(member.optString("userId")), location -> {
                JSONObject room = location.optJSONObject("room");
                if (room == null) { message("El miembro no está sentado en una mesa de este club."); return; }
                NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(room.optString("name"))
                        .setMessage("Ver la mesa del miembro").setNegativeButton("Cancelar", null)
                        .setPositiveButton("Ver mesa", (dialog, option) -> {
                            close(); openRoom.accept(room.optString("id"));
                        }).create());
            })));
            if (tournamentsEnabled.getAsBoolean()) addRow(rows, button("Enviar suscripción", 0xFF24528E, () ->
                    NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                    .setTitle("Enviar suscripción")
                    .setMessage(member.optString("username") + " tendrá 30 días de acceso a los torneos exclusivos del club.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Enviar", (dialog, option) -> send("/api/union/club-tools/program",
                            json("clubId", clubId, "action", "subscribe", "targetUserId", member.optString("userId")),
                            () -> memberDetail(member))).create())));
            // The alias, note, game restriction and stake-limit helpers each add their views now
            // and return a consumer, and the single member-policy read below feeds all of them.
            Consumer<JSONObject> aliasPolicy = privateMemberText(
                    member, "alias", "Alias", 40);
            Consumer<JSONObject> notePolicy = privateMemberText(
                    member, "note", "Nota", 500);
            Consumer<JSONObject> restrictionPolicy = gameRestriction(member);
            StakeLimitEditor stakeLimits = organizer || role.equals("gestor")
                    ? new StakeLimitEditor(member) : null;
            // Stake-limit support comes from a separate capabilities read; the editor stays hidden
            // until both that read and the policy read arrive.
            if (stakeLimits != null) observe("/api/native/capabilities", stakeLimits::capability);
            observeSection("member-policy", "&userId=" + encode(member.optString("userId")),
                    policy -> { aliasPolicy.accept(policy); notePolicy.accept(policy);
                        restrictionPolicy.accept(policy);
                        if (stakeLimits != null) stakeLimits.policy(policy); });
            JSONObject chat = member.optJSONObject("chatRestriction");
            if (chat != null) {
                boolean blocked = chat.optBoolean("blocked");
                String label = blocked ? "Quitar bloqueo de chat" : "Bloquear chat";
                addRow(rows, text("Restricciones de chat", 16, INK));
                addRow(rows, button(label, blocked ? GREEN : CARD, () ->
                        editChatRestriction(member, chat, label)));
                if (blocked && chat.optLong("expiresAt") > 0) addRow(rows,
                        text("Hasta " + dateTime(chat.optLong("expiresAt")), 13, MUTED));
            }
            // Role changes need a non-empty assignableRoles list and a non-owner target. The agent
            // link is offered only to players and agents.
            JSONArray roles = member.optJSONArray("assignableRoles");
            if (roles != null && roles.length() > 0 && !"owner".equals(member.optString("clubRole"))) {
                addRow(rows, button("Función de miembro  ▾", CARD, () ->
                        chooseMemberRole(member, roles)));
                if ("player".equals(member.optString("clubRole")) || "agent".equals(member.optString("clubRole")))
                    addRow(rows, button("Enlace del agente  ›", CARD, () -> chooseMemberParent(member)));
            }
            // prefillMember is picked up by issue() as the preselected member of the ticket form.
            if (tournamentsEnabled.getAsBoolean()) addRow(rows, button("Conceder entrada", CARD,
                    () -> { prefillMember = member; accounting("Enviar Ticket"); }));
            // Removal requires canRemove, a positive version and a non-owner target; after success
            // the member list is reopened.
            if (member.optBoolean("canRemove") && member.optLong("version") > 0
                    && !"owner".equals(member.optString("clubRole")))
                addRow(rows, button("Expulsar del club", RED, () ->
                        NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                        .setTitle("Expulsar del club").setMessage(member.optString("username"))
                        .setNegativeButton("Cancelar", null).setPositiveButton("Expulsar", (whole, part)
                                -> send("/api/union/members/remove", json("clubId", clubId,
                                "membershipId", member.optString("id"), "targetUserId", member.optString("userId"),
                                "expectedVersion", member.optLong("version")), this::openMembers)).create())));
        }
        if (!manager && !actor.equals(member.optString("userId"))) return;
        rows.addView(text("Estadísticas del juego", 14, INK));
        // The selected tab is derived from the bounds. from 0 means Total. A from equal to
        // rangeStart(7, 0), computed now, means the 7-day tab. Anything else, including a 7-day
        // range opened before midnight and rebuilt after it, shows as custom.
        tabs(new String[]{"Total", "Últimos 7 días", "Personalizado"},
                from == 0 ? "Total" : from == rangeStart(7, 0) ? "Últimos 7 días" : "Personalizado",
                selected -> {
            if (selected.equals("Total")) memberDetail(member, 0, System.currentTimeMillis());
            else if (selected.equals("Últimos 7 días")) memberDetail(
                    member, rangeStart(7, 0), System.currentTimeMillis());
            else pickDate(false, start -> pickDate(false, end -> {
                if (start <= end) memberDetail(member, start, end); else message("Revisa el período.");
            }));
        });
        String userId = member.optString("userId");
        TextView figures = text("", 14, INK); rows.addView(figures);
        clearEarningsPresentation = () -> figures.setText("");
        // Sums hands, net and fee for this member across all tables in the range. Net and fee
        // lines appear only when at least one value passed its check, which scopedReport's
        // filtering decides.
        observeSection("report", "&from=" + from + "&to=" + to, snapshot -> {
            long hands = 0, net = 0, fee = 0; boolean hasNet = false, hasFee = false;
            for (JSONObject table : objects(scopedReport(snapshot).optJSONArray("tables")))
                for (JSONObject player : objects(table.optJSONArray("players")))
                    if (userId.equals(player.optString("id"))) {
                        hands += player.optLong("hands");
                        if (signedResult(player.opt("net"))) {
                            net += player.optLong("net");
                            hasNet = true;
                        }
                        if (TableManagementPolicy.integer(player.opt("fee"), 0)) {
                            fee += player.optLong("fee");
                            hasFee = true;
                        }
                    }
            figures.setText("Manos   " + hands + (hasNet
                    ? "\nGanancias y pérdidas   " + ChipDisplay.format(net) : "")
                    + (hasFee ? "\nCargo   " + ChipDisplay.format(fee) : ""));
        });
    }

    /**
     * Roles other than organizer and gestor get a no-op consumer and no section. The section is
     * painted only for the same user with canEditRestrictions, a boolean game flag and an integer
     * version. game true means play is restricted, so the action sends the inverse.
     */
    private Consumer<JSONObject> gameRestriction(JSONObject member) {
        if (!organizer && !role.equals("gestor")) return ignored -> {};
        LinearLayout section = column(); rows.addView(section); String userId = member.optString("userId");
        return policy -> {
            section.removeAllViews();
            JSONObject game = policy.optJSONObject("restrictions");
            if (!userId.equals(policy.optString("userId"))
                    || !policy.optBoolean("canEditRestrictions") || game == null
                    || !(game.opt("game") instanceof Boolean)
                    || !TableManagementPolicy.integer(game.opt("version"), 0)) return;
            section.addView(text("Restricciones de juego", 16, INK));
            boolean off = game.optBoolean("game");
            String label = off ? "Restablecer acceso al juego" : "Restringir acceso al juego";
            addRow(section, button(label, off ? GREEN : CARD, () ->
                    NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                    .setTitle(label).setMessage(member.optString("username"))
                    .setNegativeButton("Cancelar", null).setPositiveButton("Confirmar", (whole, part) ->
                            send("/api/union/club-tools/member-policy", json("clubId", clubId,
                                    "userId", userId, "kind", "restrictions", "game", !off,
                                    "expectedVersion", game.optLong("version")),
                                    () -> memberDetail(member))).create())));
        };
    }

    /**
     * Any unrecognised or empty role reads as "Jugador".
     */
    private static String roleName(String role) {
        switch (role) {
            case "owner": return "Dueño"; case "gestor": return "Gestor";
            case "admin": return "Administrador"; case "sa": return "Súper agente";
            case "agent": return "Agente"; default: return "Jugador";
        }
    }
    /**
     * The member's current role is left out of the options; ids and labels stay parallel, so the
     * sheet position indexes both. The request carries clubRoleVersion as the expected version.
     */
    private void chooseMemberRole(JSONObject member, JSONArray options) {
        ArrayList<String> ids = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
        for (int index = 0; index < options.length(); index++) {
            String option = options.optString(index);
            if (!option.equals(member.optString("clubRole"))) {
                ids.add(option); labels.add(roleName(option));
            }
        }
        NativeActionSheet.show(activity, "Cambio de rol de miembro", labels, position -> {
            String option = ids.get(position);
            NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Cambiar función")
                    .setMessage(member.optString("username") + " → " + roleName(option))
                    .setNegativeButton("Cancelar", null).setPositiveButton("Cambiar", (whole, part)
                            -> send("/api/union/club-tools/role", json("clubId", clubId,
                            "targetUserId", member.optString("userId"), "role", option,
                            "expectedVersion", member.optLong("clubRoleVersion")),
                            this::openMembers)).create());
        });
    }
    /**
     * The first option, "Ninguno", has an empty id and is sent as JSON null parentId. Candidates
     * come from the last roster read: every sa, plus agents when the member is a player (&& binds
     * tighter than ||), never the member themself.
     */
    private void chooseMemberParent(JSONObject member) {
        ArrayList<String> labels = new ArrayList<>(), ids = new ArrayList<>();
        labels.add("Ninguno"); ids.add("");
        for (JSONObject parent : objects(members)) {
            String role = parent.optString("clubRole");
            if ((role.equals("sa") || role.equals("agent") && member.optString("clubRole").equals("player"))
                    && !parent.optString("userId").equals(member.optString("userId"))) {
                labels.add(parent.optString("username")); ids.add(parent.optString("userId"));
            }
        }
        NativeActionSheet.show(activity, "Enlace del agente", labels, position ->
                NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Confirmar enlace")
                .setMessage(member.optString("username") + " → " + labels.get(position))
                .setNegativeButton("Cancelar", null).setPositiveButton("Enlazar", (whole, part)
                        -> send("/api/union/club-tools/role", json("clubId", clubId,
                        "targetUserId", member.optString("userId"), "role", member.optString("clubRole"),
                        "parentId", ids.get(position).isEmpty() ? JSONObject.NULL : ids.get(position),
                        "expectedVersion", member.optLong("clubRoleVersion")),
                        this::openMembers)).create()));
    }

    /**
     * The body flips the blocked flag and carries the policy version. Unblocking goes straight to
     * confirmation. Blocking asks capabilities first: a 404 or no timedChat support gives a plain
     * confirmation, otherwise a duration list is offered, where "Permanente" (0) adds no
     * durationDays.
     */
    private void editChatRestriction(JSONObject member, JSONObject policy, String label) {
        JSONObject body = json("clubId", clubId, "targetUserId", member.optString("userId"),
                "expectedVersion", policy.optLong("version"),
                "blocked", !policy.optBoolean("blocked"));
        if (policy.optBoolean("blocked")) {
            showChatRestrictionConfirmation(member, label, body, null);
            return;
        }
        int token = generation;
        api.request("/api/native/capabilities", null, (data, error) -> {
            Dialog active = dialog;
            if (active == null || !active.isShowing() || generation != token
                    || !current.getAsBoolean()) return;
            if (error != null && error.status != 404) { message(error.getMessage()); return; }
            JSONObject capability = data == null ? null
                    : data.optJSONObject("clubMemberPolicy");
            if (capability == null || !capability.optBoolean("timedChat")) {
                showChatRestrictionConfirmation(member, label, body, null);
                return;
            }
            int[] days = {1, 7, 30, 60, 90, 0};
            String[] options = {"1 día", "7 días", "30 días", "60 días",
                    "90 días", "Permanente"};
            NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(label)
                    .setItems(options, (whole, selected) -> {
                        if (days[selected] > 0) try {
                            body.put("durationDays", days[selected]);
                        } catch (JSONException thrown) { throw new IllegalStateException(thrown); }
                        showChatRestrictionConfirmation(member, label, body, options[selected]);
                    }).setNegativeButton("Cancelar", null).create());
        });
    }

    /**
     * Confirmation shared by both chat flows; duration is appended to the message only when one
     * was chosen.
     */
    private void showChatRestrictionConfirmation(JSONObject member, String label,
                                                 JSONObject body, String duration) {
        String message = member.optString("username") + (duration == null ? ""
                : " · " + duration);
        NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(label).setMessage(message)
                .setNegativeButton("Cancelar", null).setPositiveButton("Confirmar", (whole, part) ->
                        send("/api/union/club-tools/chat", body, this::openMembers)).create());
    }
    /**
     * Builds an alias or note button fed by the policy read. Local text is kept under a key made
     * of actor, club, user and label. While the server version is 0, the local text is shown,
     * defaulting to the server text. After a successful save the local entry is removed and the
     * detail reopened. The alias button stays hidden and the note button disabled until a valid
     * policy arrives.
     */
    private Consumer<JSONObject> privateMemberText(JSONObject member, String field, String label, int limit) {
        SharedPreferences local = activity.getSharedPreferences("club_agent_notes", Activity.MODE_PRIVATE);
        String userId = member.optString("userId"), key = actor + ":" + clubId + ":" + userId + ":" + label;
        Button button = button(label, CARD, () -> {}); button.setEnabled(false);
        if ("alias".equals(field)) button.setVisibility(View.GONE); addRow(rows, button);
        return policy -> {
            JSONObject value = policy.optJSONObject(field);
            if (!userId.equals(policy.optString("userId")) || value == null
                    || !(value.opt("text") instanceof String)
                    || !TableManagementPolicy.integer(value.opt("version"), 0)) return;
            long version = value.optLong("version");
            // Example: server text "" at version 0 with local "VIP" shows "Nota · VIP"; at version
            // 3 the server text wins.
            String text = version == 0 ? local.getString(key, value.optString("text")) : value.optString("text");
            button.setText(text.isEmpty() ? label : label + " · " + text);
            button.setVisibility(View.VISIBLE); button.setEnabled(true);
            button.setOnClickListener(ignored -> {
                EditText input = search(label, text);
                if ("alias".equals(field)) input.setSingleLine(true);
                input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(limit) });
                NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                        .setTitle("alias".equals(field) ? "Alias privado" : "Nota privada").setView(input)
                        .setNegativeButton("Cancelar", null).setPositiveButton("Guardar", (whole, part)
                                -> send("/api/union/club-tools/member-policy", json("clubId", clubId,
                                 "userId", userId, "kind", field, "text", input.getText().toString().trim(),
                                 "expectedVersion", version), () -> {
                                    local.edit().remove(key).apply(); memberDetail(member);
                                })).create());
            });
        };
    }

    /**
     * Routes between counter tabs. The first open (no dialog) resets exchange filters and balance.
     * "Enviar Ticket" falls back to exchange when tournaments are off, and "Deudas" does so
     * outside the principal counter context. A non-manager asking for requests gets a titled
     * screen whose back arrow returns to the default tab.
     */
    private void accounting(String tabName) {
        if (tabName.equals("Enviar Ticket") && !tournamentsEnabled.getAsBoolean()) {
            accounting("Intercambio"); return;
        }
        if (dialog == null) {
            exchangeRole = "player"; exchangeQuery = ""; available = -1; unlimitedTransfer = false;
        }
        boolean sellsChips = principalCounterContext.getAsBoolean();
        if (tabName.equals("Deudas") && !sellsChips) tabName = "Intercambio";
        boolean personalTab = !manager && tabName.equals("Solicitud de ficha");
        screen(personalTab ? "Solicitud de ficha" : "Contador",
                personalTab ? this::accounting : null);
        // Tabs appear only for managers or principal counters; other roles see a single untabbed
        // view.
        if (manager || sellsChips) tabs(accountingTabs(
                manager, sellsChips, tournamentsEnabled.getAsBoolean()), tabName, this::accounting);
        // The debts panel stays live only while the dialog shows, the club is current and the
        // principal counter context holds; its changes re-run all reads.
        if (tabName.equals("Deudas")) {
            principalDebts = new PrincipalDebtsPanel(activity, theme.dark, api, actor,
                    () -> {
                        Dialog active = dialog;
                        return active != null && active.isShowing() && current.getAsBoolean()
                                && principalCounterContext.getAsBoolean();
                    }, this::invalidate);
            rows.addView(principalDebts.view()); principalDebts.refresh(); return;
        }
        // Two chained one-shot reads: programs for the balance and tournaments, then members for
        // the recipient list.
        if (tabName.equals("Enviar Ticket")) load("programs", "",
                program -> load("members", "", membership -> issue(
                        program, membership.optJSONArray("members"), false)));
        else if (tabName.equals("Historial")) history();
        else if (tabName.equals("Solicitud de ficha")) requestsPanel(); else exchange();
    }

    /**
     * Example: manager true, debts false, tickets true gives [Intercambio, Enviar Ticket,
     * Historial, Solicitud de ficha]; a non-manager without debts gets only [Intercambio].
     */
    static String[] accountingTabs(boolean manager, boolean debts, boolean tickets) {
        List<String> result = new ArrayList<>();
        result.add("Intercambio");
        if (debts) result.add("Deudas");
        if (manager) {
            if (tickets) result.add("Enviar Ticket");
            result.add("Historial"); result.add("Solicitud de ficha");
        }
        return result.toArray(new String[0]);
    }
    /**
     * Everything read here is reset (null, -1 or false) when the payload's clubId is not this
     * club; opt().equals needs a string equal to clubId. The new balance is pushed into an open
     * counterOperation.
     */
    private void readExchanges(JSONObject data) {
        boolean scoped = clubId.equals(data.opt("clubId"));
        exchanges = scoped ? data.optJSONArray("exchanges") : null;
        available = scoped && TableManagementPolicy.integer(data.opt("available"), 0)
                ? data.optLong("available") : -1;
        unlimitedTransfer = PrincipalClubView.unlimitedTransfer(data, clubId);
        autoReject = scoped && data.optBoolean("autoReject");
        if (counterOperation != null) counterOperation.available(available, unlimitedTransfer);
        supervisor = scoped ? data.optJSONObject("supervisor") : null;
    }
    /**
     * Non-managers get a shortcut to their chip requests. With union history access but outside
     * the union-scoped context, a Club/Unión toggle is shown and starts on the club side.
     * Otherwise the scope is fixed by historyScope.
     */
    private void history() {
        if (!manager) addRow(rows, button("Solicitudes de fichas", CARD, this::requests));
        boolean unionAccess = unionHistoryAccess.getAsBoolean();
        boolean unionScoped = unionAccess
                && principalCounterContext.getAsBoolean();
        String personalScope = historyScope(role, unionScoped);
        int token = generation;
        if (unionAccess && !unionScoped) {
            LinearLayout control = new LinearLayout(activity);
            Button club = button("club".equals(personalScope) ? "Club" : "Mis fichas",
                    CARD, () -> {});
            Button union = button("Unión", CARD, () -> {});
            Consumer<Boolean> select = value -> {
                // The selected side's button is disabled, so tapping it again does not reopen the
                // same history. Switching to union is refused if access was lost.
                if (!historyOpen(token) || value && !unionHistoryAccess.getAsBoolean()) return;
                club.setSelected(!value); union.setSelected(value);
                club.setTextColor(value ? INK : theme.accent);
                union.setTextColor(value ? theme.accent : INK);
                club.setEnabled(value); union.setEnabled(!value);
                openHistory(value ? "union" : personalScope, token);
            };
            club.setOnClickListener(ignored -> select.accept(false));
            union.setOnClickListener(ignored -> select.accept(true));
            addAction(control, club); addAction(control, union);
            addRow(rows, control); select.accept(false); return;
        }
        openHistory(personalScope, token);
    }

    /**
     * Liveness test for history views: same screen, dialog showing, club current.
     */
    private boolean historyOpen(int token) {
        Dialog active = dialog;
        return active != null && active.isShowing() && token == generation
                && current.getAsBoolean();
    }

    /**
     * The previous history view is closed and removed before the new one is added, so toggling
     * scope never stacks two lists.
     */
    private void openHistory(String scope, int token) {
        if (counterHistory != null) { counterHistory.close(); rows.removeView(counterHistory.view()); }
        boolean union = "union".equals(scope);
        counterHistory = new CounterMovementHistory(activity, theme.dark, api, actor, scope,
                union ? "" : clubId,
                () -> historyOpen(token)
                        && (!union || unionHistoryAccess.getAsBoolean()),
                true);
        rows.addView(counterHistory.view()); counterHistory.refresh();
    }

    /**
     * Example: owner or gestor gives "club", admin or player gives "personal"; matches() needs the
     * whole role to equal one of the two names.
     */
    static String historyScope(String clubRole, boolean unionScoped) {
        if (unionScoped) return "union";
        return clubRole.matches("owner|gestor") ? "club" : "personal";
    }

    /**
     * Closes and forgets the three overlay panels; called on every screen change and on close.
     */
    private void closeDebtOverlays() {
        if (counterHistory != null) counterHistory.close(); counterHistory = null;
        if (counterOperation != null) counterOperation.close(); counterOperation = null;
        if (principalDebts != null) principalDebts.close(); principalDebts = null;
    }

    /**
     * Collecting needs both the capability read and the access section to agree.
     */
    private boolean collectionEnabled() {
        return collectionCapability && collectionAccess;
    }

    /**
     * Builds the counter. It shows the balance bar, an optional wallet panel, the club total,
     * reserved chips, role filter, search and sort, the member list, and a footer with two
     * actions. Three reads feed it (capabilities, access, counter-members) plus the exchanges
     * read. Selecting the actor turns the footer into wallet moves; selecting others turns it into
     * request/collect and send.
     */
    private void exchange() {
        if (openPrincipalCounter != null && principalCounterContext.getAsBoolean()) {
            Button recharge = button("Recargar fichas", GREEN, () -> {
                Dialog active = dialog;
                if (active != null && active.isShowing() && current.getAsBoolean()
                        && principalCounterContext.getAsBoolean())
                    openPrincipalCounter.run();
            });
            recharge.setTag("club.counter.principal.recharge");
            recharge.setContentDescription("Recargar fichas a jugadores o clubes afiliados, con opción de deuda");
            addRow(rows, recharge);
        }
        LinearLayout balanceBar = new LinearLayout(activity); balanceBar.setGravity(Gravity.CENTER_VERTICAL);
        rows.addView(balanceBar);
        TextView balance = text("Cargando…", 15, INK);
        balance.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        balance.setMinimumHeight(dp(38));
        balanceBar.addView(balance, new LinearLayout.LayoutParams(0, -2, 1));
        // The request button stays hidden until an exchanges read returns a supervisor, and
        // amount(action, single) ignores a null supervisor.
        Button request = button("+", CARD, () -> amount("request", supervisor));
        request.setContentDescription("Solicitar fichas al dueño del club");
        request.setVisibility(View.GONE); balanceBar.addView(request, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout walletSlot = column(); rows.addView(walletSlot);
        TextView total = text("", 13, MUTED); total.setTag("club.exchange.total");
        total.setVisibility(View.GONE); rows.addView(total);
        if (organizer || role.equals("gestor")) total.setOnClickListener(ignored -> openClubHistory());
        // selected is cleared for each new counter screen; reserved is refilled by the
        // counter-members read.
        selected.clear(); List<JSONObject> reserved = new ArrayList<>();
        // The list is copied when the sheet opens, so a repaint while it is open cannot shift the
        // chosen index.
        Button collectReserved = button("Retirar fichas reservadas", CARD, () -> {
            List<JSONObject> choices = new ArrayList<>(reserved); List<String> names = new ArrayList<>();
            for (JSONObject former : choices) names.add(former.optString("username") + " · "
                    + ChipDisplay.amount(former.optLong("amount")));
            NativeActionSheet.show(activity, "Fichas de antiguos miembros", names,
                    selected -> amount("collect-reserved", choices.get(selected)));
        });
        collectReserved.setTag("club.exchange.reserved"); collectReserved.setVisibility(
                View.GONE); rows.addView(collectReserved);
        LinearLayout roleRow = new LinearLayout(activity); addRow(rows, roleRow);
        LinearLayout search = new LinearLayout(activity); addRow(rows, search);
        EditText query = search("Buscar miembro", exchangeQuery);
        query.setTag("club.exchange.search");
        query.setContentDescription("Buscar por usuario o apodo");
        search.addView(query, new LinearLayout.LayoutParams(0, dp(44), 1.35f));
        String[] orders = {"Nombre", "Fichas netas contigo"};
        Button sorting = button(exchangeSortByNet ? "Fichas netas  ▾" : "Nombre  ▾",
                CARD, () -> {});
        sorting.setTag("club.exchange.order"); sorting.setContentDescription("Orden de miembros del contador");
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        sortParams.setMarginStart(dp(6)); search.addView(sorting, sortParams);
        LinearLayout memberList = column(); rows.addView(memberList);
        LinearLayout footer = new LinearLayout(activity);
        footer.setPadding(dp(18), 0, dp(18), dp(14)); root.addView(footer);
        // Index 0 is the left action (request, collect or move to transfer) and index 1 the right
        // one (send or move to play); both start disabled until updateActions runs.
        Button[] actions = new Button[2];
        actions[0] = button("Solicitar", RED, () -> {
            if (!selected.containsKey(actor)) amount(collectionEnabled() ? "collect" : "request");
            else if (walletPanel != null) walletPanel.move("to-transfer");
        });
        actions[1] = button("Enviar", GREEN, () -> {
            if (!selected.containsKey(actor)) amount("send");
            else if (walletPanel != null) walletPanel.move("to-play");
        });
        actions[0].setTag("club.exchange.action.secondary");
        actions[1].setTag("club.exchange.action.primary");
        for (Button action : actions) {
            action.setEnabled(false); action.setMinHeight(dp(48));
            action.setMinimumHeight(dp(48));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(dp(2), 0, dp(2), 0); footer.addView(action, params);
        }
        // Relabels the footer only when the text changes. For the actor's own wallet, each button
        // follows walletPanel.canMove. For others, every selected member must allow the action.
        Runnable updateActions = () -> {
            boolean self = selected.containsKey(actor), manageChips = collectionEnabled();
            String leftLabel = self ? "Pasar a transferencias" : manageChips
                    ? "Retirar fichas" : "Solicitar";
            if (!leftLabel.contentEquals(actions[0].getText())) {
                actions[0].setText(leftLabel);
                actions[0].setBackground(surface(self ? CARD : RED));
            }
            String rightLabel = self ? "Pasar a juego" : "Enviar";
            if (!rightLabel.contentEquals(actions[1].getText())) actions[1].setText(rightLabel);
            if (self) {
                actions[0].setEnabled(walletPanel != null
                        && walletPanel.canMove("to-transfer"));
                actions[1].setEnabled(walletPanel != null
                        && walletPanel.canMove("to-play"));
            } else {
                actions[0].setEnabled(!selected.isEmpty() && selected.values().stream().allMatch(
                        member -> member.optBoolean(manageChips
                                ? "canCollectChips" : "canRequestChips")));
                // Sending also needs the balance to cover at least one unit per selected member
                // unless transfers are unlimited: available 3 with 4 selected disables it.
                actions[1].setEnabled(!selected.isEmpty() && (unlimitedTransfer || available >= selected.size())
                        && selected.values().stream().allMatch(
                        member -> member.optBoolean("canSendChips")));
            }
        };
        observe("/api/native/capabilities", capabilities -> {
            JSONObject collection = capabilities.optJSONObject(
                    "agentChipCollection");
            // Collection counts as supported only for these exact action and noticeKind values.
            collectionCapability = collection != null && "collect".equals(
                    collection.optString("action")) && "club-chip-debit".equals(
                    collection.optString("noticeKind"));
            updateActions.run();
            // Without wallet support any existing wallet panel is removed and the balance line
            // shown again.
            if (!AgentWalletPanel.supported(capabilities)) {
                if (walletPanel != null) walletSlot.removeView(walletPanel.view());
                walletPanel = null;
                balance.setVisibility(View.VISIBLE);
                updateActions.run();
                return;
            }
            // The wallet panel is built once per screen; later capabilities repaints leave it
            // alone.
            if (walletPanel != null) return;
            int wallet = generation;
            Consumer<Boolean> panelVisibility = visible -> {
                balance.setVisibility(visible ? View.GONE : View.VISIBLE);
                updateActions.run();
            };
            // Each wallet panel stays live only while it is the current panel of this screen.
            AgentWalletPanel[] agentWalletRef = new AgentWalletPanel[1];
            // The agent wallet stays live only on this screen's generation and while it is still
            // the current walletPanel, so a panel replaced by the principal one stops refreshing.
            BooleanSupplier agentWalletContext = () -> generation == wallet
                    && dialog != null && dialog.isShowing() && current.getAsBoolean()
                    && walletPanel == agentWalletRef[0];
            AgentWalletPanel agentWalletPanel = new AgentWalletPanel(
                    activity, api, actor, clubId, agentWalletContext, this::invalidate,
                    panelVisibility);
            agentWalletRef[0] = agentWalletPanel;
            walletPanel = agentWalletPanel;
            // When called, the supplier returns false unless the agent panel is live and the
            // principal earnings context holds. Otherwise it swaps the agent view for a principal
            // wallet panel in the same slot, refreshes it and returns true.
            walletPanel.initialPrincipalDiscovery(() -> {
                if (!agentWalletContext.getAsBoolean() || !principalEarningsContext.getAsBoolean())
                    return false;
                AgentWalletPanel[] walletRef = new AgentWalletPanel[1];
                BooleanSupplier principalContext = () -> generation == wallet
                        && dialog != null && dialog.isShowing() && current.getAsBoolean()
                        && principalEarningsContext.getAsBoolean()
                        && walletPanel == walletRef[0];
                walletRef[0] = AgentWalletPanel.principal(
                        activity, api, actor, clubId, theme.dark, principalContext,
                        this::invalidate, panelVisibility);
                walletSlot.removeView(agentWalletPanel.view()); walletPanel = walletRef[0];
                walletSlot.addView(walletPanel.view()); walletPanel.refresh();
                return true;
            });
            walletSlot.addView(walletPanel.view());
            walletPanel.refresh();
        });
        // The access section updates the collection flag and the quote and preview flags, then
        // refreshes any open counter operation and the footer.
        observeSection("access", "", access -> {
            collectionAccess = clubId.equals(access.optString("clubId"))
                    && Boolean.TRUE.equals(access.opt("chipCollection"));
            bindCounterExchangeAccess(access);
            if (counterOperation != null) counterOperation.refresh();
            updateActions.run();
        });
        // Net flow per counterpart comes from completed exchanges with positive amounts: positive
        // when the actor sent more. BigInteger keeps large sums from overflowing. Example: actor
        // sent 500 to B and received 200 from B, so B's flow is 300 and the row reads "Enviaste
        // 300 más…". The net order sorts by flow descending, then by name.
        Consumer<String> show = term -> {
            exchangeQuery = term;
            HashMap<String, BigInteger> flows = new HashMap<>();
            for (JSONObject operation : objects(exchanges)) {
                if (!"completed".equals(operation.optString("status"))) continue;
                String sender = operation.optString("senderId"), recipient = operation.optString("recipientId");
                long value = operation.optLong("amount"); if (value <= 0) continue;
                if (actor.equals(sender)) flows.merge(recipient, BigInteger.valueOf(value), BigInteger::add);
                else if (actor.equals(recipient)) flows.merge(sender, BigInteger.valueOf(-value), BigInteger::add);
            }
            ArrayList<JSONObject> sorted = objects(members);
            sorted.removeIf(member -> !matchesMember(member, term, exchangeRole));
            sorted.sort((left, right) -> {
                if (exchangeSortByNet) {
                    int net = flows.getOrDefault(right.optString("userId"), BigInteger.ZERO)
                            .compareTo(flows.getOrDefault(left.optString("userId"), BigInteger.ZERO));
                    if (net != 0) return net;
                }
                return left.optString("username").compareToIgnoreCase(
                        right.optString("username"));
            });
            LinearLayout siblings = column();
            TextView siblingGroup = text(("player".equals(exchangeRole)
                    ? "Jugadores" : roleName(exchangeRole)) + " · " + sorted.size(),
                    14, INK); siblingGroup.setTag("club.exchange.group");
            addRow(siblings, siblingGroup);
            Map<String, String> labels = new LinkedHashMap<>();
            // Updates the check marks of existing buttons found by tag, without rebuilding the
            // list.
            Runnable updateTargets = () -> labels.forEach((userId, label) -> {
                View option = memberList.findViewWithTag("club.exchange.target." + userId);
                if (!(option instanceof Button)) return;
                boolean choice = selected.containsKey(userId);
                option.setSelected(choice);
                ((Button) option).setText((choice ? "✓  " : "○  ") + label);
            });
            for (JSONObject member : sorted) {
                String userId = member.optString("userId");
                boolean self = actor.equals(userId), picked = selected.containsKey(userId);
                BigInteger net = flows.getOrDefault(userId, BigInteger.ZERO);
                String value = ChipDisplay.amount(new BigDecimal(net.abs()));
                String status = !flows.containsKey(userId) ? "Sin intercambios"
                        : net.signum() > 0
                        ? "Enviaste " + value + " más de las que recibiste" : net.signum() < 0
                        ? "Recibiste " + value + " más de las que enviaste" : "Enviado y recibido por igual";
                String identity = TableView.avatarGlyph(member.optInt("avatar")) + "   "
                        + rosterMemberName(member) + (self ? " · Tú" : "\n" + status);
                String chips = clubChipsLabel(member.opt("clubAvailableChips"));
                Object ownPlay = member.opt("ownPlayAvailable");
                Object ownTransfer = member.opt("ownTransferAvailable");
                // The actor's own row replaces the club chips line with a play/transfer split when
                // both values are valid integers.
                if (self && TableManagementPolicy.integer(ownPlay, 0)
                        && TableManagementPolicy.integer(ownTransfer, 0)) {
                    chips = "Para jugar · " + ChipDisplay.format(((Number) ownPlay).longValue())
                            + "\nPara transferir · " + ChipDisplay.format(((Number) ownTransfer).longValue());
                }
                identity += chips.isEmpty() ? "" : "\n" + chips;
                // Rows with no permitted action get no check mark and ignore taps.
                boolean actionable = self || member.optBoolean("canSendChips")
                        || member.optBoolean("canCollectChips") || member.optBoolean("canRequestChips");
                if (actionable) labels.put(userId, identity);
                Button item = button((actionable ? picked ? "✓  " : "○  " : "") + identity, CARD, () -> {});
                item.setTag("club.exchange.target." + userId); item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                item.setPadding(dp(12), dp(6), dp(12), dp(6));
                item.setSelected(picked); item.setClickable(actionable);
                // Tapping toggles selection. Picking yourself clears others, picking someone else
                // drops yourself, and a 21st pick is refused with a toast.
                if (actionable) item.setOnClickListener(ignored -> {
                    if (selected.containsKey(userId)) selected.remove(userId);
                    else {
                        if (self) selected.clear(); else selected.remove(actor);
                        if (selected.size() >= 20) { message("Puedes seleccionar hasta 20 miembros."); return; }
                        selected.put(userId, member);
                    }
                    updateTargets.run(); updateActions.run();
                });
                addRow(siblings, item);
            }
            NativeRows.patch(memberList, siblings, !ValueAnimator.areAnimatorsEnabled());
        };
        sorting.setOnClickListener(ignored -> NativeActionSheet.show(activity,
                "Ordenar miembros", java.util.Arrays.asList(orders), selected -> {
            exchangeSortByNet = selected == 1;
            sorting.setText(exchangeSortByNet ? "Fichas netas  ▾" : "Nombre  ▾");
            show.accept(query.getText().toString());
        }));
        rosterFilters(roleRow, "club.exchange.filter.", exchangeRole, selected -> {
            exchangeRole = selected;
            show.accept(query.getText().toString());
        });
        members = new JSONArray(); changed(query, show);
        // Shows the club total only when it is in scope and a valid integer. A gestor gets
        // reserved former members with a UUID id and an amount of at least 1. Members are
        // de-duplicated by userId (last wins). Selection is pruned to members still present and
        // refreshed with their new objects, so permission flags stay current.
        observeSection("counter-members", "", data -> {
            boolean scoped = clubId.equals(data.optString("clubId"));
            Object clubTotal = clubTotalValue(data); boolean showTotal = scoped
                    && TableManagementPolicy.integer(clubTotal, 0); total.setVisibility(
                            showTotal ? View.VISIBLE : View.GONE);
            if (showTotal) total.setText("Fichas del club · "
                    + ChipDisplay.format(((Number) clubTotal).longValue()));
            reserved.clear();
            if ("gestor".equals(role) && scoped) for (JSONObject item : objects(
                    data.optJSONArray("reservedMembers"))) if (ClubProfilePolicy.uuid(
                            item.optString("userId")) && TableManagementPolicy.integer(
                                    item.opt("amount"), 1)) reserved.add(item);
            collectReserved.setVisibility(reserved.isEmpty() ? View.GONE : View.VISIBLE);
            Map<String, JSONObject> mapped = new LinkedHashMap<>();
            if (scoped) for (JSONObject member : objects(data.optJSONArray("members"))) {
                mapped.put(member.optString("userId"), member);
            }
            members = new JSONArray(mapped.values());
            selected.keySet().retainAll(mapped.keySet());
            selected.replaceAll((userId, ignored) -> mapped.get(userId));
            if (counterOperation != null) counterOperation.memberBalances(members);
            updateActions.run(); show.accept(query.getText().toString());
        });
        String exchangePath = "/api/union/club-tools?clubId=" + encode(clubId)
                + "&section=exchanges";
        // The extra runnable sets the balance label without a value on the first response, even a
        // failed one; successful reads then add the amount.
        observe(exchangePath, data -> {
            readExchanges(data); balance.setText("Fichas disponibles para enviar     ◉ "
                    + transferLabel()); request.setVisibility(supervisor == null ? View.GONE : View.VISIBLE);
            updateActions.run(); show.accept(query.getText().toString());
        }, () -> balance.setText("Fichas disponibles para enviar"));
    }

    /**
     * Empty text when the value is missing or not a non-negative integer.
     */
    private String clubChipsLabel(Object value) {
        return TableManagementPolicy.integer(value, 0)
                ? "Fichas en este club · " + ChipDisplay.format(((Number) value).longValue()) : "";
    }

    /**
     * "…" while the balance is still unknown (-1).
     */
    private String transferLabel() {
        if (unlimitedTransfer) return "Ilimitadas";
        return available < 0 ? "…" : ChipDisplay.format(available);
    }
    /**
     * Uses a copy of the current selection in tap order.
     */
    private void amount(String action) { amount(action, new ArrayList<>(selected.values())); }
    private void amount(String action, JSONObject single) {
        if (single != null) amount(action, java.util.Collections.singletonList(single));
    }

    /**
     * Refuses empty targets, non-managers, a non-current club, or the actor among the targets.
     * Reserved withdrawal is only for a gestor with one target. Collecting needs collection
     * enabled and canCollectChips true on every target. When quotes are allowed, sending and
     * collecting go to a CounterOperationDialog; everything else gets the keypad screen below.
     */
    private void amount(String action, List<JSONObject> members) {
        if (members.isEmpty() || !manager || !current.getAsBoolean()
                || members.stream().anyMatch(member -> actor.equals(member.optString("userId")))) return;
        boolean send = action.equals("send"), reserved = action.equals("collect-reserved");
        boolean collect = action.equals("collect") || reserved;
        if (reserved && !"gestor".equals(role) || reserved && members.size() != 1
                || collect && !reserved && (!collectionEnabled() || members.stream().anyMatch(
                        member -> !Boolean.TRUE.equals(member.opt("canCollectChips"))))) return;
        if (!reserved && (send || collect) && canQuoteExchangeFunds) {
            if (counterOperation != null) counterOperation.close();
            counterOperation = new CounterOperationDialog(activity, theme.dark, api, actor,
                    clubId, action, members, available, unlimitedTransfer,
                    () -> {
                        Dialog active = dialog;
                        return active != null && active.isShowing() && canQuoteExchangeFunds
                                && current.getAsBoolean();
                    },
                    this::invalidate);
            counterOperation.debtAccess(() -> canPreviewDebtExchange
                    && principalCounterContext.getAsBoolean());
            counterOperation.open();
            return;
        }
        long reservedAvailable = reserved ? members.get(0).optLong("amount") : 0;
        ChipDisplay.Rate rate = ChipDisplay.currentRate();
        // Any rate code other than "MN" uses decimal entry; limit is the per-member cap derived
        // from transferUnits for the rate's money version.
        boolean decimal = !"MN".equals(rate.code); long limit = ChipDisplay.transferUnits(1_000_000_000L, 1,
                rate.moneyVersion);
        String unit = decimal ? rate.code : "fichas";
        String actionLabel = send ? "Enviar" : reserved ? "Retirar fichas reservadas"
                : collect ? "Retirar fichas" : "Solicitar";
        // Replaces the counter screen, so its reads stop; back returns to the default accounting
        // tab.
        screen(actionLabel, this::accounting);
        int count = members.size();
        TextView selectedCount = text("Miembros seleccionados    " + count, 13, MUTED);
        selectedCount.setPadding(0, 0, 0, dp(4)); rows.addView(selectedCount);
        HorizontalScrollView recipientScroll = new HorizontalScrollView(activity);
        recipientScroll.setFillViewport(true); LinearLayout recipientCards = new LinearLayout(activity);
        recipientCards.setGravity(Gravity.CENTER_HORIZONTAL);
        recipientScroll.addView(recipientCards); rows.addView(recipientScroll);
        Map<String, TextView> recipientBalances = new LinkedHashMap<>();
        for (JSONObject member : members) {
            String userId = member.optString("userId"); LinearLayout card = column();
            card.setGravity(Gravity.CENTER); card.setPadding(dp(6), dp(6), dp(6), dp(6));
            card.setBackground(surface(CARD));
            TextView name = text(TableView.avatarGlyph(member.optInt("avatar")) + "\n"
                    + member.optString("username"), 15, INK);
            name.setGravity(Gravity.CENTER); name.setPadding(0, 0, 0, dp(3)); card.addView(name);
            TextView balance = text(reserved ? "Fichas reservadas · "
                            + ChipDisplay.amount(rate, reservedAvailable)
                            : clubChipsLabel(member.opt("clubAvailableChips")),
                    12, 0xFFA9E4C5);
            balance.setGravity(Gravity.CENTER); balance.setPadding(0, 0, 0, 0);
            balance.setTag("club.exchange.recipient." + userId + ".balance");
            card.addView(balance, new LinearLayout.LayoutParams(-1, -2));
            recipientBalances.put(userId, balance);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(156), -2);
            cardParams.setMargins(dp(3), dp(4), dp(3), dp(4)); recipientCards.addView(card, cardParams);
        }
        // Recipient balances stay live through the counter-members read, except in reserved mode,
        // which shows the fixed reserved amount.
        if (!reserved) observeSection("counter-members", "", response -> {
            Map<String, Object> balances = new HashMap<>();
            if (clubId.equals(response.optString("clubId"))) for (JSONObject member : objects(
                    response.optJSONArray("members"))) balances.put(member.optString("userId"),
                            member.opt("clubAvailableChips"));
            recipientBalances.forEach((userId, balance) -> {
                String label = clubChipsLabel(balances.get(userId));
                if (!label.contentEquals(balance.getText())) balance.setText(label);
            });
        });
        // In landscape the amount panel and keypad scroll with the rows; in portrait they sit
        // fixed below the scroll area.
        boolean compact = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout numericPanel = compact ? rows : column();
        if (!compact) { numericPanel.setPadding(dp(18), 0, dp(18), 0); root.addView(numericPanel); }
        TextView amountCaption = text((count == 1 ? "Cantidad" : "Cantidad por miembro") + " · " + unit, 14, MUTED);
        amountCaption.setGravity(Gravity.CENTER); amountCaption.setPadding(0, 0, 0, 0);
        numericPanel.addView(amountCaption, new LinearLayout.LayoutParams(-1, dp(26)));
        TextView display = text("◉ 0", 29, INK); display.setGravity(Gravity.CENTER);
        display.setPadding(0, 0, 0, 0); display.setSingleLine();
        display.setEllipsize(TextUtils.TruncateAt.START);
        display.setAutoSizeTextTypeUniformWithConfiguration(12, 29, 1, TypedValue.COMPLEX_UNIT_SP);
        numericPanel.addView(display, new LinearLayout.LayoutParams(-1, dp(38)));
        TextView totalText = text("", 13, MUTED); totalText.setGravity(Gravity.CENTER);
        totalText.setPadding(0, 0, 0, dp(4)); numericPanel.addView(totalText);
        // rawDigits holds the typed characters including the comma; value[0] holds the last parsed
        // per-member amount.
        StringBuilder rawDigits = new StringBuilder();
        long[] value = {0}; Switch everything = new Switch(activity);
        everything.setText(collect ? "Retirar todas las fichas disponibles"
                : "Solicitar todas las fichas disponibles");
        everything.setTextColor(INK);
        if (!send && !reserved) numericPanel.addView(everything,
                new LinearLayout.LayoutParams(-1, dp(36)));
        Button primary = button(actionLabel, send ? GREEN : RED, () -> {});
        primary.setEnabled(false);
        // Recomputes everything from rawDigits. An amount above limit counts as 0 and shows the
        // maximum hint. total is count × amount. The primary button is enabled unless an amount
        // check fails or an operation is pending. Example: 3 members × 200 while sending with
        // available 500 gives total 600 > 500, so it is disabled.
        Runnable refresh = () -> {
            boolean maximum = !send && everything.isChecked();
            String digits = rawDigits.toString();
            long raw = ChipInput.read(rate, digits, 0);
            long entered = raw > limit ? 0 : raw;
            value[0] = entered; long totalValue = count * entered;
            String shown = decimal ? ChipInput.padText(rate, digits)
                    : number(Long.parseLong(ChipDisplay.input(rate, entered)));
            String adjustment = maximum ? "" : raw > limit
                    ? "Máximo por miembro · " + ChipDisplay.amount(rate, limit)
                    : ChipInput.adjustment(rate, digits);
            SpannableString amountText = new SpannableString(maximum ? "◉ Todo" : "◉ " + shown);
            amountText.setSpan(new ForegroundColorSpan(0xFFE34657), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            display.setText(amountText);
            String summary = send ? unlimitedTransfer ? "Fichas para transferir · Ilimitadas"
                    : "Saldo disponible en este club · "
                            + (available < 0 ? "…" : ChipDisplay.amount(rate, available))
                    : reserved ? "Saldo reservado en este club · "
                            + ChipDisplay.amount(rate, reservedAvailable)
                    : collect ? "Se retiran las fichas disponibles de este club y se avisa al jugador."
                    : "Cada miembro debe aceptar su solicitud."; totalText.setText(summary
                    + (maximum ? "\nSe usará el saldo disponible al enviar."
                    : count > 1 ? "\nTotal · " + ChipDisplay.amount(rate, totalValue) : "")
                    + (adjustment.isEmpty() ? "" : "\n" + adjustment));
            // With "all available" on, the amount checks are skipped and only a pending operation
            // disables the button.
            primary.setEnabled(!(!maximum
                    && (value[0] <= 0 || send && !unlimitedTransfer
                    && totalValue > available || reserved && totalValue > reservedAvailable)
                    || api.hasPending(actor)));
        };
        refresh.run(); LinearLayout pad = column();
        // INVISIBLE instead of GONE keeps the keypad's space, so the layout does not jump when the
        // switch toggles.
        everything.setOnCheckedChangeListener((switchButton, maximum) -> {
            pad.setVisibility(maximum ? View.INVISIBLE : View.VISIBLE); refresh.run();
        }); (numericPanel == rows ? rows : root).addView(pad);
        // The bottom-left key is blank and hidden when the rate uses whole units, which removes
        // the comma.
        for (String[] line : new String[][]{{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"},
                {ChipDisplay.wholeUnits(rate.code) ? "" : ",", "0", "⌫"}}) {
            LinearLayout padRow = new LinearLayout(activity); pad.addView(padRow);
            for (String digit : line) {
                // Backspace drops one character. A comma is accepted once and gets a leading 0
                // when typed first. In decimal mode, digits stop at 86 integer characters or 2
                // after the comma; otherwise a digit that would exceed the limit is ignored. A
                // lone leading "0" is replaced, so "0" then "5" becomes "5".
                Runnable input = () -> {
                    if (digit.isEmpty()) return;
                    if (digit.equals("⌫")) {
                        if (rawDigits.length() > 0) rawDigits.setLength(rawDigits.length() - 1);
                    } else if (digit.equals(",")) {
                        if (rawDigits.indexOf(",") >= 0) return;
                        if (rawDigits.length() == 0) rawDigits.append('0'); rawDigits.append(',');
                    } else {
                        int comma = rawDigits.indexOf(",");
                        if (decimal ? comma < 0 ? rawDigits.length() >= 86 : rawDigits.length() - comma - 1 >= 2
                                : ChipDisplay.exceedsMaximum(rate, rawDigits.toString() + digit, limit)) return;
                        if (rawDigits.length() == 1 && rawDigits.charAt(0) == '0') rawDigits.setLength(0);
                        rawDigits.append(digit);
                    }
                    refresh.run();
                };
                Button key = button(digit, CARD, input);
                if (digit.isEmpty()) key.setVisibility(View.INVISIBLE);
                key.setTextSize(21); padRow.addView(key, new LinearLayout.LayoutParams(0, dp(44), 1));
            }
        }
        primary.setMinHeight(dp(48)); primary.setMinimumHeight(dp(48));
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(-1, -2);
        primaryParams.setMargins(dp(18), 0, dp(18), dp(14)); root.addView(primary, primaryParams);
        // Disables the button, then builds a body with a single targetUserId or a targetUserIds
        // array and either allAvailable or amount. Requests and sends go straight to the exchange
        // endpoint. Collections add clubOnly (except reserved) and ask for confirmation; closing
        // that prompt re-runs refresh to re-enable the button.
        Runnable submit = () -> {
            primary.setEnabled(false); JSONArray ids = new JSONArray();
            for (JSONObject member : members) ids.put(member.optString("userId"));
            boolean maximum = !send && everything.isChecked();
            JSONObject body = json("clubId", clubId, "action", action,
                    count == 1 ? "targetUserId" : "targetUserIds", count == 1
                            ? ids.optString(0) : ids, maximum ? "allAvailable" : "amount",
                    maximum ? Boolean.TRUE : value[0]);
            if (!collect) mutate(body, "Intercambio");
            else {
                if (!reserved) try { body.put("clubOnly", true); } catch (JSONException error) {
                    throw new IllegalArgumentException(error);
                }
                int token = generation;
                String detail = maximum ? "Todas las fichas disponibles de cada jugador."
                        : ChipDisplay.amount(rate, value[0]) + (reserved
                        ? " del saldo reservado de " + members.get(0).optString("username") + "."
                        : " por jugador.");
                AlertDialog confirmation = new AlertDialog.Builder(activity).setTitle("Confirmar retiro")
                        .setMessage(detail + " Se avisará a " + count + (count == 1 ? " jugador." : " jugadores."))
                        .setNegativeButton("Cancelar", null).setPositiveButton("Retirar", (dialog, option) -> {
                            if (token != generation || !current.getAsBoolean()) return;
                            mutate(body, "Intercambio");
                        }).create();
                confirmation.setOnDismissListener(ignored -> {
                    if (token == generation) refresh.run();
                });
                NativeActionSheet.showImmersive(confirmation);
            }
        };
        primary.setOnClickListener(ignored -> submit.run());
        // In send mode the exchanges read keeps available current, so the limit check follows
        // balance changes.
        if (send) observeSection("exchanges", "", data -> { readExchanges(data); refresh.run(); });
    }
    /**
     * The auto-reject switch posts its new state. switching suppresses the listener while the code
     * sets the switch itself, and a failure puts the switch back to the last read autoReject. It
     * is enabled only once the balance is known and no operation is pending.
     */
    private void requestsPanel() {
        LinearLayout controls = new LinearLayout(activity); controls.setGravity(Gravity.CENTER_VERTICAL);
        rows.addView(controls); TextView balance = text("", 13, INK);
        controls.addView(balance, new LinearLayout.LayoutParams(0, dp(43), 1));
        Switch rejectAll = new Switch(activity); rejectAll.setText("Rechazo automático");
        rejectAll.setTextSize(11); rejectAll.setTextColor(MUTED); rejectAll.setEnabled(false);
        controls.addView(rejectAll); LinearLayout list = column(); rows.addView(list);
        boolean[] switching = {false};
        rejectAll.setOnCheckedChangeListener((ignored, checked) -> {
            if (switching[0]) return; rejectAll.setEnabled(false);
            send("/api/union/club-tools/exchange", json("clubId", clubId, "action", "auto-reject",
                            "enabled", checked), () -> accounting("Solicitud de ficha"),
                    error -> { message(error.getMessage()); switching[0] = true;
                        rejectAll.setChecked(autoReject); switching[0] = false;
                        rejectAll.setEnabled(!api.hasPending(actor)); });
        });
        observeSection("exchanges", "", data -> {
            readExchanges(data); balance.setText("Fichas disponibles · " + transferLabel());
            switching[0] = true; rejectAll.setChecked(autoReject); switching[0] = false;
            rejectAll.setEnabled(available >= 0 && !api.hasPending(actor)); paintRequests(list);
        });
    }
    /**
     * Lists pending exchanges only. Cards with canDecide get confirm-guarded approve and reject
     * buttons; the others show why no decision is possible.
     */
    private void paintRequests(LinearLayout list) {
        LinearLayout next = column();
        for (JSONObject exchange : objects(exchanges)) {
            if (!"pending".equals(exchange.optString("status"))) continue;
            LinearLayout card = column();
            card.setTag("club.chip.request." + exchange.optString("id"));
            card.addView(new ClubExchangeCard(activity, exchange),
                    new LinearLayout.LayoutParams(-1, -2));
            if (exchange.optBoolean("canDecide")) {
                LinearLayout actions = new LinearLayout(activity); card.addView(actions);
                for (String decision : new String[]{"reject", "approve"}) {
                    boolean approve = decision.equals("approve");
                    addAction(actions, button(approve ? "Aprobar" : "Rechazar", approve ? GREEN : RED,
                            () -> NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                            .setTitle(approve ? "Aprobar solicitud" : "Rechazar solicitud")
                            .setMessage(ChipDisplay.amount(exchange.optLong("amount")) + " · "
                                    + exchange.optString("recipientName"))
                            .setNegativeButton("Cancelar", null).setPositiveButton("Confirmar", (whole, part)
                                    -> mutate(json("clubId", clubId, "action", decision,
                                    "exchangeId", exchange.optString("id")), "Solicitud de ficha")).create())));
                }
            } else card.addView(text(exchange.optBoolean("decisionUnavailable")
                    ? "Esta solicitud ya no se puede aprobar." : "Esperando respuesta del miembro", 13, MUTED));
            next.addView(card, new LinearLayout.LayoutParams(-1, -2));
        }
        if (next.getChildCount() == 0) next.addView(text(autoReject
                ? "Actualmente rechazando todas las solicitudes de fichas."
                : "No hay solicitudes pendientes.", 13, MUTED));
        NativeRows.patch(list, next, !ValueAnimator.areAnimatorsEnabled());
    }
    /**
     * Prefers the total including transfers and falls back to the attributed total when the former
     * key is absent.
     */
    static Object clubTotalValue(JSONObject data) {
        Object total = data.opt("clubTotalWithTransfer");
        return total == null ? data.opt("clubAttributedTotal") : total;
    }

    /**
     * Exchange writes reopen the given accounting tab on success.
     */
    private void mutate(JSONObject body, String next) {
        send("/api/union/club-tools/exchange", body, () -> accounting(next));
    }
    private void send(String path, JSONObject body, Runnable after) {
        send(path, body, after, error -> message(error.getMessage()));
    }
    /**
     * Drops writes when the club is not current or when a program write is made with tournaments
     * off. A successful leave or close runs its continuation even after the panel closed. Other
     * results need an open dialog. On error, a retry button is appended when NativeApi still has a
     * pending operation for the actor. On success a receipt is shown, and a request that came back
     * rejected triggers the auto-reject notice.
     */
    private void send(String path, JSONObject body, Runnable after, Consumer<NativeApi.ApiError> onError) {
        if (!current.getAsBoolean() || ("/api/union/club-tools/program".equals(path)
                && !tournamentsEnabled.getAsBoolean())) return;
        boolean leaving = "/api/union/members/leave".equals(path)
                || "/api/union/clubs/close".equals(path);
        api.mutate(actor, path, body, (data, error) -> {
            if (error == null && leaving) { after.run(); return; }
            if (dialog == null || !current.getAsBoolean()) return;
            if (error != null) {
                onError.accept(error);
                if (api.hasPending(actor)) addRow(rows, button("Comprobar la operación", CARD,
                        () -> api.retryPending(actor, (retried, retryError) -> {
                            if (retryError == null && (leaving || dialog != null
                                    && current.getAsBoolean())) after.run();
                            else if (retryError != null && dialog != null
                                    && current.getAsBoolean()) onError.accept(retryError);
                        })));
            }
            else {
                DebtCashReceipt.show(activity, theme.dark, data);
                JSONObject operation = data.optJSONObject("exchange");
                if ("request".equals(body.optString("action")) && operation != null
                        && "rejected".equals(operation.optString("status")))
                    message("El miembro rechazó automáticamente la solicitud.");
                after.run();
            }
        });
    }
    /**
     * Ticket/voucher form. Each type button rebuilds the form. The member starts as prefillMember
     * and the actor cannot pick themself. Only tournaments starting in the future are offered, and
     * the expiry is picked forward from now. Continue validates and then confirms; success clears
     * the prefill and reopens the tab.
     */
    private void issue(JSONObject system, JSONArray members, boolean voucherMode) {
        if (!tournamentsEnabled.getAsBoolean()) return;
        rows.removeAllViews(); rows.addView(text("Saldo del agente    ◉ "
                + ChipDisplay.format(system.optLong("available")), 15, INK));
        LinearLayout types = new LinearLayout(activity); rows.addView(types);
        types.addView(button("Billete", voucherMode ? CARD : GREEN,
                () -> issue(system, members, false)), new LinearLayout.LayoutParams(0, dp(41), 1));
        types.addView(button("Voucher", voucherMode ? GREEN : CARD,
                () -> issue(system, members, true)), new LinearLayout.LayoutParams(0, dp(41), 1));
        JSONObject[] selectedMember = {prefillMember}, selectedTournament = {null};
        Button memberButton = button(selectedMember[0] == null ? "Elige miembro  ▾"
                : selectedMember[0].optString("username"), CARD, () -> {});
        memberButton.setOnClickListener(ignored -> choose("Elige miembro", members, "username",
                member -> !actor.equals(member.optString("userId")), member -> {
                    selectedMember[0] = member;
                    memberButton.setText(member.optString("username"));
                }));
        addRow(rows, memberButton); EditText valueField = search("", "");
        valueField.setInputType(InputType.TYPE_CLASS_NUMBER); ChipInput.bind(valueField);
        valueField.setHint("Valor del voucher · " + ChipInput.unit(valueField));
        if (voucherMode) rows.addView(valueField, new LinearLayout.LayoutParams(-1, dp(40)));
        else {
            Button tournamentButton = button("Elige torneo  ▾", CARD, () -> {});
            tournamentButton.setOnClickListener(ignored -> choose("Elige torneo",
                    system.optJSONArray("tournaments"), "name", item
                            -> item.optLong("startsAt") > System.currentTimeMillis(), tournament -> {
                        selectedTournament[0] = tournament;
                        tournamentButton.setText(tournament.optString("name"));
                    }));
            addRow(rows, tournamentButton);
        }
        long[] expiry = {0};
        Button expiryButton = button("Selecciona fecha y hora de caducidad  ▾", CARD, () -> {});
        expiryButton.setOnClickListener(ignored -> pickDate(selected -> {
            expiry[0] = selected; expiryButton.setText(dateTime(selected));
        })); addRow(rows, expiryButton);
        addRow(rows, button("Continuar", GREEN, () -> {
            if (!tournamentsEnabled.getAsBoolean()) return;
            if (selectedMember[0] == null || expiry[0] <= System.currentTimeMillis()
                    || !voucherMode && selectedTournament[0] == null) { message(
                    "Elige miembro, entrada y caducidad."); return; }
            long value = voucherMode ? ChipInput.read(valueField, -1)
                    : selectedTournament[0].optLong("buyIn");
            // Rejects a negative value, a zero voucher, or a value above the agent balance from
            // the programs read.
            if (value < 0 || voucherMode && value == 0 || value > system.optLong("available")) {
                message("Revisa el valor y tu saldo."); return;
            }
            JSONObject body = voucherMode ? json("clubId", clubId, "action", "voucher",
                    "targetUserId", selectedMember[0].optString("userId"), "amount", value,
                    "expiresAt", expiry[0]) : json("clubId", clubId, "action", "ticket",
                    "targetUserId", selectedMember[0].optString("userId"),
                    "tournamentId", selectedTournament[0].optString("id"), "expiresAt", expiry[0]);
            NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                    .setTitle(voucherMode ? "Enviar voucher" : "Enviar boleto")
                    .setMessage(selectedMember[0].optString("username") + " · " + (voucherMode
                            ? ChipInput.amount(valueField, value) : ChipDisplay.amount(value))
                            + " · " + dateTime(expiry[0]))
                    .setNegativeButton("Cancelar", null).setPositiveButton("Enviar", (whole, part) -> {
                        if (tournamentsEnabled.getAsBoolean()) send("/api/union/club-tools/program",
                                body, () -> { prefillMember = null; accounting("Enviar Ticket"); });
                    }).create());
        }));
    }
    /**
     * Lists tournaments with buy-in and flags. Enrolment is disabled once registered or started,
     * and organizers also get a cancel button for each tournament.
     */
    private void showTournaments(JSONObject data) {
        if (organizer) addRow(rows, button("Crear torneo", GREEN, this::createTournament));
        JSONObject subscription = data.optJSONObject("subscription");
        if (subscription != null) rows.addView(text("Suscripción vigente hasta "
                + dateTime(subscription.optLong("expiresAt")), 13, 0xFF4BD98E));
        for (JSONObject tournament : objects(data.optJSONArray("tournaments"))) {
            String name = tournament.optString("name"), time = dateTime(tournament.optLong("startsAt")),
                    buyIn = ChipDisplay.amount(tournament.optLong("buyIn"));
            boolean exclusive = tournament.optBoolean("exclusive");
            Button button = button(name + "\n" + time + " · " + buyIn
                    + (exclusive ? " · Exclusivo" : "")
                    + (tournament.optBoolean("registered") ? " · Inscrito" : ""), CARD,
                    () -> enroll(tournament, data));
            button.setEnabled(!tournament.optBoolean("registered")
                    && tournament.optLong("startsAt") > System.currentTimeMillis());
            addRow(rows, button);
            if (organizer) addRow(rows, button("Cancelar torneo", RED,
                    () -> NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                    .setTitle("Cancelar " + tournament.optString("name"))
                    .setMessage("Las fichas de las inscripciones y los boletos reservados regresarán a quienes las aportaron.")
                    .setNegativeButton("Volver", null).setPositiveButton("Cancelar torneo", (whole, part)
                            -> send("/api/union/club-tools/program", json("clubId", clubId,
                            "action", "cancel", "tournamentId", tournament.optString("id")),
                            this::tournaments)).create())));
        }
        if (objects(data.optJSONArray("tournaments")).isEmpty()) rows.addView(text("No hay torneos abiertos.", 13, MUTED));
    }
    /**
     * Sends the form as entered: capacity is -1 when not a number, and the buy-in falls back to
     * the -1 passed to ChipInput.read.
     */
    private void createTournament() {
        if (!tournamentsEnabled.getAsBoolean()) return;
        screen("Crear torneo", this::tournaments);
        EditText[] fields = {search("Nombre", ""), search("", ""), search("Cupo", "")};
        for (EditText field : fields) rows.addView(field, new LinearLayout.LayoutParams(-1, dp(44)));
        fields[1].setInputType(InputType.TYPE_CLASS_NUMBER);
        fields[2].setInputType(InputType.TYPE_CLASS_NUMBER);
        ChipInput.bind(fields[1]); fields[1].setHint("Entrada · " + ChipInput.unit(fields[1]));
        CheckBox exclusive = new CheckBox(activity); exclusive.setText("Exclusivo para suscriptores");
        exclusive.setTextColor(INK); rows.addView(exclusive);
        long[] startsAt = {0}; Button dateButton = button("Selecciona fecha y hora  ▾", CARD, () -> {});
        dateButton.setOnClickListener(ignored -> pickDate(selected -> {
            startsAt[0] = selected; dateButton.setText(dateTime(selected));
        })); addRow(rows, dateButton);
        addRow(rows, button("Crear", GREEN, () -> send("/api/union/club-tools/program",
                json("clubId", clubId, "action", "create", "name", fields[0].getText().toString(),
                        "startsAt", startsAt[0], "buyIn", ChipInput.read(fields[1], -1),
                        "capacity", parse(fields[2]), "exclusive", exclusive.isChecked()), this::tournaments)));
    }
    /**
     * The first option pays from personal balance with a JSON null passId. Other options are the
     * actor's issued, unexpired passes: vouchers for any tournament, tickets only for this
     * tournament.
     */
    private void enroll(JSONObject tournament, JSONObject system) {
        if (!tournamentsEnabled.getAsBoolean()) return;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Object> ids = new ArrayList<>();
        labels.add("Pagar con saldo personal"); ids.add(JSONObject.NULL);
        for (JSONObject pass : objects(system.optJSONArray("passes"))) {
            if (!actor.equals(pass.optString("userId")) || !"issued".equals(pass.optString("status"))
                    || pass.optLong("expiresAt") <= System.currentTimeMillis()) continue;
            boolean voucher = "voucher".equals(pass.optString("kind"));
            if (!voucher && !tournament.optString("id").equals(pass.optString("tournamentId"))) continue;
            labels.add(voucher ? "Voucher · " + ChipDisplay.amount(pass.optLong("amount")) : "Boleto reservado");
            ids.add(pass.optString("id"));
        }
        NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
                .setTitle("Inscripción · " + tournament.optString("name"))
                .setItems(labels.toArray(new String[0]), (whole, part)
                        -> send("/api/union/club-tools/program", json("clubId", clubId,
                        "action", "enroll", "tournamentId", tournament.optString("id"),
                        "passId", ids.get(part)), this::tournaments)).setNegativeButton("Cancelar", null).create());
    }
    /**
     * Offers only the entries accepted by the filter, labelled by the given key; an empty result
     * shows a toast instead of a list.
     */
    private void choose(String title, JSONArray source, String key, Predicate<JSONObject> accept,
                        Consumer<JSONObject> selected) {
        ArrayList<JSONObject> values = objects(source); values.removeIf(value -> !accept.test(value));
        if (values.isEmpty()) { message("No hay opciones disponibles."); return; }
        String[] labels = new String[values.size()];
        for (int index = 0; index < labels.length; index++) labels[index] = values.get(index).optString(key);
        NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(title).setItems(labels,
                (whole, part) -> selected.accept(values.get(part))).setNegativeButton("Cancelar", null).create());
    }
    private void pickDate(LongConsumer time) { pickDate(true, time); }
    /**
     * Picks a date and then a time, with seconds and milliseconds zeroed. forward allows only
     * today or later; otherwise only today or earlier.
     */
    private void pickDate(boolean forward, LongConsumer time) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, (picker, year, month, day) -> {
            calendar.set(year, month, day);
            NativeActionSheet.showImmersive(new TimePickerDialog(activity, (timePicker, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour); calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
                time.accept(calendar.getTimeInMillis());
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (forward) dialog.getDatePicker().setMinDate(System.currentTimeMillis());
        else dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        NativeActionSheet.showImmersive(dialog);
    }
    /**
     * Returns -1 for empty or non-numeric input.
     */
    private static long parse(EditText field) {
        try { return Long.parseLong(field.getText().toString()); } catch (NumberFormatException error) { return -1; }
    }
    private static String dateTime(long value) {
        return DateFormat.format("yyyy-MM-dd HH:mm", value).toString();
    }
    private void message(String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
    /**
     * Example: days 7, offset 0 covers 00:00 six days ago up to now. Offset 7 covers 00:00
     * thirteen days ago up to one millisecond before 00:00 six days ago.
     */
    private void report(int days, int offset) {
        reportRange(rangeStart(days, offset), rangeEnd(offset), days, offset);
    }

    /**
     * Union financial scope needs the earnings context, the admin role, and
     * DailyEarningsView.clubScope accepting the report for this club and actor.
     */
    private boolean unionFinancialScope(JSONObject report) {
        return earningsContext.getAsBoolean() && "admin".equals(role)
                && DailyEarningsView.clubScope(report, clubId, actor, true);
    }

    /**
     * Delegates to TableManagementPolicy.integer with a negative floor instead of the 0 used for
     * counts, fees and versions.
     */
    private static boolean signedResult(Object value) {
        return TableManagementPolicy.integer(value, -9007199254740991L);
    }

    /**
     * Returns an empty object for another club and the report unchanged in union financial scope.
     * Otherwise it rebuilds tables and players without fees or table nets, keeping a net only for
     * the actor's own entry, and only under a personal scope for this club and actor. A null put
     * removes the key, so a player without wins also loses the "wins" key.
     */
    private JSONObject scopedReport(JSONObject report) {
        if (report == null || !clubId.equals(report.optString("clubId"))) return new JSONObject();
        if (unionFinancialScope(report)) return report;
        JSONObject personalScope = report.optJSONObject("personalResultsScope");
        boolean personalFinancialScope = earningsContext.getAsBoolean() && personalScope != null
                && clubId.equals(personalScope.optString("clubId"))
                && actor.equals(personalScope.optString("userId"));
        JSONArray tables = new JSONArray();
        for (JSONObject table : objects(report.optJSONArray("tables"))) {
            JSONArray players = new JSONArray();
            for (JSONObject player : objects(table.optJSONArray("players"))) {
                String identity = player.optString("id");
                players.put(json("id", identity, "name", player.optString("name"),
                        "hands", player.optLong("hands"), "wins", player.opt("wins"),
                        "net", personalFinancialScope && actor.equals(identity)
                                && signedResult(player.opt("net")) ? player.opt("net") : null));
            }
            tables.put(json("id", table.optString("id"), "name", table.optString("name"),
                    "variant", table.optString("variant"), "hands", table.optLong("hands"),
                    "firstAt", table.optLong("firstAt"), "lastAt", table.optLong("lastAt"),
                    "players", players));
        }
        return json("clubId", clubId, "from", report.optLong("from"), "to", report.optLong("to"),
                "hands", report.optLong("hands"), "coverage", report.optJSONObject("coverage"),
                "tables", tables);
    }

    /**
     * Each part appears only when its value passes the check, so a scoped report without net or
     * fee gives an empty string.
     */
    private static String financialLine(JSONObject source) {
        return (signedResult(source.opt("net"))
                ? " · Ganancias y pérdidas " + ChipDisplay.format(source.optLong("net")) : "")
                + (TableManagementPolicy.integer(source.opt("fee"), 0)
                ? " · Cargo " + ChipDisplay.format(source.optLong("fee")) : "");
    }
    /**
     * ‹ moves back one window and › forward, stopping at offset 0 where › is disabled. A custom
     * range keeps days and offset for the arrows. Choosing a tab resets the offset. Export is
     * ignored if the earnings scope changed after painting.
     */
    private void reportRange(long from, long to, int days, int offset) {
        screen("Datos del club", null);
        LinearLayout controls = new LinearLayout(activity); rows.addView(controls);
        controls.addView(button("‹", CARD, () -> report(days, offset + days)),
                new LinearLayout.LayoutParams(dp(38), dp(37)));
        TextView range = text(DateFormat.format("yyyy-MM-dd", from) + " ~ "
                + DateFormat.format("yyyy-MM-dd", to), 13, INK); range.setGravity(Gravity.CENTER);
        controls.addView(range, new LinearLayout.LayoutParams(0, dp(37), 1));
        range.setContentDescription("Seleccionar intervalo de fechas");
        range.setOnClickListener(ignored -> pickDate(false, start -> pickDate(false, end -> {
            if (start <= end) reportRange(start, end, days, offset);
            else message("Revisa el intervalo de fechas.");
        })));
        Button next = button("›", CARD, () -> report(days, Math.max(0, offset - days)));
        next.setEnabled(offset > 0); controls.addView(next, new LinearLayout.LayoutParams(dp(38), dp(37)));
        TextView zone = text("Zona horaria   " + DateFormat.format("zzzz", to), 11, MUTED);
        zone.setGravity(Gravity.CENTER); rows.addView(zone);
        // The tab label's leading number becomes the window: "14 días" gives 14.
        tabs(new String[]{"1 día", "7 días", "14 días"}, days == 1
                ? "1 día" : days + " días", selected -> report(Integer.parseInt(selected.split(" ")[0]), 0));
        LinearLayout content = column(); rows.addView(content);
        clearEarningsPresentation = content::removeAllViews;
        observeSection("report", "&from=" + from + "&to=" + to, data -> {
            JSONObject report = scopedReport(data); long revision = earningsScopeRevision;
            content.removeAllViews();
            content.addView(text("Juegos     " + report.optLong("hands")
                    + financialLine(report), 13, INK));
            for (JSONObject table : objects(report.optJSONArray("tables"))) {
                String id = table.optString("id");
                addRow(content, button(table.optString("name") + "  ·  "
                                + table.optLong("hands") + " manos" + financialLine(table), CARD,
                        () -> tableData(id, from, to, () -> reportRange(from, to, days, offset), 0)));
            }
            if (objects(report.optJSONArray("tables")).isEmpty())
                content.addView(text("No hay datos de juego en este período.", 13, MUTED));
            else addRow(content, button("Exportar datos", CARD, () -> {
                if (revision == earningsScopeRevision && current.getAsBoolean())
                    exportReport.accept(report);
            }));
        });
    }
    /**
     * Reads the report for one room and lists its players. Financial scope adds net and fee
     * sorting. The option is clamped to the available list, so option 3 without financial scope
     * becomes 1 (Manos). Numeric sorts are descending and the name sort is case-insensitive.
     */
    private void tableData(String id, long from, long to, Runnable back, int option) {
        screen("Datos de la partida", back);
        clearEarningsPresentation = rows::removeAllViews;
        observeSection("report", "&from=" + from + "&to=" + to + "&roomId=" + encode(id), data -> {
            rows.removeAllViews();
            JSONObject report = scopedReport(data);
            JSONObject table = objects(report.optJSONArray("tables")).stream().filter(
                    item -> id.equals(item.optString("id"))).findFirst().orElse(null);
            if (table == null) { rows.addView(text("No hay datos de esta partida.", 13, MUTED)); return; }
            rows.addView(text(table.optString("name") + "\n" + table.optLong("hands") + " manos"
                    + financialLine(table), 16, INK));
            boolean financialScope = unionFinancialScope(data);
            String[] options = financialScope
                    ? new String[] {"Jugador", "Manos", "Ganancias y pérdidas", "Cargo"}
                    : new String[] {"Jugador", "Manos"};
            int min = Math.min(option, options.length - 1);
            long revision = earningsScopeRevision;
            addRow(rows, button(options[min] + "  ▾", CARD, () -> NativeActionSheet.show(
                    activity, "Ordenar datos de la partida", java.util.Arrays.asList(options),
                    selected -> { if (revision == earningsScopeRevision)
                        tableData(id, from, to, back, selected); })));
            ArrayList<JSONObject> players = objects(table.optJSONArray("players"));
            if (min == 0) players.sort((a, b) -> a.optString("name").compareToIgnoreCase(
                    b.optString("name")));
            else {
                String field = min == 1 ? "hands" : min == 2 ? "net" : "fee";
                players.sort((a, b) -> Long.compare(b.optLong(field), a.optLong(field)));
            }
            for (JSONObject player : players) rows.addView(text(player.optString("name")
                    + " · " + player.optLong("hands") + " manos"
                    + financialLine(player), 14, INK));
        });
    }
    /**
     * The active tab gets the accent colour and an underline and is passed to section.select.
     * Inactive columns get a minimum height matching the active one. The row goes to the current
     * screen's section surface, not into rows.
     */
    private void tabs(String[] labels, String selected, Consumer<String> action) {
        LinearLayout row = new LinearLayout(activity);
        for (String label : labels) {
            LinearLayout column = column(); Button button = button(label, BLACK, () -> action.accept(label));
            button.setTextSize(11); boolean active = label.equals(selected);
            button.setSelected(active); button.setTextColor(active ? theme.accent : INK); button.setBackground(null);
            button.setMinHeight(dp(44)); column.addView(button, new LinearLayout.LayoutParams(-1, -2));
            row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            if (active) {
                View line = new View(activity); GradientDrawable background = new GradientDrawable();
                background.setColor(theme.accent); background.setCornerRadius(dp(1)); line.setBackground(background);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(13), dp(2));
                params.gravity = Gravity.CENTER_HORIZONTAL; params.bottomMargin = dp(3);
                column.addView(line, params); section.select(column);
            } else column.setMinimumHeight(dp(49));
        }
        section.tabs(row);
    }
    private void addAction(LinearLayout row, Button button) {
        button.setMinHeight(dp(48)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(2), 0, dp(2), 0); row.addView(button, params);
    }
    /**
     * Every row gets full width and the same top margin.
     */
    private void addRow(LinearLayout view, View row) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8); view.addView(row, params);
    }
    private LinearLayout column() { LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setPadding(dp(4), dp(8), dp(4), dp(8)); return view;
    }
    /**
     * Every button is a RaisedButton with normal case, no minimum size, and the click wired to
     * action.
     */
    private Button button(String value, int background, Runnable action) {
        Button button = new RaisedButton(activity); button.setText(value); button.setTextColor(INK);
        button.setAllCaps(false); button.setTextSize(13); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(3), dp(4), dp(3), dp(4));
        button.setBackground(surface(background)); button.setOnClickListener(ignored -> action.run());
        return button;
    }
    private EditText search(String hint, String value) {
        EditText text = new EditText(activity); text.setSingleLine(true); text.setTextSize(13); text.setTextColor(INK);
        text.setHintTextColor(MUTED); text.setHint(hint); text.setText(value); text.setPadding(dp(10), 0, dp(8), 0);
        text.setBackground(surface(CARD)); return text;
    }
    private GradientDrawable surface(int color) { return theme.surface(color, 9); }
    /**
     * The callback runs on every text change, including programmatic setText, which is how the
     * stake fields update the save button after being loaded.
     */
    private void changed(EditText field, Consumer<String> callback) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                callback.accept(value.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }
    /**
     * An empty or blank term matches everything, because every string contains "".
     */
    private static boolean match(String username, String userId, String term) {
        String query = term.trim().toLowerCase(Locale.ROOT);
        return username.toLowerCase(Locale.ROOT).contains(query)
                || userId.toLowerCase(Locale.ROOT).contains(query);
    }
    /**
     * Null arrays give an empty list and non-object entries are skipped.
     */
    private static ArrayList<JSONObject> objects(JSONArray source) {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null) result.add(item);
        }
        return result;
    }
    private static String number(long value) { return NumberFormat.getIntegerInstance().format(value); }
    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException error) { throw new AssertionError(error); }
    }
    /**
     * Takes key/value pairs; keys must be Strings. A null value leaves the key out, as org.json
     * removes the mapping on a null put.
     */
    private static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2)
                result.put((String) values[index], values[index + 1]);
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return result;
    }

    /**
     * Midnight at the start of a window of days ending offset days ago: days 1, offset 0 gives
     * today 00:00; days 7, offset 0 gives six days ago 00:00.
     */
    private static long rangeStart(int days, int offset) {
        Calendar range = Calendar.getInstance();
        range.add(Calendar.DAY_OF_MONTH, 1 - days - offset);
        range.set(Calendar.HOUR_OF_DAY, 0); range.set(Calendar.MINUTE, 0);
        range.set(Calendar.SECOND, 0); range.set(Calendar.MILLISECOND, 0);
        return range.getTimeInMillis();
    }

    /**
     * The current window ends now; older windows end one millisecond before the day that follows
     * them.
     */
    private static long rangeEnd(int offset) {
        return offset == 0 ? System.currentTimeMillis() : rangeStart(1, offset - 1) - 1;
    }
    /**
     * Converts dp to pixels with the display density, rounded.
     */
    private int dp(int size) { return Math.round(size * activity.getResources().getDisplayMetrics().density); }

    /**
     * Per-variant minimum and maximum stake editor in member detail. It stays hidden until the
     * capabilities read reports support and the policy read gives editable limits with an integer
     * version. committed holds the text last loaded from the server, so a draft in progress is not
     * overwritten by a newer version.
     */
    private final class StakeLimitEditor {
        private final JSONObject member;
        private final LinearLayout form = column();
        private final GameVariant[] variants = GameVariant.displayOrder();
        private final EditText[][] fields = new EditText[variants.length][2];
        private final String[][] committed = new String[variants.length][2];
        private final Button save;
        private final View[] variantGroups = new View[variants.length];
        /**
         * loading is true while a save is in flight and blocks a second submit.
         */
        private boolean supported, tresTresSupported, loading;
        private JSONObject policy;
        /**
         * -1 until limits have been loaded; saving is disabled until then.
         */
        private long version = -1;

        StakeLimitEditor(JSONObject member) {
            this.member = member;
            form.setVisibility(View.GONE); rows.addView(form);
            for (int variantIndex = 0; variantIndex < variants.length; variantIndex++) {
                GameVariant variant = variants[variantIndex];
                LinearLayout group = column();
                variantGroups[variantIndex] = group; form.addView(group);
                group.addView(text(variant.label, 14, INK));
                for (int index = 0; index < 2; index++) {
                    String name = index == 0 ? "min" : "max";
                    String label = index == 0 ? "Entrada mínima" : "Entrada máxima";
                    LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL);
                    EditText field = search("", "");
                    field.setId(View.generateViewId()); field.setInputType(InputType.TYPE_CLASS_NUMBER);
                    field.setTag("club.stake." + variant.id + "." + name);
                    ChipInput.bind(field);
                    TextView labelView = text(label + " · " + ChipInput.unit(field), 13, MUTED);
                    labelView.setLabelFor(field.getId());
                    line.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1));
                    line.addView(field, new LinearLayout.LayoutParams(0, dp(42), 1));
                    group.addView(line, new LinearLayout.LayoutParams(-1, dp(46)));
                    fields[variantIndex][index] = field;
                }
            }
            save = button("Guardar límites", GREEN, this::submit); addRow(form, save);
            for (EditText[] pair : fields) for (EditText field : pair)
                changed(field, ignored -> updateSave());
        }

        void capability(JSONObject capabilities) {
            JSONObject clubPolicy = capabilities.optJSONObject("clubMemberPolicy");
            supported = clubPolicy != null && Boolean.TRUE.equals(clubPolicy.opt("variantStakeLimits"));
            // Also decides whether the TRES_TRES group is shown and validated.
            tresTresSupported = SnapshotRules.supportsTresTres(capabilities); render();
        }

        void policy(JSONObject data) {
            // Limits count only for this member and when canEditRestrictions is a real boolean
            // true; otherwise the form hides.
            policy = member.optString("userId").equals(data.optString("userId"))
                    && Boolean.TRUE.equals(data.opt("canEditRestrictions"))
                    ? data.optJSONObject("stakeLimits") : null;
            render();
        }

        /**
         * Shows or hides the form and each variant group. It reloads the fields only when the
         * version changed and no draft differs from committed; a variant without limits gets empty
         * fields. While a draft is kept, version stays at the value it was loaded from.
         */
        private void render() {
            JSONObject limits = policy == null ? null : policy.optJSONObject("limits");
            boolean visible = supported && limits != null
                    && TableManagementPolicy.integer(policy.opt("version"), 0);
            form.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) return;
            for (int variantIndex = 0; variantIndex < variants.length; variantIndex++)
                variantGroups[variantIndex].setVisibility(activeVariant(variantIndex) ? View.VISIBLE : View.GONE);
            long nextVersion = policy.optLong("version");
            if (nextVersion != version && !draftChanged()) {
                version = nextVersion;
                for (int variantIndex = 0; variantIndex < variants.length; variantIndex++) {
                    JSONObject limit = limits.optJSONObject(variants[variantIndex].id);
                    for (int index = 0; index < 2; index++) {
                        EditText field = fields[variantIndex][index];
                        if (limit == null) { ChipInput.bind(field, ChipInput.rate(field)); field.setText(""); }
                        else ChipInput.set(field, limit.optLong(index == 0 ? "min" : "max"));
                        committed[variantIndex][index] = field.getText().toString();
                    }
                }
            }
            updateSave();
        }

        /**
         * No draft exists before the first load; only visible variants are compared.
         */
        private boolean draftChanged() {
            if (version < 0) return false;
            for (int variant = 0; variant < fields.length; variant++) if (activeVariant(variant))
                for (int index = 0; index < 2; index++) if (!fields[variant][index].getText()
                        .toString().equals(committed[variant][index])) return true;
            return false;
        }

        /**
         * Builds the limits payload. Variants with both fields empty are left out. A negative
         * minimum, a maximum below the minimum or above the fixed upper bound, or a JSON error
         * makes the whole set invalid (null), which disables saving.
         */
        private JSONObject values() {
            JSONObject values = new JSONObject();
            for (int variant = 0; variant < variants.length; variant++) {
                if (!activeVariant(variant)) continue;
                String minimumText = fields[variant][0].getText().toString();
                String maximumText = fields[variant][1].getText().toString();
                if (minimumText.isEmpty() && maximumText.isEmpty()) continue;
                try {
                    long minimum = ChipInput.read(fields[variant][0], -1);
                    long maximum = ChipInput.read(fields[variant][1], -1);
                    if (minimum < 0 || maximum < minimum || maximum > 9007199254740991L)
                        return null;
                    values.put(variants[variant].id, json("min", minimum, "max", maximum));
                } catch (JSONException error) {
                    return null;
                }
            }
            return values;
        }

        private boolean activeVariant(int variantIndex) {
            return variants[variantIndex] != GameVariant.TRES_TRES || tresTresSupported;
        }

        /**
         * Runs on every keystroke, so the button follows validation as the user types.
         */
        private void updateSave() {
            save.setEnabled(version >= 0 && supported && policy != null && !loading
                    && values() != null);
        }

        /**
         * The loading flag stops repeat taps. Success reopens the detail only on the same screen
         * generation; failure clears loading and re-enables saving.
         */
        private void submit() {
            JSONObject limits = values();
            if (version < 0 || !supported || policy == null || limits == null || loading
                    || !current.getAsBoolean()) return;
            loading = true; updateSave();
            int token = generation;
            send("/api/union/club-tools/member-policy", json("clubId", clubId,
                    "userId", member.optString("userId"), "kind", "stake-limits",
                    "expectedVersion", version, "limits", limits), () -> {
                if (token == generation) memberDetail(member);
            }, error -> {
                loading = false; updateSave(); message(error.getMessage());
            });
        }
    }

    /**
     * State of one live read. value is null when nothing is painted or after a reset, "" after an
     * empty repaint or an error message, and otherwise the last painted snapshot. busy marks a
     * request in flight, and dirty asks for one more request after it.
     */
    private static final class LiveRead {
        final Consumer<JSONObject> paint;
        Runnable presentImmediately;
        String value;
        boolean busy, dirty;

        LiveRead(Consumer<JSONObject> paint, Runnable presentImmediately) {
            this.paint = paint; this.presentImmediately = presentImmediately;
        }
    }
}
