/*
 * Builds a panel that starts hidden and summarises a finished domino hand: a title, an outcome
 * line, one card per seat, and a countdown badge for the next round. Callers call result first,
 * which sets the outcome and empties the seat cards, then player once per seat in display order,
 * and countdown whenever the badge text changes. ResultRows places the cards in one or two columns
 * of equal cells. While measuring, it derives one tile height from the largest tile count and
 * largest detail count, so every card draws its tiles at the same scale. Each Tiles view then fits
 * its own TileRow inside that limit and draws each tile through DominoPreview.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Hand summary for every seat on the domino table. */
final class DominoResultPanel extends LinearLayout {
    /**
     * Tile width, tile height and gap are in dp before scaling, and TileRow multiplies them by the
     * density and by a scale factor that never exceeds 1.
     */
    private static final int TILE_WIDTH = 43;
    private static final int TILE_HEIGHT = 80;
    private static final int COLUMN_GAP = 4;
    private static final int WINNER_BORDER = 0xFFD49B3B;
    private static final int WINNER_BADGE = 0xFFFFD58B;
    private static final int WINNER_BADGE_INK = 0xFF3B2409;
    private final int foreground;
    private final int secondary;
    private final int surface;
    private final int winnerSurface;
    private final int winnerInk;
    private final TextView outcome;
    private final TextView next;
    private final ResultRows rows;

