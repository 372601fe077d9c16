/*
 * Assigns each seat a slot on a ring, using per-seat distances where Long.MAX_VALUE means unknown,
 * so that the two seats with the smallest known distances end up half a ring apart.
 * orderedWithOppositePair searches the possible ring occupancies for the cheapest such layout.
 * dominoSeats applies it to a fixed four-slot ring, and rotateToBottom turns any layout so a
 * chosen seat sits at slot 0. StableRing keeps one layout per room and roster across calls, moving
 * seats at most once until it is reset.
 */
package com.pelrera.app;

import java.util.Arrays;

final class NearbySeatPresentation {
    private NearbySeatPresentation() {
    }

    /**
     * Keeps the closest seat's slot and lays the other known seats after it in their current ring
     * order. Among those layouts it picks the one with the least total circular movement that puts
     * the runner-up opposite. distances is read index by index against slots, so it must not be
     * longer than slots.
     */
    static int[] orderedWithOppositePair(int[] slots, long[] distances, int sides, int predecessor) {
        int closest = -1;
        int opposite = -1;
        int known = 0;
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] == Long.MAX_VALUE) {
                continue;
            }
            known++;
            // A new minimum demotes the previous closest to runner-up; because the comparisons are
            // strict, the earlier index stays ahead on equal distances.
            if (closest < 0 || distances[i] < distances[closest]) {
                opposite = closest;
                closest = i;
            } else if (opposite < 0 || distances[i] < distances[opposite]) {
                opposite = i;
            }
        }
        // With no runner-up, or with the pair already opposite, the caller's own array comes back,
        // not a copy.
        if (opposite < 0 || Math.abs(slots[closest] - slots[opposite]) == sides / 2) {
            return slots;
        }

        // ordered lists the known seats other than the closest in the order met when walking from
        // its slot in the predecessor direction, so their ring order survives the move.
        int[] ordered = new int[known - 1];
        int count = 0;
        for (int offset = 1; offset < sides; offset++) {
            int slot = Math.floorMod(slots[closest] + predecessor * offset, sides);
            for (int i = 0; i < distances.length; i++) {
                if (distances[i] != Long.MAX_VALUE && slots[i] == slot) {
                    ordered[count++] = i;
                }
            }
        }

        // Try every occupancy that keeps the closest seat fixed and pick the
        // cheapest one that puts the two closest seats opposite each other.
        int[] bestSlots = null;
        int bestCost = Integer.MAX_VALUE;
        // Example with sides 4, slots {0,1,2,3}, predecessor -1, seat 1 closest and seat 0
        // runner-up: ordered is {0}. Masks 3, 5 and 9 put seat 0 at slots 0, 3 and 2 with costs 0,
        // 1 and 2. Only mask 5 leaves seats 1 and 0 two apart, so seat 0 moves to slot 3.
        for (int occupied = 1; occupied < (1 << sides); occupied++) {
            if ((occupied & 1) == 0 || Integer.bitCount(occupied) != known) {
                continue;
            }
            int[] candidate = new int[slots.length];
            Arrays.fill(candidate, -1);
            candidate[closest] = slots[closest];
            int next = 0;
            int cost = 0;
            for (int slot = 1; slot < sides; slot++) {
                if ((occupied & (1 << slot)) == 0) {
                    continue;
                }
                int seat = ordered[next++];
                candidate[seat] = Math.floorMod(slots[closest] + predecessor * slot, sides);
                int distance = Math.abs(candidate[seat] - slots[seat]);
                cost += Math.min(distance, sides - distance);
            }
            if (Math.abs(candidate[closest] - candidate[opposite]) == sides / 2
                    && cost < bestCost) {
                bestSlots = candidate;
                bestCost = cost;
            }
        }
        if (bestSlots == null) {
            return slots;
        }

        // Seats without a known distance keep their old slot when it is still free. Continuing the
        // example, seat 2 keeps slot 2, while seat 3, whose slot 3 is taken, gets the lowest free
        // slot 0, giving {3,1,2,0}.
        int occupied = 0;
        for (int slot : bestSlots) {
            if (slot >= 0) {
                occupied |= 1 << slot;
            }
        }
        for (int i = 0; i < bestSlots.length; i++) {
            if (bestSlots[i] < 0 && (occupied & (1 << slots[i])) == 0) {
                bestSlots[i] = slots[i];
                occupied |= 1 << slots[i];
            }
        }
        for (int i = 0; i < bestSlots.length; i++) {
            if (bestSlots[i] < 0) {
                bestSlots[i] = Integer.numberOfTrailingZeros(~occupied);
                occupied |= 1 << bestSlots[i];
            }
        }
        return bestSlots;
    }

    /**
     * Two seats use slots 0 and 2, three use {0,1,2} or {0,2,3} depending on droppedFirst, and
     * more use all four. The pairing steps backwards round the ring, and an out-of-range
     * selectedSeat falls back to seat 0 for the rotation.
     */
    static int[] dominoSeats(int seatCount, int selectedSeat, long[] distances, boolean droppedFirst) {
        int[] slots = seatCount == 2 ? new int[]{0, 2}
                : seatCount == 3 ? droppedFirst ? new int[]{0, 1, 2} : new int[]{0, 2, 3}
                : new int[]{0, 1, 2, 3};
        return rotateToBottom(orderedWithOppositePair(slots, distances, 4, -1),
                selectedSeat < 0 || selectedSeat >= seatCount ? 0 : selectedSeat, 4);
    }

    /**
     * Subtracts the viewer's slot from every slot, so {3,1,2,0} with viewer 1 on four sides
     * becomes {2,0,1,3}. When no shift is needed the same array is returned.
     */
    static int[] rotateToBottom(int[] slots, int viewerSeat, int sides) {
        if (viewerSeat < 0 || slots[viewerSeat] == 0) {
            return slots;
        }
        int[] rotated = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            rotated[i] = Math.floorMod(slots[i] - slots[viewerSeat], sides);
        }
        return rotated;
    }

    /**
     * Spreads the first small seats over slots [0, half) and the rest over [half, sides);
     * tableSize 5, sides 10, small 2 gives {0,2,5,6,8}. Each division is reached only when its
     * divisor is nonzero, so small may be 0 or tableSize.
     */
    static int[] baseline(int tableSize, int sides, int small) {
        int[] slots = new int[tableSize];
        int half = sides / 2;
        int large = tableSize - small;
        for (int i = 0; i < tableSize; i++) {
            slots[i] = i < small ? i * half / small : half + (i - small) * half / large;
        }
        return slots;
    }

    static int index(String[] ids, String id) {
        for (int i = 0; i < ids.length; i++) {
            if (id.equals(ids[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only when the viewer is in ids and some nearby pair links the viewer to another member
     * of ids; a pair with an outsider does not count.
     */
    static boolean showEyes(TableLocationAdvisory.Snapshot snapshot, String viewerId, String[] ids) {
        if (snapshot == null || viewerId == null || viewerId.isEmpty() || ids == null
                || index(ids, viewerId) < 0) {
            return false;
        }
        for (TableLocationAdvisory.Pair pair : snapshot.nearby) {
            String other = viewerId.equals(pair.first) ? pair.second
                    : viewerId.equals(pair.second) ? pair.first : null;
            if (other != null && index(ids, other) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * room and ids identify the roster the layout belongs to, anchored says the pair has been
     * placed, and predecessor remembers a lone known seat seen before any second one.
     */
    static final class StableRing {
        private String room = "";
        private int[] ids = new int[0];
        private int[] slots = new int[0];
        private boolean anchored;
        private int predecessor = -1;

        // Seats stay where they are until the first close pair is found; that
        // pair is then placed opposite each other once per room and roster.
        int[] resolve(String roomName, int[] membershipIds, long[] distances, int tableSize,
                      int direction, int viewerSeat) {
            if (!roomName.equals(room) || !Arrays.equals(membershipIds, ids)) {
                room = roomName;
                ids = membershipIds.clone();
                reset();
            }
            int closest = -1;
            int opposite = -1;
            for (int i = 0; i < distances.length; i++) {
                if (distances[i] == Long.MAX_VALUE) {
                    continue;
                }
                if (closest < 0 || distances[i] < distances[closest]) {
                    opposite = closest;
                    closest = i;
                } else if (opposite < 0 || distances[i] < distances[opposite]) {
                    opposite = i;
                }
            }
            if (closest < 0) {
                reset();
            } else if (opposite >= 0 || anchored) {
                if (!anchored) {
                    // A seat that was known alone earlier and is still known becomes the fixed end
                    // of the pair, and the current closest becomes its partner.
                    if (predecessor >= 0 && distances[predecessor] != Long.MAX_VALUE
                            && predecessor != closest) {
                        opposite = closest;
                        closest = predecessor;
                    }
                    // The ring has twice as many positions as seats, so opposite means tableSize
                    // positions away. Either way the layout is then anchored, and later calls
                    // leave it alone.
                    int sides = tableSize * 2;
                    if (slots[opposite] != (slots[closest] + tableSize) % sides) {
                        placePair(closest, opposite, sides, direction);
                    }
                    anchored = true;
                }
            } else {
                predecessor = closest;
            }
            // Cloned because rotateToBottom can return the internal slots array itself.
            return rotateToBottom(slots, viewerSeat, tableSize * 2).clone();
        }

        void clear() {
            room = "";
            ids = new int[0];
            reset();
        }

        private void reset() {
            slots = ids.clone();
            anchored = false;
            predecessor = -1;
        }

        /**
         * Keeps the opening seat's slot, puts nearest half a ring further in direction, and
         * spreads the others as baseline does. With four seats, sides 8, opening 0 at slot 0,
         * nearest 1 and direction 1, offset is 1 and back is 3, giving {0,4,5,6}.
         */
        private void placePair(int opening, int nearest, int sides, int direction) {
            int tableSize = ids.length;
            int half = sides / 2;
            int openingSeat = slots[opening];
            int offset = Math.floorMod((nearest - opening) * direction, tableSize);
            int back = tableSize - offset;
            if (offset > half || back > half) {
                return;
            }
            for (int i = 0; i < tableSize; i++) {
                int seat = Math.floorMod(opening + i * direction, tableSize);
                int baseline = i < offset ? i * half / offset : half + (i - offset) * half / back;
                slots[seat] = Math.floorMod(openingSeat + baseline * direction, sides);
            }
        }
    }
}
