/*
 * Turns an archived poker hand into an ordered list of JSON table snapshots for replay, each one a
 * full copy of the table after one or more archived events. build first validates the archive
 * through validateHand, which throws on failure. It then checks the event log as a state machine
 * and, for the draw rules version, re-applies the viewer's own card changes to confirm they lead
 * to the archived final hand. If any check fails or the archive is not marked as a complete trace,
 * fallback returns a single final snapshot marked incomplete. Otherwise one mutable frame is
 * advanced event by event and copied into the list after each step, and a shared map of shown
 * cards ties show events to the final snapshot.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplayFrames {
    /**
     * Only static methods are used, so the constructor is private and never called.
     */
    private ReplayFrames() {}

    /**
     * Returns the array stored under key, or a fresh empty array when the key is missing or holds
     * a non-array, so loops over optional lists run zero times instead of failing on null; the
     * fresh array is not stored back into source.
     */
    private static JSONArray arrayOrEmpty(JSONObject source, String key) {
        JSONArray value = source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Deep copies by serializing and reparsing, so snapshots placed in the result list share no
     * nested objects with the live frame or the source archive; build relies on this because it
     * keeps mutating the frame after adding it.
     */
    private static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }
    private static JSONArray copy(JSONArray value) throws Exception { return new JSONArray(value.toString()); }

    /**
     * Builds a hidden hand of size JSON nulls, e.g. size 4 gives [null, null, null, null], so
     * viewers see how many cards a rival holds but not which ones.
     */
    private static JSONArray mask(int size) {
        JSONArray cards = new JSONArray();
        for (int index = 0; index < size; index++) cards.put(JSONObject.NULL);
        return cards;
    }

    /**
     * Linear search by id that returns the first match or null and skips entries that are not
     * objects; callers use it on both the archive's player list and a frame's player list, and
     * edit the returned object in place.
     */
    private static JSONObject player(JSONArray players, String id) {
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && player.optString("id").equals(id)) return player;
        }
        return null;
    }

    /**
     * Maps an action name to the verb used in replay labels; any other value, including check,
     * falls through to the last label.
     */
    private static String verb(String action) {
        if (action.equals("fold")) return "Se retira";
        if (action.equals("raise")) return "Sube";
        if (action.equals("call")) return "Iguala";
        return "Pasa";
    }

    /**
     * Every failed check raises this one checked exception with a fixed message, so callers of
     * build cannot tell which check failed.
     */
    private static void require(boolean condition) throws Exception {
        if (!condition) throw new Exception("Invalid authorized archive");
    }

    /**
     * Prefers finishedAt and falls back to endedAt; validateHand requires at least one of them and
     * requires both to agree when both are present, so either field yields the same time.
     */
    private static long finishedAt(JSONObject source) {
        return source.has("finishedAt")
            ? source.optLong("finishedAt")
            : source.optLong("endedAt");
    }

    /**
     * Builds the pre-deal snapshot shared by every replay: each archived player with opening
     * chips, no cards, no bets and not folded, plus the room, variant, rule versions and copied
     * rules. complete is stored as replayComplete so a client can tell a full replay from the
     * fallback.
     */
    private static JSONObject base(JSONObject source, String meId, boolean complete) throws Exception {
        JSONArray players = new JSONArray();
        String included = "";
        for (int index = 0; index < arrayOrEmpty(source, "players").length(); index++) {
            JSONObject player = arrayOrEmpty(source, "players").getJSONObject(index);
            // meId is echoed back only if it matches an archived player; otherwise meId in the
            // frame stays empty, giving a viewer who was not at the table a pure spectator view.
            if (player.optString("id").equals(meId)) included = meId;
            players.put(new JSONObject()
                .put("id", player.getString("id"))
                .put("name", player.optString("name"))
                .put("seat", player.optInt("seat"))
                .put("chips", player.optLong("openingChips"))
                .put("cards", new JSONArray())
                .put("bet", 0)
                .put("totalBet", 0)
                .put("folded", false)
                .put("allIn", false)
                .put("sittingOut", false));
        }
        // version 1 marks the first snapshot; build sets each later frame's version from its
        // position in the list.
        JSONObject frame = new JSONObject()
            .put("id", source.getString("roomId"))
            .put("name", source.optString("roomName"))
            .put("variant", SnapshotRules.variant(source).id)
            .put("gameRulesVersion", SnapshotRules.version(source, "gameRulesVersion"))
            .put("rankingRulesVersion", SnapshotRules.version(source, "rankingRulesVersion"))
            .put("handRankingRulesVersion", SnapshotRules.version(source, "handRankingRulesVersion"))
            .put("version", 1).put("handNumber", source.optLong("handNumber")).put("phase", "waiting")
            .put("street", 0).put("players", players).put("board", new JSONArray())
            .put("can", new JSONObject().put("check", false).put("call", false)
                .put("raise", false).put("fold", false).put("draw", false).put("show", false))
            .put("rules", source.optJSONObject("rules") == null
                ? new JSONObject()
                : copy(source.getJSONObject("rules")))
            .put("mode", "spectator").put("meId", included).put("myTurn", false)
            .put("pot", 0).put("currentBet", 0).put("toCall", 0)
            .put("dealerId", source.opt("dealerId")).put("turnPlayerId", JSONObject.NULL)
            .put("draw", JSONObject.NULL).put("result", JSONObject.NULL)
            .put("replayComplete", complete)
            .put("replayLabel", "Antes del reparto");
        // Optional descriptive objects are copied only when present, so absent fields stay absent
        // instead of appearing as null.
        for (String field : new String[] {"variantSpec", "rulesProfile"}) {
            if (source.optJSONObject(field) != null) frame.put(field, copy(source.getJSONObject(field)));
        }
        return frame;
    }

    /**
     * Builds the end-of-hand snapshot from archive totals rather than from replayed events:
     * closing chips, contributions, the full board, the gross pot and the result. shown maps a
     * player id to a card position and then to the card face that a folded player later revealed.
     */
    private static JSONObject finalFrame(
            JSONObject source,
            String meId,
            boolean complete,
            HashMap<String, HashMap<Integer, JSONObject>> shown) throws Exception {
        JSONObject frame = base(source, meId, complete);
        GameVariant variant = SnapshotRules.variant(source);
        // For rules version 2 the street is the last betting round index, e.g. bettingRounds 3
        // gives street 2; for other versions the street equals the board size, e.g. 5 board cards
        // give street 5.
        frame.put("phase", "finished")
            .put("replayAt", finishedAt(source))
            .put("board", copy(arrayOrEmpty(source, "board")))
            .put("pot", source.optLong("grossPot"))
            .put("street", SnapshotRules.version(source, "gameRulesVersion") == 2
                ? variant.bettingRounds - 1
                : arrayOrEmpty(source, "board").length())
            .put("replayLabel", source.optString("reason").equals("showdown")
                ? "Resultado · cartas mostradas" : "Resultado · retirada");
        for (int index = 0; index < arrayOrEmpty(source, "players").length(); index++) {
            JSONObject historicPlayer = arrayOrEmpty(source, "players").getJSONObject(index);
            JSONObject player = player(frame.getJSONArray("players"), historicPlayer.optString("id"));
            JSONArray cards;
            // The viewer always sees their own archived hand. A folded rival stays hidden except
            // at positions in shown. A rival still in the hand is revealed when the hand ended in
            // showdown and stays hidden when it ended by fold.
            if (historicPlayer.optString("id").equals(meId)) {
                cards = copy(arrayOrEmpty(historicPlayer, "cards"));
            } else if (historicPlayer.optBoolean("folded")) {
                cards = mask(arrayOrEmpty(historicPlayer, "cards").length());
                HashMap<Integer, JSONObject> playerShown = shown.get(historicPlayer.optString("id"));
                // JSONArray.put with an index overwrites that slot, so a shown card replaces the
                // null at its position; e.g. shown {1: card} on a four-card mask yields [null,
                // card, null, null].
                if (playerShown != null) for (Integer card : playerShown.keySet()) cards.put(card, copy(playerShown.get(card)));
            } else {
                cards = source.optString("reason").equals("showdown")
                    ? copy(arrayOrEmpty(historicPlayer, "cards"))
                    : mask(arrayOrEmpty(historicPlayer, "cards").length());
            }
            player.put("chips", historicPlayer.optLong("closingChips"))
                .put("folded", historicPlayer.optBoolean("folded"))
                .put("cards", cards)
                .put("totalBet", historicPlayer.optLong("contribution"));
        }
        // The result text reuses the label chosen above, so showdown and fold results carry
        // matching wording.
        JSONObject result = new JSONObject()
            .put("reason", source.optString("reason"))
            .put("text", frame.optString("replayLabel"))
            .put("winners", copy(arrayOrEmpty(source, "winners")))
            .put("refunds", copy(arrayOrEmpty(source, "refunds")));
        // Per-hand breakdowns are attached only for the TRES_TRES variant and only when the
        // archive contains them.
        if (variant == GameVariant.TRES_TRES && source.optJSONArray("hands") != null) result.put("hands", copy(arrayOrEmpty(source, "hands")));
        frame.put("result", result);
        // An incomplete replay keeps the archived result and shows only final cards, so earlier
        // table states are never rebuilt from the final hand.
        if (!complete) frame.put("replayNotice",
            "Se conserva el resultado. Faltan pasos comprobables; no se reconstruyen cartas anteriores con la mano final.");
        return frame;
    }

    /**
     * Checks that indices and cards form a paired selection of private-card positions. Both arrays
     * must have equal length and no more than privateCards entries, each index must be below
     * privateCards and used only once, and each card must be a valid face with a distinct id.
     * allowEmpty lets a draw change replace zero cards, while a show must reveal at least one;
     * with privateCards 4, indices [0, 0] fail on the repeat and [4] fails on range.
     */
    private static boolean selection(
            JSONArray indices,
            JSONArray cards,
            JSONObject source,
            boolean allowEmpty) {
        int privateCards = SnapshotRules.variant(source).privateCards;
        if (indices == null || cards == null || indices.length() != cards.length()
                || indices.length() > privateCards || (!allowEmpty && indices.length() == 0)) return false;
        HashSet<Integer> indexes = new HashSet<>();
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < indices.length(); index++) {
            if (!SnapshotRules.integer(indices.opt(index), 0)
                    || indices.optInt(index) >= privateCards
                    || !indexes.add(indices.optInt(index))
                    || !SnapshotRules.face(cards.optJSONObject(index), source)
                    || !ids.add(cards.optJSONObject(index).optString("id"))) return false;
        }
        return true;
    }

    /**
     * Accepts a post-hand show event only if it names an archived folded player, is timed at or
     * after the hand's finish, carries that player's seat, and reveals only positions listed in
     * the player's shownIndices with the same card as the archived hand. On success the cards are
     * recorded in shown; on failure shown is left untouched and false is returned.
     */
    private static boolean show(
            JSONObject event,
            JSONObject source,
            HashMap<String, HashMap<Integer, JSONObject>> shown) {
        JSONObject player = player(arrayOrEmpty(source, "players"), event.optString("playerId"));
        JSONArray indices = event.optJSONArray("indices");
        JSONArray cards = event.optJSONArray("cards");
        if (player == null || !player.optBoolean("folded") || !SnapshotRules.integer(event.opt("at"), 0)
                || event.optLong("at") < finishedAt(source)
                || !SnapshotRules.integer(event.opt("seat"), 0)
                || event.optInt("seat") != player.optInt("seat")
                || !selection(indices, cards, source, false)
                || player.optJSONArray("shownIndices") == null) return false;
        // shownIndices must be distinct integers within the player's hand size; one bad entry
        // rejects the whole event.
        HashSet<Integer> historic = new HashSet<>();
        JSONArray historicIndices = player.optJSONArray("shownIndices");
        for (int index = 0; index < historicIndices.length(); index++) {
            if (!SnapshotRules.integer(historicIndices.opt(index), 0)
                    || historicIndices.optInt(index) >= arrayOrEmpty(player, "cards").length()
                    || !historic.add(historicIndices.optInt(index))) return false;
        }
        for (int index = 0; index < indices.length(); index++) {
            if (!historic.contains(indices.optInt(index)) || !SnapshotRules.sameCard(
                    arrayOrEmpty(player, "cards").opt(indices.optInt(index)),
                    cards.opt(index))) return false;
        }
        // Entries accumulate per player, and a later show of the same position overwrites the
        // earlier card.
        HashMap<Integer, JSONObject> playerShown = shown.get(player.optString("id"));
        if (playerShown == null) {
            playerShown = new HashMap<>();
            shown.put(player.optString("id"), playerShown);
        }
        for (int index = 0; index < indices.length(); index++) {
            playerShown.put(indices.optInt(index), cards.optJSONObject(index));
        }
        return true;
    }

    /**
     * Structural validation of the whole archive; any failure throws through require, so build
     * never produces frames from a rejected archive. It covers the required top-level fields, a
     * reason of fold or showdown, consistent timestamps, 2 to 6 players, a board no larger than
     * the variant allows, the per-player numeric fields, distinct seats below 6, and hands of
     * exactly privateCards entries.
     */
    private static void validateHand(JSONObject source, String meId) throws Exception {
        require(source != null && SnapshotRules.profileValid(source)
            && source.opt("roomId") instanceof String && !source.optString("roomId").isEmpty()
            && SnapshotRules.integer(source.opt("handNumber"), 1)
            && source.optJSONArray("players") != null && source.optJSONArray("board") != null
            && source.optJSONArray("events") != null && source.optString("reason")
                .matches("fold|showdown") && SnapshotRules.integer(source.opt("grossPot"), 0));
        // Both end fields may be present only if they are equal, and the end must not precede
        // startedAt, e.g. startedAt 100 with finishedAt 90 is rejected.
        require(SnapshotRules.integer(source.opt("startedAt"), 0)
            && (source.has("finishedAt") || source.has("endedAt"))
            && (!source.has("finishedAt") || SnapshotRules.integer(source.opt("finishedAt"), 1))
            && (!source.has("endedAt") || SnapshotRules.integer(source.opt("endedAt"), 1))
            && (!source.has("finishedAt") || !source.has("endedAt")
                || source.optLong("finishedAt") == source.optLong("endedAt"))
            && finishedAt(source) >= source.optLong("startedAt"));
        GameVariant variant = SnapshotRules.variant(source);
        require(arrayOrEmpty(source, "players").length() >= 2
            && arrayOrEmpty(source, "players").length() <= 6
            && arrayOrEmpty(source, "board").length() <= variant.communityCards);
        // cards is shared by the board and all hands, so one card id appearing twice anywhere in
        // the archive is rejected.
        HashSet<String> ids = new HashSet<>();
        HashSet<String> cards = new HashSet<>();
        HashSet<Integer> seats = new HashSet<>();
        for (int index = 0; index < arrayOrEmpty(source, "board").length(); index++) {
            JSONObject card = arrayOrEmpty(source, "board").optJSONObject(index);
            require(SnapshotRules.face(card, source) && cards.add(card.optString("id")));
        }
        for (int index = 0; index < arrayOrEmpty(source, "players").length(); index++) {
            JSONObject player = arrayOrEmpty(source, "players").optJSONObject(index);
            require(player != null && player.opt("id") instanceof String
                && !player.optString("id").isEmpty() && ids.add(player.optString("id"))
                && SnapshotRules.integer(player.opt("seat"), 0) && player.optInt("seat") < 6
                && seats.add(player.optInt("seat"))
                && SnapshotRules.integer(player.opt("openingChips"), 0)
                && SnapshotRules.integer(player.opt("closingChips"), 0)
                && SnapshotRules.integer(player.opt("contribution"), 0)
                && player.optJSONArray("cards") != null
                && arrayOrEmpty(player, "cards").length() == variant.privateCards
                && player.opt("folded") instanceof Boolean);
            // Only the viewer's own record may carry initialCards or drawChanges; an archive
            // authorized for meId must not hold a rival's draw history.
            require(player.optString("id").equals(meId)
                || (!player.has("initialCards") && !player.has("drawChanges")));
            for (int position = 0; position < arrayOrEmpty(player, "cards").length(); position++) {
                // Null positions in a hand are allowed and skipped; only the cards that are
                // present must be valid faces with unique ids.
                if (arrayOrEmpty(player, "cards").isNull(position)) continue;
                JSONObject card = arrayOrEmpty(player, "cards").optJSONObject(position);
                require(SnapshotRules.face(card, source) && cards.add(card.optString("id")));
            }
        }
    }

    /**
     * Produces the one-frame incomplete replay. show is called only for its effect on shown, so
     * invalid show events simply contribute nothing.
     */
    private static ArrayList<JSONObject> fallback(
            JSONObject source, String meId, ArrayList<JSONObject> events) throws Exception {
        HashMap<String, HashMap<Integer, JSONObject>> shown = new HashMap<>();
        for (JSONObject event : events) {
            if (event.optString("type").equals("show")) show(event, source, shown);
        }
        ArrayList<JSONObject> frames = new ArrayList<>();
        frames.add(finalFrame(source, meId, false, shown));
        return frames;
    }

    /**
     * Main entry point, returning snapshots in order. The first is the pre-deal table and, on the
     * full path, one more follows for each processed event or merged group of events. It throws
     * only when validateHand rejects the archive; every later inconsistency degrades to fallback.
     */
    public static ArrayList<JSONObject> build(JSONObject source, String meId) throws Exception {
        validateHand(source, meId);
        GameVariant variant = SnapshotRules.variant(source);
        // Rules version 2 is the draw format: it permits draw and show events and takes the
        // viewer's starting hand from initialCards.
        boolean immediateDraw = SnapshotRules.version(source, "gameRulesVersion") == 2;
        JSONArray players = arrayOrEmpty(source, "players");
        JSONObject self = player(players, meId);
        ArrayList<JSONObject> events = new ArrayList<>();
        HashSet<Long> eventIds = new HashSet<>();
        boolean valid = true;
        // Events with a bad id, time or hand number are dropped and mark the trace invalid; for a
        // repeated id only the first event is kept.
        for (int index = 0; index < arrayOrEmpty(source, "events").length(); index++) {
            JSONObject event = arrayOrEmpty(source, "events").optJSONObject(index);
            if (event == null || !SnapshotRules.integer(event.opt("id"), 1)
                    || !SnapshotRules.integer(event.opt("at"), 0)
                    || !SnapshotRules.integer(event.opt("handNumber"), 1)
                    || event.optLong("handNumber") != source.optLong("handNumber")
                    || !eventIds.add(event.optLong("id"))) valid = false;
            else events.add(event);
        }
        // Events are ordered by id, not by time; the pass below then requires times to be
        // non-decreasing in that order, e.g. ids 1 and 2 with times 50 and 40 invalidate the
        // trace.
        events.sort((left, right) -> Long.compare(left.optLong("id"), right.optLong("id")));
        // draws maps a draw-choice event id to the viewer's matching recorded change.
        // drawChoicesByRound keeps, in event order, the players who chose in each round and later
        // drives the pending and completed lists.
        HashMap<Long, JSONObject> draws = new HashMap<>();
        HashMap<Integer, ArrayList<String>> drawChoicesByRound = new HashMap<>();
        HashSet<String> folded = new HashSet<>();
        HashSet<String> drawChoiceKeys = new HashSet<>();
        long previousAt = -1;
        int activeDrawRound = -1;
        boolean started = false;
        boolean finished = false;
        int board = 0;
        int completedDrawRound = -1;
        // Validation pass: hand-start must come first and only once, finish closes the hand, and
        // after finish only show events are allowed, and only under rules version 2. A failure
        // only clears valid, so the pass still reaches every event and still collects draw
        // choices.
        for (JSONObject event : events) {
            String type = event.optString("type");
            if (event.optLong("at") < previousAt) valid = false;
            previousAt = event.optLong("at");
            if (type.equals("show")) {
                if (!immediateDraw || !finished) valid = false;
                continue;
            }
            if (type.equals("hand-start")) {
                if (started || finished) valid = false;
                started = true;
                continue;
            }
            if (!started || finished) {
                valid = false;
                continue;
            }
            // Board cards must be revealed one at a time in archive order, outside draw rounds:
            // the reveal for street n must carry the id of board[n-1].
            if (type.equals("board-reveal")) {
                if (activeDrawRound != -1 || !SnapshotRules.integer(event.opt("street"), 1)
                        || event.optInt("street") != board + 1 || board >= arrayOrEmpty(source, "board").length()
                        || !arrayOrEmpty(source, "board").optJSONObject(board).optString("id")
                            .equals(event.optString("cardId"))) valid = false;
                else board++;
            } else if (type.equals("action")) {
                JSONObject player = player(players, event.optString("playerId"));
                if (activeDrawRound != -1 || player == null
                        || !event.optString("action").matches("check|call|raise|fold")
                        || !SnapshotRules.integer(event.opt("amount"), 0)
                    || folded.contains(event.optString("playerId"))) valid = false;
                if (event.optString("action").equals("fold")) folded.add(event.optString("playerId"));
            } else if (type.equals("draw-start")) {
                if (!immediateDraw || activeDrawRound != -1
                        || !SnapshotRules.integer(event.opt("round"), 0)
                        || event.optInt("round") != completedDrawRound + 1
                        || event.optInt("round") >= SnapshotRules.drawRounds(source)
                        || board != variant.communityCards) valid = false;
                activeDrawRound = event.optInt("round");
                drawChoicesByRound.put(activeDrawRound, new ArrayList<>());
                completedDrawRound = activeDrawRound;
            } else if (type.equals("draw-choice")) {
                JSONObject player = player(players, event.optString("playerId"));
                // The round:player key allows one choice per player per round; a second choice in
                // the same round invalidates the trace.
                String choiceKey = event.optInt("round") + ":" + event.optString("playerId");
                if (!immediateDraw || activeDrawRound < 0
                        || !SnapshotRules.integer(event.opt("round"), 0)
                        || event.optInt("round") != activeDrawRound || player == null
                        || !SnapshotRules.integer(event.opt("seat"), 0)
                        || player.optInt("seat") != event.optInt("seat")
                        || !SnapshotRules.integer(event.opt("count"), 0)
                        || event.optInt("count") > variant.maxDrawCards
                        || folded.contains(event.optString("playerId"))
                        || !drawChoiceKeys.add(choiceKey)) valid = false;
                else drawChoicesByRound.get(activeDrawRound).add(event.optString("playerId"));
            } else if (type.equals("draw-end")) {
                // A draw round must end with the number it started with and must have had at least
                // one choice.
                if (!immediateDraw || activeDrawRound < 0
                        || !SnapshotRules.integer(event.opt("round"), 0)
                        || event.optInt("round") != activeDrawRound
                        || drawChoicesByRound.get(activeDrawRound).isEmpty()) valid = false;
                activeDrawRound = -1;
            } else if (type.equals("finish")) {
                if (activeDrawRound != -1 || board != arrayOrEmpty(source, "board").length()) valid = false;
                finished = true;
            } else valid = false;
        }
        // A full replay needs a valid log that both started and finished.
        boolean parentValid = valid && started && finished;
        // In the draw format the viewer's own hand is replayed: start from initialCards, apply
        // each change at the draw-choice event with the same id, and require the result to equal
        // the archived final cards.
        if (immediateDraw && self != null) {
            JSONArray currentSelf = self.optJSONArray("initialCards");
            JSONArray changes = self.optJSONArray("drawChanges");
            if (currentSelf == null || currentSelf.length() != variant.privateCards || changes == null
                    || changes.length() > SnapshotRules.drawRounds(source)) parentValid = false;
            else {
                JSONArray exactSelf = copy(currentSelf);
                HashSet<String> selfCards = new HashSet<>();
                for (int index = 0; index < exactSelf.length(); index++) {
                    if (!SnapshotRules.face(exactSelf.optJSONObject(index), source)
                            || !selfCards.add(exactSelf.optJSONObject(index).optString("id")))
                        parentValid = false;
                }
                // Changes must be listed with strictly increasing event id and round, each round
                // below drawRounds and at most maxDrawCards replaced; put returning a previous
                // value catches two changes sharing one event id.
                long lastChangeEventId = 0;
                int lastChangeRound = -1;
                for (int index = 0; index < changes.length(); index++) {
                    JSONObject change = changes.optJSONObject(index);
                    if (change == null || !SnapshotRules.integer(change.opt("eventId"), 1)
                            || change.optLong("eventId") <= lastChangeEventId
                            || !SnapshotRules.integer(change.opt("round"), 0)
                            || change.optInt("round") <= lastChangeRound
                            || change.optInt("round") >= SnapshotRules.drawRounds(source)
                            || !selection(change.optJSONArray("indices"), change.optJSONArray("cards"),
                                source, true)
                            || arrayOrEmpty(change, "indices").length() > variant.maxDrawCards
                            || draws.put(change.optLong("eventId"), change) != null) parentValid = false;
                    else {
                        lastChangeEventId = change.optLong("eventId");
                        lastChangeRound = change.optInt("round");
                    }
                }
                // Each of the viewer's draw-choice events consumes its change. A choice with count
                // 0 may have no change; otherwise the rounds must agree and count must equal the
                // number of replaced positions.
                for (JSONObject event : events) {
                    if (!event.optString("type").equals("draw-choice")
                            || !event.optString("playerId").equals(meId)) continue;
                    JSONObject change = draws.remove(event.optLong("id"));
                    if ((change == null && event.optInt("count") != 0) || (change != null
                            && (change.optInt("round") != event.optInt("round")
                            || event.optInt("count") != arrayOrEmpty(change, "indices").length()))) parentValid = false;
                    else if (change != null) {
                        // A replacement may not duplicate a card currently held, including ones
                        // about to be swapped out, or another replacement in the same change.
                        HashSet<String> current = new HashSet<>();
                        HashSet<String> replacements = new HashSet<>();
                        for (int index = 0; index < exactSelf.length(); index++) current.add(exactSelf.optJSONObject(index) == null
                            ? "" : exactSelf.optJSONObject(index).optString("id"));
                        for (int index = 0; index < arrayOrEmpty(change, "cards").length(); index++) {
                            JSONObject card = arrayOrEmpty(change, "cards").optJSONObject(index);
                            if (current.contains(card.optString("id")) || !replacements.add(card.optString("id")))
                                parentValid = false;
                        }
                        for (int index = 0; index < arrayOrEmpty(change, "indices").length(); index++) {
                            exactSelf.put(arrayOrEmpty(change, "indices").optInt(index),
                                arrayOrEmpty(change, "cards").opt(index));
                        }
                    }
                }
                // Leftover entries mean a recorded change had no matching draw-choice event.
                if (!draws.isEmpty()) parentValid = false;
                // Example: initialCards [A,B,C,D] with one change putting E at index 1 gives
                // [A,E,C,D], and the archived cards must match that at every position.
                for (int index = 0; index < exactSelf.length(); index++) {
                    if (!SnapshotRules.sameCard(exactSelf.opt(index), arrayOrEmpty(self, "cards").opt(index)))
                        parentValid = false;
                }
                // The matching above removed entries from draws, so it is refilled from changes
                // for the frame pass, which looks changes up by event id.
                draws.clear();
                for (int index = 0; index < changes.length(); index++) {
                    JSONObject change = changes.optJSONObject(index);
                    if (change != null) draws.put(change.optLong("eventId"), change);
                }
            }
        }
        // The archive must set traceComplete to true; without it even a valid log is shown only as
        // the final result.
        if (!parentValid || !source.optBoolean("traceComplete")) {
            return fallback(source, meId, events);
        }
        HashMap<String, HashMap<Integer, JSONObject>> shown = new HashMap<>();
        JSONObject frame = base(source, meId, true);
        ArrayList<JSONObject> frames = new ArrayList<>();
        frames.add(copy(frame));
        // acted holds the players who have made their draw choice in the current round; it is
        // reset at each draw-start.
        HashSet<String> acted = new HashSet<>();
        for (int index = 0; index < events.size(); index++) {
            JSONObject event = events.get(index);
            String type = event.optString("type");
            // Every frame records the event that produced it; merged events overwrite this with
            // the last event consumed.
            frame.put("replayEventId", event.optLong("id")).put("replayAt", event.optLong("at"));
            if (type.equals("hand-start")) {
                JSONArray livePlayers = frame.getJSONArray("players");
                long pot = 0;
                for (int position = 0; position < livePlayers.length(); position++) {
                    JSONObject player = livePlayers.getJSONObject(position);
                    JSONObject historic = player(players, player.optString("id"));
                    long chips = player.optLong("chips");
                    // A negative ante counts as 0, and a player short of the ante posts all
                    // remaining chips, e.g. ante 100 with 60 chips posts 60 and leaves 0.
                    long ante = source.optJSONObject("rules") == null
                        ? 0 : Math.max(0, source.getJSONObject("rules").optLong("ante"));
                    long postedAnte = Math.min(chips, ante);
                    player.put("chips", player.optLong("chips") - postedAnte).put("totalBet", postedAnte);
                    JSONArray visible;
                    // The viewer sees the hand held at the deal: initialCards in the draw format,
                    // where later draws change it, or the final cards otherwise; rivals get a mask
                    // sized by the variant.
                    if (player.optString("id").equals(meId)) {
                        visible = copy(immediateDraw
                            ? arrayOrEmpty(historic, "initialCards") : arrayOrEmpty(historic, "cards"));
                    } else {
                        visible = mask(variant.privateCards);
                    }
                    player.put("cards", visible);
                    pot += postedAnte;
                }
                frame.put("pot", pot)
                    .put("phase", "betting").put("replayLabel", "Reparto · " + variant.privateCards + " cartas por jugador");
                // When the variant deals one community card up front, the next event must be that
                // reveal; it is folded into the deal frame, and stepping the index keeps the main
                // loop from handling it again.
                if (immediateDraw && variant.initialCommunityCards == 1) {
                    index++;
                    if (index >= events.size() || !events.get(index).optString("type").equals("board-reveal")) {
                        return fallback(source, meId, events);
                    }
                    JSONObject reveal = events.get(index);
                    frame.getJSONArray("board").put(copy(arrayOrEmpty(source, "board").getJSONObject(0)));
                    frame.put("replayEventId", reveal.optLong("id"));
                }
            } else if (type.equals("action")) {
                JSONObject player = player(frame.getJSONArray("players"), event.optString("playerId"));
                long amount = event.optLong("amount");
                // An action larger than the player's remaining replayed chips cannot be shown
                // consistently, so the whole replay falls back to the final frame.
                if (amount > player.optLong("chips")) return fallback(source, meId, events);
                player.put("chips", player.optLong("chips") - amount)
                    .put("totalBet", player.optLong("totalBet") + amount)
                    .put("bet", player.optLong("bet") + amount)
                    .put("folded", player.optBoolean("folded") || event.optString("action").equals("fold"));
                // The event's own pot is used when it passes the integer check; otherwise the
                // amount is added to the running pot.
                frame.put("pot", SnapshotRules.integer(event.opt("pot"), 0)
                        ? event.optLong("pot") : frame.optLong("pot") + amount)
                    .put("replayLabel", player.optString("name") + " · " + verb(event.optString("action"))
                        + (amount > 0 ? " " + ChipDisplay.format(amount) : ""));
            } else if (type.equals("board-reveal")) {
                int before = frame.getJSONArray("board").length();
                // Consecutive reveals timed the same as the first are shown as one frame, e.g.
                // three cards at one time become a single frame with the table-reveal label. Each
                // reveal takes the next archive board card, indexed by the frame's current board
                // size.
                while (true) {
                    JSONObject reveal = events.get(index);
                    frame.getJSONArray("board").put(copy(arrayOrEmpty(source, "board")
                        .getJSONObject(frame.getJSONArray("board").length())));
                    frame.put("replayEventId", reveal.optLong("id"));
                    if (index + 1 >= events.size()
                        || !events.get(index + 1).optString("type").equals("board-reveal")
                        || events.get(index + 1).optLong("at") != event.optLong("at")) break;
                    index++;
                }
                // In the draw format a reveal always leaves street 1; otherwise the street is the
                // board size. Each player's round bet resets after a reveal.
                frame.put("street", immediateDraw ? 1 : frame.getJSONArray("board").length())
                    .put("replayLabel", frame.getJSONArray("board").length() - before > 1
                        ? "Se muestran las cartas de mesa" : "Carta de mesa " + frame.getJSONArray("board").length());
                for (int position = 0; position < frame.getJSONArray("players").length(); position++) {
                    frame.getJSONArray("players").getJSONObject(position).put("bet", 0);
                }
            } else if (type.equals("draw-start")) {
                acted.clear();
                for (int position = 0; position < frame.getJSONArray("players").length(); position++)
                    frame.getJSONArray("players").getJSONObject(position).put("bet", 0);
                // Pending players are the ones the validation pass recorded as choosing in this
                // round, and the first of them is shown as the turn player.
                JSONArray pending = new JSONArray();
                for (String playerId : drawChoicesByRound.get(event.optInt("round"))) pending.put(playerId);
                frame.put("phase", "draw").put("street", event.optInt("round") + 1)
                    .put("turnPlayerId", pending.opt(0))
                    .put("draw", new JSONObject()
                        .put("round", event.optInt("round")).put("maxCards", variant.maxDrawCards)
                        .put("pendingPlayerIds", pending).put("completedPlayerIds", new JSONArray()))
                    .put("replayLabel", "Cambio " + (event.optInt("round") + 1) + " de " + SnapshotRules.drawRounds(source));
            } else if (type.equals("draw-choice")) {
                JSONObject player = player(frame.getJSONArray("players"), event.optString("playerId"));
                JSONObject change = draws.get(event.optLong("id"));
                // Only the viewer's own replacement cards are applied, so rivals' hands stay
                // masked during draws.
                if (player.optString("id").equals(meId) && change != null) {
                    for (int position = 0; position < arrayOrEmpty(change, "indices").length(); position++) {
                        player.getJSONArray("cards").put(
                            arrayOrEmpty(change, "indices").optInt(position),
                            arrayOrEmpty(change, "cards").opt(position));
                    }
                }
                acted.add(player.optString("id"));
                JSONArray pending = new JSONArray();
                JSONArray completed = new JSONArray();
                // Completed and pending are rebuilt from the round's choosers, so both lists keep
                // event order.
                for (String playerId : drawChoicesByRound.get(event.optInt("round"))) {
                    if (acted.contains(playerId)) completed.put(playerId);
                    else pending.put(playerId);
                }
                frame.getJSONObject("draw").put("pendingPlayerIds", pending)
                    .put("completedPlayerIds", completed);
                frame.put("turnPlayerId", pending.opt(0))
                    .put("replayLabel", player.optString("name") + " · "
                        + (event.optInt("count") == 0 ? "Conservó sus cartas"
                        : "Cambió " + event.optInt("count") + " cartas"));
                if (pending.length() == 0 && index + 1 < events.size()
                        && events.get(index + 1).optString("type").equals("draw-end")) {
                    // The last choice closes the round, so the following draw-end is merged into this frame.
                    frame.put("phase", "betting")
                        .put("street", event.optInt("round") + 2).put("draw", JSONObject.NULL)
                        .put("turnPlayerId", JSONObject.NULL);
                    index++;
                }
            } else if (type.equals("draw-end")) {
                // The street after draw round r is r + 2, e.g. ending round 0 moves the table to
                // street 2.
                frame.put("phase", "betting").put("street", event.optInt("round") + 2)
                    .put("draw", JSONObject.NULL).put("turnPlayerId", JSONObject.NULL)
                    .put("replayLabel", "Cambio terminado");
            } else if (type.equals("finish")) {
                // finish replaces the live frame with the archive-based final snapshot; shown is
                // still empty here because show events are valid only after finish.
                frame = finalFrame(source, meId, true, shown).put("replayEventId", event.optLong("id"));
            } else if (type.equals("show")) {
                // A show that fails the checks abandons the full replay for fallback; a passing
                // one updates both shown and the live frame's hand.
                if (!show(event, source, shown)) return fallback(source, meId, events);
                JSONObject player = player(frame.getJSONArray("players"), event.optString("playerId"));
                for (int position = 0; position < arrayOrEmpty(event, "indices").length(); position++) {
                    player.getJSONArray("cards").put(
                        arrayOrEmpty(event, "indices").optInt(position),
                        copy(arrayOrEmpty(event, "cards").getJSONObject(position)));
                }
                frame.put("replayLabel", player.optString("name") + " · Mostró "
                    + arrayOrEmpty(event, "indices").length() + " cartas");
            }
            // version is the frame's 1-based position in the returned list; the initial frame
            // keeps 1 from base, so the first event frame gets 2.
            frame.put("version", frames.size() + 1);
            // A copy is stored so that later events cannot alter snapshots already in the list.
            frames.add(copy(frame));
        }
        return frames;
    }
}
