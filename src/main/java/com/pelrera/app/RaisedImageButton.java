/*
 * An ImageButton that paints a ButtonRelief background beneath its image and redraws whenever its
 * drawable state, such as pressed or focused, changes.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageButton;

final class RaisedImageButton extends ImageButton {
    private final ButtonRelief relief = new ButtonRelief();

    RaisedImageButton(Context context) { super(context); }

    @Override protected void onDraw(Canvas canvas) {
        relief.drawBackground(canvas, this);
        super.onDraw(canvas);
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged(); invalidate();
    }
}
