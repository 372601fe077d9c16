package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public final class TableView extends View {
    private final Paint paint = new Paint(1);
    private JSONObject room;
    private TablePresentation.Plan presentation;
    private TablePresentation.State state;
    private boolean previewOnly;
    private long roomClockOffset;
    private TableLayout layout;
    private final TableLayout.Seat[] seatLayout;
    private final int[] visualSeats = new int[6];
    private float unit;
    private final RectF chipBadgeBounds;
    private final HashMap<String, org.json.JSONObject> privateFaces;
    private final HashSet<String> coveredOutgoingFaces;
    // Discarded cards per draw round, indexed as history[round][slot]; both levels may hold nulls.
    // Returns an empty array when the snapshot's draw changes can't be replayed consistently.
    static org.json.JSONObject[][] privateDiscardHistory(org.json.JSONObject snapshot) {
        org.json.JSONObject[][] none = new org.json.JSONObject[0][];
        // Only a seated player's own snapshot under rules version 2, in the draw or betting phase,
        // carries the private draw data this replay needs.
        if (snapshot == null
            || !"player".equals(snapshot.optString("mode"))
            || snapshot.optInt("gameRulesVersion") != 2
            || !snapshot.optString("phase").matches("draw|betting")) return none;
        String meId = snapshot.optString("meId");
        org.json.JSONObject player = null;
        org.json.JSONArray players = array(snapshot, "players");
        for (int i = 0; i < players.length() && !meId.isEmpty(); i += 1) {
            org.json.JSONObject candidate = players.optJSONObject(i);
            if (candidate != null && meId.equals(candidate.optString("id"))) {
                player = candidate;
                break;
            }
        }
        // A folded, sitting-out or leaving player gets no history, even if the card arrays are
        // still present.
        if (player == null
            || player.optBoolean("folded")
            || player.optBoolean("sittingOut")
            || player.optBoolean("leaving")) return none;
        org.json.JSONArray initialCards = array(player, "initialCards");
        org.json.JSONArray currentCards = array(player, "cards");
        org.json.JSONArray changes = array(player, "drawChanges");
        GameVariant variant = SnapshotRules.variant(snapshot);
        int holeCards = variant.privateCards;
        // Both hands must be exactly the variant's hole-card count, and there cannot be more
        // changes than draw rounds.
        if (initialCards.length() != holeCards
            || currentCards.length() != holeCards
            || changes.length() > variant.drawRounds) return none;
        org.json.JSONObject[] current = new org.json.JSONObject[holeCards];
        // Rounds with no recorded change, or a change with no indices, keep a null entry here.
        org.json.JSONObject[][] history = new org.json.JSONObject[variant.drawRounds][];
        for (int i = 0; i < holeCards; i += 1) {
            current[i] = initialCards.optJSONObject(i);
            if (TableView.key(current[i]).isEmpty()) return none;
        }
        long previousEvent = 0;
        int previousRound = -1;
        for (int changeIndex = 0; changeIndex < changes.length(); changeIndex += 1) {
            org.json.JSONObject change = changes.optJSONObject(changeIndex);
            if (change == null) return none;
            int round = change.optInt("round", -1);
            long eventId = change.optLong("eventId");
            org.json.JSONArray indices = array(change, "indices");
            org.json.JSONArray replacements = array(change, "cards");
            // Rounds and event ids must both strictly increase, so a repeated or reordered change
            // rejects the whole history. Round must also fall in 0..drawRounds-1.
            if (round <= previousRound || round >= variant.drawRounds
                || eventId <= previousEvent
                || indices.length() != replacements.length()
                || indices.length() > variant.maxDrawCards) return none;
            if (indices.length() != 0) {
                org.json.JSONObject[] discarded = new org.json.JSONObject[holeCards];
                for (int replacement = 0; replacement < indices.length(); replacement += 1) {
                    int index = indices.optInt(replacement, -1);
                    org.json.JSONObject replacementCard = replacements.optJSONObject(replacement);
                    // A slot may be replaced only once per change. A second index naming the same
                    // slot would lose the card discarded first.
                    if (index < 0 || index >= holeCards
                        || discarded[index] != null
                        || TableView.key(replacementCard).isEmpty()) return none;
                    // Record the outgoing card before overwriting the slot. Later rounds then
                    // discard whatever the earlier rounds drew.
                    discarded[index] = current[index];
                    current[index] = replacementCard;
                }
                history[round] = discarded;
            }
            previousEvent = eventId;
            previousRound = round;
        }
        // The replayed hand must match the reported current cards slot for slot, or the recorded
        // changes are treated as inconsistent.
        for (int i = 0; i < holeCards; i += 1) {
            if (!TableView.key(current[i]).equals(TableView.key(currentCards.optJSONObject(i)))) return none;
        }
        return history;
    }

    private int discardOriginRound;
    private final HashMap<String, Bubble> bubbles;
    private float potX, potY;

    private static final class Bubble { final String text; final long expires; Bubble(String t, long e) { text = t; expires = e; } }

    private int drawRounds() { return SnapshotRules.drawRounds(room); }
    private int foldedCardCount(int seat) {
        TablePresentation.Player after = state.players[seat];
        TablePresentation.Player before = presentation.before.players[seat];
        return TableLayout.foldedHandSize(seatLayout[seat].cards.length, after, before);
    }
    private RectF foldedDiscardSlot(int seat, int card, int count) {
        TableLayout.Bounds discard = layout.discardCard(
            visualSeats[seat],
            Math.max(1, drawRounds()),
            0,
            0
        );
        return rect(TableLayout.foldedDiscardCard(discard, card, count));
    }

    private void drawBubble(Canvas c, String id, TableLayout.Seat seat) {
        Bubble b = bubbles.get(id); if (b == null) return;
        long remaining = b.expires - SystemClock.uptimeMillis();
        // Expired bubbles are dropped here on the first draw after they expire.
        if (remaining <= 0) { bubbles.remove(id); return; }
        float bubbleWidth = Math.min(142f * unit, getWidth() - 8f * unit);
        float x = Math.max(4f * unit, Math.min(getWidth() - bubbleWidth - 4f * unit, seat.name.centerX() - bubbleWidth / 2f));
        float highestHand = seat.name.top - 42f * unit;
        for (TableLayout.Bounds card : seat.cards) {
            highestHand = Math.min(highestHand, card.top - 31f * unit);
        }
        // Keep the bubble below the caption, even if that pushes it onto the cards.
        float y = Math.max(layout.caption.bottom + 3f * unit, highestHand);
        RectF bubble = new RectF(x, y, x + bubbleWidth, y + 30f * unit);
        fill(c, bubble, 6f * unit, 0xED15241C);
        String text = b.text;
        // Break the first line at 22 characters. Move the break back to the last space before it,
        // but only if that space is past position 8, so a long first word is split rather than
        // leaving a tiny first line.
        int breakAt = Math.min(text.length(), 22); if (breakAt < text.length()) { int sp = text.lastIndexOf(' ', breakAt); if (sp > 8) breakAt = sp; }
        String first = text.substring(0, breakAt).trim();
        String second = text.substring(breakAt).trim();
        text(c, fit(first, bubbleWidth - 8f * unit, 9f * unit), bubble.centerX(), bubble.top + 12f * unit, 9f * unit, 0xFFF0F8EF, false);
        if (!second.isEmpty()) {
            text(c, fit(second, bubbleWidth - 8f * unit, 9f * unit), bubble.centerX(), bubble.top + 24f * unit, 9f * unit, 0xFFF0F8EF, false);
        }
        // Repaint at least every 250 ms, or exactly at expiry if sooner, so the bubble disappears
        // on time without a timer.
        postInvalidateDelayed(Math.min(250, remaining));
    }


    private void drawEffects(Canvas c, long now, TablePresentation.Frame frame) {
        if (!isAnimating()) return;
        for (TablePresentation.Step e : presentation.steps) {
            // Steps are active in the half-open window [at, at + duration).
            if (now < e.at || now >= e.at + e.duration) continue;
            float p = TablePresentation.progress(now, e.at, e.duration);
            if (e.kind.equals("discard") && !previewOnly && e.seat == state.ownSeat) {
                // Only discards from the round recorded as the discard origin start from that
                // origin. Other rounds start from the seat's card slot.
                RectF from = e.amount == discardOriginRound ? discardOrigin(e.seat, e.index) : null;
                if (from == null) from = rect(seatLayout[e.seat].cards[e.index]);
                TableLayout.Bounds b = ownDiscardTarget((int) e.amount, e.index);
                if (b == null) continue;
                float sx = from.centerX(), sy = from.centerY();
                float ex = b.centerX(), ey = b.centerY();
                float w = from.width() + (b.width() - from.width()) * p;
                float h = from.height() + (b.height() - from.height()) * p;
                float s = smoothSqueeze(p);
                float lift = (float)Math.sin(p * Math.PI);
                float x = sx + (ex - sx) * s;
                float y = sy + (ey - sy) * s - 14f * lift * unit;
                // Faces listed as covered are drawn face-down even when the face is known.
                org.json.JSONObject face = coveredOutgoingFaces.contains(e.action) ? null : privateFaces.get(e.action);
                c.save(); c.rotate(lift * 13f, x, y); card(c, face, x - w / 2f, y - h / 2f, w, h, face == null, false, 1f, false, false); c.restore();
            } else if (e.kind.equals("fold")) {
                TableLayout.Bounds[] visibleCards = seatLayout[e.seat].cards;
                int cardCount = foldedCardCount(e.seat);
                for (int i = 0; i < cardCount; i += 1) {
                    TableLayout.Bounds from = visibleCards[i];
                    RectF to = foldedDiscardSlot(e.seat, i, cardCount);
                    // Each folded card starts 0.1 of the step later than the one before, and its
                    // own motion spans 0.78 of the step.
                    float start = i * .10f;
                    float local = Math.max(0f, Math.min(1f, (p - start) / .78f));
                    float hand = smoothSqueeze(local);
                    float lift = (float)Math.sin(hand * Math.PI);
                    float x = from.centerX() + (to.centerX() - from.centerX()) * hand;
                    float y = from.centerY() + (to.centerY() - from.centerY()) * hand - 10f * lift * unit;
                    float w = from.width() + (to.width() - from.width()) * hand;
                    float h = from.height() + (to.height() - from.height()) * hand;
                    c.save(); c.rotate(lift * 14f, x, y); org.json.JSONObject face = foldedFace(e.seat, i, frame); card(c, face, x - w / 2f, y - h / 2f, w, h, face == null, false, 1f, false, false); c.restore();
                }
            }
        }
    }

    private void drawChipFlights(
        Canvas c,
        java.util.List<CardChipMotion.Flight> flights,
        long now
    ) {
        if (flights.isEmpty()) return;
        int settling = 0;
        long nextFrame = Long.MAX_VALUE;
        for (CardChipMotion.Flight flight : flights) {
            // A flight that has not started draws nothing. It only brings the next repaint forward
            // to its start time.
            if (now < flight.start) {
                nextFrame = Math.min(nextFrame, flight.start - now);
                continue;
            }
            float progress = flight.progress(now);
            // Smoothstep easing: 0.5 stays 0.5, and 0.25 becomes 0.15625.
            float ease = progress * progress * (3f - 2f * progress);
            boolean departure = flight.kind.toPot();
            org.json.JSONObject player = flight.seat < 0
                ? null
                : player(flight.seat);
            boolean sourceVisible = flight
                .matches(player);
            // Flights without a visible seat land below the pot, alternating right and left by
            // draw order, e.g. +46, -46, +46 units.
            float returnX = potX + (settling % 2 == 0 ? 46f : -46f) * unit;
            float returnY = potY + 47f * unit;
            if (sourceVisible) {
                TableLayout.Bounds seat = seatLayout[flight.seat].name;
                returnX = seat.centerX();
                // Push the landing point off the name plate toward the pot: below the plate when
                // the seat is above the pot, above it otherwise.
                returnY = seat.centerY() + (
                    seat.centerY() < potY ? 1f : -1f
                ) * (seat.height() / 2f + 13f * unit);
            }
            float startX = departure ? returnX : potX;
            float endX = departure ? potX : returnX;
            float startY = departure ? returnY : potY;
            float endY = departure ? potY : returnY;
            float lift = (float)Math.sin(ease * Math.PI);
            float x = startX + (endX - startX) * ease;
            float y = startY + (endY - startY) * ease
                - 19f * unit * lift;
            // Finished flights stack 10 units apart per earlier flight in this frame. They rise
            // for departures and drop for returns, so settled badges do not overlap.
            if (progress >= 1f) y += (departure ? -1f : 1f)
                * settling * 10f * unit;
            // A negative visual amount marks a pot-level flight and shows a label instead of a
            // figure. The sign flips from minus to plus halfway through the flight.
            String amount = flight.visualAmount < 0
                ? "Bote"
                : (progress < .5f ? "\u2212" : "+")
                    + ChipDisplay.format(flight.visualAmount);
            if (flight.kind == CardChipMotion.Kind.REFUND) {
                amount += " \u00b7 Devuelta";
            }
            if (!sourceVisible && !flight.name.isEmpty()) {
                amount += " \u00b7 " + flight.name;
            }
            // Returning chips start their colour at 0.52, already past the red-to-amber half. They
            // blend only from amber toward green.
            float settledProgress = departure
                ? progress
                : .52f + progress * .48f;
            drawSharedChipBadge(
                c,
                x,
                y,
                amount,
                settledProgress,
                Math.min(
                    1f,
                    (flight.end() - now) / 100f
                ),
                getWidth(),
                getHeight()
            );
            // A moving flight needs every frame. A settled one only needs waking when its fade
            // begins, at least 16 ms ahead.
            nextFrame = Math.min(
                nextFrame,
                progress >= 1f
                    ? Math.max(
                        16L,
                        flight.end() - now - 100L
                    )
                    : 16L
            );
            settling += 1;
        }
        if (nextFrame == Long.MAX_VALUE) return;
        if (nextFrame <= 16) postInvalidateOnAnimation();
        else postInvalidateDelayed(nextFrame);
    }

    void drawSharedChipBadge(
        Canvas c,
        float x,
        float y,
        String amount,
        float progress,
        float alpha,
        float surfaceWidth,
        float surfaceHeight
    ) {
        float textSize = 13.5f * unit;
        float height = 26f * unit;
        float margin = 5f * unit;
        paint.setTypeface(Typeface.create(
            "sans-serif",
            Typeface.BOLD
        ));
        paint.setTextSize(textSize);
        String text = fit(
            amount,
            Math.max(
                1f,
                Math.min(
                    surfaceWidth * .72f,
                    surfaceWidth - 2f * margin
                ) - 19f * unit
            ),
            textSize
        );
        paint.setTextSize(textSize);
        float width = 19f * unit
            + paint.measureText(text);
        // Clamp the centre so the whole badge stays at least the margin inside the surface.
        x = Math.max(
            width / 2f + margin,
            Math.min(
                surfaceWidth - width / 2f - margin,
                x
            )
        );
        y = Math.max(
            height / 2f + margin,
            Math.min(
                surfaceHeight - height / 2f - margin,
                y
            )
        );
        // The first fill is the shadow, 2 units lower. The offset below lifts the same bounds back
        // up for the face, so the face and outline share the unshifted position.
        chipBadgeBounds.set(
            x - width / 2f,
            y - height / 2f + 2f * unit,
            x + width / 2f,
            y + height / 2f + 2f * unit
        );
        fill(
            c,
            chipBadgeBounds,
            9f * unit,
            chipBadgeAlpha(
                0x99101513,
                alpha
            ));
        chipBadgeBounds.offset(0f, -2f * unit);
        fill(
            c,
            chipBadgeBounds,
            9f * unit,
            chipBadgeAlpha(
                chipBadgeColor(
                    0xFF702830,
                    0xFF604722,
                    0xFF20613C,
                    progress
                ),
                alpha
            )
        );
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.15f * unit);
        paint.setColor(chipBadgeAlpha(
            chipBadgeColor(
                0xFFFFB0AA,
                0xFFF2C587,
                0xFFA2EFB4,
                progress
            ),
            alpha
        ));
        c.drawRoundRect(
            chipBadgeBounds,
            9f * unit,
            9f * unit,
            paint
        );
        paint.setTypeface(Typeface.create(
            "sans-serif",
            Typeface.BOLD
        ));
        paint.setTextSize(textSize);
        text(
            c,
            text,
            x,
            y - (paint.ascent() + paint.descent()) / 2f,
            textSize,
            chipBadgeAlpha(
                0xFFFFF9F0,
                alpha
            ),
            true
        );
    }

    private static int chipBadgeColor(
        int first,
        int second,
        int third,
        float progress
    ) {
        // Two linear halves: progress below 0.5 blends first to second, and the rest blends second
        // to third. For example, 0.75 gives local 0.5, halfway from second to third.
        int from = progress < .5f ? first : second;
        int to = progress < .5f ? second : third;
        float local = progress < .5f
            ? progress * 2f
            : progress * 2f - 1f;
        return Color.rgb(
            Math.round(
                Color.red(from)
                    + (Color.red(to)
                        - Color.red(from))
                    * local
            ),
            Math.round(
                Color.green(from)
                    + (Color.green(to)
                        - Color.green(from))
                    * local
            ),
            Math.round(
                Color.blue(from)
                    + (Color.blue(to)
                        - Color.blue(from))
                    * local
            )
        );
    }

    private static int chipBadgeAlpha(
        int color,
        float alpha
    ) {
        // Scales the colour's own alpha rather than replacing it. For example, 0x99 (153) at alpha
        // 0.5 rounds to 77 (0x4D), and the RGB bits are kept.
        return (
            Math.round(Color.alpha(color) * alpha)
                << 24
        ) | (color & 0x00FFFFFF);
    }

    private String handCaption(boolean empty, boolean resolvingSettlement) {
        if (!empty) return "Esperando jugadores";
        if (room.optString("phase").equals("finished")
            && !resolvingSettlement) return "Resolviendo apuestas…";
        return phase();
    }

    private String reserveCaption() {
        if (previewOnly || !"player".equals(room.optString("mode"))
            || !room.optString("phase").matches("betting|draw")) return "";
        // The room clock offset shifts the local time onto the room's clock before deadlines are
        // compared.
        long now = System.currentTimeMillis() + roomClockOffset;
        boolean waiting = room.optBoolean("myTurn");
        long remaining = TurnReserve.amount(room, "myTurnGraceRemainingMs");
        boolean spendingReserve = waiting
            && TurnReserve.active(
                room,
                now,
                "regularTurnDeadlineAt",
                "turnDeadlineAt"
            );
        // While the reserve is being spent, the shown reserve never exceeds the time left to the
        // turn deadline, floored at zero.
        if (spendingReserve && remaining >= 0
            && room.optLong("turnDeadlineAt") > 0) {
            remaining = Math.min(
                remaining,
                Math.max(
                    0,
                    room.optLong("turnDeadlineAt") - now
                )
            );
        }
        // A negative remaining amount means there is no reserve to show.
        if (remaining < 0) return "";
        return TurnReserve.caption(
            remaining,
            spendingReserve
        );
    }

    private String phase() {
        String p = room.optString("phase");
        if (!TablePreviewProjection.hasHand(room)
            || p.equals("waiting")) return "Esperando jugadores";
        // Draw rounds are shown 1-based, and the label falls back to round 1 when no draw object
        // is present.
        if (p.equals("draw")) return "Cambio de cartas · " + (room.optJSONObject("draw") != null ? 1 + room.optJSONObject("draw").optInt("round") : 1);
        if (p.equals("finished")) {
            org.json.JSONObject r = room.optJSONObject("result");
            if (r == null) return "Resultado";
            return r.optString("text", "Resultado");
        }
        // Rules version 2 numbers betting rounds from 1. Older rules name the community card being
        // bet on instead.
        if (room.optInt("gameRulesVersion", 1) == 2)
            return "Apuestas · ronda " + (room.optInt("street") + 1);
        return "Apuestas · " + (room.optInt("street") == 0
            ? "tras el reparto"
            : "carta " + room.optInt("street") + " de " + SnapshotRules.variant(room).communityCards);
    }

    private void chipStack(Canvas c, float x, float y, float r, int count) { for (int i=0;i<count;i+=1) chip(c, x+1.3f*i*unit, y-2.2f*i*unit, r, 0xFFE6C16B); }
    /**
     * Eight rim marks at 45-degree steps, drawn from 82% of the radius to the edge.
     */
    private void chip(Canvas c, float x, float y, float r, int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF8C642B); c.drawOval(new RectF(x-r,y-.77f*r+2*unit,x+r,y+.77f*r+2*unit), paint); paint.setColor(color); c.drawCircle(x,y,r,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(unit,.1f*r)); paint.setColor(0xFFFFE4A5); c.drawCircle(x,y,.72f*r,paint); paint.setColor(0xFF9F7637); for(int i=0;i<8;i+=1){double a=i*Math.PI/4; c.drawLine(x+(float)Math.cos(a)*r*.82f,y+(float)Math.sin(a)*r*.82f,x+(float)Math.cos(a)*r,y+(float)Math.sin(a)*r,paint);} paint.setStyle(Paint.Style.FILL); }
    private void emptyCard(Canvas c, float x, float y, float w, float h) {
        float corner = 4 * unit;
        fill(c, new RectF(x,y,x+w,y+h), corner, 0x13051C0B);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x355E9D61);
        paint.setStrokeWidth(unit);
        paint.setPathEffect(new DashPathEffect(
            new float[] { 3 * unit, 3 * unit }, 0
        ));
        c.drawRoundRect(new RectF(x, y, x + w, y + h), corner, corner, paint);
        // Clear the dash effect and restore fill so later strokes on the shared paint are solid.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        text(c, "·", x + w * .50f, y + h * .59f, 18f * unit, 0x577CAA7C, false);
    }
    private void card(Canvas c, org.json.JSONObject card, float x, float y, float w, float h, boolean down, boolean held, float alpha, boolean locked, boolean selected) {
        card(c, card, x, y, w, h, down, held, alpha, locked, selected, this);
    }

}
