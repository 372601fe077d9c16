/*
 * Paints a vertical gradient overlay that gives buttons a raised or pressed relief. It either
 * matches a view's GradientDrawable background or draws on an explicit circle. Both entry points
 * fill the shared face rectangle and then call draw. draw reuses two cached LinearGradient shaders
 * until the face's top or bottom changes, so one instance keeps state between calls.
 */
package com.pelrera.app;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

final class ButtonRelief {
    /**
     * Each stop pairs by index with the six colours in RAISED and PRESSED. The first three shape
     * the top 15% and the last two the bottom band from 79%.
     */
    private static final float[] STOPS = {0f, .075f, .15f, .79f, .93f, 1f};
    /**
     * A raised face has a white highlight fading out near the top and a darkening band at the
     * bottom. A pressed face is shaded throughout with a light rim at the bottom.
     */
    private static final int[] RAISED = {0x42FFFFFF, 0x22FFFFFF, 0x11FFFFFF,
            0x00000000, 0x16000000, 0x65000000};
    private static final int[] PRESSED = {0x5A000000, 0x44000000, 0x35000000,
            0x27000000, 0x22000000, 0x44FFFFFF};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF face = new RectF();
    private Shader raised;
    private Shader pressed;
    private float shaderTop;
    private float shaderBottom;

    void drawBackground(Canvas canvas, View view) {
        Drawable drawable = view.getBackground();
        if (!(drawable instanceof GradientDrawable)) return;
        GradientDrawable shape = (GradientDrawable) drawable;
        ColorStateList fill = shape.getColor();
        // The overlay is skipped when the fill for the current drawable state is fully
        // transparent. A null solid colour does not skip it.
        if (fill != null && Color.alpha(fill.getColorForState(
                view.getDrawableState(), fill.getDefaultColor())) == 0) return;
        face.set(shape.getBounds());
        if (face.isEmpty()) return;
        // The inset scales with density but is never under half a pixel. For example, density 2
        // gives 1.3 px on each side.
        float inset = Math.max(.5f, view.getResources().getDisplayMetrics().density * .65f);
        face.inset(inset, inset);
        int check = canvas.save();
        // Shifting by the scroll offset puts the overlay over the background drawn in view
        // coordinates. restoreToCount then undoes this shift.
        canvas.translate(view.getScrollX(), view.getScrollY());
        // The corner radius shrinks by the inset so the overlay follows the smaller outline, for
        // example 8 − 1.3 = 6.7. Ovals use half the width.
        draw(canvas, shape.getShape() == GradientDrawable.OVAL ? face.width() / 2f :
                Math.max(0f, shape.getCornerRadius() - inset),
                shape.getShape() == GradientDrawable.OVAL, view.isPressed(), view.isEnabled());
        canvas.restoreToCount(check);
    }

    void drawCircle(Canvas canvas, float centerX, float centerY, float radius,
            boolean isPressed, boolean enabled) {
        face.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        draw(canvas, radius, true, isPressed, enabled);
    }

    private void draw(Canvas canvas, float radius, boolean circle,
            boolean isPressed, boolean enabled) {
        if (face.isEmpty()) return;
        // The gradients run in absolute y coordinates and ignore x. They only need rebuilding when
        // the face's vertical span moves or changes height.
        if (raised == null || shaderTop != face.top || shaderBottom != face.bottom) {
            shaderTop = face.top;
            shaderBottom = face.bottom;
            raised = new LinearGradient(0f, shaderTop, 0f, shaderBottom,
                    RAISED, STOPS, Shader.TileMode.CLAMP);
            pressed = new LinearGradient(0f, shaderTop, 0f, shaderBottom,
                    PRESSED, STOPS, Shader.TileMode.CLAMP);
        }
        paint.setShader(isPressed ? pressed : raised);
        // Disabled buttons draw at 120/255, about 47% opacity.
        paint.setAlpha(enabled ? 255 : 120);
        if (circle) canvas.drawOval(face, paint);
        else canvas.drawRoundRect(face, radius, radius, paint);
    }
}
