/*
 * Pages a horizontal strip of equally wide children so that one page at a time sits centered.
 * onMeasure derives the page width, the side padding and the stride (page width plus gap) from the
 * available width; onLayout applies any scroll that was deferred through the recenter flag. Touch
 * handling records where a gesture started, and on release either fling has already chosen a
 * neighbouring page or the view snaps to the nearest one. centerPage is the single path that
 * selects a page, reports it through onPage and either jumps there or animates there with snap.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.function.IntConsumer;

/**
 * Horizontal pager over a strip of equally wide pages. Scrolling always settles on a single page,
 * and the selected index is reported through {@code onPage}.
 */
final class ClubCarousel extends HorizontalScrollView {
    /**
     * Lets a page learn its final width during each measure pass.
     */
    interface SizePage { void setPageWidth(int width); }

    private final LinearLayout strip;
    private final IntConsumer onPage;
    private final Runnable onTouchComplete;
    private int page;
    private int pageCount;
    /**
     * Scroll distance between neighbouring pages; zero until the first measure, which makes
     * centerPage defer and nearest keep the current page.
     */
    private int stride;
    /**
     * touchScroll and touchPage are captured at ACTION_DOWN so the release can tell whether the
     * gesture moved anything.
     */
    private int touchScroll;
    private int touchPage;
    private boolean touching;
    private boolean flung;
    /**
     * Set when a scroll to page * stride is owed; onLayout consumes it once no finger is down.
     */
    private boolean recenter;
    private ValueAnimator snap;

    ClubCarousel(Context context, LinearLayout strip, IntConsumer onPage, Runnable onTouchComplete) {
        super(context);
        this.strip = strip; this.onPage = onPage; this.onTouchComplete = onTouchComplete;
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        strip.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addView(strip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    boolean touching() { return touching; }

    void replacePages(int count, int selected) {
        stopSnap();
        pageCount = count;
        // With count 0, clamp gives max(0, -1), so page becomes 0.
        page = clamp(selected);
        recenter = true;
        requestLayout();
    }

    /**
     * Selects a page and reports it at once, then scrolls to it. Without a valid layout the scroll
     * is deferred to the next layout pass.
     */
    void centerPage(int target, boolean animate) {
        if (pageCount == 0) return;
        stopSnap();
        page = clamp(target);
        onPage.accept(page);
        int value = page * stride;
        // The target is already selected and reported; onLayout performs the scroll once layout is
        // valid.
        if (stride == 0 || isLayoutRequested()) { recenter = true; return; }
        if (!animate || value == getScrollX() || !ValueAnimator.areAnimatorsEnabled()) {
            scrollTo(value, 0);
            return;
        }
        snap = ValueAnimator.ofInt(getScrollX(), value);
        snap.setDuration(210);
        snap.setInterpolator(new DecelerateInterpolator());
        snap.addUpdateListener(animation -> scrollTo((int) animation.getAnimatedValue(), 0));
        snap.start();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With density 1 and 360px available: width 360, side min(40, 60) = 40, content 280,
        // stride 298, so page 2 sits at scrollX 596.
        int width = Math.min(MeasureSpec.getSize(widthSpec), dp(420));
        int side = Math.min(dp(40), width / 6);
        // Keeps the page width positive on very narrow views.
        int content = Math.max(1, width - side * 2);
        int gap = dp(18);
        int nextStride = content + gap;
        // Any change moves every page, so a running snap is cancelled and the current page is
        // recentred.
        if (stride != nextStride || strip.getPaddingLeft() != side) {
            stopSnap();
            stride = nextStride;
            strip.setPadding(side, dp(4), side, dp(10));
            recenter = true;
        }
        for (int index = 0; index < strip.getChildCount(); index++) {
            View child = strip.getChildAt(index);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Omitting the last gap makes the largest scroll exactly (count - 1) * stride: total
            // width minus viewport is count * content + (count - 1) * gap - content.
            int margin = index + 1 < strip.getChildCount() ? gap : 0;
            if (params.width != content || params.rightMargin != margin) {
                params.width = content; params.rightMargin = margin; child.setLayoutParams(params);
            }
            if (child instanceof SizePage) ((SizePage) child).setPageWidth(content);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // While a finger is down the pending recenter stays set, so the drag is not overridden;
        // release handling checks it.
        if (recenter && !touching) {
            recenter = false; scrollTo(page * stride, 0);
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopSnap();
            touching = true;
            flung = false;
            touchPage = page;
            touchScroll = getScrollX();
        }
        // On ACTION_UP the superclass may call fling, which sets flung before the checks below.
        boolean consumed = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            boolean mustSettle = stride > 0 && getScrollX() != page * stride;
            // fling() already selected the target of a swipe; otherwise snap to the nearest page
            // when the scroll moved, a recenter is pending or the position is between pages.
            if (!flung && page == touchPage && (touchScroll != getScrollX() || recenter || mustSettle)) {
                // The snap is skipped when page already differs from touchPage.
                centerPage(nearest(), true);
            }
            onTouchComplete.run();
        }
        return consumed;
    }

    @Override public void fling(int velocity) {
        flung = true;
        int nearest = nearest();
        // A short swipe that stays nearest the starting page still moves one page in the swipe
        // direction: from page 1 with positive velocity the target is 2. centerPage clamps the
        // result at the ends.
        int target = nearest == touchPage ? nearest + Integer.signum(velocity) : nearest;
        centerPage(target, true);
    }

    @Override protected void onDetachedFromWindow() {
        stopSnap();
        super.onDetachedFromWindow();
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId()) {
            // Returns false at the last page so the action is reported as not performed; the
            // backward branch does the same at page 0.
            if (page + 1 >= pageCount) return false;
            centerPage(page + 1, true);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                || action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId()) {
            if (page == 0) return false;
            centerPage(page - 1, true);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    private int nearest() {
        // scrollX 450 with stride 298 gives 1.51, which rounds to page 2.
        return stride == 0 ? page : clamp(Math.round(getScrollX() / (float) stride));
    }

    private int clamp(int value) { return Math.max(0, Math.min(value, pageCount - 1)); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Cancelling stops the update listener from scrolling against a new position.
     */
    private void stopSnap() {
        if (snap == null) return;
        snap.cancel();
        snap = null;
    }
}
