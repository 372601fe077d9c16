/*
 * Computes where the felt, play area, stock pile and four player racks sit on a domino table, and
 * paints the wooden rim and speckled felt behind them. resize must run before any other call,
 * because every geometry method reads the felt rectangle and stored view height it sets, and
 * drawing uses the shaders and clip path built there. Rack geometry builds up in layers: rackSlot
 * places each tile, rackBounds measures a rack from its first and last slot, drawRackRail paints
 * that box, and seatAnchor reuses a one-tile slot to find each seat's anchor point. Cell 0 is the
 * bottom rack, cell 2 the top, and cells 1 and 3 the left and right.
 */
package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

/** Board and rack geometry, plus drawing of the wooden rim and felt, for the domino scene. */
final class DominoBoardLayout {
    private final float density;
    private final boolean dark;
    /**
     * Holds pairs of unit fractions, x then y, for the felt speckles; it is filled once in the
     * constructor and never changes.
     */
    private final float[] noise = new float[900];
    private final RectF outer = new RectF();
    final RectF felt = new RectF();
    private final RectF ring = new RectF();
    private final RectF rail = new RectF();
    private final Path clip = new Path();
    private Shader woodShade;
    private Shader feltShade;
    private int height;

    DominoBoardLayout(float density, boolean dark) {
        this.density = density;
        this.dark = dark;
        // The fixed seed 41 gives the same 450 positions on every run, so the speckle pattern
        // stays put across redraws and resizes.
        Random random = new Random(41);
        for (int i = 0; i < noise.length; i++) noise[i] = random.nextFloat();
    }

    void resize(int width, int height) {
        this.height = height;
        // outer is inset 1dp from the view, and felt sits a further 8dp in, leaving the band the
        // wooden rim is drawn in.
        outer.set(dp(1), dp(1), width - dp(1), height - dp(1));
        felt.set(outer);
        felt.inset(dp(8), dp(8));
        // A view too small for the insets keeps the shaders and clip path from the previous size,
        // or null on the first call; drawSurface checks the same empty felt and draws nothing.
        if (felt.isEmpty()) return;
        woodShade = new LinearGradient(0, 0, width, height,
                new int[]{0xffa85839, 0xff773920, 0xffad6543, 0xff542918},
                new float[]{0f, .33f, .65f, 1f}, Shader.TileMode.CLAMP);
        // The felt gradient is centred at 39% of the felt height, a little above the middle, with
        // a radius of 70% of the longer side; dark mode uses deeper greens.
        feltShade = new RadialGradient(felt.centerX(), felt.top + felt.height() * .39f,
                Math.max(felt.width(), felt.height()) * .70f,
                dark ? 0xff137449 : 0xff168051,
                dark ? 0xff063926 : 0xff064b2d, Shader.TileMode.CLAMP);
        clip.reset();
        clip.addRoundRect(felt, dp(16), dp(16), Path.Direction.CW);
    }

    /**
     * Shrinks racks on felts smaller than 300 by 500dp, clamped to 0.60..1. For example, a felt
     * 240dp wide and 600dp tall gives min(0.8, 1.2) = 0.8.
     */
    float rackScale() {
        return Math.max(.60f, Math.min(1f,
                Math.min(felt.width() / dp(300), felt.height() / dp(500))));
    }

    RectF playSpace(int cell, int reservedBottom) {
        float scale = rackScale();
        // Cell 2 gets 8dp side margins and other cells 48dp; cell 3 starts 42dp below the felt top
        // and others 76dp, all scaled. The bottom edge is whichever is higher: 3dp inside the felt
        // or 5dp above the reserved bottom band.
        float inset = dp(cell == 2 ? 8 : 48) * scale;
        float top = felt.top + dp(cell == 3 ? 42 : 76) * scale;
        float bottom = Math.min(felt.bottom - dp(3), height - reservedBottom - dp(5));
        return new RectF(felt.left + inset, top, felt.right - inset, bottom);
    }

    /**
     * Clamps a tenth of the felt's shorter side into 28..34dp, so a 300dp side gives 30dp.
     */
    float tileUnit() { return Math.max(dp(28), Math.min(dp(34), Math.min(felt.width(), felt.height()) / 10f)); }

    DominoTileFlow.Rect stockArea() {
        return new DominoTileFlow.Rect(felt.left + dp(3), felt.top + dp(6), felt.right - dp(3), felt.bottom - dp(5));
    }

    DominoTileFlow.Pose rackSlot(int id, int cell, int order, int total, int face,
                                 int compact, int maxTiles, int bottomInset, int rackHeight,
                                 int shift) {
        float scale = rackScale();
        // Centres the rack on zero: with 5 tiles, order 0 gets -2 and order 4 gets +2, while a
        // total of 0 or 1 leaves the offset equal to order.
        float offset = order - Math.max(0, total - 1) / 2f;
        if (cell == 0) {
            // The bottom rack allows up to 35dp per tile, shrunk so maxTiles fit in the felt width
            // less 20dp. Spacing uses the full width, but the pose is 3dp narrower so neighbouring
            // tiles show a gap.
            float width = Math.max(1, Math.min(dp(35),
                    (felt.width() - dp(20)) / maxTiles));
            float height = width * 1.72f;
            return new DominoTileFlow.Pose(id, felt.centerX() + offset * width,
                    this.height - bottomInset + rackHeight / 2f + shift, Math.max(1, width - dp(3)), height, 0, face);
        }
        if (cell == 2) {
            float gap = dp(4) * scale;
            float width = Math.max(1, Math.min(dp(23) * scale, (felt.width() - dp(68)) / maxTiles - gap));
            float height = width * 1.82f;
            return new DominoTileFlow.Pose(id, felt.centerX() + offset * (gap + width),
                    felt.top + dp(32) * scale + height / 2f, width, height, 0, face);
        }
        // Side racks stand rotated 90 degrees and are stacked along y, with a pitch that keeps
        // maxTiles within 42% of the felt height; cell 1 sits at the left edge and any other cell
        // at the right.
        float x = cell == 1 ? felt.left + dp(26) * scale : felt.right - dp(26) * scale;
        float pitch = Math.min(dp(18) * scale, felt.height() * .42f / maxTiles);
        float width = Math.max(1, Math.min(dp(15) * scale, pitch * .84f));
        float height = width * 1.83f;
        return new DominoTileFlow.Pose(id, x, sideRackCenter(compact) + offset * pitch, width, height, 90, face);
    }

