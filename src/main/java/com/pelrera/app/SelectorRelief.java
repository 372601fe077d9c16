/*
 * A Drawable that strokes a thin border for buttons styled by SelectionStrip.style, inset one
 * density unit from its bounds. Selected buttons get an open outline along the left, top and right
 * that stops 3 units above the bottom; unselected ones get a full rounded rectangle plus a shadow
 * line along the bottom. Both add a shine line along the top, with colors picked by the dark flag.
 */
package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Edge relief for lobby selector buttons.
 */
final class SelectorRelief extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path edge = new Path();
    private final float density;
    private final boolean selected;
    private final int shine;
    private final int stroke;
    private final int shadow;
    private int opacity = 255;

    SelectorRelief(float density, boolean dark, boolean selected) {
        this.density = density;
        this.selected = selected;
        shine = dark ? 0x30ebf5e4 : 0x5cffffff;
        stroke = dark ? 0x1fd6e6cc : 0x2436434b;
        shadow = dark ? 0x38000000 : 0x1a1f262b;
        paint.setStyle(Paint.Style.STROKE);
        // At least one pixel wide on low-density screens.
        paint.setStrokeWidth(Math.max(1f, density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds of 4 density units or less on either side draw nothing.
        if (bounds.width() <= density * 4f
                || bounds.height() <= density * 4f) return;
        float left = bounds.left + density;
        float top = bounds.top + density;
        float right = bounds.right - density;
        float bottom = bounds.bottom - density;
        // Capped at half the shorter inset side; at density 2 a 60 by 20 inset area gets min(16,
        // 10) = 10.
        float radius = Math.min(8f * density,
                Math.min(right - left, bottom - top) / 2f);
        setInk(stroke);
        if (selected) {
            edge.rewind();
            edge.moveTo(left, bottom - density * 3f);
            edge.lineTo(left, top + radius);
            edge.quadTo(left, top, left + radius, top);
            edge.lineTo(right - radius, top);
            edge.quadTo(right, top, right, top + radius);
            edge.lineTo(right, bottom - density * 3f);
            canvas.drawPath(edge, paint);
        } else {
            canvas.drawRoundRect(left, top, right,
                    bottom - density, radius, radius, paint);
            setInk(shadow);
            canvas.drawLine(left + radius, bottom,
                    right - radius, bottom, paint);
        }
        setInk(shine);
        canvas.drawLine(left + radius, top, right - radius, top, paint);
    }

    private void setInk(int color) {
        paint.setColor(color);
        // Scales the color's own alpha by the drawable alpha: shine 0x5c (92) at opacity 128
        // becomes 46.
        paint.setAlpha((color >>> 24) * opacity / 255);
    }

    @Override
    public void setAlpha(int value) {
        opacity = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent because the ink colors are partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
