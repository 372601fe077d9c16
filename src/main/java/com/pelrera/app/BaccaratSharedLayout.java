/*
 * Computes screen bounds for a shared baccarat table on top of a TableLayout, and picks the
 * captions shown for each phase. The constructor sizes the board union and a grid of twelve roster
 * panels in two columns beside the board. The per-seat card and caption methods resolve a seat
 * either to the table's seat geometry or to that seat's roster panel. Requested-card placements
 * are cached per table seat once computed. Placement maps active players to table seats, and
 * resultPanel fits the end-of-hand panel between obstacles on the felt.
 */
package com.pelrera.app;

import com.pelrera.app.TableLayout.Bounds;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the table geometry plus derived roster panels and per-seat caches, so one instance goes
 * with one TableLayout.
 */
final class BaccaratSharedLayout {
    /**
     * Twelve footer actions, in the order they are stored.
     */
    static final BaccaratSharedScene.Action[] FOOTER_ACTIONS = {
            BaccaratSharedScene.Action.PASS,
            BaccaratSharedScene.Action.COVER,
            BaccaratSharedScene.Action.OFFER,
            BaccaratSharedScene.Action.REVEAL,
            BaccaratSharedScene.Action.OFFER_CARDS,
            BaccaratSharedScene.Action.POINT_STAND,
            BaccaratSharedScene.Action.POINT_RESOLVE,
            BaccaratSharedScene.Action.POINT_DRAW,
            BaccaratSharedScene.Action.BANK_STAND,
            BaccaratSharedScene.Action.BANK_DRAW,
            BaccaratSharedScene.Action.BANK_KEEP,
            BaccaratSharedScene.Action.BANK_COLLECT
    };

    /**
     * Bounds both the roster size (two panels per managed seat) and the player count above which
     * Placement stops managing seats.
     */
    static final int MAX_MANAGED_SEATS = 6;

    final TableLayout table;
    /**
     * Even indexes are panels in the left column and odd indexes are panels in the right column;
     * index / 2 is the row, top to bottom.
     */
    private final Bounds[] roster = new Bounds[MAX_MANAGED_SEATS * 2];

    /**
     * Prefers the action area and uses the wager rail only when the table has no action area.
     */
    static Bounds wagerDock(TableLayout t) {
        return t.actionArea != null ? t.actionArea : t.wagerRail;
    }

    /** Position along a track with insets, scaled to 0..1000. */
    static int trackProgress(float position, int length, int startInset, int endInset) {
        // The divisor is clamped to at least 1, so insets that use up the whole length cannot
        // divide by zero. For example, position 60 on length 200 with insets 10 and 10 gives 50 *
        // 1000 / 180 = 278; positions before the start inset clamp to 0.
        return Math.max(0, Math.min(1000, Math.round((position - startInset) * 1000f
                / Math.max(1, length - startInset - endInset))));
    }

    /**
     * COVER is primary only while the hand is not yet covered; the five offer and draw/collect
     * actions are always primary.
     */
    static boolean primaryAction(BaccaratSharedScene.Action action, boolean covered) {
        switch (action) {
            case COVER:
                return !covered;
            case OFFER:
            case OFFER_CARDS:
            case POINT_DRAW:
            case BANK_DRAW:
            case BANK_COLLECT:
                return true;
            default:
                return false;
        }
    }

    /**
     * The finished-hand result takes precedence, then the local player's own turn, then the
     * scene's generic status. Only COVERAGE and the three point/bank choice phases get a turn
     * caption. The hand total is appended only when it is known.
     */
    static String phaseCaption(BaccaratSharedScene scene, long now, long deadline) {
        if (resultVisible(scene)) return resultCaption(scene, now, deadline);
        if (scene.yourSeat >= 0 && scene.yourSeat == scene.turnSeat) {
            if (scene.phase == BaccaratSharedScene.Phase.COVERAGE) {
                return "Tu turno \u00b7 Acepta o pasa";
            }
            if (scene.phase == BaccaratSharedScene.Phase.POINT_CHOICE
                    || scene.phase == BaccaratSharedScene.Phase.BANK_CHOICE
                    || scene.phase == BaccaratSharedScene.Phase.BANK_DRAW) {
                boolean point = scene.yourSeat == scene.pointSeat;
                Integer total = (point ? scene.pointCards : scene.bankCards).total;
                return "Tu turno de " + (point ? "Punto" : "Banca")
                        + (total == null ? "" : " \u00b7 Tienes " + total);
            }
        }
        return scene.status(now, deadline);
    }

