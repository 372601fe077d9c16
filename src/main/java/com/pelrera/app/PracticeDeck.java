/*
 * Models a practice card shoe. Card checks for rank 1 to 13 and a suit letter among C, D, H and S,
 * and renders a rank label and suit symbol. PracticeDeck keeps an ordered list that is dealt front
 * to back through a cursor. shuffled builds 1 to 8 standard 52-card decks and mixes them with
 * SecureRandom, and next throws once every card has been dealt.
 */
package com.pelrera.app;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PracticeDeck {
    static final class Card {
        final int rank;
        final char suit;

        Card(int rank, char suit) {
            // Bad ranks or suits are rejected here, so label and symbol only ever see valid
            // values.
            if (rank < 1 || rank > 13 || "CDHS".indexOf(suit) < 0) {
                throw new IllegalArgumentException("Carta no válida");
            }
            this.rank = rank;
            this.suit = suit;
        }

        String label() {
            switch (rank) {
                // Rank 1 is the ace and ranks 11 to 13 are the face cards; other ranks print as
                // numbers.
                case 1: return "A"; case 11: return "J";
                case 12: return "Q"; case 13: return "K";
                default: return Integer.toString(rank);
            }
        }

        String symbol() {
            switch (suit) {
                case 'C': return "♣"; case 'D': return "♦";
                // Spades can be the default, since the constructor allows only these four letters.
                case 'H': return "♥"; default: return "♠";
            }
        }
    }

    private final List<Card> cards;
    /**
     * Index of the next card to deal; remaining() is the list size minus this index.
     */
    private int position;

    PracticeDeck(List<Card> cards) {
        // The deck copies the list, so later changes to the caller's list do not affect it, and a
        // null card is rejected.
        this.cards = new ArrayList<>(cards);
        if (this.cards.contains(null)) throw new IllegalArgumentException("Carta ausente");
    }

    static PracticeDeck shuffled(int deckCount) {
        if (deckCount < 1 || deckCount > 8) throw new IllegalArgumentException(
                "Número de barajas no válido");
        // Sized for the full shoe, for example 104 cards for two decks.
        List<Card> cards = new ArrayList<>(deckCount * 52);
        for (int deck = 0; deck < deckCount; deck++) {
            for (char suit : new char[]{'C', 'D', 'H', 'S'}) {
                for (int rank = 1; rank <= 13; rank++) cards.add(new Card(rank, suit));
            }
        }
        Collections.shuffle(cards, new SecureRandom());
        return new PracticeDeck(cards);
    }

    int remaining() { return cards.size() - position; }

    Card next() {
        if (position >= cards.size()) throw new IllegalStateException(
                "No quedan cartas en la baraja");
        // Post-increment returns the current card and advances the cursor, so no card is dealt
        // twice.
        return cards.get(position++);
    }
}
