/*
 * Draws the club lobby's vector art (backdrops, a panel texture, club covers, an avatar and small
 * stroked icons) as one Drawable type, choosing what to paint from a Kind fixed by a static
 * factory. draw() saves the canvas, moves it to the bounds origin, and then either paints at pixel
 * scale (backdrops, texture) or scales a 100 by 100 unit box to the bounds (cover, avatar, icons).
 * One Paint and one Path are shared by every helper, so each helper sets style, color, width or
 * shader before it draws and clears any shader afterwards. The drawable alpha is folded into each
 * color's own alpha in fill().
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Vector art drawn for the club lobby surfaces. */
final class ClubHomeArt extends Drawable {
    /**
     * Selects the branch taken in draw(); set once by the factory method and never changed.
     */
    private enum Kind {
        BACKDROP,
        LOBBY_BACKDROP,
        PANEL_TEXTURE,
        COVER,
        AVATAR,
        TABLE,
        PLUS,
        CHEVRON
    }

    /**
     * Three top, middle and bottom gradient palettes for covers; the row count must stay at three
     * because cover() picks a row with floorMod 3 and drawCover() cycles motifs with % 3.
     */
    private static final int[][] COVER_COLORS = {
            {0xff1d664b, 0xff153f33, 0xff102b24},
            {0xff285b61, 0xff233f55, 0xff142b3b},
            {0xff764b40, 0xff5a3c3b, 0xff312629}
    };

    private final Kind kind;
    private final boolean dark;
    /**
     * Cover palette and motif index, 0 to 2; zero for every other kind.
     */
    private final int variant;
    private final int color;
    /**
     * Default square edge for icons, the clip corner radius for the panel texture, and zero for
     * backdrops, cover and avatar.
     */
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Drawable alpha, 0 to 255, multiplied into every color in fill() rather than set on the paint
     * directly.
     */
    private int alpha = 255;

    private ClubHomeArt(Kind kind, boolean dark, int variant, int color, int size) {
        this.kind = kind;
        this.dark = dark;
        this.variant = variant;
        this.color = color;
        this.size = size;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // With a size of zero the bounds are empty, so draw() paints nothing until the host
        // assigns real bounds.
        setBounds(0, 0, size, size);
    }

    static Drawable backdrop(boolean clubDark) {
        return new ClubHomeArt(Kind.BACKDROP, clubDark, 0, 0, 0);
    }

    /** Bright lobby backdrop; always drawn with the light palette. */
    static Drawable lobbyBackdrop() {
        return new ClubHomeArt(Kind.LOBBY_BACKDROP, false, 0, 0, 0);
    }

    /** Barely visible diagonal texture for content panels, clipped to the given corner radius. */
    static Drawable panelTexture(boolean clubDark, int radius) {
        return new ClubHomeArt(Kind.PANEL_TEXTURE, clubDark, 0, 0, radius);
    }

    static Drawable cover(String clubName) {
        // floorMod keeps the index in 0..2 even for negative hash codes, so the same name always
        // gets the same cover; a hash of -7 gives 2, not -1.
        return new ClubHomeArt(Kind.COVER, true, Math.floorMod(clubName.hashCode(), 3), 0, 0);
    }

    static Drawable avatar() {
        return new ClubHomeArt(Kind.AVATAR, true, 0, 0, 0);
    }

    static Drawable table(int iconColor, int size) {
        return new ClubHomeArt(Kind.TABLE, true, 0, iconColor, size);
    }

    static Drawable plus(int iconColor, int size) {
        return new ClubHomeArt(Kind.PLUS, true, 0, iconColor, size);
    }

    static Drawable chevron(int iconColor, int size) {
        return new ClubHomeArt(Kind.CHEVRON, true, 0, iconColor, size);
    }

    /** The principal's logo; AppImageStore may replace the bundled image. */
    static android.widget.ImageView principalLogo(Context context, String clubName) {
        android.widget.ImageView logo = new android.widget.ImageView(context);
        logo.setImageResource(R.drawable.ic_trio);
        logo.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Logo de " + clubName);
        // The bundled resource is set first so the view shows an image even if the store has
        // nothing under this key.
        AppImageStore.display(logo, "club_principal_logo");
        return logo;
    }