    /**
     * A null scene is never visible; both hands must be complete so the caption never reports a
     * half-revealed result.
     */
    static boolean resultVisible(BaccaratSharedScene scene) {
        return scene != null && scene.phase == BaccaratSharedScene.Phase.FINISHED && scene.hasPlayedResult()
                && completeResultHand(scene.bankCards) && completeResultHand(scene.pointCards);
    }

    /** A hand counts as complete once it has a total and at least two face-up cards. */
    private static boolean completeResultHand(BaccaratSharedScene.Hand hand) {
        return hand.total != null && hand.cards.size() >= 2
                && hand.cards.stream().allMatch(BaccaratSharedScene.Card::visible);
    }

    /**
     * Any outcome other than a tie or the literal "bank" is reported as a point victory.
     */
    private static String resultCaption(BaccaratSharedScene scene, long now, long deadline) {
        String title;
        if (scene.tied) {
            title = "Mano terminada \u00b7 Empate";
        } else if ("bank".equals(scene.resultOutcome)) {
            title = "Victoria de Banca";
        } else {
            title = "Victoria de Punto";
        }
        String detail = scene.resultScores();
        // The bank winner still waiting on the prize sees the live status instead of the scores.
        if (!scene.tied && scene.bankPrize != null && scene.bankPrize.pending
                && scene.yourSeat == scene.bankPrize.seat) {
            detail = scene.status(now, deadline);
        }
        // With no detail line, the caption is the title alone, without a trailing newline.
        if (detail.isEmpty()) return title;
        return title + "\n" + detail;
    }

    final Bounds clarity;
    /**
     * Width of one roster column plus its two margins, which resultWidth removes on each side.
     */
    private final float rosterInset;

    /** Maps a seat, counted from the local seat, onto the twelve roster panels alternating between sides. */
    static int rosterSlot(int seat, int localSeat, int players) {
        // Negative local seats count from seat 0. Players must be positive or floorMod divides by
        // zero.
        int local = Math.floorMod(seat - Math.max(0, localSeat), players);
        // Spreads the players evenly over the twelve screen slots. For example, with 4 players
        // each local step advances 3 slots.
        int screenSlot = local * MAX_MANAGED_SEATS * 2 / players;
        // The first six screen slots climb the right column from the bottom (0 becomes 11, 1
        // becomes 9), and the rest descend the left column from the top (6 becomes 0, 7 becomes
        // 2). The local player therefore always lands bottom right.
        return screenSlot < MAX_MANAGED_SEATS ? 11 - screenSlot * 2 : (screenSlot - MAX_MANAGED_SEATS) * 2;
    }

    Bounds roster(int seat, int localSeat, int players) {
        return roster[rosterSlot(seat, localSeat, players)];
    }

    /**
     * A non-negative last argument is passed to table.playerLabel; a negative one falls back to
     * the roster panel.
     */
    Bounds playerAnchor(int seat, int localSeat, int players, int tablePlayerCount) {
        return tablePlayerCount >= 0 ? table.playerLabel(tablePlayerCount)
                : roster(seat, localSeat, players);
    }

