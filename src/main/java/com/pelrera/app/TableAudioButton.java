/*
 * Paints a round toggle for either the microphone or the table speaker: a filled disc, a ring and
 * a relief, then either countdown text or a 24-unit vector icon. setActive and setCountdown store
 * state, update the spoken description and repaint. For the microphone, the description is left as
 * it is while a countdown shows, and it is rewritten when the countdown clears.
 * compactPlayerControl caps the painted frame at 22dp and makes participantBackground inset its
 * drawable by 7dp, so the inset applies only if it is called first.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.ImageButton;

/** Round button that paints its own microphone or speaker icon. */
final class TableAudioButton extends ImageButton {
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ButtonRelief relief = new ButtonRelief();
    private final boolean microphone;
    private boolean compact;
    private boolean on;
    private String countdown = "";

    TableAudioButton(Context context, boolean microphone) {
        super(context);
        this.microphone = microphone;
        setBackgroundColor(Color.TRANSPARENT);
        // Sets the initial description and selected state before the first draw.
        setActive(false);
    }

    /** Caps the painted size and insets the background. */
    void compactPlayerControl() {
        compact = true;
        invalidate();
    }

    void participantBackground(Drawable fill) {
        int inset = Math.round(7 * getResources().getDisplayMetrics().density);
        setBackground(compact ? new InsetDrawable(fill, inset) : fill);
    }

    void setActive(boolean active) {
        on = active;
        setSelected(active);
        // The microphone keeps its description while a countdown is showing; setCountdown rewrites
        // it once the countdown is empty.
        if (!microphone || countdown.isEmpty()) {
            setContentDescription((active ? "Apagar " : "Activar ")
                    + (microphone ? "micrófono" : "audio de mesa"));
        }
        invalidate();
    }

    void setCountdown(String value) {
        // Unchanged text skips the repaint; a null value throws at isEmpty.
        if (countdown.equals(value)) return;
        countdown = value;
        if (value.isEmpty()) {
            setContentDescription((on ? "Apagar " : "Activar ") + "micrófono");
        }
        invalidate();
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Repaints on pressed or enabled changes so the relief follows the press.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Example: a 48dp compact button draws with a 22dp frame, a disc of radius 9.46dp, centred
        // on the full view.
        float frame = Math.min(getWidth(), getHeight());
        if (compact) {
            frame = Math.min(frame, 22 * getResources().getDisplayMetrics().density);
        }
        float center = getWidth() / 2f;
        float middle = getHeight() / 2f;
        pen.setStyle(Paint.Style.FILL);
        pen.setColor(on ? 0xFF163B2B : 0xFF252E28);
        canvas.drawCircle(center, middle, frame * .43f, pen);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(frame * .024f);
        pen.setColor(on ? 0xFF58BA87 : 0xFF48544B);
        canvas.drawCircle(center, middle, frame * .43f, pen);
        relief.drawCircle(canvas, center, middle, frame * .41f,
                isPressed(), isEnabled());
        if (!countdown.isEmpty()) {
            pen.setColor(on ? 0xFFCBF8DB : 0xFFFFDB96);
            pen.setStyle(Paint.Style.FILL);
            pen.setTypeface(Typeface.DEFAULT_BOLD);
            pen.setTextAlign(Paint.Align.CENTER);
            pen.setTextSize(frame * .245f);
            canvas.drawText(countdown, center,
                    middle - (pen.ascent() + pen.descent()) / 2f, pen);
            // Restoring before the early return keeps save and restore balanced.
            canvas.restore();
            return;
        }
        float size = frame * .56f;
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // Icon coordinates use a 24-unit grid scaled to 56% of the frame, so the 1.8 stroke scales
        // with it.
        float scale = size / 24f;
        canvas.scale(scale, scale);
        pen.setColor(on ? 0xFF77E7A6 : 0xFFA4B0A7);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1.8f);
        pen.setStrokeCap(Paint.Cap.ROUND);
        if (microphone) {
            canvas.drawRoundRect(9, 2, 15, 15, 3, 3, pen);
            canvas.drawArc(6, 6, 18, 18, 0, 180, false, pen);
            canvas.drawLine(12, 18, 12, 22, pen);
            canvas.drawLine(9, 22, 15, 22, pen);
        } else {
            Path speaker = new Path();
            speaker.moveTo(3, 9);
            speaker.lineTo(7, 9);
            speaker.lineTo(12, 5);
            speaker.lineTo(12, 19);
            speaker.lineTo(7, 15);
            speaker.lineTo(3, 15);
            speaker.close();
            pen.setStyle(Paint.Style.FILL);
            canvas.drawPath(speaker, pen);
            pen.setStyle(Paint.Style.STROKE);
            if (on) {
                canvas.drawArc(11, 7, 21, 17, -55, 110, false, pen);
                canvas.drawArc(9, 3, 25, 21, -53, 106, false, pen);
            } else {
                canvas.drawLine(16, 9, 21, 15, pen);
                canvas.drawLine(21, 9, 16, 15, pen);
            }
        }
        // An off microphone is slashed; the speaker shows a cross instead of sound arcs.
        if (!on && microphone) canvas.drawLine(4, 4, 20, 20, pen);
        canvas.restore();
    }
}
