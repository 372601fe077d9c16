package com.pelrera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class DominoPreview {
    private final Activity activity;
    private final LinearLayout rack;
    private final Board board;
    private final MotionLayer motionLayer;
    private final int touchSlop;
    private final Round round = new Round();

    private MovingTile moving;
    private MovingTile held;
    private MovingTile pickup;
    private MovingTile remoteRequestTile;
    private RackTile touchingRack;
    private ValueAnimator flight;

    static final class Tile {
        final int first, second;
        boolean rackFlipped;
        Tile(int a, int b) { first = a; second = b; }
        boolean isDouble() { return first == second; }
        boolean has(int pip) { return first == pip || second == pip; }
        /**
         * When pip matches neither end this returns first, so callers pass a pip the tile has; a
         * double returns the same pip.
         */
        int other(int pip) { return first == pip ? second : first; }
        int pips() { return first + second; }
    }

    private static final class Landing {
        final float x, y, width, height, angle;
        Landing(float x, float y, float width, float height, float angle) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.angle = angle;
        }
    }

    private final class RackTile extends View {
        final Tile tile; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean allowed, chosen, reserved;
        private float downX, downY, neighborShift, flipAngle, oldCenterX, oldFaceWidth, oldFaceHeight;
        private ValueAnimator flipMotion;
        private boolean reflowPending;
        private long downAt, downRevision; private boolean tracking, doubleTap, throwOnTouch; private MovingTile drag;
        RackTile(Tile tile) { super(activity); this.tile = tile; setTag("domino.hand."+tile.first+"-"+tile.second);
            setFocusable(true);
            setSoundEffectsEnabled(false); setOnClickListener(v -> chooseTile(tile));
            addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyReflow()); }
        void update(boolean enabled, boolean selected) {
            allowed = enabled; chosen = selected; reserved = round.reserved.get(0).contains(tile); setEnabled(!round.finished);
            setClickable(enabled); setSelected(selected);
            // The face shown first in the rack comes first in the description.
            int visible = tile.rackFlipped ? tile.second : tile.first, hidden = tile.rackFlipped ? tile.first : tile.second;
            setContentDescription("Ficha " + visible + " y " + hidden + (reserved ? ", reservada" : "") +
                    (selected ? ", seleccionada" : enabled ? ", disponible para jugar" : ""));
            invalidate();
        }
        boolean captureReflow() {
            // Returns false when nothing was captured, so no layout change will replay a reflow.
            if (!ValueAnimator.areAnimatorsEnabled() || faceWidth() <= 0 || faceHeight() <= 0) return false;
            animate().cancel();
            // The old center includes the current translation, so the reflow starts from where the
            // tile was last drawn.
            oldCenterX = getLeft() + getWidth()/2f + getTranslationX();
            oldFaceWidth = faceWidth() * getScaleX(); oldFaceHeight = faceHeight() * getScaleY();
            reflowPending = true; return true;
        }
        private void applyReflow() {
            if (!reflowPending) return; reflowPending = false;
            if (faceWidth() <= 0 || faceHeight() <= 0) return;
            // Start from the captured position and size, then settle into the new layout.
            setTranslationX(oldCenterX - getLeft() - getWidth()/2f);
            setScaleX(oldFaceWidth / faceWidth()); setScaleY(oldFaceHeight / faceHeight());
            animate().translationX(0).scaleX(1).scaleY(1).setInterpolator(DominoPreview::smooth)
                    .setDuration(164).start();
        }
        void shiftTo(float offset) {
            // An unchanged offset returns early so a running shift is not restarted.
            if (neighborShift == offset) return; neighborShift = offset;
            if (ValueAnimator.areAnimatorsEnabled()) animate().translationX(offset)
                    .setInterpolator(DominoPreview::smooth).setDuration(78).start();
            else setTranslationX(offset);
        }
        void resetShift() {
            // Cancels any shift animation in progress so it cannot move the tile after the reset.
            if (neighborShift == 0f) return; neighborShift = 0f; animate().cancel(); setTranslationX(0f);
        }
        void flip() {
            if (!canGrab() || getParent() != rack) return;
            if (flipMotion != null) flipMotion.cancel();
            float from = tile.rackFlipped ? 180f : 0f;
            // The flag is toggled before the animation so update() below announces the new face
            // right away.
            tile.rackFlipped = !tile.rackFlipped;
            // Animates 0 to 180 or 180 to 360; once it ends, onDraw goes back to the resting 0 or
            // 180.
            ValueAnimator motion = ValueAnimator.ofFloat(from, 180f + from);
            flipMotion = motion; flipAngle = from;
            motion.setInterpolator(DominoPreview::smooth); motion.setDuration(270);
            motion.addUpdateListener(animation -> {
                flipAngle = (Float) animation.getAnimatedValue(); invalidate(); });
            // Only the animator that currently owns the flip clears the field when it ends.
            motion.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    if (flipMotion == animation) { flipMotion = null; invalidate(); }
                }
            }); motion.start();
            update(allowed, chosen);
        }
        @Override protected void onDetachedFromWindow() {
            // Cancels the flip so its animator does not keep updating a detached view.
            if (flipMotion != null) flipMotion.cancel(); super.onDetachedFromWindow();
        }
        float faceWidth() { return Math.max(0, getWidth() - dp(1)); }
        /**
         * The height is capped at 1.87 times the width and leaves dp(4) of room below.
         */
        float faceHeight() { return Math.min(getHeight() - dp(4), faceWidth() * 1.87f); }
        @Override protected void onDraw(Canvas canvas) {
            // A lifted moving copy of this tile is drawn elsewhere; hide the original meanwhile.
            if (moving!=null && moving.rack==this && moving.lifted ||
                    held!=null && held.rack==this && held.lifted ||
                    remoteRequestTile!=null && remoteRequestTile.rack==this &&
                            remoteRequestTile.lifted) return;
            float width = faceWidth(), height = faceHeight();
            if (width <= 0 || height <= 0) return;
            boolean active = chosen || (allowed && isPressed());
            float angle = flipMotion == null ? (tile.rackFlipped ? 180f : 0f) : flipAngle;
            if (flipMotion != null) {
                // Shrink the face so the rotated tile still fits inside the view.
                double radians = Math.toRadians(angle);
                // The fit stays at most 1; at 90 degrees it is width / height, so a 40 by 74.8
                // face shrinks to about 0.535.
                float fit = Math.min(1f, width / (float) (Math.abs(width * Math.cos(radians)) +
                        Math.abs(height * Math.sin(radians))));
                width *= fit;
                height *= fit;
            }
            drawTile(canvas, paint, getWidth() / 2f, getHeight() / 2f - (active ? dp(3) : 0),
                    width, height, angle, tile, active ? 0xfff3c36e
                    : allowed ? 0xff66e095 : reserved ? 0xffcfa566 : 0, false);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Only one rack tile tracks a touch at a time; returning false leaves the gesture
                // to other views.
                if (!canGrab() || touchingRack != null) return false;
                touchingRack = this;
                pickup = fromRack(tile);
                motionLayer.invalidate();
                board.clearTapPair();
                downX = event.getRawX(); downY = event.getRawY();
                // The revision is kept so a tap completes only if the round did not change while
                // the finger was down.
                downAt = event.getEventTime(); downRevision = round.revision;
                doubleTap = beginRackTap(this, downAt); tracking = true;
                throwOnTouch = allowed && ownTurn(); setPressed(throwOnTouch); invalidate();
                board.invalidate(); return true;
            }
            if (!tracking) return true;
            float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
            if (action == MotionEvent.ACTION_MOVE) {
                if (drag == null && Math.hypot(dx, dy) > touchSlop) {
                    drag = beginDrag(this, dx, dy, throwOnTouch);
                    setPressed(false); invalidate();
                    // Stops the parent from taking over the gesture once a drag has begun.
                    if (drag != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (drag != null) follow(drag, event, finger(event));
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_POINTER_DOWN) {
                tracking = false; setPressed(false); invalidate(); if (touchingRack == this) touchingRack = null;
                board.invalidate();
                MovingTile releasing = drag; drag = null;
                // A finger that crossed the slop with no move event still starts a drag on
                // release.
                if (releasing == null && action == MotionEvent.ACTION_UP &&
                        Math.hypot(dx, dy) > touchSlop) {
                    releasing = beginDrag(this, dx, dy, throwOnTouch);
                }
                if (releasing == null) {
                    // A tap counts only when it stays within the slop, lifts inside the view and
                    // the round is unchanged.
                    if (action == MotionEvent.ACTION_UP && Math.hypot(dx, dy) <= touchSlop &&
                            event.getX() >= 0 && event.getX() <= getWidth() &&
                            event.getY() >= 0 && event.getY() <= getHeight() &&
                            downRevision == round.revision) {
                        completeRackTap(this, event.getEventTime(), doubleTap, throwOnTouch);
                    } else cancelRackTap();
                    pickup = null; motionLayer.invalidate();
                    return true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    PointF finger = finger(event);
                    follow(releasing, event, finger);
                    // A quick, mostly upward swipe counts as a flick.
                    boolean flick = -dy >= dp(54) && -dy > Math.abs(dx) * .8f &&
                            event.getEventTime()-downAt <= 420;
                    release(releasing, finger, flick);
                } else {
                    // A cancelled or interrupted drag goes back to its original slot and keeps the
                    // tile's rack orientation.
                    releasing.flipped = tile.rackFlipped; returnTile(releasing, releasing.originIndex, false);
                }
                return true;
            }
            return true;
        }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName());
            // Custom accessibility action that flips the tile.
            if (canGrab()) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    16971091, "Virar ficha"));
        }
        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            // The id must match the one added in onInitializeAccessibilityNodeInfo; the action is
            // refused whenever the tile cannot be grabbed.
            if (action == 16971091 && canGrab()) {
                cancelRackTap(); flip();
                return true;
            }
            return super.performAccessibilityAction(action, args);
        }
    }

    private static final class PotFlight {
        private static final long SOURCE_MS = 300L;
        private static final long STAGGER_MS = 210L;
        private static final long STAY_MS = 640L;
        private static final long TRAVEL_MS = 1100L;
        final long pot;
        final long starts;
        final ArrayList<PotAward> awards;

        private PotFlight(long pot, long starts, ArrayList<PotAward> awards) {
            this.pot = pot;
            this.starts = starts;
            this.awards = awards;
        }

        static PotFlight create(JSONObject result, int refundSeats, String[] occupants, String[] names, long starts, long now) {
            if (result == null) return null;
            String outcome = result.optString("outcome");
            if (!outcome.equals("winner") && !outcome.equals("forfeit") &&
                    !outcome.equals("draw") && !outcome.equals("cancelled")) return null;
            Object potValue = result.opt("pot");
            JSONArray payouts = result.optJSONArray("payouts");
            if (!TableManagementPolicy.integer(potValue, 1L) || payouts == null ||
                    payouts.length() > occupants.length) return null;
            long pot = ((Number) potValue).longValue(); ArrayList<PotAward> awards = new ArrayList<>();
            int seen = 0; long awarded = 0;
            for (int i = 0; i < payouts.length(); i++) {
                JSONObject payout = payouts.optJSONObject(i);
                int seat = wireSeat(payout, "seat");
                Object value = payout == null ? null : payout.opt("amount");
                // Each seat may appear in only one payout; seen keeps one bit per seat index, so a
                // repeated seat rejects the whole result.
                if (seat < 0 || seat >= occupants.length || (seen & (1 << seat)) != 0 ||
                        !TableManagementPolicy.integer(value, 0L)) return null;
                seen |= 1 << seat;
                long amount = ((Number) value).longValue();
                // Written as a subtraction so the running total is never added past the pot; every
                // payout must fit in what is still unawarded.
                if (amount > pot - awarded) return null;
                awarded += amount;
                String occupant = occupants[seat]; long grossAmount = GrossFlightAmounts.award(payout, amount);
                if (amount > 0 || grossAmount > 0) { String name = names[seat] != null && !names[seat].isEmpty()
                        ? names[seat] : "Asiento " + (seat + 1);
                    // The award is a refund when the seat's bit is absent from refundSeats, or for
                    // any draw or cancelled outcome.
                    boolean refund = (refundSeats & (1 << seat)) == 0 || outcome.equals("draw") || outcome.equals("cancelled");
                    awards.add(new PotAward(seat, occupant == null ? "" : occupant, name, amount, grossAmount, refund)); }
            }
            if (awards.isEmpty()) return null;
            PotFlight flight = new PotFlight(pot, starts, awards);
            // A flight is returned only when its whole animation ended at least 1000 ms before
            // now.
            return flight.end() <= now - 1000 ? flight : null;
        }

        /**
         * For example, index 2 departs at starts + 300 + 420 = starts + 720 and arrives at starts
         * + 1820; with three awards, end() is starts + 2460.
         */
        long departure(int index) { return starts + SOURCE_MS + index * STAGGER_MS; }
        long arrival(int index) { return departure(index) + TRAVEL_MS; }
        long end() { return arrival(awards.size() - 1) + STAY_MS; }

        long remaining(long now) {
            long value = pot;
            // If any gross amount is negative, the pot is not drawn down step by step; it stays
            // whole until the last award lands and then reads 0.
            for (PotAward award : awards) if (award.grossAmount < 0) {
                return now >= arrival(awards.size() - 1) ? 0 : pot;
            }
            // Otherwise each award's gross amount leaves the pot as soon as its flight arrives.
            for (int i = 0; i < awards.size(); i++) if (now >= arrival(i)) value -= awards.get(i).grossAmount;
            return value;
        }

        long pendingCredit(int seat, String occupant, long now) {
            for (int i = 0; i < awards.size(); i++) {
                PotAward award = awards.get(i);
                // Only an award still in flight counts as pending, and it must match both the seat
                // and its current occupant.
                if (award.seat == seat && award.occupant.equals(occupant) && now < arrival(i))
                    return award.amount;
            }
            return 0;
        }
    }

    private static final class PotAward {
        final int seat;
        final String occupant, name;
        final long amount;
        final long grossAmount;
        final boolean refund;
        boolean shown;

        PotAward(int seat, String occupant, String name, long amount, long grossAmount, boolean refund) {
            this.seat = seat;
            this.occupant = occupant;
            this.name = name;
            this.amount = amount;
            this.grossAmount = grossAmount;
            this.refund = refund;
        }
    }

    private static final class PassTransfer {
        static final long SOURCE_MS = 360, TRAVEL_MS = 1425, STAY_MS = 3015;
        // The receiver is credited once the flight from the source has landed.
        static final long ARRIVAL_MS = SOURCE_MS + TRAVEL_MS, STAGGER_MS = 620;

        final int from, to;
        final String receiver;
        final long debit, credit;
        final boolean fractionAccrued;
        final long began;
        boolean arrived;

        PassTransfer(int from, int to, String receiver, long debit, long credit,
                     boolean fractionAccrued, long began) {
            this.from = from;
            this.to = to;
            this.receiver = receiver;
            this.debit = debit;
            this.credit = credit;
            this.fractionAccrued = fractionAccrued;
            this.began = began;
        }

        boolean expired(long now) {
            return now - began >= STAY_MS;
        }

        boolean awaitingCredit(int seat, String occupant, long now) {
            return to == seat && receiver != null && receiver.equals(occupant) &&
                    now - began < ARRIVAL_MS;
        }

        /** Smoothstep over the first half of the progress. */
        static float green(float t) {
            // For example, t = 0.25 gives v = 0.5 and a result of 0.5; every t of 0.5 or more
            // gives 1.
            float v = Math.max(0, Math.min(1, t * 2));
            return v * v * (3 - 2 * v);
        }

        /** Quadratic Bezier from start to end that passes through the middle point at t = 0.5. */
        static float path(float start, float middle, float end, float t) {
            float rest = 1 - t;
            // For example, start 0, middle 8 and end 10 give a control point of 11, and t = 0.5
            // yields 0 + 5.5 + 2.5 = 8.
            return rest * rest * start + 2 * t * rest * (middle * 2 - (start + end) * 0.5f) + t * t * end;
        }
    }

    private static final class PassAttempt {
        final int player; final long revision; final boolean leftHand;
        PassAttempt(int player, long revision, boolean leftHand) {
            this.player = player; this.revision = revision; this.leftHand = leftHand;
        }
    }

    private static final class MovingTile {
        final Tile tile; final int player; final RackTile rack;
        float x, y, width, height, angle; final float originX, originY, startWidth, startHeight, startAngle;
        int originIndex, targetIndex; float targetX, targetY;
        float slotStep; boolean sorting, flipped, leftHand, lifted, canThrow, previewPlacement, energetic;
        float armAlpha = 1f;
        float turnX, turnY; boolean turnedWhileHeld, movedAfterTurn;
        final CircularGesture circle = new CircularGesture();
        long lastGestureAt; boolean gestureSent; int preferredEnd = -1, highlightedEnd = -1, requestedEnd = -1;
        long gripAt; float grip; boolean throwSoundStarted;
        Landing destination;
        MovingTile(Tile tile, int player, RackTile rack, float x, float y, float w, float h, float angle) {
            this.tile = tile; this.player = player; this.rack = rack; this.x = x; originX = x; this.y = y; originY = y;
            width = w; startWidth = w; height = h; startHeight = h; this.angle = angle; startAngle = angle;
        }
        // Horizontal position of the given rack slot, relative to the tile's original slot.
        float slotX(int index) { return originX + (index - originIndex) * slotStep; }
    }

    private final class MotionLayer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final DominoHandSprite hand = new DominoHandSprite(this);
        private final DominoKnockSprite knockSprite = new DominoKnockSprite(this);
        private final Tile[] flowFaces = new Tile[100];
        /**
         * The overlay only draws moving pieces and is hidden from accessibility services.
         */
        MotionLayer() { super(activity); setTag("domino.motion"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    }
}