    float sideRackCenter(int compact) {
        // A compact value of 3 lifts the side racks by 9% of the felt height; any other value
        // keeps them centred.
        return felt.centerY() - (compact == 3 ? felt.height() * .09f : 0);
    }

    PointF seatAnchor(int cell, int compact, int maxTiles, int bottomInset) {
        // The bottom seat anchors midway down the bottom inset. The other seats take the centre of
        // a lone tile in their rack, and the top seat's anchor is moved to 24dp (scaled) below the
        // felt top.
        if (cell == 0) return new PointF(felt.centerX(), height - bottomInset / 2f);
        DominoTileFlow.Pose pose = rackSlot(0, cell, 0, 1, -1, compact, maxTiles, bottomInset, 0, 0);
        float y = cell == 2 ? felt.top + dp(24) * rackScale() : pose.y;
        return new PointF(pose.x, y);
    }

    void drawSurface(Canvas canvas, Paint paint) {
        if (felt.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        // An opaque white paint colour lets the gradient shader draw at full alpha.
        paint.setColor(Color.WHITE);
        paint.setShader(woodShade);
        canvas.drawRoundRect(outer, dp(24), dp(24), paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        // Six 1dp strokes, inset 1 to 6dp with radii shrinking to match, alternate dark and light
        // to give the rim a grained edge.
        for (int i = 1; i <= 6; i++) {
            paint.setColor(i % 2 == 0 ? 0x779b5939 : 0x66ebaa72);
            ring.set(outer);
            ring.inset(dp(i), dp(i));
            canvas.drawRoundRect(ring, dp(24 - i), dp(24 - i), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setShader(feltShade);
        canvas.drawRoundRect(felt, dp(16), dp(16), paint);
        paint.setShader(null);
        int clipped = canvas.save();
        canvas.clipPath(clip);
        // Each step uses one x,y pair, so 450 tiny dots are drawn, with i % 4 alternating light
        // and dark. The clip keeps them inside the felt's rounded corners.
        for (int i = 0; i < noise.length; i += 2) {
            paint.setColor(i % 4 == 0 ? 0x0bf5ffda : 0x12052616);
            canvas.drawCircle(felt.left + noise[i] * felt.width(),
                    felt.top + noise[i + 1] * felt.height(),
                    Math.max(.45f, dp(1) * .45f), paint);
        }
        canvas.restoreToCount(clipped);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(0x80492c18);
        canvas.drawRoundRect(felt, dp(16), dp(16), paint);
        // The paint is left as a fill with no shader, so later colour-only fills such as those in
        // drawRackRail draw solid.
        paint.setStyle(Paint.Style.FILL);
    }

    void rackBounds(int cell, int compact, int tileCount, int bottomInset,
                    int rackHeight, int shift, RectF output) {
        DominoTileFlow.Pose first = rackSlot(0, cell, 0, tileCount, -1, compact, tileCount,
                bottomInset, rackHeight, shift);
        DominoTileFlow.Pose last = rackSlot(0, cell, tileCount - 1, tileCount, -1, compact,
                tileCount, bottomInset, rackHeight, shift);
        float margin = dp(3);
        boolean sideways = cell == 1 || cell == 3;
        // Side-rack tiles are rotated 90 degrees, so their pose width and height swap on screen.
        float halfWidth = (sideways ? first.height : first.width) * .5f;
        float halfHeight = (sideways ? first.width : first.height) * .5f;
        output.set(first.x - halfWidth - margin, first.y - halfHeight - margin,
                last.x + halfWidth + margin, last.y + halfHeight + margin);
    }

    void drawRackRail(Canvas canvas, Paint paint, int cell, int compact, int tileCount,
                      int bottomInset, int rackHeight, int shift) {
        rackBounds(cell, compact, tileCount, bottomInset, rackHeight, shift, rail);
        paint.setColor(0x79493222);
        canvas.drawRoundRect(rail, dp(4), dp(4), paint);
        paint.setColor(0x969d7341);
        if (cell == 1 || cell == 3) {
            // The lighter 3dp lip goes on the right edge for cell 1, the left edge for cell 3, and
            // the bottom edge for the top and bottom racks.
            float edge = cell == 1 ? rail.right - dp(3) : rail.left;
            canvas.drawRoundRect(edge, rail.top, edge + dp(3), rail.bottom, dp(2), dp(2), paint);
        } else {
            canvas.drawRoundRect(rail.left, rail.bottom - dp(3), rail.right, rail.bottom, dp(2), dp(2), paint);
        }
    }

    /**
     * Converts dp to whole pixels with rounding; for example, density 2.625 turns 3dp into 8px.
     */
    int dp(int value) { return Math.round(value * density); }
}
