/*
 * Parses one JSON snapshot of a shared baccarat table, as seen by one user, into an immutable
 * scene, and derives from it the Spanish captions, timers and permitted actions a screen shows.
 * The private constructor checks fields as it reads them and throws through invalid(). read()
 * wraps the constructor so that any runtime failure during parsing surfaces as the same
 * IllegalArgumentException. Nested types hold the checked pieces, and the instance methods derive
 * their answers from the final fields. Timing helpers turn server deadlines into remaining local
 * time by adding the local time elapsed since the fetch to serverNow.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class BaccaratSharedScene {
    /**
     * Upper bound that integer() applies to every parsed number, and that net prizes apply to
     * their absolute value. It equals 2^53 − 1, the largest integer a double represents exactly.
     */
    static final long MAX_UNITS = 9_007_199_254_740_991L;

    /**
     * The constructor maps the JSON phase text by upper-casing it and turning hyphens into
     * underscores, so "bank-offer" becomes BANK_OFFER.
     */
    enum Phase {
        WAITING, COUNTDOWN, BANK_OFFER, COVERAGE, BANK_CHOICE, POINT_CHOICE, BANK_DRAW, FINISHED
    }

    /**
     * wire is the hyphenated action name and label is the button text. The constructor reads the
     * can object through a separate camelCase key table indexed by ordinal(), so the order of
     * these constants must match that table.
     */
    enum Action {
        OFFER("offer", "Proponer apuesta"),
        COVER("cover", "Aceptar una parte"),
        PASS("pass", "No aceptar"),
        OFFER_CARDS("offer-cards", "Brindar carta"),
        REVEAL("reveal", "Virarse y resolver"),
        POINT_DRAW("point-draw", "Pedir otra carta"),
        POINT_STAND("point-stand", "No pedir"),
        POINT_RESOLVE("point-resolve", "Resolver"),
        BANK_DRAW("bank-draw", "Pedir otra carta"),
        BANK_STAND("bank-stand", "No pedir y resolver"),
        BANK_KEEP("bank-keep", "Dejarlo todo"),
        BANK_COLLECT("bank-collect", "Recoger"),
        LEAVE("stand", "Salir en un momento seguro");

        final String wire;
        final String label;
        Action(String wire, String label) {
            this.wire = wire;
            this.label = label;
        }
    }

    final String id, name;
    final long version, serverNow;
    final int capacity, seatLimit;
    final Phase phase;
    /**
     * Seat values are zero-based indexes into players; seat() yields -1 when the key is missing or
     * null.
     */
    final int yourSeat, incumbentBankSeat;
    final List<Player> players;
    /**
     * Times are server milliseconds; nullableInteger gives 0 when the key is missing or null, and
     * the timing helpers treat 0 as no deadline.
     */
    final long countdownAt, nextHandAt;
    final String roundKey;
    final int bankSeat, pointSeat, turnSeat;
    final List<Integer> bankOrder;
    final long turnStartedAt, normalDeadlineAt, deadlineAt, normalTurnMs;
    final String bankSelectionMode;
    final BaccaratBankSelection bankSelection;
    /**
     * Whole units; the constructor requires coveredUnits and carriedOfferUnits to be no more than
     * offeredUnits.
     */
    final long offeredUnits, coveredUnits, carriedOfferUnits;
    final List<Part> parts;
    final Hand bankCards, pointCards;
    final Card pointThirdCard;
    final long dealNumber;
    /**
     * Actions the server flagged true; allows() narrows them further by phase and seat.
     */
    final Set<Action> can;
    final boolean canJoin, canVoice, canListen;
    final Limits limits;
    /**
     * coverAllPermitted is true when the coverAll key is absent; bankCollectAndOffer defaults to
     * whether the phase is FINISHED.
     */
    final boolean coverAllPermitted, bankCollectAndOffer, resultConfirmed, tied;
    final String resultOutcome;
    final long tieVisibleUntilAt;
    final BankPrize bankPrize;
    final String resultReason;
    final Integer resultBankTotal, resultPointTotal;
    final String resultLabel;
    /**
     * Empty unless the round result is confirmed.
     */
    final List<Prize> netPrizes;

    private BaccaratSharedScene(JSONObject root, String expectedUser, long fallbackServerNow) {
        id = text(root, "id", 128);
        name = text(root, "name", 100);
        version = integer(root, "version", 0);
        // The fallback is used only when the key is absent. A present value must be at least 1,
        // and the next check also rejects a fallback of zero or less.
        serverNow = root.has("serverNow") ? integer(root, "serverNow", 1) : fallbackServerNow;
        if (serverNow <= 0) throw invalid();
        capacity = capacity(root);
        seatLimit = seatLimit(root, capacity);
        // An unknown phase name makes valueOf throw, which is reported as invalid like any other
        // bad field.
        try { phase = Phase.valueOf(text(root, "phase", 24).toUpperCase(Locale.ROOT).replace('-', '_')); }
        catch (Exception e) { throw invalid(); }
        yourSeat = seat(root, "yourSeat", capacity);
        incumbentBankSeat = seat(root, "incumbentBankSeat", capacity);

        // A missing or null round leaves roundRoot null and every round field at its empty
        // default; any other non-object value is rejected.
        JSONObject roundRoot = root.optJSONObject("round");
        if (!root.isNull("round") && roundRoot == null) throw invalid();
        JSONArray playersRoot = root.optJSONArray("players");
        // Exactly one entry per seat is required; a JSON null entry is an empty seat and stays
        // null in players.
        if (playersRoot == null || playersRoot.length() != capacity) throw invalid();
        List<Player> seated = new ArrayList<>();
        Set<String> users = new HashSet<>();
        Set<String> occupancies = new HashSet<>();
        JSONArray selection = roundRoot == null ? null : roundRoot.optJSONArray("selection");
        // A seat's own proposal comes from the round's selection array. Every proposal is scanned,
        // so entries for other seats are still checked to be objects with a valid seat, and the
        // last proposal matching this index wins.
        for (int index = 0; index < capacity; index++) {
            if (playersRoot.isNull(index)) { seated.add(null); continue; }
            JSONObject row = playersRoot.optJSONObject(index);
            if (row == null) throw invalid();
            String userId = text(row, "userId", 128), occupancyId = text(row, "occupancyId", 128);
            String currency = row.optString("displayCurrency", "");
            // The same user or occupancy id on two seats is rejected, as is a non-empty display
            // currency that AccountCurrencyState.validCode refuses.
            if (!users.add(userId) || !occupancies.add(occupancyId)
                || (!currency.isEmpty() && !AccountCurrencyState.validCode(currency)))
                throw invalid();
            Hand own = Hand.empty();
            if (selection != null) {
                for (int card = 0; card < selection.length(); card++) {
                    JSONObject proposal = selection.optJSONObject(card);
                    if (proposal == null) throw invalid();
                    if (integer(proposal, "seat", 0) == index) own = hand(proposal, "cards", null);
                }
            }
            // hand() allows three cards and hidden ones, but a selection proposal may hold at most
            // two, all face up.
            if (own.cards.size() > 2 || own.cards.stream().anyMatch(card -> !card.visible())) throw invalid();
            // balance stays null when missing or null. avatar is -1 when absent; a present avatar
            // must be between 0 and 7.
            Long balance = row.has("balance") && !row.isNull("balance") ? integer(row, "balance", 0) : null;
            long avatar = row.has("avatar") ? integer(row, "avatar", 0) : -1;
            if (avatar > 7) throw invalid();
            seated.add(new Player(userId, occupancyId, text(row, "name", 80), currency,
                bool(row, "connected"), bool(row, "exitAfterHand"), integer(row, "reserveMs", 0),
                row.has("coveredUnits") ? integer(row, "coveredUnits", 0) : 0, balance, (int) avatar, own));
        }
        players = Collections.unmodifiableList(seated);
        // If yourSeat is set, it must hold the expected user. A null expectedUser then throws
        // NullPointerException, which read() also turns into invalid.
        if (yourSeat >= 0 && (players.get(yourSeat) == null
            || !expectedUser.equals(players.get(yourSeat).userId))) throw invalid();

        countdownAt = nullableInteger(root, "countdownAt");
        nextHandAt = nullableInteger(root, "nextHandAt");
        roundKey = roundRoot == null ? "" : text(roundRoot, "id", 160);
        bankSeat = roundRoot == null ? -1 : seat(roundRoot, "bankSeat", capacity);
        pointSeat = roundRoot == null ? -1 : seat(roundRoot, "pointSeat", capacity);
        turnSeat = roundRoot == null ? -1 : seat(roundRoot, "turnSeat", capacity);
        // Each seat that is named must be occupied.
        for (int checked : new int[]{bankSeat, pointSeat, turnSeat, incumbentBankSeat})
            if (checked >= 0 && players.get(checked) == null) throw invalid();
        // The rotation fallback starts at the round's bank, or at the incumbent when the round
        // names none.
        bankOrder = bankOrder(root.optJSONArray("bankOrder"), players, bankSeat >= 0 ? bankSeat : incumbentBankSeat);
        turnStartedAt = roundRoot == null ? 0 : nullableInteger(roundRoot, "turnStartedAt");
        normalDeadlineAt = roundRoot == null ? 0 : nullableInteger(roundRoot, "normalDeadlineAt");
        deadlineAt = roundRoot == null ? 0 : nullableInteger(roundRoot, "deadlineAt");
        // deadlineAt cannot precede normalDeadlineAt, and a turn cannot start after its normal
        // deadline. Because absent values are 0, a normalDeadlineAt without a deadlineAt fails
        // here.
        if (deadlineAt < normalDeadlineAt || normalDeadlineAt > 0 && turnStartedAt > normalDeadlineAt) throw invalid();
        // An explicit value must be at least 1. Otherwise the value is derived from the round:
        // turnStartedAt 1000 and normalDeadlineAt 26000 give 25000. The 25000 ms default applies
        // when the start is missing or not before the deadline.
        normalTurnMs = root.has("normalTurnMs") ? integer(root, "normalTurnMs", 1)
            : normalDeadlineAt > turnStartedAt && turnStartedAt > 0
            ? normalDeadlineAt - turnStartedAt : 25_000;
        // Empty only without a round; a missing key reads as cards, and other non-empty values
        // than cards or incumbent are rejected below.
        bankSelectionMode = roundRoot == null ? "" : roundRoot.optString("bankSelectionMode", "cards");
        if (!bankSelectionMode.isEmpty() && !bankSelectionMode.matches("cards|incumbent")) throw invalid();
        // Incumbent mode carries no card proposals.
        if ("incumbent".equals(bankSelectionMode) && selection != null && selection.length() != 0) throw invalid();
        JSONObject state = roundRoot == null ? null : roundRoot.optJSONObject("selectionState");
        if (roundRoot != null && roundRoot.has("selectionState") && !roundRoot.isNull("selectionState") && state == null)
            throw invalid();
        // A selection state is accepted only in cards mode, and only when the selection array
        // exists and is empty, so it never coexists with per-seat proposals.
        bankSelection = state == null ? null
            : BaccaratBankSelection.read(state, roundKey, bankSeat, capacity);
        if (bankSelection != null && ("cards".equals(bankSelectionMode) == false
            || selection == null || selection.length() != 0)) throw invalid();
        offeredUnits = roundRoot == null ? 0 : integer(roundRoot, "offeredUnits", 0);
        coveredUnits = roundRoot == null ? 0 : integer(roundRoot, "coveredUnits", 0);
        if (coveredUnits > offeredUnits) throw invalid();
        carriedOfferUnits = roundRoot == null ? 0 : nullableInteger(roundRoot, "carriedOfferUnits");
        if (carriedOfferUnits > offeredUnits) throw invalid();
        // Each part must name an occupied, non-bank seat at most once, with at least 1 unit.
        // addExact throws on overflow, which read() reports as invalid.
        List<Part> accepted = new ArrayList<>();
        Set<Integer> acceptedSeats = new HashSet<>();
        JSONArray partsRoot = roundRoot == null ? null : roundRoot.optJSONArray("parts");
        // With a round, the parts array is required even when empty.
        if (roundRoot != null && partsRoot == null) throw invalid();
        long acceptedUnits = 0;
        if (partsRoot != null) {
            for (int index = 0; index < partsRoot.length(); index++) {
                JSONObject item = partsRoot.optJSONObject(index);
                if (item == null) throw invalid();
                int partSeat = (int) integer(item, "seat", 0);
                long units = integer(item, "units", 1);
                if (partSeat >= capacity || players.get(partSeat) == null
                    || partSeat == bankSeat || !acceptedSeats.add(partSeat)) throw invalid();
                acceptedUnits = Math.addExact(acceptedUnits, units);
                accepted.add(new Part(partSeat, units));
            }
        }
        // The parts must add up to coveredUnits exactly, and the Point seat, if set, must be one
        // of the seats that accepted.
        if (acceptedUnits != coveredUnits || pointSeat >= 0 && !acceptedSeats.contains(pointSeat))
            throw invalid();
        parts = Collections.unmodifiableList(accepted);

        bankCards = roundRoot == null ? Hand.empty() : hand(roundRoot, "bankCards", "bankTotal");
        pointCards = roundRoot == null ? Hand.empty() : hand(roundRoot, "pointCards", "pointTotal");
        JSONObject thirdRoot = roundRoot == null ? null : roundRoot.optJSONObject("pointThirdCard");
        // The JSON pointThirdCard is only an echo: it must equal the third card of pointCards by
        // rank and suit. The field exposes that third card only when it is face up.
        Card authoritativeThirdCard = pointCards.cards.size() == 3 ? pointCards.cards.get(2) : null;
        if (thirdRoot != null) {
            Card thirdCard = new Card((int) integer(thirdRoot, "rank", 1), text(thirdRoot, "suit", 1));
            if (authoritativeThirdCard == null || thirdCard.rank != authoritativeThirdCard.rank
                || !thirdCard.suit.equals(authoritativeThirdCard.suit)) throw invalid();
        }
        pointThirdCard = authoritativeThirdCard != null && authoritativeThirdCard.visible()
            ? authoritativeThirdCard : null;
        dealNumber = roundRoot != null && roundRoot.has("dealNumber") ? integer(roundRoot, "dealNumber", 0) : 0;

        JSONObject canRoot = root.optJSONObject("can");
        if (canRoot == null) throw invalid();
        Set<Action> allowed = EnumSet.noneOf(Action.class);
        for (Action action : Action.values()) {
            // camelCase keys of the can object, indexed by Action ordinal; "leave" feeds LEAVE
            // even though its wire name is "stand".
            String wire = new String[] {
                "offer", "cover", "pass", "offerCards", "reveal", "pointDraw", "pointStand",
                "pointResolve", "bankDraw", "bankStand", "bankKeep", "bankCollect", "leave"
            }[action.ordinal()];
            Object value = canRoot.opt(wire);
            // A missing or null flag means not allowed; any non-boolean value rejects the
            // snapshot.
            if (value != null && value != JSONObject.NULL && !(value instanceof Boolean)) throw invalid();
            if (Boolean.TRUE.equals(value)) allowed.add(action);
        }
        can = Collections.unmodifiableSet(allowed);
        // These flags are true only for a literal boolean true and are not type-checked.
        canJoin = Boolean.TRUE.equals(canRoot.opt("join"));
        canVoice = Boolean.TRUE.equals(canRoot.opt("voice"));
        canListen = Boolean.TRUE.equals(canRoot.opt("listen"));
        // With no limits object, both ranges are null, which blocks OFFER and COVER in allows().
        limits = new Limits(root.optJSONObject("limits"));
        coverAllPermitted = !canRoot.has("coverAll") || Boolean.TRUE.equals(canRoot.opt("coverAll"));
        bankCollectAndOffer = canRoot.has("bankCollectAndOffer")
            ? Boolean.TRUE.equals(canRoot.opt("bankCollectAndOffer")) : phase == Phase.FINISHED;

        JSONObject result = roundRoot == null ? null : roundRoot.optJSONObject("result");
        resultConfirmed = result != null && Boolean.TRUE.equals(result.opt("confirmed"));
        tied = result != null && "tie".equals(result.optString("outcome"));
        resultOutcome = result == null ? "" : result.optString("outcome");
        // Only a confirmed tie keeps a visibility deadline; otherwise the tie countdown reads 0.
        tieVisibleUntilAt = tied && resultConfirmed ? nullableInteger(result, "visibleUntilAt") : 0;
        Object prizeRoot = root.opt("bankPrize");
        if (prizeRoot != null && prizeRoot != JSONObject.NULL && !(prizeRoot instanceof JSONObject))
            throw invalid();
        bankPrize = prizeRoot instanceof JSONObject
            ? new BankPrize((JSONObject) prizeRoot, capacity) : null;
        // A pending prize is valid only after a confirmed bank win in FINISHED, held by the
        // round's bank seat.
        if (bankPrize != null && bankPrize.pending
            && (phase != Phase.FINISHED || !resultConfirmed
                || !"bank".equals(resultOutcome) || bankPrize.seat != bankSeat))
            throw invalid();
        resultReason = result == null ? "" : result.optString("reason");
        resultBankTotal = resultScore(result, "bankTotal");
        resultPointTotal = resultScore(result, "pointTotal");
        // The label checks outcome bank, then point, then tie. A result with another outcome still
        // gets a generic finished label.
        resultLabel = result == null ? "" : "bank".equals(result.optString("outcome")) ? "Gana la banca"
            : "point".equals(result.optString("outcome")) ? "Gana el Punto"
            : tied ? "Empate · se conservan las apuestas" : "Mano terminada";
        List<Prize> prizes = new ArrayList<>();
        // Each confirmed result must list net prizes with unique seats below capacity; the seats
        // need not be occupied.
        if (resultConfirmed) {
            JSONArray values = result.optJSONArray("netPrizes");
            if (values == null) throw invalid();
            Set<Integer> prizeSeats = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.optJSONObject(index);
                if (value == null) throw invalid();
                int prizeSeat = (int) integer(value, "seat", 0);
                Object amount = value.opt("amountUnits");
                // Amounts must be decimal strings, not numbers: up to 16 integer digits and an
                // optional fraction of up to 128 digits. "-12.5" passes, while "1e3" or 12.5 as a
                // number is rejected.
                if (prizeSeat >= capacity || !prizeSeats.add(prizeSeat) || !(amount instanceof String)
                    || !((String) amount).matches("-?[0-9]{1,16}(?:\\.[0-9]{1,128})?"))
                    throw invalid();
                BigDecimal units = new BigDecimal((String) amount);
                if (units.abs().compareTo(BigDecimal.valueOf(MAX_UNITS)) > 0) throw invalid();
                prizes.add(new Prize(prizeSeat, units));
            }
        }
        netPrizes = Collections.unmodifiableList(prizes);
        // A countdown needs at least two seated players and a countdown time.
        if (phase == Phase.COUNTDOWN && (players.stream().filter(Objects::nonNull).count() < 2
            || countdownAt <= 0)) throw invalid();
    }

    /**
     * With an explicit array, entries that are not integral numbers naming an occupied seat are
     * skipped rather than rejected, as are repeats. At most as many entries as there are seats are
     * read. Without the array, the order rotates from the active bank, skipping empty seats and
     * players leaving after the hand. For example, four occupied seats with bank 2 give 2, 3, 0,
     * 1.
     */
    private static List<Integer> bankOrder(JSONArray values, List<Player> seats, int activeBank) {
        List<Integer> order = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length() && index < seats.size(); index++) {
                Object value = values.opt(index);
                if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue())
                    continue;
                int seat = ((Number) value).intValue();
                if (seat < 0 || seat >= seats.size() || seats.get(seat) == null || order.contains(seat)) continue;
                order.add(seat);
            }
        } else {
            int start = Math.max(0, activeBank);
            for (int offset = 0; offset < seats.size(); offset++) {
                int seat = (start + offset) % seats.size();
                if (seats.get(seat) != null && !seats.get(seat).exitAfterHand) order.add(seat);
            }
        }
        return Collections.unmodifiableList(order);
    }

    /**
     * One-based position in bankOrder. It is 0 while the bank selection has not yet revealed the
     * bank, and 0 for seats outside the order, because indexOf returns -1.
     */
    int bankPosition(int seat, long serverTime) {
        return bankSelection != null && !bankSelection.bankVisible(serverTime)
            ? 0 : bankOrder.indexOf(seat) + 1;
    }

    int seatedCount() { return (int) players.stream().filter(Objects::nonNull).count(); }
    int connectedCount() {
        return (int) players.stream().filter(player -> player != null && player.connected).count();
    }

    /**
     * A carried offer takes precedence; otherwise a prize that is no longer pending counts, else
     * 0.
     */
    long retainedPotUnits() {
        if (carriedOfferUnits > 0) return carriedOfferUnits;
        return bankPrize != null && !bankPrize.pending ? bankPrize.grossUnits : 0;
    }

    /**
     * Every RuntimeException raised while parsing is replaced by the single invalid() exception.
     * This includes JSONException, ArithmeticException and NullPointerException.
     */
    static BaccaratSharedScene read(JSONObject root, String expectedUser, long fallbackServerNow) {
        try { return new BaccaratSharedScene(root, expectedUser, fallbackServerNow); }
        catch (RuntimeException e) { throw invalid(); }
    }

    /**
     * Only JSON numbers are accepted; numeric strings are rejected. Going through BigDecimal
     * accepts 2.0 as 2 but makes 2.5 fail longValueExact. The result must lie between minimum and
     * MAX_UNITS.
     */
    static long integer(JSONObject root, String key, long minimum) {
        Object value = root.opt(key);
        if (!(value instanceof Number)) throw invalid();
        try {
            long result = new BigDecimal(value.toString()).longValueExact();
            if (result < minimum || result > MAX_UNITS) throw invalid();
            return result;
        } catch (ArithmeticException e) { throw invalid(); }
    }

    /**
     * Requires a non-empty string no longer than maximum and without NUL characters.
     */
    private static String text(JSONObject root, String key, int maximum) {
        Object value = root.opt(key);
        if (!(value instanceof String) || ((String) value).isEmpty()
            || ((String) value).length() > maximum || ((String) value).indexOf('\0') >= 0) throw invalid();
        return (String) value;
    }

    private static boolean bool(JSONObject root, String key) {
        Object value = root.opt(key);
        if (!(value instanceof Boolean)) throw invalid();
        return (Boolean) value;
    }

    /**
     * Missing or null reads as 0; a present value must be non-negative.
     */
    private static long nullableInteger(JSONObject root, String key) {
        return !root.has(key) || root.isNull(key) ? 0 : integer(root, key, 0);
    }

    /**
     * Capacity must be between 2 and 12 seats.
     */
    static int capacity(JSONObject root) {
        long value = integer(root, "capacity", 2);
        if (value > 12) throw invalid();
        return (int) value;
    }

    /**
     * Defaults to capacity; an explicit limit must be between 2 and capacity.
     */
    static int seatLimit(JSONObject root, int capacity) {
        if (!root.has("seatLimit")) return capacity;
        long value = integer(root, "seatLimit", 2);
        if (value > capacity) throw invalid();
        return (int) value;
    }

    /**
     * Missing or null gives -1; otherwise the value must be between 0 and capacity − 1.
     */
    private static int seat(JSONObject root, String key, int capacity) {
        if (!root.has(key) || root.isNull(key)) return -1;
        long value = integer(root, key, 0);
        if (value >= capacity) throw invalid();
        return (int) value;
    }

    /**
     * Up to three entries. A JSON null entry becomes a hidden card with rank 0 and an empty suit.
     * The total is read only when a total key is given, cards exist and the value is present. Hand
     * then rejects a total that sits beside any hidden card.
     */
    private static Hand hand(JSONObject root, String cardsKey, String totalKey) {
        JSONArray values = root.optJSONArray(cardsKey);
        if (values == null || values.length() > 3) throw invalid();
        List<Card> cards = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            if (values.isNull(index)) { cards.add(new Card(0, "")); continue; }
            JSONObject value = values.optJSONObject(index);
            if (value == null) throw invalid();
            cards.add(new Card((int) integer(value, "rank", 1), text(value, "suit", 1)));
        }
        Integer total = totalKey == null || cards.isEmpty() || !root.has(totalKey)
            || root.isNull(totalKey) ? null : (int) integer(root, totalKey, 0);
        return new Hand(cards, total);
    }

    /**
     * Returns rather than throws, so callers write throw invalid(). Every rejection carries the
     * same message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid authorized Bacará projection");
    }
    /**
     * Null when absent or null; otherwise a baccarat total from 0 to 9.
     */
    private static Integer resultScore(JSONObject result, String key) {
        if (result == null || !result.has(key) || result.isNull(key)) return null;
        long value = integer(result, key, 0);
        if (value > 9) throw invalid();
        return (int) value;
    }

    /**
     * Each range is null when the limits object or its key is missing or null; a non-object value
     * is rejected.
     */
    static final class Limits {
        final Range bankOffer, cover;
        Limits(JSONObject root) {
            bankOffer = range(root, "bankOffer");
            cover = range(root, "cover");
        }
        private static Range range(JSONObject root, String key) {
            if (root == null || !root.has(key) || root.isNull(key)) return null;
            JSONObject value = root.optJSONObject(key);
            if (value == null) throw invalid();
            return new Range(value);
        }
    }

    static final class Range {
        final long min, max, suggested;
        /**
         * min must be at least 1. Both max and suggested must be at least min, and suggested may
         * not exceed max.
         */
        Range(JSONObject root) {
            min = integer(root, "min", 1);
            max = integer(root, "max", min);
            suggested = integer(root, "suggested", min);
            if (suggested > max) throw invalid();
        }
        boolean contains(long units) { return units >= min && units <= max; }
        /**
         * Quick amounts at 33, 50, 75 and 100 percent of max, computed by splitting max into
         * hundreds and remainder so that max × percent cannot overflow. Each amount is rounded
         * down and raised to min, and the TreeSet sorts and removes duplicates. For min 10 and max
         * 250 this gives 82, 125, 187, 250. For min 100 and max 120 it gives 100, 120.
         */
        long[] bankSuggestions() {
            TreeSet<Long> values = new TreeSet<>();
            for (int percent : new int[] {33, 50, 75, 100}) {
                long fraction = max / 100 * percent + (max % 100) * percent / 100;
                values.add(Math.max(min, fraction));
            }
            return values.stream().mapToLong(Long::longValue).toArray();
        }
    }

    /**
     * selection is the seat's face-up card proposal for cards-mode bank choice; avatar is -1 when
     * none was sent.
     */
    static final class Player {
        final String userId, occupancyId, name, displayCurrency;
        final boolean connected, exitAfterHand;
        final long reserveMs, coveredUnits;
        final Long balance;
        final int avatar;
        final Hand selection;
        Player(String user, String occupancy, String playerName, String displayCurrency,
               boolean connected, boolean exitAfterHand,
               long reserveMs, long coveredUnits, Long balance, int avatar, Hand selection) {
            userId = user;
            occupancyId = occupancy;
            name = playerName;
            this.displayCurrency = displayCurrency;
            this.connected = connected;
            this.exitAfterHand = exitAfterHand;
            this.reserveMs = reserveMs;
            this.coveredUnits = coveredUnits;
            this.balance = balance;
            this.avatar = avatar;
            this.selection = selection;
        }
    }

    static final class Part {
        final int seat;
        final long units;
        Part(int seat, long units) { this.seat = seat; this.units = units; }
    }

    /**
     * At most three cards. A total from 0 to 9 is allowed only with at least one card, all of them
     * face up.
     */
    static final class Hand {
        final List<Card> cards;
        final Integer total;
        Hand(List<Card> cards, Integer total) {
            if (cards.size() > 3 || total != null && (total < 0 || total > 9
                || cards.isEmpty() || cards.stream().anyMatch(card -> !card.visible()))) throw invalid();
            this.cards = Collections.unmodifiableList(cards);
            this.total = total;
        }
        static Hand empty() { return new Hand(new ArrayList<>(), null); }
        /**
         * Empty without a total. Otherwise it lists the card values and joins the total with "="
         * when their plain sum equals it, or "→" when it wraps. For K, 7, 5 it gives "0 + 7 + 5 →
         * 2".
         */
        String score() {
            if (total == null) return "";
            StringBuilder builder = new StringBuilder();
            int plainTotal = 0;
            for (Card card : cards) {
                if (builder.length() > 0) builder.append(" + ");
                int value = card.baccaratValue();
                builder.append(value);
                plainTotal += value;
            }
            return builder.append(plainTotal == total ? " = " : " → ").append(total).toString();
        }
    }

    static final class BankPrize {
        final int seat;
        final boolean pending;
        final long grossUnits, deadline;
        /**
         * The state must be pending or carried. grossUnits must be at least 1, and a pending prize
         * needs a positive decision deadline.
         */
        BankPrize(JSONObject root, int capacity) {
            seat = (int) integer(root, "seat", 0);
            String state = root.optString("state");
            if (seat >= capacity || !state.equals("pending") && !state.equals("carried")) throw invalid();
            pending = state.equals("pending");
            grossUnits = integer(root, "grossUnits", 1);
            deadline = nullableInteger(root, "decisionDeadlineAt");
            if (pending && deadline <= 0) throw invalid();
        }
    }

    static final class Prize {
        final int seat;
        final BigDecimal units;
        Prize(int seat, BigDecimal units) { this.seat = seat; this.units = units; }
    }

    static final class Card {
        final int rank;
        final String suit;

        /**
         * Rank 0 with an empty suit is a hidden card. Ranks 1 to 13 need a suit of C, D, H or S.
         */
        Card(int rank, String suit) {
            if (rank < 0 || rank > 13 || (rank == 0 ? !"".equals(suit)
                : suit == null || !suit.matches("C|D|H|S"))) throw invalid();
            this.rank = rank;
            this.suit = suit;
        }

        boolean visible() { return rank != 0; }
        /**
         * Ten and the face cards count 0; ace counts 1.
         */
        int baccaratValue() { return rank >= 10 ? 0 : rank; }

        String rankText() {
            if (rank == 1) return "A";
            if (rank == 11) return "J";
            if (rank == 12) return "Q";
            if (rank == 13) return "K";
            return Integer.toString(rank);
        }

        /**
         * Null for a hidden card; the rank is sent as text such as "A" or "10".
         */
        JSONObject face() {
            if (!visible()) return null;
            try { return new JSONObject().put("rank", rankText()).put("suit", suit); }
            catch (Exception e) { throw invalid(); }
        }
    }

    /**
     * Returns -1 once the seated count reaches seatLimit, even if seats below capacity are still
     * empty; otherwise it returns the lowest empty index.
     */
    int firstFreeSeat() {
        if (seatedCount() >= seatLimit) return -1;
        for (int index = 0; index < capacity; index++) if (players.get(index) == null) return index;
        return -1;
    }

    /**
     * Units the seat accepted, or 0 when it has no part.
     */
    long part(int seat) {
        for (Part part : parts) if (part.seat == seat) return part.units;
        return 0;
    }

    String role(int seat) { return roleAt(seat, serverNow); }
    /**
     * Roles stay blank while an unrevealed card selection runs in BANK_OFFER. The bank falls back
     * to the incumbent when the round names no bank.
     */
    String roleAt(int seat, long serverTime) {
        return phase == Phase.BANK_OFFER && bankSelection != null
            && !bankSelection.bankVisible(serverTime) ? ""
            : seat == (bankSeat >= 0 ? bankSeat : incumbentBankSeat) ? "Banca"
            : seat == pointSeat ? "Punto"
            : part(seat) > 0 ? "Aceptó"
            : "";
    }

    /**
     * Never negative, because the constructor rejects coveredUnits above offeredUnits.
     */
    long remainingOffer() { return offeredUnits - coveredUnits; }

    enum Step {
        BANK("Elegir banca"), PROPOSAL("Proponer apuesta"), ACCEPT("Aceptar apuesta"),
        CARDS("Jugar cartas"), RESULT("Resultado");
        final String title;
        Step(String title) { this.title = title; }
        /**
         * Numbers from 1, so PROPOSAL gives "2 · Proponer apuesta".
         */
        String heading() { return (ordinal() + 1) + " · " + title; }
    }

    /**
     * Card selection is drawn only before any deal of this round has started and while both hands
     * are empty.
     */
    boolean showsBankSelection() {
        return bankSelection != null
            && (phase == Phase.BANK_OFFER || phase == Phase.COVERAGE)
            && dealNumber == 0 && bankCards.cards.isEmpty() && pointCards.cards.isEmpty();
    }

    static String amountHelp(Action action, String minimum, String maximum) {
        return action == Action.COVER
            ? "Hasta " + maximum + ". Puedes aceptar una parte."
            : "Desde " + minimum + " hasta " + maximum;
    }

    /**
     * allows(COVER) already requires limits.cover to be non-null, so the short-circuit keeps
     * contains() from hitting a null range.
     */
    boolean allowsCoverAll() {
        return coverAllPermitted && allows(Action.COVER) && limits.cover.contains(remainingOffer());
    }

    /**
     * Twice the covered amount, counting both the bank's and the acceptors' stakes.
     */
    BigDecimal inPlayUnits() {
        return BigDecimal.valueOf(coveredUnits).multiply(BigDecimal.valueOf(2));
    }

    /**
     * Falls back to a generic name for -1, out-of-range or empty seats.
     */
    String playerName(int seat) {
        return seat < 0 || seat >= players.size() || players.get(seat) == null
            ? "Jugador" : players.get(seat).name;
    }

    /**
     * BANK_OFFER stays on the bank step until selectingBank() reports the selection finished and
     * the bank shown.
     */
    Step step(long fetchedAmidonMs, long nowAmidonMs) {
        return switch (phase) {
            case WAITING, COUNTDOWN -> Step.BANK;
            case BANK_OFFER -> selectingBank(fetchedAmidonMs, nowAmidonMs) ? Step.BANK : Step.PROPOSAL;
            case COVERAGE -> Step.ACCEPT;
            case FINISHED -> Step.RESULT;
            default -> Step.CARDS;
        };
    }

    /**
     * The Point seat is marked as first acceptor; the other parts are plain acceptances.
     */
    String acceptanceDetails() {
        StringBuilder details = new StringBuilder();
        if (bankSeat >= 0) details.append("Banca: ").append(playerName(bankSeat)).append('.');
        for (Part part : parts) {
            details.append('\n').append(playerName(part.seat))
                .append(part.seat == pointSeat ? " · Punto, primer aceptante" : " · Aceptó")
                .append(": ").append(ChipDisplay.amount(part.units));
        }
        if (parts.isEmpty()) details.append("\nTodavía nadie ha aceptado la propuesta.");
        return details.toString();
    }

    /**
     * A result counts as played only when it is confirmed, something was covered, and the outcome
     * is bank, point or tie. Reasons marking a missing offer or coverage are excluded.
     */
    boolean hasPlayedResult() {
        return resultConfirmed && coveredUnits > 0 && !resultOutcome.equals("cancelled")
            && !resultReason.matches("no-offer|uncovered|no-coverage")
            && resultOutcome.matches("bank|point|tie");
    }

    /**
     * Unplayed results split on coverage: none covered versus a cancelled hand.
     */
    String resultTitle() {
        if (!resultConfirmed) return "Confirmando el resultado…";
        if (!hasPlayedResult()) {
            return coveredUnits == 0 ? "No hubo apuesta aceptada" : "Mano cancelada";
        }
        return tied ? "Empate · volvemos a repartir"
            : "bank".equals(resultOutcome) ? "Gana " + playerName(bankSeat) + " · Banca"
            : "Gana el Punto · jugadores que aceptaron";
    }

    /**
     * Shown only while waiting, or after a confirmed finish. A pending bank prize replaces the
     * countdown.
     */
    String nextHandCaption(long fetchedBaccaratMs, long nowBaccaratMs) {
        if (phase != Phase.WAITING && !(phase == Phase.FINISHED && resultConfirmed)) return "";
        if (bankPrize != null && bankPrize.pending) return "Esperando decisión de Banca";
        String waiting = NextRoundCountdown.waitingForHand(seatedCount(), seatedCount(), 2);
        return NextRoundCountdown.text(
            false, nextHandAt, serverTime(fetchedBaccaratMs, nowBaccaratMs), waiting);
    }

    /**
     * Rounds up to whole seconds: 1500 ms left gives 2, and 0 gives 0.
     */
    long tieSeconds(long fetchedBaccaratMs, long nowBaccaratMs) {
        return (remaining(tieVisibleUntilAt, fetchedBaccaratMs, nowBaccaratMs) + 999) / 1000;
    }

    String tieCountdown(long fetchedBaccaratMs, long nowBaccaratMs) {
        long seconds = tieSeconds(fetchedBaccaratMs, nowBaccaratMs);
        return seconds > 0 ? "Volvemos a repartir en " + seconds + " s" : "Volvemos a repartir";
    }

    /**
     * Ties give no winner; otherwise either the bank seat or any seat with a part wins.
     */
    boolean winningSeat(int seat) {
        return hasPlayedResult() && !tied
            && ("bank".equals(resultOutcome) ? seat == bankSeat : part(seat) > 0);
    }

    /**
     * Detects that the Point stood. The same table, round and deal moved from POINT_CHOICE to
     * BANK_DRAW in a newer version, with no visible third point card.
     */
    boolean pointPassed(BaccaratSharedScene previous) {
        return previous != null && previous.id.equals(id) && previous.roundKey.equals(roundKey)
            && previous.dealNumber == dealNumber && previous.phase == Phase.POINT_CHOICE
            && phase == Phase.BANK_DRAW && pointThirdCard == null && version > previous.version;
    }

    String resultScores() {
        return hasPlayedResult() && resultBankTotal != null && resultPointTotal != null
            ? "Banca " + resultBankTotal + " · Punto " + resultPointTotal : "";
    }

    /**
     * A pending prize or a retained bank pot ends the text early, and so does a played tie.
     * Otherwise each net prize follows, as a refund when the hand was not played.
     */
    String resultDetail() {
        StringBuilder detail = new StringBuilder(resultTitle());
        String scores = resultScores();
        if (!scores.isEmpty()) detail.append('\n').append(scores);

        if (bankPrize != null && bankPrize.pending) {
            return detail.append("\nPor decidir · ")
                .append(ChipDisplay.amount(bankPrize.grossUnits)).toString();
        }
        if (bankPrize != null && "bank".equals(resultOutcome) && netPrizes.isEmpty()) {
            return detail.append("\nSe conserva para la próxima apuesta · ")
                .append(ChipDisplay.amount(bankPrize.grossUnits)).toString();
        }
        if (tied && hasPlayedResult()) {
            return detail.append("\nMismas apuestas. Volvemos a repartir; no se ha cobrado un premio nuevo.")
                .toString();
        }
        for (Prize prize : netPrizes) {
            detail.append("\n\n").append(playerName(prize.seat)).append(": ");
            if (!hasPlayedResult()) {
                detail.append("Devuelto ").append(ChipDisplay.amount(prize.units));
                continue;
            }
            // The gross line appears only for non-bank outcomes with a positive gross from
            // GrossFlightAmounts.
            BigDecimal gross = GrossFlightAmounts.baccarat(
                resultOutcome, bankSeat, prize.seat, coveredUnits, part(prize.seat));
            if (!"bank".equals(resultOutcome) && gross != null && gross.signum() > 0) {
                detail.append("premio bruto ").append(ChipDisplay.amount(gross))
                    .append(" · ");
            }
            detail.append("recibido neto ").append(ChipDisplay.amount(prize.units));
        }
        if (netPrizes.isEmpty() && !hasPlayedResult()) {
            detail.append("\nNo hay un premio cobrado en esta mano.");
        } else if (hasPlayedResult()) {
            detail.append("\n\nEl recibido neto es el crédito de esta mano e incluye la apuesta que recupera quien gana. No es sólo beneficio.");
        }
        return detail.toString();
    }

    /**
     * Time left is the deadline minus serverNow minus local time since the fetch, with backward
     * clocks counted as 0 and the result floored at 0. Deadline 30000, serverNow 20000, fetched
     * 5000 and now 8000 give 7000.
     */
    long remaining(long authoritativeDeadline, long fetchedAmidonMs, long nowAmidonMs) {
        return Math.max(0, authoritativeDeadline - serverNow
            - Math.max(0, nowAmidonMs - fetchedAmidonMs));
    }

    long serverTime(long fetchedAmidonMs, long nowAmidonMs) {
        return serverNow + Math.max(0, nowAmidonMs - fetchedAmidonMs);
    }

    /**
     * Still selecting while the selection is incomplete or the bank is not yet visible at the
     * estimated server time.
     */
    boolean selectingBank(long fetchedAmidonMs, long nowAmidonMs) {
        return phase == Phase.BANK_OFFER && bankSelection != null
            && (!bankSelection.completed
                || !bankSelection.bankVisible(serverTime(fetchedAmidonMs, nowAmidonMs)));
    }

    long normalMs(long fetchedAmidonMs, long nowAmidonMs) {
        return normalDeadlineAt == 0 ? 0 : remaining(normalDeadlineAt, fetchedAmidonMs, nowAmidonMs);
    }

    /**
     * Time beyond the normal deadline. 15000 ms left to deadlineAt with 5000 ms of normal time
     * gives 10000 ms of reserve.
     */
    long reserveMs(long fetchedAmidonMs, long nowAmidonMs) {
        return deadlineAt == 0 ? 0
            : Math.max(0, remaining(deadlineAt, fetchedAmidonMs, nowAmidonMs)
                - normalMs(fetchedAmidonMs, nowAmidonMs));
    }

    /**
     * A server flag is necessary but not sufficient: each action also needs its phase and the
     * user's seat.
     */
    boolean allows(Action action) {
        if (!can.contains(action)) return false;
        return switch (action) {
            // During card selection, an offer waits until the selection is completed.
            case OFFER -> phase == Phase.BANK_OFFER && yourSeat == bankSeat && limits.bankOffer != null
                && (bankSelection == null || bankSelection.completed);
            // Requires cover limits whose max does not exceed the remaining offer.
            case COVER -> phase == Phase.COVERAGE && yourSeat == turnSeat && limits.cover != null
                && limits.cover.max <= remainingOffer();
            case PASS -> phase == Phase.COVERAGE && yourSeat == turnSeat;
            case OFFER_CARDS, REVEAL -> phase == Phase.BANK_CHOICE && yourSeat == bankSeat;
            case POINT_DRAW, POINT_STAND, POINT_RESOLVE -> phase == Phase.POINT_CHOICE && yourSeat == pointSeat;
            case BANK_DRAW, BANK_STAND -> phase == Phase.BANK_DRAW && yourSeat == bankSeat;
            case BANK_KEEP -> phase == Phase.FINISHED && bankPrize != null
                && bankPrize.pending && yourSeat == bankPrize.seat;
            // A pending prize is collected in FINISHED; a carried prize is collected while waiting
            // or in BANK_OFFER.
            case BANK_COLLECT -> bankPrize != null && yourSeat == bankPrize.seat
                && (bankPrize.pending
                    ? phase == Phase.FINISHED : phase == Phase.WAITING || phase == Phase.BANK_OFFER);
            case LEAVE -> yourSeat >= 0;
        };
    }

    String status(long fetchedAmidonMs, long nowAmidonMs) {
        // allows(BANK_COLLECT) guarantees bankPrize is non-null here.
        if (allows(Action.BANK_COLLECT) && !bankPrize.pending) {
            String prize = ChipDisplay.amount(bankPrize.grossUnits);
            return phase == Phase.WAITING
                ? "Premio conservado · " + prize
                : "Tu premio conservado · " + prize + " · Puedes proponer una apuesta o recogerlo.";
        }
        return switch (phase) {
            case WAITING -> yourSeat < 0
                ? seatedCount() == 1 ? "Hay un jugador esperando. Siéntate para empezar." : "Siéntate para jugar."
                : seatedCount() == 1
                    ? "Estás solo en la mesa. Esperando otro jugador."
                    : "Estás sentado. Esperando que la mesa esté lista.";
            // The seconds are rounded up, so any positive remainder shows at least 1.
            case COUNTDOWN -> "Elección de banca en "
                + (remaining(countdownAt, fetchedAmidonMs, nowAmidonMs) + 999) / 1000
                + " s · primera J, Q o K";
            case BANK_OFFER -> {
                if (bankSelection != null && !bankSelection.bankVisible(serverTime(fetchedAmidonMs, nowAmidonMs))) {
                    // Names the player whose selection card is being revealed, when there is one.
                    int revealing = bankSelection.startedIndex(serverTime(fetchedAmidonMs, nowAmidonMs));
                    String name = revealing < 0 || players.get(bankSelection.events.get(revealing).seat) == null
                        ? "" : " · " + players.get(bankSelection.events.get(revealing).seat).name;
                    yield "Una carta por jugador" + name + ". La primera J, Q o K será la banca.";
                }
                if (bankSelection != null && !bankSelection.completed) {
                    yield "Banca elegida · confirmando el turno de oferta…";
                }
                if (bankSeat < 0) yield "Comprobando la banca";
                yield yourSeat == bankSeat
                    ? "Tú eres la Banca: propón una cantidad para jugar."
                    : playerName(bankSeat) + " (Banca) propone la apuesta. Después, los demás deciden si la aceptan.";
            }
            case COVERAGE -> {
                if (turnSeat < 0) yield "Confirmando lo aceptado";
                String text = yourSeat == turnSeat
                    ? "Te toca responder a la apuesta."
                    : "Decide " + playerName(turnSeat) + " cuánto acepta.";
                String prefix = carriedOfferUnits > 0
                    ? "Bote conservado para esta mano. " + text : text;
                yield prefix + (pointSeat < 0 ? " Falta elegir el Punto." : " " + playerName(pointSeat) + " es el Punto.");
            }
            case BANK_CHOICE -> (yourSeat == bankSeat ? "Tú decides por la Banca" : "Decide " + playerName(bankSeat) + " (Banca)")
                + ": puede brindar una carta al Punto o, con 8 o 9, virarse y resolver.";
            case POINT_CHOICE -> yourSeat != pointSeat
                ? "Decide " + playerName(pointSeat) + " (Punto)."
                : allows(Action.POINT_RESOLVE)
                    ? "Tú eres el Punto: con 8 o 9 puedes no pedir o resolver."
                    : "Tú eres el Punto: decide si quieres pedir otra carta.";
            // With no turn and three bank cards, the bank has just drawn; its own view shows the
            // new total.
            case BANK_DRAW -> turnSeat < 0 && bankCards.cards.size() == 3
                ? yourSeat == bankSeat
                    ? "Tu tercera carta · Tienes " + bankCards.total
                    : "Banca recibió una carta"
                : (yourSeat == bankSeat ? "Tú decides por la Banca" : "Decide " + playerName(bankSeat) + " (Banca)")
                    + ": pedir otra carta o no pedir más.";
            // A pending prize shows its own decision countdown; other seats see the title and a
            // note that the bank is deciding.
            case FINISHED -> bankPrize != null && bankPrize.pending
                ? yourSeat == bankPrize.seat
                    ? "Tu premio · " + ChipDisplay.amount(bankPrize.grossUnits) + " · "
                        + (remaining(bankPrize.deadline, fetchedAmidonMs, nowAmidonMs) + 999) / 1000
                        + " s para decidir"
                    : resultTitle() + " · La Banca decide sobre su premio."
                : tied && hasPlayedResult() ? "Empate: se mantienen las apuestas." : resultTitle();
            default -> "";
        };
    }

    /**
     * Empty seats get an empty hand. During card selection the reveal is taken at serverNow. Dealt
     * bank and Point hands take precedence over proposals, which show only in cards-mode
     * BANK_OFFER.
     */
    Hand handForSeat(int seat) {
        Player player = seat >= 0 && seat < capacity ? players.get(seat) : null;
        if (player == null) return Hand.empty();
        if (showsBankSelection()) {
            return bankSelection.hand(seat, bankSelection.landedIndex(serverNow));
        }
        if (seat == bankSeat && !bankCards.cards.isEmpty()) return bankCards;
        if (seat == pointSeat && !pointCards.cards.isEmpty()) return pointCards;
        return phase == Phase.BANK_OFFER && "cards".equals(bankSelectionMode) ? player.selection
            : Hand.empty();
    }

}