    Bounds handCard(int tableSeatIndex, int cardIndex, int cardCount, boolean centered) {
        Bounds[] base = table.seats[tableSeatIndex].cards;
        // The uncentered form reuses the seat's fixed slots, shifted by half the unused slots
        // times the slot pitch. With four slots 50 apart and two cards, the shift is 50, so the
        // pair sits in the middle. It needs at least two slots to read the pitch.
        if (!centered) {
            Bounds b = base[cardIndex];
            float shift = (base.length - cardCount) * (base[1].left - base[0].left) / 2f;
            return new Bounds(b.left + shift, b.top, b.right + shift, b.bottom);
        }
        Bounds first = base[0], last = base[base.length - 1];
        float gap = table.unit * 3f;
        // The centered form shrinks the card width until count cards plus gaps fit between the
        // first slot's left and the last slot's right, never growing past one slot's width.
        float w = Math.min(first.width(), (last.right - first.left - gap * (cardCount - 1)) / cardCount);
        float h = first.height() * w / first.width();
        // The height keeps the slot's aspect ratio and the bottoms stay aligned with the first
        // slot. The row is centered on the slot span, then stepped by width plus gap per index.
        float left = (first.left + last.right - (cardCount * w + gap * (cardCount - 1))) / 2f
                + cardIndex * (w + gap);
        return new Bounds(left, first.bottom - h, left + w, first.bottom);
    }

    private final Bounds[] requestedPublic = new Bounds[MAX_MANAGED_SEATS];
    private final Bounds[] requestedPointOwn = new Bounds[MAX_MANAGED_SEATS];
    private final Bounds[] requestedBankOwn = new Bounds[MAX_MANAGED_SEATS];

    /** Tries the larger scale first; falls back to the last candidate when every scale collides. */
    Bounds requestedPointCard(int tableSeat) {
        // Served from the per-seat cache after the first computation.
        if (requestedPointOwn[tableSeat] != null) return requestedPointOwn[tableSeat];
        Bounds c1 = handCard(tableSeat, 0, 2, true);
        Bounds c2 = handCard(tableSeat, 1, 2, true);
        Bounds hand = new Bounds(c1.left, c1.top, c2.right, c2.bottom);
        List<Bounds> obstacles = table.playerDetailsObstacles();
        Bounds candidate = null;
        // If neither scale clears every obstacle, the loop leaves the 1.0 candidate in place and
        // that one is cached.
        for (float scale : new float[] {1.18f, 1.0f}) {
            float context = c1.width() * scale;
            float contextHeight = c1.height() * scale;
            candidate = table.requestedInFront(tableSeat, hand, obstacles, context, contextHeight);
            boolean clear = true;
            for (Bounds obstacle : obstacles) if (candidate.overlaps(obstacle)) { clear = false; break; }
            if (clear) break;
        }
        requestedPointOwn[tableSeat] = candidate;
        return candidate;
    }

    /**
     * Places the bank card right of the hand, then via a card strip search, and
     * finally falls back to the point card position.
     */
    Bounds requestedBankCard(int tableSeat) {
        if (requestedBankOwn[tableSeat] != null) return requestedBankOwn[tableSeat];
        Bounds c1 = handCard(tableSeat, 0, 2, true);
        Bounds c2 = handCard(tableSeat, 1, 2, true);
        // The wager rail and tools are removed from the obstacles, so they do not block the bank
        // card. The two hand cards are added so the bank card never covers the player's own hand.
        List<Bounds> obstacles = table.playerDetailsObstacles(false);
        obstacles.remove(table.wagerRail);
        obstacles.remove(table.wagerTools);
        obstacles.add(c1);
        obstacles.add(c2);
        // The first pass tries three shrinking sizes flush right of the hand, three units away and
        // bottom-aligned with it. A candidate is accepted only if it stays inside the table's
        // width, stays below its top edge, and hits nothing.
        float left = c2.right + table.unit * 3f;
        for (float scale : new float[] {1.22f, 1.12f, 1.0f}) {
            float width = c1.width() * scale;
            float height = c1.height() * scale;
            Bounds candidate = new Bounds(left, c1.bottom - height, left + width, c1.bottom);
            if (candidate.right <= table.width && candidate.top >= 0f
                    && obstacles.stream().noneMatch(candidate::overlaps)) {
                requestedBankOwn[tableSeat] = candidate;
                return candidate;
            }
        }
        // The second pass hands the same sizes, rounded to whole pixels, to the strip search, and
        // keeps a result only if it is still free of obstacles.
        for (float scale : new float[] {1.22f, 1.12f, 1.0f}) {
            int width = Math.round(c1.width() * scale);
            int height = Math.round(c1.height() * scale);
            Bounds candidate = TableLayout.placeCardStrip(Math.round(left),
                    Math.round(c1.bottom - height), width, height, (int) table.width, (int) table.height,
                    Math.max(2, Math.round(table.unit * 3f)), obstacles);
            if (obstacles.stream().noneMatch(candidate::overlaps)) {
                requestedBankOwn[tableSeat] = candidate;
                return candidate;
            }
        }
        // As a last resort the bank card shares the point card's position, and that result is
        // cached too.
        requestedBankOwn[tableSeat] = requestedPointCard(tableSeat);
        return requestedBankOwn[tableSeat];
    }

