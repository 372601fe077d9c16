/*
 * Maps a card rank to pip centres given as (x, y) fractions of the card's width and height. Ranks
 * A and 2 to 10 get fixed layouts, and any other rank gets an empty array.
 */
package com.pelrera.app;

final class CardPips {
    private CardPips() {}

    /**
     * Fractions of the card face: .50 is its middle, and TOP and BOTTOM leave room for the corner
     * indices.
     */
    private static final float LEFT = .34f, MIDDLE = .50f, RIGHT = .66f;
    private static final float TOP = .22f, CENTER = .50f, BOTTOM = .78f;

    private static final float[][] ACE = {{.50f, .50f}};
    private static final float[][] TWO = {{.50f, TOP}, {.50f, BOTTOM}};
    private static final float[][] THREE = {{.50f, TOP}, {.50f, .50f}, {.50f, BOTTOM}};
    private static final float[][] FOUR = {{LEFT, TOP}, {RIGHT, TOP}, {LEFT, BOTTOM}, {RIGHT, BOTTOM}};
    private static final float[][] FIVE = {
            {LEFT, TOP}, {RIGHT, TOP}, {.50f, CENTER}, {LEFT, BOTTOM}, {RIGHT, BOTTOM}};
    private static final float[][] SIX = {
            {LEFT, TOP}, {RIGHT, TOP}, {LEFT, CENTER}, {RIGHT, CENTER},
            {LEFT, BOTTOM}, {RIGHT, BOTTOM}};
    private static final float[][] SEVEN = {
            {LEFT, TOP}, {RIGHT, TOP}, {.50f, .36f}, {LEFT, CENTER}, {RIGHT, CENTER},
            {LEFT, BOTTOM}, {RIGHT, BOTTOM}};
    private static final float[][] EIGHT = {
            {LEFT, .20f}, {RIGHT, .20f}, {LEFT, .40f}, {RIGHT, .40f},
            {LEFT, .60f}, {RIGHT, .60f}, {LEFT, .80f}, {RIGHT, .80f}};
    private static final float[][] NINE = {
            {LEFT, .20f}, {RIGHT, .20f}, {LEFT, .39f}, {RIGHT, .39f}, {.50f, CENTER},
            {LEFT, .61f}, {RIGHT, .61f}, {LEFT, .80f}, {RIGHT, .80f}};
    private static final float[][] TEN = {
            {LEFT, .20f}, {RIGHT, .20f}, {.50f, .30f}, {LEFT, .40f}, {RIGHT, .40f},
            {LEFT, .60f}, {RIGHT, .60f}, {.50f, .70f}, {LEFT, .80f}, {RIGHT, .80f}};
    /**
     * A single shared empty array for every unlisted rank.
     */
    private static final float[][] NONE = new float[0][];

    /**
     * The returned arrays are the shared constants, so writing into one changes every later
     * lookup. A null rank throws NullPointerException in the switch.
     */
    static float[][] centers(String rank) {
        switch (rank) {
            case "A":
                return ACE;
            case "2":
                return TWO;
            case "3":
                return THREE;
            case "4":
                return FOUR;
            case "5":
                return FIVE;
            case "6":
                return SIX;
            case "7":
                return SEVEN;
            case "8":
                return EIGHT;
            case "9":
                return NINE;
            case "10":
                return TEN;
            default:
                return NONE;
        }
    }
}
