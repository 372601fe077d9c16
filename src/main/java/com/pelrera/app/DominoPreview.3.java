package com.pelrera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import org.json.JSONObject;

final class DominoPreview {
    private boolean closed;
    private MovingTile held;
    private ValueAnimator remoteRequestFlight;
    private MovingTile remoteRequestTile;
    private Tile selected;
    private int remoteSeat = -1;
    private int capacity = 4;
    private long remotePendingRevision = -1L;
    private final Round round = new Round();
    private final Remote remote;
    private final DominoSound sound;
    private final Board board;
    private final MotionLayer motionLayer;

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

    // Maps an absolute seat to its on-screen position, rotated so the local player's seat comes first.
    private int relativeSeat(int seat) {
        if (seat >= 0 && seat < this.capacity) {
            int[] seats = visualSeats();
            // A remoteSeat of -1 (no seat yet) counts as seat 0, so the rotation still works
            // before a seat is assigned.
            int offset = seat - Math.max(0, remoteSeat);
            int capacity = this.capacity;
            // Adding capacity keeps the index non-negative: with capacity 4, remoteSeat 2 and seat
            // 0, offset is -2 and (-2 + 4) % 4 = 2.
            return seats[(offset + capacity) % capacity];
        }
        return -1;
    }

    // Inverse of relativeSeat: maps an on-screen position back to the absolute seat.
    private int artSeat(int visualSeat) {
        int[] seats = visualSeats();
        for (int index = 0; index < seats.length; index++) {
            if (seats[index] == visualSeat) {
                return (Math.max(0, remoteSeat) + index) % capacity;
            }
        }
        // Reached only when visualSeat appears nowhere in visualSeats().
        throw new IllegalArgumentException("Domino seat is outside the layout");
    }

    private void submitRemotePlay(MovingTile remoteRequestTile, int requestedEnd) {
        // The revision is read once, so the play request, the pending marker and any failure
        // handling all use the same value.
        long revision = round.revision;
        Landing landing = board.plannedLanding(remoteRequestTile.tile, requestedEnd);
        // The hold is released only when it is this tile.
        if (held == remoteRequestTile) {
            held = null;
        }
        selected = null;
        this.remoteRequestTile = remoteRequestTile;
        remoteRequestTile.requestedEnd = requestedEnd;
        remotePendingRevision = revision;
        // A tile still resting in the rack is lifted before it flies to the board.
        if (!remoteRequestTile.lifted && remoteRequestTile.rack != null && remoteRequestTile.width > 0.0F
                && remoteRequestTile.height > 0.0F) {
            remoteRequestTile.grip = 1.0F;
            remoteRequestTile.y -= (float) dp(8.0F);
            revealLift(remoteRequestTile);
        }
        if (landing != null && remoteRequestTile.width > 0.0F && remoteRequestTile.height > 0.0F) {
            animateRemoteRequest(remoteRequestTile, landing);
        }
        motionLayer.invalidate();
        try {
            if (round.longana) {
                remote.playArm(remoteRequestTile.tile.first, remoteRequestTile.tile.second, requestedEnd, revision,
                        remoteRequestTile.leftHand);
            } else {
                remote.play(remoteRequestTile.tile.first, remoteRequestTile.tile.second, requestedEnd, revision,
                        remoteRequestTile.leftHand);
            }
        } catch (RuntimeException e) {
            remoteActionFailed(revision);
        }
        // Still waiting on this revision: the request was not answered synchronously.
        if (remotePendingRevision == revision) {
            refresh();
        }
    }

    private void animateRemoteRequest(MovingTile tile, Landing landing) {
        tile.previewPlacement = true;
        tile.energetic = projectedRepeatedPass(tile, tile.requestedEnd);
        ValueAnimator animator = animation(tile, landing, true);
        animator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after a cancel as well, so this flag keeps a cancelled
            // flight from playing its landing sound.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator cancelledAnimator) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator endedAnimator) {
                // A flight ending after close() or a cancel leaves the arm and sound untouched.
                if (!cancelled && !DominoPreview.this.closed) {
                    tile.armAlpha = 0.0F;
                    DominoPreview.this.motionLayer.invalidate();
                    if (DominoPreview.this.audible()) {
                        DominoPreview.this.sound.placeTile();
                    }
                }
            }
        });
        // The flight is kept so it can be found again after it has started.
        remoteRequestFlight = animator;
        animator.start();
    }

    void applyRemoteState(JSONObject object) {
        applyRemoteState(object, false);
    }
}
