/*
 * Looks up the placement and knock hand bitmaps for a skin index and prefetches both sets through
 * AppImageStore.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

final class DominoArt {
    /**
     * Parallel to KNOCK, so one skin index picks the matching pair. The index must be 0 to 3, or
     * the array access throws.
     */
    private static final String[] PLACEMENT = {
            "domino_hand_pinch", "domino_hand_light",
            "domino_hand_deep", "domino_hand_olive"};
    private static final String[] KNOCK = {
            "domino_hand_knock_pinch", "domino_hand_knock_light",
            "domino_hand_knock_deep", "domino_hand_knock_olive"};

    private DominoArt() {
    }

    static Bitmap placement(View view, int skin) {
        return AppImageStore.get(view, PLACEMENT[skin]);
    }

    static Bitmap knock(View view, int skin) {
        return AppImageStore.get(view, KNOCK[skin]);
    }

    /**
     * Loads both sets ahead of time.
     */
    static void prefetch(Context context) {
        AppImageStore.prefetch(context, PLACEMENT);
        AppImageStore.prefetch(context, KNOCK);
    }
}