    DominoResultPanel(Context context, boolean dark) {
        super(context);
        AppPalette palette = AppPalette.of(dark);
        foreground = palette.ink;
        secondary = palette.muted;
        surface = palette.card;
        // The winner card colours follow the theme, while the border and badge colours below are
        // the same in both themes.
        winnerSurface = dark ? 0xFF43351B : 0xFFFFF3D8;
        winnerInk = dark ? 0xFFFFDF9C : 0xFF68420F;
        setTag("domino.result");
        setOrientation(VERTICAL);
        setPadding(dp(6), dp(5), dp(6), dp(5));
        setBackground(background(palette.page, palette.edge, 12));
        setElevation(dp(5));
        setVisibility(GONE);
        addView(label("Resumen de la mano", 15, foreground, true));
        outcome = label("", 12, foreground, true);
        outcome.setMaxLines(2);
        // The outcome line auto-sizes from 10 to 12 sp in 1 sp steps (unit 2 is sp) so that a long
        // outcome still fits in two lines.
        outcome.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2);
        addView(outcome);
        rows = new ResultRows(context);
        // With zero height and weight 1, the rows take the height left over after the title,
        // outcome and badge, and ResultRows divides that height among the cards.
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Countdown badge for the next round, centred below the rows.
        next = NextRoundCountdown.badge(context, "domino.result.next");
        LayoutParams nextParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nextParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(next, nextParams);
    }

    /**
     * This also removes every seat card, so it must be called before the player calls for a new
     * hand; otherwise cards from earlier hands would pile up.
     */
    void result(String text) {
        outcome.setText(text);
        rows.removeAllViews();
    }

    /**
     * Appends one card. An empty tileCount, points, score or total hides that line, and a negative
     * handPoints hides the "= n" term. The tile line appears only when draw is true or handPoints
     * is at least 0, and in that case tiles must not be null.
     */
    void player(String name, String tileCount, String points, String score,
            String total, List<DominoPreview.Tile> tiles, boolean draw,
            int handPoints, boolean winner) {
        PlayerRow row = new PlayerRow();
        row.setOrientation(VERTICAL);
        row.setPadding(dp(7), dp(4), dp(7), dp(4));
        row.setBackground(background(winner ? winnerSurface : surface,
                winner ? WINNER_BORDER : 0, 8));

        LinearLayout identity = new LinearLayout(getContext());
        identity.setGravity(Gravity.CENTER_VERTICAL);
        TextView player = label(name, 13, winner ? winnerInk : foreground, true);
        player.setGravity(Gravity.START);
        player.setSingleLine(true);
        player.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the name ellipsize and leaves room for the winner badge at
        // the end.
        identity.addView(player, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        if (winner) {
            TextView badge = label("WINNER", 9, WINNER_BADGE_INK, true);
            badge.setTag("domino.result.winner");
            badge.setSingleLine(true);
            badge.setPadding(dp(4), dp(1), dp(4), dp(1));
            badge.setBackground(background(WINNER_BADGE, 0, 5));
            identity.addView(badge, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        row.addView(identity, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (!tileCount.isEmpty()) row.addDetail(tileCount, false);

        // For example, draw false with handPoints -1 adds no tile line at all, while draw true
        // with handPoints -1 shows tiles or the "Sin fichas" label without a points term.
        if (draw || handPoints >= 0) {
            LinearLayout formula = new LinearLayout(getContext());
            formula.setGravity(Gravity.CENTER_VERTICAL);
            if (!tiles.isEmpty()) {
                // The Tiles view is kept on the row so ResultRows can read its tile count and push
                // the shared height into it during measure.
                row.tiles = new Tiles(tiles);
                // A height of -1 is MATCH_PARENT, so the tile strip fills the formula line
                // vertically.
                formula.addView(row.tiles, new LinearLayout.LayoutParams(
                        0, -1, 1));
            } else {
                formula.addView(label(draw ? "Sin fichas" : "Fichas restantes",
                        11, secondary, true), new LinearLayout.LayoutParams(0,
                                LayoutParams.WRAP_CONTENT, 1));
            }
            if (handPoints >= 0) {
                TextView pips = label("= " + handPoints, 13, foreground, true);
                pips.setTag("domino.result.points");
                // Screen readers hear the count with agreement, e.g. 1 gives "1 punto" and 7 gives
                // "7 puntos".
                pips.setContentDescription(handPoints + (handPoints == 1 ? " punto"
                        : " puntos"));
                pips.setSingleLine(true);
                pips.setPadding(dp(5), 0, 0, 0);
                formula.addView(pips, new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            row.equation = formula;
            // The formula takes the remaining row height.
            LayoutParams equationLayout = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1);
            // Zero height with weight 1 inside the fixed-height card lets the tile line absorb
            // whatever height the name and detail lines leave.
            equationLayout.topMargin = equationLayout.bottomMargin = dp(2);
            row.addView(formula, equationLayout);
        }

        // Joins points and score with a separator only when both are present, e.g. "12" and "30"
        // give "12 · 30", "" and "30" give "30", and two empty strings add no line.
        String detail = points + (points.isEmpty() || score.isEmpty() ? "" : " · ") + score;
        if (points.isEmpty()) detail = score;
        if (score.isEmpty()) detail = points;
        // Only this combined line is bold and in the foreground colour; tileCount and total use
        // the muted colour.
        if (!detail.isEmpty()) row.addDetail(detail, true);
        if (!total.isEmpty()) row.addDetail(total, false);
        rows.addView(row);
    }

    void countdown(String text) {
        NextRoundCountdown.paint(next, text);
    }

    /**
     * Font padding is turned off so the small labels stack tightly in the short cards; the text is
     * centred unless a caller overrides it.
     */
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * The radius is in dp, and a stroke colour of 0 means no border, e.g. background(surface, 0,
     * 8) is a plain rounded card.
     */
    private GradientDrawable background(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels, e.g. at density 2.75, dp(5) is round(13.75) = 14.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Geometry for a row of tiles, scaled down uniformly so the whole row fits
     * the available width and height, and centred horizontally.
     */
    static final class TileRow {
        final float left;
        final float width;
        final float height;
        final float gap;

        TileRow(int count, float availableWidth, float density) {
            // With no height limit given, the full unscaled tile height is the bound, so only a
            // narrow width can shrink the tiles.
            this(count, availableWidth, density, TILE_HEIGHT * density);
        }

        TileRow(int count, float availableWidth, float density,
                float availableHeight) {
            // Example: 5 tiles at density 2 span (5*43 + 4*4)*2 = 462 px. With 300 px width and
            // 120 px height, the scale is min(1, 300/462, 120/160) ≈ 0.649, so each tile is about
            // 55.8 by 103.9 px and left is 0. A count of 0 gives scale 0, zero sizes, and left at
            // half the width.
            float totalWidth = Math.max(0, count * TILE_WIDTH
                    + Math.max(0, count - 1) * COLUMN_GAP) * density;
            float scale = totalWidth == 0 ? 0 : Math.min(1, Math.min(
                    Math.max(0, availableWidth) / totalWidth,
                    Math.max(0, availableHeight) / (TILE_HEIGHT * density)));
            width = TILE_WIDTH * density * scale;
            height = TILE_HEIGHT * density * scale;
            gap = COLUMN_GAP * density * scale;
            totalWidth *= scale;
            // Centres the scaled row, and left is clamped at 0 when the available width is
            // negative.
            left = Math.max(0, (availableWidth - totalWidth) / 2);
        }

        float center(int index) {
            // For example, with left 10, width 20 and gap 2, index 2 has its centre at 10 + 10 +
            // 2*22 = 64.
            return left + width / 2 + index * (width + gap);
        }
    }

    /** Two columns only for more than two players on a wide, landscape pane. */
    static int columns(int players, float width, float height, float density) {
        // For example, 4 players on a 1200 by 600 px pane at density 2 meet the 1000 px threshold
        // in landscape, so they get 2 columns; 2 players always get 1.
        return players > 2 && width >= 500 * density && width > height ? 2 : 1;
    }

    /**
     * Keeps references to the tile strip and detail labels so ResultRows can count them while it
     * measures.
     */
    private final class PlayerRow extends LinearLayout {
        Tiles tiles;
        View equation;
        final List<TextView> details = new ArrayList<>();

        PlayerRow() {
            super(DominoResultPanel.this.getContext());
        }

        void addDetail(String text, boolean bright) {
            TextView detail = label(text, 11, bright ? foreground : secondary, bright);
            detail.setGravity(Gravity.START);
            detail.setSingleLine(true);
            // Each detail shrinks from 11 to 8 sp in 1 sp steps to stay on one line.
            detail.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, 2);
            details.add(detail);
            addView(detail, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Lays players out row-major in one or two columns of equal cells. */
    private final class ResultRows extends ViewGroup {
        /**
         * Set in onMeasure and read in onLayout, so layout depends on the column count chosen in
         * the latest measure pass.
         */
        int columnCount;

        ResultRows(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int availableWidth = MeasureSpec.getSize(widthSpec);
            int availableHeight = MeasureSpec.getSize(heightSpec);
            int players = getChildCount();
            columnCount = columns(players, availableWidth, availableHeight,
                    getResources().getDisplayMetrics().density);
            // Ceiling division with a minimum of 1, e.g. 5 players in 2 columns give 3 rows, and 0
            // players still give 1 row so the height division is safe.
            int rowCount = Math.max(1, (players + columnCount - 1) / columnCount);
            int inset = dp(COLUMN_GAP);
            // For example, 1000 px across 2 columns with an 8 px gap gives cells (1000 - 8) / 2 =
            // 496 px wide.
            int rowWidth = Math.max(0,
                    (availableWidth - inset * (columnCount - 1)) / columnCount);
            int rowHeight = Math.max(0,
                    (availableHeight - inset * (rowCount - 1)) / rowCount);
            int maximumTiles = 0;
            int maximumDetails = 0;
            for (int i = 0; i < players; i++) {
                PlayerRow row = (PlayerRow) getChildAt(i);
                maximumTiles = Math.max(maximumTiles, row.tiles == null ? 0
                        : row.tiles.tiles.size());
                maximumDetails = Math.max(maximumDetails, row.details.size());
            }
            float density = getResources().getDisplayMetrics().density;
            // The tile height budget is the cell height minus 15 dp per detail line plus 28 dp,
            // using the card with the most details. For example, at density 2 with 300 px cells
            // and 3 details, 300 - 146 = 154 px remain.
            float tileHeightLimit = Math.max(0, rowHeight - dp(
                    maximumDetails * 15 + 28));
            // Sized for the card with the most tiles, minus 64 dp of width, so that card fixes the
            // scale that every card then shares.
            TileRow sharedTiles = new TileRow(maximumTiles,
                    Math.max(0, rowWidth - dp(64)), density, tileHeightLimit);
            for (int i = 0; i < players; i++) {
                PlayerRow row = (PlayerRow) getChildAt(i);
                // Every row draws its tiles at the same shared height.
                if (row.tiles != null) {
                    row.tiles.maximumHeight = sharedTiles.height;
                }
                // Every card is measured to exactly the same cell size, which onLayout relies on
                // when it steps by the child's measured size.
                row.measure(MeasureSpec.makeMeasureSpec(rowWidth,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight,
                                MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(availableWidth, availableHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            int inset = dp(COLUMN_GAP);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Row-major placement, e.g. with 2 columns, child 3 goes to column 1 of row 1.
                int x = (i % columnCount) * (child.getMeasuredWidth() + inset);
                int y = (i / columnCount) * (child.getMeasuredHeight() + inset);
                child.layout(x, y, x + child.getMeasuredWidth(),
                        y + child.getMeasuredHeight());
            }
        }
    }

    private final class Tiles extends View {
        private final List<DominoPreview.Tile> tiles;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Stays unbounded until ResultRows sets the shared height, so until then only the view's
         * own height limits the tiles.
         */
        float maximumHeight = Float.MAX_VALUE;
        private TileRow geometry;

        Tiles(List<DominoPreview.Tile> tiles) {
            super(DominoResultPanel.this.getContext());
            this.tiles = tiles;
            // Reads each tile's two values in order, e.g. "Fichas restantes, 3 y 5, 6 y 6".
            StringBuilder description = new StringBuilder("Fichas restantes");
            for (DominoPreview.Tile tile : tiles) {
                description.append(", ").append(tile.first).append(" y ")
                        .append(tile.second);
            }
            setContentDescription(description.toString());
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // Leaves 1 dp on each side, which matches the dp(1) offset added to each tile centre
            // when drawing.
            geometry = new TileRow(tiles.size(), Math.max(0, width - dp(2)),
                    getResources().getDisplayMetrics().density,
                    Math.min(maximumHeight, Math.max(0, height - dp(2))));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn before the first measure has built the geometry.
            if (geometry == null) return;
            for (int i = 0; i < tiles.size(); i++) {
                // Each tile is centred vertically at half the view height.
                DominoPreview.drawTile(canvas, paint, geometry.center(i)
                        + dp(1), getHeight() / 2f, geometry.width,
                        geometry.height, 0, tiles.get(i), 0, false);
            }
        }
    }
}
