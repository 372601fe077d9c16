/*
 * Turns AppPalette into the lobby's colours for dark or light mode, with a graphite variant that
 * replaces the copper primary with the blue accent in light mode. It also builds rounded, bordered
 * backgrounds and scroll styling from those colours. The constructor reads every colour and the
 * screen density once, so later calls reuse the same fields and convert dp to pixels the same way.
 * surface() and summary() return a new drawable on each call, so changing one view's background
 * does not affect another.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ScrollView;

/** Palette and component styling for the club lobby surfaces. */
final class ClubLobbyTheme {
    /**
     * Every colour field is fixed at construction, so switching mode or graphite needs a new
     * instance.
     */
    final boolean dark;
    final boolean graphite;
    final AppPalette palette;
    final int ink;
    final int muted;
    final int accent;
    final int edge;
    final int card;
    final int tint;
    final int primary;
    final int primaryInk;
    final int warning;
    /**
     * Pixels per dp, read once from the context's display metrics and used by every size
     * conversion below.
     */
    private final float density;

    /**
     * Graphite is off for this constructor.
     */
    ClubLobbyTheme(Context context, boolean night) {
        this(context, night, false);
    }

    ClubLobbyTheme(Context context, boolean selectedDark, boolean selectedGraphite) {
        dark = selectedDark;
        // Graphite applies only in light mode; in dark mode it is always false.
        graphite = selectedGraphite && !dark;
        palette = AppPalette.of(dark);
        density = context.getResources().getDisplayMetrics().density;
        ink = palette.ink;
        muted = palette.muted;
        accent = dark ? palette.copper : palette.blue;
        edge = palette.edge;
        card = palette.card;
        // tint is a fixed colour in dark mode and the palette's copperTile in light mode.
        tint = dark ? 0xff2e392f : palette.copperTile;
        // In graphite the primary colour follows the accent, which is blue in light mode.
        primary = graphite ? accent : palette.copper;
        // primaryInk is the text colour drawn on primary: the card colour on the graphite blue,
        // and copperInk on copper.
        primaryInk = graphite ? palette.card : palette.copperInk;
        warning = palette.warning;
    }

    GradientDrawable surface(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // dp are rounded to whole pixels; 20dp at density 2.75 gives 55px.
        drawable.setCornerRadius(Math.round(radiusDp * density));
        // A 1dp border, rounded; density 1.5 gives 2px.
        drawable.setStroke(Math.round(density), edge);
        return drawable;
    }

    /**
     * Graphite gets a flat card surface. Otherwise a vertical gradient is used, with the same 20dp
     * corners and 1dp border as surface().
     */
    GradientDrawable summary() {
        if (graphite) {
            return surface(card, 20);
        }
        // Dark mode fades from blueTile at the top to card, and light mode fades from card to
        // page.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                dark
                        ? new int[]{palette.blueTile, card}
                        : new int[]{card, palette.page});
        drawable.setCornerRadius(Math.round(20 * density));
        drawable.setStroke(Math.round(density), edge);
        return drawable;
    }

    /** Fading edges hint that the table can scroll; overscroll effects are turned off. */
    void styleTableScroll(ScrollView view) {
        view.setVerticalFadingEdgeEnabled(true);
        // The fade is 10dp tall.
        view.setFadingEdgeLength(Math.round(10 * density));
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
