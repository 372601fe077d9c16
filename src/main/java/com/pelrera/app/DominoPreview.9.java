package com.pelrera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates the player's rack, the board and the motion layer while tiles are tapped, dragged,
 * turned, sorted or thrown; all positions are in board coordinates.
 */
final class DominoPreview {
    private static final long TAP_GAP_MS = 340;
    private static final float DRAG_LIFT_DP = 11f, REST_LIFT_DP = 2.5f;

    private final Round round = new Round();
    private final int[] publicPassEnds = {-1, -1, -1, -1};
    private final DominoSound sound;
    private final Remote remote;
    private final int touchSlop;
    private final LinearLayout rack;
    private final ArrayList<RackTile> rackViews = new ArrayList<>();
    private final Board board;
    private final MotionLayer motionLayer;

    private RackTile pendingTap;
    private long lastTapAt, tapRevision, rackReflowUntil;
    private MovingTile moving, held, remoteRequestTile;
    private MovingTile pickup;
    private ValueAnimator flight, rackFlight;
    private Tile selected;
    private boolean closed;
    private int remoteSeat = -1, remoteAutomaticSeat = -1;
    private boolean remoteWaiting = true, awayLocally;
    private long remotePendingRevision = -1;

    static final class Tile {
        final int first, second;
        boolean rackFlipped;

        Tile(int first, int second) { this.first = first; this.second = second; }
        boolean isDouble() { return first == second; }
        boolean has(int n) { return first == n || second == n; }
        int other(int end) { return first == end ? second : first; }
        int pips() { return first + second; }
    }

    private static final class Landing {
        final float x, y, width, height, angle;

