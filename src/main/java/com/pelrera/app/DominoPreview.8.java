package com.pelrera.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DominoPreview {
    private final Activity activity;
    private final AppPalette palette;
    private final Remote remote;
    private final FrameLayout table;
    private final Board board;
    private final TextView status;
    private final TextView potLabel;
    private final TextView ownName;
    private final LinearLayout rack;
    private final Button pass;
    private final Button again;
    private final TextView waitingStatus;
    private final LinearLayout waitingSeat;
    private final TextView waitingName;
    private final TextView waitingStack;
    private final TurnLayer turnLayer;
    private final MotionLayer motionLayer;
    private final String[] remoteNames = new String[4];
    private final String[] occupancy = new String[4];
    private final boolean[] withdrawnSeats = new boolean[4];
    private final long[] publicStacks = new long[] { -1L, -1L, -1L, -1L };
    private int remoteSeat = -1, remoteAutomaticSeat = -1, ownNameTone = -1, capacity = 4, minimumPlayers = 4;
    private int liveSeatCount;
    private DominoLongana.Arm[] longanaArms = new DominoLongana.Arm[4];
    private boolean publicObserver, remoteWaiting = true, remoteReady, remoteQueued, remoteCanStart, remoteCanRebuy, remoteStandAfterHand, remoteAutoPass, closed;
    private long remotePendingRevision = -1, remoteStake, passFee;
    private long remotePot = -1;
    private String remoteResult, remoteTableName = "", boardDescriptionBase = "";
    private Tile selected;
    private MovingTile held, remoteRequestTile;
    private RackTile touchingRack;
    private boolean tilesStocked = true, collectPending, dealPending, settledPot, finishReveal;
    private int readyForNextRound;
    private ValueAnimator rackFlight;
    private long rackReflowUntil;
    private PotFlight potFlight;
    private StakeFlight stakeFlight;
    private DominoTileFlow.Plan tileFlow;
    private final Round round = new Round();
    private long turnDeadline;
    private final ArrayList<PassTransfer> passTransfers = new ArrayList<>();
    private final ArrayList<RackTile> rackViews = new ArrayList<>();
    interface Remote {
        void play(int which, int end, int serial, long revision, boolean reversed);
        /**
         * Clients that do not support La Longana reject arm plays by default.
         */
        default void playArm(int arm, int end, int serial, long revision, boolean reversed) {
            throw new IllegalStateException("El cliente no admite La Longana.");
        }
        void pass(long revision, boolean auto);
        void next(long revision);
        void gesture(int serial, boolean down, float x, float y, boolean confirm);
        default void mute(String muteTag) {}
    }
    static final class Tile {
        final int first, second;
        boolean rackFlipped;
        Tile(int first, int second) { this.first = first; this.second = second; }
        boolean isDouble() { return first == second; }
        boolean has(int pips) { return first == pips || second == pips; }
        int other(int pips) { return first == pips ? second : first; }
        int pips() { return first + second; }
    }
    private static final class StakeFlight {
        /**
         * participants is read as a bit set, and only its count is used here. Each departure is
         * staggered by STAGGER_MS per seat index. With three participants starting at 1000, end()
         * is 1000 + 2·125 + 730 + 190 = 2170.
         */
        private static final long TRAVEL_MS = 730L, STAGGER_MS = 125L, STAY_MS = 190L;
        final int participants;
        final long stake, starts;
        int drawnArrivals = -1;
        StakeFlight(int participants, long stake, long starts) {
            this.participants = participants;
            this.stake = stake;
            this.starts = starts;
        }
        long departure(int seat) { return starts + seat * STAGGER_MS; }
        long end() { return departure(Integer.bitCount(participants) - 1) + TRAVEL_MS + STAY_MS; }
        /**
         * Nothing lands until the first TRAVEL_MS has passed. After that, one more stake lands
         * every STAGGER_MS, up to the participant count. With starts 1000 and now 1900, (1900 −
         * 1000 − 730) / 125 + 1 gives 2 arrived.
         */
        int arrived(long now) {
            if (now < starts + TRAVEL_MS) return 0;
            return Math.min(Integer.bitCount(participants), (int) ((now - starts - TRAVEL_MS) / STAGGER_MS) + 1);
        }
    }
    /**
     * The label shows only in remote play, outside the waiting room, and once a pot is known
     * (remotePot of -1 means unknown).
     */
    private void updatePotLabel() {
        boolean remotePot = remote != null && !remoteWaiting && this.remotePot >= 0L;
        potLabel.setVisibility(remotePot ? View.VISIBLE : View.GONE);
        if (remotePot) {
            // A settled pot reads 0. A running stake flight replaces that with the stakes landed
            // so far. A running pot flight is applied last, so it wins when both exist.
            long amount = settledPot ? 0L : this.remotePot;
            // With animations off, no flight advances, so the label shows the final amount
            // straight away.
            if (ValueAnimator.areAnimatorsEnabled()) {
                long now = SystemClock.uptimeMillis();
                if (stakeFlight != null) amount = stakeFlight.stake * stakeFlight.arrived(now);
                if (potFlight != null) amount = potFlight.remaining(now);
            }
            String next = "Bote · " + DominoLobby.chips(amount);
            // Text is set only when it changes, to avoid needless relayout.
            if (!next.contentEquals(potLabel.getText())) potLabel.setText(next);
        }
    }
    /**
     * Credits whose chips have not landed yet are subtracted, so the stack does not grow before
     * the animation arrives. Results are clamped at 0, and nothing is adjusted when the stack is
     * unknown or empty.
     */
    private String seatAmount(int seat) {
        long stack = publicStacks[seat];
        if (stack > 0L && !passTransfers.isEmpty() && ValueAnimator.areAnimatorsEnabled()) {
            long now = SystemClock.uptimeMillis();
            for (PassTransfer transfer : passTransfers)
                if (transfer.awaitingCredit(seat, occupancy[seat], now)) stack = Math.max(0L, stack - transfer.credit);
        }
        if (stack > 0L && potFlight != null && ValueAnimator.areAnimatorsEnabled())
            stack = Math.max(0L, stack - potFlight.pendingCredit(artSeat(seat), occupancy[seat], SystemClock.uptimeMillis()));
        return seatAmount(seat, stack);
    }
    /**
     * Order matters. In remote play an empty seat shows nothing. A withdrawn seat shows its
     * status. A known stack (>= 0) shows chips. Otherwise the visible tile count is shown,
     * singular for 1.
     */
    private String seatAmount(int seat, long publicChips) {
        if (remote != null && occupancy[seat] == null) return "";
        if (withdrawnSeats[seat]) return "Retirado";
        if (publicChips >= 0L) return DominoLobby.chips(publicChips);
        int count = board.visibleCount(seat);
        return count + (count == 1 ? " dominó" : " dominós");
    }
    /**
     * The location badge is refreshed even for an empty own seat, before the early return.
     */
    private void updateOwnSeatLabel(boolean winner) {
        TableLocationBadge.label(ownName, locationState(0), showEyes(0));
        if (remote != null && occupancy[0] == null) {
            if (ownName.length() != 0) ownName.setText("");
            return;
        }
        String ownCanonical = (winner ? "WINNER · " : "") + seatName(0);
        String ownDetail = seatDetail(0);
        String detailSuffix = ownDetail.isEmpty() ? "" : " · " + ownDetail;
        // Fitting waits until the table has a width. Before layout the full text is set
        // unsqueezed.
        if (table.getWidth() > 0) {
            // Squeeze the detail horizontally to fit, then ellipsize the name into what is left.
            int padding = ownName.getCompoundPaddingLeft() - ownName.getPaddingLeft()
                    + ownName.getCompoundPaddingRight() - ownName.getPaddingRight();
            float detailReserve = table.getWidth() - dp(36) - padding;
            // Kept at least 1 so the scale division below never divides by zero or a negative
            // width.
            float budget = Math.max(1, detailReserve);
            float normalScale = ownName.getPaint().getTextScaleX();
            // Dividing by the current scale gives the unscaled width, so repeated calls do not
            // compound the squeeze. Example: detail 400 px against a 300 px budget gives scale
            // 0.75.
            float normalWidth = ownName.getPaint().measureText(ownDetail) / normalScale;
            float scale = normalWidth > budget ? budget / normalWidth : 1f;
            if (scale != normalScale) ownName.setTextScaleX(scale);
            float nameReserve = Math.max(0, budget - ownName.getPaint().measureText(detailSuffix));
            ownCanonical = TextUtils.ellipsize(ownCanonical, ownName.getPaint(), nameReserve,
                    TextUtils.TruncateAt.END).toString();
        }
        // An empty name leaves only the detail, without a leading separator.
        String ownView = ownCanonical.isEmpty() ? ownDetail : ownCanonical + detailSuffix;
        if (!ownView.contentEquals(ownName.getText())) ownName.setText(ownView);
    }
    private String seatDetail(int seat) {
        String amount = seatAmount(seat), time = seatTime(seat);
        return amount.isEmpty() ? time : time.isEmpty() ? amount : amount + " · " + time;
    }
    /**
     * True only when this player is the sole live, non-withdrawn occupant of a remote table that
     * is still waiting.
     */
    private boolean soloWaiting() {
        return remote != null && remoteWaiting && remoteSeat >= 0 && liveSeatCount == 1
                && occupancy[0] != null && !withdrawnSeats[0];
    }
    private void updateWaitingSeat(boolean waiting) {
        waitingStatus.setVisibility(waiting ? View.VISIBLE : View.GONE);
        waitingSeat.setVisibility(waiting ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE, so the own name keeps its space while the waiting seat
        // covers it.
        ownName.setVisibility(waiting ? View.INVISIBLE : View.VISIBLE);
        if (!waiting) return;
        String name = TextUtils.isEmpty(remoteNames[0]) ? "Tú" : "Tú · " + remoteNames[0];
        if (!name.contentEquals(waitingName.getText())) waitingName.setText(name);
        long chips = publicStacks[0];
        String stack = chips < 0L ? null : DominoLobby.chips(chips);
        waitingStack.setVisibility(stack == null ? View.GONE : View.VISIBLE);
        if (stack != null && !stack.contentEquals(waitingStack.getText())) waitingStack.setText(stack);
    }
    private void refresh() {
        // A finished round drops any tile being held or touched, so no drag outlives the hand.
        if (round.finished && (held != null || touchingRack != null)) clearRackMotion();
        boolean own = ownTurn(), choosingEnd = own && selected != null, soloRoom = soloWaiting();
        // The chain is a priority list. Dealing beats waiting, waiting beats a pending
        // confirmation, and so on down to the turn text. Reordering it changes which state the
        // player sees.
        String message = dealPending || tileFlow != null && !tilesStocked && !round.finished ? "Repartiendo fichas" :
                remote != null && remoteWaiting ? soloRoom ? remoteTableName.isEmpty() ? "Mesa de dominó" : remoteTableName :
                        NextRoundCountdown.waitingForHand(liveSeatCount, readyForNextRound, minimumPlayers) :
                remote != null && (remotePendingRevision == round.revision || remoteRequestTile != null) ? "Confirmando…" :
                        remoteAutomaticSeat >= 0 ? "Victoria segura · " + seatName(relativeSeat(remoteAutomaticSeat)) :
                                round.finished ? finishReveal ? "Mano terminada" : remoteResult != null ? remoteResult : round.result() :
                                        remoteQueued ? "Entras en la próxima mano" :
                                                choosingEnd ? round.longana ? "Elige la punta donde jugar" : "Elige un extremo" :
                                                        round.turn >= 0 && withdrawnSeats[round.turn] ? "Actualizando turno…" :
                                                                round.turn >= 0 ? remote != null && round.opening == null
                                                                        ? (round.turn == 0 && !publicObserver ? "Tú sales" : "Sale " + seatName(round.turn)) :
                                                                        round.turn == 0 && !publicObserver ? "Tu turno" : "Turno de " + seatName(round.turn) :
                                                                        "";
        if (remoteWaiting && !soloRoom && remoteStake > 0) message += " · " + DominoLobby.chips(remoteStake);
        else if (round.finished && remoteStake > 0 && readyForNextRound > 0) message = readyForNextRound + "/" + Math.max(minimumPlayers, readyForNextRound) + " listos · " + message;
        if (remoteStandAfterHand) message += " · Saldrás al terminar";
        if (publicObserver) message = message.isEmpty() ? "Observando" : "Observando · " + message;
        if (!message.contentEquals(status.getText())) status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        updatePotLabel();
        updateWaitingSeat(soloRoom);
        boolean ownWins = winningSeat(0);
        updateOwnSeatLabel(ownWins);
        // The gold tone marks a winner and the green tone marks the own turn. ownNameTone caches
        // the last tone, so the background is rebuilt only on change.
        int nameTone = ownWins ? 0xFFF3C36E : own ? 0xFFB7F4D3 : 0xFFF4FFF7;
        if (ownNameTone != nameTone) {
            ownNameTone = nameTone;
            ownName.setTextColor(nameTone);
            ownName.setBackground(ownWins ? surface(0xFF3A2B16, 0xFFF3C36E, 16)
                    : own ? surface(0xFF306B4D, 0, 16) : null);
        }
        // Manual passing is offered only on the own turn, when no end is being chosen, the round
        // allows a pass, and auto-pass is off.
        boolean manualPass = own && !choosingEnd && round.canPass() && !remoteAutoPass;
        String passMessage = manualPass && passFee > 0 ? "Pasar · hasta " + DominoLobby.chips(passFee) : "Pasar";
        if (!TextUtils.equals(pass.getText(), passMessage)) pass.setText(passMessage);
        pass.setVisibility(manualPass ? View.VISIBLE : View.GONE);
        String sessionMessage = remoteCanRebuy ? "Añadir fichas"
                : remote != null && remoteWaiting ? "Empezar"
                : remoteStake <= 0 || remoteReady ? "Nueva mano" : "Apostar " + ChipDisplay.amount(remoteStake);
        if (!TextUtils.equals(again.getText(), sessionMessage)) again.setText(sessionMessage);
        String sessionDescription = !remoteCanRebuy && remoteStake > 0 && !remoteWaiting && !remoteReady
                ? "Apostar " + DominoLobby.chips(remoteStake) + " para jugar otra mano" : sessionMessage;
        if (!TextUtils.equals(again.getContentDescription(), sessionDescription)) again.setContentDescription(sessionDescription);
        // Locally the button appears only after the round ends. Remotely it needs permission to
        // start, no pending request for this revision, and no placement in flight. A solo waiting
        // room also needs a rebuy.
        boolean showAgain = !flowBusy() && (remote == null ? round.finished
                : remoteCanStart && (!soloRoom || remoteCanRebuy) && !placementInFlight()
                && remotePendingRevision != round.revision);
        again.setVisibility(showAgain ? View.VISIBLE : View.GONE);
        List<Tile> hand = round.hands.get(0);
        // The rack is rebuilt only when the hand differs in size or in tile identity at any
        // position. While a rack flight runs, the rebuild is deferred to a later refresh.
        boolean rebuild = hand.size() != rackViews.size();
        for (int i = 0; !rebuild && i < hand.size(); i++)
            rebuild = hand.get(i) != rackViews.get(i).tile;
        if (rebuild && rackFlight == null) updateRack(hand);
        for (RackTile view : rackViews)
            view.update(own && round.ends(view.tile) != 0, view.tile == selected);
        // The rack is hidden, and kept out of accessibility, while tiles are stocked, dealt,
        // flowing or ready to collect. This stops the real rack from showing through the
        // animation.
        boolean tilesLeaving = dealPending || tileFlow != null || tilesStocked || collectionReady();
        rack.setAlpha(tilesLeaving ? 0f : 1f);
        rack.setImportantForAccessibility(tilesLeaving ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        motionLayer.invalidate();
        String base = collectPending || tileFlow != null && tilesStocked ? "Recogiendo las fichas de dominó"
                : flowBusy() ? "Repartiendo las fichas de dominó"
                : tilesStocked ? setSize() + " fichas boca abajo, listas para repartir"
                : round.opening == null ? "Tablero de dominó vacío"
                : round.longana
                        ? "Tablero de La Longana. " + longanaBoardCount() + " fichas colocadas"
                        : "Cadena de " + round.count()
                                + " fichas. Extremos " + round.lowEnd + " y " + round.highEnd;
        // A solo waiting room replaces the board description with a count of free seats.
        if (soloRoom) {
            int seats = this.capacity;
            base = "Mesa de dominó. " + (seats - 1) + (seats == 2 ? " asiento libre" : " asientos libres");
        }
        if (!round.finished && !flowBusy() && round.turn >= 0)
            base += round.turn == 0 && !publicObserver ? ". Tu turno" : ". Turno de " + seatName(round.turn);
        for (int seat : visualSeats())
            if (seat != 0) {
                String amount = seatAmount(seat, publicStacks[seat]);
                if (!amount.isEmpty()) base += ". " + seatName(seat) + ", " + amount + (winningSeat(seat) ? ", WINNER" : "");
            }
        boardDescriptionBase = base;
        updateTurnDescription();
        board.invalidate();
        // 2048 is AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED. It prompts screen readers to
        // re-read the board while an end is being chosen.
        if (choosingEnd) board.sendAccessibilityEvent(2048);
        scheduleTurn();
        // The turn timer shows only during a live turn that has a deadline.
        turnLayer.setVisibility(closed || round.finished || flowBusy() || round.turn < 0 || turnDeadline <= 0 ? View.INVISIBLE : View.VISIBLE);
        turnLayer.invalidate();
    }

    private int longanaBoardCount() {
        // The opening tile counts as one, and arms not yet started are skipped.
        int count = round.opening == null ? 0 : 1;
        for (DominoLongana.Arm arm : longanaArms)
            if (arm != null) count += arm.tiles.length;
        return count;
    }
    /**
     * Views are reused per tile. Tile does not override equals, so matching is by identity.
     */
    private void updateRack(List<Tile> hand) {
        Map<Tile, RackTile> existing = new HashMap<>();
        boolean shiftRemaining = false;
        // Views for tiles no longer in hand are removed first, so the insert indexes below line up
        // with the hand.
        for (RackTile view : rackViews) if (!hand.contains(view.tile)) rack.removeView(view);
        else {
            existing.put(view.tile, view);
            shiftRemaining |= view.captureReflow();
        }
        rackViews.clear();
        for (int i = 0; i < hand.size(); i++) {
            Tile tile = hand.get(i);
            RackTile view = existing.get(tile);
            if (view == null) {
                view = new RackTile(tile);
                rack.addView(view, i, new LinearLayout.LayoutParams(dp(26), LinearLayout.LayoutParams.MATCH_PARENT));
            } else if (rack.indexOfChild(view) != i) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                rack.removeView(view);
                // The view is moved with its existing layout params so its current size is kept.
                rack.addView(view, i, params);
            }
            rackViews.add(view);
        }
        sizeRack();
        // If any kept tile captured a reflow, the rack is marked as reflowing for the next 164 ms.
        if (shiftRemaining) rackReflowUntil = SystemClock.uptimeMillis() + 164L;
    }
    private void sizeRack() {
        // Nothing happens before layout. updateRack calls this again once the rack has a width.
        if (rack.getWidth() <= 0) return;
        // Each tile gets an equal share of the rack, minus 2 dp of margin per side, capped at 43
        // dp and never below 1. Example: 300 px, 10 tiles at density 1 gives 300/10 − 4 = 26.
        int slot = dp(2), width = Math.max(1, Math.min(dp(43), rack.getWidth() / Math.max(1, rackViews.size()) - slot * 2));
        for (RackTile view : rackViews) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (params.width != width || params.leftMargin != slot) {
                params.width = width;
                params.setMargins(slot, 0, slot, 0);
                view.setLayoutParams(params);
            }
        }
    }
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    private Button action(String text, String tag, Runnable onClick) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(13);
        button.setSoundEffectsEnabled(false);
        button.setTextColor(palette.copperInk);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setTag(tag);
        // The ripple uses the ink colour with its alpha replaced by 0x44, so it is a translucent
        // tint.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                palette.copperInk & 0x00FFFFFF | 0x44000000),
                surface(palette.copper, palette.edge, 12), null));
        button.setOnClickListener(ignored -> onClick.run());
        return button;
    }

    private ImageButton seatButton(String label, String tag, Runnable onClick) {
        ImageButton button = new RaisedImageButton(activity);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(surface(palette.blueTile, palette.edge, 12));
        button.setImageDrawable(new HomeGlyph63("chair", palette.blue, dp(24)));
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setTag(tag);
        button.setSoundEffectsEnabled(false);
        button.setOnClickListener(ignored -> onClick.run());
        return button;
    }
    /**
     * A stroke of 0 means no border is drawn.
     */
    private GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }
}
