/*
 * Defines the three fixed game variants as shared constants and resolves ids to them. Null and
 * empty ids count as known: of maps them, like trio-par, to TRIO, while selectionOrDefault maps
 * null, empty and unknown ids to TRES_DOS. The card and round counts drive the wire check, the
 * deck size and the Spanish explanation text.
 */
package com.pelrera.app;

/** Immutable description of one supported game variant. */
public final class GameVariant {
	/** Comma-separated list of the variant ids this client supports. */
	static final String SUPPORTED_WIRE_IDS = "trio-par,tres-dos,tres-tres";
	/**
	 * Two private and three community cards over four betting rounds, with a 40-card deck when two
	 * play.
	 */
	public static final GameVariant TRIO = new GameVariant(
			"trio-par", "Tres con Dos", "Trío y Par", 2, 3, 4, 40, 2, 2, 1,
			"three-board-double-draw-v2", "no-recycling");
	/**
	 * Three private cards, two community cards and three betting rounds; its 36-card deck is the
	 * same for every player count, and it alone has modernRankingVersion 1.
	 */
	public static final GameVariant TRES_DOS = new GameVariant(
			"tres-dos", "Trío y Par", "Tres con Dos", 3, 2, 3, 36, 1, 3, 0,
			"trio-draw-v2", "previous-turn-discards-on-exhaustion");
	public static final GameVariant TRES_TRES = new GameVariant(
			"tres-tres", "Tres con Tres", "Tres con Tres", 3, 3, 4, 40,
			2, 2, 1, "tres-tres-draw-v2",
			"previous-turn-discards-on-exhaustion");

	public final String id;
	public final String label;
	public final String wireLabel;
	public final int privateCards;
	public final int communityCards;
	public final int bettingRounds;
	private final int modernDeckSize;
	final int drawRounds;
	final int maxDrawCards;
	final int initialCommunityCards;
	final String rulesProfileId;
	final String discardPolicy;

	private GameVariant(String id, String label, String wireLabel, int privateCards,
			int communityCards, int bettingRounds, int modernDeckSize,
			int drawRounds, int maxDrawCards, int initialCommunityCards,
			String rulesProfileId, String discardPolicy) {
		this.id = id; this.label = label; this.wireLabel = wireLabel;
		this.privateCards = privateCards; this.communityCards = communityCards;
		this.bettingRounds = bettingRounds; this.modernDeckSize = modernDeckSize;
		this.drawRounds = drawRounds;
		this.maxDrawCards = maxDrawCards;
		this.initialCommunityCards = initialCommunityCards;
		this.rulesProfileId = rulesProfileId;
		this.discardPolicy = discardPolicy;
	}

	int deckSize(int players) {
		// Only exactly two players get the variant's own size: TRIO yields 40 for 2 players and 36
		// for 3.
		return players == 2 ? modernDeckSize : 36;
	}

	int modernRankingVersion() {
		return this == TRES_DOS ? 1 : 2;
	}

	public static boolean known(String id) {
		return id == null || id.isEmpty() || id.equals(TRIO.id) || id.equals(TRES_DOS.id) || id.equals(TRES_TRES.id);
	}
	public static GameVariant of(String id) {
		if (!known(id)) throw new IllegalArgumentException("Unknown game variant");
		if (TRES_TRES.id.equals(id)) return TRES_TRES;
		if (TRES_DOS.id.equals(id)) return TRES_DOS;
		return TRIO;
	}
	/** Public presentation order, produced per request; never mutable shared state. */
	public static GameVariant[] displayOrder() {
		return new GameVariant[] { TRES_DOS, TRIO, TRES_TRES };
	}
	public static GameVariant selectionOrDefault(String id) {
		return id == null || id.isEmpty() || !known(id) ? TRES_DOS : of(id);
	}
	/** Checks a wire label and card/round counts against this variant. */
	public boolean matchesWireSpec(String wire, long privateCount, long communityCount, long rounds) {
		// Compares the wire label rather than the id, and all four values must match exactly.
		return wireLabel.equals(wire) && privateCount == privateCards
				&& communityCount == communityCards && rounds == bettingRounds;
	}
	/** True when creation is acknowledged explicitly, or accepted with the same variant as requested. */
	public static boolean acknowledgesCreation(String requested, String accepted,
			boolean acceptedCreateRule, Object acknowledgement) {
		// A non-Boolean acknowledgement rejects outright even when the variants match; because of
		// resolves null to TRIO, a null request and an accepted trio-par count as the same
		// variant.
		if (!known(requested) || !known(accepted) || (acknowledgement != null && !(acknowledgement instanceof Boolean))) return false;
		return Boolean.TRUE.equals(acknowledgement) || acceptedCreateRule && of(requested) == of(accepted);
	}
	public String explanation() {
		return privateCards + " propias y " + communityCards + " de mesa, una por ronda. "
				+ bettingRounds + " rondas de apuestas. Sin color ni escalera.";
	}
}