    @Override
    public void draw(Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        // Empty bounds would make the per-axis scale factors zero or the hatch loop run on a
        // degenerate area, so nothing is drawn.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Everything below (translate, clip, scale) is undone by restoreToCount, so the host
        // canvas is left as it was found.
        int restoreCount = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        if (kind == Kind.BACKDROP) {
            drawBackdrop(canvas, width, height);
        } else if (kind == Kind.LOBBY_BACKDROP) {
            drawLobbyBackdrop(canvas, width, height);
        } else if (kind == Kind.PANEL_TEXTURE) {
            path.reset();
            // Here size holds the corner radius, so the hatch is clipped to the panel's rounded
            // shape.
            path.addRoundRect(0, 0, width, height, size, size, Path.Direction.CW);
            canvas.clipPath(path);
            drawHatch(canvas, width, height, dark ? 0x12a1ac7d : 0x10696d74);
        } else {
            // Unit-box kinds use coordinates from 0 to 100; non-square bounds stretch them, for
            // example 200 by 100 pixels gives scales 2 and 1.
            canvas.scale(width / 100f, height / 100f);
            switch (kind) {
                case COVER -> drawCover(canvas);
                case AVATAR -> drawAvatar(canvas);
                case TABLE -> {
                    stroke(color, 7f);
                    canvas.drawRoundRect(10, 28, 90, 72, 21, 21, paint);
                    canvas.drawRoundRect(23, 39, 77, 61, 11, 11, paint);
                }
                case PLUS -> {
                    stroke(color, 8f);
                    canvas.drawLine(50, 23, 50, 77, paint);
                    canvas.drawLine(23, 50, 77, 50, paint);
                }
                case CHEVRON -> {
                    stroke(color, 10f);
                    // Three points make an open V pointing down.
                    trace(canvas, false, 23, 37, 50, 64, 77, 37);
                }
                default -> {
                }
            }
        }
        canvas.restoreToCount(restoreCount);
    }

    /** Club backdrop: gradient, hatch, rings and scattered motifs. */
    private void drawBackdrop(Canvas canvas, float width, float height) {
        int top = dark ? 0xff242a23 : 0xfffaf8f5;
        int bottom = dark ? 0xff171b17 : 0xffeeecea;
        // Passing the top color twice holds it flat down to the 45% gradient stop before it blends
        // toward the bottom.
        shade(canvas, width, height, top, top, bottom);
        // Subtle diagonal texture over the gradient.
        drawHatch(canvas, width, height, dark ? 0x18a1ac7d : 0x10696d74);

        // Ring widths and motif scales are fractions of one hundredth of the short side; on a 1080
        // by 1920 view that is 10.8 px, so the outer rings are about 4.3 px wide.
        float stroke = Math.min(width, height) / 100f;
        int fifaGreen = dark ? 0x45a3ae84 : 0x45777f74;
        int fifaViolet = dark ? 0x618c9b81 : 0x6e557289;
        int fifaGlow = dark ? 0x61bc946b : 0x70976b42;
        stroke(fifaGreen, stroke * .4f);
        // Ovals run past the left, right and bottom edges so only their arcs show on screen.
        canvas.drawOval(-width * .29f, height * .49f, width * 1.26f, height * 1.13f, paint);
        canvas.drawOval(-width * .19f, height * .55f, width * 1.16f, height * 1.07f, paint);
        stroke(fifaViolet, stroke * .24f);
        canvas.drawOval(-width * .12f, -height * .21f, width * 1.13f, height * .47f, paint);

        motif(canvas, 0, width * .11f, height * .18f, stroke * .48f, -15, fifaGlow);
        motif(canvas, 1, width * .91f, height * .35f, stroke * .4f, 24, fifaGreen);
        motif(canvas, 2, width * .13f, height * .46f, stroke * .42f, -10, fifaViolet);
        motif(canvas, 0, width * .89f, height * .91f, stroke * .51f, 16, fifaGreen);
        motif(canvas, 1, width * .30f, height * .78f, stroke * .42f, -30, fifaGlow);
        motif(canvas, 2, width * .10f, height * .91f, stroke * .43f, 10, fifaViolet);

        sportMotif(canvas, 0, width * .89f, height * .13f, stroke * .47f, 12, fifaViolet);
        sportMotif(canvas, 1, width * .72f, height * .65f, stroke * .55f, 19, fifaGlow);
        sportMotif(canvas, 2, width * .66f, height * .86f, stroke * .48f, -31, fifaGreen);
    }

    /** Very low-contrast diagonal hatch lines. */
    private void drawHatch(Canvas canvas, float width, float height, int stroke) {
        this.stroke(stroke, .8f);
        // At least 9 px apart so narrow areas are not crowded; a 720 px width gives 18 px, a 200
        // px width falls back to 9 px.
        float spacing = Math.max(9f, width / 40f);
        // Starting at minus height makes the first 45° line end exactly at the top-left corner, so
        // the whole rectangle is covered; about (width + height) / spacing lines are drawn.
        for (float offset = -height; offset < width; offset += spacing) {
            canvas.drawLine(offset, height, offset + height, 0, paint);
        }
    }

