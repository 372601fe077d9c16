/*
 * Builds replayable, time-keyed animation plans for a full domino set of 28 or 55 tiles and the
 * hands that move them. One builder gathers tiles off the table, turns them over and washes them
 * in the center; the other mixes tiles and deals them to seat racks. A Plan holds one TileTrack
 * per tile id and a list of HandTracks. The builders append timed segments and marks phase by
 * phase, and each helper returns its finishing time so the next phase starts from it. Plan.sample
 * then clamps a time and interpolates every track into one Frame of tile poses and visible hands.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Builds time-indexed animation tracks for domino tiles and the hands that move them.
 */
final class DominoTileFlow {
    /**
     * Tile ids must stay below this. HandTrack sizes its per-tile side table with it, so ids from
     * a 28-tile set index it as well.
     */
    static final int COUNT = 55;
    /**
     * Face value for a face-down tile. The same value marks an unowned tile in owner arrays and
     * "no tile" in hand marks.
     */
    static final int BACK = -1;

    /**
     * Seats 0 and 2 compare x positions and seats 1 and 3 compare y; seats 2 and 3 invert the left
     * sense, as in leftOfSeat.
     */
    private static final int SEATS = 4;
    /**
     * deal rejects any active seat that owns more tiles than this.
     */
    private static final int RACK_SIZE = 10;

    private static final int DEAL_TRAVEL_MS = 163;
    /**
     * Delay from the start of dealTile to the grip on the source tile.
     */
    private static final int DEAL_REACH_MS = 92;
    /**
     * Length of the in-place flip segment that turnOver adds.
     */
    private static final int FLIP_MS = 45;
    /**
     * Time from the last touch of a sweep packet to its landing; routed packets add 119 ms to it.
     */
    private static final int SWEEP_TRAVEL_MS = 156;
    /**
     * Spacing between the hand's touches on successive tiles of one packet.
     */
    private static final int SWEEP_TOUCH_MS = 23;
    /**
     * Largest number of tiles carried in one sweep packet.
     */
    private static final int SWEEP_PACKET = 4;

    /** Immutable painted size and screen pose of one token. */
    static final class Pose {
        final int id;
        final float x, y, width, height, angle;
        final int face;
        final boolean moving;

        Pose(int id, float x, float y, float width, float height, float angle, int face) {
            this(id, x, y, width, height, angle, face, false);
        }

        /**
         * Rejects ids outside 0..COUNT-1, faces outside BACK..99, non-finite values and
         * non-positive sizes. The moving flag is set only through this private constructor, which
         * Segment.at uses, so only interpolated in-flight poses report moving.
         */
        private Pose(int id, float x, float y, float width, float height, float angle, int face,
                boolean moving) {
            if (id < 0 || id >= COUNT || face < BACK || face > 99 || !finite(x) || !finite(y)
                    || !finite(width) || !finite(height) || width <= 0f || height <= 0f || !finite(angle)) {
                throw new IllegalArgumentException("Invalid domino pose");
            }
            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.angle = angle;
            this.face = face;
            this.moving = moving;
        }

        /**
         * Face-down copy of this pose; returns this same instance when it is already face down.
         */
        Pose back() {
            return withFace(BACK);
        }

        /**
         * Copies through the public constructor, so a changed copy has moving cleared.
         */
        private Pose withFace(int face) {
            return this.face == face
                    ? this
                    : new Pose(id, x, y, width, height, angle, face);
        }
    }

    static final class Rect {
        final float left, top, right, bottom;

        /**
         * Requires positive width and height; for example Rect(0, 0, 100, 50) has width 100,
         * height 50 and center (50, 25).
         */
        Rect(float left, float top, float right, float bottom) {
            if (!finite(left) || !finite(top) || !finite(right) || !finite(bottom) || right <= left || bottom <= top) {
                throw new IllegalArgumentException("Empty domino surface");
            }
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        float width() { return right - left; }
        float height() { return bottom - top; }
        float centerX() { return (left + right) / 2f; }
        float centerY() { return (top + bottom) / 2f; }
    }

    /**
     * One sampled hand: grip and alpha are interpolated between marks, and leftHand comes from the
     * track's fixed side or from the side of the held tile.
     */
    static final class Hand {
        final int seat, tileId;
        final float x, y, angle, grip, alpha;
        final boolean leftHand;

        private Hand(int seat, int tileId, float x, float y, float angle, float grip,
                float alpha, boolean leftHand) {
            this.seat = seat;
            this.tileId = tileId;
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.grip = grip;
            this.alpha = alpha;
            this.leftHand = leftHand;
        }
    }

    static final class Frame {
        /**
         * Indexed by tile id, one pose per tile.
         */
        final Pose[] tiles;
        /**
         * Holds only hands that are visible and tied to a tile.
         */
        final Hand[] hands;

        private Frame(Pose[] tiles, Hand[] hands) {
            this.tiles = tiles;
            this.hands = hands;
        }
    }

    /**
     * A complete sequence of hand and tile motion that can be sampled at any time.
     */
    static final class Plan {
        /**
         * One track per tile id, each starting at that tile's pose from the constructor argument.
         */
        private final TileTrack[] tiles;
        /**
         * Hands are appended in the order the builders create them, and sample reports them in
         * that order.
         */
        private final List<HandTrack> hands = new ArrayList<>(4);
        /**
         * Zero until collect or deal stores the latest finishing time.
         */
        private long duration;

        private Plan(Pose[] poses) {
            // Rejects any set that is not 28 or 55 poses indexed by id before a track is built.
            validateSet(poses);
            tiles = new TileTrack[poses.length];
            for (int i = 0; i < poses.length; i++) tiles[i] = new TileTrack(poses[i]);
        }

        long durationMs() { return duration; }

        /**
         * Zero when nothing moves; otherwise the full duration, capped when the
         * animation is skipped.
         */
        long displayDurationMs(boolean appearanceAnimationSkipped, boolean layoutStable,
                boolean revealsAnimationMoves) {
            if (!revealsAnimationMoves) return 0L;
            // With a 2,400 ms plan that was skipped, a stable layout shows 850 ms and an unstable
            // one 1,000 ms; a 600 ms plan stays at 600.
            if (appearanceAnimationSkipped) return Math.min(duration, layoutStable ? 850L : 1_000L);
            return duration;
        }

        Frame sample(long time) {
            // Times below zero give the starting poses, and times past the duration give the final
            // poses.
            long clamped = Math.max(0L, Math.min(time, duration));
            Pose[] poseFrame = new Pose[tiles.length];
            for (int i = 0; i < tiles.length; i++) poseFrame[i] = tiles[i].at(clamped);
            List<Hand> handFrame = new ArrayList<>(hands.size());
            for (HandTrack hand : hands) {
                Hand sampled = hand.at(clamped);
                // Hands with zero alpha or no tile, such as a hand resting at its seat origin, are
                // left out of the frame.
                if (sampled.alpha > 0f && sampled.tileId >= 0) handFrame.add(sampled);
            }
            return new Frame(poseFrame, handFrame.toArray(new Hand[0]));
        }
    }

