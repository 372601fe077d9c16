/*
 * Renders a shared Baccarat table as a custom Android view, built from a stream of scene
 * snapshots. accept() compares each snapshot with the one before it and decides which timed
 * animations start (deal, third-card draws, result reveal, pass notice), which sound cues play and
 * which chip flights travel between seats and the pot. It records those starts as elapsedRealtime
 * timestamps that onDraw later reads. onDraw hands surface, seat, chip and card-face painting to a
 * detached TableView helper and takes positions from BaccaratSharedLayout. It keeps scheduling
 * redraws while anything moves or a turn clock runs, and clear() and reconnecting() reset the
 * shared motion state.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

// Draws the shared Baccarat table with Banca/Punto semantics, reusing TableView
// for the playing surface, seats, shared pot badge and card faces.
final class BaccaratSharedView extends View {
    /**
     * Face drawn in place of a real card during the first half of every flip in drawFlip.
     */
    private static final BaccaratSharedScene.Card BACK =
            new BaccaratSharedScene.Card(0, "");

    /**
     * Never attached to the hierarchy; it only serves as a painter for the shared surface, seats,
     * badges and card faces, set up in the constructor as preview-only with reduced motion.
     */
    private final TableView cards;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Keys of chip flights already started. Insertion order is kept so flight() can evict the
     * oldest once more than 256 are stored, which stops the same snapshot change from launching a
     * second flight.
     */
    private final LinkedHashSet<String> effects = new LinkedHashSet<>();
    /**
     * Chip flights still in the air. drawFlights removes each one as it ends, and they are dropped
     * on a table or round change, on reconnect and when preview mode is set.
     */
    private final ArrayList<Flight> flights = new ArrayList<>();
    /**
     * Turns the scene's bank selection into a per-draw Frame, either replaying selection events
     * over time or showing them all at once, depending on how accept() feeds it.
     */
    private final BaccaratBankSelection.Playback bankPlayback = new BaccaratBankSelection.Playback();
    /**
     * Portrait variant per seat index, recomputed on every onDraw pass before seats are painted.
     */
    private final int[] portraits = new int[12];
    /**
     * Table position for each seat index, from placement.resolve in accept(); a negative value
     * means the seat is drawn in the roster strip instead of at the table.
     */
    private int[] seatPositions = new int[0];
    /**
     * Viewer index reported by placement, passed to every roster and rail layout call; it is -1
     * before the first snapshot and after clear().
     */
    private int railViewer = -1;
    private final BaccaratSharedLayout.Placement placement =
            new BaccaratSharedLayout.Placement();
    private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
    private final ArrayList<RectF> nearbyPanels = new ArrayList<>();
    private final TableLocationBadge rosterLocation = new TableLocationBadge();
    private final TextPaint rosterText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private BaccaratSharedLayout layout;
    private BaccaratSharedScene state;
    private BaccaratBankSelection.Frame bankFrame;
    /**
     * Latest proximity report. When it is null, nearby links and location badges are not drawn.
     */
    private TableLocationAdvisory.Snapshot proximity;
    /**
     * User id per seat index, or null for an empty seat. drawNearby uses it to turn a proximity
     * pair into two seat indexes.
     */
    private String[] nearbyUsers;
    /**
     * elapsedRealtime when the current snapshot arrived. serverTime(received, now) uses it to
     * extrapolate server-side clocks between snapshots.
     */
    private long received;
    /**
     * This field and the four below hold the start of an animation in elapsedRealtime; zero means
     * nothing is running and the cards are shown at rest. finishedAt may lie in the future so the
     * reveal waits for earlier motion.
     */
    private long dealtAt;
    private long pointDrawnAt;
    private long bankDrawnAt;
    private long finishedAt;
    private long pointPassedAt;
    private Runnable arrival;
    private Runnable passCue;
    private Consumer<TableCuePolicy.Cue> cue;
    /**
     * True once a snapshot has been applied live. Preview mode and reconnects reset it, so the
     * next snapshot is taken as a fresh join: motion is cleared and no differences are animated.
     */
    private boolean joinedLive;
    private boolean previewOnly;
    private boolean resultOnly;
    // Remember which deal, draw and result cues were already played so the
    // redraw loop does not repeat them for the same event.
    private int heardDeals;
    /**
     * Start time of the last third-card draw whose cue has played, so each draw start sounds once
     * however many frames draw it.
     */
    private long heardDraw;
    /**
     * finishedAt value of the last reveal whose win cue has played.
     */
    private long heardWinner;

    /**
     * One chip amount in flight. toPot picks the direction (seat to pot, or pot to seat), and
     * started may lie in the future for prizes held back until the result settles.
     */
    private static final class Flight {
        final int seat;
        final boolean toPot;
        final BigDecimal units;
        final long started;

        Flight(int seat, boolean toPot, BigDecimal units, long started) {
            this.seat = seat;
            this.toPot = toPot;
            this.units = units;
            this.started = started;
        }
    }

    /**
     * The view is focusable and marked important for accessibility because updateLabel keeps a
     * spoken description of the whole table.
     */
    BaccaratSharedView(Context context, boolean dark) {
        super(context);
        cards = new TableView(context);
        cards.setPreviewOnly(true);
        cards.setReduceMotion(true);
        cards.setDarkSurface(dark);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private static final long DEAL_MS = 540;
    private static final long PUBLIC_DRAW_MS = 720;
    private static final long CARD_MOVE_MS = 330;
    /**
     * How long the pass notice stays on screen; accept() separately delays a following result by
     * 1_400 ms from the pass.
     */
    private static final long POINT_PASS_MS = 2_600;
    private static final String POINT_PASS = "Punto no pidió carta";
    private static final long RESULT_MOVE_MS = 680;
    private static final long CARD_GAP_MS = 70;

    /**
     * Result-only mode also forces preview mode, so flights are dropped, and onDraw then paints
     * only the result panel once the result is visible.
     */
    void setResultOnly(boolean value) {
        resultOnly = value;
        setPreviewOnly(true);
        setContentDescription("Manos completas de Banca y Punto, totales y resultado");
        invalidate();
    }

    void locationStatus(TableLocationAdvisory.Snapshot status) {
        // Compared by identity, so a new snapshot object with equal contents still counts as a
        // change and rebuilds the description.
        boolean changed = proximity != status;
        proximity = status;
        if (status == null) nearbyLink.clear();
        cards.locationStatus(status);
        if (changed && state != null) updateLabel(state);
        invalidate();
    }

    /**
     * Builds a capacity-length array of user ids, with null where a seat is empty; the caller
     * stores it as nearbyUsers.
     */
    private String[] seatUsers(BaccaratSharedScene next) {
        String[] result = new String[next.capacity];
        for (int i = 0; i < result.length; i++) {
            if (next.players.get(i) != null) {
                result[i] = next.players.get(i).userId;
            }
        }
        return result;
    }

    /**
     * Resetting joinedLive makes the next accept() treat its snapshot as a fresh join instead of a
     * continuation.
     */
    void setPreviewOnly(boolean value) {
        previewOnly = value;
        joinedLive = false;
        flights.clear();
    }

    void seatPhoto(String userId, Bitmap photo) {
        cards.seatPhoto(userId, photo);
        invalidate();
    }

    /**
     * Sets the same callback as onArrival; whichever is called last wins. It runs when a deposit
     * reaches the pot.
     */
    void onPotArrival(Runnable value) {
        arrival = value;
    }

    void onPass(Runnable value) {
        passCue = value;
    }

    void onCue(Consumer<TableCuePolicy.Cue> value) {
        cue = value;
    }

    private void play(TableCuePolicy.Cue value) {
        // Cues are only sent while the view is shown, so a hidden table stays silent even as
        // snapshots arrive.
        if (cue != null && isShown()) cue.accept(value);
    }

    void onArrival(Runnable value) {
        arrival = value;
    }

    void photo(String userId, Bitmap image) {
        seatPhoto(userId, image);
    }

    /**
     * Applies a new snapshot. The steps are: diff it against the previous one to time animations
     * and cues, feed bank selection playback, launch chip flights, then commit the state and
     * rebuild the accessibility label. The order matters, because the diff needs the old state,
     * which is only replaced at the end.
     */
    void accept(BaccaratSharedScene next) {
        BaccaratSharedScene previous = state;
        long now = SystemClock.elapsedRealtime();
        // Differences are only animated along one live stream: not in preview, same table id, and
        // a strictly higher version. For example, version 7 to 8 on the same table qualifies,
        // while a repeated version 8 or a different table does not.
        boolean sameVersionedStream = joinedLive && !previewOnly
                && previous != null && previous.id.equals(next.id)
                && next.version > previous.version;
        boolean sameRound = sameVersionedStream && previous.roundKey.equals(next.roundKey);
        // With system animations turned off, timestamps stay zero and cues play right here rather
        // than from the draw loop.
        boolean animate = sameVersionedStream && ValueAnimator.areAnimatorsEnabled();

        // A first snapshot, a rejoin or a table switch wipes every running animation and the
        // record of heard cues.
        if (!joinedLive || previous == null || !previous.id.equals(next.id)) {
            clearMotion();
        }
        // Occupancy lets placement choose table positions; seats it leaves without one fall back
        // to the roster.
        boolean[] occupied = new boolean[next.capacity];
        for (int i = 0; i < occupied.length; i++) {
            occupied[i] = next.players.get(i) != null;
        }
        seatPositions = placement.resolve(next.id, next.yourSeat, occupied);
        railViewer = placement.railViewer();
        if (sameRound) {
            // A new deal means the deal counter advanced, or the bank hand went from empty to
            // holding cards.
            boolean newDeal = (next.dealNumber > previous.dealNumber)
                    || (previous.bankCards.cards.isEmpty() && !next.bankCards.cards.isEmpty());
            // The reveal fires when the phase first becomes FINISHED, or when a result that was
            // already FINISHED becomes confirmed in a later snapshot.
            boolean finish = next.phase == BaccaratSharedScene.Phase.FINISHED
                    && next.hasPlayedResult()
                    && (previous.phase != next.phase || !previous.resultConfirmed);
            // A new deal restarts all card motion. heardDeals is cleared so each of the four dealt
            // card slots plays its cue again when its flight nears the end.
            if (newDeal) {
                heardDeals = 0;
                dealtAt = animate ? now : 0L;
                pointDrawnAt = 0L;
                bankDrawnAt = 0L;
                finishedAt = 0L;
                pointPassedAt = 0L;
                if (!animate) play(TableCuePolicy.Cue.DEAL);
            }
            // A Punto third card animates when it first appears. If the same snapshot also
            // finishes the hand, it animates only if the previous phase was POINT_CHOICE.
            if (!newDeal && previous.pointThirdCard == null && next.pointThirdCard != null
                    && (!finish || previous.phase == BaccaratSharedScene.Phase.POINT_CHOICE)) {
                pointDrawnAt = animate ? now : 0L;
                if (!animate) play(TableCuePolicy.Cue.DRAW);
            }
            // The bank draw is detected when its hand grows to exactly three cards.
            if (!newDeal && next.bankCards.cards.size() > previous.bankCards.cards.size()
                    && next.bankCards.cards.size() == 3) {
                bankDrawnAt = animate ? now : 0L;
                if (!animate) play(TableCuePolicy.Cue.DRAW);
            }
            if (finish) {
                // The result waits for any card or pass animation still running.
                long finishAt = now + (bankDrawnAt == now ? CARD_MOVE_MS : 0L);
                if (active(pointDrawnAt, now, PUBLIC_DRAW_MS)) {
                    finishAt = Math.max(finishAt, pointDrawnAt + PUBLIC_DRAW_MS);
                }
                if (active(pointPassedAt, now, POINT_PASS_MS)) {
                    finishAt = Math.max(finishAt, pointPassedAt + 1_400);
                }
                // A zero finishedAt makes showResults true at once, so the result shows without
                // the staggered flip.
                finishedAt = animate ? finishAt : 0L;
                if (!animate && !next.tied) play(TableCuePolicy.Cue.WIN);
            }
            // The turn cue plays when the viewer's own seat becomes the turn seat, or when the
            // phase changes while it stays the turn seat.
            if (next.yourSeat >= 0 && next.turnSeat == next.yourSeat
                    && (previous.turnSeat != next.turnSeat
                    || previous.phase != next.phase)) {
                play(TableCuePolicy.Cue.TURN);
            }
            // Stamping the pass time drives both the on-table notice and the label text for
            // POINT_PASS_MS.
            if (next.pointPassed(previous)) {
                pointPassedAt = now;
                if (passCue != null) passCue.run();
            }
        } else if (sameVersionedStream) {
            // Same stream but a new round: the previous round's timers are dropped so they cannot
            // replay on the new cards.
            dealtAt = 0L;
            pointDrawnAt = 0L;
            bankDrawnAt = 0L;
            finishedAt = 0L;
            pointPassedAt = 0L;
        }
        // Bank selection plays back only when continuing from the lobby or on
        // a fresh seated join at its first event; otherwise it shows at once.
        boolean selectionContinuation = previous != null && previous.id.equals(next.id)
                && (previous.phase == BaccaratSharedScene.Phase.WAITING
                || previous.phase == BaccaratSharedScene.Phase.COUNTDOWN);
        boolean directInitialSelection = previous == null && next.yourSeat >= 0
                && next.bankSelection != null
                && next.bankSelection.startedIndex(next.serverNow) == 0;
        // The flag tells the playback whether to animate new selection events; a preview or a
        // mid-stream join shows the selection already settled.
        boolean consumeSelectionPlayback = !previewOnly
                && ((joinedLive && selectionContinuation) || directInitialSelection);
        bankPlayback.accept(next.bankSelection, consumeSelectionPlayback, next.serverNow);
        // Chip flights need the same table and round and a higher version, but not system
        // animations; flight() itself handles animation being off by paying into the pot at once.
        if (!previewOnly && joinedLive && previous != null && previous.id.equals(next.id)
                && previous.roundKey.equals(next.roundKey)
                && next.version > previous.version) {
            // Growth of the bank's offer flies from the bank seat to the pot; for example an offer
            // going from 100 to 150 sends 50.
            if (next.offeredUnits > previous.offeredUnits) {
                flight(next, "offer", next.bankSeat, true,
                        BigDecimal.valueOf(next.offeredUnits - previous.offeredUnits));
            }
            // Each coverage part sends only its increase since the previous snapshot. A part that
            // shrank or was absent before is compared against previous.part(seat).
            for (BaccaratSharedScene.Part part : next.parts) {
                long delta = part.units - previous.part(part.seat);
                if (delta > 0) flight(next, "cover", part.seat, true, BigDecimal.valueOf(delta));
            }
            // An offer that shrinks but still covers what was accepted returns the difference to
            // the previous bank seat. For example, offered 200 to 150 with 120 covered returns 50.
            if (next.offeredUnits < previous.offeredUnits
                    && next.offeredUnits >= next.coveredUnits) {
                flight(next, "uncovered-return", previous.bankSeat, false,
                        BigDecimal.valueOf(previous.offeredUnits - next.offeredUnits));
            }
            // A coverage turn change without new cover is a pass.
            if (next.version > previous.version
                    && next.phase == BaccaratSharedScene.Phase.COVERAGE
                    && previous.phase == next.phase && next.turnSeat != previous.turnSeat
                    && next.coveredUnits == previous.coveredUnits && passCue != null) {
                passCue.run();
            }
            // Prize flights start only on the step where the result becomes confirmed, and never
            // for a tie.
            if (!previous.resultConfirmed && next.resultConfirmed && !next.tied) {
                // A bank win with no separate bank prize record gets its gross from
                // GrossFlightAmounts, with the bank as both bank and receiving seat and a zero
                // part.
                if ("bank".equals(next.resultOutcome) && next.bankPrize == null) {
                    BigDecimal gross = GrossFlightAmounts.baccarat(next.resultOutcome,
                            next.bankSeat, next.bankSeat, next.coveredUnits, 0L);
                    if (gross != null && gross.signum() > 0) {
                        flight(next, "prize", next.bankSeat, false, gross);
                    }
                } else if ("point".equals(next.resultOutcome)) {
                    // On a Punto win, each covering seat is paid according to its own part.
                    for (BaccaratSharedScene.Part part : next.parts) {
                        BigDecimal gross = GrossFlightAmounts.baccarat(next.resultOutcome,
                                next.bankSeat, part.seat, next.coveredUnits, part.units);
                        if (gross != null && gross.signum() > 0) {
                            flight(next, "prize", part.seat, false, gross);
                        }
                    }
                } else if ("cancelled".equals(next.resultOutcome)) {
                    // A cancelled round refunds each positive net amount to its seat.
                    for (BaccaratSharedScene.Prize prize : next.netPrizes) {
                        if (prize.units.signum() > 0) {
                            flight(next, "refund", prize.seat, false, prize.units);
                        }
                    }
                }
            }
            // A bank prize record that disappears also pays out. Both paths use the "prize" key,
            // so if the bank-win branch above already paid this seat at this version, the effects
            // set ignores the second flight.
            if (previous.bankPrize != null && next.bankPrize == null) {
                // Delivered: a pending prize vanishes as a confirmed result arrives with net
                // prizes.
                boolean delivered = previous.bankPrize.pending && next.resultConfirmed
                        && !next.netPrizes.isEmpty();
                // Settled: a non-pending prize vanishes while the phase stays WAITING or
                // BANK_OFFER.
                boolean offerSettled = !previous.bankPrize.pending
                        && previous.phase == next.phase
                        && (next.phase == BaccaratSharedScene.Phase.WAITING
                        || next.phase == BaccaratSharedScene.Phase.BANK_OFFER);
                if (delivered || offerSettled) {
                    flight(next, "prize", previous.bankPrize.seat, false,
                            BigDecimal.valueOf(previous.bankPrize.grossUnits));
                }
            }
        }
        // A different table or round drops any flights still in the air.
        if (previous != null && (!previous.id.equals(next.id)
                || !previous.roundKey.equals(next.roundKey))) {
            flights.clear();
        }
        // The commit happens after every diff so that previous still pointed at the old snapshot
        // throughout.
        state = next;
        nearbyUsers = seatUsers(next);
        received = SystemClock.elapsedRealtime();
        joinedLive = true;
        updateLabel(next);
        invalidate();
    }

    private void updateLabel(BaccaratSharedScene next) {
        // The phase caption and step heading are worked out at arrival time, received for both
        // clock arguments, so the label reflects the snapshot and not a live countdown.
        StringBuilder label = new StringBuilder(next.name).append(". ")
                .append(BaccaratSharedLayout.phaseCaption(next, received, received));
        if (BaccaratSharedLayout.resultVisible(next)) {
            label.append(". Banca, ").append(next.playerName(next.bankSeat))
                    .append(". Punto, ").append(next.playerName(next.pointSeat));
        }
        if (proximity != null && !proximity.nearby.isEmpty()) {
            label.append(". Jugadores cerca");
        }
        if (pointPassedAt > 0) label.append(". ").append(POINT_PASS);
        label.append(". Etapa ").append(next.step(received, received).heading());
        // Seats are listed starting from the viewer's own seat and wrapping around. With capacity
        // 6 and yourSeat 4 the order is 4, 5, 0, 1, 2, 3; a spectator (yourSeat -1) starts at 0.
        for (int i = 0; i < next.capacity; i++) {
            int viewer = Math.max(0, next.yourSeat);
            int seat = (viewer + i) % next.capacity;
            BaccaratSharedScene.Player player = next.players.get(seat);
            if (player == null) continue;
            label.append(". ").append(player.name);
            if (next.phase == BaccaratSharedScene.Phase.COVERAGE && next.turnSeat == seat) {
                label.append(", en turno");
            }
            if (seat == next.yourSeat) label.append(", tú");
            if (!player.connected) label.append(", sin conexión");
            if (player.balance != null) {
                label.append(", saldo para jugar ")
                        .append(ChipDisplay.amount(player.balance.longValue()));
            }
            int position = next.bankPosition(seat, next.serverNow);
            if (position > 0) label.append(", orden de banca ").append(position);
            String role = next.role(seat);
            if (!role.isEmpty()) label.append(", ").append(role);
            if (next.part(seat) > 0) {
                label.append(", aceptado ").append(ChipDisplay.amount(next.part(seat)));
            }
            TableLocationAdvisory.State place = proximity == null
                    ? null : proximity.player(player.userId);
            if (place != null) label.append(", ").append(place.label);
            if (showEyes(player.userId)) label.append(", Cerca de otro jugador");
        }
        if (next.retainedPotUnits() > 0) {
            label.append(". Bote conservado ")
                    .append(ChipDisplay.amount(next.retainedPotUnits()));
        }
        if (next.offeredUnits > 0) {
            label.append(". Oferta ").append(ChipDisplay.amount(next.offeredUnits))
                    .append(". Aceptado ")
                    .append(ChipDisplay.amount(next.coveredUnits))
                    .append(". Falta ")
                    .append(ChipDisplay.amount(next.remainingOffer()))
                    .append(". Bote en juego ")
                    .append(ChipDisplay.amount(next.inPlayUnits()));
        }
        Map<String, String> names = new HashMap<>();
        // Both callers have already stored the scene being described in state, so this matches
        // next.
        for (BaccaratSharedScene.Player player : state.players) {
            if (player != null) names.put(player.userId, player.name);
        }
        label.append(NearbySeatConnector.describePairs(proximity, names));
        setContentDescription(label.toString());
        invalidate();
    }

    void reconnecting() {
        // Clearing the live flag and all motion means the first snapshot after the reconnect is
        // shown as it stands.
        joinedLive = false;
        flights.clear();
        clearMotion();
        if (state != null) {
            // The estimated current server time goes to suppressHistory so earlier selection
            // events are not replayed after the gap.
            bankPlayback.suppressHistory(state.serverTime(received,
                    SystemClock.elapsedRealtime()));
        }
        invalidate();
    }

    /**
     * Full reset back to the waiting state: scene, placement, seat profiles, flights, playback and
     * every cue record.
     */
    void clear() {
        state = null;
        seatPositions = new int[0];
        railViewer = -1;
        placement.clear();
        clearMotion();
        cards.clearSharedProfiles();
        flights.clear();
        effects.clear();
        bankPlayback.clear();
        bankFrame = null;
        joinedLive = false;
        invalidate();
    }

    /**
     * Zeroing all timestamps stops every card animation, and zeroing the heard records lets the
     * next animations play their cues again.
     */
    private void clearMotion() {
        dealtAt = 0L;
        pointDrawnAt = 0L;
        bankDrawnAt = 0L;
        finishedAt = 0L;
        pointPassedAt = 0L;
        heardDeals = 0;
        heardDraw = 0L;
        heardWinner = 0L;
    }

    private void flight(BaccaratSharedScene next, String kind, int seat,
                        boolean toPot, BigDecimal amount) {
        // Seats below zero (no bank or Punto seat, for example) launch nothing.
        if (seat < 0) return;
        // Key of table id, round, version, kind and seat: one flight of each kind per seat per
        // snapshot version.
        String key = next.id + ":" + next.roundKey + ":" + next.version
                + ":" + kind + ":" + seat;
        if (!effects.add(key)) return;
        // Evicts the oldest keys first, so the set stays at 256 entries at most.
        while (effects.size() > 256) {
            effects.remove(effects.iterator().next());
        }
        if (ValueAnimator.areAnimatorsEnabled()) {
            // A prize sent after its public result waits for the cards to
            // settle. Covers and contributions may start immediately.
            long start = "prize".equals(kind) && finishedAt > 0
                    ? finishedAt + RESULT_MOVE_MS
                    : SystemClock.elapsedRealtime();
            // A future start leaves progress negative, and drawFlights skips the flight until
            // then.
            flights.add(new Flight(seat, toPot, amount, start));
        } else if (toPot && arrival != null) {
            // Without animation, chips reach the pot at once.
            arrival.run();
        }
    }

    /**
     * Paints, in order: the surface, the seats, the result panel or the pot and offer, the roster,
     * the selection cards, the bank deal card, the flights, the nearby links and the countdown. It
     * then decides whether to schedule another frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared first because drawResultPanel adds to it later in this pass, and drawNearby
        // reads it at the end.
        nearbyPanels.clear();
        int width = getWidth();
        int height = getHeight();
        // A view with no size yet draws nothing and schedules no redraw.
        if (width < 1 || height < 1) return;

        // The wide layout applies only to live tables, never to previews.
        boolean wide = !previewOnly && BaccaratSharedLayout.wideViewport(width, height,
                getResources().getDisplayMetrics().density);
        cards.drawSharedSurface(canvas, width, height, "Bacará", wide);
        TableLayout geometry = cards.sharedGeometry(width, height, wide);
        // The layout helper is rebuilt only when TableView hands back a different geometry object.
        if (layout == null || layout.table != geometry) {
            layout = new BaccaratSharedLayout(geometry);
        }
        float unit = geometry.unit;

        BaccaratSharedScene current = state;
        if (current == null) {
            text(canvas, "Esperando datos de la mesa", width / 2f, height / 2f,
                    14f * unit, 0xffe8eadb, false, width - 30f * unit);
            return;
        }

        // The frame is static (no animation) in preview or with system animations off; when the
        // scene is not selecting a bank, bankFrame is null.
        bankFrame = current.showsBankSelection()
                ? bankPlayback.frame(current.serverTime(received, SystemClock.elapsedRealtime()),
                previewOnly || !ValueAnimator.areAnimatorsEnabled())
                : null;

        // Bit mask of portrait variants already handed out this frame, so seats without a chosen
        // avatar get variants that differ from those before them.
        int reservedPortraits = 0;
        for (int i = 0; i < current.capacity; i++) {
            BaccaratSharedScene.Player player = current.players.get(i);
            if (player == null) continue;
            int portrait = player.avatar >= 0
                    ? player.avatar
                    : TableView.portraitVariant(player.userId, reservedPortraits);
            portraits[i] = portrait;
            reservedPortraits |= 1 << portrait;
        }
        long now = SystemClock.elapsedRealtime();
        // Result-only mode skips seats, pot and overlays entirely.
        if (resultOnly) {
            if (BaccaratSharedLayout.resultVisible(current)) drawResultPanel(canvas, now);
            return;
        }
        // Once the result is revealed it replaces the pot and offer; a pending bank selection
        // hides both as well.
        boolean revealed = showResults(now);
        for (int i = 0; i < current.capacity; i++) drawSeat(canvas, i, now, revealed);
        if (revealed) {
            drawTableResult(canvas, now);
        } else if (bankFrame == null || !bankFrame.pending) {
            if (currentDeal() || current.coveredUnits > 0) drawPot(canvas, now);
            if (!currentDeal()) drawOffer(canvas);
        }
        drawRoster(canvas, now);
        drawSelectionCards(canvas);
        drawBankDeal(canvas);
        drawFlights(canvas);
        drawNearby(canvas);
        if (!previewOnly && current.phase == BaccaratSharedScene.Phase.COUNTDOWN) {
            InitialTableCountdown.draw(this, canvas, width * .5f, height * .5f,
                    current.countdownAt,
                    current.serverTime(received, now));
        }

        // Fast 16 ms frames while something moves; 80 ms frames while only clocks, the tie window,
        // the pass notice, a countdown or an active turn need refreshing.
        boolean animating = (bankFrame != null && bankFrame.flying != null)
                || !flights.isEmpty() || active(dealtAt, now, DEAL_MS)
                || active(pointDrawnAt, now, PUBLIC_DRAW_MS)
                || active(bankDrawnAt, now, CARD_MOVE_MS)
                || (finishedAt > 0 && now < finishedAt + RESULT_MOVE_MS + 140);
        boolean tieVisible = current.tieVisibleUntilAt > current.serverTime(received, now);
        if (isShown() && (animating || tieVisible || active(pointPassedAt, now, POINT_PASS_MS)
                || current.phase == BaccaratSharedScene.Phase.COUNTDOWN
                || current.turnSeat >= 0)) {
            postInvalidateDelayed(animating ? 16 : 80);
        }
    }

    private BaccaratSharedScene.Hand hand(int seat) {
        // During bank selection a seat shows its selection cards up to staticThrough instead of
        // its game hand.
        return bankFrame != null && state.bankSelection != null
                ? state.bankSelection.hand(seat, bankFrame.staticThrough)
                : state.handForSeat(seat);
    }

    /**
     * Draws the links between nearby players. Areas TableView protects, plus any result panel from
     * this frame, are passed as blocked regions.
     */
    private void drawNearby(Canvas canvas) {
        if (proximity == null || proximity.nearby.isEmpty()) {
            nearbyLink.clear();
            return;
        }
        ArrayList<RectF> blocked = new ArrayList<>();
        Collections.addAll(blocked, cards.nearbyProtectedAreas());
        blocked.addAll(nearbyPanels);
        // beginFrame and endFrame bracket each pass; drawPair is called only between them.
        nearbyLink.beginFrame(this, proximity, blocked.toArray(new RectF[0]));
        for (TableLocationAdvisory.Pair pair : proximity.nearby) {
            int first = NearbySeatPresentation.index(nearbyUsers, pair.first);
            int second = NearbySeatPresentation.index(nearbyUsers, pair.second);
            // Skip pairs with a player who is not seated at this table.
            if (first < 0 || second < 0) continue;
            // While the bank selection is pending, no pair is linked.
            if (bankFrame != null && bankFrame.pending) continue;
            TableLayout.Bounds bounds = anchor(first);
            TableLayout.Bounds partner = anchor(second);
            float unit = layout.table.unit;
            nearbyLink.drawPair(canvas, pair,
                    bounds.right - 8f * unit, bounds.top + 8.5f * unit,
                    partner.right - 8f * unit, partner.top + 8.5f * unit,
                    unit);
        }
        nearbyLink.endFrame();
    }

    private boolean rosterSeat(int seat) {
        // A roster seat is occupied and has no table position. Previews with six seats or fewer
        // show no roster.
        return state.players.get(seat) != null
                && (!previewOnly || state.capacity > 6)
                && seatPositions[seat] < 0;
    }

    private boolean hasRoster() {
        for (int i = 0; i < state.capacity; i++) if (rosterSeat(i)) return true;
        return false;
    }

    private void drawRoster(Canvas canvas, long now) {
        // Draws each roster seat as a panel holding a name, a status line, optional badges, a turn
        // clock and the seat's cards.
        if (previewOnly && state.capacity <= 6) return;
        long serverNow = state.serverTime(received, now);
        float unit = layout.table.unit;
        for (int i = 0; i < state.capacity; i++) {
            if (!rosterSeat(i)) continue;
            TableLayout.Bounds bounds = anchor(i);
            BaccaratSharedScene.Player player = state.players.get(i);
            boolean seen = i == state.yourSeat;
            // No turn highlight while the bank is being selected.
            boolean active = i == state.turnSeat && !state.selectingBank(received, now);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(seen || active ? 0xf1435741 : 0xf1223729);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    7f * unit, 7f * unit, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, unit));
            paint.setColor(active ? 0xffedc29a : seen ? 0xffacd4af : 0xff627760);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    7f * unit, 7f * unit, paint);
            paint.setStyle(Paint.Style.FILL);
            int position = state.bankPosition(i, serverNow);
            float pad = 4f * unit;
            float left = bounds.left + pad;
            float rosterRight = bounds.right - pad;
            // The pending selection card sits to one side of the panel, and the text area shrinks
            // on that side.
            if (bankFrame != null && bankFrame.pending) {
                TableLayout.Bounds card = layout.selectionCard(i, railViewer, state.capacity, -1);
                if (card.centerX() > bounds.centerX()) rosterRight = card.left - pad;
                else left = card.right + pad;
            }

            if (active && state.phase != BaccaratSharedScene.Phase.FINISHED) {
                long normal = state.normalMs(received, now);
                long reserve = state.reserveMs(received, now);
                // The clock shows normal turn time first and then reserve time. Seconds round up:
                // 1001 ms reads "2 s" and 1000 ms reads "1 s".
                long clock = normal > 0 ? normal : reserve;
                long base = normal > 0 ? state.normalTurnMs : player.reserveMs;
                int color = normal > 0 ? 0xffb3e1c0 : 0xffedc29a;
                float width = Math.min(28f * unit, bounds.width() * .36f);
                text(canvas, ((clock + 999) / 1_000) + " s", rosterRight - width / 2f,
                        bounds.bottom - pad, 10f * unit, color, true, width);
                if (base > 0 && clock > 0) {
                    paint.setColor(color);
                    // Bar fraction of the remaining time over the full allowance, capped at 1.
                    float frame = Math.min(1f, clock / (float) base);
                    canvas.drawRect(bounds.left + pad, bounds.bottom - 2f * unit,
                            bounds.left + pad + (bounds.width() - 8f * unit) * frame,
                            bounds.bottom - unit, paint);
                }
                rosterRight -= width;
            }
            // A positive bank order number gets a round badge at the left, and the text starts
            // after it.
            if (position > 0) {
                float radius = Math.min(7.7f * unit, bounds.height() * .29f);
                float centerX = bounds.left + pad + radius;
                paint.setColor(0xffaa8f6f);
                canvas.drawCircle(centerX, bounds.centerY(), radius, paint);
                text(canvas, Integer.toString(position), centerX,
                        bounds.centerY() + radius * .34f, radius * 1.02f,
                        0xff1c291e, true, radius * 2f);
                left = centerX + radius + 3f * unit;
            }

            TableLocationAdvisory.State place = proximity == null
                    ? null : proximity.player(player.userId);
            boolean showFaces = showEyes(player.userId);
            if (showFaces) {
                nearbyLink.drawBadge(canvas, rosterRight - 8f * unit,
                        bounds.centerY(), .57f * unit);
            }
            // The nearby badge takes 17 units of width. Otherwise a location badge takes 11 units,
            // but only when no selection is pending.
            if (showFaces) rosterRight -= 17f * unit;
            else if (bankFrame == null || !bankFrame.pending) {
                if (place != null) rosterRight -= 11f * unit;
            }

            if (!showFaces && (bankFrame == null || !bankFrame.pending) && place != null) {
                rosterLocation.draw(canvas,
                        bounds.right - 7f * unit, bounds.top + 7f * unit, pad, place);
            }
            float center = (left + rosterRight) / 2f;
            float width = Math.max(1f, rosterRight - left);
            float nameSize = Math.min(13f * unit, bounds.height() * .42f);
            String role = state.roleAt(i, serverNow);
            String identity = player.name + (seen ? " · tú" : "");
            // Ellipsize the name to the space left between the badges.
            rosterText.setTypeface(Typeface.DEFAULT_BOLD);
            rosterText.setTextSize(nameSize);
            CharSequence visibleIdentity = TextUtils.ellipsize(identity, rosterText,
                    width, TextUtils.TruncateAt.END);
            text(canvas, visibleIdentity.toString(), center,
                    bounds.top + bounds.height() * .43f, nameSize,
                    player.connected ? 0xffffead0 : 0xffb6c4b7, true, width);

            String balanceText = player.balance == null ? "—"
                    : ChipDisplay.format(player.balance.longValue());
            String status = role.isEmpty() ? balanceText : role + " · " + balanceText;
            if (!player.connected) status += " · sin conexión";
            text(canvas, status, center, bounds.top + bounds.height() * .84f,
                    nameSize * .92f, player.connected ? 0xffb3e1c0 : 0xffaab7ac,
                    false, width);

            // Roster seats show cards only outside bank selection; after the reveal, only the bank
            // and Punto seats keep theirs.
            if (bankFrame == null) {
                BaccaratSharedScene.Hand hand = hand(i);
                if (showResults(now) && (i == state.bankSeat || i == state.pointSeat)) {
                    drawReleasedHand(canvas, i, hand, now);
                } else if (!showResults(now)) {
                    drawSeatHand(canvas, i, now, hand);
                }
            }
        }
    }

    private boolean showEyes(String userId) {
        return NearbySeatPresentation.showEyes(proximity, userId, nearbyUsers);
    }

    private boolean showResults(long now) {
        if (!BaccaratSharedLayout.resultVisible(state)) return false;
        // A zero finishedAt means the reveal is not delayed.
        return finishedAt == 0 || now >= finishedAt;
    }

    private boolean currentDeal() {
        // A deal is current once a deal has been numbered, a Punto seat exists and the bank holds
        // cards.
        return state.dealNumber > 0 && state.pointSeat >= 0 && !state.bankCards.cards.isEmpty();
    }

    /**
     * Returns the square where a seat's speaker icon goes. A table seat uses its voice button,
     * while a roster seat gets a square beside its panel on the side facing the centre, kept
     * inside the view. For example, with width 1000 and roster centre 200 the square goes to the
     * right. It returns null before any layout or scene exists.
     */
    RectF playerSpeakerAnchor(int seat, int side) {
        if (layout == null || state == null || seat < 0 || seat >= seatPositions.length) {
            return null;
        }
        int position = seatPositions[seat];
        if (position >= 0) {
            TableLayout.Bounds bounds = layout.table.voiceButton(position, side);
            return bounds == null ? null : asRect(bounds);
        }
        TableLayout.Bounds roster = layout.roster(seat, railViewer, state.capacity);
        float gap = 2f * layout.table.unit;
        float center = getWidth() / 2f;
        float left = roster.centerX() < center
                ? roster.right + gap : roster.left - gap - side;
        left = Math.max(0, Math.min(getWidth() - side, left));
        float top = Math.max(0, Math.min(getHeight() - side,
                roster.centerY() - side / 2f));
        return new RectF(left, top, left + side, top + side);
    }

    private TableLayout.Bounds anchor(int seat) {
        return layout.playerAnchor(seat, railViewer, state.capacity, seatPositions[seat]);
    }

    /**
     * Paints one table seat: its base plate, its cards, its labels, a caption built from role,
     * order, score and status, and a bet amount. Roster seats return at once.
     */
    private void drawSeat(Canvas canvas, int seat, long now, boolean revealed) {
        int position = seatPositions[seat];
        if (position < 0) return;
        BaccaratSharedScene.Player player = state.players.get(seat);
        if (player == null) return;
        BaccaratSharedScene.Hand hand = hand(seat);
        boolean selecting = state.selectingBank(received, now);
        boolean active = !selecting && seat == state.turnSeat;
        boolean activeGame = !selecting && !state.roundKey.isEmpty()
                && state.phase != BaccaratSharedScene.Phase.FINISHED;
        long normal = state.normalMs(received, now);
        // For the active seat, remaining time is the smaller of the stored reserve and the live
        // reserve countdown.
        long remaining = active ? Math.min(player.reserveMs, state.reserveMs(received, now))
                : player.reserveMs;
        BigDecimal prize = null;
        // If several prizes name this seat, the last one is shown.
        for (BaccaratSharedScene.Prize value : state.netPrizes) {
            if (value.seat == seat) prize = value.units;
        }
        String balance = player.balance == null ? "" : ChipDisplay.format(player.balance.longValue());
        TableView.SharedSeat description = new TableView.SharedSeat(player.userId, player.name,
                balance, player.displayCurrency, seat, portraits[seat],
                seat == state.yourSeat, active, revealed && state.winningSeat(seat),
                !hand.cards.isEmpty(), activeGame, active && normal == 0, normal,
                remaining, state.normalTurnMs);
        cards.drawSharedSeatBase(canvas, position, description);

        boolean bankHand = seat == state.bankSeat;
        boolean pointHand = seat == state.pointSeat;
        // Before the reveal, and always for the viewer's own seat or a seat outside the hand,
        // cards are drawn in place. After the reveal, the bank and Punto hands flip face up
        // instead.
        if (!revealed || seat == state.yourSeat || (!bankHand && !pointHand)) {
            drawSeatHand(canvas, seat, now, hand);
        } else {
            drawReleasedHand(canvas, seat, hand, now);
        }
        cards.drawSharedSeatLabels(canvas, position, description, showEyes(player.userId));
        long turnNow = state.serverTime(received, now);
        String status = state.roleAt(seat, turnNow);
        int seatIndex = state.bankPosition(seat, turnNow);
        if (seatIndex > 0) {
            status = (status.isEmpty() ? "" : status + " · ") + "N.º " + seatIndex;
        }
        // While the bank is visible in the selection, its caption shows the rank of the last
        // selection event.
        if (bankFrame != null && state.bankSelection != null && seat == state.bankSeat
                && state.bankSelection.bankVisible(state.serverTime(received, now))) {
            status = status + " · " + state.bankSelection.events
                    .get(state.bankSelection.events.size() - 1).card.rankText();
        }
        // Once the result is revealed, only the viewer's own seat keeps its
        // subtotal; totals stay hidden while a card is still moving.
        if ((!revealed || seat == state.yourSeat) && !hand.score().isEmpty()
                && !active(dealtAt, now, DEAL_MS)
                && (!pointHand || !active(pointDrawnAt, now, PUBLIC_DRAW_MS))
                && (!bankHand || !active(bankDrawnAt, now, CARD_MOVE_MS))) {
            // The subtotal is held back until the deal and any third-card draw for this hand have
            // finished moving.
            status = status + (status.isEmpty() ? "" : " · ") + hand.score();
        }
        // Leaving after the hand takes the place of the offline note.
        if (player.exitAfterHand) {
            status = status + (status.isEmpty() ? "" : " · ") + "✓ Al terminar";
        } else if (!player.connected) {
            status = status + (status.isEmpty() ? "" : " · ") + "Sin conexión";
        }
        cards.drawSharedCaption(canvas, position, status,
                bankHand ? 0xfff2cba6 : 0xffd4ead9);

        // Caption priority: prize received first, then the bank's open offer, then the seat's
        // accepted part.
        if (prize != null) {
            cards.drawSharedBet(canvas, position, "Recibe " + ChipDisplay.format(prize));
        } else if (seat == state.bankSeat && state.offeredUnits > 0) {
            cards.drawSharedBet(canvas, position, ChipDisplay.format(state.offeredUnits));
        } else if (state.part(seat) > 0) {
            cards.drawSharedBet(canvas, position, ChipDisplay.format(state.part(seat)));
        }
    }

    /**
     * Draws a hand at its seat, timing each card's flight from the deck. While a deal is running
     * and the bank or Punto has three cards, only two are drawn here, and drawRequestedThird draws
     * the third.
     */
    private void drawSeatHand(Canvas canvas, int seat, long now, BaccaratSharedScene.Hand hand) {
        boolean point = seat == state.pointSeat;
        boolean bank = seat == state.bankSeat;
        boolean animateDrawn = (point || bank) && hand.cards.size() == 3
                && currentDeal() && !showResults(now);
        int visible = animateDrawn ? 2 : hand.cards.size();
        for (int index = 0; index < visible; index++) {
            RectF rectangle = seatCard(seat, index, visible);
            boolean bankCard = bankFrame != null && state.bankSelection != null && bank
                    && state.bankSelection.bankVisible(state.serverTime(received, now));
            // Only the Banca and Punto hands are dealt from the deck.
            boolean unveiledDeal = bank || point;
            // Dealing alternates bank and Punto 70 ms apart: bank card 0 at +0, Punto card 0 at
            // +70, bank card 1 at +140 and Punto card 1 at +210. Third cards use their own draw
            // time.
            long start = unveiledDeal && index < 2 && dealtAt > 0
                    ? dealtAt + (index * 2 + (point ? 1 : 0)) * CARD_GAP_MS
                    : unveiledDeal && index == 2
                    ? (bank ? bankDrawnAt : pointDrawnAt) : 0L;
            if (start > 0 && now < start) continue; // not dealt yet
            float progress = progress(start, now, index == 2 && point
                    ? PUBLIC_DRAW_MS : CARD_MOVE_MS);
            if (start > 0 && progress < 1f) {
                if (index < 2) {
                    // One bit per dealt slot (four in total) makes sure each deal cue sounds once,
                    // when that card is 78% of the way in.
                    int bit = 1 << (index * 2 + (point ? 1 : 0));
                    if (progress >= 0.78f && (heardDeals & bit) == 0) {
                        heardDeals |= bit;
                        play(TableCuePolicy.Cue.DEAL);
                    }
                }
                if (index == 2) playDrawAt(start, progress);
                drawMovingCard(canvas, hand.cards.get(index),
                        asRect(layout.table.deck), rectangle, progress);
            } else if (seat == state.yourSeat) {
                card(canvas, hand.cards.get(index), rectangle, bankCard);
            } else {
                int save = canvas.save();
                // Other players' cards fan out 6 degrees apart around the middle: three cards tilt
                // -6, 0 and 6 degrees; two tilt -3 and 3.
                float degrees = (index - (visible - 1) / 2f) * 6f;
                canvas.rotate(degrees, rectangle.centerX(), rectangle.centerY());
                card(canvas, hand.cards.get(index), rectangle, bankCard);
                canvas.restoreToCount(save);
            }
        }
        if (animateDrawn) drawRequestedThird(canvas, seat, hand.cards.get(2), point, now);
    }

    /**
     * Draws a third card in its separate spot. The viewer's own live table seat shows it in full,
     * another own seat shows only its lower 30%, and anyone else's gets a "+1" badge.
     */
    private void drawRequestedThird(Canvas canvas, int seat, BaccaratSharedScene.Card value,
                                    boolean point, long now) {
        boolean own = seat == state.yourSeat;
        int position = seatPositions[seat];
        boolean atTable = own && position >= 0 && !previewOnly;
        TableLayout.Bounds place = atTable
                ? point ? layout.requestedPointCard(position)
                : layout.requestedBankCard(position)
                : layout.requestedCard(seat, railViewer, state.capacity, position, own);
        RectF rectangle = asRect(place);
        // An empty layout rectangle means no spot exists for it, and nothing is drawn.
        if (rectangle.isEmpty()) return;
        long start = point ? pointDrawnAt : bankDrawnAt;
        float progress = progress(start, now, point ? PUBLIC_DRAW_MS : CARD_MOVE_MS);
        if (start > 0 && progress < 1f) {
            playDrawAt(start, progress);
            drawMovingCard(canvas, value, asRect(layout.table.deck), rectangle, progress);
        } else if (atTable) {
            card(canvas, value, rectangle);
        } else if (own) {
            // Only the lower part of the viewer's own third card peeks out.
            int save = canvas.save();
            canvas.clipRect(rectangle.left, rectangle.bottom - rectangle.height() * .30f,
                    rectangle.right, rectangle.bottom);
            card(canvas, value, rectangle);
            canvas.restoreToCount(save);
        } else {
            card(canvas, value, rectangle);
            float radius = Math.min(7.5f * layout.table.unit, rectangle.width() * .26f);
            float centerX = rectangle.right - radius * .54f;
            float centerY = rectangle.bottom - radius;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff1d392a);
            canvas.drawCircle(centerX, centerY, radius, paint);
            text(canvas, "+1", centerX, centerY + radius * .31f, radius * 1.10f,
                    0xffe9eddc, true, radius * 1.85f);
        }
    }

    private void drawResultPanel(Canvas canvas, long now) {
        // No winning seat on a tie; -1 matches no seat.
        int winner = state.tied ? -1 : ("bank".equals(state.resultOutcome)
                ? state.bankSeat : state.pointSeat);
        String title = state.tied ? "Empate" : "Ganó " + state.playerName(winner);
        String detail = resultFooter();

        // Collect the cards and player plates the result panel should avoid.
        ArrayList<TableLayout.Bounds> places = new ArrayList<>(state.capacity + 6);
        // Table plates, player plates and seat captions are passed to the layout so the panel can
        // be placed clear of them. In result-only mode none are collected.
        ArrayList<TableLayout.Bounds> avatars = new ArrayList<>(6);
        if (!resultOnly) {
            resultHandBounds(places, state.bankCards, state.bankSeat);
            resultHandBounds(places, state.pointCards, state.pointSeat);
            for (int seat = 0; seat < state.capacity; seat++) {
                if (state.players.get(seat) == null) continue;
                int position = seatPositions[seat];
                if (position < 0 && !rosterSeat(seat)) continue;
                places.add(layout.resultPlayerPlate(seat, railViewer, state.capacity, position));
                if (position >= 0) {
                    TableLayout.Bounds avatar = layout.resultPlayerCaption(position);
                    if (avatar != null) avatars.add(avatar);
                }
            }
        }
        BaccaratSharedLayout.ResultPanel result = layout.resultPanel(
                getResources().getDisplayMetrics().density, !detail.isEmpty(),
                !resultOnly && hasRoster(), places, avatars);
        float unit = result.unit;
        RectF panel = asRect(result.box);
        RectF interactive = asRect(result.box);
        // Registers the panel so the nearby links in this frame avoid it.
        nearbyPanels.add(new RectF(interactive));
        RectF shade = asRect(result.box);
        // The shadow is the panel box shifted down 4 units and drawn underneath.
        shade.offset(0, 4f * unit);
        roundFill(canvas, shade, 13f * unit, 0x7d0b1810);
        roundFrame(canvas, panel, 13f * unit, unit, 0xff172b21, 0xff728577);
        float center = panel.centerX();
        text(canvas, title, center, panel.top + 15f * unit, 14f * unit,
                0xfff1cea2, true, panel.width() - 14f * unit);
        drawScoreRow(canvas, result, 0, "Banca", state.bankCards, state.bankSeat, winner);
        drawScoreRow(canvas, result, 1, "Punto", state.pointCards, state.pointSeat, winner);
        if (!detail.isEmpty()) {
            text(canvas, detail, panel.centerX(), panel.bottom - 8f * unit, 11f * unit,
                    0xffebeadb, false, panel.width() - 14f * unit);
        }
    }

    /**
     * Draws one result row: a frame (highlighted for the winner), the role label, the player name
     * clipped before the first card, the cards, and the total at the right.
     */
    private void drawScoreRow(Canvas canvas, BaccaratSharedLayout.ResultPanel panel,
                              int row, String label, BaccaratSharedScene.Hand hand,
                              int seat, int winner) {
        RectF box = asRect(panel.row(row));
        float unit = panel.unit;
        boolean winning = winner == seat;
        roundFrame(canvas, box, 7f * unit, unit,
                winning ? 0xff304438 : 0xff20372b, winning ? 0xffceaa76 : 0xff475c50);
        float cardsStart = panel.card(row, 0, hand.cards.size()).left;
        // Labels end just before the first card of the row.
        float labelRight = cardsStart - 5f * unit;
        scoreLabel(canvas, label, box.left + 5f * unit, box.centerY() - 4f * unit,
                10f * unit, 0xffbfd2c3, false, labelRight);
        scoreLabel(canvas, state.playerName(seat), box.left + 5f * unit,
                box.centerY() + 10f * unit, 12f * unit, 0xfff7f3e7, true, labelRight);
        for (int index = 0; index < hand.cards.size(); index++) {
            card(canvas, hand.cards.get(index),
                    asRect(panel.card(row, index, hand.cards.size())));
        }
        text(canvas, Integer.toString(hand.total.intValue()), box.right - 12f * unit,
                box.centerY() + 6f * unit, 17f * unit, 0xfff6d79f, true, 21f * unit);
    }

    /**
     * Draws left-aligned text, cut with an ellipsis to fit before the right edge.
     */
    private void scoreLabel(Canvas canvas, String value, float left, float baseline,
                            float size, int color, boolean bold, float right) {
        // Truncate with an ellipsis so the text ends before the right edge.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size);
        paint.setColor(color);
        float available = Math.max(0f, right - left);
        String visible = value;
        if (paint.measureText(visible) > available) {
            // breakText keeps room for the ellipsis width, so the cut text plus "…" still fits.
            int count = paint.breakText(visible, true,
                    Math.max(0f, available - paint.measureText("…")),
                    null);
            // Backing off a high surrogate stops a character made of two chars from being split in
            // half.
            if (count > 0 && Character.isHighSurrogate(visible.charAt(count - 1))) count--;
            visible = count > 0 ? visible.substring(0, count) + "…" : "";
        }
        canvas.drawText(visible, left, baseline, paint);
    }

    private void roundFill(Canvas canvas, RectF box, float radius, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(box, radius, radius, paint);
    }

    private void roundFrame(Canvas canvas, RectF box, float radius, float stroke,
                            int color, int frame) {
        roundFill(canvas, box, radius, color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(frame);
        paint.setStrokeWidth(stroke);
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private String resultFooter() {
        // Ties show no footer.
        if (state.tied) return "";
        ArrayList<String> rows = new ArrayList<>();
        for (BaccaratSharedScene.Prize prize : state.netPrizes) {
            if (prize.units.signum() > 0) {
                rows.add(state.playerName(prize.seat) + ": "
                        + ChipDisplay.amount(prize.units));
            }
        }
        // Positive net prizes are listed as "name: amount"; if there are none, a kept pot is
        // shown, or nothing at all.
        if (!rows.isEmpty()) return String.join(" · ", rows);
        return state.retainedPotUnits() > 0
                ? "Bote conservado · " + ChipDisplay.amount(state.retainedPotUnits()) : "";
    }

    private void resultHandBounds(ArrayList<TableLayout.Bounds> object,
                                  BaccaratSharedScene.Hand hand, int seat) {
        // Cards sit on the rail for roster seats and at the hand spots for table seats, the same
        // places seatCard uses.
        int position = seatPositions[seat];
        for (int index = 0; index < hand.cards.size(); index++) {
            object.add(position < 0
                    ? layout.railCard(seat, railViewer, state.capacity,
                    index, hand.cards.size())
                    : layout.handCard(position, index, hand.cards.size(),
                    seat == state.yourSeat));
        }
    }

    private void drawReleasedHand(Canvas canvas, int seat,
                                  BaccaratSharedScene.Hand hand, long now) {
        for (int index = 0; index < hand.cards.size(); index++) {
            RectF rectangle = seatCard(seat, index, hand.cards.size());
            // Cards flip one after another, 70 ms apart from finishedAt; with finishedAt zero they
            // appear face up at once.
            long start = finishedAt == 0 ? 0 : finishedAt + index * CARD_GAP_MS;
            float progress = progress(start, now, RESULT_MOVE_MS);
            if (progress < 1f) {
                drawFlip(canvas, hand.cards.get(index), rectangle, progress);
            } else {
                card(canvas, hand.cards.get(index), rectangle);
            }
        }
    }

    private void drawOffer(Canvas canvas) {
        if (state.offeredUnits <= 0) return;
        TableLayout.Bounds place = layout.clarity;
        float unit = layout.table.unit;
        float centerX = place.centerX();
        float width = place.width();
        float height = Math.min(12f * unit, place.height() / 5f);
        // The offer is labelled as a kept pot when all of it was carried over.
        String label = state.carriedOfferUnits == state.offeredUnits
                ? "Bote conservado" : "Oferta";
        text(canvas, label + " · " + ChipDisplay.format(state.offeredUnits),
                centerX, place.centerY() - height * .28f, height, 0xffffdfb4, true, width);
        text(canvas, "Falta · " + ChipDisplay.format(state.remainingOffer()),
                centerX, place.centerY() + height * 1.18f, height, 0xffdce9da, false, width);
    }

    private void card(Canvas canvas, BaccaratSharedScene.Card value, RectF rectangle) {
        card(canvas, value, rectangle, false);
    }

    private void card(Canvas canvas, BaccaratSharedScene.Card value, RectF rectangle, boolean gold) {
        // TableView draws the card from its face description; gold marks a bank card during
        // selection.
        JSONObject json = value.face();
        cards.drawCardFace(this, canvas, rectangle, json, gold);
    }

    private void drawBankDeal(Canvas canvas) {
        // Draws the selection card currently travelling from the deck; it is skipped if its seat
        // has been emptied.
        if (bankFrame == null || bankFrame.flying == null) return;
        if (state.players.get(bankFrame.flying.seat) == null) return;
        int seat = bankFrame.flying.seat;
        RectF destination = asRect(layout.selectionCard(seat, railViewer,
                state.capacity, seatPositions[seat]));
        drawMovingCard(canvas, bankFrame.flying.card,
                asRect(layout.table.deck), destination, bankFrame.progress);
    }

    private void drawSelectionCards(Canvas canvas) {
        // Only roster seats need this; table seats show selection cards through hand().
        if (bankFrame == null || !bankFrame.pending || previewOnly) return;
        for (int seat = 0; seat < state.capacity; seat++) {
            if (!rosterSeat(seat)) continue;
            BaccaratBankSelection.Event event = state.bankSelection.lastForSeat(
                    seat, bankFrame.staticThrough);
            if (event == null) continue;
            RectF value = asRect(layout.selectionCard(seat, railViewer,
                    state.capacity, -1));
            card(canvas, event.card, value);
        }
    }

    private static RectF asRect(TableLayout.Bounds value) {
        return new RectF(value.left, value.top, value.right, value.bottom);
    }

    private RectF seatCard(int seat, int index, int count) {
        int position = seatPositions[seat];
        // Seats with no table position put their cards on the rail.
        if (position < 0) {
            return asRect(layout.railCard(seat, railViewer, state.capacity,
                    index, count));
        }
        return asRect(layout.handCard(position, index, count,
                seat == state.yourSeat));
    }

    private static float progress(long start, long now, long duration) {
        // A zero start reads as complete. For example, start 1000, now 1165 and duration 330 give
        // 0.5; the result is clamped to 0..1.
        return start == 0 ? 1f : Math.max(0f, Math.min(1f, (now - start) / (float) duration));
    }

    private static RectF blend(RectF from, RectF to, float f) {
        return new RectF(blend(from.left, to.left, f), blend(from.top, to.top, f),
                blend(from.right, to.right, f), blend(from.bottom, to.bottom, f));
    }

    private void drawMovingCard(Canvas canvas, BaccaratSharedScene.Card value, RectF from,
                                RectF to, float progress) {
        // Travel ends at 77% of progress, and the card arcs up to 12 units high mid-flight. It
        // flips from 66% onward, so at progress 0.83 the flip is halfway and the face shows.
        float eased = ease(Math.min(1f, progress / 0.77f));
        RectF moving = blend(from, to, eased);
        // Lift the card along an arc while it travels.
        moving.offset(0, -layout.table.unit * 12f * (float) Math.sin(eased * Math.PI));
        drawFlip(canvas, value, moving, Math.max(0f, (progress - 0.66f) / .34f));
    }

    private void drawFlip(Canvas canvas, BaccaratSharedScene.Card value,
                          RectF rectangle, float phase) {
        // The card width follows |cos|, so it narrows to 6% at the halfway point and widens again.
        // Cards that are not visible do not squeeze.
        float width = value.visible()
                ? Math.max(.06f, Math.abs((float) Math.cos(phase * Math.PI)))
                : 1f;
        int save = canvas.save();
        canvas.scale(width, 1f, rectangle.centerX(), rectangle.centerY());
        // The back shows for the first half of the flip and the face for the second.
        card(canvas, phase < .5f ? BACK : value, rectangle);
        canvas.restoreToCount(save);
    }

    private void playDrawAt(long start, float progress) {
        // Draw cues sound once per draw start, at 78% progress.
        if (start > heardDraw && progress >= 0.78f) {
            heardDraw = start;
            play(TableCuePolicy.Cue.DRAW);
        }
    }

    private void drawPot(Canvas canvas, long now) {
        String caption = ChipDisplay.format(state.inPlayUnits());
        cards.drawSharedTotalPot(canvas, caption);
        // The pass notice is drawn with the pot, so it appears only while the pot is shown.
        if (active(pointPassedAt, now, POINT_PASS_MS)) {
            drawPointPass(canvas, layout.clarity, layout.table.unit);
        }
    }

    private void drawPointPass(Canvas canvas, TableLayout.Bounds anchor, float unit) {
        float centerX = anchor.centerX();
        float bottom = anchor.bottom - 8f * unit;
        float height = 20f * unit;
        float width = Math.min(anchor.width(), 166f * unit);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xf12a3b2c);
        canvas.drawRoundRect(centerX - width / 2f, bottom - height / 2f,
                centerX + width / 2f, bottom + height / 2f, 8f * unit, 8f * unit, paint);
        text(canvas, POINT_PASS, centerX, bottom + 4f * unit, 13f * unit,
                0xffffe4b8, true, width - 12f * unit);
    }

    private void drawTableResult(Canvas canvas, long now) {
        drawResultPanel(canvas, now);
        // The win cue waits until the reveal flips are done and plays once per finishedAt. When
        // animation is off, finishedAt is zero and accept() has already played it.
        if (finishedAt > heardWinner && now >= finishedAt + RESULT_MOVE_MS && !state.tied) {
            heardWinner = finishedAt;
            play(TableCuePolicy.Cue.WIN);
        }
    }

    // Chip amounts travel between a seat's bet spot and the pot stack.
    // Deposits reach the pot when their flight ends.
    private void drawFlights(Canvas canvas) {
        // Every flight lasts 950 ms. Walking backwards lets finished flights be removed while
        // iterating.
        long now = SystemClock.elapsedRealtime();
        TableLayout table = layout.table;
        float unit = table.unit;
        for (int index = flights.size() - 1; index >= 0; index--) {
            Flight flight = flights.get(index);
            float progress = Math.min(1f, (now - flight.started) / 950f);
            // Prize flights scheduled for later are skipped until their start time.
            if (progress < 0f) continue;
            if (progress >= 1f) {
                flights.remove(index);
                if (flight.toPot && arrival != null) arrival.run();
                continue;
            }
            // Flights for a seat beyond the current capacity are dropped.
            if (flight.seat >= state.capacity) {
                flights.remove(index);
                continue;
            }
            int position = seatPositions[flight.seat];
            TableLayout.Bounds pot = table.potStack;
            float seatX;
            float seatY;
            // The seat end of the path is the bet spot for a table seat, the roster panel for a
            // roster seat, and otherwise the middle of the table's lower edge.
            if (position >= 0) {
                TableLayout.Bounds bet = table.seats[position].bet;
                seatX = bet.centerX();
                seatY = bet.centerY();
            } else if (rosterSeat(flight.seat)) {
                TableLayout.Bounds roster = layout.roster(flight.seat, railViewer, state.capacity);
                seatX = roster.centerX();
                seatY = roster.centerY();
            } else {
                seatX = table.table.centerX();
                seatY = table.table.bottom - 10f * unit;
            }
            float startX = flight.toPot ? seatX : pot.centerX();
            float startY = flight.toPot ? seatY : pot.centerY();
            float endX = flight.toPot ? pot.centerX() : seatX;
            float endY = flight.toPot ? pot.centerY() : seatY;
            // Smoothstep easing along the path, plus an arc of up to 20 units.
            float phase = progress * progress * (3f - 2f * progress);
            float x = startX + (endX - startX) * phase;
            float y = startY + (endY - startY) * phase
                    - 20f * unit * (float) Math.sin(progress * Math.PI);
            // A deposit shows "−" for the first half of its trip and "+" after that; payouts
            // always show "+".
            String value = (progress < 0.5f && flight.toPot ? "−" : "+")
                    + ChipDisplay.format(flight.units);
            cards.drawSharedChipBadge(canvas, x, y, value,
                    flight.toPot ? progress : 0.52f + progress * 0.48f,
                    Math.min(1f, (1f - progress) * 9.5f), getWidth(), getHeight());
        }
    }

    /**
     * Draws text centred on centerX. Text wider than width is squeezed horizontally instead of
     * cut: 200 px of text in 150 px scales to 0.75.
     */
    private void text(Canvas canvas, String value, float centerX, float baseline,
                      float size, int color, boolean bold, float width) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(size);
        float scale = paint.measureText(value) > width ? width / paint.measureText(value) : 1f;
        canvas.save();
        canvas.translate(centerX, baseline);
        canvas.scale(scale, 1f);
        canvas.drawText(value, 0, 0, paint);
        canvas.restore();
    }

    private static boolean active(long start, long now, long duration) {
        // Zero start means inactive; otherwise it is active until start plus duration.
        return start > 0 && now < start + duration;
    }

    private static float ease(float value) {
        // Smoothstep curve: 0.5 maps to 0.5 and 0.25 to 0.15625, so motion starts and ends slowly.
        return value * value * (3f - 2f * value);
    }

    private static float blend(float a, float b, float f) {
        // Linear interpolation; f of 0 gives a and f of 1 gives b.
        return a + (b - a) * f;
    }
}
