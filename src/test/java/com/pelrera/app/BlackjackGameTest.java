/*
 * Checks how BlackjackGame.score counts an ace. An ace with a 6 counts 11, giving a soft 17.
 * Adding a 9 would pass 21, so the ace drops to 1 for a hard 16. An ace with a 13 reaches 21, so
 * that card counts ten.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BlackjackGameTest {
    @Test
    public void countsOneAceAsElevenOnlyWhileItFits() {
        BlackjackGame.Score soft = BlackjackGame.score(Arrays.asList(new PracticeDeck.Card(1, 'S'), new PracticeDeck.Card(6, 'H')));
        assertEquals(17, soft.total);
        assertTrue(soft.soft);
        BlackjackGame.Score hard = BlackjackGame.score(Arrays.asList(new PracticeDeck.Card(1, 'S'), new PracticeDeck.Card(6, 'H'), new PracticeDeck.Card(9, 'D')));
        assertEquals(16, hard.total);
        assertFalse(hard.soft);
        assertEquals(21, BlackjackGame.score(Arrays.asList(new PracticeDeck.Card(1, 'S'), new PracticeDeck.Card(13, 'H'))).total);
    }
}
