package com.pelrera.app;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DominoPreview {
    private ValueAnimator flight;
    private MovingTile moving;
    private long revealAt;
    private final String[] occupancy = new String[4];
    private final TableLocationBadge proximityPin = new TableLocationBadge();
    private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
    private final int[] publicHandCounts = new int[4];
    private final boolean[] withdrawnSeats = new boolean[4];
    private final long[] publicStacks = { -1L, -1L, -1L, -1L };
    private final Map<String, Boolean> microphones = new HashMap<>();
    private int remoteSeat = -1;
    private DominoLongana.Arm[] longanaArms = new DominoLongana.Arm[4];
    private List<List<Tile>> finishedHands = Collections.emptyList();
    private final Round round = new Round();
    private final Remote remote;

    static final class Tile {
        boolean rackFlipped;
        final int first;
        final int second;

        Tile(int first, int second) {
            this.first = first;
            this.second = second;
        }

        boolean isDouble() {
            return first == second;
        }

        boolean has(int v) {
            return first == v || second == v;
        }

        int other(int v) {
            return first == v ? second : first;
        }

        int pips() {
            return first + second;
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

        SeatLabel(RectF bounds, String headline, String amount, String time, float nameY, float amountY, float timeY,
                float textSize, float amountSize) {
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

    private final class Board extends View {
        private final Paint paint = new Paint(1);
        private final DominoBoardLayout boardLayout = new DominoBoardLayout(getResources().getDisplayMetrics().density,
                dark);
        private final Landing[] ghosts = new Landing[5];
        private final RectF felt = boardLayout.felt;

        Board(Context context) {
            super(context);
        }

        /** Number of tiles shown in a seat's rack, minus one tile still in flight locally. */
        private int visibleCount(int s) {
            if (!visibleSeat(s)) return 0;
            if (revealAt > 0L && !finishedHands.isEmpty()) return finishedHands.get(s).size();
            // With a remote game, other seats, or every seat while no remote seat is assigned,
            // show the public counts; only the local seat reads its own hand.
            int n = remote != null && (s != 0 || remoteSeat < 0)
                    ? publicHandCounts[s] : round.hands.get(s).size();
            // Only an offline tile in flight leaves the rack early, and the count is floored at
            // zero.
            if (remote == null && moving != null && flight != null && moving.player == s)
                return Math.max(0, n - 1);
            return n;
        }

        private SeatLabel seatLabel(int seat, float x, int s) {
            float scale = rackScale();
            int rs = shownSeat(seat);
            // The top seat's label sits near the felt top. Other seats go above their first rack
            // tile, at least 14dp clear.
            float y = rs == 2
                    ? felt.top + dp(20) * scale
                    : seatTile(0, seat, 0, s, -1).y
                            - Math.max(dp(14), dp(16) * scale);
            String name = seatName(seat);
            String stack = seatAmount(seat);
            String time = seatTime(seat);
            // Only the top seat puts the stack inline after a middle dot; the other seats give it
            // its own line.
            boolean stackSeparate = rs != 2 && !stack.isEmpty();
            String meta = stack.isEmpty() || stackSeparate ? "" : " \u00B7 " + stack;
            float nameSize = dp(11) * Math.max(.86f, scale);
            boolean micSlot = rs == 2
                    && microphones.containsKey(occupancy[seat])
                    && !withdrawnSeats[seat];
            // On the top seat, 44dp is reserved on the right for the microphone control.
            float right = felt.right - (micSlot ? dp(44) : 0);
            boolean eyes = showEyes(seat);
            float proximity = !eyes && locationState(seat) != null
                    ? dp(15) * scale : 0;
            float nearby = eyes ? dp(18) * scale : 0;
            // The floor of 1 keeps the width positive for the scale-down division and breakText
            // below.
            float maxText = Math.max(1, (rs == 2
                    ? right - felt.left - dp(24)
                    : Math.min(dp(152), felt.width() * .42f) - dp(12))
                    - proximity - nearby);
            paint.setTextSize(nameSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The name is shrunk first so the inline stack text alone fits. The name is then
            // truncated to the remaining width.
            if (paint.measureText(meta) > maxText) {
                nameSize *= maxText / paint.measureText(meta);
                paint.setTextSize(nameSize);
            }
            if (paint.measureText(name + meta) > maxText) {
                int n = paint.breakText(name, true,
                        Math.max(0, maxText - paint.measureText("\u2026" + meta)),
                        null);
                // Never cut a surrogate pair in half.
                if (n > 0 && Character.isHighSurrogate(name.charAt(n - 1))) n--;
                // If nothing of the name fits, it becomes empty rather than a lone ellipsis.
                name = n == 0 ? "" : name.substring(0, n) + "\u2026";
            }
            // An emptied name with an inline stack falls back to showing the stack alone.
            String textLabel = name.isEmpty() && !stackSeparate ? stack : name + meta;
            float stackWidth = stackSeparate ? paint.measureText(stack) : 0;
            float stackSize = stackWidth > maxText
                    ? nameSize * maxText / stackWidth : nameSize;
            float contentWidth = Math.max(paint.measureText(time),
                    Math.max(paint.measureText(textLabel),
                            Math.min(maxText, stackWidth)));
            float width = contentWidth / 2 + dp(5) * scale
                    + (proximity + nearby) / 2;
            float lineHeight = dp(2) + nameSize;
            float timeY = time.isEmpty() ? y : y - lineHeight;
            float nameY = stackSeparate ? timeY - lineHeight : timeY;
            float halfHeight = lineHeight * .6f;
            float cy = nameY - halfHeight;
            float by = y + halfHeight;
            float maxC = right, minC = felt.left;
            // The centre is clamped so the box stays 2dp inside the felt and mic slot. When the
            // box is wider than the space, the left bound wins.
            float cx = Math.max(minC + width + dp(2),
                    Math.min(x, maxC - width - dp(2)));
            // The lines stack upward from y: time on y, the separate stack one line above, the
            // name above that. With no time and no separate stack, all three coincide at y.
            return new SeatLabel(new RectF(cx - width, cy, cx + width, by),
                    textLabel, stackSeparate ? stack : "", time, nameY,
                    timeY, y, nameSize, stackSize);
        }

        private void drawSeatLabel(Canvas canvas, int s, SeatLabel seatLabel, float scale) {
            boolean active = !round.finished && s == round.turn;
            boolean winning = winningSeat(s);
            RectF bounds = seatLabel.bounds;
            float x = bounds.centerX();
            // A stack of -1 means none is known, so the label gets no backing unless the seat is
            // active or winning.
            boolean backing = active || winning || publicStacks[s] >= 0;
            if (backing) {
                paint.setColor(winning ? 0xFF3A2B16
                        : active ? 0xFF367655 : 0xCC12392B);
                canvas.drawRoundRect(bounds, dp(8), dp(8), paint);
                if (winning) {
                    paint.setColor(0xFFF3C36E);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1, dp(1) * scale));
                    canvas.drawRoundRect(bounds, dp(8), dp(8), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            int color = active || winning ? 0xFFF3C36E : 0xFFF4FFF7;
            String label = seatLabel.headline;
            boolean central = showEyes(s);
            TableLocationAdvisory.State badge = central
                    ? null : locationState(s);
            // The label moves right to clear the location pin on the left. For the central seat it
            // moves left instead, to clear the nearby badge drawn at the right edge.
            float badgeDx = badge == null ? 0 : dp(7.5f) * scale;
            if (central) {
                nearbyLink.drawBadge(canvas, bounds.right
                        - dp(10) * scale, seatLabel.nameY,
                        dp(1) * scale * .66f);
                badgeDx -= dp(9) * scale;
            }
            proximityPin.draw(canvas,
                    bounds.left + dp(8) * scale, seatLabel.nameY,
                    dp(6) * scale, badge);
            drawCentered(canvas, label,
                    x + badgeDx, seatLabel.nameY, seatLabel.textSize, color, true);
            if (!seatLabel.amount.isEmpty()) drawCentered(canvas,
                    seatLabel.amount, x, seatLabel.amountY,
                    seatLabel.amountSize, color, true);
            if (!seatLabel.time.isEmpty()) drawCentered(canvas,
                    seatLabel.time, x, seatLabel.timeY, seatLabel.textSize,
                    active ? 0xFFF3C36E : 0xFFF4FFF7, true);
            if (winning) {
                float w = paint.measureText("WINNER") / 2 + dp(5) * scale;
                float bx = Math.max(felt.left + w + dp(2), Math.min(x, felt.right - w - dp(2)));
                float top = bounds.top - dp(9) * scale;
                // The winner tag is kept at least 6dp below the felt top.
                top = Math.max(felt.top + dp(6) * scale, top);
                paint.setColor(0xFFF3C36E);
                canvas.drawRoundRect(bx - w, top - dp(6) * scale,
                        bx + w, top + dp(6) * scale, dp(6), dp(6), paint);
                drawCentered(canvas, "WINNER", bx, top, seatLabel.textSize,
                        0xFF35200B, true);
            }
        }

        private DominoChainMotion.Layout layout(Tile incoming) {
            if (round.longana) return DominoChainMotion.armLayout(
                    longanaLayout(null, -1, false));
            RectF zone = playSpace();
            Tile active = round.opening != null ? round.opening : incoming;
            // A play space under 30dp by 28dp, or no tile to place, yields no layout.
            if (active == null || zone.width() < dp(30) || zone.height() < dp(28))
                return null;
            // Before an opening exists, the incoming tile is itself the active tile and joins no
            // end.
            int incomingOpenEnds = incoming == null || round.opening == null
                    ? 0 : round.ends(incoming);
            // Tiles are keyed as the matched end pip times ten plus the other pip, so a 3-5
            // joining an open 3 gives 35. Bit 0 of ends() means the low end can take the tile and
            // bit 1 the high end; -1 marks an end it cannot join.
            int incomingLowKey = (incomingOpenEnds & 1) == 0 ? -1
                    : round.lowEnd * 10 + incoming.other(round.lowEnd);
            int incomingHighKey = (incomingOpenEnds & 2) == 0 ? -1
                    : round.highEnd * 10 + incoming.other(round.highEnd);
            return DominoChainMotion.layout(key(active), keysInOrder(round.head),
                    keysInOrder(round.tail), incomingLowKey, incomingHighKey,
                    zone.left, zone.top, zone.right, zone.bottom,
                    boardLayout.tileUnit());
        }

        private DominoChainMotion.Layout plannedLayout(Tile t, int end) {
            if (round.longana) return DominoChainMotion.armLayout(
                    longanaLayout(t, end, true));
            RectF sp = playSpace();
            if (sp.width() < dp(30) || sp.height() < dp(28)) return null;
            int opening = round.opening == null ? -1 : key(round.opening);
            int endValue = end == 0 ? round.lowEnd : round.highEnd;
            // Before the opening, the tile keeps its own key; afterwards it is oriented by the pip
            // of the chosen end.
            int incoming = opening < 0 ? key(t) : endValue * 10 + t.other(endValue);
            return DominoChainMotion.afterPlacement(opening,
                    keysInOrder(round.head), keysInOrder(round.tail), incoming, end,
                    sp.left, sp.top, sp.right, sp.bottom, boardLayout.tileUnit());
        }

        Landing plannedLanding(Tile t, int end) {
            return landingIn(plannedLayout(t, end), t);
        }

        private DominoLongana.Layout longanaLayout(Tile incoming,
                int arm, boolean continuation) {
            RectF sp = playSpace();
            int opening = round.opening == null ? -1 : key(round.opening);
            // Arm 4 is the spinner itself; other arms take the tile by their open end.
            int incomingKey = incoming == null ? -1 : arm == 4 ? key(incoming)
                    : arm >= 0 && arm < longanaArms.length && longanaArms[arm] != null
                            && incoming.has(longanaArms[arm].end)
                    ? longanaArms[arm].end * 10
                            + incoming.other(longanaArms[arm].end) : -1;
            return DominoLongana.layout(opening, longanaArms, seat -> shownSeat(relativeSeat(seat)),
                    incomingKey, arm, sp.left, sp.top, sp.right, sp.bottom,
                    boardLayout.tileUnit(), continuation);
        }

        /**
         * Marks the reachable longana arms; the arm of the seat on turn gets a
         * larger, brighter ring.
         */
        private void drawOpenArms(Canvas canvas) {
            if (round.opening == null || round.finished) return;
            paint.setStrokeWidth(dp(1));
            paint.setStyle(Paint.Style.STROKE);
            for (int a = 0; a < longanaArms.length; a++) {
                DominoLongana.Arm arm = longanaArms[a];
                boolean turn = relativeSeat(a) == round.turn;
                // Inactive arms are skipped. A closed arm is still marked when it belongs to the
                // seat on turn.
                if (arm == null || !arm.active || !arm.open && !turn) continue;
                DominoLongana.Layout layout = longanaLayout(
                        new Tile(arm.end, arm.end), a, false);
                if (layout == null || layout.candidate == null) continue;
                paint.setColor(turn ? 0xFFF3C36E : 0xFFCEE3BC);
                canvas.drawCircle(layout.candidate.x, layout.candidate.y,
                        dp(turn ? 6 : 4), paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        private Landing longanaCandidate(Tile t, int arm) {
            // ends() carries one bit per arm; an arm the tile cannot join has no landing.
            if ((round.ends(t) & (1 << arm)) == 0) return null;
            DominoLongana.Layout lay = longanaLayout(t, arm, false);
            return lay == null || lay.candidate == null ? null
                    : landingFrom(lay.candidate, t);
        }

        private Landing candidate(DominoChainMotion.Layout lay, Tile t, int end) {
            // A line chain has only head and tail, so any higher end yields no landing.
            if (end > 1 || lay == null || (round.ends(t) & (1 << end)) == 0)
                return null;
            DominoChainMotion.Pose pose = round.opening == null
                    ? lay.leftEnd : end == 0 ? lay.ghostHead : lay.ghostTail;
            return pose == null ? null : landingFrom(pose, t);
        }

        private Landing landingFrom(DominoChainMotion.Pose pose, Tile t) {
            return new Landing(pose.x, pose.y, pose.width, pose.height,
                    pose.angle + (pose.key / 10 == t.first ? 0 : 180));
        }

        int nearestOpenEnd(float x, float y) {
            DominoChainMotion.Layout lay = layout(null);
            if (lay == null) return 0;
            double a = Math.hypot(x - lay.tipX(0), y - lay.tipY(0));
            double b = Math.hypot(x - lay.tipX(1), y - lay.tipY(1));
            // Ties go to the head.
            return a <= b ? 0 : 1;
        }

        int nearestGhost(Tile t, float x, float y) {
            if (round.longana) {
                int best = -1;
                double distance = Double.POSITIVE_INFINITY;
                // Five slots cover the four arms plus the spinner as arm 4. Strict < lets the
                // lowest arm win ties, and -1 means no arm can take the tile.
                for (int arm = 0; arm < ghosts.length; arm++) {
                    Landing ghost = landing(t, arm);
                    double d = ghost == null ? Double.POSITIVE_INFINITY
                            : Math.hypot(x - ghost.x, y - ghost.y);
                    if (d < distance) {
                        distance = d;
                        best = arm;
                    }
                }
                return best;
            }
            Landing head = landing(t, 0), tail = landing(t, 1);
            // With only one legal end that end is returned, and -1 when neither end is legal.
            if (head == null) return tail != null ? 1 : -1;
            if (tail == null) return 0;
            return Math.hypot(x - head.x, y - head.y)
                    <= Math.hypot(x - tail.x, y - tail.y) ? 0 : 1;
        }

        /** Ghost under the finger, or the previous one while it is still valid. */
        int hoverGhost(Tile t, float x, float y, int previous) {
            int nearest = nearestGhost(t, x, y);
            Landing ghost = nearest < 0 ? null : landing(t, nearest);
            // Within 105dp the nearest ghost is taken. Farther out, the previous ghost is kept
            // while it still accepts the tile, so the highlight does not drop as the finger
            // wanders.
            if (ghost != null && Math.hypot(x - ghost.x, y - ghost.y) <= dp(105))
                return nearest;
            if (previous >= 0 && landing(t, previous) != null) return previous;
            return -1;
        }

        private void drawGhost(Canvas canvas, Tile t, Landing landing, boolean hot) {
            float reach = (float) Math.hypot(landing.width, landing.height) / 2 + dp(3);
            // Half the diagonal plus 3dp bounds the tile at any rotation, so the translucent layer
            // never clips it.
            int layer = canvas.saveLayerAlpha(landing.x - reach, landing.y - reach,
                    landing.x + reach, landing.y + reach, hot ? 176 : 108);
            drawTile(canvas, paint, landing.x, landing.y, landing.width, landing.height,
                    landing.angle, t, 0xFFB9EAB9, false);
            // The layer is restored before stroking so the outline is drawn at full opacity.
            canvas.restoreToCount(layer);
            int save = canvas.save();
            canvas.translate(landing.x, landing.y);
            canvas.rotate(landing.angle);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(hot ? dp(2) : Math.max(.8f, dp(1) * .74f));
            paint.setColor(hot ? 0xFFE0FCA9 : 0xBAC6F4B7);
            float radius = landing.width * .13f;
            canvas.drawRoundRect(-landing.width / 2, -landing.height / 2,
                    landing.width / 2, landing.height / 2, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(save);
        }

        /**
         * End for a tile dropped at (x, y): 0 head, 1 tail, 2 undecided between
         * both, -1 none; in longana the nearest arm.
         */
        int dropEnd(Tile t, float x, float y) {
            int ends = round.ends(t);
            RectF zone = playSpace();
            // The negative inset grows the drop zone by 14dp sideways and 10dp vertically.
            zone.inset(-dp(14), -dp(10));
            if (ends == 0 || !zone.contains(x, y)) return -1;
            if (round.longana) return nearestGhost(t, x, y);
            // The first tile of a line game always goes to the head.
            if (round.opening == null) return 0;
            int ghost = ghostAt(t, x, y);
            if (ghost != -1) return ghost;
            // A drop on the felt centre, within 12dp, cannot pick between ends, so it is undecided
            // only when both ends are legal.
            if (Math.hypot(x - felt.centerX(), y - felt.centerY()) <= dp(12))
                return ends == 3 ? 2 : ends == 1 ? 0 : 1;
            DominoChainMotion.Layout lay = layout(t);
            if (lay == null) return -1;
            double head = Math.hypot(x - lay.tipX(0), y - lay.tipY(0));
            double tail = Math.hypot(x - lay.tipX(1), y - lay.tipY(1));
            int nearer = head <= tail ? 0 : 1;
            // The drop is decisive only within 33dp of a tip and more than 12dp nearer one tip
            // than the other. If that end cannot take the tile, the drop is refused rather than
            // moved to the other end.
            if (Math.min(head, tail) <= dp(33) && Math.abs(head - tail) > dp(12)) {
                if ((1 << nearer & ends) == 0) return -1;
            } else {
                // Otherwise a tile with one legal end goes there. With both ends legal and the
                // tips within 18dp of each other, the result is 2 and the end is left undecided.
                if (ends != 3) return ends == 1 ? 0 : 1;
                if (Math.abs(head - tail) <= dp(18)) return 2;
            }
            return nearer;
        }
    }
}