    /**
     * Lays a face-down stock in two edge columns, the first half of the indices on the left. With
     * total 55, leftCount is 28, so index 30 becomes right-side index 2: row 0, column 2, placed
     * 0.93 tile widths in from the right edge and tilted +5 degrees (left-side tiles tilt the
     * opposite way). Each row holds seven tiles, and column % 4 staggers x.
     */
    static Pose stock(int id, int index, int total, Rect table) {
        if (index < 0 || index >= total || total > COUNT) {
            throw new IllegalArgumentException("Invalid stock index");
        }
        int leftCount = (total + 1) / 2;
        boolean primary = index < leftCount;
        if (!primary) index -= leftCount;
        int row = index / 7;
        int column = index % 7;
        float width = Math.min(table.width() * 0.045f, table.height() * 0.039f);
        float height = width * 1.82f;
        float x = primary
                ? table.left + width * (0.78f + column % 4 * 0.075f)
                : table.right - width * (0.78f + column % 4 * 0.075f);
        float y = table.top + table.height() * 0.025f + height * (row * 0.76f + 0.5f + column * 0.085f);
        return new Pose(id, x, y, width, height, primary ? -(column + 3) : (column + 3), BACK);
    }

    /**
     * Build the collection and reshuffle track for a single dealer.
     *
     * @param start the current tile layout
     * @param reserve ids below this value are swept before the others on each side
     * @param dealer seat of the collecting hand
     * @param dealerX horizontal hand origin
     * @param dealerY vertical hand origin
     * @param table the whole surface
     * @param center the area the tiles are gathered into
     * @param finalFaces faces to reveal before collection, or null
     * @param reshuffleSeed seed for the wash jitter
     */
    static Plan collect(Pose[] start, int reserve, int dealer, float dealerX,
            float dealerY, Rect table, Rect center, int[] finalFaces, long reshuffleSeed) {
        // Only the dealer's entries are filled in; with owners null the other seat slots are never
        // read.
        float[] xs = new float[SEATS];
        float[] ys = new float[SEATS];
        xs[dealer] = dealerX;
        ys[dealer] = dealerY;
        return collect(start, reserve, dealer, null, new int[]{dealer}, xs, ys,
                table, center, finalFaces, reshuffleSeed);
    }

    static Plan collect(Pose[] start, int reserve, int dealer, int[] owners,
            int[] activeSeats, float[] seatX, float[] seatY, Rect table, Rect center,
            int[] finalFaces, long reshuffleSeed) {
        // Building the plan first validates the size and indexing of start before the other
        // arguments are checked.
        Plan plan = new Plan(start);
        if (reserve < 0 || reserve > start.length
                || (finalFaces != null && finalFaces.length != start.length)
                || (owners != null && owners.length != start.length)) {
            throw new IllegalArgumentException("Invalid domino reserve, ownership or revealed faces");
        }
        // Origin shared by every collecting hand and used when each hand returns to rest.
        float dealerX = seatX[dealer];
        float dealerY = seatY[dealer];
        Pose[] landing = new Pose[start.length];
        List<Pose> ordered = new ArrayList<>(Arrays.asList(start));
        // Sorting by x before spreading sends the leftmost tiles into the leftmost rows of the
        // center grid, since spread moves right with each group of five.
        ordered.sort(Comparator.comparingDouble(p -> p.x));
        for (int i = 0; i < ordered.size(); i++) {
            Pose pose = ordered.get(i);
            Pose target = spread(pose.id, i, center, start.length);
            // Owned tiles keep their spread target only until collectRack replaces it with a rack
            // pickup pose.
            if (owners != null && owners[pose.id] < 0) {
                // Unowned tiles are drawn toward the center and offset to one side of the dealer.
                boolean ownerSide = leftOfSeat(dealer, pose, table.centerX(), table.centerY());
                // For example, with center left 100 and width 200 (center x 200), a target at x
                // 150 with sign +1 moves by (200 - 150) * 0.53 + 200 * 0.24 = 74.5 to x 224.5. Odd
                // dealers apply the same rule to y.
                int inwardSign = ownerSide == dealer < 2 ? -1 : 1;
                if (dealer % 2 == 0) {
                    target = shifted(target, (center.centerX() - target.x) * 0.53f
                            + center.width() * inwardSign * 0.24f, 0f, 0f);
                } else {
                    target = shifted(target, 0f, (center.centerY() - target.y) * 0.53f
                            + center.height() * inwardSign * 0.24f, 0f);
                }
            }
            landing[pose.id] = target;
        }

        long elapsed = 0;

        if (owners != null) {
            // Each active rack is collected first.
            long rackFinished = 0L;
            // Every active rack starts at time 0 and runs in parallel; elapsed becomes the latest
            // rack's finish.
            for (int seat : activeSeats) {
                rackFinished = Math.max(rackFinished, collectRack(plan, start, landing,
                        owners, finalFaces, seat, seatX[seat], seatY[seat], table, center));
            }
            elapsed = rackFinished;
        }

        // No fixed side, so this hand's left flag follows whichever tile it holds.
        HandTrack leftHand = new HandTrack(dealer, dealerX, dealerY, table, start);
        plan.hands.add(leftHand);
        List<Pose> flipToFace = new ArrayList<>();
        List<Pose> collectedBacks = new ArrayList<>(start.length);
        // Owned tiles are skipped because their racks already handled them. Face-down tiles with a
        // revealed face are flipped up and later back down, face-up tiles are only flipped down,
        // and face-down tiles with no face to reveal are not touched.
        for (Pose c : start) {
            if (owners != null && owners[c.id] >= 0) continue;
            int finalFace = finalFaces == null ? BACK : finalFaces[c.id];
            if (c.face == BACK && finalFace != BACK) {
                flipToFace.add(c.withFace(finalFace));
                collectedBacks.add(c);
            } else if (c.face != BACK) {
                collectedBacks.add(c.back());
            }
        }
        // Pause after the racks before the dealer starts turning tiles.
        if (elapsed > 0L) elapsed += 90;
        if (!flipToFace.isEmpty()) {
            // Revealed faces stay shown for 255 ms, and the hand relaxes its grip to 0.24 in place
            // during that pause.
            elapsed = turnOver(plan, flipToFace, leftHand, elapsed, table) + 255;
            Hand hold = leftHand.last();
            leftHand.mark(elapsed, hold.x, hold.y, hold.angle, 0.24f, 1f, hold.tileId);
        }
        // turnOver empties the list it is given. After the last flip the hand returns to the
        // dealer and fades out.
        elapsed = turnOver(plan, collectedBacks, leftHand, elapsed, table) + 132;
        leftHand.mark(elapsed, dealerX, dealerY, 0f, 0f, 0f, BACK);

        HandTrack[] sweeps = new HandTrack[2];
        // Horizontal sweeps pass through a corridor above the center; vertical rack seats sweep directly.
        float corridor = owners != null && dealer % 2 == 1
                ? Float.NaN : cornerCorridor(table, center);
        long swept = 0L;
        for (int side = 0; side < 2; side++) {
            boolean leftSide = side == 0;
            // Without owners, the side-0 hand is the left hand only for dealers 0 and 1; with
            // owners, side 0 is always the left hand.
            boolean handLeft = owners == null ? (leftSide ? dealer < 2 : dealer >= 2) : leftSide;
            HandTrack sweep = new HandTrack(dealer, dealerX, dealerY, table, start, handLeft);
            sweeps[side] = sweep;
            plan.hands.add(sweep);
            HandTrack activeSweep = sweep;
            // The second side sets off 49 ms after the first.
            long leftDepartedAt = elapsed + side * 49;
            activeSweep.mark(leftDepartedAt, dealerX, dealerY, 0f, 0f, 0f, BACK);
            List<Pose> innerPacket = new ArrayList<>();
            List<Pose> outerPacket = new ArrayList<>();
            for (Pose p : start) {
                if (owners != null && owners[p.id] >= 0) continue;
                // Without owners the sides split at the table's center x; with owners they split
                // by leftOfSeat relative to the table center.
                boolean sweepLeft = owners == null ? p.x <= table.centerX()
                        : leftOfSeat(dealer, p, table.centerX(), table.centerY());
                if (sweepLeft != leftSide) continue;
                (p.id < reserve ? innerPacket : outerPacket).add(p);
            }
            // Tiles below the reserve id are swept before the rest of this side.
            swept = Math.max(swept, sweepPackets(plan, outerPacket, landing, activeSweep,
                    sweepPackets(plan, innerPacket, landing, activeSweep,
                    leftDepartedAt, table, corridor), table, Float.NaN));
        }

        // Washing starts 100 ms after both sweeps end, and the second side picks up 85 ms after
        // the first.
        long separationAt = swept + 100;
        // One seeded Random serves both sides in order, so the same seed and input order reproduce
        // the same jitter.
        Random random = new Random(reshuffleSeed);
        for (int side = 0; side < 2; side++) {
            HandTrack sweep = sweeps[side];
            Hand held = sweep.last();
            long pickedUpAt = separationAt + side * 85;
            // Holds the hand still at its last sweep pose until the wash begins.
            sweep.mark(pickedUpAt, held.x, held.y, held.angle, held.grip, held.alpha, held.tileId);
            // The center rect is passed as the wash area. After a 210 ms pause the hand returns to
            // the dealer, and the plan duration takes the later side's finish.
            elapsed = wash(plan, landing, center, sweep, side, pickedUpAt, random,
                    owners != null) + 210;
            sweep.mark(elapsed, dealerX, dealerY, 0f, 0f, 0f, BACK);
            plan.duration = Math.max(plan.duration, elapsed);
        }
        return plan;
    }

