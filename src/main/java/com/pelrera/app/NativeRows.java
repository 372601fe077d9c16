/*
 * Brings a retained LinearLayout tree into line with a freshly built one, reusing matching views
 * so that focus, cursor and text in them survive. patch records each direct child's drawn position
 * and alpha and calls patchGroup to reconcile children recursively by key. It then either snaps
 * the result, or on the next pre-draw animates children from their old place into the new one
 * while new rows fade in. patchGroup consumes the source tree: views it cannot reuse are moved out
 * of source into target. A per-target revision makes a listener left by an older patch stand down.
 */
package com.pelrera.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.WeakHashMap;

/** Patches retained containers in place: unchanged descendants keep focus and cursor. */
public final class NativeRows {
    private static long nextRevision;
    /**
     * Holds the latest revision per target layout; weak keys let discarded layouts be collected.
     */
    private static final WeakHashMap<LinearLayout, Long> revisions = new WeakHashMap<>();

    private NativeRows() {}

    private static String key(View view, int index) {
        Object tag = view.getTag();
        // Tagged views match by tag wherever they sit; untagged ones match only by class and
        // position, so moving an untagged view counts as a removal plus an insertion.
        return tag == null ? view.getClass().getName() + ":" + index : "id:" + tag;
    }

    public static void patch(final LinearLayout target, final LinearLayout source, final boolean instant) {
        final long revision = ++nextRevision;
        revisions.put(target, revision);
        final IdentityHashMap<View, Float> visualTops = new IdentityHashMap<>();
        final IdentityHashMap<View, Float> visualAlphas = new IdentityHashMap<>();
        for (int index = 0; index < target.getChildCount(); index++) {
            View child = target.getChildAt(index);
            // getY includes any running translation, so a row caught mid-animation restarts from
            // where it is actually drawn.
            visualTops.put(child, child.getY());
            visualAlphas.put(child, child.getAlpha());
            child.animate().cancel();
        }
        final ArrayList<View> inserted = new ArrayList<>();
        patchGroup(target, source, inserted);
        // Alphas after patching are the end values the animation fades toward.
        final IdentityHashMap<View, Float> targetAlphas = new IdentityHashMap<>();
        for (int index = 0; index < target.getChildCount(); index++) {
            View child = target.getChildAt(index);
            targetAlphas.put(child, child.getAlpha());
        }
        // Without a window no pre-draw will come, so final values are set directly.
        if (instant || !target.isAttachedToWindow()) {
            for (int index = 0; index < target.getChildCount(); index++) {
                View child = target.getChildAt(index);
                child.animate().cancel();
                child.setTranslationY(0f);
                child.setAlpha(targetAlphas.get(child));
            }
            return;
        }
        target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // One-shot: the listener removes itself on the first draw.
                if (target.getViewTreeObserver().isAlive()) target.getViewTreeObserver().removeOnPreDrawListener(this);
                // A newer patch on this target registered its own listener, which takes over these
                // views.
                if (!Long.valueOf(revision).equals(revisions.get(target))) return true;
                for (int index = 0; index < target.getChildCount(); index++) {
                    final View child = target.getChildAt(index);
                    Float oldY = visualTops.get(child);
                    Float targetAlpha = targetAlphas.get(child);
                    // Only children present right after the patch are animated.
                    if (targetAlpha == null) continue;
                    child.animate().cancel();
                    // The view is already laid out at its new top, so it is shifted back to its
                    // old drawn Y and animated to zero: old Y 200 and new top 140 give a
                    // translation of 60.
                    float translation = oldY == null ? 0f : oldY - child.getTop();
                    float fromAlpha = oldY == null ? targetAlpha : visualAlphas.get(child);
                    if (oldY == null && inserted.contains(child)) {
                        // New rows slide down from 10 dp above their place while fading in from
                        // zero.
                        translation = -10f * target.getResources().getDisplayMetrics().density;
                        fromAlpha = 0f;
                    }
                    child.setTranslationY(translation);
                    child.setAlpha(fromAlpha);
                    // Changes of 0.01 or less are snapped instead of animated over 180 ms.
                    if (Math.abs(translation) > 0.01f || Math.abs(fromAlpha - targetAlpha) > 0.01f)
                        child.animate().translationY(0f).alpha(targetAlpha).setDuration(180L).start();
                    else { child.setTranslationY(0f); child.setAlpha(targetAlpha); }
                }
                return true;
            }
        });
    }

    private static void patchGroup(LinearLayout target, LinearLayout source, ArrayList<View> inserted) {
        HashMap<String, View> retained = new HashMap<String, View>();
        for (int index = 0; index < target.getChildCount(); index++) retained.put(key(target.getChildAt(index), index), target.getChildAt(index));
        ArrayList<View> nodes = new ArrayList<View>();
        // Source children are copied first because moving nodes into target during the loop
        // removes them from source and would shift its indexes.
        for (int index = 0; index < source.getChildCount(); index++) nodes.add(source.getChildAt(index));
        ArrayList<View> desired = new ArrayList<View>();
        for (int index = 0; index < nodes.size(); index++) {
            View node = nodes.get(index);
            View view = retained.remove(key(node, index));
            // Only a same-class LinearLayout or TextView subclass is reused; any other match is
            // replaced by the source node.
            if (view == null || view.getClass() != node.getClass() || !(view instanceof LinearLayout) && !(view instanceof TextView)) {
                if (view != null) target.removeView(view);
                // A view can have only one parent, so the node is detached from source before it
                // joins target.
                if (node.getParent() instanceof ViewGroup) ((ViewGroup) node.getParent()).removeView(node);
                view = node;
                inserted.add(view);
            } else {
                if (view instanceof EditText) {
                    // Retained text fields keep their content and cursor.
                } else if (view instanceof LinearLayout) {
                    LinearLayout parent = (LinearLayout) view;
                    parent.setOrientation(((LinearLayout) node).getOrientation());
                    parent.setGravity(((LinearLayout) node).getGravity());
                    patchGroup(parent, (LinearLayout) node, inserted);
                } else {
                    TextView updated = (TextView) view;
                    TextView fresh = (TextView) node;
                    // Text is set only when it differs, so an unchanged field keeps its selection
                    // and cursor.
                    if (!updated.getText().toString().equals(fresh.getText().toString())) updated.setText(fresh.getText());
                    updated.setTextColor(fresh.getTextColors());
                    updated.setTypeface(fresh.getTypeface());
                    updated.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fresh.getTextSize());
                    updated.setGravity(fresh.getGravity());
                    if (view instanceof Button) {
                        if (node.getParent() instanceof ViewGroup) ((ViewGroup) node.getParent()).removeView(node);
                        // The retained button forwards its clicks to the freshly built node, so
                        // that node's click handler runs.
                        view.setOnClickListener(ignored -> node.performClick());
                    }
                }
                view.setEnabled(node.isEnabled());
                view.setVisibility(node.getVisibility());
                view.setAlpha(node.getAlpha());
                view.setContentDescription(node.getContentDescription());
                view.setBackground(node.getBackground());
                view.setPadding(node.getPaddingLeft(), node.getPaddingTop(), node.getPaddingRight(), node.getPaddingBottom());
                view.setLayoutParams(node.getLayoutParams());
            }
            desired.add(view);
        }
        // Target children that matched no source child are removed.
        for (View stale : retained.values()) target.removeView(stale);
        for (int index = 0; index < desired.size(); index++) {
            View view = desired.get(index);
            if (view.getParent() != target) target.addView(view, index);
            else if (target.indexOfChild(view) != index) {
                // Removing a view to reorder it drops its focus, so focus is requested again after
                // it is re-added.
                boolean focused = view.hasFocus();
                target.removeView(view);
                target.addView(view, index);
                if (focused) view.requestFocus();
            }
        }
    }
}