    /** Light lobby surface with a radial highlight, rings and motifs. */
    private void drawLobbyBackdrop(Canvas canvas, float width, float height) {
        shade(canvas, width, height, 0xffd8d5d2, 0xffeeecea, 0xfffaf8f5);
        fill(0xffffffff);
        // The radial glow fades to full transparency at 62% of the short side, layered over the
        // linear gradient.
        paint.setShader(new RadialGradient(
                width * .62f, height * .58f, Math.min(width, height) * .62f,
                0x38ead8bd, 0x00ead8bd, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // The shader must be cleared here or the following hatch lines would be painted with the
        // gradient instead of their stroke color.
        paint.setShader(null);
        drawHatch(canvas, width, height, 0x10696d74);

        // A finer unit than drawBackdrop: on a 1080 px short side it is about 2.8 px.
        float stroke = Math.min(width, height) / 380f;
        int green = 0x45777f74;
        int violet = 0x6e557289;
        int icon = 0x70976b42;
        stroke(green, stroke);
        canvas.drawOval(-width * .287f, height * .483f, width * 1.255f, height * 1.123f, paint);
        canvas.drawOval(-width * .197f, height * .546f, width * 1.166f, height * 1.071f, paint);
        motif(canvas, 0, width * .216f, height * .567f, stroke * 1.65f, -15, icon);
        motif(canvas, 1, width * .379f, height * .776f, stroke * 1.55f, -30, green);
        motif(canvas, 2, width * .158f, height * .868f, stroke * 1.55f, 10, violet);
        sportMotif(canvas, 1, width * .645f, height * .657f, stroke * 1.65f, 19, icon);
        sportMotif(canvas, 2, width * .618f, height * .882f, stroke * 1.48f, -31, violet);
    }

    private void drawCover(Canvas canvas) {
        int[] palette = COVER_COLORS[variant];
        shade(canvas, 100, 100, palette[0], palette[1], palette[2]);
        stroke(0x2e90bd99, .35f);
        // Fifty lines, 4 units apart, from -100 to 96, cover the whole unit box diagonally.
        for (int diagonal = -100; diagonal < 100; diagonal += 4) {
            canvas.drawLine(diagonal, 100, diagonal + 100, 0, paint);
        }
        stroke(0x426c9c80, .5f);
        canvas.drawRoundRect(4, 4, 96, 96, 6, 6, paint);
        canvas.drawCircle(50, 50, 35, paint);
        int motif = 0x4c9bc4a5;
        // The large central motif uses the variant itself, and the two corner motifs use the other
        // two indices, so each of the three motif types appears once; variant 2 puts type 2 in the
        // middle and types 0 and 1 in the corners.
        motif(canvas, variant, 50, 49, 1.16f, 0, motif);
        motif(canvas, (variant + 1) % 3, 17, 82, .36f, -20, 0x407fac89);
        motif(canvas, (variant + 2) % 3, 82, 18, .39f, 19, 0x407fac89);
    }

    /**
     * Draws in its own coordinate frame around (x, y): translated, rotated in degrees, then
     * scaled, so the 1.3 stroke width also scales, for example to about 6.7 px at scale 5.18.
     */
    private void motif(Canvas canvas, int type, float x, float y, float scale, float rotation, int stroke) {
        int count = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        stroke(stroke, 1.3f);
        // Type 0 is two tilted overlapping rounded cards with a diamond; 1 is a tall rounded slab
        // with a middle line and three dots; any other value draws the closed outline with a base
        // line.
        if (type == 0) {
            canvas.rotate(-12);
            canvas.drawRoundRect(-17, -23, 14, 22, 4, 4, paint);
            canvas.rotate(24);
            canvas.drawRoundRect(-11, -25, 20, 20, 4, 4, paint);
            trace(canvas, true, 4, -10, 11, -2, 4, 6, -3, -2);
        } else if (type == 1) {
            canvas.drawRoundRect(-16, -28, 16, 28, 5, 5, paint);
            canvas.drawLine(-16, 0, 16, 0, paint);
            canvas.drawCircle(-7, -18, 2, paint);
            canvas.drawCircle(7, -9, 2, paint);
            canvas.drawCircle(0, 14, 2, paint);
        } else {
            trace(canvas, true, -18, 25, -15, 16, -8, 12, -4, 3, -18, 8, -23, 1, -12, -13, -12, -23, -3, -17, 3, -25, 12, -14, 19, -3, 20, 15, 23, 25);
            canvas.drawCircle(-6, -8, 1.3f, paint);
            canvas.drawLine(-15, 20, 20, 20, paint);
        }
        canvas.restoreToCount(count);
    }

    /** Draws one of three sport motifs centered at (x, y). */
    private void sportMotif(Canvas canvas, int type, float x, float y, float scale, float rotation, int stroke) {
        int count = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        // Uses a heavier 1.8-unit stroke than motif(); a type outside 0 to 2 only sets up the
        // transform and draws nothing.
        stroke(stroke, 1.8f);
        if (type == 0) {
            canvas.drawCircle(0, 0, 23, paint);
            trace(canvas, true, 0, -10, 10, -3, 6, 9, -6, 9, -10, -3);
            canvas.drawLine(0, -10, 0, -23, paint);
            canvas.drawLine(10, -3, 22, -7, paint);
            canvas.drawLine(6, 9, 13, 19, paint);
            canvas.drawLine(-6, 9, -13, 19, paint);
            canvas.drawLine(-10, -3, -22, -7, paint);
        } else if (type == 1) {
            canvas.drawCircle(0, 0, 23, paint);
            canvas.drawLine(-23, 0, 23, 0, paint);
            canvas.drawLine(0, -23, 0, 23, paint);
            canvas.drawArc(-38, -18, -8, 18, -90, 180, false, paint);
            canvas.drawArc(8, -18, 38, 18, 90, 180, false, paint);
        } else if (type == 2) {
            canvas.drawOval(-15, -29, 15, 7, paint);
            canvas.drawRoundRect(-3, 7, 3, 28, 3, 3, paint);
            // Three vertical and four horizontal lines form a grid inside the oval.
            for (int mark = -6; mark <= 6; mark += 6) {
                canvas.drawLine(mark, -26, mark, 4, paint);
            }
            for (int mark = -20; mark <= -2; mark += 6) {
                canvas.drawLine(-12, mark, 12, mark, paint);
            }
        }
        canvas.restoreToCount(count);
    }

    private void drawAvatar(Canvas canvas) {
        shade(canvas, 100, 100, 0xff437762, 0xff31624e, 0xff173f32);
        fill(0xff17352e);
        // The bottom of this oval extends past 100 and is cut off by the view bounds, leaving
        // shoulders along the lower edge.
        canvas.drawOval(9, 69, 91, 125, paint);
        fill(0xff172b25);
        canvas.drawOval(25, 12, 74, 79, paint);
        fill(0xffbc7c5c);
        canvas.drawRoundRect(42, 53, 60, 83, 8, 8, paint);
        fill(0xffdba883);
        canvas.drawOval(32, 24, 68, 68, paint);
        canvas.drawOval(28, 43, 37, 53, paint);
        canvas.drawOval(64, 43, 73, 53, paint);
        fill(0xff172b25);
        // Fill mode is still active from fill(), so the closed curve is painted solid as the hair
        // shape.
        path.reset();
        path.moveTo(28, 42);
        path.cubicTo(22, 20, 42, 9, 58, 16);
        path.cubicTo(73, 15, 79, 29, 69, 45);
        path.cubicTo(65, 39, 64, 31, 59, 29);
        path.cubicTo(49, 37, 40, 34, 34, 31);
        path.lineTo(33, 46);
        path.close();
        canvas.drawPath(path, paint);
        stroke(0xff3a2d27, 2.6f);
        canvas.drawLine(40, 46, 44, 46, paint);
        canvas.drawLine(55, 46, 59, 46, paint);
        stroke(0xff935841, 2f);
        canvas.drawLine(47, 58, 53, 58, paint);
        stroke(0xff83a290, 2f);
        trace(canvas, false, 34, 77, 43, 88, 50, 83, 58, 88, 66, 77);
    }

    private void shade(Canvas canvas, float width, float height, int top, int middle, int bottom) {
        // White is set only so the paint alpha equals the drawable alpha, which then scales the
        // gradient shader as well.
        fill(0xffffffff);
        paint.setShader(new LinearGradient(0, 0, 0, height,
                new int[]{top, middle, bottom}, new float[]{0, .45f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
    }

    private void fill(int argb) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb);
        // Combines the two alphas: a color alpha of 0x45 (69) with a drawable alpha of 128 gives
        // 69 × 128 / 255 = 34.
        paint.setAlpha((argb >>> 24) * alpha / 255);
    }

    private void stroke(int argb, float width) {
        fill(argb);
        // Style is set after fill(), since fill() always switches back to FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
    }

    /**
     * Values are x,y pairs and their count must be even and at least two; the first pair starts
     * the path and each further pair adds a line.
     */
    private void trace(Canvas canvas, boolean closed, float... values) {
        path.reset();
        path.moveTo(values[0], values[1]);
        for (int index = 2; index < values.length; index += 2) {
            path.lineTo(values[index], values[index + 1]);
        }
        if (closed) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter sits on the shared paint, so it applies to every later shape, including
        // gradient fills.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Declared translucent because every palette color and the drawable alpha can leave pixels
        // partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Minus one reports no intrinsic size, so backdrops (size zero) and the panel texture
        // (whose size is a radius) take the size of their view.
        return size > 0 && kind != Kind.PANEL_TEXTURE ? size : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        // Icons are always square, so height mirrors width.
        return getIntrinsicWidth();
    }
}
