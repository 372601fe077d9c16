package com.pelrera.app;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JSONObject room;
    private boolean previewOnly;
    private boolean reduced;
    private boolean darkSurface;
    private TableLayout layout;
    private String layoutVariant;
    private final int[] visualSeats = new int[6];
    private Bitmap feltCache;
    private String feltCacheVariant;
    private String classicSurfaceLabel;
    private TablePresentation.State state;
    private TablePresentation.Plan presentation;
    private long animationStart;
    private long roomClockOffset;
    private boolean actionOverlay;
    private float unit, potX, potY, deckX, deckY;
    private Runnable actionReady;
    private Runnable potArrivalListener;
    private Runnable cardMotionListener;
    private final CardChipMotion chipMotion;
    private final CardSoundTimeline cardSounds;
    private TablePresentation.Plan immediateCardSounds;
    private String paintedRoom;
    private long paintedVersion;
    private long paintedHand;
    private final RectF livePotArea;
    private boolean authorizedTurnPresentation;
    private RectF[] discardOrigins;
    private final HashSet<String> coveredOutgoingFaces;
    private List<Object> currentDecision;
    private List<Object> paintedDecision;
    private boolean exchangeWasVisible;
    private String ownHandRank;
    private final HashSet<String> winningCards;
    private final HashMap<Integer, String> departedNames;
    private long departureAt;
    private final TableLayout.Seat[] seatLayout;
    private final int[] revealedSlots;
    private String revealLayoutKey;
    private TableLayout.Bounds[][] revealedHands;
    private boolean ownCardsHidden;

    private void drawFeltOrnaments(Canvas canvas, RectF area) {
        float size = Math.min(area.width() * 0.23f, unit * 78f);
        for (int side : new int[]{-1, 1}) {
            float x = side < 0 ? area.left + area.width() * 0.10f : area.right - area.width() * 0.10f;
            int top = canvas.save();
            canvas.translate(x, area.top + area.height() * 0.105f);
            // Top flourishes tilt inward and the bottom ones tilt the opposite way, so the pair
            // mirrors across the table.
            canvas.rotate(side < 0 ? -42f : 42f);
            drawFeltFlourish(canvas, 0, 0, size);
            canvas.restoreToCount(top);
            int bottom = canvas.save();
            canvas.translate(x, area.bottom - area.height() * 0.075f);
            canvas.rotate(side < 0 ? 42f : -42f);
            drawFeltFlourish(canvas, 0, 0, size);
            canvas.restoreToCount(bottom);
        }
        String[] suits = {"S", "H", "D", "C"};
        float seal = Math.min(unit * 14f, area.width() * 0.046f);
        float y = area.top + area.height() * (layout.portraitTable ? 0.205f : 0.170f);
        for (int index = 0; index < suits.length; index++) {
            int before = canvas.save();
            // The offsets (index - 1.5) run from -1.5 to 1.5 and center the four seals. With seal
            // 14, index 0 sits 21.84 left of center, and the rotations fan from -22.5° to 22.5°.
            canvas.translate(area.centerX() + (index - 1.5f) * seal * 1.04f, y);
            canvas.rotate((index - 1.5f) * 15f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit * 0.55f);
            paint.setColor(0x9acba45d);
            canvas.drawRoundRect(new RectF(-seal * 0.65f, -seal, seal * 0.65f, seal), unit * 1.5f, unit * 1.5f, paint);
            text(canvas, "A", -seal * 0.32f, -seal * 0.42f, seal * 0.48f, 0x9acba45d, false);
            drawFeltSuit(canvas, suits[index], 0f, seal * 0.30f, seal * 0.30f);
            canvas.restoreToCount(before);
        }
        float bottomY = area.bottom - area.height() * 0.025f;
        float smallSeal = Math.min(unit * 6.5f, area.width() * 0.022f);
        for (int index = 0; index < suits.length; index++) {
            drawFeltSuit(canvas, suits[index], area.centerX() + (index - 1.5f) * smallSeal * 2.7f, bottomY, smallSeal);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawFeltFlourish(Canvas canvas, float x, float y, float size) {
        int before = canvas.save();
        canvas.translate(x, y);
        canvas.scale(size, size);
        paint.setStyle(Paint.Style.STROKE);
        // The canvas is scaled by size, so the stroke width is divided by size to keep it near
        // 0.65 units on screen. The floor avoids a zero-width hairline.
        paint.setStrokeWidth(Math.max(0.004f, unit * 0.65f / size));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0x93cba45d);
        for (int side : new int[]{-1, 1}) {
            int state = canvas.save();
            // Scaling x by -1 mirrors the same scroll path, so one path draws both halves.
            canvas.scale(side, 1f);
            Path scroll = new Path();
            scroll.moveTo(0.05f, 0f);
            scroll.cubicTo(0.17f, -0.075f, 0.25f, 0.075f, 0.37f, 0.028f);
            scroll.cubicTo(0.51f, -0.028f, 0.50f, -0.110f, 0.435f, -0.100f);
            scroll.cubicTo(0.380f, -0.095f, 0.410f, -0.025f, 0.445f, -0.058f);
            scroll.moveTo(0.14f, -0.012f);
            scroll.cubicTo(0.21f, -0.140f, 0.31f, -0.110f, 0.35f, -0.070f);
            scroll.moveTo(0.10f, 0.015f);
            scroll.cubicTo(0.14f, 0.120f, 0.19f, 0.090f, 0.17f, 0.045f);
            canvas.drawPath(scroll, paint);
            canvas.restoreToCount(state);
        }
        Path heart = new Path();
        heart.moveTo(0f, -0.090f);
        heart.cubicTo(-0.070f, -0.030f, -0.025f, 0.015f, 0f, 0.040f);
        heart.cubicTo(0.025f, 0.015f, 0.070f, -0.030f, 0f, -0.090f);
        heart.moveTo(0f, 0.055f);
        heart.lineTo(0f, 0.100f);
        canvas.drawPath(heart, paint);
        // Restores the cap and style that the other helpers expect from the shared paint.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(before);
    }

    private void drawFeltSuits(Canvas canvas, RectF area) {
        float x = Math.min(unit * 40f, area.width() * 0.142f);
        float size = Math.min(unit * 11f, area.height() * 0.065f);
        float topY = area.top + area.height() * 0.292f;
        float bottomY = area.top + area.height() * 0.665f;
        drawFeltSuit(canvas, "S", area.left + x, topY, size);
        drawFeltSuit(canvas, "H", area.right - x, topY, size);
        drawFeltSuit(canvas, "D", area.left + x, bottomY, size);
        drawFeltSuit(canvas, "C", area.right - x, bottomY, size);
    }

    private void drawFeltSuit(Canvas canvas, String suit, float x, float y, float size) {
        Path path = new Path();
        switch (suit) {
            // Spades reuse the heart outline, turned upside down below.
            case "H":
            case "S":
                path.moveTo(0, 0.93f);
                path.cubicTo(-0.27f, 0.62f, -1f, 0.16f, -1f, -0.27f);
                path.cubicTo(-1f, -0.86f, -0.39f, -0.97f, 0f, -0.48f);
                path.cubicTo(0.39f, -0.97f, 1f, -0.86f, 1f, -0.27f);
                path.cubicTo(1f, 0.16f, 0.27f, 0.62f, 0f, 0.93f);
                path.close();
                break;
            case "D":
                path.moveTo(0, -1f);
                path.lineTo(0.72f, 0f);
                path.lineTo(0, 1f);
                path.lineTo(-0.72f, 0f);
                path.close();
                break;
            // Any suit other than H, S or D draws as a club: three overlapping circles merged into
            // one outline.
            default:
                path.addCircle(0f, -0.48f, 0.43f, Path.Direction.CW);
                Path lobes = new Path();
                lobes.addCircle(-0.44f, 0.13f, 0.43f, Path.Direction.CW);
                lobes.addCircle(0.44f, 0.13f, 0.43f, Path.Direction.CW);
                path.op(lobes, Path.Op.UNION);
                break;
        }
        int before = canvas.save();
        canvas.translate(x, y);
        canvas.scale(size, size);
        // The rotation also flips the stem drawn below. That is why the spade stem uses negative y
        // and the club stem uses positive y.
        if (suit.equals("S")) canvas.rotate(180f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x12d5bd88);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        // This width is in suit units before scaling, so it ends up at 6% of size.
        paint.setStrokeWidth(0.06f);
        paint.setColor(0x9bcba45d);
        canvas.drawPath(path, paint);
        if (suit.equals("S")) {
            canvas.drawLine(0, -0.44f, 0, -0.89f, paint);
            canvas.drawLine(-0.24f, -0.89f, 0.24f, -0.89f, paint);
        } else if (suit.equals("C")) {
            canvas.drawLine(0, 0.40f, 0, 0.87f, paint);
            canvas.drawLine(-0.24f, 0.87f, 0.24f, 0.87f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(before);
    }

    void drawClassicSurface(Canvas canvas, int width, int height, String appearance) {
        if (width <= 0 || height <= 0) return;
        // A new appearance label drops the cache so the next call repaints the felt. The cache key
        // alone would not notice a label change.
        if (!TextUtils.equals(classicSurfaceLabel, appearance)) {
            classicSurfaceLabel = appearance;
            feltCache = null;
        }
        // -1 means no seat of our own, which is the same value onDraw passes when the viewer is
        // not seated.
        geometry(width, height, -1);
        tabletopCached(canvas, width, height);
    }

    private void tabletopCached(Canvas canvas, int width, int height) {
        String key = layoutVariant + ":" + unit;
        // The cached felt is rebuilt whenever the view size, the layout variant or the unit
        // changes. Each rebuild allocates a full-size ARGB_8888 bitmap, so the key must stay
        // stable between frames.
        if (feltCache == null || feltCache.getWidth() != width || feltCache.getHeight() != height
                || !feltCacheVariant.equals(key)) {
            Bitmap cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // With no density, drawBitmap copies the cache pixel for pixel instead of rescaling it
            // to the canvas density.
            cache.setDensity(Bitmap.DENSITY_NONE);
            Canvas offscreen = new Canvas(cache);
            floor(offscreen, width, height);
            tabletop(offscreen, width, height);
            feltCache = cache;
            feltCacheVariant = key;
        }
        // The paint is shared by every drawing helper. Clearing the shader and using opaque white
        // keeps state left by earlier drawing from tinting or fading the cached bitmap.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawBitmap(feltCache, 0, 0, paint);
    }

    private boolean showingResult() {
        return !previewOnly && room != null && room.optString("phase").equals("finished")
                && room.optJSONObject("result") != null;
    }

    private TableLayout.Bounds displayedBoardCard(int index) {
        return showingResult() ? layout.resultBoardCard(index) : layout.board[index];
    }

    private void arrangeRevealedHands() {
        // The layout is recomputed only when this key changes. Any input that affects which cards
        // are revealed or where they go must be part of the key, or stale hands stay on screen.
        String key = room.optString("id") + ":" + room.optString("meId") + ":"
                + room.optLong("version") + ":" + room.optLong("handNumber") + ":"
                + getWidth() + ":" + getHeight() + ":" + ownCardsHidden + ":"
                + actionOverlay + ":" + previewOnly;
        if (key.equals(revealLayoutKey)) return;
        revealLayoutKey = key;
        // Slots and bounds are reset before the result check, so leaving the result phase clears
        // old reveals.
        Arrays.fill(revealedSlots, 0);
        revealedHands = new TableLayout.Bounds[6][];
        if (!showingResult()) return;

        int[] visualCounts = new int[6];
        for (int index = 0; index < 6; index++) {
            JSONObject serverPlayer = player(index);
            TableLayout.Seat seat = seatLayout[index];
            int visualSeat = visualSeats[index];
            if (serverPlayer == null) continue;
            // When our own cards are hidden, their slot mask stays 0 and every card is drawn face
            // down, though the hand still takes part in the layout count.
            boolean ownSecretHand = ownCardsHidden
                    && serverPlayer.optString("id").equals(room.optString("meId"));
            JSONArray hand = array(serverPlayer, "cards");
            TablePresentation.Player animatedPlayer = state == null ? null : state.players[index];
            if (!ownSecretHand && animatedPlayer != null) {
                JSONArray shownIndices = array(serverPlayer, "shownIndices");
                int shownFaceMask = 0;
                for (int position = 0; position < shownIndices.length(); position++) {
                    int cardIndex = shownIndices.optInt(position, -1);
                    if (cardIndex >= 0 && cardIndex < seat.cards.length) {
                        // Bit n marks card index n as shown. Indices outside the seat's card slots
                        // are ignored, so for example shownIndices [0, 2] gives mask 0b101.
                        shownFaceMask |= 1 << cardIndex;
                    }
                }
                // Our own hand keeps the animated face mask. Other players combine it with the
                // shown mask and their folded or sitting-out state.
                revealedSlots[index] = serverPlayer.optString("id").equals(room.optString("meId"))
                        ? animatedPlayer.faceMask
                        : TablePresentation.resultFaceMask(
                                animatedPlayer.faceMask, shownFaceMask,
                                serverPlayer.optBoolean("folded"), serverPlayer.optBoolean("sittingOut"));
            }
            // Counts are stored by visual seat because placeRevealedHands works in screen orbit
            // order. The loop below maps the result back to server seats.
            visualCounts[visualSeat] = Math.min(seat.cards.length, hand.length());
        }
        TableLayout.Bounds[][] arrangedByOrbit = layout.placeRevealedHands(visualCounts);
        for (int index = 0; index < 6; index++) {
            revealedHands[index] = arrangedByOrbit[visualSeats[index]];
        }
    }

    private boolean revealedFaceReady(TablePresentation.Frame frame, int seat, int slot) {
        // A face shows only after the card has landed, its flip is at least 70% done, and it is
        // not the card being replaced in an exchange.
        return frame.cardProgress[seat][slot] >= 1f
                && frame.faceProgress[seat][slot] >= 0.70f
                && !frame.previousCard[seat][slot];
    }

    private void drawRevealedHands(Canvas canvas, TablePresentation.Frame frame) {
        for (int index = 0; index < 6; index++) {
            TableLayout.Bounds[] bounds = revealedHands[index];
            if (bounds == null) continue;
            // Seats in the middle of a card exchange are skipped so the exchange animation is the
            // only thing drawn for them.
            if (presentation.changingCards(index, SystemClock.uptimeMillis() - animationStart)) continue;
            JSONArray cards = array(player(index), "cards");
            for (int slot = 0; slot < Math.min(cards.length(), bounds.length); slot++) {
                TableLayout.Bounds card = bounds[slot];
                JSONObject cardObject = (revealedSlots[index] & (1 << slot)) != 0
                        ? cards.optJSONObject(slot) : null;
                boolean visible = cardObject != null && revealedFaceReady(frame, index, slot);
                JSONObject visibleCard = visible ? cardObject : null;
                card(canvas, visibleCard, card.left, card.top, card.width(), card.height(),
                        !visible, false, 1f,
                        visible && frame.winner && state.winners[index] && winningCards.contains(key(cardObject)), false);
            }
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the bitmap reference while detached. The next draw rebuilds it.
        feltCache = null;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs before the size check, so it happens on every frame, including a zero-size one.
        beginNearbyCards(canvas);
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;

        JSONArray players = array(room, "players");
        int mySeat = -1;
        for (int index = 0; index < players.length(); index++) {
            JSONObject item = players.optJSONObject(index);
            if (item != null && item.optString("id").equals(room.optString("meId"))) {
                mySeat = item.optInt("seat");
            }
        }
        geometry(width, height, mySeat);

        // The felt is drawn even with no room, so the empty-table prompt sits on the table
        // surface.
        tabletopCached(canvas, (int) width, (int) height);
        if (room == null || presentation == null) {
            text(canvas, "Elige una mesa para mirar o jugar", width * 0.5f, height * 0.48f,
                    unit * 14f, 0xffdce6d7, false);
            return;
        }
        // Advances the presentation before the frame is built, so this frame reflects the latest
        // authorized state.
        advanceAuthorizedPresentation();

        long now = SystemClock.uptimeMillis();
        long elapsed = now - animationStart;
        TablePresentation.Frame frame = presentationFrame();
        List<CardChipMotion.Flight> chipFlights = chipMotion.active(now);
        // The listener runs once per frame however many chips arrived.
        if (chipMotion.consumePotArrivals(now) > 0 && potArrivalListener != null) {
            potArrivalListener.run();
        }
        CardChipMotion.stage(chipFlights, room, state, frame, now);
        // Runs once after our own exchange finishes: it clears discard origins and covered faces,
        // then hands control back through actionReady.
        if (exchangeWasVisible && !isChangingOwnCards()) {
            exchangeWasVisible = false;
            discardOrigins(null);
            coveredOutgoingFaces.clear();
            if (actionReady != null) {
                post(actionReady);
            }
        }
        arrangeRevealedHands();

        boolean hasHand = TablePreviewProjection.hasHand(room);
        boolean squeezeVisible = mySeat >= 0 && prepareSqueezeFrame(frame, mySeat);
        boolean customCaption = !previewOnly && !ownHandRank.isEmpty();
        String caption = handCaption(hasHand, frame.winner);
        int captionColor;
        if (darkSurface) {
            captionColor = customCaption ? 0xffbdf5e5 : 0xffe3e9df;
        } else {
            captionColor = customCaption ? 0xff21553f : 0xff43574b;
        }
        text(canvas, fit(caption, layout.caption.width(), unit * 11f),
                layout.caption.centerX(), layout.caption.bottom - unit * 2f, unit * 11f,
                captionColor, customCaption);

        livePotArea.setEmpty();
        // The live pot area is emptied each frame. If the live pots cannot be drawn, the total pot
        // is drawn instead.
        boolean livePotVisible = hasHand && frame.pot > 0 && drawLivePots(canvas, frame.pot);
        if (hasHand && frame.pot > 0 && !livePotVisible) drawTotalPot(canvas, frame.pot);
        if (hasHand && ((presentation.deal && isAnimating() && !authorizedTurnPresentation)
                || presentation.showingStock(elapsed))) {
            card(canvas, null, deckX - unit * 12f, deckY - unit * 17f,
                    unit * 24f, unit * 34f, true, false, 1f, false, false);
        }

        JSONArray serverBoard = array(room, "board");
        for (int index = 0; hasHand && index < Math.min(layout.board.length, serverBoard.length()); index++) {
            TableLayout.Bounds box = displayedBoardCard(index);
            JSONObject cardObject = serverBoard.optJSONObject(index);
            float reveal = frame.boardOpen[index];
            if (cardObject != null && (reveal > 0f || frame.boardRevealing[index])) {
                card(canvas, cardObject, box.left, box.top, box.width(), box.height(),
                        false, false, Math.max(0.035f, reveal),
                        frame.winner && winningCards.contains(key(cardObject)), frame.winner);
            }
        }

        if (hasHand && frame.pot > 0 && !layout.portraitTable) {
            chipStack(canvas, potX, potY, unit * 6.5f, 3);
        }
        if (!layout.portraitTable) drawEmptyChairs(canvas);

        if (hasHand && !showingResult() && mySeat >= 0 && state.players[mySeat] != null) {
            drawOwnDiscards(canvas, mySeat, frame, elapsed);
        }
        int assignedAvatars = 0;
        for (int seat = 0; seat < 6; seat++) {
            JSONObject serverPlayer = player(seat);
            if (serverPlayer == null) {
                emptySeat(canvas, seat);
            } else {
                // The bitmask of avatars already used lets portraitVariant avoid repeats, which
                // assumes avatar indices below 32. Avatars are keyed by userId and fall back to
                // id.
                int avatar = portraitVariant(serverPlayer.optString("userId", serverPlayer.optString("id")), assignedAvatars);
                drawSeat(canvas, serverPlayer, seat, frame, squeezeVisible, avatar);
                assignedAvatars |= 1 << avatar;
            }
        }
        if (hasHand) {
            for (int seat = 0; seat < 6; seat++) {
                if (state.players[seat] == null) continue;
                drawFoldedDiscards(canvas, seat, frame);
                if (seat != mySeat && !showingResult()) {
                    drawOpponentRequest(canvas, seat, frame, elapsed);
                }
            }
        }
        drawRevealedHands(canvas, frame);
        drawHandRanks(canvas, frame, mySeat, serverBoard.length());
        drawEffects(canvas, elapsed, frame);
        if (!departedNames.isEmpty()) {
            long elapsedDeparture = SystemClock.uptimeMillis() - departureAt;
            // A departure label fades and rises for 350 ms. At 175 ms the alpha is 127 and it has
            // risen 2.6 units. Under reduced motion, or once the time has passed, the names are
            // dropped.
            if (elapsedDeparture < 350 && !reduced) {
                for (Integer seat : departedNames.keySet()) {
                    // A seat that has been filled again no longer shows the departure label.
                    if (seat < 0 || seat >= 6 || player(seat) != null) continue;
                    TableLayout.Seat box = seatLayout[seat];
                    text(canvas, fit(departedNames.get(seat) + " salió", box.name.width(), unit * 10f),
                            box.name.centerX(),
                            box.name.bottom - unit * 5f - elapsedDeparture * 0.015f * unit,
                            unit * 10f, (((int) (255f * (1f - elapsedDeparture / 350f))) << 24) | 0xd1c18d, false);
                }
                postInvalidateOnAnimation();
            } else {
                departedNames.clear();
            }
        }
        if (isAnimating()) postInvalidateOnAnimation();
        if (squeezeVisible) drawSqueeze(canvas, mySeat);
        drawChipFlights(canvas, chipFlights, now);
        drawNearby(canvas);
        if (!previewOnly && "waiting".equals(room.optString("phase"))) {
            // The countdown uses wall-clock time shifted by the room clock offset so it compares
            // against the server start time.
            InitialTableCountdown.draw(this, canvas, width * 0.5f, height * 0.5f,
                    room.optLong("initialStartAt"), System.currentTimeMillis() + roomClockOffset);
        }
        int plannedCardSounds = cardSounds.consume(
                presentation, elapsed, isShown() && !previewOnly && !reduced, authorizedTurnPresentation);
        if (immediateCardSounds != null) {
            plannedCardSounds += cardSounds.consumeImmediate(
                    immediateCardSounds, isShown() && !previewOnly);
            immediateCardSounds = null;
        }
        if (cardMotionListener != null) {
            // The listener fires once for each planned card sound, including immediate ones.
            for (int count = 0; count < plannedCardSounds; count++) {
                cardMotionListener.run();
            }
        }
        // While a presentation that is not authorized is still animating, actionReady is held back
        // until it settles.
        if (!authorizedTurnPresentation && isAnimating()) return;
        String expectedRoom = room.optString("id");
        long expectedVersion = room.optLong("version");
        long expectedHand = room.optLong("handNumber");
        // actionReady is posted once per change of room, version, hand or decision. Objects.equals
        // covers decisions that are null.
        if (!paintedRoom.equals(expectedRoom) || paintedVersion != expectedVersion || paintedHand != expectedHand
                || !Objects.equals(paintedDecision, currentDecision)) {
            paintedRoom = expectedRoom;
            paintedVersion = expectedVersion;
            paintedHand = expectedHand;
            paintedDecision = currentDecision;
            if (actionReady != null) post(actionReady);
        }
    }

}
