/*
 * Draws a short-lived label pill on a host view's overlay that flies from the centre of one view
 * to the centre of another and then removes itself. show checks preconditions, the constructor
 * measures both views relative to the host, and show adds the drawable and starts an 850 ms
 * animator whose progress feeds draw. The animator's end, including after cancel, removes the
 * overlay entry.
 */
package com.pelrera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.PathInterpolator;

final class WalletFlight extends Drawable {
    private final View host; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF body = new RectF();
    private final float density, fromX, fromY, toX, toY; private final String label; private float progress; private ValueAnimator motion;
    private WalletFlight(View host, View amount, View value, String label) {
        this.host = host; this.label = label; density = host.getResources().getDisplayMetrics().density; int[] origin = new int[2], source = new int[2], target = new int[2];
        // Endpoints are the two views' centres in host coordinates, taken once, so later layout
        // changes do not shift the path.
        host.getLocationInWindow(origin); amount.getLocationInWindow(source); value.getLocationInWindow(target); fromX = source[0] - origin[0] + amount.getWidth() / 2F; fromY = source[1] - origin[1] + amount.getHeight() / 2F;
        toX = target[0] - origin[0] + value.getWidth() / 2F; toY = target[1] - origin[1] + value.getHeight() / 2F; setBounds(0, 0, host.getWidth(), host.getHeight());
    }
    static WalletFlight show(View host, View amount, View value, String label) {
        // Returns null without drawing when animators are off, the host is detached or zero-width,
        // or either view is not shown; callers must handle null.
        if (!ValueAnimator.areAnimatorsEnabled() || !host.isAttachedToWindow() || !amount.isShown() || !value.isShown() || host.getWidth() <= 0) return null;
        WalletFlight overlay = new WalletFlight(host, amount, value, label); host.getOverlay().add(overlay);
        overlay.motion = ValueAnimator.ofFloat(0F, 1F); overlay.motion.setDuration(850L); overlay.motion.setInterpolator(new PathInterpolator(0.24F, 0.10F, 0.24F, 1F));
        overlay.motion.addUpdateListener(change -> { overlay.progress = (Float) change.getAnimatedValue(); overlay.invalidateSelf(); });
        overlay.motion.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator ended) { host.getOverlay().remove(overlay); } });
        overlay.motion.start(); return overlay;
    }
    /**
     * Cancels the animator and detaches the drawable at once.
     */
    void cancel() { if (motion != null) motion.cancel(); host.getOverlay().remove(this); }
    @Override public void draw(Canvas canvas) {
        // Position moves linearly and is lifted by up to 12 dp along a sine arc that peaks at
        // progress 0.5 and is zero at both ends.
        float arc = (float) Math.sin(progress * Math.PI), x = fromX + (toX - fromX) * progress, y = fromY + (toY - fromY) * progress - 12F * density * arc; paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(13F * density);
        // Half-width is capped at half the host width, and the centre is clamped so the pill stays
        // inside the host: with a 400 px host and a 50 px half-width, x = 20 draws at 50.
        float width = Math.min(paint.measureText(label) + 20F * density, host.getWidth()) / 2F, clamped = Math.max(width, Math.min(host.getWidth() - width, x)); body.set(clamped - width, y - 13F * density, clamped + width, y + 13F * density);
        // Colour blends over the first half only: rgb(146,44,48) at 0, reaching rgb(28,94,66) at
        // 0.5 and holding there.
        float number = Math.min(1F, progress * 2F); int red = Math.round(146F - 118F * number), green = Math.round(44F + 50F * number), blue = Math.round(48F + 18F * number);
        // Alpha stays 255 until progress 0.85 (0.15 × 1700 = 255), then fades to 0 at the end.
        paint.setColor(Color.rgb(red, green, blue)); paint.setAlpha(Math.min(255, Math.round((1F - progress) * 1700F))); canvas.drawRoundRect(body, 12F * density, 12F * density, paint);
        paint.setColor(Color.WHITE); paint.setAlpha(Math.min(255, Math.round((1F - progress) * 1700F))); paint.setTextAlign(Paint.Align.CENTER);
        // Offsetting by half of ascent plus descent centres the text vertically on y.
        canvas.drawText(label, clamped, y - (paint.ascent() + paint.descent()) / 2F, paint);
    }
    /**
     * Alpha and colour-filter calls have no effect, because draw sets alpha itself from progress.
     */
    @Override public void setAlpha(int ignored) {} @Override public void setColorFilter(ColorFilter ignored) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
