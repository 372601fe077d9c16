/*
 * Draws chessboard square colours, corner coordinate labels and vector chess pieces onto an
 * Android Canvas using only Paint and Path. Piece outlines are built once as static Paths in a
 * 100-unit box, with y growing downward. drawPiece picks a Path by its FEN letter, then translates
 * and scales the canvas so that box fills a square of the given size. Both drawing methods change
 * the caller's Paint: coordinate restores typeface, alignment and text size but not colour or
 * style, and drawPiece leaves stroke settings and colour changed.
 */
package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/** Custom SVG-like Canvas chessboard and pieces; no font icons required. */
final class ChessBoardArt {
    static final int LIGHT = 0xffeeeed3;
    static final int DARK = 0xff779653;
    private static final Typeface COORDINATE_FONT = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * These Paths are built once in the static initializer and shared by every drawPiece call, so
     * nothing may modify them after construction.
     */
    private static final Path PAWN = pawn(), ROOK = rook(), KNIGHT = knight(), BISHOP = bishop();
    private static final Path QUEEN = queen(), KING = king(), BASE = base(), EYE = eye();

    private ChessBoardArt() {}

    static int squareColor(boolean light) { return light ? LIGHT : DARK; }

    /**
     * Draws the left label in the square's top-left corner and the right label in its bottom-right
     * corner, skipping whichever is empty. Text is 17% of the square, so at size 100 the text is
     * 17 px high. The left label starts at x+4.5 and the right label ends at x+95.5.
     */
    static void coordinate(Canvas canvas, Paint paint, String left, String right, boolean lightSquare, float x, float y, float size) {
        // Returning here when both labels are empty means the Paint is not touched at all.
        if (left.isEmpty() && right.isEmpty()) return;
        Typeface oldTypeface = paint.getTypeface();
        Paint.Align oldAlign = paint.getTextAlign();
        float oldSize = paint.getTextSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(COORDINATE_FONT);
        paint.setTextSize(size * 0.17f);
        paint.setColor(lightSquare ? 0xff5d7441 : 0xfff0f0d6);
        if (!left.isEmpty()) {
            paint.setTextAlign(Paint.Align.LEFT);
            // ascent() is negative, so subtracting it moves the baseline down by the font's
            // ascent. The tops of the glyphs then sit about 3.5% of the square below its top edge.
            canvas.drawText(left, x + size * 0.045f, y + size * 0.035f - paint.ascent(), paint);
        }
        if (!right.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            // Subtracting descent() lifts the baseline so the descenders end about 4% of the
            // square above the bottom edge.
            canvas.drawText(right, x + size * 0.955f, y + size * 0.960f - paint.descent(), paint);
        }
        // Only alignment, typeface and size are restored. The fill style and label colour set
        // above remain on the Paint.
        paint.setTextAlign(oldAlign);
        paint.setTypeface(oldTypeface);
        paint.setTextSize(oldSize);
    }

    /**
     * An uppercase FEN letter draws a white piece and a lowercase letter draws a black one. Any
     * other character returns before the canvas is touched. For example, size 80 at (160, 0) gives
     * a scale of 0.8, so path point (50, 90) lands at (200, 72).
     */
    static void drawPiece(Canvas canvas, Paint paint, char fen, float x, float y, float size) {
        Path body;
        switch (Character.toLowerCase(fen)) {
            case 'p': body = PAWN; break;
            case 'r': body = ROOK; break;
            case 'n': body = KNIGHT; break;
            case 'b': body = BISHOP; break;
            case 'q': body = QUEEN; break;
            case 'k': body = KING; break;
            default: return;
        }
        boolean white = Character.isUpperCase(fen);
        int fill = white ? 0xfff6f5f1 : 0xff3d3e43;
        int edge = white ? 0xff2d2d33 : 0xff222328;
        // Pairing save() with restore() keeps the translate and scale from affecting later drawing
        // on the canvas.
        canvas.save();
        canvas.translate(x, y);
        float scale = size / 100f;
        canvas.scale(scale, scale);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is given in the 100-unit space, so it scales with the piece: at size 80 the
        // outline is about 1.48 px.
        paint.setStrokeWidth(1.85f);
        shape(canvas, paint, body, fill, edge);
        // The base spans y 74 to 90 and is drawn after the body, so it covers the bottom edge of
        // the body. The pawn outline already reaches y 89 and gets no base.
        if (Character.toLowerCase(fen) != 'p') shape(canvas, paint, BASE, white ? 0xffedede7 : 0xff44464b, edge);
        // The eye is filled with the outline colour but not stroked. This relies on shape()
        // leaving the style at FILL.
        if (Character.toLowerCase(fen) == 'n') { paint.setColor(edge); canvas.drawPath(EYE, paint); }
        canvas.restore();
    }

