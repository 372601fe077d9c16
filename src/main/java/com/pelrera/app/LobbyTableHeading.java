/*
 * Builds one lobby row header as nested LinearLayouts: an optional drag grip and a rank column,
 * then a body with a title line (live dot, ellipsized name, buy-in), the rules line and a state
 * line (seats, entry countdown, summary), then a trailing strip of action buttons. The owner fills
 * it after construction through rank, seats, markPlayStatus, describe and showSummary. It adds
 * buttons with openAction and seatAction, which hand the button back so its label and description
 * can be updated later through queue. The entry countdown reschedules itself through the tick
 * Runnable until the deadline passes. Compact rows use tighter spacing and move the seat count
 * into the rules line.
 */
package com.pelrera.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The clickable header of a lobby table row: order grip, rank, name, entry, rules line, seats,
 * play status and the row's "Abrir" and seat actions.
 */
final class LobbyTableHeading extends LinearLayout {
    /**
     * Left package-visible so the owner can fill them directly; describe reads the name's current
     * text, so the name has to be set before describe is called.
     */
    final TextView name;
    final TextView buyIn;
    final TextView variant;
    private final ClubLobbyTheme theme;
    private final boolean compact;
    private final TextView rank;
    private final TextView live;
    private final TextView seats;
    private final TextView entry;
    private final TextView summary;
    private final LinearLayout actions;
    /**
     * Held in a field so removeCallbacks receives the very instance that postDelayed queued; a
     * fresh this::paintEntry on each call would not match, and countdowns would stack.
     */
    private final Runnable tick = this::paintEntry;
    /** Entry deadline on the elapsedRealtime clock; 0 when there is none. */
    private long entryDeadline;