    /**
     * Returns the time the seat's last hand settled, or 0 when the seat owns no tiles.
     */
    private static long collectRack(Plan plan, Pose[] start, Pose[] landing, int[] owners,
            int[] finalFaces, int seat, float rackX, float rackY, Rect table, Rect center) {
        List<Pose> pile = new ArrayList<>();
        for (Pose p : start) if (owners[p.id] == seat) pile.add(p);
        if (pile.isEmpty()) return 0L;
        boolean vertical = seat == 1 || seat == 3;
        // Sorting along the seat's edge (y for seats 1 and 3, x otherwise) gives each tile its
        // order for rackPickup.
        pile.sort(Comparator.comparingDouble(p -> vertical ? p.y : p.x));
        for (int i = 0; i < pile.size(); i++) {
            Pose rack = pile.get(i);
            // Pickup spots are laid out inside the center rect, which is passed as the table
            // argument.
            landing[rack.id] = rackPickup(rack, seat, i, pile.size(), center);
        }

        // Each side of the rack that holds tiles gets its own hand.
        HandTrack[] sides = new HandTrack[2];
        long settled = 0L;
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            List<Pose> hidden = new ArrayList<>();
            List<Pose> orientation = new ArrayList<>();
            List<Pose> departure = new ArrayList<>();
            // leftOfSeat gives every tile exactly one side, so with a non-empty pile at least one
            // side gets a hand.
            for (Pose rack : pile) {
                if (leftOfSeat(seat, rack, rackX, rackY) != left) continue;
                int finalFace = finalFaces == null ? BACK : finalFaces[rack.id];
                // hidden holds face-down tiles to reveal; orientation holds every tile that is
                // face up or about to be, to be turned back down.
                if (rack.face == BACK && finalFace != BACK) hidden.add(rack.withFace(finalFace));
                if (rack.face != BACK || finalFace != BACK) orientation.add(rack.back());
                departure.add(rack.back());
            }
            if (departure.isEmpty()) continue;
            HandTrack hand = new HandTrack(seat, rackX, rackY, table, start, left);
            sides[side] = hand;
            plan.hands.add(hand);
            // Starting at time 0 makes turnOver use its fixed 178 ms first approach. The order is
            // reveal, 165 ms pause, turn down, 90 ms pause, sweep to the pickup spots, then return
            // after 170 ms.
            long time = hidden.isEmpty() ? 0L
                    : turnOver(plan, hidden, hand, 0L, table) + 165;
            time = turnOver(plan, orientation, hand, time, table) + 90;
            time = sweepPackets(plan, departure, landing, hand, time,
                    table, Float.NaN) + 170;
            hand.mark(time, rackX, rackY, 0f, 0f, 0f, BACK);
            settled = Math.max(settled, time);
        }
        // When only one side held tiles, the other side gets a mirrored support hand.
        if (sides[0] == null || sides[1] == null) {
            HandTrack active = sides[0] != null ? sides[0] : sides[1];
            plan.hands.add(supportHand(active, sides[0] == null, rackX, rackY, table, start));
        }
        return settled;
    }

