/*
 * Animates money chips on an overlay View, each sliding from one on-screen anchor to another.
 * Callers pass movements to enqueue, which schedules timed Flight entries and asks for a label
 * refresh; onDraw then advances every flight from the uptime clock, drawing it through drawFlight,
 * point and drawAmount. While flights are in the air, pendingPot and pendingCredit report the
 * amounts still moving, and updateLabels is posted whenever one lands. completeThen stores one
 * callback that onDraw posts once the queue drains, and clear drops both the flights and that
 * callback.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

final class ChessChipMotion extends View {
    private static final long STAGGER = 100L, TRAVEL = 720L, HOLD = 190L;
    private static final int COPPER = 0xfff4bd88, RED = 0xfff48686, GREEN = 0xff91e5ae;

    private final ArrayList<Flight> flights = new ArrayList<>();
    private final IntFunction<View> anchor;
    private final Runnable updateLabels;
    private final float density;
    private final int[] window = new int[2], spot = new int[2];
    private final Paint surface = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Runnable after;

    ChessChipMotion(Context context, IntFunction<View> anchor, Runnable updateLabels) {
        super(context);
        this.anchor = anchor;
        this.updateLabels = updateLabels;
        density = getResources().getDisplayMetrics().density;
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        text.setTextSize(dp(15));
        setTag("chess.chip-motion");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false); setFocusable(false);
    }

    /**
     * A new batch starts 55 ms from now, but never before the last queued flight lands, and each
     * movement then departs STAGGER later than the one before. For example, three movements on an
     * empty queue at time t depart at t+55, t+155 and t+255. Movements to spot 3 are never queued.
     */
    void enqueue(List<ChessChipFlow.Movement> movements) {
        if (movements.isEmpty() || !ValueAnimator.areAnimatorsEnabled()) return;
        long departure = SystemClock.uptimeMillis() + 55;
        if (!flights.isEmpty()) departure = Math.max(departure, flights.get(flights.size() - 1).departure + TRAVEL);
        for (ChessChipFlow.Movement movement : movements) {
            if (movement.to == 3) continue;
            flights.add(new Flight(movement, departure)); departure += STAGGER;
        }
        updateLabels.run(); invalidate();
    }

    // Spot 2 is the pot.
    BigDecimal pendingPot() {
        BigDecimal pot = BigDecimal.ZERO;
        for (Flight flight : flights) if (!flight.arrived) {
            if (flight.movement.from == 2)
                pot = pot.add(flight.movement.visualAmount == null ? flight.movement.amount : flight.movement.visualAmount);
            if (flight.movement.to == 2) pot = pot.subtract(flight.movement.amount);
        }
        return pot;
    }

    /**
     * Sums the amounts of the flights still heading to the given spot; the result is zero when
     * none are.
     */
    BigDecimal pendingCredit(int spot) {
        BigDecimal credit = BigDecimal.ZERO;
        for (Flight flight : flights) if (!flight.arrived && flight.movement.to == spot)
            credit = credit.add(flight.movement.amount);
        return credit;
    }

    /**
     * Returns false when nothing is queued, so the caller has to run the action itself; otherwise
     * the action replaces any stored one and runs after the last flight is removed.
     */
    boolean completeThen(Runnable action) {
        if (flights.isEmpty()) return false;
        after = action; return true;
    }

    void clear() { flights.clear(); after = null; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (flights.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        boolean landed = false;
        if (!ValueAnimator.areAnimatorsEnabled()) { flights.clear(); landed = true; }
        else for (int index = flights.size() - 1; index >= 0; index--) {
            Flight flight = flights.get(index);
            long age = now - flight.departure;
            if (age >= TRAVEL && !flight.arrived) { flight.arrived = true; landed = true; }
            if (age >= TRAVEL + HOLD) flights.remove(index); else if (age >= 0) drawFlight(canvas, flight.movement, age);
        }
        // The labels are refreshed after a landing, because arrived flights no longer count in
        // pendingPot or pendingCredit.
        if (landed) post(updateLabels);
        if (flights.isEmpty() && after != null) { Runnable next = after; after = null; post(next); return; }
        if (!flights.isEmpty()) postInvalidateOnAnimation();
    }

    private void drawFlight(Canvas canvas, ChessChipFlow.Movement movement, long age) {
        PointF from = point(movement.from), to = point(movement.to);
        if (from == null || to == null) return;
        float progress = Math.min(1f, age / (float) TRAVEL);
        // The smoothstep curve eases both ends of the trip. The sine arc is zero at both ends and
        // 1 at the midpoint, which bows the path up to 54 dp downward. The colour follows the raw
        // progress rather than the eased value, going from red to copper for a move into the pot
        // and from copper to green otherwise. After TRAVEL the alpha falls linearly: at age 815 it
        // is round(255 × 0.5) = 128.
        float eased = progress * progress * (3f - 2f * progress);
        float arc = (float) Math.sin(eased * Math.PI);
        if (movement.to != 3) {
            boolean loss = movement.to == 2;
            int color = mix(loss ? RED : COPPER, loss ? COPPER : GREEN, progress);
            drawAmount(canvas, from.x + (to.x - from.x) * eased, from.y + (to.y - from.y) * eased + dp(54) * arc,
                    movement.visualAmount == null ? "Bote"
                            : (loss ? "−" : "+") + ChipDisplay.amount(movement.visualAmount),
                    color, age < TRAVEL ? 255 : Math.round(255 * (1f - (age - TRAVEL) / (float) HOLD)));
        }
    }

    private PointF point(int spotId) {
        View view = anchor.apply(spotId);
        // Returns null until both views have been laid out. The result is the anchor's centre,
        // converted into this view's coordinates, with y kept at least 20 dp from the top and
        // bottom edges.
        if (view == null || view.getWidth() < 1 || getWidth() < 1) return null;
        getLocationInWindow(window); view.getLocationInWindow(spot);
        float x = spot[0] - window[0] + view.getWidth() / 2f;
        float y = spot[1] - window[1] + view.getHeight() / 2f;
        if (spotId == 3) x += view.getWidth() / 3f;
        return new PointF(x, Math.max(dp(20), Math.min(getHeight() - dp(20), y)));
    }

    private void drawAmount(Canvas canvas, float cx, float cy, String value, int color, int alpha) {
        // The text is cut to fit the view width less 24 dp, and never to less than 24 dp. The chip
        // is half the text width plus 8 dp on each side of the centre, and its centre is clamped
        // so the chip stays 2 dp inside the view.
        CharSequence label = TextUtils.ellipsize(value, text, Math.max(dp(24), getWidth() - dp(24)), TextUtils.TruncateAt.END);
        float width = text.measureText(label, 0, label.length()), chip = width / 2f + dp(8);
        cx = Math.max(dp(2) + chip, Math.min(getWidth() - chip - dp(2), cx));
        float top = cy - dp(14), bottom = cy + dp(14);
        // The fill is drawn at 93% of the given alpha, and then the outline and text are drawn at
        // the full alpha. The baseline is offset by half of ascent plus descent, which centres the
        // glyphs vertically on cy.
        surface.setStyle(Paint.Style.FILL); surface.setColor(0xff192821); surface.setAlpha(alpha * 93 / 100);
        canvas.drawRoundRect(cx - chip, top, cx + chip, bottom, dp(11), dp(11), surface);
        surface.setStyle(Paint.Style.STROKE); surface.setStrokeWidth(dp(1.3f)); surface.setColor(color); surface.setAlpha(alpha);
        canvas.drawRoundRect(cx - chip, top, cx + chip, bottom, dp(11), dp(11), surface);
        text.setColor(color); text.setAlpha(alpha);
        canvas.drawText(label, 0, label.length(), cx - width / 2f, cy - (text.ascent() + text.descent()) / 2f, text);
    }

    /**
     * Blends each RGB channel linearly and forces the result opaque. A ratio of 0 gives the first
     * colour and 1 gives the second; for example, blending 0x86 and 0xbd at 0.5 gives round(161.5)
     * = 162.
     */
    private static int mix(int first, int second, float ratio) {
        float inverse = 1f - ratio;
        return 0xff000000 | (Math.round(((first >> 16) & 255) * inverse + ((second >> 16) & 255) * ratio) << 16)
                | (Math.round(((first >> 8) & 255) * inverse + ((second >> 8) & 255) * ratio) << 8)
                | Math.round((first & 255) * inverse + (second & 255) * ratio);
    }

    private float dp(float value) { return density * value; }
    private static final class Flight {
        final ChessChipFlow.Movement movement; final long departure; boolean arrived;
        Flight(ChessChipFlow.Movement movement, long departure) { this.movement = movement; this.departure = departure; }
    }
}
