/*
 * Vertical card that holds a club screen. The constructor fixes the themed background and padding,
 * tabs puts the tab row above any existing content, and select keeps the selected state on a
 * single tab view.
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The rounded themed card that holds a club screen, with its tab row on top.
 */
final class ClubSectionSurface extends LinearLayout {
    private View tabs;
    private View selected;

    ClubSectionSurface(Activity activity, ClubLobbyTheme theme) {
        super(activity);
        setOrientation(VERTICAL);
        setBackground(theme.surface(theme.card, 20));
        // Clipping to the outline keeps children inside the rounded corners of the background.
        setClipToOutline(true);
        // This converts 6 dp to pixels: at density 2 the padding is 12 px on every side.
        int padding = Math.round(6 * activity.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    /** A new tab row replaces the previous one, always as the first child. */
    void tabs(LinearLayout row) {
        if (tabs != null) removeView(tabs);
        tabs = row;
        addView(row, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Only one tab is selected at a time. */
    void select(View tab) {
        // Selecting the current tab again leaves it selected. The old tab is cleared only when a
        // different one is chosen.
        if (selected != null && selected != tab) selected.setSelected(false);
        selected = tab;
        tab.setSelected(true);
    }
}