    /**
     * Copies the working hand's marks from index 1 onward, because index 0 is the start mark the
     * constructor already added. Each copy is offset sideways, with grip 0.15 and 83% of the
     * alpha.
     */
    private static HandTrack supportHand(HandTrack shared, boolean leftSide, float rackX, float rackY,
            Rect table, Pose[] facts) {
        // A lighter second hand that follows the working hand at a small sideways offset.
        HandTrack hand = new HandTrack(shared.seat, rackX, rackY, table, facts, leftSide);
        // Offset is 7.1% of the shorter table side, for example 42.6 on a 1000 by 600 table. It
        // moves x for seats 0 and 2 and y for seats 1 and 3, negative when leftSide matches seat <
        // 2.
        float side = Math.min(table.width(), table.height()) * 0.071f;
        boolean vertical = shared.seat == 1 || shared.seat == 3;
        float x = (vertical ? 0f : side) * (leftSide == shared.seat < 2 ? -1f : 1f);
        float y = (vertical ? side : 0f) * (leftSide == shared.seat < 2 ? -1f : 1f);
        for (int i = 1; i < shared.marks.size(); i++) {
            Hand h = shared.marks.get(i);
            long t = shared.times.get(i);
            hand.mark(t, h.x + x, h.y + y, h.angle, 0.15f, h.alpha * 0.83f, h.tileId);
        }
        return hand;
    }

    /**
     * For seat 2, a tile at x 100 with a reference x of 200 is on the far side, so the result is
     * false. Seats 0 and 1 count the smaller coordinate as left.
     */
    private static boolean leftOfSeat(int seat, Pose pose, float rackX, float rackY) {
        boolean far = seat % 2 == 0 ? pose.x < rackX : pose.y < rackY;
        return seat < 2 ? far : !far;
    }

    /** Position from which a rack tile is picked up, laid out along the seat's edge. */
    static Pose rackPickup(Pose rack, int seat, int order, int total, Rect table) {
        // Tiles run from 0.19 to 0.81 along the edge. A single tile sits at 0.5; with five tiles,
        // order 2 sits at 0.5 and order 4 at 0.81. total must be at least 1.
        float run = (total == 1 ? 0.5f : order / (float) (total - 1)) * 0.62f + 0.19f;
        // Alternate tiles sit at two depths from the edge.
        float depth = ((order % 2) * 0.045f + 0.19f);
        boolean column = seat == 1 || seat == 3;
        float xFraction = column ? (seat == 1 ? depth : 1f - depth) : run;
        float yFraction = column ? run : (seat == 2 ? depth : 1f - depth);
        float width = Math.min(table.width() * 0.074f, table.height() * 0.043f);
        return new Pose(rack.id, table.left + table.width() * xFraction,
                table.top + table.height() * yFraction,
                width, width * 1.82f, rack.angle, BACK);
    }

    /**
     * Returns the time the last band finished, or the input time when this side holds no tiles.
     */
    private static long wash(Plan plan, Pose[] start, Rect table, HandTrack hand,
            int side, long time, Random random, boolean ownWedges) {
        // Tiles on this side are split into three bands, each pushed and settled as one group.
        List<List<Pose>> burstGroups = Arrays.asList(new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>());
        for (Pose p : start) {
            if ((ownWedges ? leftOfSeat(hand.seat, p, table.centerX(), table.centerY())
                    : p.x <= table.centerX()) != (side == 0)) continue;
            // Vertical seats with their own wedges are banded by x; all other cases are banded by
            // y. The bands are below 0.43, below 0.56, and the rest.
            float along = ownWedges && hand.seat % 2 == 1
                    ? (p.x - table.left) / table.width()
                    : (p.y - table.top) / table.height();
            burstGroups.get(along < 0.43f ? 0 : along < 0.56f ? 1 : 2).add(p);
        }
        for (int burst = 0; burst < burstGroups.size(); burst++) {
            List<Pose> group = burstGroups.get(burst);
            if (group.isEmpty()) continue;
            // Push direction alternates between bands and is reversed between the two sides.
            float direction = (burst + side) % 2 == 0 ? 1f : -1f;
            float lateral = table.width() * direction * 0.065f;
            float forward = side == 0 ? table.height() * 0.034f : -table.height() * 0.034f;
            float centerX = 0f, centerY = 0f;
            for (Pose p : group) { centerX += p.x; centerY += p.y; }
            centerX /= group.size();
            centerY /= group.size();
            // The leader is the band tile nearest the band's centroid. takeClosest gets a copy so
            // the group itself is not emptied.
            Pose leader = takeClosest(new ArrayList<>(group), centerX, centerY);
            // Each band takes 509 ms. From time 1000 the hand reaches the leader at 1110, the pile
            // is pushed until 1345, it settles until 1509, and the next band starts there.
            long parallelAt = time + 110;
            long pileSettled = time + 345;
            time += 509;
            hand.mark(parallelAt, leader.x, leader.y, 24f * direction,
                    0.16f, 1f, leader.id);
            for (Pose p : group) {
                // Each tile tilts 17 to 35 degrees in the push direction, then settles back by 34%
                // of the lateral push and 25% of the forward push. It also gets up to ±36% of its
                // width of x jitter, ±30% of y jitter and another 12 degrees. Each tile uses three
                // random draws in band order.
                Pose packed = shifted(p, lateral, forward,
                        (random.nextInt(19) + 17) * direction);
                float settleX = -lateral * 0.34f + (random.nextFloat() - 0.5f) * p.width * 0.72f;
                float settleY = -forward * 0.25f + (random.nextFloat() - 0.5f) * p.width * 0.6f;
                Pose disturbed = shifted(packed, settleX, settleY,
                        12f * direction);
                plan.tiles[p.id].add(parallelAt, pileSettled, packed, false);
                plan.tiles[p.id].add(pileSettled, time, disturbed, false);
            }
            hand.mark(pileSettled, leader.x + lateral, leader.y + forward,
                    direction * 48f, 0.13f, 1f, leader.id);
            hand.mark(time, leader.x + lateral * 0.66f, leader.y + 0.75f * forward,
                    direction * 18f, 0.27f, 1f, leader.id);
        }
        return time;
    }

    /**
     * Offsets position and angle and returns the result face down.
     */
    private static Pose shifted(Pose p, float x, float y, float angle) {
        return new Pose(p.id, p.x + x, p.y + y, p.width, p.height, p.angle + angle, BACK);
    }

    /** Flips each tile in place, nearest to the hand first. */
    private static long turnOver(Plan plan, List<Pose> pile, HandTrack hand,
            long time, Rect table) {
        // Consumes the pile. Each tile flips in place between gripAt and gripAt + FLIP_MS while
        // the grip goes 0.88 then 0.36. Returns the time of the last flip's end, or the input time
        // if the pile is empty.
        while (!pile.isEmpty()) {
            Hand source = hand.last();
            Pose tile = takeClosest(pile, source.x, source.y);
            double distance = Math.hypot(tile.x - source.x, tile.y - source.y);
            // Approach takes 146 ms per shorter table side plus 12, capped at 170; half the
            // shorter side gives 73 + 12 = 85 ms. A step starting at time 0 uses 178 ms instead.
            long approach = Math.min(170, Math.round(distance
                    / Math.min(table.width(), table.height()) * 146) + 12);
            if (time == 0L) approach = 178;
            long gripAt = time + approach;
            hand.mark(gripAt, tile.x, tile.y, tile.angle, 0.88f, 1f, tile.id);
            plan.tiles[tile.id].add(gripAt, gripAt + FLIP_MS, tile, true);
            time = gripAt + FLIP_MS;
            hand.mark(time, tile.x, tile.y, tile.angle, 0.36f, 1f, tile.id);
        }
        return time;
    }