        Landing(float x, float y, float width, float height, float angle) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.angle = angle;
        }
    }

    /**
     * Reuses the pending pickup for this tile; otherwise lifts from the rack view's centre.
     * Returns null when no rack view shows the tile.
     */
    private MovingTile fromRack(Tile tile) {
        if (pickup != null && pickup.tile == tile) return pickup;
        for (RackTile candidate : rackViews) {
            if (candidate.tile != tile) continue;
            PointF visualCenter = boardPoint(candidate, candidate.getWidth() / 2f,
                    candidate.getHeight() / 2f);
            float width = candidate.faceWidth(), height = candidate.faceHeight();
            MovingTile lifted = new MovingTile(tile, 0, candidate,
                    visualCenter.x, visualCenter.y, width, height,
                    tile.rackFlipped ? 180f : 0f);
            lifted.flipped = tile.rackFlipped;
            // Which half of the board the tile starts in decides the holding hand.
            lifted.leftHand = visualCenter.x < board.getWidth() / 2f;
            lifted.gripAt = SystemClock.uptimeMillis();
            return lifted;
        }
        return null;
    }

    private MovingTile fromSeat(Tile tile, int seat) {
        PointF center = board.seats[seat];
        int display = shownSeat(seat);
        boolean horizontal = display == 0 || display == 2;
        // Seats shown at display positions 0 and 2 hold tiles upright; the others turn them 90
        // degrees. A 21dp-wide tile is about 38.2dp tall.
        float width = dp(horizontal ? 21 : 15), height = width * 1.82f;
        MovingTile lifted = new MovingTile(tile, seat, null,
                center.x, center.y, width, height, horizontal ? 0f : 90f);
        List<Tile> hand = round.hands.get(seat);
        lifted.leftHand = hand.indexOf(tile) < hand.size() / 2f;
        lifted.gripAt = SystemClock.uptimeMillis();
        return lifted;
    }

    /**
     * Both screen positions are read on every call, so the result stays right after the rack or
     * board has moved.
     */
    private PointF boardPoint(View view, float localX, float localY) {
        int[] view1 = new int[2], board = new int[2];
        view.getLocationOnScreen(view1);
        this.board.getLocationOnScreen(board);
        return new PointF(view1[0] - board[0] + localX, view1[1] - board[1] + localY);
    }

    private PointF finger(MotionEvent event) {
        int[] board = new int[2];
        this.board.getLocationOnScreen(board);
        // Raw coordinates are used so the point stays in board space whichever view received the
        // event.
        return new PointF(event.getRawX() - board[0], event.getRawY() - board[1]);
    }

    /**
     * A grab needs an open, unfinished round with no automatic seat and no tile already held or in
     * flight from the local seat. Off turn, it also waits for the rack reflow to end. A remote
     * game also needs a seat, no pending request, and no play already sent for this revision.
     */
    private boolean canGrab() {
        return !closed && remoteAutomaticSeat < 0 && !flowBusy()
                && !round.finished && held == null
                && (ownTurn() || SystemClock.uptimeMillis() >= rackReflowUntil)
                && (moving == null || moving.player != 0)
                && (remote == null || !remoteWaiting && !awayLocally && remoteSeat >= 0
                        && remotePendingRevision != round.revision
                        && remoteRequestTile == null);
    }

    /**
     * A second tap counts as a double tap only on the same tile, in the same round revision,
     * within 340ms. The pending tap is always cleared, so a third tap starts a fresh pair.
     */
    private boolean beginRackTap(RackTile tile, long now) {
        long elapsed = now - lastTapAt;
        boolean doubleTap = pendingTap == tile && tapRevision == round.revision
                && elapsed >= 0 && elapsed <= TAP_GAP_MS;
        cancelRackTap();
        return doubleTap;
    }

    private void completeRackTap(RackTile tile, long now, boolean doubleTap,
            boolean playOnTap) {
        // Playing on tap wins over flipping, but only for an allowed tile still in the rack on the
        // player's own turn.
        if (playOnTap && tile.getParent() == rack && ownTurn() && tile.allowed) {
            tile.performClick();
        } else if (doubleTap) {
            tile.flip();
            if (selected == tile.tile) { selected = null; refresh(); }
        }
        else { pendingTap = tile; lastTapAt = now; tapRevision = round.revision; }
    }

    private void cancelRackTap() { pendingTap = null; }

    private MovingTile beginDrag(RackTile tile, float dx, float dy, boolean canThrow) {
        if (!canGrab()) return null;
        cancelRackTap();
        MovingTile drag = fromRack(tile.tile);
        if (drag == null) return null;
        // A drag that starts mostly sideways (dx at least 1.1 times dy) sorts the rack instead of
        // carrying the tile.
        drag.sorting = Math.abs(dx) >= Math.abs(dy) * 1.1f;
        drag.canThrow = canThrow;
        drag.originIndex = drag.targetIndex = rackViews.indexOf(tile);
        LinearLayout.LayoutParams gap = (LinearLayout.LayoutParams) tile.getLayoutParams();
        // The step is at least 1 because it divides the drag offset when the target slot is worked
        // out.
        drag.slotStep = Math.max(1, tile.getWidth() + gap.leftMargin + gap.rightMargin);
        drag.targetX = drag.originX;
        drag.targetY = drag.originY;
        held = drag;
        pickup = null;
        if (selected != null) { selected = null; refresh(); }
        tile.invalidate();
        board.invalidate();
        return drag;
    }

    private void follow(MovingTile drag, MotionEvent event, PointF point) {
        if (held != drag) return;
        // A tile carried sideways past touch slop over the rack becomes a sort, unless it was
        // turned while held.
        if (!drag.sorting && !drag.turnedWhileHeld
                && Math.abs(point.x - drag.originX) > touchSlop
                && rackDropIndex(drag, point) >= 0) {
            drag.sorting = true;
        }
        // Lifting a sorting tile 20dp up into the play space turns it back into a throw and moves
        // the other rack tiles back.
        if (drag.sorting && drag.canThrow && board.playSpace().contains(point.x, point.y)
                && drag.originY - point.y >= dp(20)) {
            drag.sorting = false;
            shiftRack(drag, drag.originIndex);
            board.invalidate();
        }
        long now = SystemClock.uptimeMillis();
        boolean circleTurn = turnedFingerCircle(drag, event, point);
        if (circleTurn) {
            drag.flipped = !drag.flipped;
            drag.turnedWhileHeld = true;
            drag.movedAfterTurn = false;
            drag.turnX = point.x;
            drag.turnY = point.y;
            if (drag.sorting) {
                drag.sorting = false;
                shiftRack(drag, drag.originIndex);
            }
            // When the tile fits both open ends, each turn switches the chosen end between 0 and
            // 1. The first turn starts from the nearest ghost.
            if (!round.longana && drag.canThrow && round.ends(drag.tile) == 3) {
                int current = drag.preferredEnd >= 0 ? drag.preferredEnd
                        : board.nearestGhost(drag.tile, point.x, point.y);
                drag.preferredEnd = current == 1 ? 0 : 1;
            }
        } else if (drag.turnedWhileHeld && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(point.x - drag.turnX, point.y - drag.turnY) >= dp(10)) {
            drag.movedAfterTurn = true;
        }
        if (drag.sorting) {
            int last = rackViews.size() - 1;
            float leftmost = drag.slotX(0);
            drag.targetX = Math.max(leftmost, Math.min(drag.slotX(last), point.x));
            drag.targetY = drag.originY - dp(REST_LIFT_DP * 2);
            drag.targetIndex = Math.max(0, Math.min(last,
                    Math.round((drag.targetX - leftmost) / drag.slotStep)));
        } else {
            drag.targetX = point.x;
            drag.targetY = point.y - dp(DRAG_LIFT_DP);
        }
        updateHeld(drag, now);
        motionLayer.invalidate();
    }

    private boolean turnedFingerCircle(MovingTile drag, MotionEvent event, PointF point) {
        // Historical samples are view-local, so they are moved into board space by the current
        // event's offset.
        float offsetX = point.x - event.getX();
        float offsetY = point.y - event.getY();
        boolean completed = false;
        float minimumClockwiseStep = dp(1);
        for (int p = 0; p < event.getHistorySize(); p++) {
            if (drag.circle.sample(event.getHistoricalX(p) + offsetX,
                    event.getHistoricalY(p) + offsetY,
                    event.getHistoricalEventTime(p), minimumClockwiseStep)) {
                // Each completed circle toggles the result, so two circles inside one event cancel
                // out.
                completed = !completed;
            }
        }
        if (drag.circle.sample(point.x, point.y, event.getEventTime(), minimumClockwiseStep)) {
            completed = !completed;
        }
        return completed;
    }

    private boolean updateHeld(MovingTile drag, long now) {
        if (held != drag || rackFlight != null) return false;
        long elapsed = now - drag.gripAt;
        // Clamped so a grip time later than now cannot give a negative progress.
        elapsed = Math.max(0, elapsed);
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        if (!animated) drag.armAlpha = 0f;
        drag.grip = animated ? gripAmount(elapsed) : 1f;

        // A tile thrown toward the board waits for the grip before it lifts.
        long releaseDelay = drag.sorting ? 0 : 95;
        if (animated && elapsed < releaseDelay) return true;

        revealLift(drag);
        // The move from origin to target takes 42ms once the release delay has passed.
        float carried = animated
                ? smooth((elapsed - releaseDelay) / 42f)
                : 1f;
        drag.x = mix(drag.originX, drag.targetX, carried);
        drag.y = mix(drag.originY, drag.targetY, carried);
        if (drag.sorting) {
            shiftRack(drag, drag.targetIndex);
            return carried < 1f;
        }

        // The tile leans 0.13 degrees per pixel of sideways travel, up to 20 degrees. At 100px to
        // the right it leans 13 degrees.
        float desired = (drag.flipped ? 180f : 0f) +
                Math.max(-20f, Math.min(20f, (drag.x - drag.originX) * .13f));
        int hover = drag.canThrow
                ? board.hoverGhost(drag.tile, drag.x, drag.y, drag.preferredEnd)
                : -1;
        if (drag.highlightedEnd != hover) {
            drag.highlightedEnd = hover;
            board.invalidate();
        }
        Landing guide = hover < 0 ? null : board.ghosts[hover];
        if (guide != null) {
            // The pull toward the ghost's angle grows from nothing at 100dp away to full at the
            // ghost.
            float close = 1f - Math.min(1f,
                    (float) Math.hypot(drag.x - guide.x, drag.y - guide.y) / dp(100));
            desired += shortTurn(desired, guide.angle) * smooth(close);
        }
        float error = shortTurn(drag.angle, desired);
        // Ease toward the wanted angle; snap once the remaining turn is small.
        drag.angle += animated && Math.abs(error) > .8f ? error * .28f : error;
        sendRemoteGesture(drag, true);
        // True while the lift or turn is still settling, so the caller keeps updating.
        return animated && (carried < 1f || Math.abs(error) > .8f);
    }

    private void revealLift(MovingTile drag) {
        if (drag.lifted) return;
        drag.lifted = true;
        if (drag.rack != null) drag.rack.invalidate();
        board.invalidate();
    }

    /**
     * Smoothstep on a value clamped to 0..1: 0.5 maps to 0.5 and 0.25 maps to about 0.16.
     */
    private static float smooth(float value) {
        float x = Math.max(0f, Math.min(1f, value));
        return x * x * (3f - 2f * x);
    }

    // The grip rises from none to full between about 40ms and 95ms after the grab.
    private static float gripAmount(long elapsed) {
        return smooth((elapsed - 39.9f) / 55.1f);
    }

    private void release(MovingTile drag, PointF point, boolean allowThrowFlick) {
        if (held != drag) return;
        sendRemoteGesture(drag, false);
        // A drop over the rack band always sorts, even if the tile was being thrown.
        int sortIndex = rackDropIndex(drag, point);
        if (drag.sorting || sortIndex >= 0) {
            returnTile(drag, sortIndex < 0 ? drag.targetIndex : sortIndex, false);
            return;
        }
        int originTaps = round.ends(drag.tile);
        // After a turn, the tile must move at least 10dp before a drop counts. A turned tile is
        // never flicked.
        int accepted = drag.canThrow && ownTurn()
                ? (drag.turnedWhileHeld
                        ? (drag.movedAfterTurn ? board.dropEnd(drag.tile, point.x, point.y) : -1)
                        : board.dropEnd(drag.tile, point.x, point.y))
                : -1;
        if (accepted == -1 && drag.canThrow && ownTurn() && !drag.turnedWhileHeld && allowThrowFlick) {
            accepted = board.flickEnd(drag.tile, point.x, point.y);
        }
        // A drop between two open ends goes to the end picked while turning,
        // or to the single end a tap would use.
        if (!round.longana && accepted == 2 && originTaps == 3) {
            accepted = drag.preferredEnd >= 0 ? drag.preferredEnd
                    : (round.tapEnds(drag.tile) == 1 ? 0 : accepted);
        }
        if (accepted < 0 || (!round.longana && accepted >= 2)) {
            // Back to the rack; an undecided drop between both ends opens the end chooser.
            returnTile(drag, drag.originIndex,
                    !round.longana && accepted == 2);
            return;
        }
        launch(drag, accepted);
    }

    private int rackDropIndex(MovingTile drag, PointF point) {
        int[] rackWindow = new int[2], original = new int[2];
        rack.getLocationOnScreen(rackWindow);
        board.getLocationOnScreen(original);
        // The rack band reaches 24dp past each side and 36dp above and below the rack.
        float left = rackWindow[0] - original[0];
        float top = rackWindow[1] - original[1];
        boolean inside = point.x >= left - dp(24) &&
                point.x <= left + rack.getWidth() + dp(24) &&
                point.y >= top - dp(36) && point.y <= top + rack.getHeight() + dp(36);
        return inside ? rackTarget(point.x, drag.slotX(0), drag.slotStep,
                rackViews.size()) : -1;
    }

    /**
     * Rounds to the nearest slot and clamps to the rack. With x 130, leftmost 10 and step 50, this
     * gives round(2.4) = 2. Returns -1 for an empty rack or a non-positive step.
     */
    static int rackTarget(float x, float leftmost, float step, int count) {
        if (count < 1 || step <= 0) return -1;
        return Math.max(0, Math.min(count - 1,
                Math.round((x - leftmost) / step)));
    }

    private void shiftRack(MovingTile drag, int targetIndex) {
        for (int index = 0; index < rackViews.size(); index++) {
            RackTile view = rackViews.get(index);
            if (view != drag.rack) {
                // Tiles between the origin and the target slide one step toward the gap. With
                // origin 1 and target 3, tiles 2 and 3 move left one step.
                view.shiftTo(index > drag.originIndex && index <= targetIndex
                        ? -drag.slotStep
                        : (index >= targetIndex && index < drag.originIndex
                                ? drag.slotStep : 0));
            }
        }
    }

    private void applyRackOrder(MovingTile drag, int targetIndex) {
        int oldView = rackViews.indexOf(drag.rack);
        List<Tile> hand = round.hands.get(0);
        int oldHandIndex = hand.indexOf(drag.tile);
        // Leaves the order as it is when the tile is gone from either list or the target is out of
        // range.
        if (oldView < 0 || oldHandIndex < 0 || targetIndex < 0 ||
                targetIndex >= hand.size() || targetIndex == oldView) return;

        // The hand and the rack views are reordered the same way so their indices stay matched.
        hand.add(targetIndex, hand.remove(oldHandIndex));
        for (int index = Math.min(oldView, targetIndex); index <= Math.max(oldView, targetIndex); index++) {
            RackTile view = rackViews.get(index);
            // Positions are captured before the views are reordered so the reflow can animate from
            // where the tiles were.
            if (view != drag.rack) view.captureReflow();
        }
        rackViews.add(targetIndex, rackViews.remove(oldView));
        boolean hadFocus = drag.rack.hasFocus();
        LinearLayout.LayoutParams gap = (LinearLayout.LayoutParams) drag.rack.getLayoutParams();
        rack.removeView(drag.rack);
        rack.addView(drag.rack, targetIndex, gap);
        // Removing the view drops its focus, so focus is restored afterwards.
        if (hadFocus) drag.rack.requestFocus();
    }

    private void launch(MovingTile tile, int end) {
        // The end must be 0..1, or 0..4 in longana, and set in the tile's ends bitmask. It must
        // also be the mover's turn, with the tile still in that hand.
        if (tile == null || closed || end < 0 || end > (round.longana ? 4 : 1)
                || flight != null || round.finished
                || tile.player != round.turn
                || !round.hands.get(tile.player).contains(tile.tile)
                || (round.ends(tile.tile) & (1 << end)) == 0) return;
        // A remote game only sends the request; local state waits for the reply.
        if (remote != null) { submitRemotePlay(tile, end); return; }
        Landing projectedLanding = board.plannedLanding(tile.tile, end);
        if (held == tile) held = null;
        selected = null;
        tile.energetic = projectedRepeatedPass(tile, end);
        if (projectedLanding == null || tile.width <= 0 || tile.height <= 0) {
            // Nothing to animate toward: play the tile at once.
            if (audible()) sound.throwTile();
            clearMotion();
            if (tile.rack != null) tile.rack.invalidate();
            if (round.play(tile.tile, end)) {
                publicPassEnds[tile.player] = -1;
                if (audible()) sound.placeTile();
            }
            refresh();
            return;
        }
        animate(tile, projectedLanding, end);
    }

    private void recordPublicPass(int player) {
        if (round.opening != null) publicPassEnds[player] = endPair(round.lowEnd, round.highEnd);
    }

    /**
     * Whether this play leaves the next seat facing the same two open ends it
     * already passed on.
     */
    private boolean projectedRepeatedPass(MovingTile tile, int end) {
        // A play that empties the hand ends the round, so it can never repeat a pass.
        if (round.opening == null || round.hands.get(tile.player).size() <= 1) return false;
        // End 0 replaces the low end and end 1 the high end; the next seat is the following one of
        // four.
        return repeatedPass((tile.player + 1) % 4,
                end == 0 ? tile.tile.other(round.lowEnd) : round.lowEnd,
                end == 1 ? tile.tile.other(round.highEnd) : round.highEnd);
    }

    private boolean repeatedPass(int player, int nextLow, int nextHigh) {
        return player >= 0 && publicPassEnds[player] == endPair(nextLow, nextHigh);
    }

    /**
     * Order-free key: (5, 3) and (3, 5) both give 35. The -1 in publicPassEnds means no pass is
     * recorded.
     */
    private static int endPair(int low, int high) {
        return Math.min(low, high) * 10 + Math.max(low, high);
    }

    private void returnTile(MovingTile tile, int targetIndex, boolean chooseEnd) {
        if (closed || held != tile || rackFlight != null) return;
        sendRemoteGesture(tile, false);
        shiftRack(tile, targetIndex);
        Landing rest = new Landing(tile.slotX(targetIndex), tile.originY,
                tile.startWidth, tile.startHeight, tile.flipped ? 180f : 0f);
        rackFlight = animation(tile, rest, false);
        rackFlight.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator done) {
                // A listener from a replaced animation must not clear the newer one.
                if (rackFlight != done) return;
                rackFlight = null;
                // Flip and order are kept only while the round is still running.
                if (!closed && !round.finished) {
                    tile.tile.rackFlipped = tile.flipped;
                    tile.rack.update(tile.rack.allowed, tile.rack.chosen);
                    applyRackOrder(tile, targetIndex);
                }
                clearRackMotion();
                // The end chooser opens only if the tile can still go to more than one end.
                if (chooseEnd && ownTurn() && Integer.bitCount(round.tapEnds(tile.tile)) > 1) {
                    selected = tile.tile;
                }
                refresh();
            }
        });
        rackFlight.start();
    }

    private void animate(MovingTile tile, Landing destination, int end) {
        moving = tile;
        if (tile.rack != null) tile.rack.invalidate();
        flight = animation(tile, destination, true);
        flight.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator done) {
                // Ignores a replaced flight; the round changes only when the current flight lands.
                if (flight != done) return;
                clearMotion();
                if (closed) return;
                if (round.play(tile.tile, end)) {
                    publicPassEnds[tile.player] = -1;
                    collectLocalHand();
                    if (audible()) sound.placeTile();
                }
                refresh();
            }
        });
        // Set before the flight starts so the board can mark the target end while the tile is
        // flying.
        tile.requestedEnd = end;
        board.invalidate();
        flight.start();
    }
}
