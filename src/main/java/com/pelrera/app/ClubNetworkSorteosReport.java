/*
 * Builds and drives a dialog that reports Sorteos plays across a network of clubs, narrowing from
 * all clubs to one club and then to one player. open builds the views and calls refresh, which
 * asks NativeApi for a report scoped by club, player and two page offsets. The reply is shown only
 * when matches confirms it echoes that scope, and paint then rebuilds the content views from it. A
 * ticket counter and the reading and dirty flags ensure only the newest reply is applied, and that
 * a refresh asked for mid-request runs once afterwards. Pending plays can be cancelled through a
 * confirmation dialog that posts a request and then refreshes.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkSorteosReport {
    private static final Locale SPANISH = Locale.forLanguageTag("es-ES");
    /**
     * Formats a plain draw date, day first with the Spanish short month name.
     */
    private static final DateTimeFormatter DRAW_DAY = DateTimeFormatter.ofPattern("d MMM uuuu", SPANISH);
    /**
     * Settlement times arrive as epoch milliseconds; fixing the zone here lets an Instant be
     * formatted directly, shown in America/New_York time.
     */
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("d MMM · HH:mm", SPANISH).withZone(ZoneId.of("America/New_York"));

    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final NativeApi api;
    private final String actor;
    private final BooleanSupplier active;
    private final ClubNetworkSorteosSettings settings;
    /**
     * Ids of plays whose detail panel is open; paint rebuilds every row, so this set carries the
     * open state across repaints until the scope changes or the dialog resets.
     */
    private final Set<String> expandedPlays = new HashSet<>();
    /**
     * Non-null exactly while the report dialog is showing; most entry points and callbacks treat
     * null as "closed" and stop.
     */
    private AlertDialog dialog;
    private AlertDialog cancelDialog;
    private ScrollView scroll;
    private LinearLayout content;
    private TextView status;
    private TextView cancelStatus;
    /**
     * Empty club and player mean the widest scope; the names are only for display and travel with
     * the ids through change.
     */
    private String club = "";
    private String player = "";
    private String clubName = "";
    private String playerName = "";
    /**
     * Offset pages the play history and groupOffset pages the club or player list; both are sent
     * to the server and must come back unchanged in the report.
     */
    private int offset;
    private int groupOffset;
    private boolean groupsExpanded;
    /**
     * Bumped whenever a request, scope change or reset should make earlier report callbacks stale;
     * each callback compares it to the value it captured.
     */
    private long ticket;
    /**
     * Set when refresh is called while a request is in flight, so exactly one more refresh runs
     * when that request finishes.
     */
    private boolean dirty;
    private boolean reading;
    private boolean allowed;
    private boolean cancelling;
    /**
     * Last report that passed matches and was painted; kept when a later fetch fails so the old
     * figures stay on screen.
     */
    private JSONObject displayed;

    ClubNetworkSorteosReport(
        Activity activity,
        boolean dark,
        NativeApi api,
        String actor,
        BooleanSupplier active
    ) {
        this.activity = activity;
        colors = new ClubPanel.Palette(activity, dark);
        this.api = api;
        this.actor = actor;
        this.active = active;
        // The settings dialog may act only while this report is allowed, its dialog is open and
        // the host is active; the lambda reads those fields live each time.
        settings = new ClubNetworkSorteosSettings(
            activity,
            colors,
            api,
            actor,
            () -> allowed && dialog != null && active.getAsBoolean()
        );
    }

    /**
     * Revoking permission closes both dialogs at once; granting it does not open anything by
     * itself.
     */
    void setAllowed(boolean allowed) {
        this.allowed = allowed;
        if (!allowed) {
            close();
        }
    }

    void open() {
        // Ignores repeat calls while a dialog exists, so only one report dialog is ever shown.
        if (!allowed || !active.getAsBoolean() || dialog != null) {
            return;
        }
        // Every opening starts at the all-clubs scope, first page, with the group list collapsed.
        playerName = "";
        clubName = "";
        player = "";
        club = "";
        groupOffset = 0;
        offset = 0;
        groupsExpanded = false;
        LinearLayout root = column();
        root.setPadding(dp(16), dp(2), dp(16), dp(12));
        status = label("Consultando jugadas…", 13, false);
        status.setTextColor(colors.muted);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        // Separate line for cancellation feedback so it survives the status text being reset by
        // report refreshes; paintCancel("") below hides it initially.
        cancelStatus = label("", 13, false);
        cancelStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(cancelStatus);
        Button settingsButton = action("Comisión para el club", settings::open);
        settingsButton.setTag("club.network.sorteos.settings.open");
        add(root, settingsButton, 6);
        content = column();
        root.addView(content);
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(root);
        AlertDialog created = new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Jugadas de Sorteos")
            .setView(scroll)
            .setNegativeButton("Cerrar", null)
            .create();
        dialog = created;
        // Compares identities so that dismissing an older dialog cannot reset state belonging to a
        // newer one; close has already cleared dialog, so its own dismiss does not reset twice.
        created.setOnDismissListener(ignored -> {
            if (dialog == created) {
                reset();
            }
        });
        NativeActionSheet.showImmersive(created);
        colors.skinAlert(created);
        paintCancel("");
        refresh();
    }

    void close() {
        // The dialog is captured before reset nulls the field, so it can still be dismissed
        // afterwards.
        AlertDialog visible = dialog;
        reset();
        if (visible != null) {
            visible.dismiss();
        }
    }

    private void reset() {
        // Incrementing the ticket makes any report reply still in flight return without touching
        // views that are being discarded.
        ticket++;
        dirty = false;
        reading = false;
        settings.close();
        // Dismissing cancelDialog fires its listener, which also sets the field to null; the
        // explicit assignment covers the case where it was never shown.
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        cancelDialog = null;
        dialog = null;
        displayed = null;
        scroll = null;
        expandedPlays.clear();
    }

    /**
     * While a cancel request is in flight the message is replaced by a fixed progress text;
     * success text starts with "Jugada anulada" and gets the accent colour, anything else the
     * warning colour, and an empty message hides the line.
     */
    private void paintCancel(String message) {
        if (dialog == null) {
            return;
        }
        if (cancelling) {
            message = "Confirmando anulación…";
        }
        cancelStatus.setText(message);
        cancelStatus.setTextColor(message.startsWith("Jugada anulada") ? colors.accent : colors.warn);
        cancelStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Coalesces calls: a call made during a request only marks dirty, and the finishing callback
     * issues one follow-up refresh.
     */
    void refresh() {
        if (!allowed || !active.getAsBoolean() || dialog == null) {
            return;
        }
        if (reading) {
            dirty = true;
            return;
        }
        // The captured ticket lets the callback detect that a newer request, scope change or reset
        // happened after it was sent.
        long expected = ++ticket;
        reading = true;
        api.clubNetworkSorteos(actor, club, player, offset, groupOffset, (report, error) -> {
            // A stale reply leaves reading untouched because whoever bumped the ticket already
            // cleared it or started a newer request.
            if (expected != ticket || dialog == null || !allowed || !active.getAsBoolean()) {
                return;
            }
            reading = false;
            // Authorization and not-found failures end the session of this report by closing the
            // dialog rather than offering a retry.
            if (error != null && (error.status == 401 || error.status == 403 || error.status == 404)) {
                close();
                return;
            }
            // A reply for a different scope or page is treated like an error, so the screen never
            // shows figures for a selection the user has left.
            if (error != null || !matches(report, club, player, offset, groupOffset)) {
                setStatus(
                    displayed == null
                        ? "No se pudo comprobar el informe."
                        : "Conservamos el último informe comprobado."
                );
                // setStatus clears any click listener, so the retry handler must be attached after
                // it.
                status.setOnClickListener(ignored -> refresh());
                status.setContentDescription(status.getText() + " Toca para reintentar.");
                // The retry button is added only when nothing has been shown yet; otherwise the
                // clickable status line is the retry path and the old report stays.
                if (displayed == null && content.getChildCount() == 0) {
                    addButton(content, "Volver a intentar", this::refresh);
                }
            } else {
                displayed = report;
                setStatus("");
                paint(report);
            }
            if (dirty) {
                dirty = false;
                refresh();
            }
        });
    }

    /**
     * Switches scope or page: clears the shown report and open rows, invalidates the in-flight
     * reply and fetches anew from the top of the scroll.
     */
    private void change(
        String nextClub,
        String nextClubName,
        String nextPlayer,
        String nextPlayerName,
        int nextOffset,
        int nextGroupOffset
    ) {
        club = nextClub;
        player = nextPlayer;
        clubName = nextClubName;
        playerName = nextPlayerName;
        offset = nextOffset;
        groupOffset = nextGroupOffset;
        // Clearing reading together with the ticket bump lets the following refresh send a request
        // at once instead of only setting dirty behind the now-ignored one.
        ticket++;
        dirty = false;
        reading = false;
        displayed = null;
        expandedPlays.clear();
        content.removeAllViews();
        setStatus("Consultando jugadas…");
        scroll.scrollTo(0, 0);
        refresh();
    }

    /**
     * Resets the status line to a plain, non-clickable label; an empty message hides it.
     */
    private void setStatus(String message) {
        status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        status.setOnClickListener(null);
        status.setClickable(false);
        status.setContentDescription(null);
    }

    private void paint(JSONObject report) {
        // Rebuilding the views would jump the scroll position, so it is saved here and restored
        // after layout.
        int savedScroll = scroll.getScrollY();
        content.removeAllViews();
        // Back navigation: in a player scope it returns to that club's player list, opened
        // expanded; in a club scope it returns to all clubs, collapsed.
        if (!club.isEmpty()) {
            addButton(
                content,
                player.isEmpty() ? "Todos los clubes" : "Jugadores de " + clubName,
                () -> openScope(
                    player.isEmpty() ? "" : club,
                    player.isEmpty() ? "" : clubName,
                    "",
                    "",
                    !player.isEmpty()
                )
            );
        }
        // paint is only reached with reports that passed matches, so totals, clubs, players and
        // plays are known to be present.
        showSummary(report.optJSONObject("totals"));
        // The club or player group list is shown only above player level.
        if (player.isEmpty()) {
            showGroups(report);
        }
        showHistory(report);
        ScrollView current = scroll;
        // Posting waits for the new views to lay out; the check skips the restore if the dialog
        // was rebuilt or a different report was painted meanwhile.
        current.post(() -> {
            if (current == scroll && displayed == report) {
                current.scrollTo(0, savedScroll);
            }
        });
    }

    /**
     * A play offers cancellation only when it is pending, the server flags it as cancellable, both
     * ids pass ClubProfilePolicy.uuid, the stake passes TableManagementPolicy.integer with
     * argument 1, and its numbers form a valid selection for its play type.
     */
    static boolean canCancel(JSONObject play) {
        return play != null
            && "pending".equals(play.opt("status"))
            && Boolean.TRUE.equals(play.opt("canCancel"))
            && ClubProfilePolicy.uuid(play.optString("id"))
            && ClubProfilePolicy.uuid(play.optString("userId"))
            && TableManagementPolicy.integer(play.opt("stakePoints"), 1)
            && !selectedNumbers(play).isEmpty();
    }

    /**
     * Rechecks every gate, including canCancel, because the row may have been built before state
     * changed.
     */
    private void confirmCancel(JSONObject play) {
        if (
            dialog == null
                || !allowed
                || !active.getAsBoolean()
                || cancelling
                || !canCancel(play)
        ) {
            return;
        }
        // Stake points are whole values, so zero decimal places are moved.
        String points = chipQuantity(play.opt("stakePoints"), 0);
        String username = play.optString("username", "el jugador");
        String message = playName(play.optString("play"))
            + " · "
            + selectedNumbers(play)
            + "\n"
            + play.optString("drawDate")
            + " · "
            + ("evening".equals(play.opt("period")) ? "Noche" : "Mediodía")
            + " · "
            + play.optString("clubName", "Club")
            + "\n\nSe devolverán "
            + points
            + (ChipDisplay.isForeign() ? " a " : " fichas a ")
            + username
            + " en el club de esta jugada.";
        // Each confirmation tap builds a new body with a fresh random requestId alongside the play
        // and player ids.
        cancelDialog = new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Anular jugada")
            .setMessage(message)
            .setNegativeButton("Volver", null)
            .setPositiveButton("Anular y devolver fichas", (ignored, choice) -> {
                try {
                    submitCancel(
                        new JSONObject()
                            .put("requestId", UUID.randomUUID().toString())
                            .put("playId", play.optString("id"))
                            .put("playerId", play.optString("userId"))
                    );
                } catch (JSONException ignoredError) {
                    // Only a failure to build the JSON body lands here; request failures are
                    // reported by submitCancel.
                    paintCancel("No se pudo preparar la anulación.");
                }
            })
            .create();
        // Clearing the field on any dismissal lets reset tell whether a confirmation is still
        // showing.
        cancelDialog.setOnDismissListener(ignored -> cancelDialog = null);
        NativeActionSheet.showImmersive(cancelDialog);
    }

    /**
     * Returns the play's numbers joined by " · ", or an empty string if they do not fit the play
     * type. fijo, centena and corrido need one value, parle two and candado three; centena values
     * must be three digits and the rest two. For example parle with "07" and "23" gives "07 · 23",
     * while a numeric 7 instead of the string "07", or a third entry, gives "".
     */
    static String selectedNumbers(JSONObject play) {
        JSONArray values = play.optJSONArray("numbers");
        if (values == null) {
            return "";
        }
        String type = play.optString("play");
        // Unknown play types expect zero numbers, and the loop below then builds nothing, so they
        // always yield an empty string.
        int expected = switch (type) {
            case "fijo", "centena", "corrido" -> 1;
            case "parle" -> 2;
            case "candado" -> 3;
            default -> 0;
        };
        if (values.length() != expected) {
            return "";
        }
        String number = "centena".equals(type) ? "[0-9]{3}" : "[0-9]{2}";
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < expected; index++) {
            Object value = values.opt(index);
            // Only JSON strings are accepted, so digits sent as numbers, which would lose leading
            // zeros, are rejected.
            if (!(value instanceof String text) || !text.matches(number)) {
                return "";
            }
            if (index > 0) {
                result.append(" · ");
            }
            result.append(value);
        }
        return result.toString();
    }

    /**
     * cancelling blocks a second submission and swaps the cancel status to the progress text until
     * the reply arrives.
     */
    private void submitCancel(JSONObject body) {
        if (dialog == null || !allowed || !active.getAsBoolean() || cancelling) {
            return;
        }
        cancelling = true;
        paintCancel("");
        api.cancelSorteosPlay(actor, body, (receipt, error) -> {
            // Cleared before the open-dialog check so the flag cannot stay set after the dialog
            // closed mid-request.
            cancelling = false;
            if (dialog == null || !allowed || !active.getAsBoolean()) {
                return;
            }
            // Authorization failures close the report; other errors show their message in the
            // cancel status line.
            if (error != null && (error.status == 401 || error.status == 403)) {
                close();
                return;
            }
            if (error == null) {
                paintCancel("Jugada anulada. Se devolvieron las fichas.");
            } else {
                paintCancel(error.getMessage());
            }
            // Refreshes on success and failure alike so the play's row reflects whatever the
            // server now holds.
            refresh();
        });
    }

    /**
     * Accepts a receipt only if it says cancelled, carries a boolean replayed flag, names the same
     * play and player as the request, and shows the play as refunded.
     */
    static boolean cancelReceipt(JSONObject receipt, JSONObject request) {
        JSONObject play = receipt == null ? null : receipt.optJSONObject("play");
        return play != null
            && Boolean.TRUE.equals(receipt.opt("cancelled"))
            && receipt.opt("replayed") instanceof Boolean
            && request.optString("playId").equals(play.opt("id"))
            && request.optString("playerId").equals(play.opt("userId"))
            && "refunded".equals(play.opt("status"));
    }

    /**
     * True for a 4xx error other than 429 whose data marks it definitive and echoes the given
     * requestId.
     */
    static boolean definitiveCancelError(NativeApi.ApiError error, String requestId) {
        return error.status >= 400
            && error.status < 500
            && error.status != 429
            && error.data != null
            && Boolean.TRUE.equals(error.data.opt("definitive"))
            && requestId.equals(error.data.opt("requestId"));
    }

    /**
     * Builds the totals card; chipQuantity returns "—" for missing or malformed values, and that
     * sentinel decides which optional lines appear.
     */
    private void showSummary(JSONObject totals) {
        LinearLayout section = card("club.network.sorteos.summary");
        add(
            section,
            heading(
                player.isEmpty() ? (club.isEmpty() ? "Resumen general" : clubName) : playerName,
                19
            ),
            0
        );
        LinearLayout states = new LinearLayout(activity);
        // Each count tile takes its colour from the matching play state, giving the same colours
        // as the badges on play rows.
        stateCount(states, "Pendientes", totals.opt("pendingCount"), "pending");
        stateCount(states, "Ganadas", totals.opt("wonCount"), "won");
        stateCount(states, "Perdidas", totals.opt("lostCount"), "lost");
        stateCount(states, "Devueltas", totals.opt("refundedCount"), "refunded");
        add(section, states, 5);
        add(section, label(quantity(totals.opt("playCount"), 0) + " jugadas en total", 12, colors.muted, true), 4);
        add(section, label("Resultado del fondo", 13, colors.muted, true), 2);
        TextView performance = result(totals, 22);
        add(section, performance, 1);
        // Unit amounts carry four implied decimals and cent amounts two; the caption below
        // mentions club commissions only when a club share is present.
        String clubShare = chipQuantity(totals.opt("clubShareUnits"), 4);
        add(
            section,
            label(
                "—".equals(clubShare)
                    ? "Apuestas resueltas menos premios pagados"
                    : "Apuestas resueltas menos premios y comisiones de clubes",
                12,
                colors.muted,
                false
            ),
            1
        );
        if (!"—".equals(clubShare)) {
            add(section, metric("Comisión de clubes", clubShare), 5);
        }
        String pendingClubShare = chipQuantity(totals.opt("pendingClubShareUnits"), 4);
        String pendingClubShownNow = chipQuantity(totals.opt("pendingPaidClubShareUnits"), 4);
        String forecast = chipQuantity(totals.opt("pendingAfterClubUnits"), 4);
        // The pending pair is shown if either value is present; a missing one prints as "—"
        // without the chip suffix.
        if (!"—".equals(pendingClubShare) || !"—".equals(forecast)) {
            metrics(
                section,
                "Comisión de clubes pendiente",
                pendingClubShare,
                "Pendiente de premios",
                forecast
            );
        }
        if (!"—".equals(pendingClubShownNow)) {
            add(section, metric("Comisión ya abonada en jugadas pendientes", pendingClubShownNow), 5);
        }
        metrics(
            section,
            "Apuestas resueltas",
            chipQuantity(totals.opt("settledStakeCents"), 2),
            "Premios pagados",
            chipQuantity(totals.opt("payoutCents"), 2)
        );
        metrics(
            section,
            "Apuestas pendientes",
            chipQuantity(totals.opt("pendingStakeCents"), 2),
            "Fichas devueltas",
            chipQuantity(totals.opt("refundCents"), 2)
        );
        add(content, section, 8);
    }

    /**
     * Scope changes always start both lists from their first page; the caller decides whether the
     * group list opens expanded.
     */
    private void openScope(
        String nextClub,
        String nextClubName,
        String nextPlayer,
        String nextPlayerName,
        boolean expandGroups
    ) {
        groupsExpanded = expandGroups;
        change(nextClub, nextClubName, nextPlayer, nextPlayerName, 0, 0);
    }

    private void showGroups(JSONObject report) {
        // With no club selected the groups are clubs, otherwise the selected club's players.
        boolean clubs = club.isEmpty();
        JSONArray groups = report.optJSONArray(clubs ? "clubs" : "players");
        // An empty first page hides the card entirely; an empty later page still shows it so
        // paging back remains possible.
        if (groups.length() == 0 && groupOffset == 0) {
            return;
        }
        LinearLayout section = card("club.network.sorteos.groups");
        String noun = clubs ? "Clubes" : "Jugadores";
        // Toggling repaints the last shown report locally without a new request.
        Button disclosure = action((groupsExpanded ? "Ocultar " : "Ver ") + noun.toLowerCase(SPANISH), () -> {
            groupsExpanded = !groupsExpanded;
            if (displayed != null) {
                paint(displayed);
            }
        });
        disclosure.setTag("club.network.sorteos.groups.toggle");
        add(section, disclosure, 0);
        if (groupsExpanded) {
            for (int index = 0; index < groups.length(); index++) {
                addGroup(section, groups.optJSONObject(index));
            }
            // The next group page comes from the report's nextGroupOffset; a missing or invalid
            // value becomes -1 and hides the forward button.
            pagination(section, noun.toLowerCase(SPANISH), groupOffset, cursor(report, "nextGroupOffset"), true);
        }
        add(content, section, 8);
    }

    /**
     * Adds one clickable group row; entries lacking a valid id, or players reporting a different
     * club than the selected one, are skipped.
     */
    private void addGroup(LinearLayout section, JSONObject group) {
        if (group == null) {
            return;
        }
        boolean clubs = club.isEmpty();
        // Player entries may carry their id as userId or as playerId; userId wins when both exist.
        String key = group.optString(clubs ? "clubId" : "userId");
        if (!clubs && key.isEmpty()) {
            key = group.optString("playerId");
        }
        if (!ClubProfilePolicy.uuid(key) || (!clubs && !club.equals(group.opt("clubId")))) {
            return;
        }
        String name = displayName(group, clubs ? "clubName" : "username", clubs ? "Club" : "Jugador");
        LinearLayout row = tile();
        // Copied into a final local because key is reassigned above and the lambda needs an
        // unchanging value.
        String identifier = key;
        add(
            row,
            action(name + " ›", () -> {
                // A club opens its player list already expanded; a player opens a player scope
                // with the group list collapsed.
                if (clubs) {
                    openScope(identifier, name, "", "", true);
                } else {
                    openScope(club, clubName, identifier, name, false);
                }
            }),
            0
        );
        add(row, result(group, 15), 3);
        add(row, label(counts(group), 12, colors.muted, false), 1);
        add(section, row, 6);
    }

    /**
     * Lists plays grouped by draw, pending draws first, then resolved ones, followed by history
     * paging.
     */
    private void showHistory(JSONObject report) {
        add(content, heading("Historial por sorteo", 18), 12);
        // Draw summaries indexed by drawKey; insertion order is kept, and a later duplicate key
        // overwrites the earlier summary.
        Map<String, JSONObject> draws = new LinkedHashMap<>();
        JSONArray visibleDraws = report.optJSONArray("draws");
        if (visibleDraws != null) {
            for (int index = 0; index < visibleDraws.length(); index++) {
                JSONObject draw = visibleDraws.optJSONObject(index);
                String key = drawKey(draw);
                if (!key.isEmpty()) {
                    draws.put(key, draw);
                }
            }
        }
        JSONArray tickets = report.optJSONArray("plays");
        Set<String> headers = new HashSet<>();
        // The shared headers set lets a draw's summary appear only on its first card; a draw with
        // both pending and resolved plays shows it under pending only.
        boolean pending = showHistorySection(tickets, draws, headers, true);
        boolean resolved = showHistorySection(tickets, draws, headers, false);
        // When neither pass produced a card, an empty-state card explains whether there are no
        // plays at all or only none on this page.
        if (!pending && !resolved) {
            LinearLayout empty = card("club.network.sorteos.empty");
            add(empty, label(offset == 0 ? "Todavía no hay jugadas." : "Sin jugadas en esta página.", 14, false), 0);
            add(content, empty, 6);
        }
        pagination(content, "jugadas", offset, cursor(report, "nextOffset"), false);
    }

    /**
     * Appends one pass of draw cards, pending or resolved, and reports whether it added any. Plays
     * outside the current club or player, or with no valid draw key, are skipped even if the
     * server returned them. Cards follow the order in which each draw is first met among the
     * plays.
     */
    private boolean showHistorySection(
        JSONArray tickets,
        Map<String, JSONObject> draws,
        Set<String> headers,
        boolean pending
    ) {
        Map<String, LinearLayout> sections = new LinkedHashMap<>();
        for (int index = 0; index < tickets.length(); index++) {
            JSONObject play = tickets.optJSONObject(index);
            if (play == null || pending != "pending".equals(play.opt("status"))) {
                continue;
            }
            if (!club.isEmpty() && !club.equals(play.opt("clubId"))) {
                continue;
            }
            if (!player.isEmpty() && !player.equals(play.opt("userId"))) {
                continue;
            }
            String key = drawKey(play);
            if (key.isEmpty()) {
                continue;
            }
            LinearLayout section = sections.get(key);
            if (section == null) {
                // The pass heading is added only before its first card, so an empty pass leaves no
                // heading.
                if (sections.isEmpty()) {
                    add(content, heading(pending ? "Pendientes de resultado" : "Resueltas y devueltas", 15), 8);
                }
                boolean firstTicket = headers.add(key);
                JSONObject container = firstTicket ? draws.get(key) : null;
                section = drawCard(play, container);
                sections.put(key, section);
                add(content, section, 8);
            }
            add(section, ticketCard(play), 5);
        }
        return !sections.isEmpty();
    }

    /**
     * Card for one draw, tagged with its key; the summary result and counts lines appear only when
     * a summary is given.
     */
    private LinearLayout drawCard(JSONObject play, JSONObject summary) {
        LinearLayout section = card("club.network.sorteos.draw." + drawKey(play));
        add(section, heading(displayDate(play.optString("drawDate")) + " · " + period(play), 16), 0);
        if (summary != null) {
            add(section, result(summary, 15), 2);
            add(section, label(counts(summary), 12, colors.muted, false), 1);
        }
        return section;
    }

    /**
     * Builds one play row: player and state badge, stake and selection, optional registration,
     * comment and prize lines, an optional cancel button, and a collapsible details panel toggled
     * by tapping the row.
     */
    private LinearLayout ticketCard(JSONObject play) {
        LinearLayout row = tile();
        String playId = play.optString("id");
        String state = play.optString("status");
        boolean won = "won".equals(state);
        // A cancelled play shows "Anulada y devuelta" in place of its state label, while the badge
        // colour still follows the state.
        boolean reversed = Boolean.TRUE.equals(play.opt("cancelled"));
        String badge = reversed ? "Anulada y devuelta" : outcome(state);
        row.setTag("club.network.sorteos.play." + playId);
        row.setPadding(dp(9), dp(5), dp(7), dp(5));
        if (won) {
            row.setBackground(
                colors.gradient(
                    colors.dark ? 0xFF244C3A : 0xFFEBF8EE,
                    colors.dark ? 0xFF172E24 : 0xFFD7EFDF,
                    colors.dark ? 0xFF74B896 : 0xFF51906D,
                    12
                )
            );
        }
        // This local row of details, arrow and cancel button shadows the field of the same name;
        // the report container field is not touched here.
        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout details = column();
        details.setTag("club.network.sorteos.details." + playId);
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.TOP);
        heading.addView(label(displayName(play, "username", "Jugador"), 12, colors.muted, true), weighted(0, 3));
        heading.addView(label(badge, 12, stateColor(state), true), weighted(6, 2));
        add(details, heading, 0);
        LinearLayout ticketLine = new LinearLayout(activity);
        ticketLine.setGravity(Gravity.TOP);
        String points = chipQuantity(play.opt("stakePoints"), 0);
        ticketLine.addView(
            label(
                "—".equals(points) ? points : points + (ChipDisplay.isForeign() ? "" : " fichas"),
                16,
                true
            ),
            weighted(0, 3)
        );
        String selectedNumbers = selectedNumbers(play);
        ticketLine.addView(
            label(
                playName(play.optString("play"))
                    + (selectedNumbers.isEmpty() ? "" : " · " + selectedNumbers),
                13,
                true
            ),
            weighted(6, 4)
        );
        add(details, ticketLine, 2);
        String registeredAt = SorteosPlayDetails.registration(play);
        if (!registeredAt.isEmpty()) {
            add(details, label(registeredAt, 11, colors.muted, false), 2);
        }
        String comment = SorteosPlayDetails.comment(play);
        if (!comment.isEmpty()) {
            add(details, label("Comentario · " + comment, 12, colors.ink, false), 2);
        }
        String prizePaid = paidPrize(play);
        if (!prizePaid.isEmpty()) {
            add(details, label(prizePaid, 15, colors.accent, true), 1);
        }
        content.addView(details, weighted(0));
        ImageView disclosure = new ImageView(activity);
        disclosure.setImageDrawable(colors.glyph("next", colors.muted, 0, 16));
        disclosure.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams disclosureLayout = new LinearLayout.LayoutParams(dp(19), dp(21));
        disclosureLayout.leftMargin = dp(3);
        content.addView(disclosure, disclosureLayout);
        if (canCancel(play)) {
            ImageButton cancel = new ImageButton(activity);
            cancel.setTag("club.network.sorteos.cancel." + playId);
            cancel.setContentDescription("Cancelar jugada");
            cancel.setTooltipText("Cancelar jugada");
            cancel.setImageDrawable(colors.glyph("close", lossColor(), 0, 20));
            cancel.setBackground(new RippleDrawable(
                ColorStateList.valueOf(colors.dark ? 0x33FFB9A8 : 0x228C3D30),
                colors.tile(false, true),
                null
            ));
            // Enabled state is read once here; a repaint after the cancel reply picks up the new
            // value.
            cancel.setEnabled(!cancelling);
            cancel.setOnClickListener(ignored -> confirmCancel(play));
            LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
            cancelLayout.leftMargin = dp(5);
            content.addView(cancel, cancelLayout);
        }
        add(row, content, 0);
        LinearLayout ticketDetails = ticketDetails(play, state);
        add(row, ticketDetails, 5);
        // Open state comes from expandedPlays so a repaint keeps rows open as the user left them.
        boolean expanded = expandedPlays.contains(playId);
        ticketDetails.setVisibility(expanded ? View.VISIBLE : View.GONE);
        disclosure.setRotation(expanded ? 90 : 0);
        row.setOnClickListener(ignored -> {
            // Reads the panel's current visibility rather than the set, so the row and the set
            // stay in step even if the set was cleared.
            boolean willOpen = ticketDetails.getVisibility() != View.VISIBLE;
            if (willOpen) {
                expandedPlays.add(playId);
            } else {
                expandedPlays.remove(playId);
            }
            ticketDetails.setVisibility(willOpen ? View.VISIBLE : View.GONE);
            disclosure.setRotation(willOpen ? 90 : 0);
        });
        row.setFocusable(true);
        row.setTooltipText("Detalles de la jugada");
        return row;
    }

    /**
     * Only won plays with a valid payoutCents yield a prize line; all other cases give an empty
     * string that callers skip.
     */
    static String paidPrize(JSONObject play) {
        if (!"won".equals(play.optString("status"))) {
            return "";
        }
        String prize = chipQuantity(play.opt("payoutCents"), 2);
        return "—".equals(prize)
            ? "" : "Premio pagado · " + prize + (ChipDisplay.isForeign() ? "" : " fichas");
    }

    /**
     * Builds the hidden detail panel; the lines shown depend on the play state.
     */
    private LinearLayout ticketDetails(JSONObject play, String state) {
        LinearLayout details = column();
        add(details, label(displayName(play, "clubName", "Club"), 12, colors.muted, true), 0);
        if ("refunded".equals(state)) {
            appendAmount(details, "Devuelto", play.opt("payoutCents"), 2);
        }
        // Settled plays list a nonzero club share and the net result; pending ones list the three
        // pending amounts, each dropped when zero or missing.
        if ("won".equals(state) || "lost".equals(state) || "refunded".equals(state)) {
            String value = chipQuantity(play.opt("clubShareUnits"), 4);
            if (!"—".equals(value) && !"0".equals(value)) {
                String settledClubLabel = "Comisión para el club · "
                    + value
                    + (ChipDisplay.isForeign() ? "" : " fichas");
                add(details, label(settledClubLabel, 12, colors.muted, false), 2);
            }
            add(details, result(play, 12), 2);
        } else if ("pending".equals(state)) {
            appendAmount(details, "Comisión del club pendiente", play.opt("pendingClubShareUnits"), 4);
            appendAmount(details, "Comisión ya abonada", play.opt("pendingPaidClubShareUnits"), 4);
            appendAmount(details, "Pendiente de premios", play.opt("pendingAfterClubUnits"), 4);
        }
        // displayTime gives an empty string for a missing or invalid settledAt, which hides the
        // line.
        String settled = displayTime(play.opt("settledAt"));
        if (!settled.isEmpty()) {
            add(
                details,
                label(
                    ("refunded".equals(state) ? "Devuelta" : "Resuelta")
                        + " · "
                        + settled
                        + " (Florida)",
                    12,
                    colors.muted,
                    false
                ),
                2
            );
        }
        return details;
    }

    /**
     * Skips amounts that are missing or format to "0", so zero values produce no line.
     */
    private void appendAmount(LinearLayout parent, String caption, Object value, int digits) {
        String amount = chipQuantity(value, digits);
        if ("—".equals(amount) || "0".equals(amount)) {
            return;
        }
        String text =
            caption + " · " + amount + (ChipDisplay.isForeign() ? "" : " fichas");
        add(parent, label(text, 12, colors.muted, false), 2);
    }

    /**
     * Adds Previous and More buttons for one list. Previous always steps back a fixed 20, never
     * below 0; More jumps to the server's next cursor only when it is ahead of the current one.
     * For example offset 40 with next 60 goes back to 20 or forward to 60, while next -1 shows no
     * More button.
     */
    private void pagination(
        LinearLayout parent,
        String noun,
        int currentOffset,
        int next,
        boolean groupPage
    ) {
        LinearLayout navigation = new LinearLayout(activity);
        if (currentOffset > 0) {
            navigation.addView(
                action("Anterior", () -> goPage(Math.max(0, currentOffset - 20), groupPage)),
                weighted(0)
            );
        }
        if (next > currentOffset) {
            navigation.addView(
                action("Más " + noun, () -> goPage(next, groupPage)),
                weighted(navigation.getChildCount() > 0 ? 6 : 0)
            );
        }
        if (navigation.getChildCount() > 0) {
            add(parent, navigation, 8);
        }
    }

    /**
     * Changes only the offset of the list that was paged and keeps the other, then reloads through
     * change.
     */
    private void goPage(int page, boolean groupPage) {
        change(
            club,
            clubName,
            player,
            playerName,
            groupPage ? offset : page,
            groupPage ? page : groupOffset
        );
    }

    private static String counts(JSONObject report) {
        return quantity(report.opt("playCount"), 0)
            + " jugadas · "
            + quantity(report.opt("pendingCount"), 0)
            + " pendientes";
    }

    private String outcome(String state) {
        return switch (state) {
            case "pending" -> "Pendiente";
            case "won" -> "Ganada";
            case "lost" -> "Perdida";
            case "refunded" -> "Devuelta";
            default -> "Sin verificar";
        };
    }

    private int stateColor(String state) {
        return switch (state) {
            case "won" -> colors.accent;
            case "pending" -> colors.warn;
            case "lost" -> lossColor();
            default -> colors.muted;
        };
    }

    private int lossColor() {
        return colors.dark ? 0xFFFFB9A8 : 0xFF8C3D30;
    }

    /**
     * Prefers netUnits with four decimals and falls back to netCents with two; the sign picks
     * caption and colour. For example netCents "-250" with no netUnits reads as a net loss of
     * -2.50, and missing or malformed values both give a muted "not available" label.
     */
    private TextView result(JSONObject report, int size) {
        BigInteger net = signedCents(report.opt("netUnits"));
        int digits = 4;
        if (net == null) {
            net = signedCents(report.opt("netCents"));
            digits = 2;
        }
        int sign = net == null ? 0 : net.signum();
        String caption = net == null
            ? "Resultado neto no disponible"
            : (sign > 0
                ? "Ganancia neta"
                : sign < 0 ? "Pérdida neta" : "Fondo en equilibrio");
        String text = net == null
            ? caption
            : caption + " · " + formatNet(net, digits)
                + (ChipDisplay.isForeign() ? "" : " fichas");
        return label(
                text,
                size,
                sign > 0 ? colors.accent : sign < 0 ? lossColor() : colors.muted,
                true
        );
    }

    private static String period(JSONObject play) {
        return "evening".equals(play.opt("period")) ? "Noche" : "Mediodía";
    }

    /**
     * Builds a draw key such as drawDate + ".evening"; it is empty unless the date has the
     * YYYY-MM-DD shape and the period is midday or evening.
     */
    private static String drawKey(JSONObject play) {
        if (play == null) {
            return "";
        }
        String day = play.optString("drawDate");
        String name = play.optString("period");
        return day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
            && (name.equals("midday") || name.equals("evening"))
            ? day + "." + name : "";
    }

    /**
     * A date that does not parse is shown as received rather than failing the whole card.
     */
    private static String displayDate(String value) {
        try {
            return DRAW_DAY.format(LocalDate.parse(value));
        } catch (DateTimeException ignored) {
            return value;
        }
    }

    /**
     * Accepts only values passing TableManagementPolicy.integer with argument 1, treated as epoch
     * milliseconds; anything else gives an empty string.
     */
    private static String displayTime(Object value) {
        if (!TableManagementPolicy.integer(value, 1)) {
            return "";
        }
        return TIME.format(Instant.ofEpochMilli(((Number) value).longValue()));
    }

    private static String displayName(JSONObject value, String key, String fallback) {
        String text = value.optString(key).trim();
        return text.isEmpty() ? fallback : text;
    }

    private String playName(String value) {
        return switch (value) {
            case "centena" -> "Centena";
            case "fijo" -> "Fijo";
            case "corrido" -> "Corrido";
            case "parle" -> "Parlé";
            case "candado" -> "Candado";
            default -> "Sorteo";
        };
    }

    /**
     * Guards against replies for another scope or page: both scope keys must be present and equal
     * the request, empty meaning null or "", both cursors must equal the sent offsets, and all
     * four report sections must exist. An invalid cursor reads as -1, which never equals a sent
     * offset, so such replies are rejected.
     */
    static boolean matches(
        JSONObject report,
        String expectedClub,
        String expectedPlayer,
        int expectedOffset,
        int expectedGroupOffset
    ) {
        return report != null
            && scope(report, "clubId", expectedClub)
            && scope(report, "playerId", expectedPlayer)
            && cursor(report, "offset") == expectedOffset
            && cursor(report, "groupOffset") == expectedGroupOffset
            && report.optJSONObject("totals") != null
            && report.optJSONArray("clubs") != null
            && report.optJSONArray("players") != null
            && report.optJSONArray("plays") != null;
    }

    /**
     * The key must be present even for the widest scope; an absent key fails rather than counting
     * as empty.
     */
    private static boolean scope(JSONObject report, String key, String expected) {
        return report.has(key)
            && (expected.isEmpty()
                ? report.isNull(key) || "".equals(report.opt(key))
                : expected.equals(report.opt(key)));
    }

    /**
     * Returns the value as an int when it passes TableManagementPolicy.integer with argument 0 and
     * fits an int, else -1.
     */
    private static int cursor(JSONObject report, String key) {
        Object value = report.opt(key);
        if (TableManagementPolicy.integer(value, 0)
            && ((Number) value).longValue() <= Integer.MAX_VALUE) {
            return ((Number) value).intValue();
        }
        return -1;
    }

    /**
     * Takes an unsigned whole number, as string or number, and shifts the decimal point left by
     * digits before handing it to ChipDisplay. For example "12345" with 2 becomes 123.45. Negative
     * values, decimals such as a Double's "5.0", more than 40 digits, or other types all give "—".
     */
    private static String chipQuantity(Object value, int digits) {
        if (!(value instanceof String) && !(value instanceof Number)) {
            return "—";
        }
        String decimal = value.toString();
        if (!decimal.matches("[0-9]{1,40}")) {
            return "—";
        }
        return ChipDisplay.format(new BigDecimal(decimal).movePointLeft(digits));
    }

    /**
     * Same validation as chipQuantity, but formats with the Spanish number format, allowing up to
     * digits fraction digits.
     */
    static String quantity(Object value, int digits) {
        if (!(value instanceof String) && !(value instanceof Number)) {
            return "—";
        }
        String decimal = value.toString();
        if (!decimal.matches("[0-9]{1,40}")) {
            return "—";
        }
        NumberFormat format = NumberFormat.getNumberInstance(SPANISH);
        format.setMaximumFractionDigits(digits);
        return format.format(new BigDecimal(decimal).movePointLeft(digits));
    }

    /**
     * Accepts only a string integer with an optional minus sign and no leading zeros, up to 40
     * digits; JSON numbers are rejected and give null.
     */
    static BigInteger signedCents(Object value) {
        if (
            value instanceof String text
                && text.matches("-?(?:0|[1-9][0-9]{0,39})")
        ) {
            return new BigInteger(text);
        }
        return null;
    }

    static String formatNet(BigInteger cents) {
        return formatNet(cents, 2);
    }

    /**
     * value is taken as an unscaled integer with digits implied decimals, so 12345 with 4 means
     * 1.2345 before ChipDisplay.signed formats it.
     */
    static String formatNet(BigInteger value, int digits) {
        return ChipDisplay.signed(new BigDecimal(value, digits));
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String value, int size, boolean strong) {
        return label(value, size, colors.ink, strong);
    }

    private TextView label(String value, int size, int color, boolean strong) {
        return colors.text(value, size, color, strong);
    }

    private TextView heading(String value, int size) {
        TextView text = label(value, size, true);
        // Marking headings for accessibility requires API 28, so older devices get plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            text.setAccessibilityHeading(true);
        }
        return text;
    }

    private LinearLayout card(String name) {
        LinearLayout layout = column();
        layout.setTag(name);
        layout.setBackground(colors.panel());
        layout.setPadding(dp(11), dp(9), dp(11), dp(9));
        return layout;
    }

    private LinearLayout tile() {
        LinearLayout layout = column();
        layout.setBackground(colors.tile(false, false));
        layout.setPadding(dp(9), dp(7), dp(9), dp(7));
        return layout;
    }

    private void metrics(
        LinearLayout parent,
        String firstTitle,
        String firstValue,
        String secondTitle,
        String secondValue
    ) {
        LinearLayout row = new LinearLayout(activity);
        row.addView(metric(firstTitle, firstValue), weighted(0));
        row.addView(metric(secondTitle, secondValue), weighted(5));
        add(parent, row, 5);
    }

    private LinearLayout metric(String caption, String value) {
        LinearLayout tile = tile();
        add(tile, label(caption, 12, colors.muted, false), 0);
        String displayed = value + (
            "—".equals(value) || ChipDisplay.isForeign() ? "" : " fichas"
        );
        add(tile, label(displayed, 14, true), 1);
        return tile;
    }

    private void stateCount(
        LinearLayout parent,
        String caption,
        Object count,
        String state
    ) {
        LinearLayout tile = tile();
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(dp(2), dp(5), dp(2), dp(5));
        TextView number = label(quantity(count, 0), 14, stateColor(state), true);
        number.setGravity(Gravity.CENTER);
        add(tile, number, 0);
        TextView text = label(caption, 11, colors.muted, false);
        text.setGravity(Gravity.CENTER);
        add(tile, text, 1);
        // The first tile has no left margin and later ones 3dp, so equal weights split the row
        // evenly with gaps.
        parent.addView(tile, weighted(parent.getChildCount() == 0 ? 0 : 3));
    }

    private LinearLayout.LayoutParams weighted(int left) {
        return weighted(left, 1);
    }

    /**
     * Zero width plus a weight makes siblings share the row's width in proportion to their
     * weights.
     */
    private LinearLayout.LayoutParams weighted(int left, int weight) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            weight
        );
        layout.leftMargin = dp(left);
        return layout;
    }

    /**
     * Children span the parent's width; top is a gap in dp above the child.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layout.topMargin = dp(top);
        parent.addView(child, layout);
    }

    private void addButton(LinearLayout parent, String label, Runnable callback) {
        add(parent, action(label, callback), 4);
    }

    private Button action(String label, Runnable callback) {
        Button button = colors.button(label, null, false, false);
        button.setOnClickListener(ignored -> callback.run());
        return button;
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
