/*
 * Lays a small inflated layout over an activity's content view and keeps it by tag in a static
 * map, so later getView and dismiss calls can reach it. Builder collects the layout, start
 * position, drag and snap flags and the tag. show replaces any window under the same tag, wraps
 * the layout in a FloatContainer, adds it to android.R.id.content, and positions it by translation
 * once sizes are known. FloatContainer moves itself through translation clamped to its parent and
 * can animate to either side on release.
 */
package floatwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import gravity.FloatGravity;

/**
 * In-app float window: a small layout laid over one activity's content (the floating "back to
 * source app" button). with(activity) builds one, show() adds it; it can be dragged, and with edge
 * snap it slides to the nearer side when let go. Windows are kept by tag: getView(tag) gives the
 * inflated layout, dismiss(tag, force) takes it away (force: at once, else after a short fade).
 */
public final class FloatWindowManager {

    /** Called once with the inflated layout, before the window is shown. */
    public interface OnViewCreated {
        void invoke(View view);
    }

    /**
     * Keyed by tag. Each entry holds the container, and through it the activity's views, until
     * dismiss removes it.
     */
    private static final Map<String, FloatContainer> WINDOWS = new HashMap<>();

    private FloatWindowManager() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static View getView(String tag) {
        FloatContainer container = WINDOWS.get(tag);
        // show adds the layout as the container's only child, so child 0 is the layout root; null
        // for an unknown tag.
        return container == null || container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    public static void dismiss(String tag, boolean force) {
        // The entry leaves the map at once even when fading, so a show with the same tag during
        // the 200 ms fade adds a new window while the old one still fades.
        FloatContainer container = WINDOWS.remove(tag);
        if (container == null) {
            return;
        }
        if (force) {
            removeFromParent(container);
        } else {
            // Fades to alpha 0 over 200 ms and only then detaches.
            container.animate().alpha(0f).setDuration(200).withEndAction(() -> removeFromParent(container)).start();
        }
    }

    private static void removeFromParent(View view) {
        // Does nothing for a view that is already detached.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static final class Builder {
        private final Activity activity;
        private int layoutId;
        private OnViewCreated onViewCreated;
        private int x;
        private int y;
        private FloatGravity gravity = FloatGravity.LEFT;
        private boolean edgeSnap;
        private boolean draggable = true;
        /**
         * Shared default: windows shown without setTag replace each other.
         */
        private String tag = "float_window_default";

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLayout(int layoutId, OnViewCreated onViewCreated) {
            this.layoutId = layoutId;
            this.onViewCreated = onViewCreated;
            return this;
        }

        public Builder setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setGravity(FloatGravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setEdgeSnap(boolean edgeSnap) {
            this.edgeSnap = edgeSnap;
            return this;
        }

        public Builder setDraggable(boolean draggable) {
            this.draggable = draggable;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public void show() {
            // Returns without showing anything when there is no activity, when the activity is
            // finishing, or when setLayout was never called (layoutId still 0).
            if (activity == null || activity.isFinishing() || layoutId == 0) {
                return;
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            // Removes any window already under this tag at once, without fading, before the new
            // one takes its place.
            dismiss(tag, true);
            FloatContainer container = new FloatContainer(activity, draggable, edgeSnap);
            // Inflated against the container for its layout params but added by hand, so view is
            // the layout's own root.
            View view = LayoutInflater.from(activity).inflate(layoutId, container, false);
            container.addView(view);
            if (onViewCreated != null) {
                onViewCreated.invoke(view);
            }
            // Wrap-content size with default FrameLayout gravity, so the container starts at the
            // top left and translation alone places it.
            content.addView(container, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The start position is applied once the sizes are known, kept inside the content area.
            container.post(() -> {
                // Example: content 1080 wide and container 200 wide give maxX 880; x 1000 becomes
                // 880 and x -50 becomes 0.
                int maxX = Math.max(0, content.getWidth() - container.getWidth());
                int maxY = Math.max(0, content.getHeight() - container.getHeight());
                container.setTranslationX(Math.min(Math.max(0, x), maxX));
                container.setTranslationY(Math.min(Math.max(0, y), maxY));
            });
            // Stored before the posted placement runs, so getView(tag) works as soon as show
            // returns.
            WINDOWS.put(tag, container);
        }
    }

    /** Holds the float layout; takes over a touch that moves past the touch slop as a drag. */
    @SuppressLint("ViewConstructor")
    static final class FloatContainer extends FrameLayout {
        private final boolean draggable;
        private final boolean edgeSnap;
        /**
         * Distance in pixels a finger must travel before a press becomes a drag; smaller moves
         * stay clicks for the child.
         */
        private final int touchSlop;
        /**
         * The press's raw screen position and the container's translation at that moment; each
         * move adds the finger's travel to the saved translation.
         */
        private float downRawX;
        private float downRawY;
        private float startX;
        private float startY;
        private boolean dragging;

        FloatContainer(Context context, boolean draggable, boolean edgeSnap) {
            super(context);
            this.draggable = draggable;
            this.edgeSnap = edgeSnap;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Not draggable: children receive every touch.
            if (!draggable) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = ev.getRawX();
                    downRawY = ev.getRawY();
                    startX = getTranslationX();
                    startY = getTranslationY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Either axis past the slop starts a drag. Returning true from here takes the
                    // rest of the gesture from the child, which receives a cancel.
                    if (Math.abs(ev.getRawX() - downRawX) > touchSlop || Math.abs(ev.getRawY() - downRawY) > touchSlop) {
                        dragging = true;
                    }
                    break;
                default:
                    break;
            }
            return dragging;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!draggable) {
                return super.onTouchEvent(ev);
            }
            View parent = (View) getParent();
            // Largest translation that keeps the container inside its parent; 0 when detached or
            // when the container is larger than the parent.
            int maxX = parent == null ? 0 : Math.max(0, parent.getWidth() - getWidth());
            int maxY = parent == null ? 0 : Math.max(0, parent.getHeight() - getHeight());
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A down that reaches this method was not taken by a child; claiming it keeps
                    // the following move events coming here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Example: a start of 100 with the finger 50 px to the right gives 150, which
                    // is then clamped to 0 through maxX.
                    setTranslationX(Math.min(Math.max(0, startX + ev.getRawX() - downRawX), maxX));
                    setTranslationY(Math.min(Math.max(0, startY + ev.getRawY() - downRawY), maxY));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The drag ends, so the next gesture is intercepted only after it passes the
                    // slop again.
                    dragging = false;
                    if (edgeSnap) {
                        // Snaps by the container's centre and changes x only. Example: parent 1080
                        // and container 200 give maxX 880 and a midline of 540; a centre left of
                        // it goes to 0, otherwise to 880.
                        animate().translationX(getTranslationX() + getWidth() / 2f < (maxX + getWidth()) / 2f ? 0 : maxX)
                                .setDuration(200).start();
                    }
                    return true;
                default:
                    return super.onTouchEvent(ev);
            }
        }
    }
}
