/*
 * Plain arithmetic for vertical placement. inset caps the edge margin, maximumHeight bounds the
 * panel, and top uses the same capped margin to pick a y position. top does not clamp height
 * itself, so a panel taller than the window less both margins, placed at lowest, runs past the
 * bottom margin.
 */
package com.pelrera.app;

/**
 * Places an anchored panel inside the window: below its anchor when it fits, else above it, else
 * as close to the anchor as the window allows. All values are pixels in window content
 * coordinates.
 */
final class CompactMenuPlacement {
    private CompactMenuPlacement() {
    }

    /**
     * The margin kept from the window edges, shrunk to a quarter of a short window: 16 in a window
     * of 40 gives 10.
     */
    static int inset(int available, int inset) {
        // Negative input gives 0, as does a window under 4 px, where available / 4 is 0.
        return Math.max(0, Math.min(inset, available / 4));
    }

    /** The panel never grows past the window less both margins, and is at least 1. */
    static int maximumHeight(int available, int inset) {
        return Math.max(1, available - 2 * inset(available, inset));
    }

    /**
     * gap is the space between panel and anchor. For example, available 800, height 300, inset 16,
     * gap 18 and an anchor from 600 to 650 does not fit below (650 + 18 + 300 > 784), so the panel
     * goes above at 600 - 18 - 300 = 282. Fitting neither side, it sits as low as the window
     * allows.
     */
    static int top(int available, int height, int inset, int gap, int anchorTop, int anchorBottom) {
        int margin = inset(available, inset);
        // This is the bottom-most allowed top. With available 800, margin 16 and height 300 it is
        // 484.
        int lowest = Math.max(margin, available - margin - height);
        // The max matters only for an anchor near the top, which would otherwise put the panel
        // above the top margin.
        if (anchorBottom + gap <= lowest) return Math.max(margin, anchorBottom + gap);
        if (anchorTop - gap - height >= margin) return anchorTop - gap - height;
        return lowest;
    }
}
