/*
 * Lets the player reorder lobby table cards, either by long-press drag-and-drop or by
 * accessibility move-up and move-down actions. Each move is reported through Commit together with
 * the current revision of the card's list. showRows must supply the current items before any move
 * is possible. Moves are allowed only between items on the same ladder: same section, same stake
 * and same player-created flag. During a drag, onDrag on the scroll view finds the target card
 * under the pointer, draws a marker on it, slides the cards in between to preview the result, and
 * auto-scrolls near the edges. finish restores the cards afterwards, and close cancels any active
 * drag and detaches the listener.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class LobbyTableOrder {
    static final String PERMANENT = "permanent";
    static final String TEMPORARY = "temporary";
    /**
     * Ids of the two custom accessibility actions that grip adds and that its delegate handles
     * itself.
     */
    private static final int MOVE_UP = 16023809;
    private static final int MOVE_DOWN = 16023810;

    /**
     * Receives the lobby mode, the section of the moved table, its id, the neighbor it is placed
     * next to, whether it goes after that neighbor, and the list revision.
     */
    interface Commit { void move(String mode, String list, String tableId, String targetId, boolean after, long revision); }

    static final class Item {
        final String id;
        final String section;
        final View card;
        final long stake;
        final boolean playerCreated;

        Item(String id, String section, View card, long stake, boolean playerCreated) {
            this.id = id;
            this.section = section;
            this.card = card;
            this.stake = stake;
            this.playerCreated = playerCreated;
        }

        /**
         * Two items can swap places only when all three fields match. neighbor and locateTarget
         * both rely on this test.
         */
        boolean sameLadder(Item other) {
            return playerCreated == other.playerCreated && stake == other.stake && section.equals(other.section);
        }
    }

    private final ScrollView scroll;
    private final LinearLayout rows;
    private final int ink;
    private final BooleanSupplier enabled;
    private final Commit commit;
    private final Runnable repaint;
    private final int edgeSize;
    private final int markerHeight;
    private final ArrayList<Item> items = new ArrayList<>();
    private final GradientDrawable marker = new GradientDrawable();
    private String mode = "";
    /**
     * Stays -1 until showRows supplies a revision. send skips the commit while the revision for
     * the item's section is negative.
     */
    private long permanentRevision = -1;
    private long temporaryRevision = -1;
    /**
     * touched, grabX and grabY record the last touch-down on a bound view, so start can place the
     * drag shadow where the finger was.
     */
    private View touched;
    private View origin;
    private Item dragging;
    private Item target;
    private boolean after;
    private float grabX;
    private float grabY;
    private float pointerY;
    private boolean scrolling;
    private boolean closed;
    private float previousAlpha;
    private final int[] scrollPosition = new int[2];
    private final int[] rowsPosition = new int[2];
    private final int[] shadowPosition = new int[2];
    /**
     * Kept as one Runnable instance so that removeCallbacks in stopEdgeScroll cancels the same
     * callback that postOnAnimation queued.
     */
    private final Runnable edgeScroll = this::scrollNearEdge;

    LobbyTableOrder(ScrollView scroll, LinearLayout rows, int ink, BooleanSupplier enabled, Commit commit, Runnable repaint) {
        this.scroll = scroll;
        this.rows = rows;
        this.ink = ink;
        this.enabled = enabled;
        this.commit = commit;
        this.repaint = repaint;
        float density = scroll.getResources().getDisplayMetrics().density;
        // The auto-scroll zone is 42dp at each edge. The marker is 3dp tall but never less than 2
        // pixels.
        edgeSize = Math.round(42f * density);
        markerHeight = Math.max(2, Math.round(3f * density));
        marker.setColor(ink);
        marker.setCornerRadius(markerHeight);
        // A single listener on the scroll view handles drag events for the whole list.
        scroll.setOnDragListener(this::onDrag);
    }

    /**
     * Replaces the items wholesale. neighbor and shiftNeighbors treat the list order as the
     * top-to-bottom order of the cards.
     */
    void showRows(String currentMode, long currentPermanentRevision, long currentTemporaryRevision, List<Item> currentItems) {
        mode = currentMode;
        permanentRevision = currentPermanentRevision;
        temporaryRevision = currentTemporaryRevision;
        items.clear();
        items.addAll(currentItems);
    }

    boolean dragging() {
        return dragging != null;
    }

    void bindSurface(View source, String tableId) {
        // The touch listener only records the touch-down position and returns false, so clicks and
        // long clicks still reach the view.
        source.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touched = view;
                grabX = event.getRawX();
                grabY = event.getRawY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                touched = null;
            }
            return false;
        });
        // Setting a long-click listener makes the view long-clickable, so the next call turns that
        // back off. Only views that re-enable it, as grip does, start a drag by long press.
        source.setOnLongClickListener(view -> start(view, tableId));
        source.setLongClickable(false);
    }

    ImageButton grip(Context context, String tableId) {
        ImageButton button = new ImageButton(context);
        button.setTag("lobby.order.handle." + tableId);
        button.setContentDescription("Mantén pulsado y arrastra para mover esta mesa");
        TypedValue value = new TypedValue();
        // Uses the theme's borderless ripple when the attribute resolves, and otherwise leaves the
        // default button background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
            button.setBackgroundResource(value.resourceId);
        }
        int size = Math.round(20f * context.getResources().getDisplayMetrics().density);
        button.setImageDrawable(new Grip(ink, size));
        button.setFocusable(true);
        button.setOnClickListener(view -> Toast.makeText(
                context,
                "Mantén pulsado y arrastra para mover la mesa.",
                Toast.LENGTH_SHORT
        ).show());
        bindSurface(button, tableId);
        button.setLongClickable(true);
        // Exposes move-up and move-down only when a same-ladder neighbor exists in that direction.
        // This is rechecked each time the node info is built, so it follows the latest showRows.
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (neighbor(tableId, -1) != null) {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            MOVE_UP,
                            "Subir mesa"
                    ));
                }
                if (neighbor(tableId, 1) != null) {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            MOVE_DOWN,
                            "Bajar mesa"
                    ));
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                if (action != MOVE_UP && action != MOVE_DOWN) {
                    return super.performAccessibilityAction(host, action, arguments);
                }
                Item current = find(tableId);
                // Moving up places the table before the neighbor above it. Moving down places it
                // after the neighbor below it.
                Item destination = neighbor(tableId, action == MOVE_UP ? -1 : 1);
                if (current == null || destination == null || !enabled.getAsBoolean()) {
                    return false;
                }
                send(current, destination, action == MOVE_DOWN);
                return true;
            }
        });
        return button;
    }

    private Item find(String tableId) {
        for (Item item : items) {
            if (item.id.equals(tableId)) return item;
        }
        return null;
    }

    /**
     * Walks from the table in the given direction. It skips items that differ only in section or
     * creator flag, but stops with null at the first different stake. For stakes [100 permanent,
     * 100 temporary, 100 permanent, 200], moving down from the first item skips the second and
     * returns the third, while moving down from the third returns null.
     */
    private Item neighbor(String tableId, int direction) {
        for (int index = 0; index < items.size(); index++) {
            Item current = items.get(index);
            if (!current.id.equals(tableId)) continue;
            for (int next = index + direction; next >= 0 && next < items.size(); next += direction) {
                Item destination = items.get(next);
                if (current.stake != destination.stake) return null;
                if (current.sameLadder(destination)) return destination;
            }
            return null;
        }
        return null;
    }

    /**
     * Refuses to start after close, during another drag, while disabled, for unknown tables, or
     * when the view is detached.
     */
    private boolean start(View view, String tableId) {
        Item item = find(tableId);
        if (closed || item == null || dragging() || !enabled.getAsBoolean() || !view.isAttachedToWindow()) return false;
        // A table with no movable neighbor in either direction shows a hint and starts no drag.
        if (neighbor(tableId, -1) == null && neighbor(tableId, 1) == null) {
            Toast.makeText(
                    view.getContext(),
                    "Puedes mover mesas con la misma entrada y duración.",
                    Toast.LENGTH_SHORT
            ).show();
            return false;
        }
        origin = view;
        dragging = item;
        previousAlpha = item.card.getAlpha();
        // The shadow is drawn from the card's first child when the card is a non-empty ViewGroup,
        // and from the card itself otherwise.
        View shadowSource = item.card instanceof ViewGroup && ((ViewGroup) item.card).getChildCount() > 0
                ? ((ViewGroup) item.card).getChildAt(0)
                : item.card;
        shadowSource.getLocationOnScreen(shadowPosition);
        // If the touch-down happened on this view, the shadow's touch point is the finger's offset
        // from the shadow source. For example, grabX 300 with the source at screen x 250 gives 50.
        // Otherwise the touch point is the source's center. onProvideShadowMetrics then clamps it
        // inside the shadow.
        int gripX = touched == view ? Math.round(grabX) - shadowPosition[0] : shadowSource.getWidth() / 2;
        int gripY = touched == view ? Math.round(grabY) - shadowPosition[1] : shadowSource.getHeight() / 2;
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(shadowSource) {
            @Override
            public void onProvideShadowMetrics(Point size, Point touchPoint) {
                super.onProvideShadowMetrics(size, touchPoint);
                touchPoint.set(
                        Math.max(0, Math.min(size.x - 1, gripX)),
                        Math.max(0, Math.min(size.y - 1, gripY))
                );
            }
        };
        // Passing this as local state lets onDrag ignore drags it did not start. If the drag
        // cannot start, finish clears the state already set above.
        if (!view.startDragAndDrop(ClipData.newPlainText("", ""), shadow, this, 0)) {
            finish();
            return false;
        }
        // The card is dimmed only once the drag has actually started. finish restores the alpha
        // saved in previousAlpha.
        item.card.setAlpha(0.28f);
        return true;
    }

    private boolean onDrag(View view, DragEvent event) {
        if (event.getLocalState() != this || closed || !dragging()) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                // The event Y is relative to the scroll view, which is the coordinate that
                // locateTarget and scrollDirection expect.
                pointerY = event.getY();
                locateTarget();
                scheduleEdgeScroll();
                return true;
            case DragEvent.ACTION_DROP:
                pointerY = event.getY();
                locateTarget();
                // A drop commits only when a target was found and moving is still enabled.
                // Returning false reports the drop as not handled.
                if (target != null && enabled.getAsBoolean()) {
                    send(dragging, target, after);
                    return true;
                }
                return false;
            // DRAG_ENDED arrives whether or not the drop succeeded, so cleanup and repaint happen
            // here.
            case DragEvent.ACTION_DRAG_ENDED:
                finish();
                repaint.run();
                return true;
            // Leaving the scroll view stops auto-scrolling and removes the marker and the preview
            // shifts.
            case DragEvent.ACTION_DRAG_EXITED:
                stopEdgeScroll();
                mark(null, false);
                return true;
            default:
                return false;
        }
    }

    private void send(Item source, Item destination, boolean placeAfter) {
        // Each section commits against its own revision. Any section other than temporary uses the
        // permanent revision.
        long revision = TEMPORARY.equals(source.section) ? temporaryRevision : permanentRevision;
        if (revision >= 0) commit.move(mode, source.section, source.id, destination.id, placeAfter, revision);
    }

    private void locateTarget() {
        // A pointer outside the visible height of the scroll view clears the target.
        if (pointerY < 0f || pointerY >= scroll.getHeight()) {
            mark(null, false);
            return;
        }
        scroll.getLocationOnScreen(scrollPosition);
        rows.getLocationOnScreen(rowsPosition);
        // Converts the pointer to the rows' content coordinates. For example, pointerY 100 with
        // the scroll view at screen y 200 and the rows at screen y -300 gives 600.
        float contentY = pointerY + scrollPosition[1] - rowsPosition[1];
        for (Item item : items) {
            View card = item.card;
            int top = card.getTop();
            int bottom = card.getBottom();
            int bottomMargin = bottomMargin(card);
            // The upper half of a same-ladder card places the table before it, and the lower half
            // places it after. For a card spanning 600 to 800, y 650 means before and y 750 means
            // after.
            if (item != dragging && dragging.sameLadder(item) && contentY >= top && contentY < bottom) {
                mark(item, contentY >= (top + bottom) / 2);
                return;
            }
            // The bottom-margin gap under a same-ladder card also counts as after that card, so
            // the target does not flicker between cards.
            if (item != dragging && dragging.sameLadder(item) && contentY >= bottom && contentY < bottom + bottomMargin) {
                mark(item, true);
                return;
            }
        }
        mark(null, false);
    }

    /**
     * Returns early when nothing changed, so repeated DRAG_LOCATION events do not restart the
     * shift animations.
     */
    private void mark(Item destination, boolean placeAfter) {
        if (destination == target && placeAfter == after) return;
        if (target != null) target.card.getOverlay().remove(marker);
        target = destination;
        after = placeAfter;
        shiftNeighbors(target, after);
        if (target == null) return;
        View card = target.card;
        int y = 0;
        // The marker sits along the top edge for before and along the bottom edge for after, inset
        // by its own height on each side.
        if (after) y = card.getHeight() - markerHeight;
        marker.setBounds(markerHeight, y, card.getWidth() - markerHeight, y + markerHeight);
        card.getOverlay().add(marker);
    }

    /**
     * Previews the drop by sliding cards by one step, where a step is the dragged card's height
     * plus its bottom margin. With dragging at index 1, index 4 as target and placeAfter true,
     * cards 2 to 4 move up. With dragging at index 4, index 1 as target and placeAfter false,
     * cards 1 to 3 move down. A null destination resets every offset to 0.
     */
    private void shiftNeighbors(Item destination, boolean placeAfter) {
        int draggingIndex = items.indexOf(dragging);
        int destinationIndex = items.indexOf(destination);
        int step = dragging == null ? 0 : dragging.card.getHeight() + bottomMargin(dragging.card);
        for (int index = 0; index < items.size(); index++) {
            Item current = items.get(index);
            float offset = 0f;
            if (destination != null && index > draggingIndex
                    && (index < destinationIndex || placeAfter && index == destinationIndex)) {
                offset = -step;
            }
            if (destination != null && index < draggingIndex
                    && (index > destinationIndex || !placeAfter && index == destinationIndex)) {
                offset = step;
            }
            View card = current.card;
            card.animate().cancel();
            // When the system has animations turned off, the offset is applied at once instead of
            // through the 125 ms animation.
            if (ValueAnimator.areAnimatorsEnabled()) {
                card.animate().translationY(offset).setDuration(125L).start();
            } else {
                card.setTranslationY(offset);
            }
        }
    }

    private static int bottomMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) params).bottomMargin
                : 0;
    }

    /**
     * Scrolls only while the pointer is inside an edge zone and the view can still scroll that
     * way. It returns -1 for up, 1 for down and 0 otherwise.
     */
    private int scrollDirection() {
        if (pointerY < edgeSize && scroll.canScrollVertically(-1)) return -1;
        if (pointerY > scroll.getHeight() - edgeSize && scroll.canScrollVertically(1)) return 1;
        return 0;
    }

    private void scheduleEdgeScroll() {
        // The scrolling flag keeps at most one edge-scroll callback queued at a time.
        if (scrolling || scrollDirection() == 0) return;
        scrolling = true;
        scroll.postOnAnimation(edgeScroll);
    }

    private void scrollNearEdge() {
        scrolling = false;
        if (!dragging()) return;
        int direction = scrollDirection();
        if (direction == 0) return;
        // Scrolls edgeSize / 9 pixels per frame, with a minimum of 3. At density 2, the edge zone
        // is 84 pixels and each step is 9 pixels.
        scroll.scrollBy(0, direction * Math.max(3, edgeSize / 9));
        // The content has moved under a still pointer, so the target is recomputed before the next
        // frame is queued.
        locateTarget();
        scheduleEdgeScroll();
    }

    private void stopEdgeScroll() {
        scroll.removeCallbacks(edgeScroll);
        scrolling = false;
    }

    /**
     * Safe to call more than once. It clears the marker and the translations, then restores the
     * dragged card's alpha before forgetting the drag.
     */
    private void finish() {
        stopEdgeScroll();
        mark(null, false);
        for (Item item : items) {
            item.card.animate().cancel();
            item.card.setTranslationY(0f);
        }
        if (dragging != null) {
            dragging.card.setAlpha(previousAlpha);
        }
        dragging = null;
        origin = null;
        touched = null;
    }

    /**
     * After close, start and onDrag refuse all work, and any active drag is cancelled before its
     * state is reset.
     */
    void close() {
        closed = true;
        if (origin != null) origin.cancelDragAndDrop();
        finish();
        scroll.setOnDragListener(null);
    }

    /**
     * Uses the room's playerCreated flag only when it is a real boolean, and the caller's fallback
     * otherwise.
     */
    static boolean playerCreated(JSONObject room, boolean fallback) {
        Object value = room.opt("playerCreated");
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /**
     * Uses rules.minBuyIn when a rules object exists and the room's stake otherwise. optLong gives
     * 0 when the chosen key is missing.
     */
    static long cardStake(JSONObject room) {
        JSONObject rules = room.optJSONObject("rules");
        return rules == null ? room.optLong("stake") : rules.optLong("minBuyIn");
    }

    /**
     * Draws the drag handle as two columns of three dots in the ink color.
     */
    private static final class Grip extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        Grip(int ink, int size) {
            paint.setColor(ink);
            this.size = size;
        }

        @Override
        public void draw(Canvas canvas) {
            // Dot spacing is a quarter of the bounds width, and the radius is 0.27 of the spacing.
            // At width 40, the dots sit 5 pixels either side of center, at -10, 0 and +10
            // vertically, with radius 2.7.
            float spacing = getBounds().width() / 4f;
            for (int row = -1; row <= 1; row++) {
                float y = getBounds().exactCenterY() + row * spacing;
                canvas.drawCircle(getBounds().exactCenterX() - spacing / 2f, y, spacing * 0.27f, paint);
                canvas.drawCircle(getBounds().exactCenterX() + spacing / 2f, y, spacing * 0.27f, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the dots are painted and the rest of the bounds
            // stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
