package com.pelrera.app;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.HashSet;
import org.json.JSONObject;

public final class TableView extends View {
    public interface SeatListener { void choose(int seat); }
    private static final String[] CLASSIC_FACE_NAMES = {"card_as", "card_ah", "card_ad", "card_ac", "card_js", "card_jh", "card_jd", "card_jc", "card_qs", "card_qh", "card_qd", "card_qc", "card_ks", "card_kh", "card_kd", "card_kc"};
    private JSONObject room;
    private TableLayout layout;
    private SeatListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF[] targets = new RectF[6];
    /**
     * Maps each logical seat to the chair index passed to layout.chair.
     */
    private final int[] visualSeats = new int[6];
    private Runnable ownBalanceListener;
    private final Paint photoPaint;
    private float unit;
    private boolean ownBalancePressed;
    private final HashSet<String> winningCards;
    private final CardSqueeze squeeze;
    private float squeezeCardWidth;
    private final RectF squeezeTouchBounds;
    private boolean squeezeTouch;

    static final class SharedSeat {
        final String userId;
        final String name;
        final String balance;
        final String currency;
        final int logical;
        final int portrait;
        final boolean own;
        final boolean turn;
        final boolean winner;
        final boolean hasCards;
        final boolean timed;
        final boolean extra;
        final long normal;
        final long reserve;
        final long duration;

        SharedSeat(String userId, String name, String balance, String currency, int logical, int portrait, boolean own, boolean turn, boolean winner, boolean hasCards, boolean timed, boolean extra, long normal, long reserve, long duration) {
            this.userId = userId;
            this.name = name;
            this.balance = balance;
            this.currency = currency;
            this.logical = logical;
            this.portrait = portrait;
            this.own = own;
            this.turn = turn;
            this.winner = winner;
            this.hasCards = hasCards;
            this.timed = timed;
            this.extra = extra;
            this.normal = normal;
            this.reserve = reserve;
            this.duration = duration;
        }
    }
    private static final class Bubble {
        final String text;
        final long expires;
        Bubble(String text, long expires) { this.text = text; this.expires = expires; }
    }

