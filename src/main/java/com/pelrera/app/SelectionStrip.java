/*
 * A horizontal LinearLayout that paints a rounded highlight behind one child and slides it when
 * the selection changes. select records the child and whether the highlight joins content below;
 * moveHighlight computes the target from the child's bounds and either jumps or animates for 190
 * ms. onDraw paints it unless paintIn handed drawing to a host view, which can read
 * highlightBounds. Tone picks the fill and background; LUCK draws through a SorteosSurface.Outline
 * that joins the tab to a header panel.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Segmented strip whose active highlight slides between its children.
 */
final class SelectionStrip extends LinearLayout {

    enum Tone { CLUB, CARDS, LUCK, DRAW, MODES }

    private final boolean dark;
    private final Tone tone;
    /**
     * ARGB fill of the highlight, chosen per tone in the constructor.
     */
    private final int selected;
    private final float density =
            getResources().getDisplayMetrics().density;
    private final SorteosSurface.Outline headerOutline;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    /**
     * highlight is the rectangle currently painted and moves during animation; destination is
     * where it is heading.
     */
    private final RectF highlight = new RectF();
    private final RectF destination = new RectF();
    private final RectF headerPanel = new RectF();
    private View active;
    private boolean connected;
    /**
     * When set, the strip skips its own highlight drawing and forwards invalidations to this view.
     */
    private View surface;
    private ValueAnimator animation;

    SelectionStrip(Context context, ClubLobbyTheme colors, Tone role) {
        super(context);
        tone = role;
        dark = colors.dark;
        headerOutline = role == Tone.LUCK
                ? new SorteosSurface.Outline(context) : null;
        setBaselineAligned(false);
        // Needed for onDraw to run, since a ViewGroup skips its own drawing by default.
        setWillNotDraw(false);
        // The 5 dp bottom padding leaves room for a connected highlight to extend below the
        // children.
        setPadding(dp(3), dp(1), dp(3), dp(5));
        if (role == Tone.CLUB) {
            selected = colors.dark ? 0xff3b4b3a : 0xffa3aeb7;
            setBackground(colors.surface(colors.card, 15));
        } else if (role == Tone.CARDS) {
            selected = colors.dark ? 0xff2e392f : 0xffd8dce0;
            setBackground(colors.surface(
                    colors.dark ? 0xff3b4b3a : 0xffbbc3ca, 12));
        } else if (role == Tone.LUCK) {
            selected = colors.dark ? 0xff3b4b3a : 0xffbbc3ca;
            setBackground(colors.surface(colors.card, 12));
        } else if (role == Tone.DRAW) {
            selected = colors.dark ? 0xff2e392f : 0xffd8dce0;
            setBackground(colors.surface(
                    colors.dark ? 0xff3b4b3a : 0xffbbc3ca, 12));
        } else {
            // MODES paints the card color over the background from modesSurface.
            selected = colors.card;
            setBackground(colors.surface(modesSurface(colors), 11));
        }
    }

    static int cardsContent(ClubLobbyTheme colors) {
        return colors.dark ? 0xff2e392f : 0xabfaf7f1;
    }

    static int modesSurface(ClubLobbyTheme colors) {
        return colors.dark ? 0xff2e392f : 0xffd8dce0;
    }