    Bounds requestedCard(int playerIndex, int localSeat, int players, int tableSeat,
                         boolean own) {
        if (tableSeat < 0) {
            // Players without a table seat get the card beside their rail pair, kept on screen.
            Bounds r0 = railCard(playerIndex, localSeat, players, 0, 2);
            Bounds r1 = railCard(playerIndex, localSeat, players, 1, 2);
            Bounds roster = roster(playerIndex, localSeat, players);
            boolean onLeft = roster.centerX() < table.width / 2f;
            // Panels on the left put the card right of the second rail card, while panels on the
            // right put it left of the first. The clamp keeps it fully within the table width.
            float left = onLeft ? r1.right + table.unit * 2f : r0.left - r0.width() - table.unit * 2f;
            left = Math.max(0f, Math.min(table.width - r0.width(), left));
            return new Bounds(left, r0.top, left + r0.width(), r0.bottom);
        }
        if (own) {
            Bounds c1 = handCard(tableSeat, 0, 2, true);
            Bounds c2 = handCard(tableSeat, 1, 2, true);
            Bounds hand = new Bounds(c1.left, c1.top, c2.right, c2.bottom);
            // The player's own requested card goes under the hand and clear of that seat's player
            // label.
            return table.requestedUnder(hand, table.playerLabel(tableSeat));
        }
        if (requestedPublic[tableSeat] == null) {
            Bounds standing = handCard(tableSeat, 0, 2, false);
            // Public cards are at least 25 units wide, or 92% of the standing card width if
            // larger, with a 1.43 height ratio. The result is cached per table seat.
            float small = Math.max(this.table.unit * 25f, standing.width() * .92f);
            requestedPublic[tableSeat] = table.requestedInFront(tableSeat, standing,
                    table.playerDetailsObstacles(), small, small * 1.43f);
        }
        return requestedPublic[tableSeat];
    }

    /**
     * Seated players reuse their second card slot. Others get a card inside their roster panel, on
     * the edge facing the board.
     */
    Bounds selectionCard(int playerIndex, int localSeat, int players, int tableSeat) {
        if (tableSeat >= 0) return table.seats[tableSeat].cards[1];
        Bounds seat = roster(playerIndex, localSeat, players);
        float pad = table.unit * 4f;
        boolean onLeft = seat.centerX() < table.width / 2f;
        float h = seat.height() - pad;
        // The height is capped at 46% of the panel width so the 0.70-ratio card still fits beside
        // the panel content.
        h = Math.min(h, seat.width() * .46f);
        float w = h * .70f;
        float top = seat.centerY() - h / 2f;
        float left = onLeft ? seat.right - pad - w : seat.left + pad;
        return new Bounds(left, top, left + w, top + h);
    }