    /**
     * Sweeps tiles in packets of up to four that lie close together both where
     * they start and where they land.
     */
    private static long sweepPackets(Plan plan, List<Pose> pile, Pose[] landing,
            HandTrack hand, long time, Rect table, float returnY) {
        // Tiles join the lead's packet only when both their start and their landing are within
        // 11.5% of the shorter table side of the lead's.
        float sweepGrip = Math.min(table.width(), table.height()) * 0.115f;
        while (!pile.isEmpty()) {
            Hand source = hand.last();
            Pose lead = takeClosest(pile, source.x, source.y);
            Pose leadTarget = landing[lead.id];
            List<Pose> packet = new ArrayList<>(SWEEP_PACKET);
            packet.add(lead);
            // i advances only on a miss, because a removal shifts the next tile into slot i.
            for (int i = 0; i < pile.size() && packet.size() < SWEEP_PACKET;) {
                Pose next = pile.get(i);
                Pose nextTarget = landing[next.id];
                if (Math.hypot(next.x - lead.x, next.y - lead.y) <= sweepGrip
                        && Math.hypot(nextTarget.x - leadTarget.x,
                        nextTarget.y - leadTarget.y) <= sweepGrip) {
                    packet.add(pile.remove(i));
                } else {
                    i++;
                }
            }

            // Reach takes 90 ms per shorter side plus 46, capped at 111. For a packet of three,
            // the touches fall at sync, sync + 23 and sync + 46, the tail mark at sync + 69, and
            // the landing at that time plus 156.
            long sync = time + Math.min(111, Math.round((float) Math.hypot(
                    lead.x - source.x, lead.y - source.y) * 90f
                    / Math.min(table.width(), table.height())) + 46);
            for (Pose tile : packet) {
                hand.mark(sync, tile.x, tile.y, tile.angle, 0.78f, 1f, tile.id);
                sync += SWEEP_TOUCH_MS;
            }
            Pose tail = packet.get(packet.size() - 1);
            Pose tailTarget = landing[tail.id];
            hand.mark(sync, tail.x, tail.y, tail.angle, 0.69f, 1f, tail.id);
            time = sync + (Float.isFinite(returnY) ? SWEEP_TRAVEL_MS + 119 : SWEEP_TRAVEL_MS);

            for (Pose tile : packet) {
                Pose target = landing[tile.id];
                TileTrack track = plan.tiles[tile.id];
                // Routed tiles rise to the returnY line at their own x within 84 ms, cross to the
                // target's x by sync + 196, then descend for the remaining 79 ms. Only the tail's
                // path is marked on the hand.
                if (Float.isFinite(returnY)) {
                    // Route the packet through the horizontal line at returnY.
                    Pose transit = transit(tile, returnY);
                    Pose returnPose = transit(target, returnY);
                    long returnAt = sync + 84;
                    track.add(sync, returnAt, transit, false);
                    long landingStart = sync + 196;
                    track.add(returnAt, landingStart, returnPose, false);
                    if (tile == tail) {
                        hand.mark(returnAt, transit.x, transit.y, transit.angle, 0.61f,
                                1f, tail.id);
                        hand.mark(landingStart, returnPose.x, returnPose.y,
                                returnPose.angle, 0.50f, 1f, tail.id);
                    }
                    track.add(landingStart, time, target, false);
                } else {
                    track.add(sync, time, target, false);
                }
            }
            // Ends each packet on the tail's landing, so the next lead is chosen nearest that
            // spot.
            hand.mark(time, tailTarget.x, tailTarget.y, tailTarget.angle, 0.33f,
                    1f, tail.id);
        }
        return time;
    }

    /**
     * The line is the center's top plus 75% of the height of a stock tile on this table.
     */
    private static float cornerCorridor(Rect table, Rect center) {
        // Y line a sweep follows while crossing into the center.
        return center.top + stock(0, 0, 1, table).height * 0.75f;
    }

    /**
     * Same x and size at the given y, face down.
     */
    private static Pose transit(Pose tile, float y) {
        return new Pose(tile.id, tile.x, y, tile.width, tile.height, tile.angle, BACK);
    }

    static Plan deal(Pose[] start, Pose[] target, int[] owners, float[] seatX,
            float[] seatY, Rect table, Rect center, boolean appearanceAnimationSkipped,
            long reshuffleSeed) {
        // When skipped, mixed is the same array as start, so the identity check in the full deal
        // leaves out the mixing sweep.
        Pose[] mixed = appearanceAnimationSkipped
                ? start : initialMix(start, center, reshuffleSeed);
        // All four seats are active, and center null leaves out the one-by-one relocation pass.
        return deal(start, mixed, target, owners, new int[]{0, 1, 2, 3},
                seatX, seatY, table, null);
    }