    /**
     * The ripple's content is a SelectorRelief and its mask an 8 dp rounded rectangle, so the
     * ripple stays inside the rounded shape; the white color only marks the mask area.
     */
    static void style(Button button, ClubLobbyTheme colors,
                      boolean selected) {
        button.setSelected(selected);
        button.setTextColor(
                selected ? (colors.dark ? colors.accent : 0xff253744)
                        : colors.ink);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        float density = button.getResources()
                .getDisplayMetrics().density;
        shape.setCornerRadius(8f * density);
        int ripple = colors.dark ? 0x33edc29a : 0x2641576e;
        button.setShadowLayer(density, 0f, density,
                colors.dark ? 0x38000000 : 0x1a1f262b);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(ripple),
                new SelectorRelief(density, colors.dark, selected), shape));
    }

    void select(View child, boolean animated, boolean connectsBelow) {
        // Re-selecting the same child with the same connection does nothing.
        if (active == child && connected == connectsBelow) return;
        active = child;
        connected = connectsBelow;
        // The first connected LUCK selection drops the background and bottom padding so the tab
        // can reach the header below.
        if (tone == Tone.LUCK && connectsBelow && surface == null) {
            setBackground(null);
            setPadding(dp(3), dp(1), dp(3), 0);
        }
        moveHighlight(animated);
    }

    /**
     * Hands drawing to host: the strip drops its background and bottom padding, and onDraw returns
     * early.
     */
    void paintIn(View host) {
        surface = host;
        setBackground(null);
        setPadding(dp(3), dp(1), dp(3), 0);
        redraw();
    }

    /**
     * Copies into the caller's rectangle; false when there is no highlight, such as before layout
     * or with no active child.
     */
    boolean highlightBounds(RectF output) {
        output.set(highlight);
        return !output.isEmpty();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout so the highlight follows a moved or resized child without
        // animating.
        moveHighlight(false);
    }

    private void moveHighlight(boolean animated) {
        RectF next = new RectF();
        // Only a visible, laid-out direct child counts; otherwise the target stays empty and the
        // highlight vanishes. It is inset 1 dp on each side.
        if (active != null && active.getParent() == this
                && active.getVisibility() == VISIBLE
                && active.getWidth() > 0)
            next.set(active.getLeft() + dp(1), active.getTop(),
                    active.getRight() - dp(1), active.getBottom());
        // An unchanged target only redraws, so repeated layouts don't restart a running animation.
        if (destination.equals(next)) {
            redraw();
            return;
        }
        destination.set(next);
        if (animation != null) animation.cancel();
        // Jumps when starting from or going to nothing, when hidden, or when system animations are
        // off.
        if (!animated || highlight.isEmpty() || next.isEmpty()
                || !isShown() || !ValueAnimator.areAnimatorsEnabled()) {
            highlight.set(next);
            redraw();
            return;
        }
        // Copied because highlight is mutated on each animation frame.
        RectF start = new RectF(highlight);
        animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(190L);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(value -> {
            float progress = (float) value.getAnimatedValue();
            highlight.set(interpolate(start.left, next.left, progress),
                    interpolate(start.top, next.top, progress),
                    interpolate(start.right, next.right, progress),
                    interpolate(start.bottom, next.bottom, progress));
            redraw();
        });
        animation.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlight.isEmpty() || surface != null) return;
        if (headerOutline != null && connected) {
            // The panel is drawn filled when the second child is active.
            boolean filled = active == getChildAt(1);
            headerOutline.panelBounds(headerPanel,
                    getWidth(), getHeight() - dp(4), getHeight());
            headerPanel.bottom = getHeight();
            headerOutline.draw(canvas, highlight, headerPanel, 9, 0,
                    SorteosSurface.headerFill(dark, filled),
                    SorteosSurface.headerEdge(dark));
            return;
        }
        // A connected highlight extends 5 dp into the bottom padding.
        float bottom = highlight.bottom
                + (connected ? dp(5) : 0);
        if (bottom <= highlight.top) return;
        float topRadius = dp(10);
        float bottomRadius = dp(8);
        // Bottom corners take bottomRadius across and connectedRadius down, so a connected tab has
        // flatter 8-by-5 dp corners.
        float connectedRadius = dp(connected ? 5 : 8);
        shape.rewind();
        if (tone == Tone.CARDS && connected)
            shapeWithJoinedCorners(bottom, topRadius);
        else
            shape.addRoundRect(highlight.left, highlight.top,
                    highlight.right, bottom, new float[]{
                            topRadius, topRadius, topRadius, topRadius,
                            bottomRadius, connectedRadius,
                            bottomRadius, connectedRadius
                    }, Path.Direction.CW);
        paint.setColor(selected);
        canvas.drawPath(shape, paint);
    }

    private void redraw() {
        invalidate();
        if (surface != null) surface.invalidate();
    }

    /**
     * The sides run down to 4 dp above the highlight's bottom, then curve out into necks 8 dp past
     * each side, clamped 2 dp inside the strip. With density 1, highlight 20 to 100 and width 110,
     * the necks sit at 12 and 108.
     */
    private void shapeWithJoinedCorners(float bottom, float radius) {
        float left = highlight.left;
        float right = highlight.right;
        float top = highlight.top;
        float selectedBottom = highlight.bottom - dp(4);
        float continuousBottom = highlight.bottom + dp(2);
        float leftNeck = Math.max(dp(2), left - dp(8));
        float rightNeck = Math.min(getWidth() - dp(2),
                right + dp(8));
        float neckRadius = dp(4);
        shape.moveTo(left + radius, top);
        shape.lineTo(right - radius, top);
        shape.quadTo(right, top, right, top + radius);
        shape.lineTo(right, selectedBottom);
        shape.quadTo(right, continuousBottom,
                rightNeck, continuousBottom);
        shape.quadTo(rightNeck, bottom,
                rightNeck - neckRadius, bottom);
        shape.lineTo(leftNeck + neckRadius, bottom);
        shape.quadTo(leftNeck, bottom,
                leftNeck, continuousBottom);
        shape.quadTo(left, continuousBottom,
                left, selectedBottom);
        shape.lineTo(left, top + radius);
        shape.quadTo(left, top, left + radius, top);
        shape.close();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animation != null) animation.cancel();
        // Snaps to the target so a reattached strip shows the final position instead of a
        // half-finished slide.
        highlight.set(destination);
        super.onDetachedFromWindow();
    }

    /**
     * Rounds to whole pixels; at density 2.625, dp(3) is round(7.875) = 8.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }

    private static float interpolate(float start, float end,
                                     float progress) {
        return start + (end - start) * progress;
    }
}