    private void card(Canvas canvas, JSONObject card, float left, float top, float width, float height, boolean hidden, boolean faded, float turn, boolean selected, boolean winner, View view) {
        protectNearbyCard(canvas, left, top, width, height);
        canvas.save();
        // The margin of four units covers the shadow offset and the selection outline, so both
        // fade with the card. The restore at the end pops this layer as well as the save above.
        if (faded) { float margin = unit*4; canvas.saveLayerAlpha(left-margin, top-margin, left+width+margin, top+height+margin, 105); }
        // The horizontal scale never drops below .035, so a card mid-flip still shows as a sliver
        // instead of collapsing to zero width.
        float local = Math.max(.035f, turn);
        canvas.scale(local, 1f, left + width / 2f, top + height / 2f);
        RectF shadow = new RectF(left+unit, top+unit*2, left+width+unit, top+height+unit*2); fill(canvas, shadow, width*.09f, 0x820A1912);
        RectF face = new RectF(left, top, left+width, top+height); float radius = width*.09f;
        gradient(canvas, face, radius, 0xFFFFFEF7, 0xFFFAF1DF); paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFD6BD9B);
        paint.setStrokeWidth(Math.min(unit*1.2f, width*.04f)); canvas.drawRoundRect(face, radius, radius, paint); paint.setStyle(Paint.Style.FILL);
        if (hidden) {
            RectF back = new RectF(left+unit*2, top+unit*2, left+width-unit*2, top+height-unit*2); fill(canvas, back, width*.055f, 0xFF355A47);
            int save = canvas.save(); canvas.clipRect(back); paint.setColor(0x78B7AE76); paint.setStrokeWidth(unit*.65f);
            // The lines run from -height to width+height so the diagonals still cover every corner
            // of the back once it is clipped.
            for (float x=-height; x<width+height; x+=unit*4) { canvas.drawLine(left+x,top,left+x+height,top+height,paint); canvas.drawLine(left+x,top+height,left+x+height,top,paint); }
            canvas.restoreToCount(save); fill(canvas, new RectF(left+width*.25f,top+height*.33f,left+width*.75f,top+height*.68f), width*.08f, 0xEE263E30);
            LogoView.drawEmblem(canvas, left+width*.29f, top+height*.36f, width*.42f);
        } else if (card != null) {
            String rank = card.optString("rank"), suit = suit(card.optString("suit"));
            // Hearts and diamonds are drawn red and the other suits dark.
            int color = card.optString("suit").equals("H") || card.optString("suit").equals("D") ? 0xFFB92438 : 0xFF1E2926;
            Bitmap art = classicFace(view, rank, card.optString("suit"));
            if (art != null) {
                Path clip = new Path();
                clip.addRoundRect(face, radius, radius, Path.Direction.CW);
                int marker = canvas.save();
                canvas.clipPath(clip);
                photoPaint.setAlpha(255);
                canvas.drawBitmap(art, null, face, photoPaint);
                canvas.restoreToCount(marker);
            } else {
                int marker = canvas.save();
                cardIndex(canvas, rank, suit, left, top, width, height, color);
                // The index is drawn a second time, turned 180 degrees about the centre, to fill
                // the opposite corner.
                canvas.rotate(180, left + width / 2f, top + height / 2f);
                cardIndex(canvas, rank, suit, left, top, width, height, color);
                canvas.restoreToCount(marker);
                if (rank.equals("J") || rank.equals("Q") || rank.equals("K")) text(canvas, rank, left+width/2f, top+height*.59f, width*.46f, color, true);
                else pips(canvas, rank, suit, left, top, width, height, color);
            }
            if (!showingResult() && !winningCards.isEmpty() && !selected && winner) fill(canvas, new RectF(left,top,left+width,top+height), width*.08f, 0x3C17291C);
        }
        if (selected) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit*2); paint.setColor(0xFFE6C16B); canvas.drawRoundRect(new RectF(left-unit,top-unit,left+width+unit,top+height+unit), width*.08f, width*.08f, paint); paint.setStyle(Paint.Style.FILL); }
        canvas.restore();
        if (faded) canvas.restore();
    }

    private Bitmap classicFace(View owner, String rank, String suit) {
        // Number cards, including the two-character "10", return null here, so the caller draws
        // index and pips instead of a bitmap.
        if (rank.length() != 1 || suit.length() != 1) return null;
        // The rank index times four plus the suit index picks the name, so CLASSIC_FACE_NAMES must
        // stay rank-major in AJQK order and suit-minor in SHDC order. For example, queen of
        // diamonds gives 2*4+2 = 10, which is "card_qd".
        int rankIndex = "AJQK".indexOf(rank.charAt(0));
        int suitIndex = "SHDC".indexOf(suit.charAt(0));
        return rankIndex < 0 || suitIndex < 0 ? null
            : AppImageStore.get(owner, CLASSIC_FACE_NAMES[rankIndex * 4 + suitIndex]);
    }
    private void cardIndex(Canvas canvas, String rank, String suit, float left, float top, float width, float height, int color) {
        float x = left + width * .18f; paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        // A two-character rank uses a smaller size so it fits the same corner.
        paint.setTextSize(width * (rank.length() > 1 ? .22f : .28f)); canvas.drawText(rank, x, top + height * .21f, paint); text(canvas, suit, x, top + height * .39f, width * .14f, color, false);
    }
    private void pips(Canvas canvas, String rank, String suit, float left, float top, float width, float height, int color) {
        float size = width * (rank.equals("A") ? .45f : rank.equals("8")||rank.equals("9")||rank.equals("10") ? .17f : .19f);
        for (float[] point : CardPips.centers(rank)) {
            float x = left + point[0] * width, y = top + point[1] * height;
            // Pips in the lower half are drawn upside down, as on printed cards.
            int state = canvas.save(); if (point[1] > .5f) canvas.rotate(180, x, y);
            text(canvas, suit, x, y + size * .31f, size, color, false); canvas.restoreToCount(state);
        }
    }

    /**
     * The shader is cleared because paint is shared and may still hold one from an earlier
     * gradient.
     */
    private void path(Canvas canvas, Path path, int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawPath(path, paint); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN && isSqueezingCards()
            && squeezeTouchBounds.contains(event.getX(), event.getY())) {
            squeezeTouch = squeeze.press(x, y);
            if (squeezeTouch) return true;
        }
        // Once the squeeze owns a gesture, every later event goes to it until it ends, including
        // moves outside the touch bounds.
        if (squeezeTouch) {
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                // The drag is also applied on UP so the final finger position counts before the
                // release.
                squeeze.drag(x, y, squeezeCardWidth,
                    ViewConfiguration.get(getContext()).getScaledTouchSlop());
            }
            // A second finger ends the squeeze just as lifting or cancelling does.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
                squeezeTouch = false;
                squeeze.release(SystemClock.uptimeMillis());
            }
            invalidate();
            return true;
        }
        // A press counts only if it starts inside the balance area. Sliding out clears it, and the
        // click fires only when UP lands inside.
        if (action == MotionEvent.ACTION_DOWN || ownBalancePressed) {
            RectF balance = ownBalanceBounds();
            boolean inside = balance != null && balance.contains(event.getX(), event.getY());
            if (action == MotionEvent.ACTION_DOWN) ownBalancePressed = inside;
            else if (action == MotionEvent.ACTION_UP) {
                ownBalancePressed = false;
                if (inside) {
                    performClick();
                    ownBalanceListener.run();
                }
                return true;
            } else if (!inside || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) ownBalancePressed = false;
            if (ownBalancePressed) return true;
        }
        if (seatingEnabled() && layout != null && event.getAction() == MotionEvent.ACTION_UP) {
            float pointX = event.getX(), pointY = event.getY();
            // Chairs are tested before the wider seat targets, so a tap on a chair picks that
            // chair's seat even where targets overlap. Only empty, unreserved seats react.
            for (int seat=0; seat<seatLimit(); seat++) if (player(seat) == null && !reserved(seat) && rect(layout.chair(visualSeats[seat])).contains(pointX,pointY)) {
                performClick();
                listener.choose(seat);
                return true;
            }
            for (int seat=0; seat<seatLimit(); seat++) if (player(seat) == null && !reserved(seat) && targets[seat].contains(pointX,pointY)) {
                performClick();
                listener.choose(seat);
                return true;
            }
        }
        // Every event is consumed so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // These action ids must match the checks in performAccessibilityAction.
        if (isSqueezingCards()) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            android.R.attr.readPermission, "Mostrar mis cartas"));
        if (ownBalanceBounds() != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            android.R.attr.permission, "Abrir historial personal de fichas"));
        if (seatingEnabled()) {
            JSONObject rules = room.optJSONObject("rules");
            int seats = rules == null ? 6 : rules.optInt("maxPlayers", 6);
            // Seat actions use ids 16842752 + seat index.
            for (int seat=0; seat<Math.min(6, seats); seat++) if (player(seat) == null && !reserved(seat)) info.addAction(
                new AccessibilityNodeInfo.AccessibilityAction(16842752 + seat,
                    "Tomar asiento " + (seat + 1)));
        }
    }

    @Override public boolean performAccessibilityAction(int actionId, Bundle arguments) {
        if (actionId == android.R.attr.readPermission && isSqueezingCards()) {
            revealSqueezedCards();
            return true;
        }
        if (actionId == android.R.attr.permission && ownBalanceBounds() != null) {
            ownBalanceListener.run();
            return true;
        }
        // Any id in 16842752 to 16842757 is handled here. A seat past maxPlayers, taken or
        // reserved returns false instead of reaching super.
        int seat = actionId - 16842752;
        if (seatingEnabled() && seat >= 0 && seat < 6) {
            JSONObject rules = room.optJSONObject("rules");
            if (seat < (rules == null ? 6 : rules.optInt("maxPlayers", 6))
                && player(seat) == null && !reserved(seat) && listener != null) {
                listener.choose(seat);
                return true;
            }
            return false;
        }
        return super.performAccessibilityAction(actionId, arguments);
    }
    /**
     * This always reports the click as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * Smoothstep, 3v² − 2v³: it maps 0, .5 and 1 to themselves and eases both ends. For example,
     * .25 gives .15625. Input is expected in 0..1.
     */
    private static float smoothSqueeze(float value) { return value*value*(3f-2f*value); }
    private void advanceAuthorizedPresentation() {}
}
