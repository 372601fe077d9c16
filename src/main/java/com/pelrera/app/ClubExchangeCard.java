/*
 * Builds one history card for chip movements: a date line above a rounded panel that shows the
 * account, an arrow with the amount and kind, the counterparty, and optional status, detail and
 * balance lines. The static factories each read one JSON shape (club exchange, operation, request,
 * daily earnings, counter movement, game summary) and map its fields onto the private
 * constructors. The base constructor must run first, because every later step finds the panel as
 * child 1. Tags such as "chip.history.amount" name the views, so callers can find them with
 * findViewWithTag.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubExchangeCard extends LinearLayout {
    private static final int PANEL = 0xff202427;
    private static final int CREDIT = 0xff80ed70;
    private static final int DEBIT = 0xffff7770;
    private static final int NEUTRAL = 0xffe0e4e8;
    private static final int MUTED = 0xffc7cbd0;

    ClubExchangeCard(Context context, JSONObject exchange) {
        // The signed amount is read once so that its sign can choose the names, avatars and
        // direction together in the next constructor.
        this(context, exchange, exchange.optLong("signedAmount"));
    }

    private ClubExchangeCard(Context context, JSONObject exchange, long signedAmount) {
        // The left "Cuenta" column is always the viewing side: when signedAmount is positive it
        // gets the recipient name and avatar, otherwise the sender's. For example, signedAmount
        // 500 puts recipientName on the left with sign 1, and -500 puts senderName on the left
        // with sign -1. A zero amount is treated like a debit for naming but gives sign 0. Only a
        // completed request reads "Aprobada"; any other completed exchange shows no status.
        this(context, "club.exchange." + exchange.optString("id"),
                timestamp(exchange.optLong("updatedAt")),
                exchangeName(exchange, signedAmount > 0), exchangeName(exchange, signedAmount <= 0),
                exchange.optInt(signedAmount > 0 ? "recipientAvatar" : "senderAvatar"),
                exchange.optInt(signedAmount > 0 ? "senderAvatar" : "recipientAvatar"),
                exchange.optLong("amount", Math.abs(signedAmount)), Long.signum(signedAmount),
                "completed".equals(exchange.optString("status")),
                exchangeTitle(exchange.optString("kind")),
                "request".equals(exchange.optString("kind"))
                        && "completed".equals(exchange.optString("status"))
                        ? "Aprobada"
                        : unconfirmedStatus(exchange.optString("status")),
                "");
    }

    /**
     * For the recipient side of a "bank" exchange with no recipientName, "Tú" is used. Other kinds
     * fall back to an empty string, which person() later shows as "Cuenta no disponible".
     */
    private static String exchangeName(JSONObject exchange, boolean recipient) {
        if (!recipient) return exchange.optString("senderName");
        return exchange.optString("recipientName",
                "bank".equals(exchange.optString("kind")) ? "Tú" : "");
    }

    /**
     * The club's username is on the left and "Unión" on the right; the amount's sign sets both the
     * direction and the title. For example, amount -300 gives "Retiro de fichas", 300 in magnitude
     * and sign -1.
     */
    static ClubExchangeCard operation(Context context, JSONObject operation) {
        long amount = operation.optLong("amount");
        boolean out = amount < 0;
        String club = operation.optString("username");
        String admin = operation.optString("adminUsername");
        String detail = details(operation.optString("note"), optionalText(operation, "failureReason"));
        // The admin line is put before the note and the failure reason.
        if (!admin.isEmpty()) detail = details("Administró · " + admin, detail);
        String status = operation.optString("status");
        // A succeeded operation is dated by updatedAt, falling back to createdAt when updatedAt is
        // absent. Any other status uses createdAt, so it keeps the time it was filed.
        long timestamp = "succeeded".equals(status)
                ? operation.optLong("updatedAt", operation.optLong("createdAt"))
                : operation.optLong("createdAt");
        return new ClubExchangeCard(context, "operation." + operation.optString("id"), timestamp(timestamp),
                club, "Unión", 0, 0, Math.abs(amount), Long.signum(amount),
                "succeeded".equals(status), out ? "Retiro de fichas" : "Asignación de fichas",
                unconfirmedStatus(status), detail);
    }

    /**
     * A request always has sign 1 and paid false, so its arrow is dashed and neutral whatever its
     * status. The status label is still shown, including "Confirmada".
     */
    static ClubExchangeCard request(Context context, JSONObject request) {
        return new ClubExchangeCard(context, "request." + request.optString("id"), timestamp(request.optLong("createdAt")),
                request.optString("username"), "Unión", 0, 0, request.optLong("amount"), 1, false,
                "Solicitud de fichas", statusLabel(request.optString("status")),
                details(request.optString("note"), optionalText(request, "rejectionReason")));
    }

    /**
     * The date is passed as an already formatted string and is not passed through timestamp().
     */
    static ClubExchangeCard earnings(Context context, String id, String date, String club,
                                     long amount, boolean paid, String playDate) {
        return new ClubExchangeCard(context, id, date, club, "Comisiones del juego", 0, 0, amount, 1,
                paid, "Reparto diario", paid ? "Abonado" : "Pendiente", "Día ganado · " + playDate);
    }

    static ClubExchangeCard counterMovement(Context context, JSONObject entry) {
        return counterMovement(context, entry, 0xffe1e5e9);
    }

    /**
     * A movement counts as incoming when its direction is "in", or when it is a "transfer" whose
     * only matched balance line belongs to "to". The balance of the receiving side then supplies
     * both the amount and the "Saldo después" value.
     */
    static ClubExchangeCard counterMovement(Context context, JSONObject entry, int accent) {
        String from = entry.optString("from");
        String to = entry.optString("to");
        JSONArray balances = entry.optJSONArray("balances");
        JSONObject accountBalance = balanceFor(balances, from);
        JSONObject otherBalance = balanceFor(balances, to);
        boolean in = "in".equals(entry.optString("direction"))
                || ("transfer".equals(entry.optString("direction")) && accountBalance == null && otherBalance != null);
        JSONObject balance = in ? otherBalance : accountBalance;
        String kind = entry.optString("kind");
        boolean allocation = "club-recharge".equals(kind) || "club-withdrawal".equals(kind);
        if (allocation) {
            // For club recharges and withdrawals, each party becomes its current club name, or the
            // name taken from its label by clubParty.
            from = clubParty(from, accountBalance);
            to = clubParty(to, otherBalance);
        }
        String title = allocation || "counter-transfer".equals(kind)
                ? "Transferencia" : entry.optString("label");
        // The balance change is preferred over the entry's amount. Its absolute value is used,
        // because the arrow and the sign already carry the direction.
        BigDecimal amount = balance == null ? null : CounterMovementHistory.amount(balance.opt("change"), true);
        amount = amount == null ? CounterMovementHistory.chips(entry.opt("amount")) : amount.abs();
        ClubExchangeCard card = new ClubExchangeCard(context, "counter.movement." + entry.optString("id"),
                timestamp(entry.optLong("at")), in ? to : from, in ? from : to, 0, 0,
                amount == null ? "" : CounterMovementHistory.counterMoney(amount, false), in ? 1 : -1,
                true, title, "", "");
        // The date label from the base constructor is recoloured after construction, so each
        // caller can pass its own accent.
        TextView date = (TextView) card.findViewWithTag("chip.history.date");
        date.setTextColor(accent);
        BigDecimal after = balance == null ? null : CounterMovementHistory.chips(balance.opt("after"));
        // When no single balance line matched, an em dash stands in the "Saldo después" row.
        card.addAfterBalance(after == null ? "—"
                : CounterMovementHistory.counterMoney(after, true));
        return card;
    }

    /**
     * Returns the one balance object whose "account" equals the given account. It returns null
     * when the list is missing, the account is empty, nothing matches, or two or more entries
     * match.
     */
    private static JSONObject balanceFor(JSONArray balances, String account) {
        if (balances == null || account.isEmpty()) return null;
        JSONObject match = null;
        for (int index = 0; index < balances.length(); index++) {
            JSONObject balance = balances.optJSONObject(index);
            // No adivinamos la línea cuando la misma cuenta aparece duplicada.
            if (balance != null && account.equals(balance.optString("account"))) {
                if (match != null) return null;
                match = balance;
            }
        }
        return match;
    }

    private static String clubParty(String fallback, JSONObject balance) {
        // Prefiere el nombre actual del club; si falta, lo extrae de la etiqueta.
        String current = balance == null ? "" : balance.optString("clubName");
        if (!current.isEmpty()) return current;
        // This handles labels of the form "prefix · name · Para transferir". For "Mesa · Club A ·
        // Para transferir" (31 chars), separator becomes 4 + 3 = 7 and end = 31 − 15 − 3 = 13,
        // giving "Club A". Labels without that suffix, or with nothing between the separators, are
        // returned unchanged.
        int separator = fallback.indexOf(" · ");
        if (separator >= 0 && fallback.endsWith(" · Para transferir")) {
            separator += 3;
            int end = fallback.length() - "Para transferir".length() - 3;
            if (separator < end) return fallback.substring(separator, end);
        }
        return fallback;
    }

    /**
     * Adds a divider and a two-column row to the panel (child 1). The caption takes the spare
     * width, and the bold value sits at the end, on up to two lines.
     */
    private void addAfterBalance(String value) {
        LinearLayout content = (LinearLayout) getChildAt(1);
        View rule = new View(getContext());
        rule.setBackgroundColor(0xff3e4845);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, dp(1));
        ruleParams.setMargins(dp(4), dp(5), dp(4), 0);
        content.addView(rule, ruleParams);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), dp(6), dp(4), 0);
        TextView caption = label("Saldo después", 12, MUTED);
        caption.setTag("chip.history.balance.caption");
        row.addView(caption, new LinearLayout.LayoutParams(0, -2, 1));
        TextView balance = label(value, 13, 0xfff3f4f6);
        balance.setTag("chip.history.balance.after");
        balance.setGravity(Gravity.END);
        balance.setTypeface(null, Typeface.BOLD);
        balance.setMaxLines(2);
        row.addView(balance, new LinearLayout.LayoutParams(-2, -2));
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    static ClubExchangeCard movement(Context context, JSONObject entry) {
        String direction = entry.optString("direction");
        // Any direction other than "in" or "out" gives sign 0, which shows as a neutral movement
        // even though the card is marked paid.
        int sign = "in".equals(direction) ? 1 : "out".equals(direction) ? -1 : 0;
        String from = entry.optString("from");
        String to = entry.optString("to");
        String details = details(optionalText(entry, "clubName"),
                optionalText(entry, "detail"));
        BigDecimal debt = CounterMovementHistory.chips(entry.opt("debtApplied"));
        BigDecimal net = CounterMovementHistory.chips(entry.opt("netAmount"));
        // A debt line is added only when debtApplied is positive, while a net line is added
        // whenever netAmount parses, including zero.
        if (debt != null && debt.signum() > 0) {
            details = details(details, "Aplicado a deuda · " + CounterMovementHistory.money(debt));
        }
        if (net != null) {
            details = details(details, "Neto · " + CounterMovementHistory.money(net));
        }
        ClubExchangeCard card = new ClubExchangeCard(context, "counter.movement." + entry.optString("id"),
                timestamp(entry.optLong("at")), sign > 0 ? to : from, sign > 0 ? from : to,
                0, 0, CounterMovementHistory.money(CounterMovementHistory.chips(entry.opt("amount"))), sign,
                true, entry.optString("label"), "", details);
        // Passing true makes a missing or empty balances list show a single "—" line instead of
        // nothing.
        card.addBalances(entry.optJSONArray("balances"), true);
        return card;
    }

    static ClubExchangeCard gameSummary(Context context, JSONObject entry) {
        JSONObject summary = entry.optJSONObject("summary");
        // Only the base constructor runs here, so this card has no account row or arrow, just the
        // date and text lines inside the panel.
        ClubExchangeCard card = new ClubExchangeCard(context, "counter.movement." + entry.optString("id"),
                timestamp(entry.optLong("at")));
        card.addSummaryText(summary.optString("game"), "chip.history.game", 14, MUTED, true);
        card.addSummaryText(summary.optString("result"), "chip.history.result", 17, NEUTRAL, true);
        // A blank or null tableName adds no line. Game and result lines are always added, even
        // when empty.
        String table = optionalText(summary, "tableName").trim();
        if (!table.isEmpty()) {
            card.addSummaryText(table, "chip.history.table", 12, MUTED, false);
        }
        card.addBalances(entry.optJSONArray("balances"), false);
        return card;
    }

    private void addSummaryText(String value, String tag, int textSize, int color, boolean bold) {
        TextView line = label(value, textSize, color);
        line.setTag(tag);
        line.setPadding(dp(4), dp(2), dp(4), dp(2));
        if (bold) line.setTypeface(null, Typeface.BOLD);
        ((LinearLayout) getChildAt(1)).addView(line,
                new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * When the list is present, one line is added per entry, tagged by its index. An empty list
     * adds the placeholder only when emptyWhenMissing is true.
     */
    private void addBalances(JSONArray balances, boolean emptyWhenMissing) {
        if (balances == null || balances.length() == 0) {
            if (emptyWhenMissing) addBalance("Saldo anterior y posterior · —", 0);
            return;
        }
        for (int index = 0; index < balances.length(); index++) {
            addBalance(balanceLine(balances.optJSONObject(index)), index);
        }
    }

    private void addBalance(String value, int index) {
        TextView line = label(value, 12, MUTED);
        line.setTag("chip.history.balance." + index);
        line.setPadding(dp(4), dp(5), dp(4), 0);
        ((LinearLayout) getChildAt(1)).addView(line,
                new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Formats "account · club · before ± |change| = after". The club part is left out when it is
     * empty or equal to the account, and a missing before or after shows as "—". If change cannot
     * be parsed, only the account name is returned.
     */
    static String balanceLine(JSONObject balance) {
        String account = balance.optString("account");
        String clubId = optionalText(balance, "clubName");
        BigDecimal before = CounterMovementHistory.chips(balance.opt("before"));
        BigDecimal after = CounterMovementHistory.chips(balance.opt("after"));
        BigDecimal change = CounterMovementHistory.amount(balance.opt("change"), true);
        if (change == null) return account;
        StringBuilder text = new StringBuilder(account);
        if (!clubId.isEmpty() && !clubId.equals(account)) text.append(" · ").append(clubId);
        text.append(" · ").append(balanceAmount(before))
                .append(change.signum() < 0 ? " − " : " + ")
                .append(CounterMovementHistory.money(change.abs())).append(" = ")
                .append(balanceAmount(after));
        return text.toString();
    }

    private static String balanceAmount(BigDecimal value) {
        return value == null ? "—" : CounterMovementHistory.money(value);
    }

    /**
     * Unknown or empty statuses fall to "Por confirmar".
     */
    static String statusLabel(String status) {
        switch (status) {
            case "pending": return "Pendiente";
            case "approved": return "Aprobada";
            case "completed":
            case "succeeded": return "Confirmada";
            case "rejected": return "Rechazada";
            case "processing": return "En proceso";
            default: return "Por confirmar";
        }
    }

    /**
     * A settled status shows no text, since the solid coloured arrow already marks it as settled.
     */
    private static String unconfirmedStatus(String status) {
        return "completed".equals(status) || "succeeded".equals(status) ? "" : statusLabel(status);
    }

    /**
     * Any kind other than bank, request or collection is titled "Transferencia".
     */
    private static String exchangeTitle(String type) {
        switch (type) {
            case "bank": return "Asignación del club";
            case "request": return "Solicitud de fichas";
            case "collection": return "Retiro de fichas";
            default: return "Transferencia";
        }
    }

    private static String optionalText(JSONObject item, String name) {
        // This check makes a JSON null give an empty string.
        return item.isNull(name) ? "" : item.optString(name);
    }

    private static String details(String first, String second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + "\n" + second;
    }

    /**
     * Zero or negative times show a placeholder. A new formatter is made on each call and uses the
     * device's default locale.
     */
    private static String timestamp(long milliseconds) {
        if (milliseconds <= 0) return "Fecha no disponible";
        return new SimpleDateFormat("dd/MM/yyyy '·' HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }

    private ClubExchangeCard(Context context, String id, String date, String sender, String receiver,
                             int senderAvatar, int receiverAvatar, long amount, int sign, boolean paid,
                             String type, String status, String details) {
        // Converts the chip count with ChipDisplay.format, then defers to the constructor that
        // takes display text, so counter movements can pass their own formatted amount.
        this(context, id, date, sender, receiver, senderAvatar, receiverAvatar,
                ChipDisplay.format(amount), sign, paid, type, status, details);
    }

    private ClubExchangeCard(Context context, String id, String date, String sender, String receiver,
                             int senderAvatar, int receiverAvatar, String amountText, int sign,
                             boolean paid, String type, String status, String details) {
        this(context, id, date);
        // Child 1 is the panel added by the three-argument constructor, which runs first through
        // this(context, id, date).
        LinearLayout content = (LinearLayout) getChildAt(1);
        LinearLayout row = new LinearLayout(context);
        // Orden fijo de izquierda a derecha, también en idiomas RTL.
        row.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
        row.addView(person("Cuenta", "chip.history.account", sender, senderAvatar), new LinearLayout.LayoutParams(0, -2, 1));

        // Unpaid movements are drawn as neutral whatever their sign. For example, sign -1 with
        // paid false gives NEUTRAL text, a grey stroke and no prefix.
        int settledSign = paid ? sign : 0;
        int valueColor = settledSign > 0 ? CREDIT : settledSign < 0 ? DEBIT : NEUTRAL;
        LinearLayout transfer = new LinearLayout(context);
        transfer.setOrientation(VERTICAL);
        transfer.setGravity(Gravity.CENTER);
        row.addView(transfer, new LinearLayout.LayoutParams(0, -2, 1.3f));
        int strokeColor = settledSign > 0 ? 0xff23eb62 : settledSign < 0 ? 0xffff652d : 0xffa5adb7;
        // The arrow's direction comes from the raw sign, not settledSign, so an unpaid incoming
        // movement still points toward the left account.
        Arrow arrow = new Arrow(context, strokeColor, paid, sign > 0);
        arrow.setTag("chip.history.arrow");
        String direction = settledSign > 0 ? "Fichas recibidas"
                : settledSign < 0 ? "Fichas enviadas" : paid ? "Transferencia confirmada" : "Sin movimiento confirmado";
        arrow.setContentDescription(direction);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(-1, dp(27));
        arrowParams.setMargins(dp(5), 0, dp(5), 0);
        transfer.addView(arrow, arrowParams);
        // La moneda siempre acompaña a la cantidad.
        LinearLayout amountLine = new LinearLayout(context);
        amountLine.setGravity(Gravity.CENTER_VERTICAL);
        amountLine.setPadding(dp(4), dp(4), dp(4), 0);
        TextView coin = label("C", 10, 0xfff5f7ff);
        coin.setGravity(Gravity.CENTER);
        coin.setTypeface(null, Typeface.BOLD);
        coin.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable coinBackground = shape(0xff315db4, 20);
        coinBackground.setStroke(dp(1), 0xffafc8f6);
        coin.setBackground(coinBackground);
        amountLine.addView(coin, new LinearLayout.LayoutParams(dp(15), dp(15)));
        String prefix = settledSign < 0 ? "− " : settledSign > 0 ? "+ " : "";
        // The "+ " or "− " prefix is dropped when the text equals the formatted zero, so a zero
        // amount is not shown with a sign.
        TextView amount = label((amountText.equals(ChipDisplay.format(0L)) ? "" : prefix) + amountText,
                18, valueColor);
        amount.setTag("chip.history.amount");
        amount.setMaxLines(2);
        amount.setGravity(Gravity.CENTER);
        amount.setTypeface(null, Typeface.BOLD);
        // Auto-size shrinks the amount from 18 sp down to 9 sp in 1 sp steps to fit the fixed 25
        // dp height.
        amount.setAutoSizeTextTypeUniformWithConfiguration(9, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams amountParams =
                new LinearLayout.LayoutParams(0, dp(25), 1);
        amountParams.leftMargin = dp(3);
        amountLine.addView(amount, amountParams);
        transfer.addView(amountLine, new LinearLayout.LayoutParams(-1, -2));
        TextView exchangeType = label(type, 11, MUTED);
        exchangeType.setTag("chip.history.kind");
        exchangeType.setGravity(Gravity.CENTER);
        exchangeType.setMaxLines(2);
        transfer.addView(exchangeType, new LinearLayout.LayoutParams(-1, -2));

        row.addView(person("Contraparte", "chip.history.counterparty", receiver, receiverAvatar), new LinearLayout.LayoutParams(0, -2, 1));
        // Status and detail lines are added only when they are not empty, below the account row in
        // that order.
        if (!status.isEmpty()) {
            TextView state = label(status, 12, MUTED);
            state.setTag("chip.history.status");
            state.setGravity(Gravity.CENTER);
            state.setTypeface(null, Typeface.BOLD);
            state.setPadding(0, dp(6), 0, 0);
            content.addView(state, new LinearLayout.LayoutParams(-1, -2));
        }
        if (!details.isEmpty()) {
            TextView detail = label(details, 12, MUTED);
            detail.setPadding(dp(4), dp(6), dp(4), 0);
            content.addView(detail, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * This constructor makes the two children that all other code expects: the date label at index
     * 0 and the panel at index 1. The id tag on the card itself lets callers find one card within
     * a list.
     */
    private ClubExchangeCard(Context context, String id, String date) {
        super(context);
        setOrientation(VERTICAL);
        setTag(id);
        TextView label = label(date, 13, 0xffe1e5e9);
        label.setTag("chip.history.date");
        label.setPadding(dp(2), dp(10), 0, dp(5));
        addView(label);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(dp(8), dp(9), dp(8), dp(9));
        content.setBackground(shape(PANEL, 14));
        addView(content, new LinearLayout.LayoutParams(-1, -2));
    }

    private LinearLayout person(String role, String accountTag, String account, int avatar) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setGravity(Gravity.CENTER);
        // The avatar number is turned into a glyph by TableView.avatarGlyph. Factories with no
        // avatar pass 0.
        TextView icon = label(TableView.avatarGlyph(avatar), 22, 0xffd7e2dc);
        icon.setGravity(Gravity.CENTER);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setBackground(shape(0xff3a5b4d, 40));
        box.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView text = label(role, 12, MUTED);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dp(4), 0, 0);
        box.addView(text, new LinearLayout.LayoutParams(-1, -2));
        // Names are trimmed, and a blank name shows "Cuenta no disponible".
        String name = account.trim().isEmpty() ? "Cuenta no disponible" : account.trim();
        TextView username = label(name, 13, 0xfff3f4f6);
        username.setTag(accountTag);
        username.setTypeface(null, Typeface.BOLD);
        username.setMaxLines(2);
        username.setEllipsize(TextUtils.TruncateAt.END);
        username.setGravity(Gravity.CENTER);
        box.addView(username, new LinearLayout.LayoutParams(-1, -2));
        return box;
    }

    private TextView label(String value, int size, int color) {
        TextView label = new TextView(getContext());
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        return label;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(color);
        item.setCornerRadius(dp(radius));
        return item;
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density and rounds, so 4 dp at density 2.75 gives
        // 11 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the transfer arrow. Its path is built for the current size, and the view mirrors it
     * when drawing if needed.
     */
    private static final class Arrow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        private final int color;
        private final boolean paid;
        private final boolean forward;

        Arrow(Context context, int color, boolean paid, boolean forward) {
            super(context);
            this.color = color;
            this.paid = paid;
            this.forward = forward;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The path is reset before anything else, so a resize never adds shapes on top of old
            // ones. At zero size it stays empty and nothing is drawn.
            arrow.reset();
            if (width <= 0 || height <= 0) return;
            // The head takes 29% of the width, capped at 75% of the height. For example, 100×27 px
            // gives min(29, 20.25) = 20.25, so the shaft ends at 79.75.
            float headField = Math.min(width * 0.29f, height * 0.75f);
            float shaftRight = width - headField;
            if (paid) {
                arrow.moveTo(0, height * 0.34f);
                arrow.lineTo(shaftRight, height * 0.34f);
            } else {
                // Trazo discontinuo para movimientos sin confirmar.
                int chips = 3;
                // The shaft is split into four fields. Each of the three blocks fills 63% of a
                // field, which leaves gaps between them. The short stub that starts at 78% of the
                // shaft joins the last gap to the head.
                float field = shaftRight / (chips + 1f);
                for (int index = 0; index < chips; index++) {
                    arrow.addRect(index * field, height * 0.43f,
                            (index + 0.63f) * field, height * 0.57f, Path.Direction.CW);
                }
                arrow.moveTo(shaftRight * 0.78f, height * 0.43f);
                arrow.lineTo(shaftRight, height * 0.43f);
            }
            arrow.lineTo(shaftRight, height * 0.06f);
            arrow.lineTo(width, height * 0.5f);
            arrow.lineTo(shaftRight, height * 0.94f);
            arrow.lineTo(shaftRight, height * (paid ? 0.66f : 0.57f));
            // The path closes back along the shaft's lower edge: to the left end when paid, or to
            // the stub's start when unpaid.
            arrow.lineTo(paid ? 0 : shaftRight * 0.78f, height * (paid ? 0.66f : 0.57f));
            arrow.close();
            if (paid) {
                // The fade starts from the same colour with its alpha set to zero. It is fully
                // opaque from 65% of the width onward, so a solid arrow fades in from its tail.
                int clear = color & 0x00ffffff;
                paint.setShader(new LinearGradient(0, 0, width, 0,
                        new int[]{clear, color, color}, new float[]{0, 0.65f, 1},
                        Shader.TileMode.CLAMP));
            } else {
                paint.setColor(color);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            // The path always points right, toward the counterparty. For incoming movements it is
            // mirrored about the view's width, so it points toward the left account instead.
            if (forward) {
                canvas.translate(getWidth(), 0);
                canvas.scale(-1, 1);
            }
            canvas.drawPath(arrow, paint);
            // Restoring to the saved count undoes the translate and scale, so later drawing on
            // this canvas is not mirrored.
            canvas.restoreToCount(save);
        }
    }
}
