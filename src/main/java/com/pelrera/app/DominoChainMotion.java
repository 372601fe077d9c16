/*
 * Turns a Longana chain, given as an opening key and the keys added on each side, into screen
 * poses, and supplies easing helpers for animating tiles between layouts. Keys run from 0 to 99,
 * and their tens and units digits are the two pips. layout rebuilds each side through a Branch,
 * which walks a vertical lane and turns with a sideways bridge tile near CORNER. A Frame then
 * boxes every Cell, fits the box into the target rectangle and projects each Cell to a Pose.
 * afterPlacement re-runs layout with one more key, and interpolate and placementTurn animate the
 * change.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lays out a Longana chain from its opening tile and both branches, and fits the
 * result into a screen rectangle.
 */
final class DominoChainMotion {
    /**
     * layout rejects 40 or more branch keys, so a chain has at most 40 cells counting the opening.
     */
    private static final int MAX_PLACED = 40;
    /**
     * A plain cell spans 2 by 1 units, so these slightly smaller faces leave a gap between
     * neighbours.
     */
    private static final float FACE_LENGTH = 1.955f;
    private static final float FACE_WIDTH = 0.955f;
    /**
     * Distance out along a lane, in units, at which a branch turns, provided it has placed a
     * straight tile since its last turn.
     */
    private static final float CORNER = 6f;
    /**
     * Padding in units on every side of the chain's bounding box when fitting.
     */
    private static final float MARGIN = 0.625f;

    private DominoChainMotion() {}

    /**
     * Wraps a DominoLongana layout without refitting: its center pose is both ends, there are no
     * previews, the unit is the center width divided by .95, and the left tip counts as reversed
     * from the opening.
     */
    static Layout armLayout(DominoLongana.Layout layout) {
        return layout == null ? null : new Layout(layout.positions, layout.center, layout.center, null, null,
                layout.center.width / .95f, true);
    }

    /**
     * Returns null for a bad opening key, null arrays, too many keys, a non-finite or empty
     * rectangle, a non-positive maxUnit, or any key that does not join its end; a candidate that
     * cannot join, such as -1, only yields a null preview.
     */
    static Layout layout(int firstKey, int[] leftKeys, int[] rightKeys, int leftCandidate, int rightCandidate,
                         float left, float top, float right, float bottom, float maxUnit) {
        if (!tileKey(firstKey) || leftKeys == null || rightKeys == null
                || leftKeys.length + rightKeys.length >= MAX_PLACED
                || !Float.isFinite(left) || !Float.isFinite(top) || !Float.isFinite(right)
                || !Float.isFinite(bottom) || !Float.isFinite(maxUnit)
                || right <= left || bottom <= top || maxUnit <= 0f)
            return null;
        // Indexed by identity, so 34 and 43 share one slot and a tile counts as used in either
        // orientation.
        boolean[] used = new boolean[100];
        used[identity(firstKey)] = true;
        Cell first = new Cell(firstKey, 0f, 0f, 0, 1, isDouble(firstKey), 0);
        // A branch starts past the opening's half extent, 1 for a plain tile and .5 for a
        // crosswise double; with opening 36 the left branch needs a 3 and the right branch a 6.
        Branch leftBranch = new Branch(-1, isDouble(firstKey) ? .5f : 1f, firstKey / 10);
        Branch rightBranch = new Branch(1, isDouble(firstKey) ? .5f : 1f, firstKey % 10);
        ArrayList<Cell> cells = new ArrayList<>(leftKeys.length + rightKeys.length + 1);
        cells.add(first);
        // Rebuild both branches; any tile that does not fit the chain aborts the layout.
        if (!leftBranch.appendAll(leftKeys, used, cells) || !rightBranch.appendAll(rightKeys, used, cells))
            return null;
        // With no left keys the opening is the left end, which later sets leftAtOpening.
        Cell visualLeft = leftBranch.last == null ? first : leftBranch.last;
        // Previews use each branch's final state and do not mark their tile used.
        Cell previewLeft = leftBranch.preview(leftCandidate, used);
        Cell previewRight = rightBranch.preview(rightCandidate, used);
        // A target wider than 1.25 times its height rotates the chain a quarter turn so the lanes
        // run across the screen.
        Frame frame = new Frame(right - left > (bottom - top) * 1.25f);
        // Previews are not boxed; any legal preview has the shape of one of the reserved cells
        // below.
        for (Cell cell : cells) frame.include(cell);
        // Reserve room for each branch's next double and next plain tile.
        if (cells.size() < MAX_PLACED) {
            leftBranch.reserveNext(frame); rightBranch.reserveNext(frame);
        }
        frame.fit(left, top, right, bottom, maxUnit);
        ArrayList<Pose> posed = new ArrayList<>(cells.size());
        // Cells stay in order: opening, left keys, then right keys, which the end indices below
        // rely on.
        for (Cell cell : cells) posed.add(frame.project(cell));
        // Index leftKeys.length is the last left cell, or the opening when the left side is empty;
        // the right end likewise falls back to index 0.
        return new Layout(posed, posed.get(leftKeys.length),
                posed.get(rightKeys.length == 0 ? 0 : posed.size() - 1),
                previewLeft == null ? null : frame.project(previewLeft),
                previewRight == null ? null : frame.project(previewRight), frame.unit,
                visualLeft == first);
    }

