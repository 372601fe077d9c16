/*
 * Draws an overlay between two nearby players' positions on a host view: a dashed connector, an
 * eyes badge that moves along a planned route, and a distance label placed away from protected
 * areas and earlier labels. Per frame, beginFrame resets the per-frame lists and hashes the
 * geometry, drawPair runs once per pair, and endFrame drops state for pairs not drawn and posts a
 * delayed invalidate while motion continues. The listeners on the host clear motion and cancel the
 * pending redraw when focus changes or the view detaches. Static helpers build player-name maps,
 * text descriptions of pairs and standalone badge drawables.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NearbySeatConnector {

    /**
     * Nominal glyph height in badge units; icon divides the bounds by this and BADGE_WIDTH to find
     * the scale at which the glyph fits.
     */
    private static final float BADGE_HEIGHT = 14f;

    static final float BADGE_WIDTH = 22f;

    static final String LABEL = "Jugadores cerca";

    static final String PLAYER_LABEL = "Cerca de otro jugador";

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final NearbyPairMotion motion = new NearbyPairMotion();
    /**
     * Rebuilt in every beginFrame from the non-empty areas; connectors are clipped out of these
     * boxes, routes are planned around them, and labels must not overlap them.
     */
    private final List<NearbyPairRoute.Box> protectedBoxes = new ArrayList<>();
    /**
     * Distance-label boxes already placed this frame, so a later pair's label skips any position
     * that would cover an earlier one.
     */
    private final List<NearbyPairRoute.Box> placedLabels = new ArrayList<>();
    /**
     * Keys of the pairs drawn since beginFrame; endFrame keeps motion state and cached routes only
     * for these.
     */
    private final Set<String> visiblePairs = new HashSet<>();
    /**
     * Keyed by pair key plus a role ("eyes", "tiny-eyes" or "meters"), so one pair can hold
     * several cached routes.
     */
    private final Map<String, RouteEntry> routes = new HashMap<>();

    private View host;
    private TableLocationAdvisory.Snapshot frameSnapshot;
    private long frameNow;
    private boolean reduced;
    private float width;
    private float height;
    private long geometryKey;
    /**
     * Elapsed-realtime time the pending redraw is due, or -1 when none is posted.
     */
    private long scheduledAt = -1L;

    /**
     * Resets scheduledAt before invalidating, so the endFrame that runs during the resulting draw
     * is free to post the next redraw.
     */
    private final Runnable redraw = () -> {
        scheduledAt = -1L;
        View current = host;
        if (current != null && current.isShown() && current.hasWindowFocus()) {
            current.invalidate();
        }
    };

    /**
     * Any focus change restarts the motion from scratch; only a gain of focus asks for a new draw.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focus =
            hasFocus -> {
                motion.clear();
                cancelScheduled();
                View current = host;
                if (hasFocus && current != null) {
                    current.invalidate();
                }
            };

    private final View.OnAttachStateChangeListener attachment =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                    motion.clear();
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                    motion.clear();
                    cancelScheduled();
                    // The listeners remove themselves and host becomes null, so a later beginFrame
                    // with this same view sees a new host and registers both listeners again.
                    detached.removeOnAttachStateChangeListener(this);
                    if (detached.getViewTreeObserver().isAlive()) {
                        detached.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
                    }
                    if (host == detached) {
                        host = null;
                    }
                }
            };

    /**
     * Maps each player's "userId", or "id" when that is absent, to its "name", defaulting to
     * "Jugador". A null array gives an empty map, null entries are skipped, and a repeated id
     * keeps the last player's name.
     */
    static Map<String, String> names(JSONArray players) {
        Map<String, String> result = new HashMap<>();
        if (players == null) {
            return result;
        }
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null) {
                result.put(
                        player.optString("userId", player.optString("id")),
                        player.optString("name", "Jugador"));
            }
        }
        return result;
    }

    /**
     * Appends ". <first> y <second>: cerca" for each nearby pair whose two ids both appear in
     * names, plus " · N metros" when the distance is known; pairs with an unknown id add nothing.
     * For a distance of 3 the entry ends ": cerca · 3 metros". A null snapshot gives an empty
     * string; names must not be null.
     */
    static String describePairs(TableLocationAdvisory.Snapshot snapshot, Map<String, String> names) {
        StringBuilder description = new StringBuilder();
        if (snapshot == null) {
            return "";
        }
        for (TableLocationAdvisory.Pair pair : snapshot.nearby) {
            if (!names.containsKey(pair.first) || !names.containsKey(pair.second)) {
                continue;
            }
            description.append(". ")
                    .append(names.get(pair.first))
                    .append(" y ")
                    .append(names.get(pair.second))
                    .append(": cerca");
            if (pair.distanceMeters != null) {
                description.append(" · ").append(pair.distanceMeters).append(" metros");
            }
        }
        return description.toString();
    }

    /**
     * Removes the pending redraw from the current host, so it has to run before host is replaced.
     */
    private void cancelScheduled() {
        View current = host;
        if (current != null) {
            current.removeCallbacks(redraw);
        }
        scheduledAt = -1L;
    }

    /**
     * With frameSnapshot null, drawPair draws nothing until the next beginFrame.
     */
    void clear() {
        frameSnapshot = null;
        motion.clear();
        cancelScheduled();
        visiblePairs.clear();
        routes.clear();
    }

    /**
     * Must run before the frame's drawPair calls. A new host view first moves the listeners off
     * the old one. Motion counts as reduced when animators are disabled or the view lacks focus,
     * and an unfocused view also has its motion cleared before the snapshot is accepted.
     */
    void beginFrame(View hostView, TableLocationAdvisory.Snapshot snapshot, RectF[] areas) {
        if (host != hostView) {
            cancelScheduled();
            if (host != null) {
                host.removeOnAttachStateChangeListener(attachment);
                if (host.getViewTreeObserver().isAlive()) {
                    host.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
                }
            }
            host = hostView;
            hostView.addOnAttachStateChangeListener(attachment);
            host.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        }
        frameSnapshot = snapshot;
        frameNow = SystemClock.elapsedRealtime();
        reduced = !ValueAnimator.areAnimatorsEnabled() || !hostView.hasWindowFocus();
        width = hostView.getWidth();
        height = hostView.getHeight();
        if (!hostView.hasWindowFocus()) {
            motion.clear();
        }
        motion.accept(snapshot, frameNow);
        visiblePairs.clear();
        placedLabels.clear();
        protectedBoxes.clear();
        if (areas != null) {
            for (RectF area : areas) {
                if (area != null && !area.isEmpty()) {
                    protectedBoxes.add(
                            new NearbyPairRoute.Box(area.left, area.top, area.right, area.bottom));
                }
            }
        }
        // Hash of the view size and protected areas; cached routes are invalidated when it changes.
        geometryKey = 31L * Float.floatToIntBits(width) + Float.floatToIntBits(height);
        // Folds in each box's four edges in list order, so the same areas in another order give a
        // different key and replan the routes.
        for (NearbyPairRoute.Box area : protectedBoxes) {
            geometryKey = 31L * geometryKey + Float.floatToIntBits(area.left);
            geometryKey = 31L * geometryKey + Float.floatToIntBits(area.top);
            geometryKey = 31L * geometryKey + Float.floatToIntBits(area.right);
            geometryKey = 31L * geometryKey + Float.floatToIntBits(area.bottom);
        }
    }

    /**
     * Extends geometryKey with the endpoints and the label's half-size; a cached route is reused
     * only when the whole key matches. A null plan result is cached as well, so a pair with no
     * route is not planned again until the geometry or the endpoints change.
     */
    private NearbyPairRoute route(
            TableLocationAdvisory.Pair pair,
            String role,
            NearbyPairRoute.Point start,
            NearbyPairRoute.Point end,
            float halfWidth,
            float halfHeight) {
        String pairRole = pair.key() + ':' + role;
        long key = geometryKey;
        for (float value :
                new float[] {start.x, start.y, end.x, end.y, halfWidth, halfHeight}) {
            key = 31L * key + Float.floatToIntBits(value);
        }
        RouteEntry entry = routes.get(pairRole);
        if (entry != null && entry.key == key) {
            return entry.route;
        }
        NearbyPairRoute route =
                NearbyPairRoute.plan(
                        start, end, width, height, halfWidth, halfHeight, protectedBoxes);
        routes.put(pairRole, new RouteEntry(pair.key(), key, route));
        return route;
    }

    /**
     * Same as the full overload with the distance label shown.
     */
    void drawPair(
            Canvas canvas,
            TableLocationAdvisory.Pair pair,
            float firstX,
            float firstY,
            float secondX,
            float secondY,
            float scale) {
        drawPair(canvas, pair, firstX, firstY, secondX, secondY, scale, true);
    }

    /**
     * Draws nothing and does not mark the pair visible when there is no snapshot, scale is not
     * positive, or the host is missing or hidden. The connector's clipping runs between save and
     * restoreToCount, so the cut-outs do not affect the label or badge drawn after it. A negative
     * motion progress means no badge this frame.
     */
    void drawPair(
            Canvas canvas,
            TableLocationAdvisory.Pair pair,
            float firstX,
            float firstY,
            float secondX,
            float secondY,
            float scale,
            boolean showDistance) {
        if (frameSnapshot == null || scale <= 0f || host == null || !host.isShown()) {
            return;
        }
        visiblePairs.add(pair.key());
        int checkpoint = canvas.save();
        for (NearbyPairRoute.Box area : protectedBoxes) {
            canvas.clipOutRect(area.left, area.top, area.right, area.bottom);
        }
        draw(canvas, firstX, firstY, secondX, secondY, scale);
        canvas.restoreToCount(checkpoint);
        NearbyPairRoute.Point first = new NearbyPairRoute.Point(firstX, firstY);
        NearbyPairRoute.Point second = new NearbyPairRoute.Point(secondX, secondY);
        if (showDistance && pair.distanceMeters != null) {
            drawMeters(canvas, pair, first, second, scale);
        }
        float progress = motion.progress(pair, frameNow, reduced);
        if (progress < 0f) {
            return;
        }
        // With scale 2, badgeScale is 0.84 and glyphWidth 18.48, so the route must leave a
        // half-width of 2 + 9.24 = 11.24 and a half-height of 6.72.
        float badgeScale = 0.42f * scale;
        float glyphWidth = BADGE_WIDTH * badgeScale;
        NearbyPairRoute eyes =
                route(
                        pair,
                        "eyes",
                        first,
                        second,
                        scale + glyphWidth / 2f,
                        badgeScale * 8f);
        // When the full-size badge has no route, retries with a smaller badge under its own cache
        // role, so both results stay cached side by side.
        if (eyes == null) {
            badgeScale = 0.24f * scale;
            glyphWidth = BADGE_WIDTH * badgeScale;
            eyes =
                    route(
                            pair,
                            "tiny-eyes",
                            first,
                            second,
                            scale + glyphWidth / 2f,
                            badgeScale * 8f);
        }
        if (eyes == null) {
            return;
        }
        NearbyPairRoute.Point point = eyes.at(progress);
        drawBadge(canvas, point.x, point.y, badgeScale);
    }

    /**
     * Sizes the label from the text width plus the badge gap and padding. Candidates are tried in
     * order: route points at 50%, 35%, 65%, 20% and 80%, then 13 and 22 scaled units above and
     * below each endpoint. The first box that stays 1 px inside the view and clears both protected
     * areas and placed labels is drawn; if none fits, no label appears.
     */
    private void drawMeters(
            Canvas canvas,
            TableLocationAdvisory.Pair pair,
            NearbyPairRoute.Point first,
            NearbyPairRoute.Point second,
            float scale) {
        String distance = pair.distanceMeters + " m";
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        ink.setTextSize(8f * scale);
        float gap = scale * 9.24f;
        float halfWidth = (ink.measureText(distance) + gap + 7f * scale) / 2f;
        float halfHeight = 13f * scale / 2f;
        NearbyPairRoute route = route(pair, "meters", first, second, halfWidth, halfHeight);
        List<NearbyPairRoute.Point> candidates = new ArrayList<>();
        if (route != null) {
            for (float ratio : new float[] {0.5f, 0.35f, 0.65f, 0.2f, 0.8f}) {
                candidates.add(route.at(ratio));
            }
        }
        // Endpoint offsets are added even when no route was found, so a label can still be placed.
        for (NearbyPairRoute.Point endpoint : new NearbyPairRoute.Point[] {first, second}) {
            for (float offset : new float[] {-13f, 13f, -22f, 22f}) {
                candidates.add(new NearbyPairRoute.Point(
                        endpoint.x, endpoint.y + offset * scale));
            }
        }
        for (NearbyPairRoute.Point candidate : candidates) {
            NearbyPairRoute.Box label =
                    new NearbyPairRoute.Box(
                            candidate.x - halfWidth,
                            candidate.y - halfHeight,
                            candidate.x + halfWidth,
                            candidate.y + halfHeight);
            if (label.left < 1f
                    || label.right > width - 1f
                    || label.top < 1f
                    || label.bottom > height - 1f
                    || overlaps(label, protectedBoxes)
                    || overlaps(label, placedLabels)) {
                continue;
            }
            // Recorded before drawing so labels of later pairs in this frame avoid it.
            placedLabels.add(label);
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xED17241C);
            canvas.drawRoundRect(
                    label.left, label.top, label.right, label.bottom,
                    4f * scale, 4f * scale, ink);
            // The badge sits inside the label's left edge, within the gap reserved before the
            // text.
            drawBadge(
                    canvas,
                    label.left + gap / 2f + 2f * scale,
                    candidate.y,
                    0.42f * scale);
            ink.setColor(0xFFFFEDCD);
            ink.setStyle(Paint.Style.FILL);
            ink.setTypeface(Typeface.DEFAULT_BOLD);
            ink.setTextSize(8f * scale);
            canvas.drawText(
                    distance, label.left + gap + 4f * scale, candidate.y + 2.8f * scale, ink);
            return;
        }
    }

    /**
     * Strict comparisons, so boxes that only share an edge do not count as overlapping.
     */
    private static boolean overlaps(
            NearbyPairRoute.Box box, List<NearbyPairRoute.Box> obstacles) {
        for (NearbyPairRoute.Box obstacle : obstacles) {
            if (box.left < obstacle.right
                    && box.right > obstacle.left
                    && box.top < obstacle.bottom
                    && box.bottom > obstacle.top) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prunes motion and routes of pairs not drawn since beginFrame, then schedules the next redraw
     * only for an attached, shown, focused host with at least one visible pair. A negative delay
     * from motion means there is nothing left to animate.
     */
    void endFrame() {
        motion.retain(visiblePairs);
        routes.values().removeIf(entry -> !visiblePairs.contains(entry.pair));
        if (host == null
                || !host.isAttachedToWindow()
                || !host.isShown()
                || !host.hasWindowFocus()
                || visiblePairs.isEmpty()) {
            cancelScheduled();
            return;
        }
        long delay = motion.nextDelay(frameNow, reduced);
        if (delay < 0L) {
            cancelScheduled();
            return;
        }
        long due = frameNow + delay;
        // Keeps a redraw already due between now and 20 ms after the new target: with frameNow
        // 1000 and delay 100, a pending 1110 is kept while 1130 is replaced.
        if (scheduledAt >= frameNow && scheduledAt <= due + 20L) {
            return;
        }
        cancelScheduled();
        scheduledAt = due;
        // The delay is counted from the current time rather than frameNow, since drawing has taken
        // time, and is at least 1 ms.
        host.postDelayed(redraw, Math.max(1L, scheduledAt - SystemClock.elapsedRealtime()));
    }

    /**
     * Draws dashes centred on the midpoint along the line between the points, each 2.5 scaled
     * units long every 5 units, over at most 26 scaled units each side or half the distance. With
     * distance 200 and scale 2, span is 52, giving dashes from -52 to 52 in steps of 10, the last
     * cut to end at 52. Points closer than scale draw nothing.
     */
    void draw(
            Canvas canvas,
            float firstX,
            float firstY,
            float secondX,
            float secondY,
            float scale) {
        float distance = (float) Math.hypot(secondX - firstX, secondY - firstY);
        if (distance < scale) {
            return;
        }
        float centerX = (firstX + secondX) / 2f;
        float centerY = (firstY + secondY) / 2f;
        float span = Math.min(26f * scale, distance / 2f);
        float directionX = (secondX - firstX) / distance;
        float directionY = (secondY - firstY) / distance;
        ink.setColor(0xFFE7BF85);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(Math.max(1f, 1.1f * scale));
        ink.setStrokeCap(Paint.Cap.ROUND);
        for (float start = -span; start < span; start += 5f * scale) {
            float end = Math.min(start + 2.5f * scale, span);
            canvas.drawLine(
                    centerX + directionX * start,
                    centerY + directionY * start,
                    centerX + directionX * end,
                    centerY + directionY * end,
                    ink);
        }
    }

    /**
     * Draws two eyes 5 scaled units either side of the centre, each a filled 8 by 10.6 oval with
     * an outline and a pupil offset right and down. The pupil takes the outline colour, since the
     * colour is not set again after the stroke. The shared paint is reset for every shape because
     * other methods change it.
     */
    void drawBadge(Canvas canvas, float centerX, float centerY, float scale) {
        if (scale <= 0f) {
            return;
        }
        for (int side = 0; side < 2; side++) {
            float eyeX = centerX + (side == 0 ? -5f : 5f) * scale;
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xFFFFF1D2);
            canvas.drawOval(
                    eyeX - 4f * scale,
                    centerY - 5.3f * scale,
                    eyeX + 4f * scale,
                    centerY + 5.3f * scale,
                    ink);
            ink.setStyle(Paint.Style.STROKE);
            ink.setColor(0xFF203129);
            ink.setStrokeWidth(0.55f * scale);
            canvas.drawOval(
                    eyeX - 4f * scale,
                    centerY - 5.3f * scale,
                    eyeX + 4f * scale,
                    centerY + 5.3f * scale,
                    ink);
            ink.setStyle(Paint.Style.FILL);
            canvas.drawCircle(eyeX + 0.6f * scale, centerY + 0.3f * scale, 2.05f * scale, ink);
        }
    }

    /**
     * Bounds are (22 - 5) by 12 density units. At density 2 that is 34 by 24 px, giving scale
     * min(34 / 22, 24 / 14) ≈ 1.545. Each drawable owns a separate connector, so its paint is not
     * shared with any overlay.
     */
    static Drawable icon(float density) {
        Drawable drawable =
                new Drawable() {
                    private final NearbySeatConnector connector = new NearbySeatConnector();

                    @Override
                    public void draw(Canvas canvas) {
                        float scale = Math.min(
                                getBounds().width() / BADGE_WIDTH,
                                getBounds().height() / BADGE_HEIGHT);
                        connector.drawBadge(
                                canvas,
                                getBounds().exactCenterX(),
                                getBounds().exactCenterY(),
                                scale);
                    }

                    @Override
                    public void setAlpha(int alpha) {}

                    @Override
                    public void setColorFilter(ColorFilter colorFilter) {}

                    @Override
                    public int getOpacity() {
                        return PixelFormat.TRANSLUCENT;
                    }
                };
        drawable.setBounds(
                0,
                0,
                Math.round((BADGE_WIDTH - 5f) * density),
                Math.round(12f * density));
        return drawable;
    }

    /**
     * Accepts only 0 to 10 metres and throws IllegalArgumentException otherwise. The bounds are 36
     * density units wide, or 41 for the two-digit "10 m", with the badge centred 8.5 units from
     * the left and the text starting at 20.
     */
    static Drawable distanceIcon(float density, int meters, int color) {
        if (meters < 0 || meters > 10) {
            throw new IllegalArgumentException("Invalid declared distance");
        }
        Drawable drawable =
                new Drawable() {
                    private final NearbySeatConnector connector = new NearbySeatConnector();
                    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

                    @Override
                    public void draw(Canvas canvas) {
                        float centerY = getBounds().exactCenterY();
                        connector.drawBadge(
                                canvas,
                                getBounds().left + 8.5f * density,
                                centerY,
                                0.74f * density);
                        text.setTypeface(Typeface.DEFAULT_BOLD);
                        text.setTextSize(9f * density);
                        text.setColor(color);
                        canvas.drawText(
                                meters + " m",
                                getBounds().left + 20f * density,
                                centerY + 3f * density,
                                text);
                    }

                    @Override
                    public void setAlpha(int alpha) {}

                    @Override
                    public void setColorFilter(ColorFilter colorFilter) {}

                    @Override
                    public int getOpacity() {
                        return PixelFormat.TRANSLUCENT;
                    }
                };
        int width = meters < 10 ? 36 : 41;
        drawable.setBounds(
                0,
                0,
                Math.round(width * density),
                Math.round(14f * density));
        return drawable;
    }

    /**
     * Keeps the pair key so endFrame can evict routes of pairs no longer drawn; route may be null
     * when planning found no path.
     */
    private static final class RouteEntry {

        final String pair;

        final long key;

        final NearbyPairRoute route;

        RouteEntry(String pair, long key, NearbyPairRoute route) {
            this.pair = pair;
            this.key = key;
            this.route = route;
        }
    }
}
