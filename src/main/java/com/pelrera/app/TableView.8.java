package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;

public final class TableView extends View {
    private static final int[] PERSON_CLOTHES = {0xFF427784, 0xFF8B5146, 0xFF647958, 0xFF6C6086, 0xFF9B793E, 0xFF4C7270, 0xFF7D6560, 0xFF4A6186};
    private static final int[] PERSON_SKIN = {0xFFE7C098, 0xFFCC926D, 0xFFAD7558, 0xFF83523D};
    private static final int[] PERSON_HAIR = {0xFF302822, 0xFF554032, 0xFF9C6941, 0xFFB2AAA0};
    private TableLayout.Bounds choiceButtons;
    private float choiceCardHeight;
    private float choiceCardWidth;
    private TableLayout choiceDiscardLayout;
    private int choiceDiscardRounds;
    private TableLayout.Bounds[][] choiceDiscardSlots;
    private TableLayout.Bounds choiceHand;
    private float deckX;
    private float deckY;
    private TableLayout layout;
    private boolean ownCardsHidden;
    private TablePresentation.Plan presentation;
    private boolean previewOnly;
    private JSONObject room;
    private TablePresentation.State state;
    private float unit;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] visualSeats = new int[6];
    private final Path turnOutline;
    private final Path turnProgress;
    private final PathMeasure turnMeasure;
    private final HashMap<String, JSONObject> privateFaces;
    private final HashSet<String> coveredOutgoingFaces;
    private JSONObject[][] discardedRows;

    /**
     * Draws one of eight fixed avatars. stableIndex must be 0 to 7, because clothes are indexed
     * directly and hair by stableIndex / 2 into four entries, so pairs share a hair colour (0 and
     * 1, 2 and 3, and so on). Skin wraps with modulo.
     */
    private void drawPersonAvatar(Canvas canvas, float cx, float cy, float radius, int stableIndex) {
        int skin = PERSON_SKIN[stableIndex % PERSON_SKIN.length];
        int hair = PERSON_HAIR[stableIndex / 2];
        int clothes = PERSON_CLOTHES[stableIndex];
        RectF body = new RectF(cx - radius * 0.52f, cy + radius * 0.29f, cx + radius * 0.52f, cy + radius * 0.8f);

        paint.setColor(clothes);
        float clothRadius = radius * 0.24f;
        canvas.drawRoundRect(body, clothRadius, clothRadius, paint);

        paint.setColor(skin);
        RectF neck = new RectF(cx - radius * 0.13f, cy + radius * 0.19f, cx + radius * 0.13f, cy + radius * 0.43f);
        float neckRadius = radius * 0.055f;
        canvas.drawRoundRect(neck, neckRadius, neckRadius, paint);

        float earRadius = radius * 0.083f;
        float earY = cy + radius * 0.03f;
        canvas.drawCircle(cx - radius * 0.32f, earY, earRadius, paint);
        canvas.drawCircle(cx + radius * 0.32f, earY, earRadius, paint);

        RectF face = new RectF(cx - radius * 0.32f, cy - radius * 0.48f,
                cx + radius * 0.32f, cy + radius * 0.32f);
        float faceRadius = radius * 0.23f;
        canvas.drawRoundRect(face, faceRadius, faceRadius, paint);

        paint.setColor(hair);
        // Index 2 gets five curls. The outer ones sit lower: at curlX = ±2 the centre is 0.42
        // radius above cy instead of 0.48.
        if (stableIndex == 2) {
            for (int curlX = -2; curlX <= 2; curlX++) {
                canvas.drawCircle(cx + curlX * radius * 0.13f, cy - (0.48f - Math.abs(curlX) * 0.03f) * radius,
                        radius * 0.12f, paint);
            }
        } else if (stableIndex == 5) {
            // Index 5 paints a crown and brim in a fixed colour in place of hair.
            paint.setColor(0xFF344D64);
            RectF crown = new RectF(cx - radius * 0.36f, cy - radius * 0.52f,
                    cx + radius * 0.31f, cy - radius * 0.24f);
            canvas.drawRoundRect(crown, radius * 0.1f, radius * 0.1f, paint);
            RectF brim = new RectF(cx - radius * 0.42f, cy - radius * 0.29f,
                    cx + radius * 0.4f, cy - radius * 0.19f);
            canvas.drawRoundRect(brim, radius * 0.04f, radius * 0.04f, paint);
        } else {
            // Index 3 gets no top hair shape, only the lower half-ellipse drawn further down.
            if (stableIndex != 3) {
                RectF hair0 = new RectF(cx - radius * 0.33f, cy - radius * 0.55f,
                        cx + radius * 0.33f, cy - radius * 0.05f);
                canvas.drawArc(hair0, 180f, 180f, true, paint);
                if (stableIndex == 0 || stableIndex == 6) {
                    RectF sideHair = new RectF(cx - radius * 0.29f, cy - radius * 0.44f,
                            cx + radius * 0.17f, cy - radius * 0.21f);
                    canvas.drawOval(sideHair, paint);
                }
                if (stableIndex == 7) {
                    RectF bag = new RectF(cx - radius * 0.27f, cy - radius * 0.39f,
                            cx + radius * 0.27f, cy - faceRadius);
                    canvas.drawRect(bag, paint);
                }
            }
        }

        // This half-ellipse covers the mouth area, so the mouth for these same indices is stroked
        // in skin colour further down to stay visible.
        if (stableIndex == 1 || stableIndex == 3 || stableIndex == 6) {
            paint.setColor(hair);
            RectF fringe = new RectF(cx - radius * 0.28f, cy - radius * 0.06f,
                    cx + radius * 0.28f, cy + radius * 0.33f);
            canvas.drawArc(fringe, 0f, 180f, true, paint);
        }

        paint.setColor(0xFF2D2521);
        float baseEyeY = cy - radius * 0.055f;
        for (int side = -1; side <= 1; side += 2) {
            float eyeX = cx + side * radius * 0.13f;
            canvas.drawCircle(eyeX, baseEyeY, radius * 0.032f, paint);
            // drawLine uses the stroke width even while the style is FILL.
            paint.setStrokeWidth(radius * 0.041f);
            canvas.drawLine(eyeX - radius * 0.06f, baseEyeY - radius * 0.09f,
                    eyeX + radius * 0.06f, baseEyeY - radius * 0.1f, paint);
        }
        if (stableIndex == 4 || stableIndex == 7) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.033f);
            float lensCorner = radius * 0.03f;
            canvas.drawRoundRect(new RectF(cx - radius * 0.25f, baseEyeY - radius * 0.07f,
                    cx - radius * 0.025f, baseEyeY + radius * 0.075f), lensCorner, lensCorner, paint);
            canvas.drawRoundRect(new RectF(cx + radius * 0.025f, baseEyeY - radius * 0.07f,
                    cx + radius * 0.25f, baseEyeY + radius * 0.075f), lensCorner, lensCorner, paint);
            canvas.drawLine(cx - radius * 0.026f, baseEyeY, cx + radius * 0.026f, baseEyeY, paint);
        }

        paint.setColor(stableIndex == 1 || stableIndex == 3 || stableIndex == 6 ? skin : 0xFF5D3B30);
        paint.setStyle(Paint.Style.STROKE);
        // At least half a unit wide, so the mouth stays visible on small avatars.
        paint.setStrokeWidth(Math.max(unit * 0.5f, radius * 0.025f));
        canvas.drawArc(new RectF(cx - radius * 0.08f, cy + radius * 0.07f,
                cx + radius * 0.08f, cy + radius * 0.18f), 10f, 160f, false, paint);
        // The paint is shared, so it is left in FILL style for the next draw.
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawPlayerClocks(Canvas canvas, RectF plate, TableLayout.Bounds avatar, boolean own,
                                  boolean active, boolean reserveActive, long[] clocks) {
        // turnSeconds defaults to 30 and is clamped to at least 1 s, so the division below never
        // uses zero. For example, 0 becomes 1000 ms.
        drawPlayerClocks(canvas, plate, avatar, own, active, reserveActive, clocks,
                Math.max(1d, room.optDouble("turnSeconds", 30d)) * 1000d);
    }

    private void drawPlayerClocks(Canvas canvas, RectF plate, TableLayout.Bounds avatar, boolean own,
                                  boolean active, boolean reserveActive, long[] clocks, double turnLimitMs) {
        long turnLeft = clocks[0];
        long reserveLeft = clocks[1];
        if (active && turnLeft >= 0) {
            // For example, 15000 ms left of a 30000 ms limit traces half the plate outline. More
            // time than the limit still traces it fully.
            float progress = (float) Math.min(1d, turnLeft / turnLimitMs);
            float radius = plateRadius(plate);
            turnOutline.rewind();
            turnProgress.rewind();
            turnOutline.addRoundRect(plate, radius, radius, Path.Direction.CW);
            turnMeasure.setPath(turnOutline, true);
            // The segment runs clockwise from the outline's start. getSegment returns false for a
            // zero-length segment, so nothing is stroked at zero progress.
            if (turnMeasure.getSegment(0f, turnMeasure.getLength() * progress, turnProgress, true)) {
                paint.setColor(0xFFEFC399);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 2.4f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(turnProgress, paint);
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStyle(Paint.Style.FILL);
            }
            // Rounds up to whole seconds: 1 ms and 1000 ms both show "1 s", and 1001 ms shows "2
            // s".
            text(canvas, (turnLeft + 999) / 1000 + " s", plate.right - 15 * unit,
                    plate.bottom - 6 * unit, 8 * unit, 0xFFEFC399, true);
        }
        if (own && reserveLeft >= 0) {
            drawClockCircle(canvas, avatar.centerX(), avatar.centerY(), avatar.width() / 2f,
                    String.valueOf((reserveLeft + 999) / 1000), "Extra",
                    TurnReserve.fraction(reserveLeft), 0xFF75D7ED, active && reserveActive);
        }
        // Keeps redrawing every 50 ms while an active player has time left and the view is shown.
        // It stops once both clocks reach zero.
        if (active && (turnLeft > 0 || reserveLeft > 0) && isShown()) postInvalidateDelayed(50L);
    }

    // A turn value of -1 means no running turn clock is shown.
    static long[] playerClockValues(
            long ownTurnLeftMs,
            long ownReserveLeftMs,
            long elapsedSinceStateMs,
            long initialReserveMs,
            boolean active,
            boolean ownReserveActive
    ) {
        // -1 unless this player is active with turn time left. Otherwise the time is counted down
        // from the state snapshot and floored at 0.
        long currentTurn = active && ownTurnLeftMs > 0
                ? Math.max(0L, ownTurnLeftMs - elapsedSinceStateMs)
                : -1L;
        // The reserve only counts down while active, reserve-active, positive and with a
        // non-negative initial value. For example, 20000 left, 1500 elapsed and 30000 initial
        // gives 18500. In every other case the initial value is returned as it stands, and a
        // negative value hides the reserve circle.
        long currentReserve = active
                && ownReserveActive
                && ownReserveLeftMs > 0
                && initialReserveMs >= 0
                ? Math.min(initialReserveMs, Math.max(0L, ownReserveLeftMs - elapsedSinceStateMs))
                : initialReserveMs;
        return new long[]{currentTurn, currentReserve};
    }

    private void drawClockCircle(Canvas canvas, float cx, float cy, float radius, String main,
                                 String caption, float fraction, int color, boolean animate) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF0132119);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 1.7f);
        paint.setColor(0xFF526153);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        if (fraction > 0) {
            // The arc starts at 12 o'clock and runs clockwise. A fraction clamped to 0.25 sweeps
            // 90 degrees.
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90,
                    360f * Math.max(0f, Math.min(1f, fraction)), false, paint);
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
        // The number takes the ring colour only while the clock is running.
        text(canvas, main, cx, cy + 5 * unit, 8 * unit, animate ? color : 0xFFD7E2D1, true);
        text(canvas, caption, cx, cy - 3 * unit, 4.5f * unit, color, false);
    }

    /**
     * A 21 by 14 unit badge whose bottom-right corner is one unit above the plate's top and one
     * unit in from its right edge.
     */
    static TableLayout.Bounds currencyBadgeBounds(RectF plate, float unit) {
        float right = plate.right - unit;
        float bottom = plate.top - unit;
        return new TableLayout.Bounds(right - 21 * unit, bottom - 14 * unit, right, bottom);
    }

    private void drawCurrencyBadge(Canvas canvas, String currency, TableLayout.Bounds target) {
        // Invalid codes draw nothing, not even the frame.
        if (!AccountCurrencyState.validCode(currency)) return;
        RectF badge = rect(target);
        // The light frame extends one unit past the badge on every side.
        fill(canvas, new RectF(badge.left - unit, badge.top - unit, badge.right + unit,
                        badge.bottom + unit), 3 * unit, 0xFFE8E0C9);
        // Every branch draws inside the rounded clip. restoreToCount below removes the clip
        // whichever branch ran.
        int restore = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(badge, 2 * unit, 2 * unit, Path.Direction.CW);
        canvas.clipPath(clip);
        if (currency.equals("T")) {
            paint.setColor(0xFF4B3930);
            canvas.drawRect(badge, paint);
            text(canvas, "T", badge.centerX(), badge.centerY() + 4.3f * unit,
                    11 * unit, 0xFFF4D7A0, true);
        } else if (currency.equals("USD")) {
            // Thirteen alternating rows. The blue block covers the top seven rows and 46% of the
            // width, with a 3 by 3 grid of dots on it.
            int rows = 13;
            float rowHeight = badge.height() / rows;
            for (int row = 0; row < rows; row++) {
                paint.setColor(row % 2 == 0 ? 0xFFB52D43 : 0xFFF5F2E9);
                canvas.drawRect(badge.left, badge.top + row * rowHeight,
                        badge.right, badge.top + (row + 1) * rowHeight, paint);
            }
            paint.setColor(0xFF244478);
            canvas.drawRect(badge.left, badge.top, badge.left + badge.width() * 0.46f,
                    badge.top + rowHeight * 7f, paint);
            paint.setColor(0xFFF5F2E9);
            for (int moduleRow = 0; moduleRow < 3; moduleRow++) {
                for (int moduleColumn = 0; moduleColumn < 3; moduleColumn++) {
                    canvas.drawCircle(badge.left + (moduleColumn + 1) * badge.width() * 0.11f,
                            badge.top + (moduleRow + 1) * rowHeight * 1.7f, unit * 0.45f, paint);
                }
            }
        } else if (currency.equals("RUB")) {
            int[] colors = {0xFFF4F4EE, 0xFF245BAA, 0xFFC8434A};
            for (int stripe = 0; stripe < colors.length; stripe++) {
                paint.setColor(colors[stripe]);
                canvas.drawRect(badge.left, badge.top + stripe * badge.height() / 3,
                        badge.right, badge.top + (stripe + 1) * badge.height() / 3, paint);
            }
        } else if (currency.equals("BRL")) {
            paint.setColor(0xFF168447);
            canvas.drawRect(badge, paint);
            Path diamond = new Path();
            diamond.moveTo(badge.centerX(), badge.top + badge.height() * 0.1f);
            diamond.lineTo(badge.right - badge.width() * 0.08f, badge.centerY());
            diamond.lineTo(badge.centerX(), badge.bottom - badge.height() * 0.1f);
            diamond.lineTo(badge.left + badge.width() * 0.08f, badge.centerY());
            diamond.close();
            path(canvas, diamond, 0xFFFFD44D);
            paint.setColor(0xFF20549A);
            canvas.drawCircle(badge.centerX(), badge.centerY(), badge.height() * 0.26f, paint);
            paint.setColor(0xFFF7F4DF);
            canvas.drawRect(badge.centerX() - badge.height() * 0.23f,
                    badge.centerY() - badge.height() * 0.035f,
                    badge.centerX() + badge.height() * 0.23f,
                    badge.centerY() + badge.height() * 0.025f, paint);
        } else if (currency.equals("EUR")) {
            paint.setColor(0xFF244C92);
            canvas.drawRect(badge, paint);
            paint.setColor(0xFFF4D560);
            // Twelve dots, spaced π/6 (30 degrees) apart, on a circle of 0.31 badge height.
            for (int star = 0; star < 12; star++) {
                double angle = Math.PI * star / 6d;
                float x = badge.centerX() + (float) Math.cos(angle) * badge.height() * 0.31f;
                float y = badge.centerY() + (float) Math.sin(angle) * badge.height() * 0.31f;
                canvas.drawCircle(x, y, unit * 0.65f, paint);
            }
        } else {
            // Any other valid code gets five stripes with a chevron and star.
            for (int stripe = 0; stripe < 5; stripe++) {
                paint.setColor(stripe % 2 == 0 ? 0xFF245BAA : 0xFFF5F2E9);
                canvas.drawRect(badge.left, badge.top + stripe * badge.height() / 5,
                        badge.right, badge.top + (stripe + 1) * badge.height() / 5, paint);
            }
            Path chevron = new Path();
            chevron.moveTo(badge.left, badge.top);
            chevron.lineTo(badge.left + badge.width() * 0.5f, badge.centerY());
            chevron.lineTo(badge.left, badge.bottom);
            chevron.close();
            path(canvas, chevron, 0xFFCC3343);
            Path star = new Path();
            float starCenterX = badge.left + badge.width() * 0.17f;
            float starRadius = badge.height() * 0.22f;
            // Five-pointed star: outer and inner points alternate.
            for (int point = 0; point < 10; point++) {
                // Starts at -π/2, so the first outer point is at the top. Points are π/5 (36
                // degrees) apart.
                double angle = -Math.PI / 2d + Math.PI * point / 5d;
                float radius = point % 2 == 0 ? starRadius : starRadius * 0.4f;
                float x = starCenterX + (float) Math.cos(angle) * radius;
                float y = badge.centerY() + (float) Math.sin(angle) * radius;
                if (point == 0) star.moveTo(x, y);
                else star.lineTo(x, y);
            }
            star.close();
            path(canvas, star, 0xFFF5F2E9);
        }
        canvas.restoreToCount(restore);
    }

    private void drawFoldedDiscards(Canvas canvas, int seat, TablePresentation.Frame frame) {
        // Folded cards appear only once the fold animation has fully finished.
        if (!frame.folded[seat] || frame.foldProgress[seat] < 1f) return;
        int cards = foldedCardCount(seat);
        for (int index = 0; index < cards; index++) {
            RectF bounds = foldedDiscardSlot(seat, index, cards);
            JSONObject card = foldedFace(seat, index, frame);
            // Cards with no known face are drawn back-up.
            card(canvas, card, bounds.left, bounds.top, bounds.width(), bounds.height(), card == null,
                    false, 1f, false, false);
        }
    }

    private JSONObject foldedFace(int seat, int index, TablePresentation.Frame frame) {
        // Faces are shown only for the viewer's own seat, and never in preview.
        if (previewOnly || seat != state.ownSeat) return null;
        String id = frame.cardIds[seat][index];
        if (id == null || id.isEmpty()) {
            // When the frame has no id, the id from the earlier snapshot is used, but only if the
            // same player still holds the seat.
            TablePresentation.Player playerBefore = presentation.before.players[seat];
            if (playerBefore != null && playerBefore.id.equals(state.players[seat].id)) {
                id = playerBefore.cardIds[index];
            }
        }
        // Faces listed as covered are drawn back-up even when known.
        if (coveredOutgoingFaces.contains(id)) return null;
        return privateFaces.get(id);
    }

    private void drawOpponentRequest(Canvas canvas, int seat, TablePresentation.Frame frame, long time) {
        if (frame.folded[seat]) return;
        int rounds = drawRounds();
        if (rounds == 0) return;
        TableLayout.Bounds requested = layout.requestedBelow(visualSeats[seat], rounds);
        if (requested.width() == 0) return;
        // Each draw round gets an equal slice of the requested area.
        float slotWidth = requested.width() / rounds;
        float width = requested.height() * 0.58f;
        float height = requested.height() * 0.87f;
        float y = requested.top + (requested.height() - height) / 2f;
        for (int round = 0; round < rounds; round++) {
            int count = frame.drawCounts[seat][round];
            if (count < 1) continue;
            float start = requested.left + round * slotWidth;
            float available = Math.max(0f, slotWidth - width - 8 * unit);
            // Cards fan by at most 31% of a card width, tighter if the slot is short. For example,
            // with slot 60, width 20 and unit 1, the available space is 32, so five cards use
            // min(6.2, 8) = 6.2. A single card divides by 1.
            float spread = Math.min(width * 0.31f, available / Math.max(1, count - 1));
            boolean settledShown = false;
            for (int target = 0; target < count; target++) {
                TablePresentation.Step flight = opponentRequestFlight(
                        presentation.steps, seat, round, target);
                // Replacement cards whose flight has not started yet are not drawn at all.
                if (flight != null && time < flight.at) continue;
                float progress = flight == null ? 1f
                        : TablePresentation.progress(time, flight.at, flight.duration);
                float x = start + target * spread;
                if (progress < 1f) drawRequestFlight(canvas, x, y, width, height, progress);
                else {
                    card(canvas, null, x, y, width, height, true, false, 1f, false, false);
                    settledShown = true;
                }
            }
            // The count appears only after at least one card of the round has landed.
            if (settledShown) {
                text(canvas, "+" + count, start + slotWidth - 6 * unit, requested.centerY() + 3 * unit,
                        9 * unit, 0xFFE2EADF, true);
            }
        }
    }

    /**
     * Scans the steps in order. Each discard by the seat decides whether the replace steps after
     * it belong to the given round (the discard's amount is the round). The target-th matching
     * replace is returned. Null means no animation, and callers treat that as already landed.
     */
    static TablePresentation.Step opponentRequestFlight(List<TablePresentation.Step> steps,
                                                        int seat, int round, int target) {
        boolean matchingDiscard = false;
        int replacementTarget = 0;
        for (TablePresentation.Step step : steps) {
            if (step.seat != seat) continue;
            if (step.kind.equals("discard")) {
                matchingDiscard = step.amount == round;
                continue;
            }
            if (!step.kind.equals("replace") || !matchingDiscard) continue;
            if (replacementTarget == target) return step;
            replacementTarget++;
        }
        return null;
    }

    private void drawRequestFlight(Canvas canvas, float cardX, float cardY, float width,
                                   float height, float progress) {
        float eased = smoothSqueeze(progress);
        float startX = deckX - width / 2f;
        float startY = deckY - height / 2f;
        float x = startX + (cardX - startX) * eased;
        // The card arcs upwards on its way from the deck.
        float y = startY + (cardY - startY) * eased
                - (float) Math.sin(eased * Math.PI) * 9f * unit;
        card(canvas, null, x, y, width, height, true, false, 1f, false, false);
    }

    private TableLayout.Bounds ownDiscardTarget(int round, int index) {
        // Out-of-range positions and removed (null) cards have no target.
        if (round < 0 || round >= discardedRows.length || discardedRows[round] == null
                || index < 0 || index >= discardedRows[round].length
                || discardedRows[round][index] == null) return null;
        // Earlier nulls are skipped so the shown cards close up. For example, in [A, null, C],
        // index 2 takes slot 1.
        int visibleIndex = 0;
        for (int prior = 0; prior < index; prior++) {
            if (discardedRows[round][prior] != null) visibleIndex++;
        }
        int rounds = drawRounds();
        TableLayout.Bounds[] targets = layout.ownDiscardCards(rounds, round,
                discardedRows[round].length);
        // While the viewer's own cards are hidden behind the choice hand, targets come from slots
        // placed around it. These are cached until the layout object or the round count changes.
        if (ownCardsHidden && choiceHand != null) {
            if (choiceDiscardSlots == null || choiceDiscardLayout != layout
                    || choiceDiscardRounds != rounds) {
                choiceDiscardSlots = layout.placeOwnDiscardRows(rounds, choiceHand,
                        choiceCardWidth, choiceCardHeight, choiceButtons);
                choiceDiscardLayout = layout;
                choiceDiscardRounds = rounds;
            }
            targets = choiceDiscardSlots[round];
        }
        // Cards beyond the available slots are not drawn.
        return visibleIndex < targets.length ? targets[visibleIndex] : null;
    }

    private void drawOwnDiscards(Canvas canvas, int seat, TablePresentation.Frame frame, long time) {
        // A folded seat's cards are drawn by drawFoldedDiscards instead.
        if (previewOnly || frame.folded[seat]) return;
        for (int round = 0; round < discardedRows.length; round++) {
            if (discardedRows[round] == null) continue;
            for (int index = 0; index < discardedRows[round].length; index++) {
                // A discard still in flight is not drawn in its resting place yet.
                if (!discardSettled(presentation.steps, seat, round, index, time)) continue;
                TableLayout.Bounds bounds = ownDiscardTarget(round, index);
                if (bounds == null) continue;
                JSONObject card = coveredOutgoingFaces.contains(key(discardedRows[round][index]))
                        ? null : discardedRows[round][index];
                card(canvas, card, bounds.left, bounds.top, bounds.width(), bounds.height(),
                        card == null, false, 1f, false, false);
            }
        }
    }

    static boolean discardSettled(
            List<TablePresentation.Step> steps,
            int seat,
            int round,
            int index,
            long time
    ) {
        for (TablePresentation.Step step : steps) {
            // Only the first matching discard step decides.
            if (!step.kind.equals("discard") || step.seat != seat || step.amount != round
                    || step.index != index) continue;
            // Settled from at + duration onward, inclusive.
            return time >= step.at + step.duration;
        }
        // With no matching step there is no animation, so the card counts as settled.
        return true;
    }

}
