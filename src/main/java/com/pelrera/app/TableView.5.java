package com.pelrera.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF livePotArea;
    private final CardSqueeze squeeze;
    private final RectF squeezeTouchBounds;
    private final Paint squeezePaint;
    private final TableLayout.Seat[] seatLayout;
    private Runnable actionReady;
    private JSONObject room;
    private CardPotBreakdown livePots;
    private boolean ownCardsHidden;
    private boolean previewOnly;
    private boolean reduced;
    private TableLayout layout;
    private float potX;
    private float potY;
    private float squeezeCardWidth;
    private float unit;

    private void drawTotalPot(Canvas canvas, long pot) {
        drawTotalPot(canvas, ChipDisplay.format(pot), potX, potY);
    }

    void drawSharedTotalPot(Canvas canvas, String amount) {
        drawTotalPot(canvas, amount, layout.potStack.centerX(), layout.potStack.centerY());
    }

    private void drawTotalPot(Canvas canvas, String amount, float stackCenterX,
                                       float stackCenterY) {
        TableLayout.Bounds box = layout.potLabel;
        // Landscape uses a flat one-line label; portrait draws a bordered badge with a chip stack.
        if (!layout.portraitTable) {
            fill(canvas, rect(box), unit * 9f, 0xe2182e24);
            text(canvas, "Bote total · " + amount, box.centerX() + unit * 8f, box.bottom - unit * 5f,
                    unit * 10f, 0xffefc399, true);
            return;
        }
        RectF badge = rect(box);
        fill(canvas, badge, unit * 20f, 0xff182e24);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        paint.setColor(0x949faa7a);
        canvas.drawRoundRect(badge, unit * 20f, unit * 20f, paint);
        paint.setStyle(Paint.Style.FILL);
        chipStack(canvas, stackCenterX, stackCenterY + unit * 9f, unit * 6.5f, 3);
        float textX = box.centerX() + unit * 10f;
        text(canvas, "Bote total", textX, box.top + unit * 14f, unit * 10f, 0xfff6eedb, false);
        float amountSize = unit * 17f;
        paint.setTextSize(amountSize);
        float width = paint.measureText(amount);
        // Shrinks the amount to fit 80 units; max(1, …) avoids dividing by zero for an empty
        // string. For example, a 120-unit width gives a scale of 0.67.
        float fit = Math.min(1f, unit * 80f / Math.max(1f, width));
        text(canvas, amount, textX, box.bottom - unit * 7f, amountSize * fit, 0xffefc399, true);
    }

    private void drawFittedAmount(Canvas canvas, String amount, float x, float y,
                                           float maxWidth, float maximumSize, int color) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(maximumSize);
        float fit = Math.min(1f, Math.max(1f, maxWidth) / Math.max(1f, paint.measureText(amount)));
        text(canvas, amount, x, y, maximumSize * fit, color, true);
    }

    private boolean showOwnPotAmount() {
        if (previewOnly || livePots == null || !livePots.personalized || room == null) {
            return false;
        }
        JSONArray players = array(room, "players");
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && player.optString("id").equals(room.optString("meId"))) {
                // The own amount is shown only while the viewer is still in the hand, and only if
                // pots are split, the viewer is all-in, or their chips are below toCall. If no
                // player matches meId, the result is false.
                return !player.optBoolean("folded") && !player.optBoolean("sittingOut") &&
                        (livePots.partitioned() || player.optBoolean("allIn")
                                || player.optLong("chips") < room.optLong("toCall"));
            }
        }
        return false;
    }

    private boolean drawLivePots(Canvas canvas, long accountedPot) {
        // The breakdown is only used when its total matches the pot the caller accounted for;
        // otherwise the caller draws the plain total.
        if (livePots == null || livePots.total != accountedPot) return false;
        boolean own = showOwnPotAmount();
        if (!livePots.partitioned() && !own) return false;
        int rows = livePots.pots.size() + (livePots.uncalledAmount > 0 ? 1 : 0);
        if (rows == 0) return false;
        int ownRows = own ? 1 + (livePots.myUncalledAmount > 0 ? 1 : 0) : 0;
        float centerX = layout.portraitTable ? getWidth() / 2f : layout.potLabel.centerX();
        float top;
        float bottom;
        float available;
        if (layout.portraitTable) {
            top = layout.seats[3].bet.bottom + unit * 5f;
            bottom = layout.board[0].top - unit * 6f;
            float opponentGap = layout.seats[2].name.left - layout.seats[4].name.right;
            // In portrait the width follows the gap between the seat 2 and seat 4 name boxes,
            // clamped to 112–162 units.
            available = Math.min(162f * unit, Math.max(112f * unit, opponentGap - unit * 8f));
        } else {
            top = layout.board[0].bottom + unit * 5f;
            bottom = layout.seats[0].cards[0].top - unit * 5f;
            available = Math.min(190f * unit, layout.table.width() - unit * 28f);
        }
        // At least 36 units, even when the seat and board bounds overlap.
        float verticalRoom = Math.max(unit * 36f, bottom - top);
        // Use two columns when one column of 18-unit rows plus 11-unit summary lines would not
        // fit. For example, 3 rows and 2 summary lines need 76 units, which is more than 60 units
        // of room.
        int columns = rows * 18f * unit + ownRows * 11f * unit > verticalRoom ? 2 : 1;
        // Ceiling division. For example, 3 cells in 2 columns give 2 grid rows.
        int tableRows = (rows + columns - 1) / columns;
        float rowHeight = Math.min(21f * unit, (verticalRoom - ownRows * 11f * unit) / tableRows);
        // Rows stay between 12 and 21 units tall, even if that overflows the vertical room.
        rowHeight = Math.max(unit * 12f, rowHeight);
        float gridHeight = tableRows * rowHeight;
        float panelHeight = gridHeight + ownRows * unit * 11f;
        // Keeps a 10-unit margin inside the table. If the panel is wider than the table, the left
        // margin wins.
        float left = Math.max(layout.table.left + unit * 10f,
                Math.min(centerX - available / 2f, layout.table.right - available - unit * 10f));
        // In portrait the panel sits against the board from above; in landscape it hangs below the
        // board.
        float panelTop =
                layout.portraitTable ? bottom - panelHeight : top;
        livePotArea.set(left, panelTop, left + available, panelTop + panelHeight);
        float column = available / columns;
        String me = room.optString("meId");
        int index = 0;
        for (CardPotBreakdown.Pot pot : livePots.pots) {
            int color = livePots.personalized && pot.eligible.contains(me)
                    ? 0xff94f4ba : 0xffd7ead5;
            drawPotCell(canvas, pot.label(), pot.amount, index++, columns, left, panelTop,
                    column, rowHeight, color);
        }
        // The uncalled cell takes the next grid index after the last pot.
        if (livePots.uncalledAmount > 0) {
            drawPotCell(canvas, "Por devolver", livePots.uncalledAmount, index, columns, left,
                    panelTop, column, rowHeight, 0xffc7d1c3);
        }
        float summaryY = panelTop + gridHeight + unit * 8f;
        if (own) {
            drawPotSummary(canvas, "Ahora disputas · " + livePots.myEligibleAmount,
                    left + available / 2f, summaryY, available, 0xff94f4ba);
            if (livePots.myUncalledAmount > 0) {
                drawPotSummary(canvas, "Tu devolución · " + livePots.myUncalledAmount,
                        left + available / 2f, summaryY + unit * 11f, available, 0xffc7d1c3);
            }
        }
        return true;
    }

    private void drawPotSummary(Canvas canvas, String text, float centerX, float y,
                                         float maxWidth, int color) {
        float fontSize = unit * 8f;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(fontSize);
        float width = paint.measureText(text);
        if (width > maxWidth) fontSize *= maxWidth / width;
        text(canvas, text, centerX, y, fontSize, color, true);
    }

    private void drawPotCell(Canvas canvas, String label, long amount, int index,
                                      int columns, float left, float top, float column,
                                      float rowHeight, int color) {
        // Cells fill row by row, left to right.
        int row = index / columns;
        int cell = index % columns;
        float x = left + (cell + 0.5f) * column;
        float y = top + row * rowHeight;
        float labelSize = Math.min(unit * 7.5f, rowHeight * 0.36f);
        float amountSize = Math.min(unit * 11f, rowHeight * 0.53f);
        text(canvas, label, x, y + labelSize, labelSize, color, false);
        String value = ChipDisplay.format(amount);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(amountSize);
        float width = paint.measureText(value);
        if (width > column - unit * 8f) amountSize *= (column - unit * 8f) / width;
        text(canvas, value, x, y + rowHeight - unit * 2f, amountSize, color, true);
    }

    /**
     * Touch bounds are cleared first, so every early return leaves no squeeze touch area from an
     * earlier frame.
     */
    private boolean prepareSqueezeFrame(TablePresentation.Frame previous, int index) {
        squeezeTouchBounds.setEmpty();
        if (!isSqueezingCards() || ownCardsHidden || isChangingOwnCards()) return false;
        // Waits until every covered card has finished its deal animation and no longer shows a
        // previous card before the squeeze starts.
        for (int card = 0; card < seatLayout[index].cards.length; card++) {
            if (squeeze.covers(card)
                    && (previous.cardProgress[index][card] < 1f
                    || previous.previousCard[index][card])) return false;
        }
        long now = SystemClock.uptimeMillis();
        squeeze.arrive(now);
        // Jumps straight to the end state under reduced motion or when system animations are off.
        long nextFrame = squeeze.advance(now, reduced || !ValueAnimator.areAnimatorsEnabled());
        // Once the squeeze is over, actionReady is posted so it runs after this draw pass, not
        // inside it.
        if (!squeeze.active()) {
            if (actionReady != null) post(actionReady);
            return false;
        }
        // Zero asks for the next display frame, a positive value is a delay in milliseconds, and a
        // negative value schedules no redraw.
        if (nextFrame == 0) postInvalidateOnAnimation();
        else if (nextFrame > 0) postInvalidateDelayed(nextFrame);
        return true;
    }

    private void drawSqueeze(Canvas canvas, int index) {
        TableLayout.Bounds[] cards = seatLayout[index].cards;
        JSONArray cardsData = array(player(index), "cards");
        int total = cards.length;
        int covered = 0;
        for (int card = 0; card < total; card++) if (squeeze.covers(card)) covered++;
        if (covered == 0) return;
        float width = cards[0].width();
        float height = cards[0].height();
        float restingTop = cards[0].top;
        float softSpread = squeezeHeldLeft(cards, 0, 1);
        squeezeCardWidth = width;
        // The raise is kept between the caption bottom and the view bottom. If the two conflict,
        // the caption limit wins because max is applied last.
        float raised = Math.max(layout.caption.bottom - restingTop,
                Math.min(getHeight() - restingTop - height,
                        squeeze.verticalOffset(height)));
        // Spans all card slots plus margins, and is stretched upward or downward by the raise.
        squeezeTouchBounds.set(
                cards[0].left - unit * 5f,
                restingTop + Math.min(0f, raised) - unit * 8f,
                cards[total - 1].right + unit * 8f,
                restingTop + height + Math.max(0f, raised) + unit * 6f);
        float settle = smoothSqueeze(squeeze.settle());
        int effectiveDirection = squeeze.direction();
        if (covered < total) {
            drawPartialSqueeze(canvas, cards, cardsData, covered, settle,
                    effectiveDirection, raised);
            return;
        }
        // Walks slots in the slide direction while cardNumber counts down from covered; the first
        // card drawn has no slide of its own.
        int first = effectiveDirection > 0 ? 0 : total - 1;
        int limit = effectiveDirection > 0 ? total : -1;
        for (int slot = first, cardNumber = covered; slot != limit;
             slot += effectiveDirection, cardNumber--) {
            float progress = cardNumber == covered ? 0f : squeeze.slide(cardNumber);
            float nextProgress = squeeze.slide(cardNumber - 1);
            // Ramps from 0 at 0.75 progress to 1 at full progress. For example, 0.875 maps to 0.5
            // before smoothing.
            float softProgress = smoothSqueeze(Math.max(0f, (progress - 0.75f) / 0.25f));
            float deal = Math.max(settle, softProgress);
            float x = softSpread + (cards[slot].left - softSpread) * deal;
            // Six degrees per slot from the centre. For example, two cards fan at −3 and +3
            // degrees.
            float fan = (slot - (total - 1) / 2f) * 6 * deal;
            // A card stays face down until the card after it starts sliding.
            JSONObject data = nextProgress > 0f ? cardsData.optJSONObject(slot) : null;
            float grouped = squeeze.foregroundFollow(cardNumber) * raised;
            float layerY = restingTop + grouped * (1f - deal);
            drawPeelLayer(canvas, data, x, layerY,
                    width, height, effectiveDirection, progress * (1f - deal), fan,
                    nextProgress, false);
        }
        // The face-down cover stays on top until the first card is fully slid off.
        float firstProgress = squeeze.slide(0);
        if (firstProgress < 1f) {
            drawPeelLayer(canvas, null, softSpread, restingTop + raised,
                    width, height, effectiveDirection, firstProgress, 0f, 1f, true);
        }
    }

    private void drawPartialSqueeze(Canvas canvas, TableLayout.Bounds[] cards,
                                             JSONArray cardsData, int covered,
                                             float settle, int effectiveDirection,
                                             float raised) {
        float width = cards[0].width();
        float height = cards[0].height();
        float restingTop = cards[0].top;
        int heldCount = cards.length - covered;
        int heldIndex = effectiveDirection > 0 ? heldCount - 1 : 0;
        float heldLeft = squeezeHeldLeft(cards, heldIndex, heldCount);
        float[] diagonalProgress = new float[cards.length];

        int firstSlot = effectiveDirection > 0 ? 0 : cards.length - 1;
        int stopSlot = effectiveDirection > 0 ? cards.length : -1;
        // cardNumber counts down only on covered slots (see the decrement at the end of the body),
        // so the continue for a held slot leaves it unchanged.
        for (int slot = firstSlot, cardNumber = covered; slot != stopSlot;
             slot += effectiveDirection) {
            if (!squeeze.covers(slot)) continue;
            float progress = squeeze.slide(cardNumber - 1);
            diagonalProgress[slot] = progress;
            if (progress < 1f) {
                float nextProgress = cardNumber == covered ? 0f : squeeze.slide(cardNumber);
                float diagonalSettle = smoothSqueeze(
                        Math.max(0f, (progress - 0.44f) / 0.56f));
                float softSpread = heldLeft + (cards[slot].left - heldLeft)
                        * diagonalSettle;
                // Covered cards are staggered 1.2 units per layer vertically, and the stagger
                // shrinks as each one slides.
                float diagonalSpread = squeeze.verticalDirection()
                        * (covered - cardNumber + 1) * 1.2f;
                float layerY = restingTop - unit * diagonalSpread * (1f - progress)
                        + squeeze.foregroundFollow(cardNumber) * raised * (1f - diagonalSettle);
                JSONObject cardData = progress > 0f ? cardsData.optJSONObject(slot) : null;
                drawPeelLayer(canvas, cardData, softSpread,
                        layerY,
                        width, height, effectiveDirection, nextProgress * (1f - diagonalSettle),
                        0f, progress, false);
            }
            cardNumber--;
        }

        float peelVisual = smoothSqueeze(Math.max(0f, (squeeze.slide(0) - 0.44f) / 0.56f));
        float outerVisual = Math.max(settle, peelVisual);
        int heldSlot = 0;
        // This pass runs after the sliding cards, so settled and held cards draw over them.
        for (int slot = 0; slot < cards.length; slot++) {
            float fan = (slot - (cards.length - 1) / 2f) * 6;
            if (squeeze.covers(slot)) {
                if (diagonalProgress[slot] >= 1f) {
                    drawPeelLayer(canvas, cardsData.optJSONObject(slot), cards[slot].left, restingTop,
                            width, height, effectiveDirection, 0f, fan * settle, 1f, false);
                }
            } else {
                float spread = squeezeHeldLeft(cards, heldSlot, heldCount);
                // Only the held card nearest the slide lifts with the first slide, and its lift
                // fades out between 0.72 and 1.
                float hold = heldSlot == heldIndex ? squeeze.slide(0) : 0f;
                float holdVisual = 1f - smoothSqueeze(
                        Math.max(0f, (hold - 0.72f) / 0.28f));
                float visibleHold = hold * holdVisual;
                float x = spread + (cards[slot].left - spread) * outerVisual;
                float layerY = heldSlot == heldIndex
                        ? restingTop + holdVisual * raised
                        : restingTop;
                drawPeelLayer(canvas, cardsData.optJSONObject(slot), x, layerY,
                        width, height, effectiveDirection, visibleHold, fan * outerVisual, 1f, false);
                heldSlot++;
            }
        }
    }

    private void drawPeelLayer(Canvas canvas, JSONObject data, float left, float top,
                                        float width, float height, int direction,
                                        float progress, float fanAngle, float rotation,
                                        boolean blankCover) {
        int save = canvas.save();
        // The room between the card's trailing edge and the view edge in the peel direction limits
        // how far it can swing.
        float coveredEdge = direction > 0 ? getWidth() - left - width : left;
        float visibleHeight = Math.max(0f, coveredEdge - unit * 4f);
        float radius = width * 0.08f;
        float curve = Math.min(radius, visibleHeight * 0.12f);
        // Capped at 46 degrees and at the angle whose sine is the free room over the card height.
        // For example, room of half the height gives 30 degrees.
        float maxRotation = Math.min(46f,
                (float) Math.toDegrees(Math.asin(
                        Math.min(1f, (visibleHeight - curve) / height))));
        float effectiveAngle = maxRotation;
        int effectiveDirection = squeeze.verticalDirection();
        canvas.translate(
                curve * direction * progress,
                -effectiveDirection * height * 0.025f * progress);
        // Pivots on the trailing corner, at the bottom or top depending on the vertical direction.
        canvas.rotate(effectiveDirection * direction * effectiveAngle * progress,
                direction > 0 ? left : left + width,
                effectiveDirection > 0 ? top + height : top);
        canvas.rotate(fanAngle, left + width / 2f, top + height / 2f);
        RectF cardRect = new RectF(left, top, left + width, top + height);
        if (blankCover) {
            // The cover fades out as progress goes from 0.72 to 1. The layer extends past the card
            // to keep its shadow, and it is undone by restoreToCount.
            float coverVisual = smoothSqueeze(Math.max(0f, (progress - 0.72f) / 0.28f));
            float opacity = 1f - coverVisual;
            if (opacity < 1f) {
                float cardShadow = unit * 4f;
                canvas.saveLayerAlpha(left - unit * 3f, top - unit * 3f,
                        left + width + unit * 3f, top + height + cardShadow,
                        Math.round(opacity * 255));
            }
        }
        if (blankCover) drawPeelCover(canvas, left, top, width, height);
        else card(canvas, data, left, top, width, height,
                blankCover || data == null, false, 1f, false, false);
        if (!blankCover && rotation < 1f) {
            // The shadow is black with an alpha of sqrt(1 − rotation) × 236. For example, a
            // rotation of 0.75 gives 118, fading to clear across the card.
            int shade = Math.round((float) Math.sqrt(1 - rotation) * 236);
            float start = direction > 0 ? cardRect.left : cardRect.right;
            squeezePaint.setShader(new LinearGradient(start, top, start + direction * width, top,
                    new int[]{shade << 24, Math.round(shade * 0.86f) << 24, 0},
                    new float[]{0f, 0.33f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(cardRect, radius, radius, squeezePaint);
            squeezePaint.setShader(null);
        }
        canvas.restoreToCount(save);
    }

    private void drawPeelCover(Canvas canvas, float left, float top, float width,
                                        float height) {
        if (!squeeze.joker()) {
            card(canvas, null, left, top, width, height, true, false, 1f, false, false);
            return;
        }
        RectF rect = new RectF(left, top, left + width, top + height);
        gradient(canvas, rect, width * 0.08f, 0xfffffff1, 0xffe3d7b9);
        text(canvas, "JOKER", rect.centerX(), top + height * 0.24f, width * 0.205f,
                0xff305442, true);
        text(canvas, "✦", rect.centerX(), top + height * 0.59f, width * 0.55f,
                0xff82552b, true);
        text(canvas, "CUBIERTA", rect.centerX(), top + height * 0.83f, width * 0.13f,
                0xff305442, true);
    }

    private static float squeezeHeldLeft(TableLayout.Bounds[] cards, int heldIndex,
                                         int heldCount) {
        float width = cards[0].width();
        float center = (cards[0].left + cards[cards.length - 1].right - width) / 2f;
        // Held cards sit 0.54 card widths apart around the middle slot. For example, two held
        // cards sit at −0.27 and +0.27 widths.
        return center + (heldIndex - (heldCount - 1) / 2f) * width * 0.54f;
    }

}
