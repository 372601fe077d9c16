/*
 * Draws a hand bitmap holding a tile, placing and turning it from two points, and bends its upper
 * region through a bitmap mesh as the grip opens or turns. Each of four roles has its own bitmap,
 * grip point and two finger ellipses. prepareFingers builds, per role, a spread and a roll
 * displacement field over the mesh vertices and keeps them until the bitmap's aspect changes.
 * drawGrip scales these fields by the current opening and bend, and drawFingers passes the result
 * to drawBitmapMesh. The draw overloads fill in defaults and lead to drawGrip.
 */
package com.pelrera.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Hand sprite that grips a tile; the fingers are warped through a bitmap mesh.
 */
final class DominoHandSprite {
    private static final int COLUMNS = 24;
    private static final int ROWS = 36;
    /**
     * 25 by 37 vertices, two floats each.
     */
    private static final int MESH_SIZE = (COLUMNS + 1) * (ROWS + 1) * 2;

    /**
     * Bitmap point, as fractions of width and height, placed at the anchor; one entry per role.
     */
    private static final float[] GRIP_X = {.334f, .234f, .214f, .225f};
    private static final float[] GRIP_Y = {.153f, .175f, .17f, .17f};

    private static final class Finger {
        /**
         * Tip and radii give an ellipse of influence in normalized bitmap coordinates; hinge is
         * the pivot for rotation by openDegrees when opening and rollDegrees when bending.
         */
        final float tipX, tipY, hingeX, hingeY, width, height, openDegrees, rollDegrees;
        Finger(float tipX, float tipY, float hingeX, float hingeY, float width,
               float height, float openDegrees, float rollDegrees) {
            this.tipX = tipX; this.tipY = tipY; this.hingeX = hingeX;
            this.hingeY = hingeY; this.width = width; this.height = height;
            this.openDegrees = openDegrees; this.rollDegrees = rollDegrees;
        }
        float influence(float x, float y) {
            float dx = (x - tipX) / width, dy = (y - tipY) / height;
            // Full weight where the squared normalized distance is at most .2, fading to zero at
            // the ellipse edge.
            return smooth(clamp((1f - dx * dx - dy * dy) * 1.25f));
        }
    }

    private static final Finger[][] FINGERS = {
            {new Finger(.409f, .066f, .535f, .130f, .230f, .130f, 13f, -7f),
             new Finger(.204f, .162f, .243f, .245f, .180f, .140f, -11f, 5f)},
            {new Finger(.152f, .092f, .416f, .121f, .270f, .130f, 11f, -6f),
             new Finger(.137f, .277f, .247f, .324f, .190f, .130f, -11f, 5f)},
            {new Finger(.158f, .101f, .423f, .133f, .270f, .130f, 11f, -6f),
             new Finger(.100f, .263f, .218f, .321f, .180f, .130f, -11f, 5f)},
            {new Finger(.200f, .099f, .442f, .140f, .270f, .130f, 12f, -6f),
             new Finger(.154f, .227f, .263f, .296f, .190f, .130f, -12f, 5f)}
    };

    private final View owner;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float density;
    /**
     * Aspect each role's fields were built for; zero at first, so a role's first draw builds them.
     */
    private final float[] fingerAspect = new float[GRIP_X.length];
    private final float[][] spread = new float[GRIP_X.length][MESH_SIZE];
    private final float[][] roll = new float[GRIP_X.length][MESH_SIZE];
    private final float[] vertices = new float[MESH_SIZE];

    DominoHandSprite(View owner) {
        this.owner = owner;
        density = owner.getResources().getDisplayMetrics().density;
    }

    /**
     * Role 0, not mirrored, fully gripped, no turn.
     */
    void draw(Canvas canvas, float tx, float ty, float ox, float oy,
              float faceLength, float alpha) {
        draw(canvas, tx, ty, ox, oy, faceLength, alpha, 0, false);
    }

    void draw(Canvas canvas, float tx, float ty, float ox, float oy,
              float faceLength, float alpha, int placement, boolean placementMotion) {
        draw(canvas, tx, ty, ox, oy, faceLength, alpha, placement,
                placementMotion, 1f, 0f);
    }

    /**
     * placementTurn serves as both face angle and spread value, and the face width is 1.86 times
     * the length.
     */
    void draw(Canvas canvas, float tx, float ty, float ox, float oy,
              float faceLength, float alpha, int placement, boolean placementMotion,
              float contact, float placementTurn) {
        drawGrip(canvas, tx, ty, ox, oy, faceLength, faceLength * 1.86f,
                placementTurn, alpha, placement, placementMotion, contact, placementTurn);
    }

