/*
 * Plans a short obstacle-avoiding polyline between two points inside a margin-inset area, and
 * samples points along it. plan tries seven fixed shapes: the direct line, two single-elbow routes
 * and four detours along the inset edges. It rejects any segment hitting a margin-inflated blocker
 * and keeps the shortest survivor. at then maps progress 0..1 onto that polyline by distance.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.List;

final class NearbyPairRoute {
    static final class Point {
        final float x, y;
        Point(float x, float y) { this.x = x; this.y = y; }
    }

    static final class Box {
        final float left, top, right, bottom;
        Box(float left, float top, float right, float bottom) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
        boolean contains(float x, float y) {
            // Inclusive on all edges.
            return x >= left && x <= right && y >= top && y <= bottom;
        }
    }

    /**
     * Vertices from start to end, and their summed segment lengths as computed by plan.
     */
    final Point[] points;
    final float length;
    private NearbyPairRoute(Point[] points, float length) {
        this.points = points; this.length = length;
    }

    static NearbyPairRoute plan(Point start, Point end, float width, float height,
        float marginX, float marginY, List<Box> blockers) {
        float left = marginX + 1, top = marginY + 1;
        float right = width - marginX - 1, bottom = height - marginY - 1;
        // Usable area is inset by the margin plus one; a degenerate area or out-of-area endpoints
        // give null.
        if (left >= right || top >= bottom || start.x < left || start.x > right
            || start.y < top || start.y > bottom || end.x < left || end.x > right
            || end.y < top || end.y > bottom) return null;
        List<Box> inflated = new ArrayList<>();
        // Blockers grow by the margins on every side. For example, (10, 10, 20, 20) with margin 4
        // becomes (6, 6, 24, 24).
        for (Box blocker : blockers) inflated.add(new Box(blocker.left - marginX,
            blocker.top - marginY, blocker.right + marginX, blocker.bottom + marginY));
        Point[][] candidates = {
            {start, end},
            {start, new Point(start.x, end.y), end},
            {start, new Point(end.x, start.y), end},
            {start, new Point(left, start.y), new Point(left, end.y), end},
            {start, new Point(right, start.y), new Point(right, end.y), end},
            {start, new Point(start.x, top), new Point(end.x, top), end},
            {start, new Point(start.x, bottom), new Point(end.x, bottom), end}
        };
        NearbyPairRoute best = null;
        for (Point[] candidate : candidates) {
            boolean blocked = false;
            float candidateLength = 0;
            for (int i = 1; i < candidate.length; i++) {
                Point a = candidate[i - 1], b = candidate[i];
                for (Box box : inflated) if (intersects(a, b, box)) { blocked = true; break; }
                if (blocked) break;
                candidateLength += (float) Math.hypot(b.x - a.x, b.y - a.y);
            }
            // The strict < keeps the earlier candidate on ties, so the direct line wins. Zero
            // length is refused, so coincident endpoints return null.
            if (!blocked && candidateLength > 0 && (best == null || candidateLength < best.length)) {
                best = new NearbyPairRoute(candidate, candidateLength);
            }
        }
        return best;
    }

    Point at(float progress) {
        // For example, points (0,0), (30,0), (30,40) with length 70 and progress 0.5 give target
        // 35. That is 5 into the second segment, at (30, 5).
        float target = Math.max(0, Math.min(1, progress)) * length;
        for (int i = 1; i < points.length; i++) {
            Point a = points[i - 1], b = points[i];
            float segment = (float) Math.hypot(b.x - a.x, b.y - a.y);
            // Zero-length segments are skipped. Falling off the end, through float rounding,
            // returns the last point.
            if (target <= segment && segment > 0) {
                float t = target / segment;
                return new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
            }
            target -= segment;
        }
        return points[points.length - 1];
    }

    /** Liang-Barsky segment-box intersection, including segments starting inside a box. */
    static boolean intersects(Point a, Point b, Box box) {
        // The segment is a + t(b - a) for t in 0..1. The p and q pairs test the left, right, top
        // and bottom edges.
        float dx = b.x - a.x, dy = b.y - a.y;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
        float low = 0, high = 1;
        for (int i = 0; i < 4; i++) {
            // A segment parallel to an edge misses only when it lies outside that edge.
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else {
                float ratio = q[i] / p[i];
                // Entering edges raise low and leaving edges lower high; an empty interval is a
                // miss, while touching (low == high) counts as a hit.
                if (p[i] < 0) low = Math.max(low, ratio);
                else high = Math.min(high, ratio);
                if (low > high) return false;
            }
        }
        // A segment starting inside has all q non-negative, so it reaches here and counts as
        // intersecting.
        return true;
    }
}
