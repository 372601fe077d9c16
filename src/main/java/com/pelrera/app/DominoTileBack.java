/*
 * Paints the back of a domino tile into a box of the given width and height, centred on the
 * canvas's current origin. After scaling, x runs from -0.5 to 0.5 and y from -1 to 1, so every
 * shape, gradient and path below is written in those unit coordinates, with layers stacked from
 * the offset edge up to the central dots. The canvas matrix and clip are restored on return, but
 * the caller's paint keeps the style, colour, shader and stroke width the last steps set.
 */
package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

final class DominoTileBack {
    private static final Shader IVORY = new LinearGradient(
        -.5f, -1f, .5f, 1f, new int[]{0xfffff6dc, 0xffe9cf9d, 0xffb39467}, new float[]{0f, .62f, 1f}, Shader.TileMode.CLAMP);
    private static final Shader INLAY = new LinearGradient(
        -.36f, -.87f, .35f, .83f,
        new int[]{0xff315c58, 0xff193a37, 0xff102824}, null, Shader.TileMode.CLAMP);
    /**
     * Closed four-point star with curved sides: it runs from the top (0,-0.38) to the right
     * (0.232,0), then the bottom and the left, each side a cubic bent towards the centre.
     */
    private static final Path MOTIF = new Path();
    static {
        MOTIF.moveTo(0f, -.38f); MOTIF.cubicTo(.045f, -.18f, .13f, -.11f, .232f, 0f);
        MOTIF.cubicTo(.13f, .11f, .045f, .18f, 0f, .38f);
        MOTIF.cubicTo(-.045f, .18f, -.13f, .11f, -.232f, 0f);
        MOTIF.cubicTo(-.13f, -.11f, -.045f, -.18f, 0f, -.38f); MOTIF.close();
    }
    private DominoTileBack() {}
    static void draw(Canvas canvas, Paint paint, float width, float height) {
        int restore = canvas.save();
        // Half the height per unit gives y its -1..1 range; when width and height differ the scale
        // is not uniform, so circles and stroke widths are stretched along one axis.
        canvas.scale(width, height / 2f);
        paint.setStyle(Paint.Style.FILL); paint.setShader(null);
        paint.setColor(0x6b0a140f); canvas.drawRoundRect(-.5f, -.95f, .52f, 1.11f, .13f, .13f, paint);
        paint.setColor(0xff987e59); canvas.drawRoundRect(-.5f, -.98f, .5f, 1.03f, .13f, .13f, paint);
        // The colour is set opaque before the shader because the paint's alpha still scales what
        // the shader draws.
        paint.setColor(0xffffffff); paint.setShader(IVORY); canvas.drawRoundRect(-.5f, -1f, .5f, .94f, .13f, .13f, paint);
        paint.setShader(null); paint.setColor(0xff695537); canvas.drawRoundRect(-.413f, -.909f, .413f, .865f, .091f, .091f, paint);
        paint.setColor(0xffffffff); paint.setShader(INLAY); canvas.drawRoundRect(-.384f, -.878f, .384f, .831f, .072f, .072f, paint);
        // A nested save lets the clip limit only the lattice and be dropped before the border is
        // stroked over it.
        paint.setShader(null); int mosaic = canvas.save(); canvas.clipRect(-.332f, -.813f, .332f, .77f);
        paint.setColor(0x438eac91); paint.setStrokeWidth(.017f);
        for (int i = -5; i <= 5; i++) {
            // A spacing of 0.22 over i = -5..5 places lines from -1.1 to 1.1 (i = 0 gives the two
            // diagonals through (±0.34, ±0.34)), enough to cover the clipped panel from y -0.813
            // to 0.77.
            float offset = i * .22f;
            canvas.drawLine(-.34f, offset - .34f, .34f, offset + .34f, paint);
            canvas.drawLine(-.34f, offset + .34f, .34f, offset - .34f, paint);
        }
        canvas.restoreToCount(mosaic);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.022f);
        paint.setColor(0xff93a487); canvas.drawRoundRect(-.331f, -.806f, .331f, .761f, .049f, .049f, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff102924); canvas.drawOval(-.27f, -.405f, .27f, .405f, paint);
        paint.setColor(0xffc0ac77); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.028f);
        canvas.drawPath(MOTIF, paint); paint.setStyle(Paint.Style.FILL); paint.setColor(0xffe6d4a2);
        canvas.drawCircle(0f, 0f, .049f, paint); canvas.drawCircle(0f, -.15f, .035f, paint);
        canvas.drawCircle(0f, .15f, .035f, paint); canvas.drawCircle(-.105f, 0f, .031f, paint);
        canvas.drawCircle(.105f, 0f, .031f, paint); paint.setColor(0xffa69c70);
        canvas.drawCircle(0f, -.641f, .034f, paint); canvas.drawCircle(0f, .594f, .034f, paint);
        canvas.restoreToCount(restore);
    }
}