    void drawGrip(Canvas canvas, float tx, float ty, float ox, float oy,
                  float faceLength, float faceWidth, float faceAngle,
                  float alpha, int placement, boolean placementMotion,
                  float contact, float spreadValue) {
        if (faceLength <= 0f || faceWidth <= 0f || alpha <= 0f) return;
        // Negative placements wrap, so -1 picks role 3.
        int role = Math.floorMod(placement, GRIP_X.length);
        Bitmap bitmap = DominoArt.placement(owner, role);
        if (bitmap == null) return;
        float aspect = (float) bitmap.getHeight() / (float) bitmap.getWidth();
        if (fingerAspect[role] != aspect) {
            prepareFingers(role, aspect);
            fingerAspect[role] = aspect;
        }

        float grip = clamp(contact);
        float gripStrength = smooth(grip);
        float opening = 1f - gripStrength;
        // At full grip a 180 degree spread gives a bend of 1.
        float bend = (float) Math.sin(Math.toRadians(spreadValue) / 2.0) * gripStrength;
        float dx = tx - ox, dy = ty - oy, length = (float) Math.hypot(dx, dy);
        // Near-coincident points fall back to +y.
        float ux = length > .01f ? dx / length : 0f;
        float uy = length > .01f ? dy / length : 1f;
        double angleRadians = Math.toRadians(faceAngle);
        float cos = (float) Math.cos(angleRadians), sin = (float) Math.sin(angleRadians);
        float localX = Math.abs(ux * cos + uy * sin) / faceLength;
        float localY = Math.abs(uy * cos - ux * sin) / faceWidth;
        // Distance from (ox, oy) to the edge of a faceLength by faceWidth rectangle turned by
        // faceAngle, set by whichever axis the direction reaches first relative to its size.
        float halfFace = 0.5f / Math.max(localX, localY);
        float handScale = Math.max(faceLength, faceWidth / 1.86f);
        // Anchor near the tile edge, pulled further out while the fingers are open.
        float anchor = halfFace * .84f + .20f * handScale * opening;
        // e.g. faceLength 20 px at density 2 gives 68, raised to the 65 dp floor of 130.
        float width = Math.max(65f * density,
                Math.min(110f * density, handScale * 3.4f));
        float height = width * bitmap.getHeight() / bitmap.getWidth();
        float side = placementMotion ? -1f : 1f;
        // Points the bitmap's +y axis toward (tx, ty), so its top rows face (ox, oy); mirrored
        // motion tilts the other way.
        float handAngle = (float) Math.toDegrees(Math.atan2(-uy, -ux)) + 90f
                + side * bend * 4f;
        float gripX = GRIP_X[role], gripY = GRIP_Y[role];
        // Puts the role's grip point at the canvas origin.
        bounds.set(-width * gripX, -height * gripY,
                width * (1f - gripX), height * (1f - gripY));

        paint.setAlpha(Math.round(clamp(alpha) * 255f));
        // Restoring keeps the translate, rotate and mirror out of later drawing.
        int saved = canvas.save();
        canvas.translate(ox + ux * anchor, oy + uy * anchor);
        canvas.rotate(handAngle);
        canvas.scale(side, 1f);
        // With no opening or bend every vertex would sit on the plain grid, so the bitmap is drawn
        // directly.
        if (opening < .001f && Math.abs(bend) < .001f) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        } else {
            drawFingers(canvas, bitmap, role, opening, bend, width, height);
        }
        canvas.restoreToCount(saved);
    }

    private void prepareFingers(int role, float aspect) {
        java.util.Arrays.fill(spread[role], 0f); java.util.Arrays.fill(roll[role], 0f);
        int index = 0;
        for (int y = 0; y <= ROWS; y++) {
            float v = y / (float) ROWS;
            for (int x = 0; x <= COLUMNS; x++, index += 2) {
                float u = x / (float) COLUMNS;
                // 1 above v = .27 and 0 below v = .37, so only the top rows warp.
                float thumb = smooth(clamp((.37f - v) / .10f));
                for (Finger finger : FINGERS[role]) {
                    // Both fingers' offsets add together.
                    float influence = thumb * finger.influence(u, v);
                    if (influence <= 0f) continue;
                    addRotation(spread[role], index, finger, u, v, aspect,
                            influence, finger.openDegrees);
                    addRotation(roll[role], index, finger, u, v, aspect,
                            influence, finger.rollDegrees);
                }
            }
        }
    }

    private static void addRotation(float[] target, int index, Finger finger,
                                    float u, float v, float aspect,
                                    float influence, float degrees) {
        // Adds the offset that turning (u, v) about the hinge produces, weighted by influence; v
        // is scaled by aspect first so the angle is true in pixel proportions, then scaled back.
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        float dx = u - finger.hingeX, dy = (v - finger.hingeY) * aspect;
        target[index] += influence * (dx * (cos - 1f) - dy * sin);
        target[index + 1] += influence * (dx * sin + dy * (cos - 1f)) / aspect;
    }

    private void drawFingers(Canvas canvas, Bitmap bitmap, int role,
                             float opening, float bend,
                             float width, float height) {
        float[] localSpread = spread[role];
        float[] localRoll = roll[role];
        int index = 0;
        for (int y = 0; y <= ROWS; y++) {
            float v = y / (float) ROWS;
            for (int x = 0; x <= COLUMNS; x++, index += 2) {
                // Grid position plus spread times opening and roll times bend, in fractions of the
                // hand size.
                vertices[index] = bounds.left + (x / (float) COLUMNS
                        + localSpread[index] * opening + localRoll[index] * bend) * width;
                vertices[index + 1] = bounds.top + (v + localSpread[index + 1] * opening
                        + localRoll[index + 1] * bend) * height;
            }
        }
        canvas.drawBitmapMesh(bitmap, COLUMNS, ROWS, vertices, 0, null, 0, paint);
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
    private static float smooth(float value) { return value * value * (3f - 2f * value); }
}