    /**
     * Rail cards sit outside the roster panel toward the board and overlap at 66% of a card's
     * width.
     */
    Bounds railCard(int playerIndex, int localSeat, int players, int label, int slots) {
        Bounds seat = roster(playerIndex, localSeat, players);
        float margin = table.unit * 2f, h = seat.height() * .82f, w = h * .70f, step = w * .66f;
        boolean onLeft = seat.centerX() < table.width / 2f;
        float top = seat.centerY() - h / 2f;
        // On the left, label 0 is nearest the panel; on the right, the last label is nearest. With
        // two slots on the right, label 1 starts a margin left of the panel and label 0 starts one
        // step further left.
        float left = onLeft ? seat.right + margin + label * step
                     : seat.left - margin - w - (slots - 1 - label) * step;
        return new Bounds(left, top, left + w, top + h);
    }

    BaccaratSharedLayout(TableLayout table) {
        this.table = table;
        // Starts from the first board rectangle, so the board must be non-empty.
        float left = table.board[0].left, top = table.board[0].top,
              right = table.board[0].right, bottom = table.board[0].bottom;
        for (Bounds b : table.board) {
            left = Math.min(left, b.left); top = Math.min(top, b.top);
            right = Math.max(right, b.right); bottom = Math.max(bottom, b.bottom);
        }
        clarity = new Bounds(left, top, right, bottom);
        float margin = 5f * table.unit;
        // The narrower free side sets the column width, capped at 101 units, so both columns
        // mirror each other.
        float freeWidth = Math.min(left, table.width - right);
        // Roster columns use the free space beside the board on both sides.
        float columnWidth = Math.min(101f * table.unit, freeWidth - margin * 2f);
        float rosterArea = margin * 2f + columnWidth;
        rosterInset = rosterArea;
        // Six rows share the table height minus 9% at the top and bottom. A table from 0 to 1000
        // gives a start of 90 and a pitch of 136.67.
        float startY = table.table.top + table.table.height() * .09f;
        float pitch = (table.table.bottom - table.table.height() * .09f - startY) / 6f;
        // Panels are at most 34 units tall and leave a 3-unit gap within each row. The height
        // never goes negative when rows are cramped.
        float height = Math.min(34f * table.unit, Math.max(0f, pitch - table.unit * 3f));
        for (int index = 0; index < roster.length; index++) {
            float panelLeft = index % 2 == 0 ? margin : table.width - margin - columnWidth;
            // Each panel is centered vertically in its row.
            float panelTop = startY + (index / 2 + .5f) * pitch - height / 2f;
            roster[index] = new Bounds(panelLeft, panelTop, panelLeft + columnWidth,
                    panelTop + height);
        }
    }

    /**
     * Keeps the last local seat and a StableRing between resolve calls. clear resets both.
     */
    static final class Placement {
        private int localSeat = -1;
        private final NearbySeatPresentation.StableRing managedRing =
                new NearbySeatPresentation.StableRing();

        int[] resolve(String identityKey, int localSeat, boolean[] active) {
            int players = active.length;
            // With more than six players nobody is seated except the local player, who gets table
            // seat 0. Everyone else stays -1 and uses roster panels.
            if (players > MAX_MANAGED_SEATS) {
                this.localSeat = localSeat;
                int[] tableSeats = new int[players];
                Arrays.fill(tableSeats, -1);
                if (localSeat >= 0 && localSeat < players) tableSeats[localSeat] = 0;
                return tableSeats;
            }

            int opposite = players / 2;
            long[] desired = new long[players];
            int best = -1;
            int occupied = 0;
            for (int s = 0; s < players; s++) {
                // Inactive seats get the lowest priority (Long.MAX_VALUE), and active seats rank
                // by their seat index.
                desired[s] = active[s] ? s + 1L : Long.MAX_VALUE;
                if (active[s]) {
                    if (best == -1) best = s;
                    occupied++;
                }
            }
            // With more than two players, prefer a seat whose opposite seat is also occupied.
            if (occupied > 2) {
                for (int s = 0; s < players; s++) {
                    if (active[s] && active[(s + opposite) % players]) { best = s; break; }
                }
            }
            // The chosen seat gets priority 0 and its opposite seat gets 1 when occupied. For four
            // active players, seat 0 and seat 2 form the pair, giving desired values 0, 2, 1, 4.
            if (best >= 0) {
                desired[best] = 0;
                int twin = (best + opposite) % players;
                if (active[twin]) desired[twin] = 1;
            }
            this.localSeat = localSeat;
            int[] baseline = NearbySeatPresentation.baseline(players, MAX_MANAGED_SEATS, opposite);
            // The ring receives the baseline from NearbySeatPresentation together with these
            // priorities, keyed by identity.
            return managedRing.resolve(identityKey, baseline, desired, 3, 1, this.localSeat);
        }

