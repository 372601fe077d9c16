package com.pelrera.app;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

final class DominoPreview {
    private boolean closed;
    private boolean collectPending;
    private boolean dealPending;
    private long deferredAt;
    private JSONObject deferredState;
    private long flowStarted;
    private MovingTile held;
    private MovingTile moving;
    private long revealAt;

    private final String[] occupancy = new String[4];
    private boolean tilesStocked = true;
    private List<List<Tile>> finishedHands = Collections.emptyList();
    private final FrameLayout header;
    private final TextView potLabel;
    private final LinearLayout handHeader;
    private final ArrayList<RemotePlacement> remotePlacements = new ArrayList<>();
    private final Round round = new Round();

    private final Remote remote;
    private final LinearLayout root;
    private final FrameLayout table;
    private final Board board;
    private final class MotionLayer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final DominoHandSprite hand = new DominoHandSprite(this);

        MotionLayer(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            boolean heldMoving = DominoPreview.this.held != null
                    && DominoPreview.this.updateHeld(DominoPreview.this.held, now);
            drawRemoteGestures(canvas, AnimationUtils.currentAnimationTimeMillis());
            // Draw order sets stacking: own moving tile, then remote placements, the remote
            // request tile, the pickup, and the held tile last, so the tile under the finger is on
            // top.
            drawMoving(canvas, DominoPreview.this.moving, now);
            for (RemotePlacement placement : DominoPreview.this.remotePlacements) {
                drawMoving(canvas, placement.tile, now);
            }
            if (DominoPreview.this.remoteRequestTile != null && DominoPreview.this.remoteRequestTile.lifted) {
                drawMoving(canvas, DominoPreview.this.remoteRequestTile, now);
            }
            if (DominoPreview.this.pickup != null) {
                drawMoving(canvas, DominoPreview.this.pickup, now);
            }
            drawMoving(canvas, DominoPreview.this.held, now);
            drawKnocks(canvas, now);
            // The deal or collect flow waits until no placement is in flight, and a pending
            // collection also waits until collectionReady() allows it, so tiles are not swept away
            // mid-move.
            if (!DominoPreview.this.placementInFlight()
                    && (!DominoPreview.this.collectPending || DominoPreview.this.collectionReady())) {
                drawTileFlow(canvas, now);
            }
            drawPassTransfers(canvas, now);
            drawStakeFlight(canvas, now);
            drawPotFlight(canvas, now);
            // Keep requesting frames only while the held tile is still moving or a pickup grip is
            // under 95 ms old. Every other animation below schedules its own next frame, so
            // returning here does not stall them.
            if (!heldMoving && (DominoPreview.this.pickup == null || now - DominoPreview.this.pickup.gripAt >= 95L)) {
                return;
            }
            postInvalidateOnAnimation();
        }

        // Centre of the pot label, in this layer's coordinates.
        private PointF potAnchor() {
            return new PointF(DominoPreview.this.header.getX() + DominoPreview.this.handHeader.getX()
                    + DominoPreview.this.potLabel.getX() + DominoPreview.this.potLabel.getWidth() * 0.5F
                    - DominoPreview.this.table.getX(), DominoPreview.this.board.felt.top + DominoPreview.this.dp(24.0F));
        }

