/*
 * Draws a custom background behind a vertical layout that holds two SelectionStrip rows and a
 * details view. The background is built in four steps: a rounded frame whose top sits above the
 * view, a raised layer rising under the highlighted period tab, a second layer under the
 * highlighted mode tab while the mode strip is visible, and finally the frame's stroke. onDraw
 * gets each strip's highlight rectangle through boundsOf, which stretches it across the frame
 * width, and passes it to the nested Outline helper, which builds the tab-shaped paths. fillFrame
 * must run before drawLayer in every pass, because it leaves behind the rounded frame path that
 * drawLayer clips to.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

// Paints the sorteos panel: a rounded frame with raised layers under the
// selected period tab and, while shown, the selected mode tab.
final class SorteosSurface extends LinearLayout {
    private final ClubLobbyTheme theme;
    private final SelectionStrip periods, modes;
    private final View details;
    private final Outline outline;
    /**
     * Copper paint for the short underline drawn beneath each highlighted tab.
     */
    private final Paint marker;
    /**
     * Scratch rectangles reused on every draw. tab holds the current highlight in this view's
     * coordinates, panel holds the layer area below it, and frame holds the outer frame bounds.
     */
    private final RectF tab = new RectF();
    private final RectF panel = new RectF();
    private final RectF frame = new RectF();

    SorteosSurface(Context context, ClubLobbyTheme theme, SelectionStrip periods, SelectionStrip modes,
                   View details) {
        super(context);
        this.theme = theme;
        this.periods = periods;
        this.modes = modes;
        this.details = details;
        outline = new Outline(context);
        marker = new Paint(Paint.ANTI_ALIAS_FLAG);

        setOrientation(VERTICAL);
        // LinearLayout skips onDraw by default, so without this call none of the background would
        // be painted.
        setWillNotDraw(false);
        // The 4dp bottom padding keeps the last child above the strip where the frame's rounded
        // bottom edge is drawn.
        setPadding(0, 0, 0, Math.round(outline.dp(4)));
        periods.paintIn(this);
        modes.paintIn(this);
        marker.setColor(theme.palette.copper);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The -9dp top keeps the panel's upper corners beyond the viewport, so
        // only the rounded bottom reads along the remaining top edge.
        outline.panelBounds(frame, getWidth(), -outline.dp(9), getHeight());
        // The frame uses the inactive header fill; the raised layers drawn next cover it under the
        // highlighted tabs.
        outline.fillFrame(canvas, frame, headerFill(theme.dark, false));

        // The period layer reaches down to the mode strip's top when modes are shown, and to the
        // details view otherwise. The mode layer drawn afterwards then covers everything from the
        // details view down.
        boolean lotteries = modes.getVisibility() == VISIBLE;
        float lowerTop = lotteries ? modes.getTop() : details.getTop();
        // boundsOf fills tab as a side effect, so drawLayer and underline must follow it before
        // the next boundsOf call overwrites it.
        if (boundsOf(periods)) {
            panel.set(frame);
            panel.top = lowerTop;
            outline.drawLayer(canvas, tab, panel,
                    theme.dark ? 0xFF2E392F : 0xFFD8DCE0, headerEdge(theme.dark));
            underline(canvas);
        }
        // The mode layer starts at the details view and is painted over the period layer in the
        // card color. This makes the lowest level match the details body.
        if (lotteries && boundsOf(modes)) {
            panel.set(frame);
            panel.top = details.getTop();
            outline.drawLayer(canvas, tab, panel, theme.card, headerEdge(theme.dark));
            underline(canvas);
        }
        // The stroke is drawn last so it sits on top of both layers' fills along the frame edge.
        outline.strokeFrame(canvas, frame, headerEdge(theme.dark));
    }

    /**
     * Draws a 14dp by 2dp rounded bar centered on the tab, starting 4dp above its bottom. For
     * example, at density 2 with the tab centered at x=100, the bar spans x 86 to 114.
     */
    private void underline(Canvas canvas) {
        float center = tab.centerX(), bottom = tab.bottom - outline.dp(4);
        canvas.drawRoundRect(center - outline.dp(7), bottom,
                center + outline.dp(7), bottom + outline.dp(2),
                outline.dp(1), outline.dp(1), marker);
    }

    /**
     * Returns false when the strip reports no highlight, so the caller skips that layer. Otherwise
     * tab is shifted from the strip's coordinates into this view's coordinates.
     */
    private boolean boundsOf(SelectionStrip strip) {
        if (!strip.highlightBounds(tab)) return false;
        tab.offset(strip.getLeft(), strip.getTop());

        // Map the highlight's edges from the strip's inner area onto the
        // full width of the frame.
        int inset = Math.round(outline.dp(1));
        float start = strip.getLeft() + strip.getPaddingLeft() + inset;
        float end = strip.getRight() - strip.getPaddingRight() - inset;
        if (start < end) {
            tab.left = alignSlot(tab.left, start, end);
            tab.right = alignSlot(tab.right, start, end);
        }
        return true;
    }

    /**
     * Linearly maps an edge from the strip's inner span onto the frame's span, clamping to the
     * frame sides. For example, with an inner span of 10 to 110 and a frame of 0 to 300, edge 60
     * maps to 0 + 300 * 50 / 100 = 150, and edge 5 maps to 0. This lets the first and last slots
     * reach the frame's sides.
     */
    private float alignSlot(float edge, float strictStart, float strictEnd) {
        if (edge <= strictStart) return frame.left;
        if (edge >= strictEnd) return frame.right;
        return frame.left + (frame.right - frame.left) * (edge - strictStart)
                / (strictEnd - strictStart);
    }

    static int headerEdge(boolean dark) { return dark ? 0xFF65735E : 0xFFA8A7A6; }

    /**
     * In dark mode the active flag is ignored and one fill is returned.
     */
    static int headerFill(boolean dark, boolean activeTab) {
        if (dark) return 0xFF3B4B3A;
        return activeTab ? 0xFFBBC3CA : 0xFFA3AEB7;
    }

    // Draws rounded frames and tab-shaped layers with one shared paint.
    static final class Outline {
        /**
         * Upper bound, in dp, for every corner radius Outline draws.
         */
        private static final int RADIUS_DP = 9;

        private final float density;
        /**
         * One paint is shared by every drawing method, so each method sets the style and color it
         * needs before drawing.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Holds the rounded frame from the latest fillFrame; drawLayer clips to it.
         */
        private final Path frameClip = new Path();
        private final Path upperEdge = new Path();
        private final Path layerFill = new Path();

        Outline(Context context) {
            density = context.getResources().getDisplayMetrics().density;
            // The stroke is one dp wide but never thinner than one pixel.
            paint.setStrokeWidth(Math.max(1f, density));
        }

        float dp(float value) { return density * value; }

        // Full-width bounds inset by half the stroke width; callers choose the top.
        void panelBounds(RectF out, int width, float top, int height) {
            // Insetting by half the stroke width keeps the frame stroke inside the view on its
            // left, right and bottom.
            float inset = paint.getStrokeWidth() / 2f;
            out.set(inset, top, width - inset, height - inset);
        }

        void fillFrame(Canvas canvas, RectF bounds, int color) {
            // The clip path is cleared before the size check. An empty frame therefore leaves an
            // empty clip, which drawLayer then skips.
            frameClip.rewind();
            if (bounds.width() <= 0 || bounds.height() <= 0) return;
            float radius = frameRadius(bounds);
            frameClip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawPath(frameClip, paint);
        }

        void drawLayer(Canvas canvas, RectF activeTab, RectF panel,
                       int fill, int levelEdge) {
            drawLayer(canvas, activeTab, panel, fill, levelEdge, true);
        }

        // Like drawLayer, but the layer's outer top corners stay square.
        void drawHeaderLayer(Canvas canvas, RectF activeTab, RectF panel,
                             int fill, int levelEdge) {
            drawLayer(canvas, activeTab, panel, fill, levelEdge, false);
        }

        /**
         * Draws nothing when the tab, clipped to the panel's width, has no width, when the tab's
         * top is not above the panel's top, or when the panel's top lies below its bottom. The tab
         * radius is capped by 9dp, by half the tab width and by half the rise height. Each side's
         * join radius is also capped by half the gap to the panel edge. For example, at density 2
         * with a panel of 0 to 300, a tab of 0 to 100, a tab top of 20 and a panel top of 60:
         * radius is min(18, 50, 20) = 18, the left join is 0 and the right join is 18.
         */
        private void drawLayer(Canvas canvas, RectF tab, RectF panel, int fill,
                               int levelEdge, boolean roundOuter) {
            float left = panel.left, right = panel.right;
            float flatY = panel.top, tabTop = tab.top;
            float tabLeft = Math.max(left, tab.left), tabRight = Math.min(right, tab.right);
            if (tabLeft >= tabRight || tabTop >= flatY || flatY > panel.bottom) return;

            float radius = Math.min(dp(RADIUS_DP),
                    Math.min((tabRight - tabLeft) / 2f, (flatY - tabTop) / 2f));
            float leftRadius = Math.min(radius, (tabLeft - left) / 2f);
            float rightRadius = Math.min(radius, (right - tabRight) / 2f);
            upperEdge.rewind();
            // A zero left join means the tab touches the panel's left edge, so the outline starts
            // on the tab's own side.
            if (leftRadius == 0f) upperEdge.moveTo(left, tabTop + radius);
            else {
                // With roundOuter false, the layer's outer top corners stay square.
                float topRadius = roundOuter ? leftRadius : 0f;
                upperEdge.moveTo(left, flatY + topRadius);
                if (topRadius > 0f) upperEdge.quadTo(left, flatY, left + topRadius, flatY);
                upperEdge.lineTo(tabLeft - leftRadius, flatY);
                upperEdge.quadTo(tabLeft, flatY, tabLeft, flatY - leftRadius);
                upperEdge.lineTo(tabLeft, tabTop + radius);
            }
            upperEdge.quadTo(tabLeft, tabTop, tabLeft + radius, tabTop);
            upperEdge.lineTo(tabRight - radius, tabTop);
            upperEdge.quadTo(tabRight, tabTop, tabRight, tabTop + radius);
            if (rightRadius > 0f) {
                float topRadius = roundOuter ? rightRadius : 0f;
                upperEdge.lineTo(tabRight, flatY - rightRadius);
                upperEdge.quadTo(tabRight, flatY, tabRight + rightRadius, flatY);
                upperEdge.lineTo(right - topRadius, flatY);
                if (topRadius > 0f) upperEdge.quadTo(right, flatY, right, flatY + topRadius);
            }

            // The fill closes the outline down to the panel's bottom. The stroke traces only the
            // upper edge, leaving the sides and bottom to the frame's own stroke.
            layerFill.set(upperEdge);
            layerFill.lineTo(right, panel.bottom);
            layerFill.lineTo(left, panel.bottom);
            layerFill.close();

            // Clipping to the frame keeps the layer inside its rounded corners; restoring to the
            // saved count removes the clip again.
            int restore = canvas.save();
            if (!frameClip.isEmpty()) canvas.clipPath(frameClip);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawPath(layerFill, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(levelEdge);
            canvas.drawPath(upperEdge, paint);
            canvas.restoreToCount(restore);
        }

        void strokeFrame(Canvas canvas, RectF bounds, int color) {
            if (bounds.width() <= 0 || bounds.height() <= 0) return;
            float radius = frameRadius(bounds);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        /**
         * The radius is capped at half the shorter side. For example, at density 2 with bounds of
         * 300 by 10, the result is min(18, 5) = 5.
         */
        private float frameRadius(RectF bounds) {
            return Math.min(dp(RADIUS_DP), Math.min(bounds.width(), bounds.height()) / 2f);
        }

        /**
         * Outlines a body with rounded bottom corners and, when a tab is given, a tab rising above
         * its top with 7dp concave joins and top corners sized to fit the remaining gaps. Without
         * a tab, the stroked path covers only the two sides and the bottom.
         */
        void draw(Canvas canvas, RectF tab, RectF panel, int tabRadius, int bodyRadius,
                  int fill, int edge) {
            if (panel.width() <= 0 || panel.height() <= 0) return;
            float left = panel.left, right = panel.right;
            float panelTop = panel.top, panelBottom = panel.bottom;
            // The bottom corner radius is capped by the panel's height.
            float radius = Math.min(dp(bodyRadius), panel.height());

            path.rewind();
            path.moveTo(left, panelBottom - radius);
            if (tab == null) {
                path.lineTo(left, panelTop);
            } else {
                float tabInsetLeft = Math.max(0f, tab.left - left);
                float tabInsetRight = Math.max(0f, right - tab.right);
                float tabCorner = Math.min(dp(8), tab.width() / 2f);
                float tabJoin = Math.min(dp(7), tabInsetLeft);
                float tabJoinRight = Math.min(dp(7), tabInsetRight);
                float topRadius = Math.min(dp(tabRadius),
                        Math.max(0f, panelBottom - panelTop - radius));
                float topRadiusLeft = Math.min(topRadius, tabInsetLeft - tabJoin);
                float topRadiusRight = Math.min(topRadius, tabInsetRight - tabJoinRight);
                path.lineTo(left, panelTop + topRadiusLeft);
                path.quadTo(left, panelTop, left + topRadiusLeft, panelTop);
                path.lineTo(tab.left - tabJoin, panelTop);
                path.quadTo(tab.left, panelTop, tab.left, panelTop - tabJoin);
                path.lineTo(tab.left, tab.top + tabCorner);
                path.quadTo(tab.left, tab.top, tab.left + tabCorner, tab.top);
                path.lineTo(tab.right - tabCorner, tab.top);
                path.quadTo(tab.right, tab.top, tab.right, tab.top + tabCorner);
                path.lineTo(tab.right, panelTop - tabJoinRight);
                path.quadTo(tab.right, panelTop, tab.right + tabJoinRight, panelTop);
                path.lineTo(right - topRadiusRight, panelTop);
                path.quadTo(right, panelTop, right, panelTop + topRadiusRight);
                path.lineTo(right, panelBottom - radius);
            }
            // Without a tab, the right side starts a separate subpath so no top edge is stroked.
            if (tab == null) {
                path.moveTo(right, panelTop);
                path.lineTo(right, panelBottom - radius);
            }
            // The bottom edge and its corners are added only when the radius is positive.
            if (radius > 0f) {
                path.quadTo(right, panelBottom, right - radius, panelBottom);
                path.lineTo(left + radius, panelBottom);
                path.quadTo(left, panelBottom, left, panelBottom - radius);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            // Without a tab, the fill is a round rect starting one radius above panelTop, so its
            // rounded top corners fall above the panel's top edge.
            if (tab == null) {
                canvas.drawRoundRect(left, panelTop - radius, right, panelBottom, radius, radius, paint);
            } else {
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(edge);
            canvas.drawPath(path, paint);
        }
    }
}