    /**
     * Build the mix, optional side relocation and the deal to the active racks
     * as one replayable track.
     */
    static Plan deal(Pose[] reserve, Pose[] mixed, Pose[] rendered, int[] owners,
            int[] activeSeats, float[] seatX, float[] seatY, Rect table, Rect center) {
        Plan plan = new Plan(reserve);
        validateSet(mixed);
        validateSet(rendered);
        if (mixed.length != reserve.length || rendered.length != reserve.length
                || owners.length != reserve.length || seatX.length != SEATS
                || seatY.length != SEATS) {
            throw new IllegalArgumentException("Invalid domino deal seats");
        }
        // Each seat's list holds the rendered poses of the tiles it owns.
        @SuppressWarnings("unchecked")
        List<Pose>[] byOwner = new List[SEATS];
        for (int seat = 0; seat < SEATS; seat++) byOwner[seat] = new ArrayList<>(RACK_SIZE);
        int activeMask = 0;
        // The bitmask rejects out-of-range and duplicate seats; for example {0, 2} gives 0b101.
        for (int active : activeSeats) {
            if (active < 0 || active >= SEATS || (activeMask & (1 << active)) != 0) {
                throw new IllegalArgumentException("Invalid domino deal seat");
            }
            activeMask |= 1 << active;
        }
        // The first active seat, or 0 with none, drives the mixing and gathering hands.
        int fallbackSeat = activeSeats.length == 0 ? 0 : activeSeats[0];
        for (int id = 0; id < reserve.length; id++) {
            int owner = owners[id];
            // Reserve and mixed tiles must be face down, owners must be BACK or an active seat,
            // and unowned tiles must be rendered face down.
            if (reserve[id].face != BACK || mixed[id].face != BACK
                    || owner < BACK || owner >= SEATS
                    || (owner >= 0 && (activeMask & (1 << owner)) == 0)
                    || (owner == BACK && rendered[id].face != BACK)) {
                throw new IllegalArgumentException("Invalid face or seat in domino deal");
            }
            if (owner >= 0) byOwner[owner].add(rendered[id]);
        }

        long elapsed = 0;
        // Identity comparison: only a distinct mixed array adds the mix phase. One hand per side
        // of the fallback seat sweeps from 70 ms and returns 130 ms after its last packet.
        if (mixed != reserve) {
            for (boolean leftSide : new boolean[]{true, false}) {
                HandTrack hand = new HandTrack(fallbackSeat, seatX[fallbackSeat],
                        seatY[fallbackSeat], table, reserve, leftSide);
                List<Pose> pile = new ArrayList<>();
                for (Pose p : reserve) {
                    if (leftOfSeat(fallbackSeat, p, table.centerX(), table.centerY()) == leftSide) pile.add(p);
                }
                if (pile.isEmpty()) continue;
                plan.hands.add(hand);
                long mixedAt = sweepPackets(plan, pile, mixed, hand, 70, table, Float.NaN) + 130;
                hand.mark(mixedAt, seatX[fallbackSeat], seatY[fallbackSeat], 0f, 0f, 0f, BACK);
                elapsed = Math.max(elapsed, mixedAt);
            }
        }

        if (center != null) {
            // Tiles whose mixed position lies on the other side of the seat are dealt one by one first.
            for (int seat : activeSeats) {
                Iterator<Pose> dealt = byOwner[seat].iterator();
                while (dealt.hasNext()) {
                    Pose current = dealt.next();
                    Pose origin = mixed[current.id];
                    boolean target = leftOfSeat(seat, current, seatX[seat], seatY[seat]);
                    // A tile is relocated when its mixed origin, judged against the center, lies
                    // on the other side from its target, judged against the seat.
                    if (leftOfSeat(seat, origin, center.centerX(), center.centerY()) == target) continue;
                    HandTrack routed = new HandTrack(seat, seatX[seat], seatY[seat], table, mixed, target);
                    plan.hands.add(routed);
                    // Relocations run one after another, each starting 32 ms after the previous
                    // hand returned. Removing the tile keeps the rack pass from dealing it again.
                    elapsed += 32;
                    routed.mark(elapsed, seatX[seat], seatY[seat], 0f, 0f, 0f, BACK);
                    elapsed = dealTile(plan, origin, current, routed, elapsed) + 165;
                    routed.mark(elapsed, seatX[seat], seatY[seat], 0f, 0f, 0f, BACK);
                    dealt.remove();
                }
            }
        }
        // Rack dealing starts 190 ms after the earlier phases.
        long activeStart = elapsed + 190L;
        long settled = activeStart;
        for (int seat : activeSeats) {
            List<Pose> eventual = byOwner[seat];
            if (eventual.size() > RACK_SIZE) {
                throw new IllegalArgumentException("Domino rack has more than ten tiles");
            }
            boolean vertical = seat == 1 || seat == 3;
            eventual.sort(Comparator.comparingDouble(p -> vertical ? p.y : p.x));
            for (boolean leftSide : new boolean[]{true, false}) {
                HandTrack hand = new HandTrack(seat, seatX[seat], seatY[seat], table, mixed, leftSide);
                Iterator<Pose> events = eventual.iterator();
                // Seats start slightly staggered.
                long time = activeStart + seat * 23L;
                boolean used = false;
                while (events.hasNext()) {
                    Pose target = events.next();
                    if (leftOfSeat(seat, target, seatX[seat], seatY[seat]) != leftSide) continue;
                    // A hand is added to the plan only when it deals at least one tile. Until then
                    // it waits invisible at the seat origin.
                    if (!used) {
                        hand.mark(time, seatX[seat], seatY[seat], 0f, 0f, 0f, BACK);
                        plan.hands.add(hand);
                        used = true;
                    }
                    time = dealTile(plan, mixed[target.id], target, hand, time);
                }
                if (used) {
                    time += 190;
                    hand.mark(time, seatX[seat], seatY[seat], 0f, 0f, 0f, BACK);
                    settled = Math.max(settled, time);
                }
            }
        }
        // The gathering phase starts 65 ms after the last rack settles. It sweeps unowned tiles
        // from their mixed to their rendered poses, grouped by the rendered pose's side of the
        // fallback seat.
        plan.duration = settled;
        for (boolean leftSide : new boolean[]{true, false}) {
            // Unowned tiles are swept from their mixed positions to their rendered ones.
            List<Pose> departures = new ArrayList<>();
            for (int id = 0; id < mixed.length; id++) {
                if (owners[id] == BACK && leftOfSeat(fallbackSeat, rendered[id], table.centerX(), table.centerY()) == leftSide) {
                    departures.add(mixed[id]);
                }
            }
            if (departures.isEmpty()) continue;
            HandTrack gather = new HandTrack(fallbackSeat, seatX[fallbackSeat], seatY[fallbackSeat], table, mixed, leftSide);
            plan.hands.add(gather);
            long gatherAt = settled + 65;
            gather.mark(gatherAt, seatX[fallbackSeat], seatY[fallbackSeat], 0f, 0f, 0f, BACK);
            long gathered = sweepPackets(plan, departures, rendered, gather, gatherAt, table, Float.NaN) + 170;
            gather.mark(gathered, seatX[fallbackSeat], seatY[fallbackSeat], 0f, 0f, 0f, BACK);
            plan.duration = Math.max(plan.duration, gathered);
        }
        return plan;
    }

    /**
     * Returns landedAt, so the next tile's reach overlaps this tile's face-up flip.
     */
    private static long dealTile(Plan plan, Pose from, Pose eventual, HandTrack hand, long time) {
        long gripAt = time + DEAL_REACH_MS;
        hand.mark(gripAt, from.x, from.y, from.angle, 0.96f, 1f, from.id);
        TileTrack flight = plan.tiles[from.id];
        // The flight lasts from grip to landing, 255 - 92 = 163 ms, the same value as
        // DEAL_TRAVEL_MS. The tile lands face down.
        long landedAt = time + 255;
        flight.add(gripAt, landedAt, eventual.back(), false);
        hand.mark(landedAt, eventual.x, eventual.y, eventual.angle, 0.29f, 1f, from.id);
        // Face-up targets flip over the 90 ms after landing.
        if (eventual.face != BACK) flight.add(landedAt, time + 345, eventual, true);
        return landedAt;
    }

