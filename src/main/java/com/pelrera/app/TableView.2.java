package com.pelrera.app;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Custom poker table view. */
public final class TableView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<String, Integer> avatars;
    private final HashSet<String> winningCards;
    private final HashMap<Integer, String> departedNames;
    private final RectF livePotArea;
    private final CardChipMotion chipMotion;
    private JSONObject room;
    private long roomClockOffset;
    private CardPotBreakdown livePots;
    private TablePresentation.State state;
    private TablePresentation.Plan presentation;
    private TablePresentation.Plan immediateCardSounds;
    private long animationStart;
    private List<Object> currentDecision;
    private List<Object> paintedDecision;
    private boolean authorizedTurnPresentation;
    private boolean pendingSeat;
    private String paintedRoom;
    private long paintedHand;
    private long paintedVersion;
    private boolean reduced;
    private long departureAt;
    private float unit;
    private boolean previewOnly;

    private final HashMap<String, Bubble> bubbles;
    private TableLocationAdvisory.Snapshot proximity;

    private final String[] handRanks;
    private RectF[] discardOrigins;
    private String discardOriginRoom;
    private long discardOriginHand;
    private int discardOriginRound;
    private int discardOriginWidth;
    private int discardOriginHeight;
    private JSONObject[][] discardedRows;
    private long received;
    private boolean exchangeWasVisible;
    private String ownHandRank;
    private String tableDescription;
    private String revealLayoutKey;

    /**
     * The 2-unit stroke is centred on the ring, so a 1.5-unit inset keeps its outer edge 0.5 units
     * inside the panel. The shared paint is put back to FILL afterwards because other drawing
     * expects it.
     */
    private void turnBorder(Canvas canvas, RectF tablePanel) {
        RectF ring = new RectF(tablePanel);
        ring.inset(unit * 1.5f, unit * 1.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 2);
        paint.setColor(0xFFFFD66F);
        canvas.drawRoundRect(ring, unit * 4, unit * 4, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Stores the avatar index of every profile with a valid avatar. */
    public void profiles(JSONArray profiles) {
        avatars.clear();
        if (profiles != null) {
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.optJSONObject(index);
                // Only avatar indexes 0 to 7 are accepted. The defaults -1 and 8 make a missing or
                // non-numeric avatar fail one of the two checks.
                if (profile != null && profile.optInt("avatar", -1) >= 0
                        && profile.optInt("avatar", 8) < 8) {
                    avatars.put(profile.optString("userId"), profile.optInt("avatar"));
                }
            }
        }
        invalidate();
    }

    public void setReduceMotion(boolean value) {
        reduced = value;
        // Any sounds held back from an earlier reduced plan are dropped. Turning reduction on also
        // swaps a running presentation for its end state.
        immediateCardSounds = null;
        if (reduced) {
            chipMotion.clear();
            if (state != null) presentation = TablePresentation.immediate(state);
        }
        invalidate();
    }

    /** Returns whether the current presentation is still running. */
    public boolean isAnimating() {
        return presentation != null && SystemClock.uptimeMillis() - animationStart < presentation.duration;
    }

    /**
     * state is non-null whenever presentation is, because both are set together in snapshot and
     * cleared together on a null room.
     */
    boolean isChangingOwnCards() {
        return presentation != null
                && presentation.changingCards(
                        state.ownSeat, SystemClock.uptimeMillis() - animationStart);
    }

    /**
     * Records the room, hand, draw round (-1 without a draw) and view size these origins belong
     * to. With no room, only the array is replaced.
     */
    void discardOrigins(RectF[] origins) {
        discardOrigins = origins;
        if (room == null) return;
        discardOriginRoom = room.optString("id");
        discardOriginHand = room.optLong("handNumber");
        JSONObject draw = room.optJSONObject("draw");
        discardOriginRound = draw != null ? draw.optInt("round", -1) : -1;
        discardOriginWidth = getWidth();
        discardOriginHeight = getHeight();
    }

    /** Origin of a discarded own card, valid only for the same room, hand and view size. */
    private RectF discardOrigin(int seatNumber, int slot) {
        if (discardOrigins == null || slot >= discardOrigins.length || state.ownSeat != seatNumber
                || !discardOriginRoom.equals(state.id) || discardOriginHand != state.hand
                || discardOriginWidth != getWidth() || discardOriginHeight != getHeight()) return null;
        return discardOrigins[slot];
    }

    /** Fingerprint of everything the pending decision depends on; null when it is not this player's turn. */
    static List<Object> decisionStamp(JSONObject room, boolean pendingSeat) {
        if (room == null || pendingSeat || !room.optBoolean("myTurn")) return null;
        String phase = room.optString("phase");
        String me = room.optString("meId");
        if (me.isEmpty() || !"betting".equals(phase) && !"draw".equals(phase)) return null;
        JSONArray players = array(room, "players");
        JSONObject self = null;
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && me.equals(player.optString("id"))) {
                self = player;
                break;
            }
        }
        JSONObject can = room.optJSONObject("can");
        if (self == null || can == null) return null;

        ArrayList<Object> stamp = new ArrayList<>();
        String[] textFields = {
            "id", "variant", "mode", "phase", "turnPlayerId"
        };
        for (String field : textFields) stamp.add(room.optString(field));
        String[] integralFields = {
            "handNumber", "handStartedAt", "street", "turnStartedAt", "pot",
            "bettingRoundStartPot", "currentBet", "minRaise",
            "toCall", "minRaiseTo", "maxRaiseTo", "gameRulesVersion", "handRankingRulesVersion"
        };
        for (String field : integralFields) stamp.add(room.optLong(field));
        String[] actionFields = {"fold", "check", "call", "raise", "draw"};
        for (String field : actionFields) stamp.add(can.optBoolean(field));
        stamp.add(me);
        stamp.add(self.optString("seatOccupancyId"));
        stamp.add(self.optInt("seat", -1));
        stamp.add(self.optLong("chips"));
        stamp.add(self.optLong("bet"));
        String[] playerFields = {"folded", "allIn", "sittingOut", "leaving", "paused"};
        for (String field : playerFields) stamp.add(self.optBoolean(field));
        JSONObject draw = room.optJSONObject("draw");
        stamp.add(draw != null ? draw.optInt("round", -1) : -1);
        stamp.add(draw != null ? draw.optInt("maxCards") : 0);
        stamp.add(cardDecisionFaces(array(room, "board")));
        stamp.add(cardDecisionFaces(array(self, "cards")));
        JSONObject potBreakdown = room.optJSONObject("potBreakdown");
        stamp.add(potBreakdown == null ? "" : potBreakdown.toString());
        return stamp;
    }

    /**
     * Hidden cards (null entries) all map to the same key, so revealing a card changes the stamp.
     */
    private static List<String> cardDecisionFaces(JSONArray cards) {
        List<String> faces = new ArrayList<>(cards.length());
        for (int index = 0; index < cards.length(); index++) {
            faces.add(key(cards.optJSONObject(index)));
        }
        return faces;
    }

    /** Returns whether the painted state matches the current decision or snapshot. */
    public boolean prepareAuthorizedTurn(boolean authorized) {
        // Repaints only when the flag actually changes.
        if (authorizedTurnPresentation != authorized) {
            authorizedTurnPresentation = authorized;
            invalidate();
        }
        // Reports not-ready while the own cards are still being exchanged.
        if (room == null || isChangingOwnCards()) return false;
        if (authorized && currentDecision != null) {
            return currentDecision.equals(paintedDecision);
        }
        return NativeUiPolicy.paintedSnapshot(room.optString("id"), room.optLong("handNumber"),
                room.optLong("version"), paintedRoom, paintedHand, paintedVersion);
    }

    /** Current presentation frame, using the decision frame for an authorized turn. */
    public TablePresentation.Frame presentationFrame() {
        if (presentation == null) return null;
        return authorizedTurnPresentation
                ? presentation.frameForDecision(SystemClock.uptimeMillis() - animationStart)
                : presentation.frame(SystemClock.uptimeMillis() - animationStart);
    }
    public JSONObject room() { return room; }

    public void snapshot(JSONObject snapshot) {
        // Offset = serverNow minus local time, e.g. 10_000 - 9_400 = 600. Without serverNow it is
        // about zero.
        snapshot(snapshot, snapshot.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis());
    }

    public void snapshot(JSONObject snapshot, long serverOffset) {
        JSONObject next = snapshot.optJSONObject("room");
        long now = SystemClock.uptimeMillis();
        roomClockOffset = serverOffset;
        // pendingSeat is stored before decisionStamp reads it.
        List<Object> nextDecision = decisionStamp(next, pendingSeat = snapshot.optBoolean("pendingSeat"));
        boolean sameDecision = Objects.equals(currentDecision, nextDecision);
        currentDecision = nextDecision;
        // A new decision must not inherit the authorization granted to the previous one.
        if (!sameDecision) {
            authorizedTurnPresentation = false;
        }
        long localNow = System.currentTimeMillis();
        long roomNow = roomClockOffset + localNow;
        // Runs before room is replaced so chip motion can compare old and new rooms. It only
        // animates when motion is allowed and the previous snapshot came within 6 s.
        chipMotion.observe(room, next, roomNow, now, !reduced && !previewOnly
                && received > 0 && now - received < 6_000);
        // These run even for a null room, before the reset below.
        rememberPrivateFaces(next);
        observePrivateCards(next);
        // Painted markers go to "" and -1 so no later snapshot matches a stale paint.
        if (next == null) {
            room = null;
            livePots = null;
            livePotArea.setEmpty();
            state = null;
            presentation = null;
            authorizedTurnPresentation = false;
            paintedDecision = null;
            paintedRoom = "";
            paintedHand = -1;
            paintedVersion = -1;
            winningCards.clear();
            departedNames.clear();
            bubbles.clear();
            received = 0;
            ownHandRank = "";
            tableDescription = "";
            revealLayoutKey = "";
            setContentDescription(null);
            invalidate();
            return;
        }
        // Same decision and same room version: only the description needs refreshing.
        if (sameDecision && room != null
                && room.optString("id").equals(next.optString("id"))
                && room.optLong("version") == next.optLong("version")
                && room.optInt("handNumber") == next.optInt("handNumber")
                && room.optString("meId").equals(next.optString("meId"))) {
            room = next;
            received = now;
            refreshTableDescription();
            invalidate();
            return;
        }
        // A player in the old list whose id is absent from the new one has left. Their name stays
        // under their seat and their bubble is dropped. A room change discards all departures.
        if (room != null && room.optString("id").equals(next.optString("id"))) {
            JSONArray before = array(room, "players");
            JSONArray after = array(next, "players");
            for (int index = 0; index < before.length(); index++) {
                JSONObject previous = before.optJSONObject(index);
                if (previous == null) continue;
                boolean stillSeated = false;
                for (int current = 0; current < after.length(); current++) {
                    JSONObject currentPlayer = after.optJSONObject(current);
                    if (currentPlayer != null
                            && currentPlayer.optString("id").equals(previous.optString("id"))) {
                        stillSeated = true;
                    }
                }
                if (!stillSeated) {
                    departedNames.put(previous.optInt("seat"), previous.optString("name"));
                    bubbles.remove(previous.optString("id"));
                    departureAt = now;
                }
            }
        } else {
            departedNames.clear();
            bubbles.clear();
        }
        TablePresentation.State nextState = publicState(next, discardedRows);
        // The transition is locked if the previous snapshot arrived within 6 s. Otherwise the
        // latest event newer than every known event must have happened within 1.5 s of room time.
        // For example, an event at 20_000 with roomNow 21_000 is 1_000 old, which locks it.
        boolean lockedTransition = received > 0 && now - received < 6_000;
        if (!lockedTransition && state != null) {
            long previousId = 0;
            for (TablePresentation.Event event : state.events) {
                previousId = Math.max(previousId, event.id);
            }
            long firstNewEventTime = 0;
            for (TablePresentation.Event event : nextState.events) {
                if (event.id > previousId) firstNewEventTime = Math.max(firstNewEventTime, event.at);
            }
            lockedTransition = firstNewEventTime > 0 && roomNow >= firstNewEventTime
                    && roomNow - firstNewEventTime < 1_500;
        }
        TablePresentation.Plan plan = TablePresentation.plan(
                state, nextState, lockedTransition
                        || TablePresentation.hasFreshDraw(state, nextState, roomNow), roomNow);
        // With reduced motion the full plan is kept only for its card sounds, and the immediate
        // end state is shown.
        immediateCardSounds = reduced ? plan : null;
        if (reduced) plan = TablePresentation.immediate(nextState);
        // A new plan may extend a running one only within the same hand and when neither is a
        // deal. If append returns the new plan unchanged, it restarts from now.
        if (isAnimating() && presentation.after.hand == nextState.hand
                && !presentation.deal && !plan.deal) {
            TablePresentation.Plan merged = presentation.append(
                    plan, now - animationStart);
            if (merged != plan) presentation = merged;
            else {
                presentation = plan;
                animationStart = now;
            }
        } else {
            presentation = plan;
            animationStart = now;
        }
        // state and room are replaced only after planning, which needs the previous state.
        // received is updated after the lock check, which needs the old time.
        state = nextState;
        room = next;
        received = now;
        markWinningCards();
        // Once an exchange has been seen, this stays true.
        exchangeWasVisible |= isChangingOwnCards();
        refreshTableDescription();
        invalidate();
    }

    /** Refreshes the table description and repaints after the display currency changes. */
    void updateCurrencyDisplay() {
        if (room != null) refreshTableDescription();
        invalidate();
    }

    /**
     * Requires a non-null room. setContentDescription is only called when the text differs.
     */
    private void refreshTableDescription() {
        livePots = CardPotBreakdown.read(room);
        boolean dealtHand = TablePreviewProjection.hasHand(room);
        StringBuilder description = new StringBuilder()
                .append("Mesa ")
                .append(room.optString("name"))
                .append(". ");
        if (proximity != null && !proximity.nearby.isEmpty()) {
            description.append("Jugadores cerca. ");
        }
        if (dealtHand) {
            description.append("Bote ").append(ChipDisplay.amount(room.optLong("pot")))
                    .append(". ");
        } else {
            description.append("Esperando jugadores. ");
        }
        if (livePots != null) {
            if (livePots.partitioned()) {
                for (CardPotBreakdown.Pot mainPot : livePots.pots) {
                    description.append(mainPot.label()).append(", ")
                            .append(ChipDisplay.amount(mainPot.amount))
                            .append(" de importe bruto. ");
                }
            }
            if (livePots.uncalledAmount > 0) {
                description.append("Por devolver, ")
                        .append(ChipDisplay.amount(livePots.uncalledAmount)).append(". ");
            }
            if (showOwnPotAmount()) {
                description.append("Ahora disputas ")
                        .append(ChipDisplay.amount(livePots.myEligibleAmount))
                        .append(" de importe bruto. ");
                if (livePots.myUncalledAmount > 0) {
                    description.append("Tu devolución actual, ")
                            .append(ChipDisplay.amount(livePots.myUncalledAmount))
                            .append(". ");
                }
            }
        }
        JSONArray board = array(room, "board");
        for (int index = 0; dealtHand && index < board.length(); index++) {
            description.append(cardLabel(board.optJSONObject(index))).append(". ");
        }
        JSONArray players = room.optJSONArray("players") != null
                ? room.optJSONArray("players")
                : new JSONArray();
        // Indexes match players. A null player leaves a null entry, and a player without userId
        // falls back to id.
        String[] userIds = new String[players.length()];
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null) {
                userIds[index] = player.optString(
                        "userId", player.optString("id"));
            }
        }
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player == null) continue;
            description.append(player.optString("name")).append(", ")
                    .append(ChipDisplay.amount(player.optLong("chips")));
            if (NearbySeatPresentation.showEyes(proximity, userIds[index], userIds)) {
                description.append(", Cerca de otro jugador");
            }
            description.append(". ");
        }
        ownHandRank = "";
        // If several holders yield an own caption, the last non-empty one wins.
        for (int index = 0; index < handRanks.length; index++) {
            JSONObject holder = player(index);
            String ownLabel = HandHighlight.ownCaption(room, holder);
            if (!ownLabel.isEmpty()) {
                ownHandRank = ownLabel;
            }
            handRanks[index] = HandHighlight.publicCaption(room, holder);
        }
        // Previews never announce the own hand.
        if (!previewOnly && !ownHandRank.isEmpty()) {
            description.append("Tu jugada: ").append(ownHandRank).append(". ");
        }
        description.append(NearbySeatConnector.describePairs(
                proximity, NearbySeatConnector.names(array(room, "players"))));
        String nextDescription = description.toString();
        if (!tableDescription.equals(nextDescription)) {
            tableDescription = nextDescription;
            setContentDescription(nextDescription);
        }
    }

    /**
     * Never returns null, so callers can loop without checks.
     */
    private static JSONArray array(JSONObject source, String name) {
        JSONArray list = source == null ? null : source.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    /**
     * Any code other than H, D or C is shown as a spade.
     */
    private static String suit(String value) {
        return value.equals("H")
                ? "♥"
                : value.equals("D")
                        ? "♦"
                        : value.equals("C") ? "♣" : "♠";
    }

    private static String awardLabel(long amount) {
        // A negative amount gets the generic pot label instead of a number.
        return amount < 0 ? "Bote" : "+" + ChipDisplay.format(amount);
    }

    private static String cardLabel(JSONObject card) {
        return card == null
                ? "Carta tapada"
                : card.optString("rank") + " " + suit(card.optString("suit"));
    }

    private static String key(JSONObject card) {
        // Prefers the card id and falls back to rank plus suit.
        return card == null ? "" : card.optString("id", card.optString("rank") + card.optString("suit"));
    }

}
