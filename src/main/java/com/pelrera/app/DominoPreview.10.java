package com.pelrera.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class DominoPreview {
    private static final String[] NAMES = {"Tú", "Rafa", "Luna", "Sol"};
    /** Pip layouts as bit masks over a 3x3 grid, indexed by pip count. */
    private static final int[] PIPS = {
            0, 0x010, 0x101, 0x111, 0x145, 0x155, 0x16D,
            0x17D, 0x1EF, 0x1FF
    };

    interface Remote {
        void play(int first, int second, int end, long revision, boolean longana);
        /**
         * A client that can't handle arm placements fails here instead of sending a move.
         */
        default void playArm(int end, int second, int arm, long revision, boolean longana) {
            throw new IllegalStateException("El cliente no admite La Longana.");
        }
        void pass(long revision, boolean longana);
        void gesture(int tile, boolean grip, float height, float velocity, boolean longana);
        void next(long longanaRevision);
        default void mute(String player) {}
    }

    private final Activity activity;
    private final FrameLayout table;
    private final Board board;
    private final TextView ownName;
    private final Button pass;
    private final MotionLayer motionLayer;
    private final java.util.ArrayList<RemotePlacement> remotePlacements = new java.util.ArrayList<>();
    private final Remote remote;
    private final Random random = new Random();
    private final Round round = new Round();
    private final java.util.ArrayList<RackTile> rackViews = new java.util.ArrayList<>();
    private final DominoSound sound;
    private ValueAnimator flight;
    private MovingTile moving;
    private MovingTile pickup;
    private RackTile touchingRack;
    private MovingTile held;
    private ValueAnimator rackFlight;
    private boolean closed;
    private long turnDeadline;
    private long turnDuration;
    private long regularTurnDeadline;

    static final class Tile {
        final int first;
        final int second;
        boolean rackFlipped;

        Tile(int first, int second) {
            this.first = first;
            this.second = second;
        }

        boolean isDouble() {
            return first == second;
        }

        boolean has(int pips) {
            return first == pips || second == pips;
        }

        int other(int pips) {
            return first == pips ? second : first;
        }

        int pips() {
            return first + second;
        }
    }

    static final class Round {
        final java.util.ArrayList<java.util.ArrayList<Tile>> hands =
                new java.util.ArrayList<>(4);
        final java.util.ArrayList<java.util.Set<Tile>> reserved =
                new java.util.ArrayList<>(4);
        final Map<Integer, Integer> remoteEnds = new HashMap<>();
        final java.util.ArrayList<Tile> head = new java.util.ArrayList<>();
        final java.util.ArrayList<Tile> tail = new java.util.ArrayList<>();
        Tile opening;
        Tile starter;
        int lowEnd;
        int highEnd;
        boolean longana;
        boolean rescue;
        boolean blocked;
        int turn;
        int winner;
        int passes;
        boolean finished;
        boolean remote;
        boolean remoteCanPass;
        long revision;
        String lastMove = "";

        void prepareRemote() {
            remote = true;
            // A remote round starts with turn and revision at -1. canPlay() refuses while turn <
            // 0.
            turn = -1;
            revision = -1;
            for (int i = 0; i < 4; i++) {
                hands.add(new java.util.ArrayList<>());
                reserved.add(new java.util.HashSet<>());
            }
        }

        void deal(Random random) {
            revision++;
            // A double-nine set has 55 tiles. Only the first 40 after shuffling are dealt, ten per
            // seat, and the other 15 are never used.
            java.util.ArrayList<Tile> all = new java.util.ArrayList<>(55);
            for (int first = 0; first <= 9; first++) {
                for (int second = first; second <= 9; second++) {
                    all.add(new Tile(first, second));
                }
            }
            Collections.shuffle(all, random);
            hands.clear();
            reserved.clear();
            head.clear();
            tail.clear();
            starter = null;
            opening = null;
            passes = 0;
            lowEnd = highEnd = 0;
            winner = -1;
            rescue = blocked = finished = false;
            lastMove = "";
            int bestValue = -1;
            for (int player = 0; player < 4; player++) {
                java.util.ArrayList<Tile> hand = new java.util.ArrayList<>(10);
                // Cards are dealt round-robin: seat 1 gets shuffled indexes 1, 5, 9 … 37.
                for (int index = player; index < 40; index += 4) {
                    Tile tile = all.get(index);
                    hand.add(tile);
                    // Doubles get 20 extra, so any double outranks every non-double (the highest
                    // non-double, 8–9, is worth 17). On a tie the first tile found is kept, and
                    // its holder opens.
                    int value = (tile.isDouble() ? 20 : 0) + tile.pips();
                    if (value > bestValue) {
                        bestValue = value;
                        starter = tile;
                        turn = player;
                    }
                }
                hand.sort(Comparator.comparingInt(tile -> tile.first * 10 + tile.second));
                hands.add(hand);
                reserved.add(new java.util.HashSet<>());
            }
        }

        int ends(Tile tile) {
            if (remote) {
                // In remote mode the allowed ends come only from remoteEnds, and only on our own
                // turn. A missing key means the tile can't be played.
                return turn == 0 && !finished ? remoteEnds.getOrDefault(key(tile), 0) : 0;
            }
            if (finished) return 0;
            return matchingEnds(tile);
        }

        int tapEnds(Tile tile) {
            int ends = ends(tile);
            // When both ends show the same pips, a tile matching "both" is reported as head only,
            // so a tap gives a single choice. La Longana keeps both.
            return !longana && ends == 3 && lowEnd == highEnd ? 1 : ends;
        }

        private int matchingEnds(Tile tile) {
            if (opening == null) return tile == starter ? 1 : 0;
            // Bit 0 means the tile matches lowEnd, so it can go on the head (end 0). Bit 1 means
            // it matches highEnd, so it can go on the tail (end 1). Before the opening only the
            // starter can be played, and only as end 0.
            return (tile.has(lowEnd) ? 1 : 0) | (tile.has(highEnd) ? 2 : 0);
        }

        boolean canPlay() {
            if (finished || turn < 0 || remote && turn != 0) return false;
            for (Tile tile : hands.get(turn)) {
                if (ends(tile) != 0) return true;
            }
            return false;
        }

        boolean play(Tile tile, int end) {
            if (finished || end < 0 || end > 1 ||
                    (ends(tile) & (1 << end)) == 0 ||
                    !hands.get(turn).remove(tile)) return false;
            revision++;
            if (opening == null) {
                opening = tile;
                lowEnd = tile.first;
                highEnd = tile.second;
            } else if (end == 0) {
                int leftPreviousEnd = lowEnd;
                // Chain links are stored with first as the pips touching the chain and second as
                // the new open end. For example, 6–2 played on lowEnd 2 is stored as 2–6, and
                // lowEnd becomes 6.
                int outsidePips = tile.other(leftPreviousEnd);
                head.add(new Tile(leftPreviousEnd, outsidePips));
                lowEnd = outsidePips;
            } else {
                int previousEnd = highEnd;
                int outsidePips = tile.other(previousEnd);
                tail.add(new Tile(previousEnd, outsidePips));
                highEnd = outsidePips;
            }
            lastMove = (turn == 0 ? "Jugaste " : NAMES[turn] + " jugó ") +
                    tile.first + "–" + tile.second;
            passes = 0;
            if (hands.get(turn).isEmpty()) {
                winner = turn;
                finished = true;
            } else {
                // Turn order runs downward through the seats: 0 → 3 → 2 → 1 → 0.
                turn = (turn + 3) % 4;
            }
            return true;
        }

        boolean canPass() {
            if (remote) return !finished && turn == 0 && remoteCanPass && !canPlay();
            return !finished && opening != null && !canPlay();
        }

        boolean pass() {
            if (!canPass()) return false;
            revision++;
            lastMove = turn == 0 ? "Pasaste" : NAMES[turn] + " pasó";
            passes++;
            // Any play resets passes, so only four passes in a row close the hand.
            if (passes < 4) {
                turn = (turn + 3) % 4;
            } else {
                closeBlocked();
            }
            return true;
        }

        /** Ends a blocked hand: the pair with fewer pips left wins, equal pips is a draw. */
        private void closeBlocked() {
            finished = true;
            blocked = true;
            rescue = false;
            int[] score = new int[2];
            for (int player = 0; player < 4; player++) {
                for (Tile tile : hands.get(player)) {
                    // Pairs are seats 0+2 and 1+3. In a blocked hand winner holds a pair index: 0
                    // is our pair, 1 is the other, -1 is a draw. In a normal finish it holds a
                    // seat.
                    score[player % 2] += tile.pips();
                }
            }
            winner = score[0] == score[1] ? -1 : score[0] < score[1] ? 0 : 1;
        }

        int count() {
            // The opening tile sits between the head and tail lists. It is counted once, and only
            // after it has been played.
            return opening == null ? 0 : head.size() + 1 + tail.size();
        }

        String result() {
            if (blocked) return winner < 0 ? "Mano cerrada · Empate" :
                    winner == 0 ? "Mano cerrada · Gana tu pareja" :
                            "Mano cerrada · Gana la otra pareja";
            // Seat 2 is our partner, so a win there is reported as a win for our pair.
            return winner == 0 ? "Ganaste la mano" : winner == 2 ? "Luna cerró · Gana tu pareja" : NAMES[winner] + " cerró la mano";
        }
    }

    private static final class Landing {
        final float x;
        final float y;
        final float width;
        final float height;
        final float angle;

        Landing(float x, float y, float width, float height, float angle) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.angle = angle;
        }
    }

    private ValueAnimator animation(MovingTile moving, Landing landing, boolean arc) {
        float startX = moving.x;
        float startY = moving.y;
        float startWidth = moving.width;
        float startHeight = moving.height;
        float startAngle = moving.angle;
        moving.destination = landing;
        long heldFor = Math.max(0L, SystemClock.uptimeMillis() - moving.gripAt);
        // Without an arc and without a lift, the tile first finishes a 95 ms release measured from
        // the grip. For example, a grip held for 40 ms adds 55 ms before the flight starts.
        long remainingRelease = arc || moving.lifted ? 0 : Math.max(0, 95 - heldFor);
        int baseDuration = moving.previewPlacement ? 108 : 128;
        int flightDuration = arc ? baseDuration : moving.sorting ? 112 : 168;
        if (arc) {
            revealLift(moving);
            moving.grip = 1f;
            moving.armAlpha = 1f;
        }
        // The animated value runs from 0 up to the duration with a linear interpolator, so raw is
        // elapsed milliseconds.
        ValueAnimator animator = ValueAnimator.ofFloat(0f,
                flightDuration + remainingRelease);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(flightDuration + remainingRelease);
        animator.addUpdateListener(update -> {
            float raw = (Float) update.getAnimatedValue();
            // Grip keeps being driven by the total time since grip, including the release phase.
            if (!arc) moving.grip = gripAmount(heldFor + (long) raw);
            if (raw < remainingRelease) {
                motionLayer.invalidate();
                return;
            }
            revealLift(moving);
            // The flag makes the throw sound play once per flight, on the first frame past the
            // release.
            if (arc && !moving.throwSoundStarted) {
                moving.throwSoundStarted = true;
                if (audible()) sound.throwTile();
            }
            float progress = Math.min(1f,
                    (raw - remainingRelease) / flightDuration);
            float eased = arc ? DominoChainMotion.flightProgress(progress)
                    : smooth(progress);
            // The arc lifts the tile most at mid-flight and sets it back down on the landing.
            float arcHeight = (float) Math.sin(progress * Math.PI);
            // The destination is read from moving on every frame, so if moving.destination is
            // reassigned the flight follows the new landing.
            moving.x = mix(startX, moving.destination.x, eased);
            moving.y = mix(startY, moving.destination.y, eased) -
                    (arc ? arcHeight * dp(moving.energetic ? 10f : 6f)
                            : 0f);
            moving.width = mix(startWidth, moving.destination.width, eased);
            moving.height = mix(startHeight, moving.destination.height, eased);
            moving.angle = startAngle + (arc
                    ? DominoChainMotion.placementTurn(
                    key(moving.tile), startAngle, moving.destination.angle)
                    : shortTurn(startAngle, moving.destination.angle)) *
                    (arc ? DominoChainMotion.flightRotation(progress) : eased);
            // Arcing tiles keep their arm visible until 56% of the flight. Other tiles start
            // fading it at 22%.
            moving.armAlpha = 1f - (arc
                    ? smooth((progress - .56f) / .44f)
                    : smooth((progress - .22f) / .78f));
            motionLayer.invalidate();
        });
        return animator;
    }

    private void clearRackMotion() {
        cancelRackTap();
        ValueAnimator previousFlight = rackFlight;
        // The field is cleared before cancel(), so anything reacting to the cancel sees no current
        // rack flight.
        rackFlight = null;
        if (previousFlight != null && previousFlight.isRunning()) {
            previousFlight.cancel();
        }
        // The held tile's rack is captured before held is cleared, so that rack can still be
        // redrawn at the end.
        RackTile affectedRack = held == null ? null : held.rack;
        // The peer is told the grip was released. This is skipped once the preview is closed.
        if (!closed && held != null) sendRemoteGesture(held, false);
        held = null;
        if (touchingRack != null) touchingRack.setPressed(false);
        touchingRack = null;
        pickup = null;
        for (RackTile tile : rackViews) tile.resetShift();
        if (affectedRack != null) affectedRack.invalidate();
        board.invalidate();
        motionLayer.invalidate();
    }

    private void clearMotion() {
        ValueAnimator previous = flight;
        flight = null;
        if (previous != null && previous.isRunning()) previous.cancel();
        RackTile old = moving == null ? null : moving.rack;
        moving = null;
        if (old != null) old.invalidate();
        motionLayer.invalidate();
    }

    private boolean placementInFlight() {
        return flight != null || !remotePlacements.isEmpty();
    }

    private void clearRemotePlacements() {
        // The placements are copied and the list cleared before cancelling, so a cancel callback
        // that touches remotePlacements can't change the list during this loop.
        java.util.ArrayList<RemotePlacement> old =
                new java.util.ArrayList<>(remotePlacements);
        remotePlacements.clear();
        for (RemotePlacement placement : old) placement.motion.cancel();
        motionLayer.invalidate();
    }

    private static int[] keysInOrder(List<Tile> tiles) {
        int size = tiles.size();
        int[] keys = new int[size];
        for (int index = 0; index < size; index++) {
            keys[index] = key(tiles.get(index));
        }
        return keys;
    }

    /** Two-digit key of a tile: first pips as tens, second pips as units. */
    private static int key(Tile tile) {
        return tile.first * 10 + tile.second;
    }

    private static Tile fromKey(int key) {
        // This is the inverse of key() for pips 0–9. For example, 37 gives 3–7. Swapped orders
        // such as 7–3 give a different key.
        return new Tile(key / 10, key % 10);
    }

    static void drawTile(Canvas canvas, Paint paint, float x, float y, float width, float height, float angle,
            Tile tile, int outline, boolean faceDown) {
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(angle);
        if (faceDown) {
            DominoTileBack.draw(canvas, paint, width, height);
            // The face-down path restores the canvas too, so each call leaves the canvas as it
            // found it.
            canvas.restoreToCount(save);
            return;
        }
        float radius = Math.min(width, height) * .13f;
        float halfHeight = height / 2f;
        RectF face = new RectF(-width / 2f, -height / 2f, width / 2f, halfHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x690b1b0e);
        // The shadow is the same rounded face moved down by 8% of the width.
        float shadowOffset = .08f * width;
        canvas.drawRoundRect(face.left, face.top + shadowOffset, face.right, face.bottom + shadowOffset,
                radius, radius, paint);
        paint.setColor(0xffffffff);
        // Only this exact outline colour gets the tinted gradient and the thickest stroke. An
        // outline of 0 means the default brown border at the thinnest stroke.
        boolean accented = outline == 0xff66e095;
        paint.setShader(new LinearGradient(0f, face.top, 0f, face.bottom,
                accented ? 0xfff5ffe7 : 0xfffff7e7,
                accented ? 0xffc5e2ac : 0xffe2cbaa, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(face, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth;
        if (accented) {
            strokeWidth = Math.max(1.5f, .076f * width);
        } else if (outline == 0) {
            strokeWidth = Math.max(.6f, .034f * width);
        } else {
            strokeWidth = Math.max(1f, .057f * width);
        }
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(outline == 0 ? 0xffa78861 : outline);
        canvas.drawRoundRect(face, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff937957);
        paint.setStrokeWidth(Math.max(.7f, .028f * width));
        float dividerInset = .1f * width;
        canvas.drawLine(face.left + dividerInset, 0f, face.right - dividerInset, 0f, paint);
        // Each half gets its own pips, centred a quarter of the height from the divider. Their
        // scale is capped by the smaller of the width and the half height.
        drawPips(canvas, paint, tile.first, -height / 4f, Math.min(width, halfHeight));
        drawPips(canvas, paint, tile.second, height / 4f, Math.min(width, halfHeight));
        canvas.restoreToCount(save);
    }

    private static void drawPips(Canvas canvas, Paint paint, int pips, float centerY, float size) {
        paint.setColor(0xff30271e);
        for (int cell = 0; cell < 9; cell++) {
            // Cell bits map to a column of cell % 3 and a row of cell / 3, both shifted to -1..1
            // around the half's centre. pips must be 0–9 to index PIPS.
            if ((PIPS[pips] & 1 << cell) != 0) {
                canvas.drawCircle((cell % 3 - 1) * size * .27f, (cell / 3 - 1) * size * .26f + centerY,
                        Math.max(.65f, (pips >= 7 ? .072f : .083f) * size), paint);
            }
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

        SeatLabel(RectF bounds, String headline, String amount, String time, float nameY, float amountY,
                float timeY, float textSize, float amountSize) {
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

    private static final class RemotePlacement {
        final Tile link;

        RemotePlacement(Tile link, MovingTile tile, ValueAnimator motion) {
            this.link = link;
            this.tile = tile;
            this.motion = motion;
        }
        final MovingTile tile;
        final ValueAnimator motion;
    }

    private final class TurnLayer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path track = new Path();
        private final Path remaining = new Path();
        private final PathMeasure measure = new PathMeasure();
        private final RectF bounds = new RectF();
        private final Rect ownNameBounds = new Rect();

        TurnLayer() {
            super(activity);
            setTag("domino.turn.ring");
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int current = round.turn;
            if (closed || round.finished || flowBusy() || current < 0 ||
                    board.felt.isEmpty() ||
                    turnDuration <= 0) return;
            long now = SystemClock.elapsedRealtime();
            boolean reserve = remote != null && usingTurnReserve(now);
            // While the reserve is running, its own deadline is used. Otherwise
            // regularTurnDeadline is used when set, falling back to turnDeadline.
            long remainingMillis = reserve
                    ? turnDeadline - now
                    : (regularTurnDeadline > 0 ? regularTurnDeadline : turnDeadline) - now;
            float radius = dp(6f);
            if (current == 0) {
                ownName.getDrawingRect(ownNameBounds);
                table.offsetDescendantRectToMyCoords(ownName, ownNameBounds);
                bounds.set(ownNameBounds);
                // A negative horizontal inset widens the name box, while a positive vertical inset
                // makes it shorter.
                bounds.inset(-dp(3f), dp(2f));
                if (bounds.isEmpty()) return;
                radius = bounds.height() / 2f;
            } else {
                board.rackBounds(current, bounds);
                bounds.inset(-dp(2f), -dp(2f));
            }
            track.rewind();
            track.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            paint.setColor(0x708df2ad);
            paint.setStrokeWidth(dp(1f));
            canvas.drawPath(track, paint);
            if (remainingMillis > 0) {
                measure.setPath(track, true);
                remaining.rewind();
                float fraction = reserve
                        ? TurnReserve.fraction(remainingMillis)
                        : Math.min(1f, (float) remainingMillis / turnDuration);
                measure.getSegment(0f, measure.getLength() * fraction, remaining, true);
                paint.setColor(reserve ? 0xff65dbf5 : fraction < .2f ? 0xfff3c36e : 0xff66e095);
                paint.setStrokeWidth(dp(2f));
                canvas.drawPath(remaining, paint);
                // The ring redraws about every 33 ms, but only while time remains. At zero only
                // the track is drawn.
                postInvalidateDelayed(33);
            }
        }
    }

    private static final class StakeFlight {
        private static final long TRAVEL_MS = 730;
        private static final long STAGGER_MS = 125;
        private static final long STAY_MS = 190;

        final int participants;
        final long stake;
        final long starts;
        int drawnArrivals = -1;

        StakeFlight(int participants, long stake, long starts) {
            this.participants = participants;
            this.stake = stake;
            this.starts = starts;
        }

        long departure(int ordinal) {
            return starts + ordinal * STAGGER_MS;
        }

        long end() {
            // participants is a bit mask, so its bit count is the number of flights. With 3
            // participants the last one departs at starts + 250, and end() is starts + 250 + 730 +
            // 190 = starts + 1170.
            return departure(Integer.bitCount(participants) - 1) +
                    TRAVEL_MS + STAY_MS;
        }

        int arrived(long now) {
            // Arrivals follow the departure stagger: one at starts + 730, two at starts + 855,
            // capped at the participant count.
            if (now < starts + TRAVEL_MS) return 0;
            return Math.min(Integer.bitCount(participants),
                    1 + (int) ((now - starts - TRAVEL_MS) / STAGGER_MS));
        }
    }

    private static float mix(float first, float second, float progress) {
        return first + (second - first) * progress;
    }

    /** Signed rotation from one angle to another along the shorter way, in degrees. */
    private static float shortTurn(float from, float to) {
        // The +900 keeps Java's % from going negative when to - from > -900. The result lies in
        // [-180, 180). For example, going from 350 to 10 gives +20, not -340.
        return ((to - from + 900f) % 360f) - 180f;
    }

}