        private void drawStakeFlight(Canvas canvas, long now) {
            StakeFlight flight = DominoPreview.this.stakeFlight;
            if (flight != null && !DominoPreview.this.board.felt.isEmpty()) {
                if (ValueAnimator.areAnimatorsEnabled() && now < flight.end()) {
                    PointF pot = potAnchor();
                    RectF playSpace = DominoPreview.this.board.playSpace();
                    int[] seats = DominoPreview.this.visualSeats();
                    int order = 0;
                    for (int seat : seats) {
                        // participants is a bitmask indexed by art seat. order counts only
                        // participating seats in on-screen order, so the stagger follows the
                        // visual seat order rather than the seat index.
                        if ((flight.participants & 1 << DominoPreview.this.artSeat(seat)) != 0) {
                            int nextOrder = order + 1;
                            long elapsed = now - flight.departure(order);
                            // The 920 ms window is the 730 ms travel plus the 190 ms stay,
                            // matching end().
                            if (elapsed >= 0L && elapsed <= 920L) {
                                PointF anchor = DominoPreview.this.board.balanceAnchor(seat);
                                float progress = Math.min(1.0F, elapsed / 730.0F);
                                drawTransferAmount(canvas, PassTransfer.path(anchor.x, playSpace.centerX(), pot.x, progress),
                                        PassTransfer.path(passBadgeY(anchor, playSpace.centerY(), 0), playSpace.centerY(), pot.y, progress),
                                        (progress < 0.5F ? "\u2212" : "+")
                                        + DominoPreview.flightAmount(flight.stake, false), PassTransfer.green(progress));
                            }
                            order = nextOrder;
                        }
                    }
                    int arrived = flight.arrived(now);
                    // drawnArrivals starts at -1, so the first frame always schedules a pot label
                    // update, even with zero arrivals. After that, the update runs once per newly
                    // arrived stake.
                    if (arrived != flight.drawnArrivals) {
                        flight.drawnArrivals = arrived;
                        // The label update is posted rather than run inside onDraw. It is skipped
                        // if the preview was closed before the post ran.
                        post(() -> {
                            if (!DominoPreview.this.closed) {
                                DominoPreview.this.updatePotLabel();
                            }
                        });
                    }
                    postInvalidateOnAnimation();
                    return;
                }
                // When the flight ends or animations are off, it is dropped and the pot label is
                // refreshed once to its final value.
                DominoPreview.this.stakeFlight = null;
                post(() -> {
                    if (!DominoPreview.this.closed) {
                        DominoPreview.this.updatePotLabel();
                    }
                });
            }
        }

