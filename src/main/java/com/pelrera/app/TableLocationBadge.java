/*
 * Draws the map-pin marker for a player's location State and attaches it to views. control builds
 * a hidden tap target, and controlState shows it and swaps its pin when the state changes. label
 * puts a pin, or a nearby-connector icon, beside a text label, while draw paints the same pin
 * straight onto a canvas. PinImage wraps drawPin as a Drawable, so every path shares one shape and
 * one colour table.
 */
package com.pelrera.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class TableLocationBadge {
    /**
     * Both fields are reused by every drawPin call on this instance, so drawing allocates no new
     * Paint or Path.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pin = new Path();

    static ImageButton control(Context context, Runnable open) {
        ImageButton button = new ImageButton(context);
        float d = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF344237, 0xFF1E2C23 });
        background.setCornerRadius(10f * d);
        background.setStroke(Math.max(1, Math.round(d)), 0xFF62766A);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x35FFF7E6), background, null));
        int inset = Math.round(6f * d);
        button.setPadding(inset, inset, inset, inset);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setOnClickListener(view -> open.run());
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * A null state hides the button. The tag remembers the last state applied, so the description,
     * tooltip and a new PinImage are built only when the state actually changes. Hiding the button
     * keeps the tag.
     */
    static void controlState(ImageButton button, TableLocationAdvisory.State state) {
        if (button == null) return;
        button.setVisibility(state == null ? View.GONE : View.VISIBLE);
        if (state == null || state == button.getTag()) return;
        button.setTag(state);
        String description = state.label + ". Toca para comprobar tu ubicación.";
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setImageDrawable(new PinImage(state));
    }

    /**
     * Shows a pin on the left for a known state, or a connector on the right when nearby, never
     * both. Existing drawables of the right kind are reused, and the view is updated only if
     * either side changed by identity. A verified pin is 15 dp and the others are 22 dp.
     */
    static void label(TextView label, TableLocationAdvisory.State state, boolean nearby) {
        if (label == null) return;
        float d = label.getResources().getDisplayMetrics().density;
        var drawables = label.getCompoundDrawables();
        Drawable iconDrawable = null;
        if (!nearby && state != null) {
            Drawable reusable = drawables[0];
            if (reusable instanceof PinImage pin && pin.state == state) {
                iconDrawable = drawables[0];
            } else {
                iconDrawable = new PinImage(state);
                int iconSize = Math.round((state == TableLocationAdvisory.State.VERIFIED ? 15 : 22) * d);
                iconDrawable.setBounds(0, 0, iconSize, iconSize);
            }
        }
        Drawable connector = nearby
                ? (drawables[2] != null ? drawables[2] : NearbySeatConnector.icon(d)) : null;
        boolean changed = drawables[0] != iconDrawable || drawables[2] != connector;
        if (changed) {
            label.setCompoundDrawablePadding(Math.round(3f * d));
            label.setCompoundDrawables(iconDrawable, null, connector, null);
            // setStateDescription exists only from API 30.
            if (Build.VERSION.SDK_INT >= 30) {
                label.setStateDescription(nearby ? "Cerca de otro jugador" : null);
            }
        }
    }

    /**
     * Non-verified pins are drawn 1.36 times larger than verified ones, so a unit of 10 gives a
     * radius of 10 or 13.6.
     */
    void draw(Canvas canvas, float cx, float cy, float unit, TableLocationAdvisory.State state) {
        if (state == null || unit <= 0) return;
        float size = unit * (state == TableLocationAdvisory.State.VERIFIED ? 1.0f : 1.36f);
        drawPin(canvas, cx, cy, size, state);
    }

    /**
     * Draws a dark disc of radius r, then a teardrop whose tip sits 0.67 r below the centre and
     * whose top reaches 0.64 r above it, 1.06 r wide. Finally it paints a dark dot of radius 0.2 r
     * into the head.
     */
    private void drawPin(Canvas canvas, float cx, float cy, float r, TableLocationAdvisory.State state) {
        paint.setColor(0xFF202C25);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(color(state));
        float left = cx - 0.53f * r;
        float right = cx + 0.53f * r;
        float top = cy - 0.64f * r;
        pin.reset();
        pin.moveTo(cx, cy + 0.67f * r);
        pin.cubicTo(cx - 0.28f * r, cy + 0.36f * r, left, cy - 0.06f * r, left, cy - 0.15f * r);
        pin.cubicTo(left, top, cx - 0.18f * r, top, cx, top);
        pin.cubicTo(cx + 0.18f * r, top, right, top, right, cy - 0.15f * r);
        pin.cubicTo(right, cy - 0.06f * r, cx + 0.28f * r, cy + 0.36f * r, cx, cy + 0.67f * r);
        pin.close();
        canvas.drawPath(pin, paint);
        paint.setColor(0xFF202C25);
        canvas.drawCircle(cx, cy - 0.15f * r, 0.2f * r, paint);
    }

    /**
     * UNVERIFIED, and any state not listed, takes the last colour.
     */
    private static int color(TableLocationAdvisory.State state) {
        if (state == TableLocationAdvisory.State.VERIFIED) return 0xFF82EFAC;
        if (state == TableLocationAdvisory.State.PENDING) return 0xFFD4DBE1;
        if (state == TableLocationAdvisory.State.NEARBY) return 0xFFF2C27B;
        return 0xFFFF9D93;
    }

    /**
     * Each instance has its own badge, so its Paint and Path are not shared with other drawables.
     * The pin radius is 0.40 of the smaller bound for verified and 0.48 otherwise, so a 15 dp
     * verified icon gets a 6 dp radius. Alpha and colour filters are ignored.
     */
    private static final class PinImage extends Drawable {
        private final TableLocationBadge badge = new TableLocationBadge();
        private final TableLocationAdvisory.State state;

        PinImage(TableLocationAdvisory.State state) { this.state = state; }

        @Override
        public void draw(Canvas canvas) {
            float scale = state == TableLocationAdvisory.State.VERIFIED ? 0.40f : 0.48f;
            badge.drawPin(canvas, getBounds().exactCenterX(), getBounds().exactCenterY(),
                    Math.min(getBounds().width(), getBounds().height()) * scale, state);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