    /**
     * Lays out the chain after placing key on side 0 (left) or 1 (right), with no previews; a
     * firstKey of -1 makes key the opening and ignores side, and unit becomes the maximum unit.
     */
    static Layout afterPlacement(int firstKey, int[] leftKeys, int[] rightKeys, int key,
                                 int side, float left, float top, float right, float bottom, float unit) {
        if (!tileKey(key) || side < 0 || side > 1) return null;
        int[] left2 = leftKeys, right2 = rightKeys; int first = firstKey;
        if (firstKey == -1) first = key;
        else if (side == 0) left2 = append(leftKeys, key); else right2 = append(rightKeys, key);
        return layout(first, left2, right2, -1, -1, left, top, right, bottom, unit);
    }

    private static int[] append(int[] source, int key) {
        if (source == null) return null;
        int[] out = Arrays.copyOf(source, source.length + 1); out[source.length] = key; return out;
    }

    /**
     * Smoothstep on t clamped to 0..1, flat at both ends.
     */
    static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    /** Rotation completes at two thirds of the flight. */
    static float flightRotation(float t) { return ease(t / .66f); }

    /** Eases out: fast at the start, reaching one at the end. */
    static float flightProgress(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Starting slope 1.85, ending slope .15; t = .5 gives .7125.
        return t * (1.85f - .85f * t);
    }

    /**
     * Shorter signed turn in [-180, 180); a double looks the same after a half turn, so 0 to 150
     * turns a plain tile 150 but a double -30.
     */
    static float placementTurn(int key, float from, float to) {
        float visible = normalizeAngle(to - from);
        if (isDouble(key) && Math.abs(visible) > 90f)
            visible -= Math.copySign(180f, visible);
        return visible;
    }

    /**
     * Eases position, size and angle between two poses of the same tile, matched by id in either
     * orientation, with the angle taking the shorter arc; the discrete fields take the target's
     * values at once.
     */
    static Pose interpolate(Pose from, Pose to, float t) {
        if (from == null || from.id != to.id || t >= 1f) return to;
        if (t <= 0f) return from;
        float eased = ease(t);
        float delta = normalizeAngle(to.angle - from.angle);
        return new Pose(to.key, mix(from.x, to.x, eased), mix(from.y, to.y, eased),
                mix(from.width, to.width, eased), mix(from.height, to.height, eased),
                from.angle + delta * eased, to.dx, to.dy, to.bridge, to.cross,
                to.returnX, to.returnY);
    }

    private static boolean isDouble(int key) { return key / 10 == key % 10; }
    /**
     * Smaller pip first, so 43 and 34 both give 34.
     */
    private static int identity(int key) {
        int left = key / 10, right = key % 10;
        return Math.min(left, right) * 10 + Math.max(left, right);
    }
    static float mix(float a, float b, float t) { return a + (b - a) * t; }
    private static float normalizeAngle(float v) {
        // The added 360 corrects Java's negative remainder: -270 gives ((-90 % 360) + 360) % 360 -
        // 180 = 90.
        return ((v + 180f) % 360f + 360f) % 360f - 180f;
    }
    private static boolean tileKey(int key) { return key >= 0 && key < 100; }

