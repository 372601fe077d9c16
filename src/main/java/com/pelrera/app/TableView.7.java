package com.pelrera.app;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JSONObject room;
    private long roomClockOffset;
    private TableLayout layout;
    private TablePresentation.State state;
    private TablePresentation.Plan presentation;
    private final RectF[] targets = new RectF[6];
    private final int[] visualSeats = new int[6]; private final HashMap<String, Bitmap> seatPhotos;
    private final HashSet<String> winningCards;
    private final CardChipMotion chipMotion;
    private final HashMap<String, JSONObject> privateFaces;
    private final HashSet<String> coveredOutgoingFaces;
    private final CardSqueeze squeeze;
    private float deckX;
    private float deckY;
    private int discardOriginRound;
    private long animationStart;
    private String[] nearbyUsers;
    private boolean ownCardsHidden;
    private boolean ownTurnCue;
    private long ownTurnCueStarted;
    private boolean previewOnly;
    private TableLocationAdvisory.Snapshot proximity;
    private boolean reduced;
    private float unit;
    private TableLayout.Bounds[][] revealedHands;
    private final TableLayout.Seat[] seatLayout;

    private void drawProfileBalance(Canvas canvas, RectF rect, String amount, boolean hasTurnClock, boolean confirmedAward) {
        if (amount == null || amount.isEmpty()) return;
        float centerX = rect.centerX(); float textWidth = rect.width() - unit * 10; float size = unit * (confirmedAward ? 12 : 13);
        paint.setTextSize(size); float amountWidth = paint.measureText(amount);
        // 28 units are kept free for the turn clock. The floor of one unit keeps the scale ratio
        // positive.
        if (hasTurnClock) textWidth = Math.max(unit, textWidth - 28 * unit);
        // The text shrinks to fit. For example, 130 px of text in 100 px of room scales size 13
        // down to 10.
        float textSize = amountWidth > textWidth ? size * (textWidth / amountWidth) : size;
        text(canvas, amount, hasTurnClock ? centerX - 11 * unit : centerX, rect.bottom - unit * 5, textSize, 0xffd2e5d1, true);
    }

    private void emptySeat(Canvas canvas, int visualSeat) {
        if (visualSeat >= seatLimit()) return;
        boolean reserved = reserved(visualSeat); String label = reserved ? "Reservado" : seatingEnabled() ? "Sentarse" : "Libre";
        drawVacancy(canvas, visualSeats[visualSeat], targets[visualSeat], label, reserved, getWidth());
    }

    private void drawVacancy(Canvas canvas, int canonicalSeat, RectF target, String label, boolean reserved, float width) {
        if (layout.portraitTable) {
            float cx = target.centerX(), cy = target.centerY(), half = unit * 22;
            RectF act = new RectF (cx - half, cy - half, cx + half, cy + half);
            if (reserved) { act.left -= unit * 5; act.right += unit * 5; }
            fill(canvas, new RectF(act.left, act.top + unit * 2, act.right, act.bottom + unit * 2), unit * 11, 0x740a1710); gradient(canvas, act, unit * 11, 0xff3d493b, 0xff29372d);
            paint.setStyle (Paint.Style.STROKE); paint.setStrokeWidth (unit); paint.setColor (reserved ? 0xffefc399 : 0xff687e68); canvas.drawRoundRect (act, unit * 11, unit * 11, paint);
            String mark = reserved ? "·" : "+"; text(canvas, mark, cx, cy + unit, unit * 17, reserved ? 0xffefc399 : 0xfff6eedb, false);
            String caption = reserved ? "Reservado" : "Libre"; text(canvas, caption, cx, cy + 13 * unit, unit * 8, 0xfff6eedb, true); return;
        }
        TableLayout.Bounds chair = layout.chair(canonicalSeat); float size = unit * 9;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        float half = paint.measureText(label) / 2 + unit * 4;
        // The label's centre is clamped so the label, plus 4 units of padding each side, stays
        // inside the view.
        float cx = Math.max(half, Math.min(width - half, chair.centerX()));
        text(canvas, label, cx, chair.centerY() + unit * 3, size, reserved ? 0xffe6c16b : 0xffe1ddbf, true);
    }

    /**
     * For example, a 30-unit-tall slot gives radius min(16, 13.2) = 13.2 units.
     */
    private float plateRadius(RectF targetSlot) { return Math.min(unit * 16, targetSlot.height() * 0.44f); }

    private void drawSeatPlate(Canvas canvas, RectF targetSlot, boolean me, boolean turn, boolean winner) {
        float radius = plateRadius(targetSlot); RectF shadow = new RectF(targetSlot); shadow.offset(0, unit * 2); fill(canvas, shadow, radius, 0x8c091610); gradient(canvas, targetSlot, radius, 0xff272f29, 0xff141c17);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit); paint.setColor(winner ? 0xffefc399 : turn ? 0xff8c7051 : me ? 0xffbba27b : 0xff788374);
        canvas.drawRoundRect(targetSlot, radius, radius, paint); paint.setStyle(Paint.Style.FILL);
    }

    private void drawSeat(Canvas canvas, JSONObject occupant, int index, TablePresentation.Frame frame, boolean ownCardsCovered, int variant) {
        int canonicalSeat = visualSeats[index];
        TableLayout.Seat seat = seatLayout[index];
        float avatarRadius = seat.avatar.width() / 2; float avatarY = seat.avatar.centerY();
        boolean me = occupant.optString("id").equals(room.optString("meId"));
        boolean playing = room.optString("phase").matches("betting|draw");
        boolean turn = playing && occupant.optString("id").equals(room.optString("turnPlayerId"));
        boolean winner = frame.winner && state.winners[index];
        RectF plate = rect(layout.playerLabel(canonicalSeat));
        boolean hasHand = TablePreviewProjection.hasHand(room);
        JSONArray cards = array(occupant, "cards");
        // Raise the avatar while the hand is dealt or revealed.
        if (hasHand && cards.length() > 0 && (!frame.folded[index] || revealedHands[index] != null)) {
            // With reduced motion or no deal animation, the avatar goes straight to the raised
            // position. Otherwise it follows the first card's progress, clamped at 0.
            float raise = !reduced && presentation.deal ? Math.max(0, frame.cardProgress[index][0]) : 1;
            avatarY += (layout.raisedAvatar(canonicalSeat, revealedHands[index]).centerY() - avatarY) * smoothSqueeze(raise);
        }
        RectF avatar = new RectF(seat.avatar.left, avatarY - avatarRadius, seat.avatar.right, avatarY + avatarRadius);
        // In portrait the plate goes under the cards; in landscape it is drawn after them, on top.
        if (layout.portraitTable) drawSeatPlate(canvas, plate, me, turn, winner);
        drawProfileAvatar(canvas, index, avatar, me, winner, seatPhotos.get(occupant.optString("userId", occupant.optString("id"))), variant);
        boolean changingCards = presentation.changingCards(index, SystemClock.uptimeMillis() - animationStart);
        boolean hiddenChange = !me && changingCards;
        // No cards are shown without a hand or when folded. None are shown while a revealed hand
        // is drawn, unless cards are changing, or while own cards are hidden or covered. The count
        // is capped by the seat's slots.
        int visibleCards = hasHand && !frame.folded[index] && (revealedHands[index] == null || changingCards)
                && (!me || !ownCardsHidden && !ownCardsCovered) ? Math.min(seat.cards.length, cards.length()) : 0;
        boolean squeezing = me && isSqueezingCards();
        int heldMask = 0, looseCount = 0; float heldProgress = 0;
        if (squeezing) {
            for (int slot = 0; slot < visibleCards; slot++) {
                if (!squeeze.covers(slot)) looseCount++;
                else if (!frame.previousCard[index][slot] && key(cards.optJSONObject(slot)).equals(frame.cardIds[index][slot])) {
                    heldMask |= 1 << slot;
                    heldProgress = Math.max(heldProgress, frame.cardProgress[index][slot]);
                }
            }
        }
        float squeezeProgress = smoothSqueeze(heldProgress);
        int heldCount = 0, looseIndex = 0;
        // Held (squeezed) cards are drawn in the first pass, the rest in the second.
        for (int pass = heldMask == 0 ? 1 : 0; pass <= 1; pass++) {
            for (int slot = 0; slot < visibleCards; slot++) {
                boolean held = (heldMask & 1 << slot) != 0;
                if (held != (pass == 0)) continue;
                boolean covered = held || squeezing && !changingCards && squeeze.covers(slot);
                TableLayout.Bounds bounds = seat.cards[slot];
                float width = bounds.width(), height = bounds.height(), left = bounds.left, top = bounds.top;
                if (held) {
                    heldCount++;
                    // The max calls keep the index non-negative and the count at least 1 when
                    // every visible card is held.
                    left = squeezeHeldLeft(seat.cards, Math.max(0, looseCount - 1), Math.max(1, looseCount));
                    // Each further held card steps 1.2 units along the squeeze direction, so the
                    // stack stays readable. This applies only when loose cards are beside it.
                    if (looseCount > 0) top -= squeeze.verticalDirection() * heldCount * 1.2f * unit;
                } else if (squeezing && !covered && looseCount > 0) {
                    left += (squeezeHeldLeft(seat.cards, looseIndex, looseCount) - left) * squeezeProgress;
                    looseIndex++;
                }
                // Other players' changing cards are fixed at full progress and face down, so the
                // change is not animated for them.
                float progress = hiddenChange ? 1 : frame.cardProgress[index][slot];
                // Negative progress means the card has not been dealt yet.
                if (progress < 0) continue;
                // Dealing uses a cubic ease-out, so progress 0.5 already gives travel 0.875.
                // Changing cards use smoothSqueeze instead.
                float travel = changingCards ? smoothSqueeze(progress) : 1 - (float) Math.pow(1 - progress, 3);
                // Lift is sin(π·progress): 0 at both ends and 1 at the midpoint. At its peak the
                // card sits 9 units higher and is turned 10 extra degrees.
                float lift = changingCards && !hiddenChange ? (float) Math.sin(progress * Math.PI) : 0;
                // At travel 0 the card is centred on the deck point, and at travel 1 it reaches
                // its slot's left/top.
                float x = deckX - width * 0.5f + (left - deckX + width * 0.5f) * travel;
                float y = deckY - height * 0.5f + (top - deckY + height * 0.5f) * travel - unit * 9 * lift;
                // Own faces are looked up by the frame's card id; other seats use the room's card
                // objects.
                JSONObject face = me ? privateFaces.get(frame.cardIds[index][slot]) : cards.optJSONObject(slot);
                // Held cards never start from a discard origin.
                RectF origin = me && !held ? discardOrigin(index, slot) : null;
                if (origin != null) {
                    float transfer = smoothSqueeze(presentation.stripTransferProgress(index, discardOriginRound, SystemClock.uptimeMillis() - animationStart));
                    // A previous card stays at its discard origin rather than moving to the slot.
                    if (frame.previousCard[index][slot]) transfer = 0;
                    x = origin.left + (x - origin.left) * transfer;
                    y = (y - origin.top) * transfer + origin.top;
                    width = origin.width() + (width - origin.width()) * transfer;
                    height = origin.height() + (height - origin.height()) * transfer;
                }
                float faceProgress = frame.faceProgress[index][slot];
                float flip = frame.replacementFlip[index][slot];
                // A flip between 0 and 0.5 is the back-showing half of the turn. Any negative flip
                // leaves this test to the other conditions.
                boolean faceDown = hiddenChange || covered || previewOnly || face == null || faceProgress <= 0 || progress < 1
                        || flip >= 0 && flip < 0.5f || changingCards && me && coveredOutgoingFaces.contains(key(face));
                int saved = canvas.save();
                float pivotX = x + width * 0.5f, pivotY = y + height * 0.5f;
                float fan = held ? 0 : squeezing && !covered ? 1 - squeezeProgress : 1;
                // Each slot tilts 6° per step from the centre of the seat's slots; with five
                // slots, slot 0 gets -12°. The tilt grows with travel and fades out while
                // squeezing.
                canvas.rotate((slot - (seat.cards.length - 1) / 2f) * 6 * travel * fan + lift * 10, pivotX, pivotY);
                boolean cue = me && ownTurnCue && !faceDown && !frame.folded[index];
                if (cue) {
                    float pulse = TableCuePolicy.pulse(ownTurnCueStarted, SystemClock.uptimeMillis(), reduced || !ValueAnimator.areAnimatorsEnabled());
                    float grow = pulse - 1;
                    float spread = width * grow * 0.5f;
                    float bottom = y + height;
                    RectF cueRect = new RectF(x - spread, y - height * grow, x + width + spread, bottom);
                    // Skip the pulse when the grown card would leave the view or overlap the board or a name.
                    if (cueRect.left < 0 || cueRect.top < 0 || cueRect.right > getWidth() || cueRect.bottom > getHeight()) pulse = 1;
                    for (TableLayout.Bounds board : layout.board) if (RectF.intersects(cueRect, rect(board))) pulse = 1;
                    for (int other = 0; other < seatLayout.length; other++) if (player(other) != null && RectF.intersects(cueRect, rect(seatLayout[other].name))) pulse = 1;
                    // The scale is anchored at the bottom centre so the card grows upward. cueRect
                    // mirrors this: its top rises by height·grow and each side spreads by half of
                    // width·grow.
                    canvas.scale(pulse, pulse, pivotX, bottom);
                    // This keeps frames coming for 560 ms after the cue starts, unless motion is
                    // reduced.
                    if (ownTurnCueStarted > 0 && SystemClock.uptimeMillis() - ownTurnCueStarted < 560 && !reduced) postInvalidateOnAnimation();
                }
                // During a replacement flip the alpha is |1 - 2·flip|. Flip 0 gives 1, 0.25 gives
                // 0.5 and 0.5 gives 0, where the back gives way to the face, which then returns to
                // 1 at flip 1. A negative flip means no flip is running.
                float faceAlpha = flip >= 0 && !covered && !previewOnly && face != null ? Math.abs(1 - flip * 2) : faceDown ? 1 : faceProgress;
                boolean winningCard = winner && winningCards.contains(key(face));
                card(canvas, face, x, y, width, height, faceDown, frame.folded[index], faceAlpha, winningCard, frame.winner);
                if (cue) turnBorder(canvas, new RectF(x, y, width + x, y + height));
                canvas.restoreToCount(saved);
            }
        }
        if (!layout.portraitTable) drawSeatPlate(canvas, plate, me, turn, winner);
        TableLayout.Bounds currency = layout.playerCurrency(canonicalSeat);
        // Room deadlines are compared against local wall time shifted by roomClockOffset.
        long now = roomClockOffset + System.currentTimeMillis();
        long deadline = room.optLong("turnDeadlineAt");
        // When regularTurnDeadlineAt is missing, it equals turnDeadlineAt.
        long regularDeadline = room.optLong("regularTurnDeadlineAt", deadline);
        boolean reserveActive = turn && TurnReserve.active(room, now, "regularTurnDeadlineAt", "turnDeadlineAt");
        String userId = occupant.optString("userId", occupant.optString("id"));
        drawProfileName(canvas, plate, occupant.optString("name"), me, currency, playerLocation(userId),
                NearbySeatPresentation.showEyes(proximity, userId, nearbyUsers));
        long[] clocks = playing && hasHand ? playerClockValues(regularDeadline, deadline, now, TurnReserve.amount(occupant), turn, reserveActive) : null;
        if (clocks != null) drawPlayerClocks(canvas, plate, layout.playerReserve(canonicalSeat, new TableLayout.Bounds(avatar.left, avatar.top, avatar.right, avatar.bottom)),
                cards.length() > 0, turn, reserveActive, clocks);
        String balance = ChipDisplay.format(frame.chips[index]);
        // The award label replaces the balance styling only once no award chip motion for this
        // seat is still in flight.
        boolean award = winner && !showingResult() && !chipMotion.awardInFlight(index, occupant, SystemClock.uptimeMillis());
        drawProfileBalance(canvas, plate, balance, turn && clocks != null, award);
        String displayCurrency = occupant.optString("displayCurrency", "");
        // Your own seat falls back to ChipDisplay.code() when no display currency is set.
        drawCurrencyBadge(canvas, me && displayCurrency.isEmpty() ? ChipDisplay.code() : displayCurrency, currency);
        if (award) {
            String label = awardLabel(state.awards[index]);
            RectF bet = rect(seat.bet);
            fill(canvas, bet, unit * 5, 0xe51c291d);
            paint.setTextSize(unit * 10);
            float size = unit * 10 * Math.min(1, (bet.width() - unit * 4) / Math.max(1, paint.measureText(label)));
            text(canvas, label, bet.centerX(), bet.bottom - unit * 4, size, 0xffe6c16b, true);
        }
        if (hasHand && occupant.optString("id").equals(room.optString("dealerId"))) {
            float chipX = avatar.left + unit * 3, chipY = avatar.top + unit * 3;
            chip(canvas, chipX, chipY, unit * 5, 0xffe6c16b);
            text(canvas, "D", chipX, chipY + 2.5f * unit, unit * 7, 0xff382507, true);
        }
        // The bet pill uses the same rectangle as the award label, so it is skipped while the
        // award is shown.
        if (frame.bets[index] > 0 && !award) {
            RectF bet = rect(seat.bet);
            fill(canvas, bet, unit * 6, 0xeb072811);
            float size = unit * 9.5f;
            paint.setTextSize(size);
            String amount = ChipDisplay.format(frame.bets[index]);
            // This drops half a unit per step down to 7 units, and long amounts may still overflow
            // at that floor.
            while (size > unit * 7 && paint.measureText(amount) > bet.width() - unit * 5) {
                size -= unit * 0.5f;
                paint.setTextSize(size);
            }
            text(canvas, amount, bet.centerX(), bet.bottom - unit * 4, size, 0xfff0e4b9, true);
        }
        String action = frame.actions[index];
        // An explicit action wins; then folded shows "No va", then paused or sitting out shows "En
        // espera".
        if (action.isEmpty() && frame.folded[index]) action = "No va";
        if (action.isEmpty() && (occupant.optBoolean("paused") || occupant.optBoolean("sittingOut"))) action = "En espera";
        // The action shares the bet rectangle, so it shows only when there is no bet and no win.
        if (!action.isEmpty() && !winner && frame.bets[index] == 0) {
            RectF bet = rect(seat.bet);
            float size = unit * 8.5f;
            paint.setTextSize(size);
            while (size > unit * 6.5f && paint.measureText(action) > bet.width() - unit * 3) {
                size -= unit * 0.5f;
                paint.setTextSize(size);
            }
            fill(canvas, bet, unit * 5, 0xe51c291d);
            text(canvas, action, bet.centerX(), bet.bottom - unit * 4, size, 0xffd5c384, false);
        }
        drawBubble(canvas, userId, seat);
    }

    static int portraitVariant(String sessionSeed, int takenMask) {
        // hashCode may be negative, and floorMod keeps the start in 0..7. The scan takes the first
        // colour whose bit is clear in takenMask, wrapping past the end. For example, start 5 with
        // bits 5 and 6 taken gives 7. If all eight bits are taken, it falls back to start, so
        // colours can repeat.
        int count = PERSON_CLOTHES.length, start = Math.floorMod(sessionSeed.hashCode(), count);
        for (int offset = 0; offset < count; offset++) { int candidate = (start + offset) % count; if ((takenMask & (1 << candidate)) == 0) return candidate; }
        return start;
    }

    private static final int[] PERSON_CLOTHES = {0xff427784, 0xff8b5146, 0xff647958, 0xff6c6086, 0xff9b793e, 0xff4c7270, 0xff7d6560, 0xff4a6186};
}
