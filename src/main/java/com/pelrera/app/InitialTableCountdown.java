/*
 * Shows a "starts in N" badge centred over a board view that is supplied on demand, for a table
 * whose round has not yet begun. show converts a server-clock deadline to the local
 * elapsed-realtime clock and makes the view visible only when the converted deadline is positive.
 * onDraw finds the board's centre in this view's coordinates and hands it to the static draw,
 * which renders either the whole-second count or a "starting" badge. While seconds remain, draw
 * schedules its own next redraw, so the countdown advances without further calls to show.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.function.Supplier;

/** Countdown for live tables whose round has not begun. The server sends the
 * absolute round deadline; rendering converts it once to the local
 * monotonic clock. */
final class InitialTableCountdown extends View {
    /**
     * One static Paint is shared by every instance, so draw sets the style, colour, size and
     * typeface again before each use instead of relying on earlier state.
     */
    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Supplier<View> board;
    private final int[] origin = new int[2];
    private final int[] anchor = new int[2];
    private long deadline;

    InitialTableCountdown(Context context, Supplier<View> currentBoard) {
        super(context);
        board = currentBoard;
        setVisibility(View.GONE);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Shows the given server-clock deadline immediately. */
    void show(long deadline, long serverNow) {
        // The stored deadline is on the elapsedRealtime clock, which is what onDraw later compares
        // it with.
        this.deadline = NextRoundCountdown.deadlineOnClock(
                deadline, serverNow, SystemClock.elapsedRealtime());
        setVisibility(this.deadline > 0 ? VISIBLE : GONE);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        View currentBoard = board.get();
        // A missing board or one not yet laid out has no centre to anchor to, so nothing is drawn
        // until a later pass.
        if (currentBoard == null || currentBoard.getWidth() == 0 || currentBoard.getHeight() == 0) return;
        getLocationInWindow(origin);
        currentBoard.getLocationInWindow(anchor);
        // Both locations are window coordinates, so their difference plus half the board's size is
        // the board's centre relative to this view.
        draw(this, canvas, anchor[0] - origin[0] + currentBoard.getWidth() * 0.5f,
                anchor[1] - origin[1] + currentBoard.getHeight() * 0.5f,
                deadline, SystemClock.elapsedRealtime());
    }

    /**
     * Rounds the remaining time up to whole seconds and caps it at 5. It returns -1 when either
     * time is not positive and 0 once the deadline has passed. For example, 4001 ms left gives
     * 4000/1000+1 = 5, exactly 1000 ms gives 1, 1 ms gives 1, and 6000 ms gives 6, which is capped
     * to 5.
     */
    static int seconds(long deadlineElapsed, long nowElapsed) {
        if (deadlineElapsed <= 0 || nowElapsed <= 0) return -1;
        long remaining = deadlineElapsed - nowElapsed;
        if (remaining <= 0) return 0;
        return (int) Math.min(5, (remaining - 1) / 1_000L + 1);
    }

    static void draw(View owner, Canvas canvas, float centerX, float centerY,
            long deadlineElapsed, long nowElapsed) {
        int seconds = seconds(deadlineElapsed, nowElapsed);
        if (seconds < 0 || !owner.isShown()) return;
        float density = owner.getResources().getDisplayMetrics().density;
        // Scale is the display density, limited so the badge fits in a 170-unit square. For
        // example, density 3 with a smaller side of 340 px gives min(3, 2) = 2.
        float scale = Math.min(density,
                Math.min(owner.getWidth(), owner.getHeight()) / 170f);
        if (scale <= 0) return;
        boolean counting = seconds > 0;
        // The values are half-extents: a counting badge is 130 by 98 units, and the final badge is
        // 156 by 44.
        float width = scale * (counting ? 65f : 78f);
        float height = scale * (counting ? 49f : 22f);
        float radius = scale * 16f;
        INK.setStyle(Paint.Style.FILL); INK.setColor(0xf51b3025);
        canvas.drawRoundRect(centerX - width, centerY - height,
                centerX + width, centerY + height, radius, radius, INK);
        INK.setColor(0xffc68d59); INK.setStyle(Paint.Style.STROKE);
        INK.setStrokeWidth(scale);
        canvas.drawRoundRect(centerX - width, centerY - height,
                centerX + width, centerY + height, radius, radius, INK);
        INK.setStyle(Paint.Style.FILL); INK.setTextAlign(Paint.Align.CENTER);
        INK.setTypeface(Typeface.DEFAULT_BOLD);
        if (counting) {
            INK.setColor(0xffffd4a5); INK.setTextSize(14f * scale);
            canvas.drawText("Empieza en", centerX, centerY - 23f * scale, INK);
            INK.setTextSize(49f * scale);
            canvas.drawText(Integer.toString(seconds), centerX, centerY + 29f * scale, INK);
            // Redraws are scheduled only while counting, so once the badge reaches the "starting"
            // state it stops invalidating itself.
            owner.postInvalidateDelayed(NextRoundCountdown.nextTick(deadlineElapsed, nowElapsed));
        } else {
            INK.setColor(0xffffd4a5); INK.setTextSize(15f * scale);
            canvas.drawText("Comenzando…", centerX, centerY + 5f * scale, INK);
        }
    }
}