    /** Screen position, size and orientation of one tile. */
    static final class Pose {
        /**
         * key keeps the placed orientation and id does not; dx, dy are the direction the tile
         * points, and returnX, returnY the way a bridge leads back.
         */
        final int key, id; final float x, y, width, height, angle; final int dx, dy; final boolean bridge, cross;
        private final int returnX, returnY;
        /**
         * Points along +y, with no bridge or cross flags.
         */
        Pose(int key, float x, float y, float width, float height, float angle) {
            this(key, x, y, width, height, angle, 0, 1, false, false, 0, 0);
        }
        private Pose(int key, float x, float y, float width, float height, float angle,
                     int dx, int dy, boolean bridge, boolean cross, int returnX, int returnY) {
            this.key = key; id = identity(key); this.x = x; this.y = y; this.width = width;
            this.height = height; this.angle = angle; this.dx = dx; this.dy = dy;
            this.bridge = bridge; this.cross = cross; this.returnX = returnX; this.returnY = returnY;
        }
    }

    /** Fitted chain layout; endpoints and both one-step previews share this frame. */
    static final class Layout {
        final List<Pose> positions; final Pose leftEnd, rightEnd, ghostHead, ghostTail;
        final float unit; private final boolean leftAtOpening;
        private Layout(List<Pose> positions, Pose leftEnd, Pose rightEnd, Pose ghostHead, Pose ghostTail,
                       float unit, boolean leftAtOpening) {
            this.positions = Collections.unmodifiableList(positions);
            this.leftEnd = leftEnd; this.rightEnd = rightEnd; this.ghostHead = ghostHead;
            this.ghostTail = ghostTail; this.unit = unit; this.leftAtOpening = leftAtOpening;
        }
        /**
         * Attachment point of the open end: a bridge adds half a unit along its direction and .83
         * unit along its return; any other tile lies tipDistance along its direction.
         */
        float tipX(int side) {
            Pose p = side == 0 ? leftEnd : rightEnd;
            if (p.bridge) return p.x + unit * (p.dx * .5f + p.returnX * .83f);
            return p.x + p.dx * tipDistance(side, p);
        }
        float tipY(int side) {
            Pose p = side == 0 ? leftEnd : rightEnd;
            if (p.bridge) return p.y + unit * (p.dy * .5f + p.returnY * .83f);
            return p.y + p.dy * tipDistance(side, p);
        }
        /**
         * Distance from an end tile to its open tip; reversed for the left side while
         * only the opening tile is on that side.
         */
        private float tipDistance(int side, Pose tile) {
            return unit * (tile.cross ? .76f : 1.24f) * (side == 0 && leftAtOpening ? -1f : 1f);
        }
    }

    /** Rotates the chain into the screen axis with the most free space. */
    private static final class Frame {
        /**
         * unit is pixels per layout unit, offsetX and offsetY place the origin, and left..bottom
         * is the box in frame units, starting inverted so the first include sets it.
         */
        final boolean rotate; float unit, offsetX, offsetY;
        float left = Float.POSITIVE_INFINITY, top = Float.POSITIVE_INFINITY,
              right = Float.NEGATIVE_INFINITY, bottom = Float.NEGATIVE_INFINITY;
        Frame(boolean rotate) { this.rotate = rotate; }

