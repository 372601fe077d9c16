/*
 * Holds two fixed sets of thirteen ARGB colors, one for the light theme and one for the dark
 * theme, each built once as a static instance. The constructor is private, so `of` is the only way
 * to get a palette, and it returns the shared instance for the requested mode.
 */
package com.pelrera.app;

/** Color tokens for the light and dark themes. */
final class AppPalette {
    /**
     * Each value is a 0xAARRGGBB int with full alpha. The arguments map to fields purely by
     * position, so reordering a constructor parameter would silently swap colors in both themes.
     */
    private static final AppPalette LIGHT = new AppPalette(0xfffaf8f5, 0xfffffdfa,
            0xff292d33, 0xff4e5966, 0xff41576e, 0xff965339, 0xffc7beb5,
            0xffd8dce0, 0xffeeecea, 0xfffff5e8, 0xff2d694f, 0xffa02432,
            0xff864d16);
    private static final AppPalette DARK = new AppPalette(0xff242a23, 0xff263027,
            0xfff3f0e5, 0xffbbc2ae, 0xffc1daeb, 0xffedc29a, 0xff65735e,
            0xff3b4b3a, 0xff3b3029, 0xff32251d, 0xff81d4b2, 0xffffadad,
            0xffffcf80);

    final int page;
    final int card;
    final int ink;
    final int muted;
    final int blue;
    final int copper;
    final int edge;
    final int blueTile;
    final int copperTile;
    final int copperInk;
    final int success;
    final int danger;
    final int warning;

    private AppPalette(int page, int card, int ink, int muted, int blue,
                       int copper, int edge, int blueTile, int copperTile,
                       int copperInk, int success, int danger, int warning) {
        this.page = page;
        this.card = card;
        this.ink = ink;
        this.muted = muted;
        this.blue = blue;
        this.copper = copper;
        this.edge = edge;
        this.blueTile = blueTile;
        this.copperTile = copperTile;
        this.copperInk = copperInk;
        this.success = success;
        this.danger = danger;
        this.warning = warning;
    }

    static AppPalette of(boolean darkMode) {
        return darkMode ? DARK : LIGHT;
    }
}
