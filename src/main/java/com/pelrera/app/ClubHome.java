/*
 * Formats member counts for the club home with Spanish singular and plural forms.
 */
package com.pelrera.app;

/**
 * Texts of the club home.
 */
final class ClubHome {
    private ClubHome() {
    }

    /**
     * One member takes the singular: 1 gives "1 miembro", 3 gives "3 miembros".
     */
    static String memberCountLabel(int n) {
        return n + (n == 1 ? " miembro" : " miembros");
    }
}
