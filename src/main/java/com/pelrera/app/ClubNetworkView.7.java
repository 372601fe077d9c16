package com.pelrera.app;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkView {
    private final Activity activity;
    private final AppPalette palette;
    private final boolean dark;
    /**
     * Spanish grouping uses dots, e.g. 1234567 becomes "1.234.567".
     */
    private final NumberFormat numbers = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-ES"));
    private final int ink;
    private final int quiet;
    private final int edge;
    private final int accent;
    private final int green;
    private final int panelTop;
    private final int panelBottom;
    private final TextView title;
    private final TextView status;
    private final LinearLayout playerPanel;
    private final ListView playerList;
    private boolean generalEarnings;
    private final LinearLayout activityPanel;
    private final LinearLayout affiliatePanel;

    private TextView control(String label, String tag, boolean blue) {
        TextView view = text(label, 14, blue ? accent : ink, true);
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(9), 0, dp(9), 0);
        view.setFocusable(true);
        // The ripple uses the RGB of palette.blue with its own alpha. If blue were 0xff1e88e5,
        // dark gives 0x3d1e88e5 and light gives 0x271e88e5.
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf((dark ? 0x3d000000 : 0x27000000) | (palette.blue & 0xffffff)),
                surface(blue ? palette.blueTile : panelTop, panelBottom, edge, 10), null));
        return view;
    }

    private GradientDrawable surface(int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static void heading(TextView view) {
        // setAccessibilityHeading exists only from API 28. Older versions get no heading mark.
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    }

    /**
     * The checked JSONException is rethrown unchecked, so callers need no try block.
     */
    private static JSONObject value(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return object;
    }

    private String number(long amount) {
        return numbers.format(amount);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel. At density 2.75, dp(9) is 24.75, which gives 25.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout row() {
        return new LinearLayout(activity);
    }

    private LinearLayout column() {
        LinearLayout layout = row();
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private boolean playerWalletAvailable;

    /**
     * Only the listed codes get a label, and "MN" shows as "Fichas". Anything else, including
     * non-strings, gives "". That hides the currency badge and drops the suffix from
     * accessibilityName.
     */
    static String playerCurrencyLabel(Object value) {
        if (!(value instanceof String)) return "";
        switch ((String) value) {
            case "BRL": return "BRL";
            case "EUR": return "EUR";
            case "USD": return "USD";
            case "T": return "T";
            case "RUB": return "RUB";
            case "MN": return "Fichas";
            default: return "";
        }
    }

    /**
     * id, name and currencyLabel must be non-null, because equals calls methods on them. A null
     * balance or earnings value means there is no data, and the matching text is hidden.
     */
    private static final class PlayerEntry {
        final String id;
        final String name;
        final String currencyLabel;
        final boolean online;
        final Long balance;
        final BigDecimal generatedToday;
        final BigDecimal generatedOverall;

        PlayerEntry(String id, String name, String currencyLabel, boolean online, Long balance,
                    BigDecimal generatedToday, BigDecimal generatedOverall) {
            this.id = id;
            this.name = name;
            this.currencyLabel = currencyLabel;
            this.online = online;
            this.balance = balance;
            this.generatedToday = generatedToday;
            this.generatedOverall = generatedOverall;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PlayerEntry)) return false;
            PlayerEntry value = (PlayerEntry) other;
            return id.equals(value.id) && name.equals(value.name)
                    && currencyLabel.equals(value.currencyLabel) && online == value.online
                    && Objects.equals(balance, value.balance)
                    && Objects.equals(generatedToday, value.generatedToday)
                    && Objects.equals(generatedOverall, value.generatedOverall);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, currencyLabel, online, balance, generatedToday,
                    generatedOverall);
        }

        String accessibilityName() {
            return currencyLabel.isEmpty() ? name : name + ", moneda de visualización "
                    + currencyLabel;
        }
    }

    private final class PlayerAdapter extends BaseAdapter {
        private List<PlayerEntry> players = Collections.emptyList();

        /**
         * Replaces the list while keeping the same player at the top of the view. The top row is
         * found again by id, not by position, so rows added or removed above it do not shift what
         * the user sees.
         */
        void update(List<PlayerEntry> next, boolean preserveTop) {
            // PlayerEntry compares by value, so an identical list causes no redraw and no scroll
            // jump. BigDecimal equality is scale-sensitive: 1.0 and 1.00 count as a change.
            if (players.equals(next)) return;
            int top = playerList.getFirstVisiblePosition();
            PlayerEntry anchor = preserveTop && top >= 0 && top < players.size()
                    ? players.get(top) : null;
            // Read the first child's pixel offset before notifyDataSetChanged, while the children
            // still show the old rows.
            View first = playerList.getChildAt(0);
            int offset = first == null ? 0 : first.getTop();
            players = next;
            notifyDataSetChanged();
            if (players.isEmpty()) return;
            int restored = top;
            if (anchor != null) {
                for (int i = 0; i < players.size(); i++) {
                    if (anchor.id.equals(players.get(i).id)) {
                        restored = i;
                        break;
                    }
                }
            }
            // Without an anchor (preserveTop off, or the old top out of range) the list goes back
            // to the start. If the anchor's id is gone, the old index is kept and clamped to the
            // new last row, e.g. top 12 with 5 players gives 4.
            int position = anchor == null ? 0
                    : Math.min(restored, players.size() - 1);
            playerList.setSelectionFromTop(position, anchor == null ? 0 : offset);
        }

        /**
         * Repaints only the rows on screen, without notifyDataSetChanged, so the scroll position
         * and recycled views stay as they are. Child i shows adapter position first + i.
         */
        void paintEarnings() {
            int first = playerList.getFirstVisiblePosition();
            for (int i = 0; i < playerList.getChildCount(); i++) {
                int position = first + i;
                // Children past the end of the data hold no player and are left untouched.
                if (position >= players.size()) break;
                View child = playerList.getChildAt(i);
                if (child instanceof PlayerRow) {
                    ((PlayerRow) child).paintEarnings(players.get(position));
                }
            }
        }

        void paintCurrency() {
            int first = playerList.getFirstVisiblePosition();
            for (int i = 0; i < playerList.getChildCount(); i++) {
                int position = first + i;
                if (position >= players.size()) break;
                View child = playerList.getChildAt(i);
                if (child instanceof PlayerRow) {
                    ((PlayerRow) child).paintAmounts(players.get(position));
                }
            }
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public PlayerEntry getItem(int position) {
            return players.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across update. Anchoring uses
            // PlayerEntry.id instead.
            return position;
        }

        /**
         * A row is enabled if players can be opened or it has earnings for either period.
         */
        @Override
        public boolean isEnabled(int position) {
            PlayerEntry player = getItem(position);
            return canOpenPlayer() || player.generatedToday != null
                    || player.generatedOverall != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlayerRow row = convertView instanceof PlayerRow
                    ? (PlayerRow) convertView : new PlayerRow();
            row.bind(getItem(position));
            return row;
        }

        /**
         * Returning false makes ListView ask isEnabled for each row, so rows with nothing to open
         * or show cannot be selected.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    private final class PlayerRow extends LinearLayout {
        private final View dot;
        private final TextView name;
        private final TextView currency;
        private final TextView balance;
        private final LinearLayout amounts;
        private final TextView generated;

        PlayerRow() {
            super(activity);
            // ListView children need AbsListView.LayoutParams. Every row has a fixed height of
            // 49dp.
            setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(49)));
            setPadding(dp(3), 0, dp(2), 0);
            setGravity(Gravity.CENTER_VERTICAL);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            dot = new View(activity);
            LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(dp(8), dp(8));
            marker.rightMargin = dp(8);
            addView(dot, marker);

            name = text("", 14, ink, false);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout nameRow = row();
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            nameRow.addView(name, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            currency = text("", 11, accent, true);
            currency.setSingleLine(true);
            currency.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            currency.setPadding(dp(5), dp(1), dp(5), dp(1));
            currency.setBackground(surface(panelTop, panelBottom, edge, 8));
            LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            currencyParams.setMarginStart(dp(5));
            nameRow.addView(currency, currencyParams);
            FrameLayout nameCell = new FrameLayout(activity);
            nameCell.addView(nameRow, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START
                            | Gravity.CENTER_VERTICAL));
            // A zero width with weight 1 gives the name cell all the width the amounts column
            // leaves. The wrap-content row inside keeps the badge right after the name.
            addView(nameCell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            balance = text("", 13, accent, true);
            balance.setSingleLine(true);
            balance.setGravity(Gravity.END);
            balance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            amounts = column();
            amounts.setGravity(Gravity.END);
            amounts.setPadding(dp(8), 0, 0, 0);
            amounts.addView(balance, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            generated = text("", 13, accent, true);
            generated.setGravity(Gravity.END);
            generated.setFocusable(true);
            generated.setOnClickListener(value -> toggleEarnings());
            amounts.addView(generated, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(amounts, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        void bind(PlayerEntry player) {
            setTag("club.network.players.row." + player.id);
            dot.setTag("club.network.players.online." + player.id);
            dot.setSelected(player.online);
            GradientDrawable state = new GradientDrawable();
            state.setShape(GradientDrawable.OVAL);
            state.setColor(player.online ? green : quiet);
            dot.setBackground(state);

            name.setText(player.name);
            currency.setText(player.currencyLabel);
            currency.setVisibility(player.currencyLabel.isEmpty() ? View.GONE : View.VISIBLE);
            name.setTag("club.network.players.trace." + player.id);
            boolean open = canOpenPlayer();
            // The name is a separate accessible, clickable target only when players can be opened.
            // The click captures the player bound at this moment.
            name.setImportantForAccessibility(open ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            name.setContentDescription(!open ? null
                    : (playerWalletAvailable ? "Ver jugador " : "Ver partidas y ganancias de ")
                            + player.accessibilityName());
            name.setOnClickListener(open ? value -> openPlayer(player) : null);
            name.setClickable(open);
            name.setFocusable(open);

            paintAmounts(player);
        }

        void paintAmounts(PlayerEntry player) {
            String amount = player.balance == null ? "" : ChipDisplay.amount(player.balance);
            balance.setText(amount);
            balance.setVisibility(amount.isEmpty() ? View.GONE : View.VISIBLE);
            paintEarnings(player);
        }

        /**
         * A missing amount for the chosen period shows "—". The earnings line is hidden only when
         * both periods are null. The amounts column is hidden when both earnings and balance are
         * missing.
         */
        void paintEarnings(PlayerEntry player) {
            boolean available = player.generatedToday != null
                    || player.generatedOverall != null;
            BigDecimal value = periodAmount(player.generatedToday,
                    player.generatedOverall);
            String prefix = generalEarnings ? "General " : "Hoy ";
            String display = prefix + (value == null ? "—"
                    : ChipDisplay.format(value));
            generated.setTag("club.network.players.earnings." + player.id);
            generated.setText(display);
            String identity = player.accessibilityName() + (player.online
                    ? ", en línea" : ", desconectado");
            if (player.balance != null) {
                identity += ", " + ChipDisplay.amount(player.balance) + " para jugar";
            }
            generated.setContentDescription(periodLabel() + " de " + player.name + ", "
                    + (value == null ? "sin dato" : ChipDisplay.amount(value)) + ", "
                    + otherPeriod());
            // The row is read by TalkBack as one item through this description. The name and
            // balance views are excluded from accessibility for that reason.
            setContentDescription(identity);
            generated.setVisibility(available ? View.VISIBLE : View.GONE);
            amounts.setVisibility(available || player.balance != null
                    ? View.VISIBLE : View.GONE);
        }
    }

    static final class Node {
        Node(String clubId, String title, String type, String subtitle) {
            this.clubId = clubId;
            this.title = title;
            kind = type;
            this.subtitle = subtitle;
        }

        final String clubId;
        final String title;
        final String kind;
        final String subtitle;
        String ownerId = "";
        String ownerUsername = "";
        boolean canReadPlayers;
        JSONObject bankActions;
        BigDecimal todayEarnings;
        BigDecimal generalEarnings;
        Long transferBalance;
        Long memberCount;
        Long onlineCount;
        int depth;
        float x;
        Card card;
        final ArrayList<Node> children = new ArrayList<>();

        /**
         * A node can be selected if it has any readable players, bank actions, earnings or
         * transfer balance.
         */
        boolean selectable() {
            return canReadPlayers || bankActions != null
                    || todayEarnings != null || generalEarnings != null
                    || transferBalance != null;
        }
    }

    private final class People extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean multiple;

        People() {
            super(activity);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * The figure is drawn in a 32×32 unit box scaled to the view, e.g. a 48px view scales by
         * 1.5. The center figure is drawn last so it overlaps the smaller side figures.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            canvas.scale(getWidth() / 32f, getHeight() / 32f);
            paint.setColor(accent);
            if (multiple) {
                person(canvas, 5, 12, 3);
                person(canvas, 27, 12, 3);
                paint.setColor(accent);
                person(canvas, 16, 9, 5);
            } else {
                person(canvas, 23, 11, 4);
                paint.setColor(accent);
                person(canvas, 12, 9, 5);
            }
            canvas.restoreToCount(save);
        }

        /**
         * The head is a circle centered at (cx, top). The body starts 2 units below the head, is
         * 2.9 radii wide and 2.3 radii tall. With cx 16, top 9 and radius 5, the head spans y 4–14
         * and the body spans x 8.75–23.25, y 16–27.5.
         */
        private void person(Canvas canvas, float cx, float top, float radius) {
            canvas.drawCircle(cx, top, radius, paint);
            float shoulder = 1.45f * radius;
            canvas.drawRoundRect(cx - shoulder, top + radius + 2,
                    cx + shoulder, top + radius + 2 + radius * 2.3f,
                    radius, radius, paint);
        }
    }

    private final class OverlayScrollView extends ScrollView {
        OverlayScrollView() {
            super(activity);
        }

        /**
         * Moves the event from this view's coordinates into window coordinates before comparing it
         * with the panel's window rectangle. The right and bottom edges are exclusive.
         */
        private boolean containsVisible(View view, MotionEvent event) {
            if (view == null || !view.isShown()) return false;
            int[] panel = new int[2];
            int[] overlay = new int[2];
            view.getLocationInWindow(panel);
            getLocationInWindow(overlay);
            float x = event.getX() + overlay[0];
            float y = event.getY() + overlay[1];
            return x >= panel[0] && x < panel[0] + view.getWidth()
                    && y >= panel[1] && y < panel[1] + view.getHeight();
        }

        /**
         * Only the down event is tested. Once this view declines it, the rest of that gesture is
         * not sent here. A gesture that started on a panel keeps reaching super even if it moves
         * off the panel.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // A gesture that starts outside every visible panel is not taken by
            // this view, so it reaches the views below.
            return event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && !containsVisible(status, event)
                    && !containsVisible(playerPanel, event)
                    && !containsVisible(activityPanel, event)
                    && !containsVisible(affiliatePanel, event)
                    ? false : super.dispatchTouchEvent(event);
        }
    }
}