    LobbyTableHeading(Activity activity, ClubLobbyTheme theme, boolean compact, View grip) {
        super(activity);
        this.theme = theme;
        this.compact = compact;
        setGravity(Gravity.CENTER_VERTICAL);
        // Compact rows get 6 dp above and below instead of 9, matching the smaller card margins in
        // styleCard.
        setPadding(dp(6), dp(compact ? 6 : 9), dp(8), dp(compact ? 6 : 9));
        setClickable(true);
        setFocusable(true);
        // The grip is optional; without one the rank column starts the row.
        if (grip != null) addView(grip, new LayoutParams(dp(32), dp(44)));
        rank = text(12, theme.muted, true);
        rank.setGravity(Gravity.CENTER);
        addView(rank, new LayoutParams(dp(24), LayoutParams.WRAP_CONTENT));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        live = text(11, theme.primary, true);
        live.setText("● ");
        live.setVisibility(GONE);
        title.addView(live);
        name = text(compact ? 15 : 16, theme.ink, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the name take whatever the buy-in leaves, and the end
        // ellipsis cuts it when space runs out.
        title.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buyIn = text(13, theme.accent, true);
        buyIn.setPadding(dp(6), 0, 0, 0);
        title.addView(buyIn);
        body.addView(title);
        variant = text(12, theme.muted, false);
        body.addView(variant);
        LinearLayout state = new LinearLayout(activity);
        state.setGravity(Gravity.CENTER_VERTICAL);
        seats = text(12, theme.ink, true);
        seats.setPadding(0, 0, dp(8), 0);
        // Compact rows never show this view; describe appends the count to the rules line instead.
        seats.setVisibility(compact ? GONE : VISIBLE);
        state.addView(seats);
        entry = text(12, theme.warning, true);
        entry.setPadding(0, 0, dp(8), 0);
        entry.setVisibility(GONE);
        state.addView(entry);
        summary = text(12, theme.accent, false);
        summary.setVisibility(GONE);
        state.addView(summary);
        body.addView(state);
        addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        addView(actions);
    }

    /**
     * Rounds density-scaled pixels to the nearest whole one: 9 dp at density 2.75 is 24.75, drawn
     * as 25 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /** Texts are set only when they change, so repeated paints cause no extra layout. */
    private static void set(TextView view, String text) {
        // text must not be null, since contentEquals is called on it; comparing by content also
        // matches a view whose text is a span holding the same characters.
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    /** The row card that holds this heading and its details. */
    void styleCard(LinearLayout card) {
        card.setBackground(theme.summary());
        card.setClipToOutline(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Compact cards sit 3 dp apart above and below, full cards 5 dp.
        params.setMargins(0, dp(compact ? 3 : 5), 0, dp(compact ? 3 : 5));
        card.setLayoutParams(params);
    }

    void rank(int position) {
        set(rank, String.valueOf(position));
    }

    void seats(int seated, int capacity) {
        set(seats, seated + "/" + capacity);
        // The screen-reader text spells the count out, e.g. seats(3, 6) shows "3/6" and reads "3
        // de 6 puestos".
        seats.setContentDescription(seated + " de " + capacity + " puestos");
    }

    /**
     * A playing table shows the live dot. An entry deadline ahead of serverNow counts down once per
     * second on the local monotonic clock, and the line hides when it runs out.
     */
    void markPlayStatus(boolean playing, long entryDeadline, long serverNow) {
        live.setVisibility(playing ? VISIBLE : GONE);
        // The stored deadline lives on the elapsedRealtime clock, so the server deadline is
        // converted using serverNow and the local elapsedRealtime taken at this call.
        this.entryDeadline = NextRoundCountdown.deadlineOnClock(
                entryDeadline, serverNow, SystemClock.elapsedRealtime());
        paintEntry();
    }

    private void paintEntry() {
        // Any tick already queued is removed first, so only one tick is ever pending, however
        // often markPlayStatus repaints the row.
        removeCallbacks(tick);
        long now = SystemClock.elapsedRealtime();
        // Rounds up so the line only reaches 0 at the deadline itself: 1 500 ms left gives (1 499
        // / 1 000) + 1 = 2, exactly 1 000 ms gives 1, and 61 000 ms gives 61, shown as "Entrada ·
        // 1:01".
        long seconds = entryDeadline > now ? (entryDeadline - now - 1) / 1_000 + 1 : 0;
        // Locale.ROOT keeps the digits and separators the same on every device language; an empty
        // text is what paint receives once the countdown is over.
        NextRoundCountdown.paint(entry, seconds == 0 ? "" : String.format(Locale.ROOT,
                "Entrada · %d:%02d", seconds / 60, seconds % 60));
        // The next tick is only scheduled while time is left, so the loop stops by itself at the
        // deadline.
        if (seconds > 0) postDelayed(tick, NextRoundCountdown.nextTick(entryDeadline, now));
    }

    void showSummary(String text) {
        NextRoundCountdown.paint(summary, text);
    }

    /**
     * The rules line without the leading game words the table name already says. Compact rows,
     * which hide the seat count, add it here.
     */
    void describe(String line, int seated, int limit) {
        set(variant, LobbyTitlePresentation.secondary(name.getText().toString(), line)
                + (compact ? " · " + seated + "/" + limit : ""));
    }

    RowAction openAction(Runnable action) {
        // The open button uses the non-primary colours.
        return action(new RowAction(getContext(), theme, false, "Abrir", action));
    }

    RowAction seatAction(Runnable action) {
        // The seat button starts with the label for not queued, position 0 and not full; queue
        // relabels it later.
        return action(new RowAction(getContext(), theme, true,
                TableSeating.buttonLabel(false, 0, false), action));
    }

    private RowAction action(RowAction button) {
        // Compact rows use 38 dp tall buttons, full rows 44 dp; buttons line up in the order they
        // are added, 6 dp apart.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(compact ? 38 : 44));
        params.setMarginStart(dp(6));
        actions.addView(button, params);
        return button;
    }

    /** A row button; a disabled one is dimmed. */
    static final class RowAction extends Button {
        RowAction(Context context, ClubLobbyTheme theme, boolean primary, String label,
                  Runnable action) {
            super(context);
            setText(label);
            setTextSize(13);
            setAllCaps(false);
            // Both the TextView and the View minimums are zeroed, so the button shrinks to its
            // label and padding.
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            setTextColor(primary ? theme.primaryInk : theme.ink);
            setBackground(theme.surface(primary ? theme.primary : theme.tint, 12));
            // The click listener only runs the given action; enabling and disabling is left to the
            // caller.
            setOnClickListener(ignored -> action.run());
        }

        @Override public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Disabled buttons are drawn at 45 % opacity; enabling restores full opacity.
            setAlpha(enabled ? 1f : .45f);
        }

        void describe(String text) {
            // Skips the update when the description already matches, sparing accessibility a
            // needless change.
            if (!TextUtils.equals(text, getContentDescription())) setContentDescription(text);
        }

        void queue(boolean queued, int position, boolean full, String tableName) {
            // Short form: canQueue false with an empty problem, so no problem is ever appended.
            queue(queued, position, full, tableName, false, "");
        }

        /**
         * Labels follow TableSeating: "Sentarse", "Cola" for a full table, "Cola N" while queued.
         * A problem is read out only while the button cannot act on the queue.
         */
        void queue(boolean queued, int position, boolean full, String tableName,
                   boolean canQueue, String problem) {
            // The label is set only when it changes, as in set.
            String label = TableSeating.buttonLabel(queued, position, full);
            if (!label.contentEquals(getText())) setText(label);
            // The description joins TableSeating's text, " · " and the table name; a non-empty
            // problem is added after ". " only when canQueue is false, e.g. problem "Sin saldo"
            // with canQueue false ends the description with ". Sin saldo".
            describe(TableSeating.buttonDescription(queued, position, full) + " · " + tableName
                    + (canQueue || problem.isEmpty() ? "" : ". " + problem));
        }
    }
}
