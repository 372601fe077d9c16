package com.pelrera.app;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class DominoPreview {
    private boolean collectPending;
    private int collectionSeat;
    private boolean dealPending;
    private boolean finishReveal;
    private MovingTile held;
    private MovingTile moving;
    private MovingTile pickup;
    private TableLocationAdvisory.Snapshot proximity;
    private long revealAt;
    private DominoTileFlow.Plan tileFlow;
    private DominoTileFlow.Pose[] washedTiles;
    private final ImageButton[] seatChoices = new ImageButton[4];
    private final String[] occupancy = new String[4];
    private final String[] activeLocationUsers = new String[4];
    private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
    private int remoteSeat = -1;
    private boolean tilesStocked = true;
    private List<List<Tile>> finishedHands = Collections.emptyList();
    private final Random random = new Random();
    private final Round round = new Round();
    private final ArrayList<RackTile> rackViews = new ArrayList<>();
    private final Remote remote;
    private int footerHeight;
    private final TextView ownName;
    private final LinearLayout rack;

    static final class Tile {
        boolean rackFlipped;
        final int first;
        final int second;

        Tile(int firstPips, int secondPips) {
            first = firstPips;
            second = secondPips;
        }

        boolean isDouble() {
            return first == second;
        }

        boolean has(int pips) {
            return first == pips || second == pips;
        }

        /**
         * Expects pips to be on the tile; for any other value it returns first. Tile(3,5).other(3)
         * is 5.
         */
        int other(int pips) {
            return first == pips ? second : first;
        }

        int pips() {
            return first + second;
        }
    }

    private static final class Gesture {
        final float x, y;
        final boolean leftHand, holding;
        final long began;

        Gesture(float x, float y, boolean leftHand, boolean holding, long began) {
            this.x = x;
            this.y = y;
            this.leftHand = leftHand;
            this.holding = holding;
            this.began = began;
        }
    }

    private static final class SeatLabel {
        final RectF bounds;
        final String headline;
        final String amount;
        final String time;
        final float nameY;
        final float amountY;
        final float timeY;
        final float textSize;
        final float amountSize;

        SeatLabel(RectF bounds, String headline, String amount, String time, float nameY, float amountY, float timeY, float textSize, float amountSize) {
            this.bounds = bounds;
            this.headline = headline;
            this.amount = amount;
            this.time = time;
            this.nameY = nameY;
            this.amountY = amountY;
            this.timeY = timeY;
            this.textSize = textSize;
            this.amountSize = amountSize;
        }
    }

    private final class Board extends View {
        /**
         * Chain poses at the start of the current reflow, keyed by pose id.
         */
        private final Map<Integer, DominoChainMotion.Pose> reflowFrom = new HashMap<>();
        private final PointF[] seats = {new PointF(), new PointF(), new PointF(), new PointF()};
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final HomeGlyph63 emptyChair = new HomeGlyph63("chair", 0xFFBED6C5, dp(20));
        private final DominoBoardLayout boardLayout = new DominoBoardLayout(
                getResources().getDisplayMetrics().density,
                dark
        );
        private final RectF felt = boardLayout.felt;

        private float rackScale() {
            return boardLayout.rackScale();
        }

        private int aimedEnd(Tile tile) {
            if (tile == null) return -1;
            if (held != null && held.highlightedEnd >= 0) return held.highlightedEnd;
            int ends = round.ends(tile);
            // A tile the player holds keeps the end it is aimed at. Otherwise the bitmask from
            // round.ends picks an end only when exactly one bit is set: 0b0100 gives end 2, while
            // 0b0101 or 0 gives -1.
            return Integer.bitCount(ends) == 1 ? Integer.numberOfTrailingZeros(ends) : -1;
        }

        private RectF playSpace() {
            return boardLayout.playSpace(displayCapacity(), footerHeight);
        }

        private void drawNearby(Canvas canvas) {
            // The proximity links are drawn only while the table is idle. Any deal, collection,
            // drag or move clears them.
            if (proximity == null || tileFlow != null || dealPending || collectionReady() || held != null || pickup != null || moving != null) {
                nearbyLink.clear();
                return;
            }
            java.util.ArrayList<RectF> areas = new java.util.ArrayList<>();
            areas.add(new RectF(playSpace()));
            for (int visualSeat : visualSeats()) {
                RectF area = new RectF();
                rackBounds(visualSeat, area);
                areas.add(area);
            }
            RectF own = new RectF();
            rackBounds(0, own);
            // The own rack area is appended at the end whatever visualSeats returns.
            areas.add(own);
            nearbyLink.beginFrame(this, proximity, areas.toArray(new RectF[0]));
            for (TableLocationAdvisory.Pair pair : proximity.nearby) {
                int first = NearbySeatPresentation.index(activeLocationUsers, pair.first);
                int second = NearbySeatPresentation.index(activeLocationUsers, pair.second);
                // Pairs whose users hold no seat in activeLocationUsers are not drawn.
                if (first < 0 || second < 0) continue;
                PointF from = nearbyNameAnchor(first);
                PointF to = nearbyNameAnchor(second);
                nearbyLink.drawPair(canvas, pair, from.x, from.y, to.x, to.y, dp(1) * rackScale());
            }
            nearbyLink.endFrame();
        }

        private PointF nearbyNameAnchor(int visualSeat) {
            float scale = rackScale();
            if (visualSeat == 0) {
                int[] rackLocation = new int[2], fieldLocation = new int[2];
                ownName.getLocationInWindow(rackLocation);
                getLocationInWindow(fieldLocation);
                // Window coordinates of the name view are converted into this view's coordinates.
                // The anchor sits at the name's right edge, inset by 9 dp scaled, at its vertical
                // middle.
                return new PointF(rackLocation[0] + ownName.getWidth() - dp(9) * scale - fieldLocation[0], rackLocation[1] + ownName.getHeight() / 2f - fieldLocation[1]);
            }
            SeatLabel label = seatLabel(visualSeat, seats[visualSeat].x, visibleCount(visualSeat));
            return new PointF(label.bounds.right - dp(10) * scale, label.nameY);
        }

        private void drawSeats(Canvas canvas, boolean showTiles) {
            float scale = rackScale(), y = getHeight() - footerHeight / 2f;
            seats[0].set(felt.centerX(), y);
            if (!soloWaiting()) drawRackRail(canvas, 0);
            if (remote != null && occupancy[0] == null && !seatChoiceShown(0)) drawEmptyChair(canvas, 0);
            // The own seat's tiles are painted on the board only in remote games, either before a
            // seat is held or during the finish reveal once the rack views are gone.
            if (showTiles && remote != null && (remoteSeat < 0 || finishReveal && rackViews.isEmpty()))
                drawSeatTiles(canvas, 0, visibleCount(0));
            for (int seat : visualSeats()) if (seat != 0) {
                int count = visibleCount(seat);
                // Each other seat is anchored where the only tile of a one-tile hand would sit.
                DominoTileFlow.Pose tilePose = seatTile(0, seat, 0, 1, -1);
                seats[seat].set(tilePose.x, tilePose.y);
                if (remote != null && occupancy[seat] == null) {
                    if (!seatChoiceShown(seat)) drawEmptyChair(canvas, seat);
                    continue;
                }
                drawRackRail(canvas, seat);
                drawSeatLabel(canvas, seat, seatLabel(seat, tilePose.x, count), scale);
                if (!showTiles) continue;
                drawSeatTiles(canvas, seat, count);
            }
        }

        private boolean seatChoiceShown(int seat) {
            // Buttons are indexed by artSeat, not by visual seat.
            ImageButton button = seatChoices[artSeat(seat)];
            return button != null && button.getVisibility() == View.VISIBLE;
        }

        private void drawEmptyChair(Canvas canvas, int seat) {
            PointF anchor = seatChoiceAnchor(seat);
            float halfWidth = dp(24), halfHeight = dp(15);
            // The chair badge is kept 7 dp inside the felt horizontally but is clamped only
            // against the felt's top.
            float centerX = Math.max(felt.left + halfWidth + dp(7), Math.min(anchor.x, felt.right - halfWidth - dp(7)));
            float centerY = Math.max(felt.top + halfHeight + dp(7), anchor.y);
            paint.setColor(0xEE16261E);
            canvas.drawRoundRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, dp(8), dp(8), paint);
            paint.setColor(0xFF47554A);
            canvas.drawRoundRect(centerX - halfWidth + dp(2), centerY - halfHeight + dp(2), centerX + halfWidth - dp(2), centerY + halfHeight - dp(3), dp(6), dp(6), paint);
            int glyphRadius = dp(10);
            emptyChair.setBounds(Math.round(centerX) - glyphRadius, Math.round(centerY) - glyphRadius, Math.round(centerX) + glyphRadius, Math.round(centerY) + glyphRadius);
            emptyChair.draw(canvas);
        }

        private PointF seatChoiceAnchor(int seat) {
            return boardLayout.seatAnchor(shownSeat(seat), displayCapacity(), handSize(), footerHeight);
        }

        private void drawSeatTiles(Canvas canvas, int seat, int handSize) {
            // finishedHands is indexed by visual seat and is used only during the finish reveal.
            List<Tile> hidden = finishReveal && !finishedHands.isEmpty()
                    ? finishedHands.get(seat) : Collections.emptyList();
            long revealElapsed = SystemClock.uptimeMillis() - revealAt;
            int hiddenTile = hiddenRemoteRackIndex(seat, handSize, AnimationUtils.currentAnimationTimeMillis());
            boolean flipping = !hidden.isEmpty() && ValueAnimator.areAnimatorsEnabled();
            for (int index = 0; index < handSize; index++) {
                if (index == hiddenTile) continue;
                DominoTileFlow.Pose pose = seatTile(0, seat, index, handSize, -1);
                if (index >= hidden.size()) {
                    drawBack(canvas, pose);
                    continue;
                }
                // Revealed tiles flip over one after another, 20 ms apart.
                float turn = flipping ? Math.max(0, Math.min(1, (revealElapsed - index * 20L) / 220f)) : 1;
                float cosine = (float) Math.cos(turn * Math.PI);
                int save = canvas.save();
                canvas.rotate(pose.angle, pose.x, pose.y);
                drawTile(canvas, paint, pose.x, pose.y,
                        pose.width * Math.max(0.07f, Math.abs(cosine)),
                        pose.height, 0,
                        hidden.get(index), 0, turn < .5f);
                canvas.restoreToCount(save);
                // Redraw keeps being requested until every revealed tile has finished turning.
                if (turn < 1) postInvalidateOnAnimation();
            }
        }

        private int hiddenRemoteRackIndex(int seat, int handSize, long frameTime) {
            // The own seat, empty hands and the finish reveal never hide a rack tile.
            if (seat == 0 || handSize == 0 || finishReveal) return -1;
            Gesture gesture = activeRemoteGrip(seat);
            if (gesture == null) return -1;
            // A grip younger than 95 ms does not hide a tile yet. The redraw request makes the
            // hide appear once that threshold passes.
            if (frameTime - gesture.began < 95L) {
                postInvalidateOnAnimation();
                return -1;
            }
            return remoteRackIndex(seat, handSize, gesture.leftHand);
        }

        private void rackBounds(int visualSeat, RectF area) {
            boardLayout.rackBounds(shownSeat(visualSeat), displayCapacity(), handSize(), footerHeight,
                    rack.getHeight(), ownName.getHeight(), area);
        }

        private void drawRackRail(Canvas canvas, int visualSeat) {
            boardLayout.drawRackRail(canvas, paint, shownSeat(visualSeat), displayCapacity(), handSize(),
                    footerHeight, rack.getHeight(), ownName.getHeight());
        }

        private void drawBack(Canvas canvas, DominoTileFlow.Pose pose) {
            drawTile(canvas, paint, pose.x, pose.y, pose.width, pose.height, pose.angle, null,
                    0, true);
        }

        private void drawStock(Canvas canvas, int size) {
            DominoTileFlow.Rect area = stockArea();
            for (int i = 0; i < size; i++) drawBack(canvas, DominoTileFlow.stock(i, i, size, area));
        }

        private DominoTileFlow.Rect washArea() {
            RectF area = playSpace();
            // With no play space, the wash uses the middle of the felt: 24% in from each side and
            // 34% to 65% of its height.
            if (area.isEmpty())
                area.set(felt.left + felt.width() * 0.24f, felt.top + felt.height() * 0.34f,
                        felt.right - felt.width() * 0.24f, felt.top + felt.height() * 0.65f);
            return new DominoTileFlow.Rect(area.left, area.top, area.right, area.bottom);
        }

        private DominoTileFlow.Rect stockArea() {
            return boardLayout.stockArea();
        }

        private DominoTileFlow.Pose rackSlot(int identity, int visualSeat, int displayIndex,
                                            int handSize, int key) {
            return boardLayout.rackSlot(identity, shownSeat(visualSeat), displayIndex, handSize, key,
                    displayCapacity(), handSize(), footerHeight, rack.getHeight(), ownName.getHeight());
        }

        private DominoTileFlow.Pose seatTile(int identity, int visualSeat, int displayIndex,
                                            int handSize, int key) {
            // The own seat uses the laid-out rack view's centre and size once it has a width. A
            // flipped rack tile is turned 180 degrees. Otherwise the computed slot is used.
            if (visualSeat == 0 && displayIndex < rackViews.size()) {
                RackTile view = rackViews.get(displayIndex);
                if (view.getWidth() > 0) {
                    PointF center = boardPoint(view, view.getWidth() / 2f, view.getHeight() / 2f);
                    return new DominoTileFlow.Pose(identity, center.x, center.y, view.faceWidth(),
                            view.faceHeight(), view.tile.rackFlipped ? 180 : 0, key);
                }
            }
            return rackSlot(identity, visualSeat, displayIndex, handSize, key);
        }

        private float sideRackCenter() {
            return boardLayout.sideRackCenter(displayCapacity());
        }

        private DominoTileFlow.Plan collectTiles(long motionStart) {
            int tileCount = setSize();
            DominoTileFlow.Pose[] poses = new DominoTileFlow.Pose[tileCount];
            DominoChainMotion.Layout chain = layout(null);
            int rackCount = chain == null ? 0 : chain.positions.size();
            for (int visualSeat : visualSeats()) rackCount += visibleCount(visualSeat);
            // More tiles on the table than the set holds cannot be laid out as one pile. The
            // collection is dropped, the tiles are marked stocked, and refresh is posted so it
            // runs after this call returns.
            if (rackCount > tileCount) {
                collectPending = false;
                tilesStocked = true;
                post(DominoPreview.this::refresh);
                return null;
            }
            // Pose order is the draw pile, then the chain, then each shown seat's rack. A pose's
            // id equals its array index. With 28 tiles, 10 in the chain and two hands of 7, the
            // draw pile is 4.
            int drawPileCount = tileCount - rackCount, next;
            int[] keys = new int[tileCount], owners = new int[tileCount];
            Arrays.fill(owners, -1);
            float[] x = new float[4], y = new float[4];
            Arrays.fill(keys, -1);
            DominoTileFlow.Rect area = stockArea();
            for (int i = next = 0; i < drawPileCount; i++) poses[next++] = DominoTileFlow.stock(i, i, drawPileCount, area);
            if (chain != null) for (DominoChainMotion.Pose old : chain.positions) {
                DominoChainMotion.Pose from = reflowFrom.get(old.id),
                        moved = DominoChainMotion.interpolate(from, old, chainReflow(motionStart));
                poses[next] = new DominoTileFlow.Pose(next, moved.x, moved.y, moved.width, moved.height, moved.angle, moved.key);
                next++;
            }
            for (int visualSeat : visualSeats()) {
                x[visualSeat] = seats[visualSeat].x;
                y[visualSeat] = seats[visualSeat].y;
                // In a remote game, other seats show the finished hands. The own seat also uses
                // them when no remote seat is held or its round hand is empty. Without a finish
                // reveal the list is empty, so no keys are known.
                List<Tile> hand = remote != null && (visualSeat != 0 || remoteSeat < 0 || round.hands.get(visualSeat).isEmpty()) ?
                        finishedHands.isEmpty() ? Collections.emptyList() : finishedHands.get(visualSeat)
                        : round.hands.get(visualSeat);
                int handSize = visibleCount(visualSeat);
                for (int i = 0; i < handSize; i++) {
                    int seed = i < hand.size() ? DominoPreview.key(hand.get(i)) : -1;
                    // Shown tiles carry their key on the pose; the others pass it to the plan separately.
                    boolean shown = visualSeat == 0 && (remote == null || remoteSeat >= 0) ||
                            revealAt > 0 && seed != -1;
                    if (!shown) keys[next] = seed;
                    owners[next] = visualSeat;
                    poses[next] = seatTile(next, visualSeat, i, handSize, shown ? seed : -1);
                    next++;
                }
            }
            return DominoTileFlow.collect(poses, drawPileCount, collectionSeat,
                    owners, visualSeats(), x, y, area, washArea(), keys,
                    round.revision);
        }

        private DominoTileFlow.Plan dealTiles() {
            // When the first rack view has not been measured, its slot positions are unknown, so
            // no plan is made.
            if (!rackViews.isEmpty() && rackViews.get(0).getWidth() <= 0) return null;
            int tileCount = setSize();
            DominoTileFlow.Pose[] stock = new DominoTileFlow.Pose[tileCount];
            DominoTileFlow.Pose[] hands = new DominoTileFlow.Pose[tileCount];
            int[] ownerIds = new int[tileCount];
            Arrays.fill(ownerIds, -1);
            boolean[] reserved = new boolean[tileCount];
            int[] handCounts = new int[4];
            float[] handX = new float[4], handY = new float[4];
            DominoTileFlow.Rect stockArea = stockArea(), seatArea = washArea();
            // Washed tiles are reused only when their count matches the set size. Since they are
            // already mixed, initialMix is skipped.
            boolean usingWash = washedTiles != null && washedTiles.length == tileCount;
            for (int index = 0; index < tileCount; index++)
                stock[index] = usingWash ? washedTiles[index] :
                        DominoTileFlow.stock(index, index, tileCount, stockArea);
            DominoTileFlow.Pose[] mixed = usingWash ? stock :
                    DominoTileFlow.initialMix(stock, seatArea, random.nextLong());
            int[] shownSeats = visualSeats();
            int[] receivers = new int[shownSeats.length];
            int receiverIds = 0;
            for (int visualSeat : shownSeats) {
                handX[visualSeat] = seats[visualSeat].x;
                handY[visualSeat] = seats[visualSeat].y;
                int handSize = visibleCount(visualSeat);
                handCounts[visualSeat] = handSize;
                // Only seats with at least one tile receive; the array is trimmed to receiverIds
                // before the deal.
                if (handSize > 0) receivers[receiverIds++] = visualSeat;
            }
            List<List<DominoTileFlow.Pose>> rackPoses = new ArrayList<>(4);
            for (int seat = 0; seat < 4; seat++) {
                List<DominoTileFlow.Pose> poses = new ArrayList<>(handCounts[seat]);
                for (int i = 0; i < handCounts[seat]; i++) poses.add(seatTile(0, seat, i, handCounts[seat], -1));
                rackPoses.add(poses);
            }
            // assignments[seat][i] is the pose id from mixed that travels to rack slot i of that
            // seat. It also indexes reserved, ownerIds and hands, so ids must stay below
            // tileCount.
            int[][] assignments = DominoTileFlow.matchPickups(mixed, rackPoses, handX, handY, seatArea);
            for (int seat : shownSeats)
                for (int i = 0; i < handCounts[seat]; i++) {
                    // Only the own hand is dealt with face keys; every other seat receives
                    // face-down tiles.
                    int seed = seat == 0 && i < round.hands.get(0).size() ?
                            DominoPreview.key(round.hands.get(0).get(i)) : -1;
                    int tile = assignments[seat][i];
                    reserved[tile] = true;
                    ownerIds[tile] = seat;
                    hands[tile] = seatTile(tile, seat, i, handCounts[seat], seed);
                }
            ArrayList<DominoTileFlow.Pose> remaining = new ArrayList<>();
            for (DominoTileFlow.Pose pose : mixed) if (!reserved[pose.id]) remaining.add(pose);
            // Leftover tiles fill stock slots in left-to-right, then top-to-bottom order of where
            // they lie after mixing.
            remaining.sort(Comparator.comparingDouble((DominoTileFlow.Pose pose) -> pose.x)
                    .thenComparingDouble(pose -> pose.y));
            for (int index = 0; index < remaining.size(); index++) {
                int tile = remaining.get(index).id;
                hands[tile] = DominoTileFlow.stock(tile, index, remaining.size(), stockArea);
            }
            return DominoTileFlow.deal(stock, mixed, hands, ownerIds,
                    java.util.Arrays.copyOf(receivers, receiverIds), handX, handY,
                    stockArea, seatArea);
        }
    }
}
