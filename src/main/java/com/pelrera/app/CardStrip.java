/*
 * Shows a timer row, a row of tappable card faces and a row of keep, confirm and cancel buttons
 * for choosing cards to swap in a draw or to show at the end of a hand. bind() rebuilds the faces
 * and sets the mode and limit. paint() pushes the caller's selection, timer and turn state into
 * the views and may run repeatedly. place() positions the strip on the surface away from the
 * renderer's obstacles. Taps change nothing here: they go to Actions, and the next paint() shows
 * the result. The shared TableView draws each face and exchanges geometry with place().
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draw/showdown controls located in the own-hand strip. */
public final class CardStrip extends LinearLayout {
    /**
     * Callbacks for the strip's controls. toggle receives the face's position in the bound hand,
     * not a card id.
     */
    public interface Actions {
        /**
         * Called on each tap of an enabled face; the face looks chosen only after the caller's
         * next paint().
         */
        void toggle(int index);
        void keep();
        void confirm();
        void cancel();
    }

    /**
     * Draws every face, supplies hand bounds and obstacles, and receives the choice and control
     * areas from place().
     */
    private final TableView renderer;
    private final Actions actions;
    private final boolean landscape;
    /**
     * First child; paint() hides it except during an active draw.
     */
    private final TextView timer;
    private final LinearLayout cards;
    /**
     * Removed and re-added by each bind(), which puts it above or below cards.
     */
    private final LinearLayout buttons;
    private final Button keep;
    private final Button confirm;
    private final Button cancel;
    /**
     * Same order as the hand passed to bind() and as the children of cards. Indices from paint()
     * and faceBounds() rely on this.
     */
    private final ArrayList<Face> faces = new ArrayList<>();
    /**
     * Only limits choices in "draw", and only when it is smaller than the number of faces.
     */
    private int maximumSelection;
    /**
     * True only after a bind() with action "draw"; the button order and the geometry work in
     * place() depend on it.
     */
    private boolean drawing;
    /**
     * These two fields survive bind(), so faces built for a new hand pick up a running cue when
     * they draw.
     */
    private boolean ownTurnCue;
    private long ownTurnCueStarted;