        /**
         * Returns the local seat from the last resolve call, or -1 before any call and after
         * clear.
         */
        int railViewer() {
            return localSeat;
        }

        void clear() {
            localSeat = -1;
            managedRing.clear();
        }
    }

    /** Wide when past the compact limit and at least 480 density-independent units across. */
    static boolean wideViewport(float width, float compactLimit, float density) {
        // For example, a width of 1200 at density 2 is 600 units across, which qualifies if it
        // also exceeds the compact limit.
        return width > compactLimit && width / density >= 480f;
    }

    /**
     * Never narrower than the board, even when the roster columns leave less room.
     */
    float resultWidth() {
        return Math.max(clarity.width(), table.width - rosterInset * 2f);
    }

    /**
     * Pads the anchor by two units on every side.
     */
    Bounds resultPlayerPlate(int playerIndex, int localSeat, int players, int tableSeat) {
        Bounds a = playerAnchor(playerIndex, localSeat, players, tableSeat);
        float pad = 2f * table.unit;
        return new Bounds(a.left - pad, a.top - pad, a.right + pad, a.bottom + pad);
    }

    /** The result caption for a seat, or null when it would fall below the screen. */
    Bounds resultPlayerCaption(int tableSeat) {
        Bounds caption = table.resultCaption(tableSeat);
        return caption.bottom <= table.height ? caption : null;
    }

    /**
     * Accepts only 8, 9 and 10, throwing for any other value.
     */
    static float[][] pipCenters(int value) {
        if (value < 8 || value > 10) throw new IllegalArgumentException("Only extra 52-card ranks");
        return CardPips.centers(Integer.toString(value));
    }

    /**
     * Header height and padding shrink when the seat budget is tight. Rows start below the header
     * and are spaced by row height plus four units.
     */
    static final class ResultPanel {
        final Bounds box;
        final float unit, rowHeight, cardWidth, padding, header;
        ResultPanel(float left, float top, float width, float height, float unit,
                float rowHeight, float cardWidth, boolean tightSeatBudget) {
            this.box = new Bounds(left, top, left + width, top + height);
            this.unit = unit; this.rowHeight = rowHeight; this.cardWidth = cardWidth;
            padding = (tightSeatBudget ? 5 : 7) * unit;
            header = (tightSeatBudget ? 17 : 21) * unit;
        }
        Bounds row(int index) {
            float top = box.top + header + index * (rowHeight + unit * 4f);
            return new Bounds(box.left + padding, top, box.right - padding, top + rowHeight);
        }
        Bounds card(int row, int index, int count) {
            Bounds r = row(row);
            float gap = unit * 3f, h = cardWidth * 1.43f;
            // Cards are right-aligned, ending 24 units before the row's right edge, and are
            // vertically centered with a 1.43 height ratio.
            float left = r.right - 24f * unit - count * cardWidth
                    - (count - 1) * gap + index * (cardWidth + gap);
            float top = r.centerY() - h / 2f;
            return new Bounds(left, top, left + cardWidth, top + h);
        }
    }

