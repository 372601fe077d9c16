/*
 * Draws a tapering golden track shape in a custom view, with faint horizontal bands and an
 * outline, and supplies a static chip drawable. The chip is a dark disc with two light rings and
 * ten spokes. The view is hidden from accessibility services, and both drawings scale to their
 * bounds.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

final class RaiseTrack extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();

    RaiseTrack(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float horizontalCenter = getWidth() * 0.5f;
        float height = getHeight();
        // The half width is the smaller of a width share and a height share. For a 100×400 view
        // this is min(39, 88) = 39, so narrow views are limited by their width.
        float halfWidth = Math.min(getWidth() * 0.39f, height * 0.22f);
        float top = height * 0.08f;
        float bottom = height * 0.94f;
        // The left edge curves down to a narrow foot. A quad dips 5% of the height below bottom to
        // join the right foot, which is slightly wider (0.21 against 0.16). The right edge then
        // curves back up, and a shallow arch closes the top.
        shape.reset(); shape.moveTo(horizontalCenter - halfWidth, top);
        shape.cubicTo(horizontalCenter - halfWidth * 0.59f, height * 0.31f,
                horizontalCenter - halfWidth * 0.26f, height * 0.65f,
                horizontalCenter - halfWidth * 0.16f, bottom);
        shape.quadTo(horizontalCenter, bottom + height * 0.05f,
                horizontalCenter + halfWidth * 0.21f, bottom);
        shape.cubicTo(horizontalCenter + halfWidth * 0.26f, height * 0.65f,
                horizontalCenter + halfWidth * 0.59f, height * 0.31f,
                horizontalCenter + halfWidth, top);
        shape.quadTo(horizontalCenter, top - height * 0.035f,
                horizontalCenter - halfWidth, top);
        shape.close();
        paint.setStyle(Paint.Style.FILL);
        // The vertical gradient runs from top to bottom and is rebuilt on each draw.
        paint.setShader(new LinearGradient(0, top, 0, bottom,
                new int[] {0xffffeb61, 0xfff9b83d, 0xffe87524},
                new float[] {0f, 0.46f, 1f}, Shader.TileMode.CLAMP));
        // The shader is cleared so the band lines below draw in their plain color.
        canvas.drawPath(shape, paint); paint.setShader(null);
        // Clipping stops the five bands, at 1/6 through 5/6 of the top-to-bottom span, at the
        // shape's edge.
        canvas.save(); canvas.clipPath(shape);
        paint.setColor(0x65fff5a7); paint.setStrokeWidth(Math.max(1f, height * 0.006f));
        for (int line = 1; line < 6; line++) {
            float y = top + (bottom - top) * line / 6f;
            canvas.drawLine(horizontalCenter - halfWidth, y, horizontalCenter + halfWidth, y, paint);
        }
        // The outline is drawn after restore so the clip does not cut off its outer half.
        canvas.restore(); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, height * 0.008f)); paint.setColor(0xffe8b349);
        canvas.drawPath(shape, paint);
    }

    /**
     * The intrinsic size is only a hint; drawing uses the actual bounds, with a radius of 0.46 of
     * the shorter side.
     */
    static Drawable chip(int size) {
        return new Drawable() {
            private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public int getIntrinsicWidth() { return size; }
            @Override public int getIntrinsicHeight() { return size; }
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds(); float x = bounds.exactCenterX();
                float y = bounds.exactCenterY();
                float radius = Math.min(bounds.width(), bounds.height()) * 0.46f;
                pen.setStyle(Paint.Style.FILL); pen.setColor(0xff171a18);
                canvas.drawCircle(x, y, radius, pen);
                pen.setStyle(Paint.Style.STROKE); float band = radius * 0.14f;
                pen.setStrokeWidth(band); pen.setColor(0xfff4e7bb);
                canvas.drawCircle(x, y, radius * 0.91f, pen);
                canvas.drawCircle(x, y, radius * 0.56f, pen);
                // Ten spokes are placed every 36° (π/5) and run from 0.71 to 0.92 of the radius,
                // ending on the outer ring.
                for (int index = 0; index < 10; index++) {
                    double angle = index * Math.PI / 5;
                    float cosine = (float) Math.cos(angle);
                    float sine = (float) Math.sin(angle);
                    canvas.drawLine(x + cosine * radius * 0.71f,
                            y + sine * radius * 0.71f,
                            x + cosine * radius * 0.92f,
                            y + sine * radius * 0.92f, pen);
                }
            }
            @Override public void setAlpha(int value) { pen.setAlpha(value); }
            @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); }
            // Translucent because the corners outside the circle stay unpainted.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