        private void drawPotFlight(Canvas canvas, long now) {
            PotFlight flight = DominoPreview.this.potFlight;
            if (flight != null && !DominoPreview.this.board.felt.isEmpty()) {
                if (ValueAnimator.areAnimatorsEnabled() && now < flight.end()) {
                    // Before the flight starts, nothing is drawn. The frame is scheduled for
                    // exactly the start time instead of every vsync.
                    if (now < flight.starts) {
                        postInvalidateDelayed(flight.starts - now);
                        return;
                    }
                    RectF playSpace = DominoPreview.this.board.playSpace();
                    PointF pot = potAnchor();
                    float potX = pot.x;
                    float potY = pot.y;
                    // The pot total is shown at the pot until the first award departs.
                    if (now < flight.departure(0)) {
                        drawTransferAmount(canvas, potX, potY,
                                "Bote \u00b7 " + DominoPreview.flightAmount(flight.pot, false), 1.0F);
                    }
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < flight.awards.size(); i++) {
                        PotAward award = flight.awards.get(i);
                        long departure = flight.departure(i);
                        long arrival = flight.arrival(i);
                        if (now >= departure && now < 640L + arrival) {
                            int relativeSeat = DominoPreview.this.relativeSeat(award.seat);
                            // An award flies to a seat only if that seat is still held by the same
                            // occupant. Otherwise it parks in a row under the play space.
                            boolean seated = relativeSeat >= 0
                                    && award.occupant.equals(DominoPreview.this.occupancy[relativeSeat]);
                            PointF target;
                            if (seated) {
                                target = DominoPreview.this.board.balanceAnchor(relativeSeat);
                            } else {
                                // Parked awards are centred on the play space, 25 dp apart. With 3
                                // awards the offsets are -25, 0 and +25 dp.
                                target = new PointF(playSpace.centerX()
                                        + DominoPreview.this.dp(25.0F) * (i - (flight.awards.size() - 1) * 0.5F),
                                        playSpace.centerY() + DominoPreview.this.dp(24.0F));
                            }
                            String label;
                            // A negative grossAmount is shown as the whole pot ("Bote" / "el
                            // bote") instead of a number.
                            if (award.grossAmount < 0L) {
                                label = "Bote";
                            } else {
                                label = "+" + DominoPreview.flightAmount(award.grossAmount, false);
                            }
                            if (!seated) {
                                label = label + " \u00b7 " + award.name;
                            } else if (award.refund) {
                                label = label + " \u00b7 devoluci\u00f3n";
                            }
                            float progress = Math.min(1.0F, (now - departure) / 1100.0F);
                            // This is a smoothstep ease: 0.25 maps to about 0.16, 0.5 to 0.5, and
                            // 0.75 to about 0.84. The arc below peaks at the midpoint.
                            float eased = progress * progress * (3.0F - progress * 2.0F);
                            float arc = (float) Math.sin(eased * 3.141592653589793);
                            float x = DominoPreview.mix(potX, target.x, eased);
                            float y = DominoPreview.mix(potY, target.y, eased);
                            // Targets within 80 dp vertically of the pot bow downward by 65 dp.
                            // Other targets bow sideways toward the centre, by at most 24 dp or 6%
                            // of the play width.
                            if (Math.abs(target.y - potY) < DominoPreview.this.dp(80.0F)) {
                                y += DominoPreview.this.dp(65.0F) * arc;
                            } else {
                                x += Math.min(DominoPreview.this.dp(24.0F), playSpace.width() * 0.06F) * arc
                                        * (target.x > playSpace.centerX() ? -1.0F : 1.0F);
                            }
                            // Once arrived, a seated award snaps to the first badge row used by
                            // pass transfers.
                            if (now >= arrival && seated) {
                                y = passBadgeY(target, playSpace.centerY(), 0);
                            }
                            drawTransferAmount(canvas, x, y, label, 1.0F);
                            // shown makes each award's arrival announced and credited exactly
                            // once, even though the badge keeps drawing for 640 ms after arrival.
                            if (now >= arrival && !award.shown) {
                                award.shown = true;
                                if (builder.length() > 0) {
                                    builder.append(". ");
                                }
                                builder.append(award.name);
                                builder.append(award.refund ? " recibi\u00f3 una devoluci\u00f3n de " : " recibi\u00f3 ");
                                builder.append(award.grossAmount < 0L ? "el bote"
                                        : DominoPreview.flightAmount(award.grossAmount, false));
                                builder.append(" del bote");
                            }
                        }
                    }
                    // One posted update covers all awards that arrived this frame. It refreshes
                    // the pot and own seat labels and announces the joined sentence.
                    if (builder.length() > 0) {
                        DominoPreview.this.board.invalidate();
                        post(() -> {
                            if (DominoPreview.this.closed) {
                                return;
                            }
                            DominoPreview.this.updatePotLabel();
                            DominoPreview.this.updateOwnSeatLabel(DominoPreview.this.winningSeat(0));
                            DominoPreview.this.root.announceForAccessibility(builder);
                        });
                    }
                    postInvalidateOnAnimation();
                    return;
                }
                // After the last award, the flight is cleared and the board and labels are redrawn
                // to their settled values.
                DominoPreview.this.potFlight = null;
                DominoPreview.this.board.invalidate();
                post(() -> {
                    if (!DominoPreview.this.closed) {
                        DominoPreview.this.updatePotLabel();
                        DominoPreview.this.updateOwnSeatLabel(DominoPreview.this.winningSeat(0));
                    }
                });
            }
        }

        private void drawPassTransfers(Canvas canvas, long now) {
            if (!DominoPreview.this.passTransfers.isEmpty() && !DominoPreview.this.board.felt.isEmpty()) {
                boolean animated = ValueAnimator.areAnimatorsEnabled();
                int[] badges = new int[4];
                PointF[] anchors = new PointF[4];
                float centerX = DominoPreview.this.board.felt.centerX();
                float centerY = DominoPreview.this.board.playSpace().centerY();
                boolean credited = false;
                long nextFrame = 3015L;
                boolean travelling = false;
                // The loop walks backwards so remove(i) does not skip the next transfer.
                for (int i = DominoPreview.this.passTransfers.size() - 1; i >= 0; i--) {
                    PassTransfer transfer = DominoPreview.this.passTransfers.get(i);
                    long elapsed = now - transfer.began;
                    // A transfer lands at 1785 ms, which is 360 ms showing the debit at the source
                    // plus 1425 ms of travel. With animations off, it lands at once.
                    boolean landed = !animated || elapsed >= 1785L;
                    if (landed && !transfer.arrived) {
                        transfer.arrived = true;
                        // credited is raised only on the frame a transfer first lands with a
                        // positive credit, so the seat label is refreshed once per landing.
                        credited |= transfer.credit > 0L;
                    }
                    if (transfer.expired(now)) {
                        DominoPreview.this.passTransfers.remove(i);
                    } else {
                        // Anchors are cached per frame by seat, so each seat's balanceAnchor is
                        // computed at most once.
                        PointF from = anchors[transfer.from];
                        if (from == null) {
                            from = anchors[transfer.from] = DominoPreview.this.board.balanceAnchor(transfer.from);
                        }
                        PointF to = anchors[transfer.to];
                        if (to == null) {
                            to = anchors[transfer.to] = DominoPreview.this.board.balanceAnchor(transfer.to);
                        }
                        String debit = "\u2212" + DominoPreview.flightAmount(transfer.debit, false);
                        String credit = "+" + DominoPreview.flightAmount(transfer.debit, false);
                        // A transfer whose start is still in the future draws nothing and only
                        // shortens the wait until it begins.
                        if (elapsed < 0L) {
                            nextFrame = Math.min(nextFrame, -elapsed);
                        } else {
                            // With animations off, the debit badge at the source and the credit
                            // badge at the destination are both drawn until the transfer expires.
                            if (!animated || elapsed < 360L) {
                                // badges[] counts badges already drawn at each seat, so several
                                // transfers to the same seat stack instead of overlapping.
                                float badgeY = passBadgeY(from, centerY, badges[transfer.from]++);
                                drawTransferAmount(canvas, from.x, badgeY, debit, 0.0F);
                            }
                            if (animated && elapsed >= 360L && !landed) {
                                float progress = (elapsed - 360L) / 1425.0F;
                                drawTransferAmount(canvas, PassTransfer.path(from.x, centerX, to.x, progress),
                                        PassTransfer.path(from.y, centerY, to.y, progress), progress < 0.5F ? debit : credit,
                                        PassTransfer.green(progress));
                                travelling = true;
                            } else if (landed) {
                                float badgeY = passBadgeY(to, centerY, badges[transfer.to]++);
                                drawTransferAmount(canvas, to.x, badgeY, credit, 1.0F);
                            } else {
                                nextFrame = Math.min(nextFrame, 360L - elapsed);
                            }
                            // nextFrame is the time to the next phase change, capped at 3015 ms
                            // from this transfer's start.
                            nextFrame = Math.min(nextFrame, 3015L - elapsed);
                        }
                    }
                }
                if (credited) {
                    DominoPreview.this.board.invalidate();
                    post(() -> {
                        if (!DominoPreview.this.closed) {
                            DominoPreview.this.updateOwnSeatLabel(DominoPreview.this.winningSeat(0));
                        }
                    });
                }
                // Travelling badges need every frame. Otherwise the view sleeps until the nearest
                // phase change, but never for less than 1 ms.
                if (travelling) {
                    postInvalidateOnAnimation();
                    return;
                }
                if (!DominoPreview.this.passTransfers.isEmpty()) {
                    postInvalidateDelayed(Math.max(1L, nextFrame));
                }
            }
        }

        // Stacks badges away from the table centre, one row per badge already shown at the seat.
        private float passBadgeY(PointF anchor, float centerY, int row) {
            // Row 0 sits 35 dp from the anchor and row 1 sits 79 dp. Rows grow downward for seats
            // above the centre line and upward for seats below it.
            return anchor.y + (anchor.y <= centerY ? 1.0F : -1.0F)
                    * (DominoPreview.this.dp(35.0F) + row * DominoPreview.this.dp(44.0F));
        }

        private void drawTransferAmount(Canvas canvas, float x, float y, String text, float green) {
            float textSize = DominoPreview.this.dp(21.0F);
            float radius = DominoPreview.this.dp(18.0F);
            float halfHeight = DominoPreview.this.dp(20.0F);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            // Text shrinks proportionally to fit the felt width minus 44 dp. The width is floored
            // at 1 so a tiny felt cannot divide by zero.
            float maxWidth = Math.max(1.0F, DominoPreview.this.board.felt.width() - DominoPreview.this.dp(44.0F));
            float measured = paint.measureText(text);
            if (measured > maxWidth) {
                paint.setTextSize(textSize * maxWidth / measured);
            }
            float halfWidth = paint.measureText(text) / 2.0F + DominoPreview.this.dp(16.0F);
            // The pill is clamped inside the felt with a 4 dp margin, so badges near the edges
            // stay fully visible.
            float centerX = Math.max(DominoPreview.this.board.felt.left + halfWidth + DominoPreview.this.dp(4.0F),
                    Math.min(DominoPreview.this.board.felt.right - halfWidth - DominoPreview.this.dp(4.0F), x));
            float centerY = Math.max(DominoPreview.this.board.felt.top + halfHeight + DominoPreview.this.dp(4.0F),
                    Math.min(DominoPreview.this.board.felt.bottom - halfHeight - DominoPreview.this.dp(4.0F), y));
            paint.setColor(-1324739312);
            float left = centerX - halfWidth;
            float top = centerY - halfHeight;
            float shadowTop = top + DominoPreview.this.dp(3.0F);
            float right = centerX + halfWidth;
            float bottom = halfHeight + centerY;
            // The shadow is the same pill shifted 3 dp down and drawn first.
            canvas.drawRoundRect(left, shadowTop, right, bottom + DominoPreview.this.dp(3.0F), radius, radius, paint);
            // green blends each colour pair from its first colour at 0 to its second at 1.
            paint.setColor(passColor(-10215125, -15444424, green));
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DominoPreview.this.dp(2.0F));
            paint.setColor(passColor(-30328, -6228821, green));
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(passColor(-3859, -2031642, green));
            canvas.drawText(text, centerX, centerY - (paint.ascent() + paint.descent()) / 2.0F, paint);
        }

        private int passColor(int from, int to, float progress) {
            // Color.rgb gives an opaque colour, so any alpha in from or to is dropped.
            return Color.rgb(Math.round(DominoPreview.mix(Color.red(from), Color.red(to), progress)),
                    Math.round(DominoPreview.mix(Color.green(from), Color.green(to), progress)),
                    Math.round(DominoPreview.mix(Color.blue(from), Color.blue(to), progress)));
        }

        private void drawTileFlow(Canvas canvas, long now) {
            if (!DominoPreview.this.closed && !DominoPreview.this.board.felt.isEmpty()) {
                // The plan is built lazily on the first frame after a collect or deal is
                // requested. A pending collection is handled before a pending deal.
                if (DominoPreview.this.tileFlow == null
                        && (DominoPreview.this.collectPending || DominoPreview.this.dealPending)) {
                    boolean collecting = DominoPreview.this.collectPending;
                    Board board = DominoPreview.this.board;
                    DominoPreview.this.tileFlow = collecting ? board.collectTiles(now) : board.dealTiles();
                    // The board may not be able to build a plan yet. In that case nothing changes
                    // and the next frame retries.
                    if (DominoPreview.this.tileFlow == null) {
                        postInvalidateOnAnimation();
                        return;
                    }
                    DominoPreview.this.collectPending = false;
                    // A deal queued behind a collection stays pending, so it starts once the
                    // collection has finished.
                    if (!collecting) {
                        DominoPreview.this.dealPending = false;
                    }
                    DominoPreview.this.tilesStocked = collecting;
                    DominoPreview.this.flowStarted = now;
                }
                DominoTileFlow.Plan plan = DominoPreview.this.tileFlow;
                if (plan != null) {
                    long elapsed = now - DominoPreview.this.flowStarted;
                    long displayDurationMs = plan.displayDurationMs(DominoPreview.this.remote != null,
                            DominoPreview.this.tilesStocked, ValueAnimator.areAnimatorsEnabled());
                    // Elapsed time is scaled so the plan plays over displayDurationMs. For
                    // example, a 1200 ms plan shown over 600 ms samples 600 ms at 300 ms elapsed.
                    // A display duration of 0 jumps straight to the end.
                    DominoTileFlow.Frame frame = plan.sample(displayDurationMs > 0L
                            ? Math.round(elapsed * ((double) plan.durationMs() / displayDurationMs))
                            : plan.durationMs());
                    // Resting tiles first, then the hands, then the tiles they carry on top.
                    for (DominoTileFlow.Pose pose : frame.tiles) {
                        if (!pose.moving) {
                            drawFlowTile(canvas, pose);
                        }
                    }
                    for (DominoTileFlow.Hand flowHand : frame.hands) {
                        DominoTileFlow.Pose pose = frame.tiles[flowHand.tileId];
                        PointF seat = DominoPreview.this.board.seats[flowHand.seat];
                        // The hand offset is the smaller of 23 dp and 8% of the shorter side. Its
                        // sign depends on the hand's side and whether the shown seat is 0 or 1.
                        float offset = Math.min(DominoPreview.this.dp(23.0F), Math.min(getWidth(), getHeight()) * 0.08F);
                        int shownSeat = DominoPreview.this.shownSeat(flowHand.seat);
                        if (flowHand.leftHand == shownSeat < 2) {
                            offset = -offset;
                        }
                        float wristX;
                        // Wrists sit 10 dp off screen on the edge of the shown seat: bottom for 0,
                        // left for 1, top for 2, right for 3.
                        if (shownSeat == 1) {
                            wristX = -DominoPreview.this.dp(10.0F);
                        } else if (shownSeat == 3) {
                            wristX = getWidth() + DominoPreview.this.dp(10.0F);
                        } else {
                            wristX = seat.x + offset;
                        }
                        float wristY;
                        if (shownSeat == 0) {
                            wristY = getHeight() + DominoPreview.this.dp(10.0F);
                        } else if (shownSeat != 2) {
                            wristY = seat.y + offset;
                        } else {
                            wristY = -DominoPreview.this.dp(10.0F);
                        }
                        hand.drawGrip(canvas, wristX, wristY, flowHand.x, flowHand.y, pose.width, pose.height, pose.angle,
                                flowHand.alpha, DominoPreview.this.artSeat(flowHand.seat), flowHand.leftHand, flowHand.grip, 0.0F);
                    }
                    for (DominoTileFlow.Pose pose : frame.tiles) {
                        if (pose.moving) {
                            drawFlowTile(canvas, pose);
                        }
                    }
                    if (elapsed < displayDurationMs) {
                        postInvalidateOnAnimation();
                        return;
                    }
                    post(() -> {
                        // The completion only applies if this plan is still current and the
                        // preview is open, so a newer flow is never cleared by an older post.
                        if (DominoPreview.this.tileFlow == plan && !DominoPreview.this.closed) {
                            // Tile poses are kept only after a collection, when the tiles rest
                            // stacked on the table.
                            DominoPreview.this.washedTiles = DominoPreview.this.tilesStocked ? frame.tiles : null;
                            DominoPreview.this.tileFlow = null;
                            DominoPreview.this.finishedHands = Collections.emptyList();
                            DominoPreview.this.revealAt = 0L;
                            JSONObject deferredState = DominoPreview.this.deferredState;
                            DominoPreview.this.deferredState = null;
                            if (deferredState != null) {
                                long serverNow = deferredState.optLong("serverNow");
                                if (serverNow > 0L) {
                                    // Advance the server clock by the time the state waited for the flow.
                                    try {
                                        // The state is copied before its serverNow is advanced, so
                                        // the stored object is not changed. If the copy fails, the
                                        // state is applied unadjusted.
                                        deferredState = new JSONObject(deferredState.toString())
                                                .put("serverNow",
                                                serverNow + SystemClock.elapsedRealtime() - DominoPreview.this.deferredAt);
                                    } catch (JSONException ignored) {
                                    }
                                }
                                DominoPreview.this.applyRemoteState(deferredState);
                            }
                            DominoPreview.this.refresh();
                        }
                    });
                }
            }
        }
    }


    private DominoTileFlow.Plan tileFlow;
    private DominoTileFlow.Pose[] washedTiles;
    private MovingTile pickup;
    private MovingTile remoteRequestTile;

    private static final class StakeFlight {
        private static final long TRAVEL_MS = 730L;
        private static final long STAGGER_MS = 125L;
        private static final long STAY_MS = 190L;

        /**
         * -1 means no arrival count has been drawn yet.
         */
        int drawnArrivals = -1;
        final int participants;
        final long stake;
        final long starts;

        StakeFlight(int participants, long stake, long starts) {
            this.participants = participants;
            this.stake = stake;
            this.starts = starts;
        }

        long departure(int order) {
            return starts + order * STAGGER_MS;
        }

        long end() {
            // With 3 participants, the flight ends 2×125 + 730 + 190 = 1170 ms after starts.
            return departure(Integer.bitCount(participants) - 1) + TRAVEL_MS + STAY_MS;
        }

        int arrived(long now) {
            // The first stake arrives 730 ms after starts and each later one 125 ms after the
            // previous one. The count is capped at the number of participants.
            if (now < starts + TRAVEL_MS) return 0;
            return Math.min(Integer.bitCount(participants),
                    (int) ((now - starts - TRAVEL_MS) / STAGGER_MS) + 1);
        }
    }

    private static final class RemotePlacement {
        final Tile link;
        final MovingTile tile;
        final ValueAnimator motion;

        RemotePlacement(Tile link, MovingTile tile, ValueAnimator motion) {
            this.link = link;
            this.tile = tile;
            this.motion = motion;
        }
    }

    private static final class PotAward {
        final int seat;
        final String occupant;
        final String name;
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

    private StakeFlight stakeFlight;
    private PotFlight potFlight;
    private final ArrayList<PassTransfer> passTransfers = new ArrayList<>();
}