    /** Spreads the tiles over the center in position order, with a seeded tilt each. */
    static Pose[] initialMix(Pose[] neutral, Rect center, long seed) {
        // Tiles are ordered by x, then y, and given the matching center grid slot face down. A
        // seeded tilt of -6 to +6 degrees is added to the grid angle.
        validateSet(neutral);
        List<Pose> randomOrder = new ArrayList<>(Arrays.asList(neutral));
        randomOrder.sort(Comparator.comparingDouble((Pose p) -> p.x)
                .thenComparingDouble(p -> p.y));
        Pose[] output = new Pose[neutral.length];
        Random random = new Random(seed);
        for (int i = 0; i < randomOrder.size(); i++) {
            Pose source = randomOrder.get(i);
            Pose mixed = spread(source.id, i, center, neutral.length);
            mixed = shifted(mixed, 0f, 0f, random.nextInt(13) - 6);
            output[source.id] = mixed;
        }
        return output;
    }

    /**
     * Choose one reserve tile for each rack slot, preferring tiles on the same
     * side of the seat as the slot.
     */
    static int[][] matchPickups(Pose[] reserve, List<List<Pose>> ownedSlots,
            float[] seatX, float[] seatY, Rect table) {
        // One entry per rack slot across all seats, recording its candidates, its count of
        // same-side candidates, its seat and its order.
        List<List<Integer>> slotCandidates = new ArrayList<>();
        List<Integer> exclusiveCounts = new ArrayList<>();
        List<Integer> seatOfSlot = new ArrayList<>();
        List<Integer> orderOfSlot = new ArrayList<>();
        int[][] output = new int[SEATS][];
        for (int seat = 0; seat < SEATS; seat++) {
            List<Pose> slots = ownedSlots.get(seat);
            output[seat] = new int[slots.size()];
            for (int order = 0; order < slots.size(); order++) {
                Pose slot = slots.get(order);
                Pose pickup = rackPickup(slot, seat, order, slots.size(), table);
                boolean handSide = leftOfSeat(seat, slot, seatX[seat], seatY[seat]);
                List<Integer> near = new ArrayList<>();
                List<Integer> far = new ArrayList<>();
                // A source is on the near side when its side of the seat, judged against the table
                // center, matches the slot's side, judged against the seat position.
                for (Pose source : reserve) {
                    boolean sourceSide = leftOfSeat(seat, source,
                            table.centerX(), table.centerY());
                    (sourceSide == handSide ? near : far).add(source.id);
                }
                // Distances are normalized by table width and height, so both axes weigh alike.
                // Ids from the poses are used as indexes into reserve.
                Comparator<Integer> nearest = Comparator.comparingDouble(id ->
                        Math.hypot((reserve[id].x - pickup.x) / table.width(),
                                (reserve[id].y - pickup.y) / table.height()));
                near.sort(nearest);
                far.sort(nearest);
                int matchingSide = near.size();
                // Near candidates come first, sorted by distance, then far ones; matchingSide
                // marks where the near ones end.
                near.addAll(far);
                slotCandidates.add(near);
                exclusiveCounts.add(matchingSide);
                seatOfSlot.add(seat);
                orderOfSlot.add(order);
            }
        }
        // Despite the names, sourceOfSlot is indexed by reserve id and holds the claiming slot,
        // while slotOfSource is indexed by slot and holds its reserve id.
        int[] sourceOfSlot = new int[reserve.length];
        int[] slotOfSource = new int[slotCandidates.size()];
        Arrays.fill(sourceOfSlot, -1);
        Arrays.fill(slotOfSource, -1);
        // Each slot runs its own augmenting search with a fresh visited array, so later slots may
        // displace earlier same-side claims.
        for (int slot = 0; slot < slotCandidates.size(); slot++) {
            claimPickup(slot, slotCandidates, exclusiveCounts, sourceOfSlot,
                    new boolean[reserve.length]);
        }
        for (int source = 0; source < sourceOfSlot.length; source++) {
            if (sourceOfSlot[source] >= 0) slotOfSource[sourceOfSlot[source]] = source;
        }
        // Slots still unmatched take the first free candidate in their full list, near side first,
        // then far side. The exception is thrown when no candidate is free, as when slots
        // outnumber the reserve.
        for (int slot = 0; slot < slotOfSource.length; slot++) {
            if (slotOfSource[slot] < 0) {
                for (int source : slotCandidates.get(slot)) {
                    if (sourceOfSlot[source] < 0) {
                        sourceOfSlot[source] = slot;
                        slotOfSource[slot] = source;
                        break;
                    }
                }
            }
            if (slotOfSource[slot] < 0) throw new IllegalArgumentException("No domino token available for rack");
            output[seatOfSlot.get(slot)][orderOfSlot.get(slot)] = slotOfSource[slot];
        }
        return output;
    }

    /**
     * Returns true when the slot claims a same-side source. It takes a free one, or a taken one
     * whose current slot can move to another same-side source. visited stops a search from trying
     * a source twice.
     */
    private static boolean claimPickup(int slot, List<List<Integer>> candidates,
            List<Integer> exclusiveCounts, int[] sourceOfSlot, boolean[] visited) {
        List<Integer> choices = candidates.get(slot);
        // Only same-side sources are tried here, displacing earlier claims recursively;
        // far-side sources are left to the fallback pass.
        for (int exclusive = 0; exclusive < exclusiveCounts.get(slot); exclusive++) {
            int source = choices.get(exclusive);
            if (visited[source]) continue;
            visited[source] = true;
            if (sourceOfSlot[source] < 0
                    || claimPickup(sourceOfSlot[source], candidates, exclusiveCounts,
                    sourceOfSlot, visited)) {
                sourceOfSlot[source] = slot;
                return true;
            }
        }
        return false;
    }

    /**
     * Five tiles per row; 55 tiles give 11 rows. Order 12 is row 2, column 2, at x fraction 2 *
     * 0.58 / 10 + 0.203 = 0.319 and y fraction 0.48, tilted (12 % 7 - 3) * 12 = 24 degrees.
     * Callers pass validated sets of 28 or 55, so rows - 1 is positive.
     */
    private static Pose spread(int id, int order, Rect table, int totalCards) {
        int row = order / 5;
        int column = order % 5;
        int rows = (totalCards + 4) / 5;
        float width = Math.min(table.width() * 0.08f, table.height() * 0.047f);
        float height = width * 1.82f;
        float x = table.left + table.width()
                * (row * 0.58f / (rows - 1) + 0.203f + (column % 2) * 0.011f);
        float y = table.top + table.height() * (column * 0.071f + 0.338f + (row % 2) * 0.014f);
        return new Pose(id, x, y, width, height, (order % 7 - 3) * 12, BACK);
    }

