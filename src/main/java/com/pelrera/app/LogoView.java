/*
 * Paints the app emblem: a dark rounded tile with a gold border, two tilted cards behind, and a
 * front card with an "A" and a spade. All shapes use a 96-unit design grid scaled to the requested
 * side. onDraw fits the emblem in the view, and the static drawEmblem can paint it into any
 * canvas.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class LogoView extends View {
    public LogoView(Context context) {
        super(context);
        setContentDescription("Trío y Par");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Using the smaller dimension keeps the emblem inside the view; it is centered
        // horizontally but aligned to the top.
        float side=Math.min(getWidth(),getHeight());
        drawEmblem(canvas,(getWidth()-side)/2f,0f,side);
    }

    public static void drawEmblem(Canvas canvas,float left,float top,float side) {
        // This save is matched by the final restore, so the caller's canvas comes back without the
        // translate and scale.
        canvas.save();
        canvas.translate(left,top);
        // For example, a side of 48 gives a scale of 0.5, halving every design coordinate.
        float scale=side/96f;
        canvas.scale(scale,scale);
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF104333);
        canvas.drawRoundRect(new RectF(0,0,96,96),23,23,paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xFFD6B972);
        canvas.drawRoundRect(new RectF(2,2,94,94),21,21,paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        // Each back card is rotated 19 degrees about (48,52) inside its own save/restore, so the
        // rotation does not reach later shapes.
        canvas.rotate(-19,48,52);
        paint.setColor(0xFFD5D9C8);
        canvas.drawRoundRect(new RectF(19,22,53,74),5,5,paint);
        canvas.restore();
        canvas.save();
        canvas.rotate(19,48,52);
        paint.setColor(0xFFF0E2BF);
        canvas.drawRoundRect(new RectF(43,22,77,74),5,5,paint);
        paint.setColor(0xFFAD3344);
        paint.setTextSize(19);
        // The heart is drawn before that restore, so it tilts with the right-hand card.
        canvas.drawText("\u2665",57,43,paint);
        canvas.restore();
        // The front card is drawn last and unrotated, so it covers both back cards.
        paint.setColor(0xFFFFFCF1);
        canvas.drawRoundRect(new RectF(31,16,65,75),6,6,paint);
        paint.setColor(0xFF124333);
        paint.setTextSize(15);
        paint.setTypeface(Typeface.create("serif",Typeface.BOLD));
        canvas.drawText("A",35,35,paint);
        paint.setTextSize(36);
        canvas.drawText("\u2660",34,64,paint);
        paint.setColor(0xFFD6B972);
        canvas.drawRoundRect(new RectF(38,80,58,82),1,1,paint);
        canvas.restore();
    }
}
