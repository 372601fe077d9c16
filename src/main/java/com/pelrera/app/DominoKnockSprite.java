/*
 * Draws one frame of a knocking-hand sprite beside a domino tile, with a soft shadow underneath.
 * The static pose method maps elapsed milliseconds to a Pose of reach, tilt, opacity and contact.
 * It runs one timeline of approach, strike, hold and retreat, and adds a rebound and a second
 * strike for a double knock. draw asks pose for the frame's values, then positions the bitmap from
 * DominoArt.knock and the shadow ellipse on the canvas. The only state kept between calls is the
 * reused Paint and RectF objects.
 */
package com.pelrera.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class DominoKnockSprite {
  /**
   * The duration constants mark where the retreat ends and opacity reaches 0. The contact
   * constants mark where each strike finishes and the pose becomes TOUCH.
   */
  static final long SINGLE_DURATION_MS = 940L;
  static final long DOUBLE_DURATION_MS = 1_180L;
  static final long FIRST_CONTACT_MS = 340L;
  static final long SECOND_CONTACT_MS = 625L;

  private static final long APPROACH_MS = 218L;
  private static final long FIRST_HOLD_MS = 412L;
  private static final long REBOUND_MS = 514L;
  private static final long SINGLE_RETREAT_MS = 480L;
  private static final long DOUBLE_RETREAT_MS = 760L;
  /**
   * Per-art hand-point fractions of the bitmap's width and height, indexed by the same art number
   * passed to DominoArt.knock.
   */
  private static final float[] ANCHOR_X = { 0.58f, 0.49f, 0.49f, 0.48f };
  private static final float[] ANCHOR_Y = { 0.139f, 0.106f, 0.118f, 0.093f };

  private final View owner;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();

  DominoKnockSprite(View owner) {
    this.owner = owner;
    // The gradient has radius 1 at the origin, so it exactly covers the unit circle that
    // drawShadow draws after scaling the canvas into an ellipse.
    shadow.setShader(new RadialGradient(0f, 0f, 1f, 0xb5000000, 0, Shader.TileMode.CLAMP));
  }

  void draw(
    Canvas canvas,
    float x,
    float y,
    float size,
    float angle,
    int tileIndex,
    boolean horizontal,
    long elapsedMs,
    boolean doubleKnock
  ) {
    if (size <= 0f) return;
    Pose pose = pose(elapsedMs, doubleKnock);
    if (pose.opacity <= 0f) return;
    // floorMod keeps a negative tileIndex in range, for example -1 maps to art 3.
    int art = Math.floorMod(tileIndex, ANCHOR_X.length);
    Bitmap bitmap = DominoArt.knock(owner, art);
    if (bitmap == null) return;
    float height = size * bitmap.getHeight() / bitmap.getWidth();
    float facing = horizontal ? -1f : 1f;
    float handX = size * ANCHOR_X[art];
    float handY = height * ANCHOR_Y[art];
    // The bitmap is placed so its hand anchor sits at the origin, so reach, mirroring and tilt all
    // pivot on that point.
    bounds.set(-handX, -handY, size - handX, height - handY);

    int save = canvas.save();
    canvas.translate(x, y);
    canvas.rotate(angle);
    // The shadow is drawn before the reach offset and mirror are applied, so it stays on the table
    // plane and is never flipped.
    drawShadow(canvas, size, height, pose);
    canvas.translate(0f, height * pose.reach);
    canvas.scale(facing, 1f);
    canvas.rotate(pose.tilt);
    paint.setAlpha(Math.round(pose.opacity * 255f));
    canvas.drawBitmap(bitmap, null, bounds, paint);
    canvas.restoreToCount(save);
  }

  private void drawShadow(Canvas canvas, float width, float height, Pose pose) {
    int save = canvas.save();
    canvas.translate(width * 0.02f, height * (0.12f + pose.reach * 0.69f));
    canvas.scale(width * (0.38f + pose.reach * 0.10f), height * (0.20f + pose.reach * 0.10f));
    // Shadow alpha runs from 69 with no contact to 177 at full contact, multiplied by opacity.
    shadow.setAlpha(Math.round(pose.opacity * (69f + pose.contact * 108f)));
    canvas.drawCircle(0f, 0f, 1f, shadow);
    canvas.restoreToCount(save);
  }

  /**
   * Negative time is clamped to 0. Approach runs from 0 to 218 ms: reach falls from 0.95 to 0.16,
   * tilt goes from 9 to -7 degrees, and the sprite fades in over the first 136 ms.
   */
  static Pose pose(long rawElapsed, boolean doubleKnock) {
    long elapsed = Math.max(0L, rawElapsed);
    if (elapsed <= APPROACH_MS) {
      float progress = smooth(fraction(elapsed, 0, APPROACH_MS));
      return new Pose(mix(0.95f, 0.16f, progress), mix(9f, -7f, progress),
        smooth(fraction(elapsed, 0, 136L)), 0f);
    }
    if (elapsed < FIRST_CONTACT_MS) return strike(fraction(elapsed, APPROACH_MS, FIRST_CONTACT_MS));
    if (elapsed < FIRST_HOLD_MS) return Pose.TOUCH;
    if (doubleKnock) {
      if (elapsed < REBOUND_MS) {
        float progress = smooth(fraction(elapsed, FIRST_HOLD_MS, REBOUND_MS));
        return new Pose(0.16f * progress, -7f * progress, 1f, 1f - progress);
      }
      if (elapsed < SECOND_CONTACT_MS) return strike(fraction(elapsed, REBOUND_MS, SECOND_CONTACT_MS));
      if (elapsed < DOUBLE_RETREAT_MS) return Pose.TOUCH;
      return retreat(elapsed, DOUBLE_RETREAT_MS, DOUBLE_DURATION_MS);
    }
    // For a single knock, the pose holds TOUCH from 340 to 480 ms, then retreats until 940 ms.
    if (elapsed < SINGLE_RETREAT_MS) return Pose.TOUCH;
    return retreat(elapsed, SINGLE_RETREAT_MS, SINGLE_DURATION_MS);
  }

  private static Pose strike(float progress) {
    // Squaring makes the strike accelerate. At 300 ms the progress is 82/122 = 0.672, so attack is
    // 0.452, reach is 0.088 and contact is 0.204.
    float attack = progress * progress;
    return new Pose(0.16f * (1f - attack), -7f * (1f - attack), 1f, attack * attack);
  }

  private static Pose retreat(long elapsed, long start, long end) {
    float progress = smooth(fraction(elapsed, start, end));
    // Opacity fades over the last 208 ms. Past the end, fade is 0, so draw returns without drawing
    // anything.
    float fade = 1f - smooth(fraction(elapsed, end - 208L, end));
    return new Pose(1.03f * progress, 8f * progress, fade, 1f - progress);
  }

  private static float fraction(long value, long start, long end) {
    // Every caller passes end greater than start, and the result is clamped to 0..1.
    return Math.max(0f, Math.min(1f, (float) (value - start) / (end - start)));
  }

  private static float mix(float start, float end, float progress) {
    return start + (end - start) * progress;
  }

  /**
   * Smoothstep curve, with eased starts and stops at 0 and 1.
   */
  private static float smooth(float value) {
    return value * value * (3f - 2f * value);
  }

  /**
   * reach is a vertical offset as a fraction of sprite height, tilt is in degrees, opacity runs
   * 0..1, and contact (0..1) darkens the shadow.
   */
  static final class Pose {
    static final Pose TOUCH = new Pose(0f, 0f, 1f, 1f);

    final float reach;
    final float tilt;
    final float opacity;
    final float contact;

    Pose(float reach, float tilt, float opacity, float contact) {
      this.reach = reach;
      this.tilt = tilt;
      this.opacity = opacity;
      this.contact = contact;
    }
  }
}