    /**
     * Uses squared distance and keeps the earliest index on ties. The tile is removed from the
     * list, so callers pass non-empty lists they can consume.
     */
    private static Pose takeClosest(List<Pose> pile, float nearX, float nearY) {
        int nearest = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < pile.size(); i++) {
            Pose pose = pile.get(i);
            double dx = pose.x - nearX;
            double dy = pose.y - nearY;
            double distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return pile.remove(nearest);
    }

    private static float curvedProgress(float progress) {
        // Adds a sine bulge before easing, so y runs ahead of x and paths arc. At 0.5 the input
        // becomes 0.6 and the result 0.648; the endpoints stay 0 and 1.
        return ease(progress + (float) Math.sin(progress * Math.PI) * 0.1f);
    }

    private static float ease(float progress) {
        // Smoothstep: ease(0.25) = 0.15625, with zero slope at both ends.
        return progress * progress * (3f - 2f * progress);
    }

    private static float mix(float a, float b, float progress) {
        return a + (b - a) * progress;
    }

    /**
     * Turns the short way: from 170 to -170 the delta is -340, adjusted to +20, so the angle
     * passes through 180.
     */
    private static float angle(float from, float to, float progress) {
        float delta = (to - from) % 360f;
        if (delta > 180f) delta -= 360f;
        if (delta < -180f) delta += 360f;
        return from + delta * progress;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static void validateSet(Pose[] set) {
        // Accepts only the 28- and 55-tile sets, with each pose at the index of its id.
        if (set.length != 28 && set.length != COUNT) {
            throw new IllegalArgumentException("Invalid domino set size");
        }
        for (int i = 0; i < set.length; i++) {
            if (set[i] == null || set[i].id != i) {
                throw new IllegalArgumentException("Domino poses must be indexed by token");
            }
        }
    }

    /**
     * Segments chain from the previous segment's end pose, so any gap between them holds that pose
     * still. The builders add segments in time order.
     */
    private static final class TileTrack {
        private final Pose start;
        private final List<Segment> segments = new ArrayList<>(3);

        TileTrack(Pose start) { this.start = start; }

        void add(long startTime, long endTime, Pose end, boolean faceFlip) {
            Pose previous = segments.isEmpty() ? start : segments.get(segments.size() - 1).to;
            segments.add(new Segment(startTime, endTime, previous, end, faceFlip));
        }

        /**
         * With segments over [100, 200] and [300, 400], time 250 returns the first segment's end
         * pose. Segment.at is reached only with start < time < end, so its divisor is positive.
         */
        Pose at(long time) {
            Pose current = start;
            for (Segment segment : segments) {
                if (time <= segment.start) return current;
                if (time < segment.end) return segment.at(time);
                current = segment.to;
            }
            return current;
        }
    }

    private static final class Segment {
        final long start, end;
        final Pose from, to;
        final boolean faceFlip;

        Segment(long start, long end, Pose from, Pose to, boolean faceFlip) {
            this.start = start;
            this.end = end;
            this.from = from;
            this.to = to;
            this.faceFlip = faceFlip;
        }

        /**
         * Flip segments stay at the from position. Other segments ease x and size, curve y and
         * turn the angle the short way.
         */
        Pose at(long time) {
            float progress = (time - start) / (float) (end - start);
            if (faceFlip) {
                // Narrow the tile with a minimum width and switch face halfway.
                float width = from.width * Math.max(0.13f,
                        Math.abs((float) Math.cos(progress * Math.PI)));
                int face = progress < 0.5f ? from.face : to.face;
                return new Pose(from.id, from.x, from.y, width, from.height, from.angle, face, true);
            }
            float eased = ease(progress);
            float cubicX = eased;
            float cubicY = curvedProgress(progress);
            return new Pose(from.id,
                    mix(from.x, to.x, cubicX), mix(from.y, to.y, cubicY),
                    mix(from.width, to.width, eased), mix(from.height, to.height, eased),
                    angle(from.angle, to.angle, eased), from.face, true);
        }
    }

    /**
     * Marks are appended in time order. The constructor's invisible start mark at time 0 comes
     * first.
     */
    private static final class HandTrack {
        final int seat;
        /**
         * Null lets each mark take the held tile's side from leftById; a value fixes the side for
         * every mark.
         */
        private final Boolean fixedLeft;
        private final boolean[] leftById = new boolean[COUNT];
        private final List<Long> times = new ArrayList<>();
        private final List<Hand> marks = new ArrayList<>();

        HandTrack(int seat, float startX, float startY, Rect table, Pose[] facts) {
            this(seat, startX, startY, table, facts, null);
        }

        HandTrack(int seat, float startX, float startY, Rect table, Pose[] facts,
                Boolean fixedLeft) {
            if (seat < 0 || seat >= SEATS || !finite(startX) || !finite(startY)) {
                throw new IllegalArgumentException("Invalid domino hand");
            }
            this.seat = seat;
            this.fixedLeft = fixedLeft;
            for (Pose p : facts) {
                // Sides are judged against the table center, the same rule as leftOfSeat.
                boolean far = seat % 2 == 0 ? p.x < table.centerX() : p.y < table.centerY();
                leftById[p.id] = seat < 2 ? far : !far;
            }
            mark(0, startX, startY, 0f, 0f, 0f, BACK);
        }

        void mark(long time, float x, float y, float angle, float grip, float alpha, int tileId) {
            times.add(time);
            marks.add(new Hand(seat, tileId, x, y, angle, grip, alpha,
                    fixedLeft != null ? fixedLeft
                            : tileId >= 0 && leftById[tileId]));
        }

        Hand last() { return marks.get(marks.size() - 1); }

        /**
         * Marks at equal times are skipped by the comparison. From marks at 0 and 200, time 50
         * gives progress 0.25 and x eased to 0.156.
         */
        Hand at(long time) {
            for (int i = 1; i < marks.size(); i++) {
                long end = times.get(i);
                if (time >= end) continue;
                long start = times.get(i - 1);
                Hand previous = marks.get(i - 1);
                Hand next = marks.get(i);
                float progress = (time - start) / (float) (end - start);
                float eased = ease(progress);
                // A hand heading to rest keeps reporting its previous tile until it arrives, so
                // sample keeps it visible while alpha is above zero.
                int tile = next.tileId >= 0 ? next.tileId : previous.tileId;
                return new Hand(seat, tile,
                        mix(previous.x, next.x, eased), mix(previous.y, next.y, curvedProgress(progress)),
                        angle(previous.angle, next.angle, eased),
                        mix(previous.grip, next.grip, eased),
                        mix(previous.alpha, next.alpha, eased),
                        fixedLeft != null ? fixedLeft : tile >= 0 && leftById[tile]);
            }
            return last();
        }
    }

    /**
     * No instances; everything is reached through the static builders.
     */
    private DominoTileFlow() {}
}
