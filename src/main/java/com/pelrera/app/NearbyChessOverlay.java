/*
 * Non-clickable, unfocusable view, hidden from accessibility, that draws connectors between the
 * two seat name labels. Each draw reads the current snapshot, measures both labels and the
 * protected views relative to itself, then runs one connector frame: beginFrame with the protected
 * boxes, drawPair for each nearby pair whose two users both sit here, and endFrame. The connector
 * is cleared whenever drawing cannot proceed, on clear() and on detach.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Draws nearby-pair connectors between the two seat name labels. */
final class NearbyChessOverlay extends View {
    private final NearbySeatConnector connector = new NearbySeatConnector();
    private final TextView[] names;
    private final String[] users;
    private final Supplier<TableLocationAdvisory.Snapshot> snapshot;
    private final Supplier<View[]> protectedViews;

    NearbyChessOverlay(Context context, TextView[] names, String[] users,
        Supplier<TableLocationAdvisory.Snapshot> snapshot, Supplier<View[]> protectedViews) {
        super(context);
        this.names = names; this.users = users; this.snapshot = snapshot;
        this.protectedViews = protectedViews;
        setClickable(false); setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private RectF box(View view, int[] origin) {
        // Null, hidden or zero-size views give null. Window coordinates become local by
        // subtracting this view's origin. For example, a label at window (120, 300) with the
        // overlay at (100, 200) starts at (20, 100).
        if (view == null || !view.isShown() || view.getWidth() < 1 || view.getHeight() < 1) return null;
        int[] at = new int[2]; view.getLocationInWindow(at);
        return new RectF(at[0] - origin[0], at[1] - origin[1],
            at[0] - origin[0] + view.getWidth(), at[1] - origin[1] + view.getHeight());
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TableLocationAdvisory.Snapshot current = snapshot.get();
        // Each early exit clears the connector, so nothing from an earlier frame remains drawn.
        if (current == null || users[0] == null || users[1] == null) { connector.clear(); return; }
        int[] origin = new int[2]; getLocationInWindow(origin);
        RectF[] boxes = {box(names[0], origin), box(names[1], origin)};
        if (boxes[0] == null || boxes[1] == null) { connector.clear(); return; }
        List<RectF> protectedBoxes = new ArrayList<>();
        // Protected views that cannot be measured are skipped rather than aborting the frame.
        for (View view : protectedViews.get()) {
            RectF box = box(view, origin);
            if (box != null) protectedBoxes.add(box);
        }
        connector.beginFrame(this, current, protectedBoxes.toArray(new RectF[0]));
        float density = getResources().getDisplayMetrics().density;
        for (TableLocationAdvisory.Pair pair : current.nearby) {
            int a = NearbySeatPresentation.index(users, pair.first);
            int b = NearbySeatPresentation.index(users, pair.second);
            // A negative index means that user is not in either seat, so the pair is skipped.
            if (a < 0 || b < 0) continue;
            RectF from = boxes[a];
            RectF to = boxes[b];
            // Each end sits 8dp in from the label's right edge at its vertical center; density
            // converts dp to pixels.
            connector.drawPair(canvas, pair, from.right - 8f * density, from.centerY(),
                to.right - 8f * density, to.centerY(), density, false);
        }
        connector.endFrame();
    }

    void clear() { connector.clear(); invalidate(); }
    @Override protected void onDetachedFromWindow() { connector.clear(); super.onDetachedFromWindow(); }
}
