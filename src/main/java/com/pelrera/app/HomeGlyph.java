/*
 * Draws small outline icons on a 24-unit square grid, chosen by a kind string and scaled to fit
 * the drawable's bounds. The constructor sets up one stroke paint. draw centers and scales the
 * canvas, then traces the chosen shape, using line for open polylines. setAlpha and setColorFilter
 * change that same paint, so they affect every later draw.
 */
package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Dependency-free line icons for the home command surface. */
public final class HomeGlyph extends Drawable {
    /**
     * Selects the glyph in draw; a kind matching no case draws nothing.
     */
    private final String kind;
    /**
     * This paint is shared by every shape. Only the online status dot briefly switches it to FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Initial bounds are a dp-by-dp pixel square; a later setBounds replaces them.
     */
    public HomeGlyph(String kind, int color, int dp) {
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in 24-unit grid units because draw scales the canvas, so at 48 px it
        // renders 3.2 px wide.
        paint.setStrokeWidth(1.6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A dp of 24 gives a 24 px square, so grid units map one to one until the bounds change.
        setBounds(0, 0, dp, dp);
    }

    /**
     * Points are x,y pairs, the first pair being the start; an odd count throws on the missing y.
     */
    private void line(Canvas canvas, float... points) {
        // Each call starts a new Path. The path is left open, so its ends join only when the
        // points repeat the start, as in send.
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        // Starting at index 2 skips the moveTo pair. A single pair makes a path with no segments.
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Using the shorter side keeps the icon square in non-square bounds.
        float s = Math.min(b.width(), b.height());
        // Empty bounds draw nothing and never reach a zero scale.
        if (s <= 0) return;
        int save = canvas.save();
        // Centers the largest square that fits, so 48x32 bounds give s = 32 and an 8 px left
        // offset.
        canvas.translate(b.exactCenterX() - s / 2f, b.exactCenterY() - s / 2f);
        // Maps the 24-unit design grid onto s pixels, so s = 48 doubles every coordinate.
        canvas.scale(s / 24f, s / 24f);
        // A switch on a String calls hashCode, so a null kind throws NullPointerException here.
        switch (kind) {
            case "search":
                // Search draws a lens centered at 10,10 and a handle running toward the lower
                // right.
                canvas.drawCircle(10, 10, 6.5f, paint);
                line(canvas, 15, 15, 21, 21);
                break;
            case "eye":
                Path eye = new Path();
                // Control points at y -1 and 25 give an almond between 2,12 and 22,12. The curves
                // peak at y 5.5 and 18.5, since a quad midpoint is (start + 2·control + end) / 4.
                eye.moveTo(2, 12); eye.quadTo(12, -1, 22, 12); eye.quadTo(12, 25, 2, 12); eye.close();
                canvas.drawPath(eye, paint);
                canvas.drawCircle(12, 12, 3.2f, paint);
                break;
            case "groups":
                canvas.drawCircle(12, 6, 3, paint);
                // A 180-degree sweep from 180 draws the upper half of the oval, a shoulder line
                // from 6,17 over y 11 to 18,17.
                canvas.drawArc(new RectF(6, 11, 18, 23), 180, 180, false, paint);
                line(canvas, 6, 17, 6, 21); line(canvas, 18, 17, 18, 21);
                line(canvas, 3, 13, 2, 18, 2, 21); line(canvas, 21, 13, 22, 18, 22, 21);
                break;
            case "online":
                canvas.drawCircle(11, 7, 4, paint);
                // The oval runs from y 13 to 26, so its center is 19.5, where the two side lines
                // start.
                canvas.drawArc(new RectF(3, 13, 19, 26), 180, 180, false, paint);
                line(canvas, 3, 19.5f, 3, 22); line(canvas, 19, 19.5f, 19, 22);
                // The status dot is filled; the paint is shared, so STROKE is restored before any
                // later outline.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(20.5f, 5, 2.4f, paint);
                paint.setStyle(Paint.Style.STROKE);
                break;
            case "update":
                // Starting at -45 and sweeping 305 degrees leaves a 55-degree gap at the upper
                // right.
                canvas.drawArc(new RectF(3, 3, 21, 21), -45, 305, false, paint);
                // This draws a down arrow: a stem from y 7 to 16, and a chevron meeting it at
                // 12,16.
                line(canvas, 12, 7, 12, 16); line(canvas, 8, 12, 12, 16, 16, 12);
                break;
            case "bell":
                Path b1 = new Path();
                // The dome runs from 18,9 over the top at 12,3 to 6,9 and flares to the rim at y
                // 17. close then joins the right side back to the start.
                b1.moveTo(18, 9); b1.cubicTo(18, 5.7f, 15.3f, 3, 12, 3); b1.cubicTo(8.7f, 3, 6, 5.7f, 6, 9);
                b1.lineTo(6, 12); b1.cubicTo(6, 14, 5.2f, 15.2f, 4, 17); b1.lineTo(20, 17);
                b1.cubicTo(18.8f, 15.2f, 18, 14, 18, 12); b1.close(); canvas.drawPath(b1, paint);
                // The clapper is an open curve under the rim, from 10,20 dipping to y 21 at its
                // middle.
                Path clapper = new Path(); clapper.moveTo(10, 20); clapper.quadTo(12, 22, 14, 20); canvas.drawPath(clapper, paint);
                break;
            case "arrow":
                // This draws a right arrow: a shaft along y 12 and a chevron whose tip is at
                // 20,12.
                line(canvas, 4, 12, 20, 12); line(canvas, 14, 6, 20, 12, 14, 18);
                break;
            case "enter":
                // Enter draws a frame open to the left and an arrow pointing into it, ending at
                // 16,12.
                line(canvas, 12, 4, 21, 4, 21, 20, 12, 20); line(canvas, 3, 12, 16, 12);
                line(canvas, 12, 8, 16, 12, 12, 16);
                break;
            case "exit":
                // Exit mirrors enter: the frame opens to the right and the arrow leaves through it
                // to 20,12.
                line(canvas, 12, 4, 5, 4, 5, 20, 12, 20); line(canvas, 9, 12, 20, 12);
                line(canvas, 16, 8, 20, 12, 16, 16);
                break;
            case "send":
                // The first polyline returns to 3,4 to close the dart outline, notched at 6,12.
                // The second runs from that notch along its middle.
                line(canvas, 3, 4, 21, 12, 3, 20, 6, 12, 3, 4); line(canvas, 6, 12, 16, 12);
                break;
            case "chair":
                // The backrest and seat share the edge at y 13, so they read as one piece.
                canvas.drawRoundRect(6, 3, 18, 13, 2.5f, 2.5f, paint);
                canvas.drawRoundRect(4, 13, 20, 17, 1.5f, 1.5f, paint);
                line(canvas, 6, 17, 6, 21); line(canvas, 18, 17, 18, 21);
                break;
            case "user":
                canvas.drawCircle(12, 7, 4, paint);
                // Only the upper half of this oval is drawn, spanning y 13 to 21, inside the grid.
                canvas.drawArc(new RectF(4, 13, 20, 29), 180, 180, false, paint);
                line(canvas, 4, 21, 4, 23); line(canvas, 20, 21, 20, 23);
                break;
            case "trophy":
                Path cup = new Path(); cup.moveTo(7, 3); cup.lineTo(17, 3); cup.lineTo(17, 9);
                cup.cubicTo(17, 16, 7, 16, 7, 9); cup.close(); canvas.drawPath(cup, paint);
                // Each handle starts on the cup side at y 5, goes out to x 3 or 21, and curls back
                // to meet the bowl near y 13.
                line(canvas, 7, 5, 3, 5, 3, 8, 4, 11, 8, 13); line(canvas, 17, 5, 21, 5, 21, 8, 20, 11, 16, 13);
                // This draws a stem under the bowl and a base line at y 22.
                line(canvas, 12, 15, 12, 21); line(canvas, 7, 22, 17, 22);
                break;
        }
        // Undoes translate and scale for every kind, including unmatched ones.
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Antialiased strokes leave partly covered pixels, so the result is always translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