    ResultPanel resultPanel(float density, boolean showAction, boolean individualRoster,
            List<Bounds> cardObstacles, List<Bounds> annuityObstacles) {
        // Shrinks the panel in up to five steps until a free vertical slot on the felt is found.
        Bounds felt = table.table;
        // Screens 360 units wide or less get the tight sizing for cards, rows and header.
        float scale = table.width / density;
        boolean tightSeatBudget = scale <= 360f;
        float panelWidth = Math.min(table.width * .78f, 306f * density);
        if (individualRoster) panelWidth = Math.min(panelWidth, resultWidth());
        List<Bounds> obstacles = new ArrayList<>(cardObstacles);
        obstacles.addAll(annuityObstacles);

        ResultPanel fitted = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            // Scales are 1, 0.915, 0.83, 0.745 and 0.66. The first scale that finds a free slot is
            // returned at once.
            float shrink = 1f - attempt * .085f;
            float trialScale = density * shrink;
            float trialWidth = panelWidth * shrink;
            // For example, a width of 800 at density 2 gives a card of min(34, 32) * 2 = 64, and
            // the row is max(88, 64 * 1.43 + 12) = 103.52. Without the action, the height is 64 +
            // 207.04 = 271.04.
            float trialCard = (tightSeatBudget ? 24f : Math.min(34f, table.width / density * .08f))
                    * trialScale;
            float trialRow = Math.max((tightSeatBudget ? 39 : 44) * trialScale,
                    trialCard * 1.43f + 6f * trialScale);
            float trialHeight = (tightSeatBudget ? 25 : 32) * trialScale + trialRow * 2f
                    + (showAction ? 15f * trialScale : 0f);
            float left = felt.centerX() - trialWidth / 2f;
            float externalTop = felt.top + felt.height() * .43f - trialHeight / 2f;
            float internalTop = felt.top + 4f * trialScale;
            float internalBottom = Math.max(internalTop, felt.bottom - trialHeight - 4f * trialScale);

            float top = resultPanelTop(left, trialWidth, trialHeight, externalTop,
                    internalTop, internalBottom, trialScale, obstacles);
            // When annuity markers block every position, they are dropped and only the cards must
            // be avoided.
            if (!Float.isFinite(top) && !annuityObstacles.isEmpty()) {
                top = resultPanelTop(left, trialWidth, trialHeight, externalTop, internalTop,
                        internalBottom, trialScale, cardObstacles);
            }
            if (Float.isFinite(top)) {
                return new ResultPanel(left, top, trialWidth, trialHeight, trialScale,
                        trialRow, trialCard, tightSeatBudget);
            }
            // If no attempt fits, the smallest panel is kept, with the preferred top clamped into
            // the internal range.
            fitted = new ResultPanel(left, Math.max(internalTop, Math.min(externalTop, internalBottom)),
                    trialWidth, trialHeight, trialScale, trialRow, trialCard, tightSeatBudget);
        }
        return fitted;
    }

    /**
     * Returns NaN when no candidate top is in range and clear; callers test for this with
     * isFinite.
     */
    private static float resultPanelTop(float left, float width, float height, float preferred,
            float minimum, float maximum, float density, List<Bounds> obstacles) {
        List<Float> candidates = new ArrayList<>();
        // The preferred top, clamped into range, is always a candidate.
        candidates.add(Math.max(minimum, Math.min(preferred, maximum)));
        float gap = Math.max(2f, 5f * density);
        for (Bounds obstacle : obstacles) {
            // Only obstacles overlapping the panel horizontally add candidates, one just above and
            // one just below each obstacle.
            if (obstacle.right <= left || obstacle.left >= left + width) continue;
            candidates.add(obstacle.top - height - gap);
            candidates.add(obstacle.bottom + gap);
        }
        float best = Float.NaN, bestDistance = Float.POSITIVE_INFINITY;
        for (float candidate : candidates) {
            if (candidate < minimum || candidate > maximum) continue;
            // The tested box extends four scaled units below the panel, so a fit also leaves a
            // bottom margin.
            Bounds box = new Bounds(left, candidate, left + width, candidate + height + 4f * density);
            if (obstacles.stream().anyMatch(box::overlaps)) continue;
            float distance = candidate - preferred;
            // Picks the candidate nearest the preferred top. On equal distance the earlier
            // candidate wins.
            if (Math.abs(distance) < bestDistance) { best = candidate; bestDistance = Math.abs(distance); }
        }
        return best;
    }

}
