package com.pelrera.app;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

final class ClubNetworkView {
    private final Activity activity;

    private final class GraphViewport extends ViewGroup {
        private final int touchSlop;
        private final int minimumSpan;

        private float lastX;
        private float lastY;
        private boolean pinchMoved;
        private boolean pinching;

        private float lastSpan;
        private float lastFocusX;
        private float lastFocusY;

        private final Diagram graph;
        private float scale = 1f, originX, originY, restingTop;
        private float downX, downY;
        private boolean positioned, multiTouch, dragging;
        private int firstPointer = MotionEvent.INVALID_POINTER_ID, secondPointer = MotionEvent.INVALID_POINTER_ID;
        private View resetControl;

        GraphViewport(Diagram graph) {
            super(activity);
            this.graph = graph;
            setTag("club.network.branches");
            setClipChildren(true);
            // With a zero pivot, translation is the on-screen position of the scaled content's
            // top-left corner.
            graph.setPivotX(0);
            graph.setPivotY(0);
            addView(graph, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            minimumSpan = dp(12);
        }

        void reset() {
            scale = 1f;
            positioned = false;
            requestLayout();
        }

        void restingTop(int value) {
            // The resting top is kept within [0, height - dp(44)], and is 0 when the view is
            // shorter than that.
            var next = Math.min(Math.max(0, value), Math.max(0, getHeight() - dp(44)));
            // The content follows the new resting top only when it sits untouched at the old one:
            // scale 1 and centred horizontally.
            var atRest = positioned && scale == 1f
                    && Math.abs(originX - (getWidth() - graph.getWidth()) / 2f) < .5f
                    && Math.abs(originY - restingTop) < .5f;
            restingTop = next;
            if (atRest) {
                originY = next;
                applyTransform();
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            var width = MeasureSpec.getSize(widthSpec);
            // The content takes the full width and measures its own height.
            graph.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(width, resolveSize(MeasureSpec.getSize(heightSpec), heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            graph.layout(0, 0, graph.getMeasuredWidth(), graph.getMeasuredHeight());
            // Positioning waits for the first layout where the content has height, and does not
            // run again until reset.
            if (!positioned && graph.getHeight() > 0) {
                originX = (getWidth() - graph.getWidth()) / 2f;
                originY = restingTop;
                positioned = true;
            }
            applyTransform();
        }

        private void applyTransform() {
            originX = keepReachable(originX, getWidth(), graph.getWidth() * scale);
            originY = keepReachable(originY, getHeight(), graph.getHeight() * scale);
            graph.setScaleX(scale);
            graph.setScaleY(scale);
            graph.setTranslationX(originX);
            graph.setTranslationY(originY);
            if (resetControl != null) {
                var centered = (getWidth() - graph.getWidth()) / 2f;
                var moved = scale != 1f
                        || Math.abs(originX - centered) > .5f
                        || Math.abs(originY - restingTop) > .5f;
                resetControl.setVisibility(moved ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // Clamps the origin so that at least a small part of the content stays on screen.
        private float keepReachable(float origin, int viewportLength, float contentLength) {
            var visible = Math.min(dp(24), Math.min(viewportLength, contentLength));
            return Math.max(visible - contentLength, Math.min(viewportLength - visible, origin));
        }

        /**
         * A positive direction moves the origin up toward its largest allowed value. Clamping an
         * infinite origin yields that limit. The half-pixel margin ignores float rounding at the
         * edge.
         */
        private boolean canPan(float direction, float origin, int viewportLength, int contentLength) {
            var boundary = keepReachable(
                    direction > 0 ? Float.MAX_VALUE : -Float.MAX_VALUE,
                    viewportLength, contentLength * scale);
            return direction > 0 ? origin < boundary - .5f : origin > boundary + .5f;
        }

        private float pointerSpan(MotionEvent event, int first, int second) {
            // The span is floored at minimumSpan because it later becomes the divisor lastSpan.
            // Near-coincident fingers would otherwise give huge scale jumps.
            return Math.max(minimumSpan, (float) Math.hypot(
                    event.getX(first) - event.getX(second),
                    event.getY(first) - event.getY(second)));
        }

        /**
         * Rebuilds the anchors from the pointers that remain, skipping the leaving index, so the
         * next move does not jump. Clearing pinching makes the slop apply again from the new
         * baseline.
         */
        private void rebasePinch(MotionEvent event, int leaving) {
            firstPointer = secondPointer = MotionEvent.INVALID_POINTER_ID;
            pinching = false;
            int first = -1;
            for (int index = 0; index < event.getPointerCount(); index++) {
                if (index == leaving) continue;
                if (first < 0) {
                    first = index;
                    firstPointer = event.getPointerId(index);
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                } else {
                    secondPointer = event.getPointerId(index);
                    lastSpan = pointerSpan(event, first, index);
                    lastFocusX = (lastX + event.getX(index)) / 2f;
                    lastFocusY = (lastY + event.getY(index)) / 2f;
                    return;
                }
            }
        }

        private void movePinch(MotionEvent event) {
            if (firstPointer == MotionEvent.INVALID_POINTER_ID) return;
            var first = event.findPointerIndex(firstPointer);
            if (first < 0) return;
            // With one finger left after a pinch, panning continues only if the pinch actually
            // moved. A second finger that only tapped leaves the view still.
            if (secondPointer == MotionEvent.INVALID_POINTER_ID) {
                if (pinchMoved) panTo(event.getX(first), event.getY(first));
                return;
            }
            var second = event.findPointerIndex(secondPointer);
            if (second < 0) return;
            var span = pointerSpan(event, first, second);
            var centreX = (event.getX(first) + event.getX(second)) / 2f;
            var centreY = (event.getY(first) + event.getY(second)) / 2f;
            // Until the gesture exceeds the slop in span or focus, a touch with two fingers
            // changes nothing.
            if (!pinching && Math.abs(span - lastSpan) < touchSlop
                    && Math.hypot(centreX - lastFocusX, centreY - lastFocusY) < touchSlop) return;
            // Scale is floored at 1 / the larger unscaled side, so the content never shrinks below
            // about one pixel. Products are taken in double to keep precision for extreme spans.
            var requested = (float) Math.max(
                    1 / (double) Math.max(1, Math.max(graph.getWidth(), graph.getHeight())),
                    (double) scale * span / lastSpan);
            var factor = (double) requested / scale;
            // Zooms about the fingers: the content point under the old focus lands under the new
            // centre. For example, with originX 0, lastFocusX 100, scale 1 going to 2 and centreX
            // 100, originX becomes 100 - 100 * 2 = -100, and content x 100 stays at screen x 100.
            final var nextOrigin = new float[] {
                    (float) (centreX - (lastFocusX - originX) * factor),
                    (float) (centreY - (lastFocusY - originY) * factor)
            };
            // The baselines advance before the finite check, so a rejected step is dropped and
            // later steps are not measured against it.
            pinchMoved = true;
            pinching = true;
            lastSpan = span;
            lastFocusX = centreX;
            lastFocusY = centreY;
            if (!Float.isFinite(nextOrigin[0])
                    || !Float.isFinite(nextOrigin[1])
                    || !Float.isFinite(graph.getWidth() * requested)
                    || !Float.isFinite(graph.getHeight() * requested)) return;
            originX = nextOrigin[0];
            originY = nextOrigin[1];
            scale = requested;
            applyTransform();
        }

        private void panTo(float x, float y) {
            originX += x - lastX;
            originY += y - lastY;
            lastX = x;
            lastY = y;
            applyTransform();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    downX = lastX;
                    downY = lastY;
                    pinchMoved = false;
                    multiTouch = pinching = dragging = false;
                    firstPointer = secondPointer = MotionEvent.INVALID_POINTER_ID;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    multiTouch = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (secondPointer == MotionEvent.INVALID_POINTER_ID) rebasePinch(event, -1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (multiTouch) {
                        movePinch(event);
                        break;
                    }
                    float horizontal = event.getX() - downX;
                    float vertical = event.getY() - downY;
                    // A vertical move past the slop that cannot pan further in its direction hands
                    // the gesture back to the parent. Before a drag the total offset from the down
                    // point is tested, during a drag the step since the last event.
                    if (Math.abs(vertical) > Math.abs(horizontal)
                            && Math.abs(vertical) > touchSlop) {
                        float delta = dragging ? event.getY() - lastY : vertical;
                        if (delta != 0 && !canPan(delta, originY, getHeight(), graph.getHeight())) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    var leaving = event.getActionIndex();
                    var identifier = event.getPointerId(leaving);
                    if (identifier == firstPointer || identifier == secondPointer) {
                        rebasePinch(event, leaving);
                    }
                    break;
                }
            }
            // The reset runs after dispatch, so children and onTouchEvent still see the gesture
            // state for the final UP or CANCEL.
            var accepted = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                secondPointer = MotionEvent.INVALID_POINTER_ID;
                firstPointer = MotionEvent.INVALID_POINTER_ID;
                pinchMoved = false;
                multiTouch = pinching = dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return accepted;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Once a second finger is down, the gesture is taken from the children.
            if (multiTouch) return true;
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
            return startDrag(event);
        }

        private boolean startDrag(MotionEvent event) {
            float horizontal = event.getX() - downX;
            float vertical = event.getY() - downY;
            // Only the dominant axis is considered. It must pass the slop and still have room to
            // pan, otherwise children keep the touch.
            if (Math.abs(horizontal) > Math.abs(vertical)) {
                if (Math.abs(horizontal) <= touchSlop
                        || !canPan(horizontal, originX, getWidth(), graph.getWidth())) return false;
            } else if (Math.abs(vertical) <= touchSlop
                    || !canPan(vertical, originY, getHeight(), graph.getHeight())) return false;
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !multiTouch) {
                if (dragging || startDrag(event)) panTo(event.getX(), event.getY());
            }
            // Returns true so the view keeps receiving the rest of the stream after DOWN.
            return true;
        }
    }
}