    /**
     * renderer and actions are kept for the strip's lifetime; nothing here replaces them.
     */
    public CardStrip(Context context, TableView renderer, Actions actions) {
        super(context);
        this.renderer = renderer;
        this.actions = actions;
        // Read once at construction, so the sizes below do not follow a later orientation change.
        landscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        // Children are added as timer, cards, buttons; bind() may later move buttons above cards.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0x00000000);
        setPadding(0, 0, 0, 0);
        setTag("cards.strip60");
        timer = new TextView(context);
        timer.setTextColor(0xFFBCF4D8);
        timer.setTextSize(12);
        timer.setGravity(Gravity.CENTER);
        addView(timer, new LayoutParams(LayoutParams.MATCH_PARENT, dp(16)));
        cards = new LinearLayout(context);
        cards.setGravity(Gravity.CENTER);
        // This row height holds until matchHandSize replaces it while drawing.
        addView(cards, new LayoutParams(LayoutParams.WRAP_CONTENT,
                dp(landscape ? 76 : 98)));
        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        // Handlers call Actions unconditionally. paint() disables the buttons that must not fire,
        // and a disabled button receives no clicks.
        keep = control("Conservar", () -> actions.keep());
        confirm = control("Cambiar", () -> actions.confirm());
        cancel = control("Cancelar", () -> actions.cancel());
        buttons.addView(keep);
        buttons.addView(confirm);
        buttons.addView(cancel);
        addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT,
                dp(landscape ? 32 : 36)));
        // A non-clickable strip does not consume touches on its empty area.
        setClickable(false);
    }

    /**
     * Rounds to whole pixels. At density 2.75, dp(5) is 13.75, which becomes 14.
     */
    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Every button gets the same fixed 78dp width and row height, so captions must fit within it.
     */
    private Button control(String text, Runnable action) {
        Button button = new RaisedButton(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setTextColor(0xFFEFF9F2);
        button.setPadding(dp(5), 0, dp(5), 0);
        // Both the TextView and the View minimums are zeroed so the button can shrink to the 78dp
        // by 32/36dp set below.
        button.setMinimumHeight(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(0x9913221B);
        fill.setCornerRadius(dp(5));
        fill.setStroke(dp(1), 0xFF355341);
        button.setBackground(fill);
        LayoutParams params = new LayoutParams(dp(78),
                dp(landscape ? 32 : 36));
        params.setMargins(dp(2), 0, dp(2), 0);
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    public void bind(JSONArray hand, String action) {
        // With the limit equal to the hand size, paint() never treats the draw as limited.
        bind(hand, action, hand.length());
    }

    /**
     * Must run before paint(), place() or faceBounds() reflect a new hand. A limit at or above the
     * hand size means no limit in paint().
     */
    public void bind(JSONArray hand, String action, int selectionLimit) {
        maximumSelection = selectionLimit;
        // Any other action, such as "show", counts as not drawing. action must not be null.
        drawing = action.equals("draw");
        // Drawing puts the buttons between the timer and the cards; otherwise
        // they go below the cards.
        removeView(buttons);
        addView(buttons, drawing ? 1 : 2);
        // Rebuilding drops every chosen flag. paint() must follow to restore the selection.
        cards.removeAllViews();
        faces.clear();
        // An empty hand leaves cards with no children. paint() and faceBounds() then loop zero
        // times, and place() reports no choice areas.
        for (int index = 0; index < hand.length(); index++) {
            Face face = new Face(getContext(), hand.optJSONObject(index));
            face.setTag("cards.choice60." + index);
            String verb = drawing ? "Cambiar" : "Enseñar";
            // Positions are spoken from 1: index 0 is announced as carta 1.
            face.setContentDescription(verb + " carta " + (index + 1) + ": " +
                    face.card.optString("rank") + " " +
                    face.card.optString("suit"));
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            final int selected = index;
            face.setOnClickListener(view -> actions.toggle(selected));
            LayoutParams params = new LayoutParams(dp(landscape ? 48 : 62),
                    dp(landscape ? 68 : 88));
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            // Faces are added to cards and to faces together, keeping the two in the same order.
            cards.addView(face, params);
            faces.add(face);
        }
        // keep only exists in a draw; confirm and cancel are governed by paint().
        keep.setVisibility(drawing ? VISIBLE : GONE);
    }

    /**
     * choosen is the caller's count of chosen cards. Faces beyond selected.length count as not
     * chosen.
     */
    public void paint(String action, int choosen, boolean[] selected,
                      boolean prepared, boolean sent, boolean active,
                      long seconds, boolean hasTurn) {
        // INVISIBLE rather than GONE keeps the 16dp row in place, so the cards do not shift when
        // the timer hides.
        timer.setVisibility(action.equals("draw") && active ? VISIBLE : INVISIBLE);
        // The caption updates even while the timer is hidden, so it is current when shown.
        caption(timer, seconds + " s");
        description(timer, seconds + " segundos para elegir cartas");
        // With 5 faces, a limit of 3 makes a draw limited. The two-argument bind() sets the limit
        // to 5, so that draw is not limited.
        boolean limited = action.equals("draw") && maximumSelection < faces.size();
        for (int index = 0; index < faces.size(); index++) {
            Face face = faces.get(index);
            boolean chosen = index < selected.length && selected[index];
            // Invalidates only on a change, so repeated paint calls don't redraw every face.
            if (face.chosen != chosen) {
                face.chosen = chosen;
                face.invalidate();
            }
            // Once the limit is reached, unchosen faces are disabled and chosen ones stay enabled
            // so they can be released. With a limit of 3, 5 cards and 3 chosen, the two others are
            // disabled.
            face.setEnabled(hasTurn && (!limited || chosen ||
                    choosen < maximumSelection));
            // Mirrors chosen into the view's selected state, which accessibility services can
            // read.
            face.setSelected(chosen);
        }
        // Without the turn every control and face is disabled.
        keep.setEnabled(hasTurn);
        // Needs at least one chosen card and no request already prepared.
        confirm.setEnabled(hasTurn && !prepared && choosen > 0);
        // In "show" it is always offered. In "draw" it only appears for a prepared request waiting
        // outside the active turn.
        cancel.setVisibility(action.equals("show") ||
                (action.equals("draw") && prepared && !active) ?
                VISIBLE : GONE);
        // cancel may be visible yet disabled when it is not the player's turn.
        cancel.setEnabled(hasTurn);
        // Precedence is sent, then prepared, then the count. An active draw with 2 chosen reads
        // "Cambiar 2".
        caption(confirm, sent ? "Enviado" : prepared ? "Preparado" :
                (action.equals("show") ? "Enseñar " : active ? "Cambiar " :
                        "Preparar ") + choosen);
        description(keep, "Conservar todas las cartas");
        // The spoken description follows the caption's precedence and adds "cartas" after the
        // count.
        description(confirm, sent ? "Pedido enviado; esperando confirmación" :
                prepared ? "Pedido preparado; esperando tu turno" :
                        (action.equals("show") ? "Enseñar " : active ? "Cambiar " : "Preparar cambio de ") +
                                choosen + " cartas");
        description(cancel, action.equals("show") ?
                "Cerrar selección sin enseñar" :
                "Cancelar pedido preparado");
        // Checks show first, then a prepared request, then whether the draw is limited.
        description(this, action.equals("show") ? "Elegir cartas para enseñar al final de la mano" : prepared ? "Pedido preparado. Tus segundos empiezan cuando llegue tu turno" : limited ? "Puedes cambiar hasta " + maximumSelection + " cartas o conservarlas todas" : "Elige cartas para cambiar; puedes conservarlas todas");
    }

    /**
     * Skips the setter when the text is unchanged, because paint() runs repeatedly with the same
     * values.
     */
    private static void caption(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    /**
     * Same unchanged-value check as caption(), for content descriptions.
     */
    private static void description(View view, String value) {
        if (!TextUtils.equals(view.getContentDescription(), value)) view.setContentDescription(value);
    }

    /** Positions the strip near the own hand, avoiding the renderer's obstacles. */
    public void place(FrameLayout surface, RectF ownCard) {
        // Does nothing until the surface has been laid out.
        if (surface == null || ownCard == null || surface.getWidth() == 0 ||
                surface.getHeight() == 0) return;
        // The live hand's bounds are used only while drawing.
        TableLayout.Bounds[] hand = drawing ? renderer.ownCardBounds() : null;
        // Resizing comes before measure(), so the measured size already uses the new face size.
        if (hand != null) matchHandSize(hand[0]);
        // AT_MOST keeps the measured strip within the surface.
        measure(View.MeasureSpec.makeMeasureSpec(surface.getWidth(),
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(
                surface.getHeight(), View.MeasureSpec.AT_MOST));
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Without the live hand, the strip sits one gap above ownCard: with ownCard.top 600,
        // height 150 and gap 22, top is 428 before clamping.
        int gap = dp(8);
        // The strip's bottom lands 6dp below the hand's bottom. That is the 4dp face margin plus
        // the 2dp drawing inset, so the drawn choice cards line up with the live hand's bottom
        // edge.
        int top = hand == null ? Math.round(ownCard.top) - height - gap :
                Math.round(hand[0].bottom) - height + dp(6);
        // The hand's centre spans from the first card's left edge to the last card's right edge.
        float ownCenter = hand == null ? ownCard.centerX() :
                (hand[0].left + hand[hand.length - 1].right) / 2.0f;
        // Centred on the hand, then clamped into the surface. If the strip is wider than the
        // surface, it is pinned to 0.
        int left = Math.max(0, Math.min(Math.round(ownCenter - width / 2.0f),
                surface.getWidth() - width));
        // Clamped like left; a strip taller than the surface is pinned to 0.
        top = Math.max(0, Math.min(top, surface.getHeight() - height));
        // placeCardStrip may move the clamped position away from the obstacles. Its result, not
        // left and top, drives the margins and the areas below.
        TableLayout.Bounds candidate = TableLayout.placeCardStrip(left, top,
                width, height, surface.getWidth(), surface.getHeight(), gap,
                renderer.cardStripObstacles());
        // Areas are reported only when there are faces to choose from and a live hand to size
        // them.
        if (drawing && hand != null && !faces.isEmpty()) {
            // While drawing the buttons sit under the timer and the cards
            // below them; both areas are handed to the renderer.
            int choiceWidth = cards.getMeasuredWidth();
            int choiceHeight = cards.getMeasuredHeight();
            // cards and buttons are centred horizontally in the strip, as the strip's CENTER
            // gravity places them.
            float choiceLeft = candidate.left + (width - choiceWidth) / 2.0f;
            float buttonWidth = buttons.getMeasuredWidth();
            float buttonHeight = buttons.getMeasuredHeight();
            float buttonLeft = candidate.left + (width - buttonWidth) / 2.0f;
            // chooserTop is the top of the buttons row, just under the timer. buttonTop is the top
            // of the cards row. This relies on the draw child order set in bind() and the zero
            // padding set in the constructor.
            float chooserTop = candidate.top + timer.getMeasuredHeight();
            float buttonTop = chooserTop + buttonHeight;
            // 6dp is the 4dp face margin plus the 2dp drawing inset. Vertically the chooser
            // therefore matches the drawn cards.
            float inset = dp(6);
            TableLayout.Bounds chooser = new TableLayout.Bounds(
                    choiceLeft + inset, buttonTop + inset,
                    choiceLeft + choiceWidth - inset,
                    buttonTop + choiceHeight - inset);
            TableLayout.Bounds controls = new TableLayout.Bounds(
                    buttonLeft, chooserTop, buttonLeft + buttonWidth,
                    buttonTop);
            // The live hand card's width and height go with the two areas.
            renderer.arrangeChoiceDiscards(chooser, controls, hand[0].width(),
                    hand[0].height());
        }
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) getLayoutParams();
        // The cast requires the strip to be a child of a FrameLayout. Params are reset only when
        // the truncated position changes.
        if (params.topMargin != (int) candidate.top || params.leftMargin !=
                (int) candidate.left) {
            // TOP|LEFT gravity makes the margins act as absolute offsets within the surface.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.topMargin = (int) candidate.top;
            params.leftMargin = (int) candidate.left;
            setLayoutParams(params);
        }
    }

    /** Makes the choice faces use the live hand's rendered card size. */
    private void matchHandSize(TableLayout.Bounds measured) {
        // 2dp on each side, matching the inset onDraw leaves around the card.
        int border = dp(2) * 2;
        // At density 2, border is 8, so a 52.4 by 76.6 hand card gives a 60 by 85 face.
        int width = Math.round(measured.width()) + border;
        int height = Math.round(measured.height()) + border;
        for (Face face : faces) {
            LayoutParams params = (LayoutParams) face.getLayoutParams();
            if (params.width != width || params.height != height) {
                params.width = width;
                params.height = height;
                face.setLayoutParams(params);
            }
        }
        LayoutParams params = (LayoutParams) cards.getLayoutParams();
        // Adds the 4dp top and bottom face margins.
        int total = height + dp(4) * 2;
        // The cards row height only changes with the face size, which avoids a relayout on every
        // place().
        if (params.height != total) {
            params.height = total;
            cards.setLayoutParams(params);
        }
    }

    /**
     * The rendered geometry is measured from the real face views. The bounds
     * are in the given view's coordinates; null while the strip is not shown
     * or not laid out.
     */
    RectF[] faceBounds(View table) {
        // Positions are converted through window coordinates, so table need not be an ancestor.
        // The 2dp inset matches the area onDraw paints.
        if (!isShown() || getWidth() == 0 || getHeight() == 0) return null;
        int[] tablePosition = new int[2];
        int[] position = new int[2];
        table.getLocationInWindow(tablePosition);
        // bounds[i] belongs to hand position i, in the same order as faces.
        RectF[] bounds = new RectF[faces.size()];
        for (int index = 0; index < faces.size(); index++) {
            Face face = faces.get(index);
            face.getLocationInWindow(position);
            int x = position[0] - tablePosition[0];
            int y = position[1] - tablePosition[1];
            int inset = dp(2);
            bounds[index] = new RectF(x + inset, y + inset,
                    x + face.getWidth() - inset, y + face.getHeight() - inset);
        }
        // An empty hand returns an empty array, not null.
        return bounds;
    }

    void ownTurnCue(boolean active, long startedAt) {
        // A new start time restarts the pulse even if the cue was already on.
        if (active != ownTurnCue || startedAt != ownTurnCueStarted) {
            ownTurnCue = active;
            ownTurnCueStarted = startedAt;
            for (Face face : faces) face.invalidate();
        }
    }

    /**
     * Keeps its card and chosen flag. All card drawing is delegated to renderer.drawCardFace, and
     * taps reach Actions through bind()'s listener.
     */
    private final class Face extends View {
        final JSONObject card;
        /**
         * Written only by paint(); onDraw passes it to the renderer.
         */
        boolean chosen;

        Face(Context context, JSONObject card) {
            super(context);
            this.card = card;
            // Focusable so faces can be reached without touch, and clickable so the bind()
            // listener fires.
            setFocusable(true);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The 2dp inset on each side is the same one faceBounds() reports and matchHandSize()
            // adds back.
            RectF bounds = new RectF(dp(2), dp(2), getWidth() - dp(2),
                    getHeight() - dp(2));
            // When animators are disabled, the pulse is computed in its still form and no
            // follow-up frames are posted.
            boolean animations = ValueAnimator.areAnimatorsEnabled();
            // The cue start is compared against this clock, so ownTurnCueStarted must share the
            // uptimeMillis time base.
            long now = SystemClock.uptimeMillis();
            // Without the cue the scale is 1, so the card draws at rest.
            float pulse = ownTurnCue ?
                    TableCuePolicy.pulse(ownTurnCueStarted, now,
                            !animations) : 1.0f;
            // Caps the pulse so the scaled card stays inside the view. A 62 by 88dp face draws 58
            // by 84dp, which allows at most about 1.048.
            float screenFit = Math.min(getWidth() /
                            Math.max(1.0f, bounds.width()),
                    getHeight() / Math.max(1.0f, bounds.height()));
            float scale = Math.min(pulse, screenFit);
            // Restoring the save keeps the scale from leaking into later drawing on this canvas.
            int layer = canvas.save();
            // Scaling about the bounds' centre makes the card grow evenly on all sides.
            canvas.scale(scale, scale, bounds.centerX(), bounds.centerY());
            renderer.drawCardFace(this, canvas, bounds, card, chosen);
            canvas.restoreToCount(layer);
            // Frames are requested only in the first 560 ms after a start. A start of 0 is treated
            // as not started.
            if (ownTurnCue && ownTurnCueStarted > 0 &&
                    now - ownTurnCueStarted < 560L
                    && animations) {
                postInvalidateOnAnimation();
            }
        }
    }
}