        void include(Cell cell) {
            float x = rotate ? -cell.y : cell.x, y = rotate ? cell.x : cell.y;
            // Half extents of the tile along the frame axes.
            boolean wide = ((cell.dx != 0) != cell.cross) != rotate;
            // A tile spans 2 by 1 and runs along x when it is a bridge, with a crosswise double
            // flipping that and rotation flipping it again.
            float w = wide ? 1f : .5f, h = wide ? .5f : 1f;
            left = Math.min(left, x - w); top = Math.min(top, y - h);
            right = Math.max(right, x + w); bottom = Math.max(bottom, y + h);
        }
        void fit(float left, float top, float right, float bottom, float maxUnit) {
            // Largest scale at which the box plus MARGIN fits both axes, capped at maxUnit.
            unit = Math.min(maxUnit, Math.min((right - left) / (this.right - this.left + 2 * MARGIN),
                    (bottom - top) / (this.bottom - this.top + 2 * MARGIN)));
            // Centers the origin unless the box would overflow, then shifts just enough: a target
            // 0..100 and box -1..5 give unit ≈ 13.79, and 100 - 5.625 × 13.79 ≈ 22.4 beats 50, so
            // the box spans exactly 0..100.
            offsetX = Math.min(right - (this.right + MARGIN) * unit,
                    Math.max((left + right) / 2f, left - (this.left - MARGIN) * unit));
            offsetY = Math.min(bottom - (this.bottom + MARGIN) * unit,
                    Math.max((top + bottom) / 2f, top - (this.top - MARGIN) * unit));
        }
        Pose project(Cell cell) {
            float x = rotate ? -cell.y : cell.x, y = rotate ? cell.x : cell.y;
            int dx = rotate ? -cell.dy : cell.dx, dy = rotate ? cell.dx : cell.dy;
            // A tile pointing along +y gets angle 0; crosswise doubles add a quarter turn.
            float angle = normalizeAngle((float) Math.toDegrees(Math.atan2(dy, dx)) - 90f
                    + (cell.cross ? 90f : 0f));
            // A return direction, stored along y, moves onto x when the frame is rotated.
            return new Pose(cell.key, offsetX + x * unit, offsetY + y * unit,
                    unit * FACE_WIDTH, unit * FACE_LENGTH, angle, dx, dy, cell.bridge, cell.cross,
                    rotate ? -cell.returnDirection : 0, rotate ? 0 : cell.returnDirection);
        }
    }

    /**
     * Unscaled position in units; a nonzero returnDirection marks a bridge and is the y direction
     * the branch takes after it.
     */
    private static final class Cell {
        final int key; final float x, y; final int dx, dy; final boolean bridge, cross; final int returnDirection;
        Cell(int key, float x, float y, int dx, int dy, boolean cross, int returnDirection) {
            this.key = key; this.x = x; this.y = y; this.dx = dx; this.dy = dy;
            bridge = returnDirection != 0; this.cross = cross; this.returnDirection = returnDirection;
        }
    }

    private static final class Branch {
        /**
         * side is -1 left and 1 right; lane is the column's x, edge the open end's y, direction
         * the y travel sign, pip what the next key's tens digit must match, and straight the count
         * of plain tiles since the last turn.
         */
        final int side; float lane, edge; int direction, pip, straight; Cell last;
        Branch(int side, float originEdge, int pip) {
            this.side = side; this.pip = pip; this.direction = side; edge = side * originEdge;
        }
        boolean appendAll(int[] keys, boolean[] used, List<Cell> cells) {
            for (int key : keys) {
                if (!allowed(key, used)) return false;
                // The units digit stays open: with pip 6, key 64 joins and leaves 4.
                Cell cell = next(key); used[identity(key)] = true; cells.add(cell); last = cell;
                pip = key % 10;
                // A new lane starts half a unit past the bridge center, travel reverses, and edge
                // restarts half a unit beyond the bridge.
                if (cell.bridge) {
                    lane = cell.x + side * .5f; direction = cell.returnDirection;
                    edge = cell.y + direction * .5f; straight = 0;
                } else { edge += direction * (cell.cross ? 1f : 2f); straight++; }
            }
            return true;
        }
        /**
         * Hypothetical next cell; branch state is unchanged.
         */
        Cell preview(int key, boolean[] used) { return allowed(key, used) ? next(key) : null; }
        void reserveNext(Frame frame) {
            int pip = this.pip;
            // next only checks whether a key is a double, so these keys need not be available.
            Cell doublePiece = next(pip * 10 + pip);
            frame.include(doublePiece);
            Cell next = next(pip * 10 + (pip + 1) % 10);
            frame.include(next);
        }
        private boolean allowed(int key, boolean[] used) {
            return tileKey(key) && key / 10 == pip && !used[identity(key)];
        }
        private Cell next(int key) {
            // The bridge lies sideways past the last tile, its center 1 beyond that tile's outer
            // side (1 out for a crosswise double, .5 for a plain tile) and half a unit back from
            // the edge.
            if (straight > 0 && direction * edge >= CORNER) {
                float outward = last.cross ? 1f : .5f; float nextEdge = edge - direction * .5f;
                return new Cell(key, lane + side * (outward + 1f), nextEdge, side, 0, false, -direction);
            }
            // Doubles lie crosswise except straight after a bridge.
            boolean cross = isDouble(key) && !(last != null && last.bridge);
            float step = cross ? .5f : 1f;
            return new Cell(key, lane, edge + direction * step, 0, direction, cross, 0);
        }

    }
}