    /**
     * The fill is drawn first and the stroke second, so the outline sits on top of the fill.
     * Resetting to FILL afterwards keeps later plain fills from being drawn as outlines.
     */
    private static void shape(Canvas canvas, Paint paint, Path path, int fill, int edge) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(fill); canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setColor(edge); canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private static Path base() { Path path = new Path(); path.moveTo(29, 74); path.cubicTo(37, 73, 63, 73, 71, 74); path.cubicTo(77, 75, 80, 80, 80, 85); path.lineTo(80, 90); path.lineTo(20, 90); path.lineTo(20, 85); path.cubicTo(20, 80, 23, 75, 29, 74); path.close(); return path; }
    private static Path pawn() { Path path = new Path(); path.moveTo(43, 44); path.cubicTo(36, 39, 34, 32, 36, 26); path.cubicTo(38, 17, 47, 14, 54, 16); path.cubicTo(65, 18, 68, 28, 63, 37); path.cubicTo(62, 40, 59, 42, 57, 44); path.cubicTo(60, 46, 66, 48, 66, 51); path.cubicTo(66, 54, 61, 55, 58, 55); path.cubicTo(60, 64, 67, 71, 73, 76); path.cubicTo(77, 80, 79, 83, 79, 89); path.lineTo(21, 89); path.cubicTo(21, 83, 23, 80, 27, 76); path.cubicTo(33, 71, 40, 64, 42, 55); path.cubicTo(39, 55, 34, 54, 34, 51); path.cubicTo(34, 48, 40, 46, 43, 44); path.close(); return path; }
    private static Path rook() { Path path = new Path(); path.moveTo(29, 13); path.quadTo(29, 10, 32, 10); path.lineTo(38, 10); path.lineTo(39, 20); path.lineTo(45, 20); path.lineTo(45, 10); path.lineTo(55, 10); path.lineTo(55, 20); path.lineTo(61, 20); path.lineTo(62, 10); path.lineTo(68, 10); path.quadTo(71, 10, 71, 13); path.lineTo(70, 29); path.quadTo(70, 34, 65, 37); path.cubicTo(66, 53, 68, 65, 72, 77); path.lineTo(28, 77); path.cubicTo(32, 65, 34, 53, 35, 37); path.quadTo(30, 34, 30, 29); path.close(); return path; }
    private static Path knight() { Path path = new Path(); path.moveTo(34, 75); path.cubicTo(37, 66, 45, 61, 49, 51); path.cubicTo(43, 58, 38, 60, 34, 59); path.cubicTo(29, 66, 18, 61, 19, 56); path.cubicTo(21, 51, 25, 48, 28, 42); path.cubicTo(31, 36, 32, 28, 38, 24); path.lineTo(42, 13); path.quadTo(44, 9, 47, 13); path.lineTo(52, 19); path.cubicTo(70, 21, 81, 34, 82, 52); path.cubicTo(83, 62, 80, 70, 74, 77); path.close(); return path; }
    private static Path eye() { Path path = new Path(); path.moveTo(35, 37); path.quadTo(37, 31, 43, 33); path.quadTo(42, 38, 35, 37); path.close(); return path; }
    private static Path bishop() { Path path = new Path(); path.moveTo(49, 10); path.cubicTo(57, 6, 64, 15, 58, 22); path.cubicTo(53, 30, 49, 41, 48, 50); path.lineTo(55, 50); path.cubicTo(56, 40, 59, 33, 62, 29); path.cubicTo(73, 38, 79, 49, 77, 61); path.cubicTo(75, 69, 71, 74, 67, 77); path.lineTo(33, 77); path.cubicTo(25, 69, 21, 60, 25, 48); path.cubicTo(28, 37, 37, 28, 45, 21); path.cubicTo(42, 17, 44, 12, 49, 10); path.close(); return path; }
    private static Path queen() { Path path = new Path(); path.moveTo(32, 77); path.cubicTo(27, 60, 22, 47, 18, 40); path.cubicTo(10, 39, 10, 29, 16, 26); path.cubicTo(23, 22, 31, 29, 27, 35); path.lineTo(39, 46); path.lineTo(34, 28); path.cubicTo(26, 23, 30, 13, 37, 13); path.cubicTo(44, 12, 48, 21, 42, 27); path.lineTo(49, 43); path.lineTo(55, 26); path.cubicTo(50, 20, 54, 12, 61, 12); path.cubicTo(69, 12, 72, 22, 65, 27); path.lineTo(61, 45); path.lineTo(73, 34); path.cubicTo(70, 26, 78, 21, 84, 25); path.cubicTo(90, 29, 89, 37, 82, 40); path.cubicTo(78, 47, 73, 60, 68, 77); path.close(); return path; }
    /**
     * The outline with its cross is followed by two closed inner lobes. Under EVEN_ODD the lobes
     * become holes in the fill, while the stroke still traces their edges.
     */
    private static Path king() { Path path = new Path(); path.moveTo(45, 10); path.lineTo(55, 10); path.lineTo(55, 17); path.lineTo(62, 17); path.lineTo(62, 25); path.lineTo(55, 25); path.lineTo(55, 33); path.cubicTo(72, 28, 87, 37, 86, 49); path.cubicTo(85, 60, 74, 67, 67, 77); path.lineTo(33, 77); path.cubicTo(26, 67, 15, 60, 14, 49); path.cubicTo(13, 37, 28, 28, 45, 33); path.lineTo(45, 25); path.lineTo(38, 25); path.lineTo(38, 17); path.lineTo(45, 17); path.close(); path.moveTo(43, 48); path.cubicTo(39, 43, 30, 45, 31, 51); path.cubicTo(32, 56, 38, 61, 43, 64); path.close(); path.moveTo(57, 48); path.cubicTo(61, 43, 70, 45, 69, 51); path.cubicTo(68, 56, 62, 61, 57, 64); path.close(); path.setFillType(Path.FillType.EVEN_ODD); return path; }
}
