/*
 * Shows a guide bubble beside an anchor view in a PopupWindow, optionally over a full-screen mask,
 * and limits how often it appears through ShowCounter keyed by tagKey. Builder gathers the
 * options; show and onValueChanged go through showForKey to reshow or showTip, which check canShow
 * and pass the target to AsyncViewHelper.bindClickAsync, whose callback sets anchorView and calls
 * layoutTipWithAnchor. That builds the content when needed (createContentView, createDynamicTip,
 * configureContent), then layoutPopup computes offsets and posts showAt, the one place that shows
 * the window and adds the mask. resetDuration schedules hide, and both hide and the popup's
 * dismiss listener remove the mask. The anchor type picks a layout and an arrowPosition that later
 * switches read; position 7 is the left-middle arrow, while anchor types 7 and 8 pick a position
 * at runtime.
 */
package app.ui.listener;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.drawable.TipDrawables;
import app.helper.AsyncViewHelper;
import app.helper.PopupPositionHelper;
import app.helper.ShowCounter;
import app.logging.Logger;
import app.popup.PopupOffset;
import app.task.UiHandler;
import app.util.ScreenUtils;
import app.util3.ToastUtils;

import com.torrator.qingyan.core.widget.R;
import com.torrator.qingyan.core.widget.floatlayer.mask.MaskingView;

import java.lang.ref.WeakReference;

/**
 * 以PopupWindow形式依附于锚点控件展示的引导提示浮层，可选蒙层
 */
public class TipFloatLayer implements HideAwareListener {

    public final CharSequence tipText;
    public final float cornerRadius;
    public final boolean debugMode;
    public final boolean touchable;
    public final boolean dismissOnTouch;
    public final int anchorType;
    public final boolean fadeArrow;
    /**
     * Set from the view handed to layoutTipWithAnchor and cleared by showForKey when the tagObject
     * changes; most layout and show steps dereference it, so they must run after that callback.
     */
    public View anchorView;
    public View contentView;
    public ActionListener listener;
    public final boolean clickClose;
    public PopupWindow popupWindow;
    public final boolean forceDark;

    public final int verticalOffset;
    /**
     * Arrow side used by the drawable choice and by layoutPopup: 1 to 3 point up from a bubble
     * below the anchor, 4 to 6 point down, 7 is the left-middle arrow set by anchor type 9.
     */
    public int arrowPosition;

    /**
     * Created once in showAt and reused across shows of the same tagObject; showForKey sets it to
     * null when the target changes so a new mask is built for the new anchor.
     */
    public com.torrator.qingyan.core.widget.floatlayer.mask.MaskingView maskView;
    /**
     * Acts only as a mode flag for resetDuration: Integer.MAX_VALUE means infinite display, 0
     * means a finite timer is in use.
     */
    public int remainingShows = Integer.MAX_VALUE;
    public final int showTimesLimit = Integer.MAX_VALUE;
    public final int showTimes;

    public Object tagObject;
    public final String tagKey;
    /**
     * Id of the text view that layoutPopup measures; configureContent sets it to -1 for custom
     * content, where layoutPopup reads content_container instead.
     */
    public int textViewId;
    public int tipViewId;
    public final int arrowMarginEnd;
    /**
     * Horizontal arrow shift in pixels: +24dp for left arrows, -24dp for right arrows, 0 when
     * centred, or an overflow amount computed in createDynamicTip.
     */
    public int arrowShift = 0;
    public final int arrowOffsetBase;

    public final int anchorGravity;

    /**
     * Holds the current auto-dismiss runnable so resetDuration can remove it from UiHandler before
     * posting a new one.
     */
    public WeakReference<Runnable> dismissTaskRef;
    /**
     * The delayed showAt posted on anchorView; kept so a newer layoutPopup or a hide can cancel it
     * before it runs.
     */
    private Runnable pendingShowTask;
    public final boolean forever;
    public final int backgroundColor;
    public final int textColorRes;

    public final int textColor;
    public final int tipTextRes;
    public int customLayoutRes;
    public final View customView;

    public final boolean clipOutline;
    public final int arrowOffsetExtra;
    public final boolean outsideTouchable;
    public final boolean focusable;
    public final int chainMode;
    public final int maxHeight;
    public final boolean dim;
    public final boolean showArrow;
    public boolean maskDim = false;
    public float maskAlpha = -1;
    public ViewOutlineProvider outlineProvider = ViewOutlineProvider.BACKGROUND;
    public String tag = TipFloatLayer.class.getSimpleName();

    /**
     * Copies every builder setting; anchorView stays null until an attached view arrives.
     * Builder.customView becomes customView, the tip content, and builder.verticalOffset becomes
     * verticalOffset, which layoutPopup reads. checkTouchSupport runs last because
     * it reads dim, listener and debugMode.
     */
    public TipFloatLayer(Builder builder) {
        showTimes = builder.showTimes;
        anchorType = builder.anchorType;
        fadeArrow = builder.fadeArrow;
        tagObject = builder.tagObject;
        tagKey = builder.tagKey;
        tipText = builder.tipText;
        tipTextRes = builder.tipTextRes;
        customLayoutRes = builder.customLayoutRes;
        listener = builder.listener;
        // The builder's dismissibleOnTouch lands in clickClose; onMaskTouch reads dismissOnTouch
        // instead, which setListener sets.
        clickClose = builder.dismissibleOnTouch;
        verticalOffset = builder.verticalOffset;
        arrowMarginEnd = builder.arrowMarginEnd;
        arrowOffsetBase = builder.arrowOffsetBase;
        arrowOffsetExtra = builder.arrowOffsetExtra;
        anchorGravity = builder.anchorGravity;
        forceDark = builder.forceDark;
        forever = builder.forever;
        customView = builder.customView;
        backgroundColor = builder.backgroundColor;
        cornerRadius = builder.cornerRadius;
        textColorRes = builder.textColorRes;
        textColor = builder.textColor;
        clipOutline = builder.clipOutline;
        outsideTouchable = builder.outsideTouchable;
        focusable = builder.focusable;
        debugMode = builder.debugMode;
        touchable = builder.touchable;
        dismissOnTouch = builder.dismissOnTouch;
        chainMode = builder.chainMode;
        maxHeight = builder.maxHeight;
        dim = builder.dim;
        showArrow = builder.showArrow;
        maskDim = builder.maskDim;
        maskAlpha = builder.maskAlpha;
        outlineProvider = builder.outlineProvider;
        checkTouchSupport();
    }

    /**
     * Always returns true, so every touch on the bubble is consumed. With dismissOnTouch false
     * each event, moves and ups included, goes to the listener or is replayed on the anchor as a
     * raw touch.
     */
    private boolean onMaskTouch(View view, MotionEvent motionEvent) {
        if (!dismissOnTouch) {
            if (listener != null) {
                listener.onTriggered();
            } else {
                anchorView.onTouchEvent(motionEvent);
            }
            return true;
        }
        // With dismissOnTouch true only ACTION_DOWN acts, so one tap counts once rather than once
        // per event in the gesture.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Marking the key as shown feeds the ShowCounter check that canShow and logChainOnDismiss
        // run; the bubble itself is not hidden here.
        ShowCounter.markShown(tagKey);
        logInfo("Close by user touch");
        if (listener != null) {
            listener.onTriggered();
        } else {
            anchorView.performClick();
        }
        return true;
    }

    /**
     * Static accessors used by MaskListener to reach this layer's fields.
     */
    public static View getAnchorView(TipFloatLayer layer) {
        return layer.anchorView;
    }

    public static boolean isTouchable(TipFloatLayer layer) {
        return layer.touchable;
    }

    public static String getKey(TipFloatLayer layer) {
        return layer.tagKey;
    }

    public static void logInfoFor(TipFloatLayer layer, String message) {
        layer.logInfo(message);
    }

    /**
     * Reuses the stored tagObject, so show takes the reshow branch of showForKey unless tagObject
     * is null, in which case it hides.
     */
    @Override
    public void onValueChanged(int duration) {
        show(tagObject, duration);
    }

    public final void logInfo(String message) {
        Logger.info(tag, message);
    }

    public final void logDebug(String message) {
        Logger.debug(tag, message);
    }

    /**
     * Returns true only when a showing popup was actually dismissed. A pending delayed show is
     * cancelled first, so a hide that lands in the delay window stops the tip from appearing
     * later.
     */
    @Override
    public boolean hide() {
        if (anchorView != null && pendingShowTask != null) {
            anchorView.removeCallbacks(pendingShowTask);
            pendingShowTask = null;
        }
        if (popupWindow == null) {
            return false;
        }
        // Runs before the isShowing check, so a mask left in the decor view is removed even when
        // the popup is not showing.
        removeMaskView();
        if (!popupWindow.isShowing()) {
            return false;
        }
        dismissPopup();
        return true;
    }

    /**
     * Forever layers skip ShowCounter entirely; otherwise the counter decides from tagKey,
     * showTimes and forceDark.
     */
    public final boolean canShow() {
        if (forever) {
            return true;
        }
        return ShowCounter.shouldShow(tagKey, showTimes, forceDark);
    }

    /**
     * Edits the arrow's existing LinearLayout params. With dp2px(24) = 72, arrowOffsetBase 10 and
     * arrowOffsetExtra 4: types 3 and 6 get start margin 72 + 10 - 4 = 78, types 2 and 5 get end
     * margin 72 - 10 + 4 = 66, types 1 and 4 get end margin -6.
     */
    public final void adjustArrowMargin() {
        if (contentView == null) {
            return;
        }
        View vArrow = contentView.findViewById(R.id.view_arrow);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vArrow.getLayoutParams();

        switch (anchorType) {
            case 3:
            case 6:
                layoutParams.setMarginStart(ScreenUtils.dp2px(24) + arrowOffsetBase - arrowOffsetExtra);
                break;
            case 2:
            case 5:
                layoutParams.setMarginEnd(ScreenUtils.dp2px(24) - arrowOffsetBase + arrowOffsetExtra);
                break;
            case 1:
            case 4:
                layoutParams.setMarginEnd(-arrowOffsetBase + arrowOffsetExtra);
                break;
            // Dynamic types 7 and 8 keep their margins. Type 9 would throw here, but
            // createContentView never calls this for arrowPosition 7, which type 9 sets.
            case 7:
            case 8:
                break;
            default:
                throw new IllegalArgumentException("Error anchor:" + anchorType);
        }
    }

    /**
     * Used when the bubble runs past the right screen edge: inflates a 10dp square arrow and
     * inserts it into ll_tipview with a left margin of arrowShift + 24dp. Returns the whole
     * parent, which becomes contentView.
     */
    public final View attachArrowLeft(LayoutInflater inflater, ViewGroup parent, boolean top) {
        int layoutId = top ? R.layout.widgets_view_up_arrow : R.layout.widgets_view_down_arrow;
        View tmpArrow = inflater.inflate(layoutId, null);
        LinearLayout vLayout = parent.findViewById(R.id.ll_tipview);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dp2px(10), ScreenUtils.dp2px(10));

        lp.setMargins(arrowShift + ScreenUtils.dp2px(24), 0, ScreenUtils.dp2px(5), 0);
        lp.gravity = Gravity.LEFT;
        // Index 0 puts the arrow above the bubble for a top tip; the last index puts it below for
        // a bottom tip.
        vLayout.addView(tmpArrow, top ? 0 : vLayout.getChildCount(), lp);
        return parent;
    }

    /**
     * Mirror of attachArrowLeft for a bubble running past the left edge: the arrow is
     * right-aligned with arrowShift + 24dp as its right margin.
     */
    public final View attachArrowRight(LayoutInflater inflater, View parent, boolean top) {
        int layoutId = top ? R.layout.widgets_view_up_arrow : R.layout.widgets_view_down_arrow;
        View tmpView = inflater.inflate(layoutId, null);
        LinearLayout vLayout = parent.findViewById(R.id.ll_tipview);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dp2px(10), ScreenUtils.dp2px(10));
        lp.setMargins(ScreenUtils.dp2px(5), 0, arrowShift + ScreenUtils.dp2px(24), 0);
        lp.gravity = Gravity.RIGHT;
        vLayout.addView(tmpView, top ? 0 : vLayout.getChildCount(), lp);
        return parent;
    }

    /**
     * Rebuilds contentView and a new PopupWindow from scratch; anchorView must already be set
     * because inflation, drawables and dynamic placement all read its context. Unknown anchor
     * types throw IllegalArgumentException.
     */
    public final void createContentView() {
        LayoutInflater tmpInflater = LayoutInflater.from(anchorView.getContext());
        switch (anchorType) {
            case 3:
                arrowPosition = 3;
                arrowShift = ScreenUtils.dp2px(24);
                contentView = tmpInflater.inflate(R.layout.widgets_tip_left_top_layout, null);
                applyHeightTo(contentView, R.id.space_bottom);
                break;
            case 2:
                arrowPosition = 2;
                arrowShift = -ScreenUtils.dp2px(24);
                contentView = tmpInflater.inflate(R.layout.widgets_tip_right_top_layout, null);
                applyHeightTo(contentView, R.id.space_bottom);
                break;
            case 6:
                arrowPosition = 6;
                arrowShift = ScreenUtils.dp2px(24);
                contentView = tmpInflater.inflate(R.layout.widgets_tip_left_bottom_layout, null);
                applyHeightTo(contentView, R.id.space_top);
                break;
            case 5:
                arrowPosition = 5;
                arrowShift = -ScreenUtils.dp2px(24);
                contentView = tmpInflater.inflate(R.layout.widgets_tip_right_bottom_layout, null);
                applyHeightTo(contentView, R.id.space_top);
                break;
            case 4:
                arrowPosition = 4;
                contentView = tmpInflater.inflate(R.layout.widgets_tip_middle_bottom_layout, null);
                applyHeightTo(contentView, R.id.space_top);
                break;
            case 1:
                arrowPosition = 1;
                contentView = tmpInflater.inflate(R.layout.widgets_tip_middle_top_layout, null);
                applyHeightTo(contentView, R.id.space_bottom);
                break;
            // Anchor type 8 is the dynamic bottom tip and 7 the dynamic top tip; createDynamicTip
            // sets arrowPosition, arrowShift and configures the content itself.
            case 8:
                contentView = createDynamicTip(tmpInflater, false);
                applyHeightTo(contentView, R.id.space_top);
                break;
            case 7:
                contentView = createDynamicTip(tmpInflater, true);
                applyHeightTo(contentView, R.id.space_bottom);
                break;
            // Anchor type 9 maps to arrowPosition 7, the left-middle arrow, and limits the right
            // spacer rather than a top or bottom one.
            case 9:
                arrowPosition = 7;
                contentView = tmpInflater.inflate(R.layout.widgets_tip_left_middle_layout, null);
                applyHeightTo(contentView, R.id.space_right);
                break;
            default:
                throw new IllegalArgumentException("Error anchor:" + anchorType);
        }

        Drawable bg;
        // Switches on arrowPosition, not anchorType, so dynamic tips get the drawable for the side
        // createDynamicTip chose.
        switch (arrowPosition) {
            case 1:
            case 2:
            case 3:
                bg = TipDrawables.topArrow(anchorView.getContext(), backgroundColor, anchorView.getContext().getTheme());
                break;
            case 4:
            case 5:
            case 6:
                bg = TipDrawables.bottomArrow(anchorView.getContext(), backgroundColor, anchorView.getContext().getTheme());
                break;
            case 7:
                bg = TipDrawables.leftMiddleArrow(anchorView.getContext(), backgroundColor, anchorView.getContext().getTheme());
                break;
            default:
                throw new IllegalArgumentException("Error anchor:" + anchorType);
        }
        // With fadeArrow false the arrow drawable becomes fully transparent but the arrow view
        // still takes its layout space.
        if (!fadeArrow && bg != null) {
            bg.setAlpha(0);
        }
        contentView.findViewById(R.id.view_arrow).setBackground(bg);
        setTouchListener();

        tipViewId = R.id.ll_tipview;
        // Dynamic tips already ran configureContent inside createDynamicTip, so it is skipped here
        // to avoid configuring twice.
        if (anchorType != 8 &&
                anchorType != 7) {
            configureContent(contentView);
        }
        if (debugMode) {
            contentView.setBackgroundColor(0x80FFFF00);
        }
        if (debugMode && customView != null) {
            customView.setBackgroundColor(0x80FF0000);
        }
        // Both sizes are WRAP_CONTENT (-2) here; layoutPopup later sets the measured size.
        popupWindow = new PopupWindow(contentView, -2, -2);
        popupWindow.setFocusable(focusable);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Removing the mask in the dismiss listener ties it to every dismissal path, including
        // outside touches, not only to hide.
        popupWindow.setOnDismissListener(() -> {
            removeMaskView();
            logChainOnDismiss();
        });

        // Left-middle arrows and zero offsets leave the layout margins as inflated.
        if (arrowPosition != 7 &&
                (arrowOffsetBase != 0 || arrowOffsetExtra != 0)) {
            adjustArrowMargin();
        }
    }

    /**
     * first true forces createContentView even when content exists. An already known anchor is
     * passed instead of tagObject, so the callback receives that view.
     */
    public final void showWhenAttached(final boolean first, final int duration) {
        Object clickTarget = anchorView != null ? anchorView : tagObject;
        AsyncViewHelper.bindClickAsync(clickTarget, v -> layoutTipWithAnchor(first, duration, v));
    }

    /**
     * Returns early unless dim is set and the anchor sits in an Activity; removing a mask that is
     * not in the decor view leaves the view tree unchanged.
     */
    public final void removeMaskView() {
        Activity activity = anchorView != null ? findActivity(anchorView) : null;
        if (!dim || anchorView == null || activity == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.removeView(maskView);
    }

    /**
     * maxHeight at or below 0, the builder default of -1, leaves the spacer alone. The spacer must
     * carry LinearLayout params or the cast throws.
     */
    public final void applyHeightTo(View root, int resId) {
        if (maxHeight <= 0) {
            return;
        }
        View spacer = root.findViewById(resId);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) spacer.getLayoutParams();
        lp.height = maxHeight;
        spacer.setLayoutParams(lp);
    }

    /**
     * Routes touches on the whole bubble view to onMaskTouch; the mask view has its own listener
     * in MaskListener.
     */
    public final void setTouchListener() {
        contentView.setOnTouchListener((view, motionEvent) -> onMaskTouch(view, motionEvent));
    }

    /**
     * duration is passed on to resetDuration, where Integer.MAX_VALUE means no timer; zero or
     * negative values are logged and ignored without hiding a visible tip.
     */
    public void show(Object tagObject, int duration) {
        if (duration <= 0) {
            logDebug("wrong duration:" + duration);
            return;
        }
        showForKey(tagObject, duration);
    }

    /**
     * Works out the showAsDropDown offsets from the anchor centre, the arrow offset inside the
     * content and the measured content size, then posts showAt after getDelay. Custom content
     * (customView or customLayoutRes > 0) is measured through content_container, plain text
     * through textViewId.
     */
    public final void layoutPopup(final int duration) {
        PopupOffset ancherOffset = PopupPositionHelper.getViewCenter(anchorView);
        PopupOffset arrowOffset;
        int dx, dy;

        switch (arrowPosition) {
            case 1:
                if (customView != null || customLayoutRes > 0) {
                    arrowOffset = PopupPositionHelper.getStartOffset(contentView.findViewById(R.id.content_container));
                    break;
                }
                arrowOffset = PopupPositionHelper.getStartOffset(contentView.findViewById(textViewId));
                break;
            case 6:
                if (customView != null || customLayoutRes > 0) {
                    arrowOffset = PopupPositionHelper.getTopOffset(contentView.findViewById(R.id.content_container), arrowShift);
                    break;
                }
                arrowOffset = PopupPositionHelper.getTopOffset(contentView.findViewById(textViewId), arrowShift);
                break;
            case 5:
                if (customView != null || customLayoutRes > 0) {
                    arrowOffset = PopupPositionHelper.getEndOffset(contentView.findViewById(R.id.content_container), arrowShift);
                    break;
                }
                arrowOffset = PopupPositionHelper.getEndOffset(contentView.findViewById(textViewId), arrowShift);
                break;

            case 4:
                if (customView != null || customLayoutRes > 0) {
                    arrowOffset = PopupPositionHelper.getBottomOffset(contentView.findViewById(R.id.content_container));
                    break;
                }
                arrowOffset = PopupPositionHelper.getBottomOffset(contentView.findViewById(textViewId));
                break;
            case 2:
                if (customView != null || customLayoutRes > 0) {
                    arrowOffset = PopupPositionHelper.getClampedEndOffset(contentView.findViewById(R.id.content_container), arrowShift);
                    break;
                }
                arrowOffset = PopupPositionHelper.getClampedEndOffset(contentView.findViewById(textViewId), arrowShift);
                break;
            case 7:
                if (customView != null || customLayoutRes > 0) {
                    arrowOffset = PopupPositionHelper.getLeftOffset(contentView.findViewById(R.id.content_container));
                    break;
                }
                arrowOffset = PopupPositionHelper.getLeftOffset(contentView.findViewById(textViewId));
                break;
            // The left-top arrow offset depends only on arrowShift, so no content view is
            // measured.
            case 3:
                arrowOffset = PopupPositionHelper.getRightOffset(arrowShift);
                break;
            default:
                throw new IllegalArgumentException("Error anchor:" + anchorType);
        }
        // Half of the 10dp arrow size, so the arrow tip rather than its base meets the anchor.
        int ofy = ScreenUtils.dp2px(10) / 2;
        int ofx = ScreenUtils.dp2px(10) / 2;
        int h, w;
        if (customView != null || customLayoutRes > 0) {
            w = PopupPositionHelper.getMeasuredWidth(contentView.findViewById(R.id.content_container));
            h = PopupPositionHelper.getMeasuredHeight(contentView.findViewById(R.id.content_container));
        } else {
            w = PopupPositionHelper.getMeasuredWidth(contentView.findViewById(textViewId));
            h = PopupPositionHelper.getMeasuredHeight(contentView.findViewById(textViewId));
        }
        // The left-middle bubble sits left of the anchor, so dx becomes -w with the arrow width
        // added. Otherwise dx lines the arrow up with the anchor centre, e.g. centre x 300, arrow
        // x 60, arrowMarginEnd 0 and extra 4 give 300 - 60 + 0 + 4 = 244.
        if (arrowPosition == 7) {
            w += ofx;
        } else {
            h += ofy;
        }
        // 获得Popup左上角的flostlayer的坐标位置,需要加上arrow的距离的宽度
        dx = arrowPosition == 7 ? -w : (ancherOffset.x() - arrowOffset.x() + arrowMarginEnd + arrowOffsetExtra);
        // Offsets are relative to the anchor's bottom edge. Gravity 2 with anchor height 100,
        // verticalOffset 20 and ofy 15 gives dy = 20 - 100 - 15 = -95. Gravity 3 with h 200 gives -20 -
        // 200 - 15 = -235. The builder default CENTER_HORIZONTAL falls to the last branch.
        if (anchorGravity == 2) {
            dy = verticalOffset - anchorView.getMeasuredHeight();
            dy -= ofy;
        } else if (anchorGravity == 3) {
            dy = -verticalOffset - h;
            dy -= ofy;
        } else {
            // Up-arrow bubbles hang below the anchor, so only verticalOffset applies; others move
            // up by the anchor centre y and the arrow offset y.
            dy = (arrowPosition == 1 || arrowPosition == 2 ||
                    arrowPosition == 3) ? verticalOffset : verticalOffset - ancherOffset.y() - arrowOffset.y();
        }

        // The popup is sized to the content's measured size so its width and height match the
        // values used for the offsets above.
        popupWindow.setWidth(PopupPositionHelper.getMeasuredWidth(contentView));
        popupWindow.setHeight(PopupPositionHelper.getMeasuredHeight(contentView));
        anchorView.requestLayout();
        // dy is reassigned by -= in two branches, so it is not effectively final; the copy lets
        // the lambda capture it.
        final int offsetY = dy;
        // Only the latest layout may show: a still pending show from an earlier call is cancelled
        // before the new one is posted.
        if (pendingShowTask != null) {
            anchorView.removeCallbacks(pendingShowTask);
        }
        pendingShowTask = () -> {
            pendingShowTask = null;
            showAt(duration, dx, offsetY);
        };
        anchorView.postDelayed(pendingShowTask, getDelay());
    }

    /**
     * change true or missing content or popup forces a rebuild; otherwise the existing content is
     * only laid out again.
     */
    private void layoutTipWithAnchor(boolean change, int duration, View anchorView) {

        this.anchorView = anchorView;
        if (change || contentView == null || popupWindow == null) {
            createContentView();
        }
        layoutTip(duration);
    }

    public final void layoutTip(int duration) {
        layoutPopup(duration);
    }

    /**
     * 原则上只有这里才能真正的展示出来
     */
    private void showAt(int duration, int dx, int dy) {
        // Returns without showing when the anchor or content is gone or the anchor's context is no
        // longer alive.
        if (anchorView == null || contentView == null) {
            logChain(5, "BindView/ContainerView is null", 3);
            return;
        }
        if (!AsyncViewHelper.isContextAlive(anchorView.getContext())) {
            logInfo("Don't show it, because the activity's life cycle is end");
            return;
        }
        // A visible popup only gets its timer reset and is not counted again.
        if (isPopupShowing()) {
            resetDuration(duration);
            return;
        }

        // The count is incremented before the Activity and window checks below, so those early
        // returns still count as a show.
        int showTimes = ShowCounter.incrementTimes(tagKey);
        logInfo("ShowTimes-" + tagKey + ":" + showTimes);
        Activity activity = findActivity(anchorView);
        if (activity == null) {
            return;
        }
        // Without showArrow the tip appears only for anchors whose root is the Activity's decor
        // view, not for anchors in another window.
        if (!showArrow && activity.getWindow().getDecorView() != anchorView.getRootView()) {
            return;
        }

        // 蒙层的展示需要和Popup的展示联系在一起
        if (dim && anchorView != null) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            // The mask is built once with a MaskListener; an existing one is first removed so
            // addView never gets a view that already has a parent, which throws, and the mask ends
            // up on top.
            if (maskView == null) {
                maskView = new com.torrator.qingyan.core.widget.floatlayer.mask.MaskingView(anchorView, maskDim, maskAlpha);

                maskView.setOnMaskViewClick(new MaskListener(this));
            } else {
                decorView.removeView(maskView);
            }
            decorView.addView(maskView);
        }
        // Shows below the anchor's bottom-left corner shifted by the offsets from layoutPopup.
        popupWindow.showAsDropDown(anchorView, dx, dy);
        View tvTip = contentView.findViewById(tipViewId);
        if (tvTip != null) {
            tvTip.setVisibility(View.VISIBLE);
            tvTip.setAlpha(1.0f);
        }
        // show 的时候会重置定时器
        resetDuration(duration);
    }

    /**
     * Walks the ContextWrapper chain until it meets an Activity; returns null for a context with
     * no Activity behind it.
     */
    public Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Uses the laid-out width when there is one; otherwise measures the anchor unconstrained so
     * createDynamicTip still has a width before the first layout.
     */
    public final int getAnchorWidth() {
        int width = anchorView.getMeasuredWidth();
        if (width > 0) {
            return width;
        }
        anchorView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        anchorView.invalidate();
        width = anchorView.getMeasuredWidth();
        return width;
    }

    /**
     * Used for a new tagObject, so the content is always rebuilt; when canShow is false nothing is
     * shown and only a debug toast reports it.
     */
    public final void showTip(int duration) {
        if (canShow()) {
            // 切换的时候，始终需要重新绘制
            showWhenAttached(true, duration);
            if (forever) {
                logInfo("Show Reason: Forever.");
            } else {
                logInfo("Show Reason: Show times is not enough.");
            }
        } else {
            logChain(3, "Time enough or be clicked/touched", 2);
        }

    }

    /**
     * Delay in milliseconds before showAt: 250 for chain mode 2, 0 for mode 3, and 500 for every
     * other mode, including the builder default 1.
     */
    public final int getDelay() {
        switch (chainMode) {
            case 2:
                return 250;
            case 3:
                return 0;
            default:
                return 500;
        }
    }

    /**
     * Compares tagObject by identity. null hides, the same object reshows, and any other object
     * replaces the target.
     */
    public final void showForKey(Object tagObject, int duration) {
        if (tagObject == null) {
            hide();
        } else if (tagObject == this.tagObject) {
            reshow(duration);
        } else {
            hide();
            // The old mask was built for the old anchor, and clearing anchorView makes
            // showWhenAttached bind the new tagObject.
            maskView = null;
            this.tagObject = tagObject;
            anchorView = null;
            showTip(duration);
        }
    }

    /**
     * A visible tip only gets a new timer; otherwise it shows again with the existing content
     * unless canShow is false.
     */
    public final void reshow(int duration) {
        if (isPopupShowing()) {
            resetDuration(duration);
        } else {
            if (canShow()) {
                showWhenAttached(false, duration);
                if (forever) {
                    logInfo("Show Reason: Forever.");
                } else {
                    logInfo("Show Reason: Show times is not enough.");
                }
            } else {
                logChain(3, "Time enough or be clicked/touched", 1);
            }
        }
    }

    public boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * 最大宽度为全屏减去左右各5dp边距
     */
    public final int calcMaxWidth(View view) {
        // Returns WRAP_CONTENT (-2) when the view is narrower than the screen minus 10dp, else
        // that cap. With screen width 1080 and dp2px(10) = 30 the cap is 1050: a measured 800
        // gives -2, 1100 gives 1050.
        if (PopupPositionHelper.getMeasuredWidth(view) < (ScreenUtils.getScreenWidth(view.getContext()) - ScreenUtils.dp2px(10))) {
            return -2;
        } else {
            return ScreenUtils.getScreenWidth(view.getContext()) - ScreenUtils.dp2px(10);
        }
    }

    /**
     * Debug only: logs 0 while the counter still allows more shows and 2 once it does not.
     */
    public final void logChainOnDismiss() {
        if (!debugMode) {
            return;
        }
        if (ShowCounter.shouldShow(tagKey, showTimes, forceDark)) {
            logInfo("ChainType:0in Normal");
        } else {
            logInfo("ChainType:2in Normal");
        }
    }

    /**
     * Debug only: shows the chain type, message and code in a toast.
     */
    public final void logChain(int type, String msg, int code) {
        if (!debugMode) {
            return;
        }
        ToastUtils.show("ChainType:" + type + ", " + msg + ", Code:" + code);
    }

    /**
     * Debug only: warns through a toast when both dim and a listener are set.
     */
    public final void checkTouchSupport() {
        if (dim && listener != null) {
            if (debugMode) {
                ToastUtils.show("Note: Don't support FloatLayer touch event under dim type");
            }
        }
    }

    /**
     * Picks arrowPosition and arrowShift from where the anchor centre sits in the window relative
     * to the content width. With 5dp = 15, 24dp = 72, screen 1080, content 600 and anchor centre
     * 150: centre is below 300, rightSideWidth = 600 - 87 + 150 = 663 fits, so the arrow goes left
     * with shift 72. With centre 1000: 80 left is under 300, leftSideWidth = 1000 - 513 = 487 is
     * not negative, so the arrow goes right with shift -72.
     */
    public final View createDynamicTip(LayoutInflater inflater, final boolean top) {
        int[] loc = {0, 0};
        anchorView.getLocationInWindow(loc);
        int anchorWidth = getAnchorWidth();
        ViewGroup base = (ViewGroup) inflater.inflate(R.layout.widgets_tip_dynamic_base_layout, null);
        // The base layout is configured first only to measure the content width; in the in-screen
        // branches it is discarded for a freshly inflated layout.
        View layout = configureContent(base);
        int contentWidth = PopupPositionHelper.getPaddedWidth(layout);

        int screenWidth = ScreenUtils.getScreenWidth(inflater.getContext());
        // Content wider than the screen is treated as screen width for the placement checks.
        contentWidth = Math.min(contentWidth, screenWidth);
        View customLayout = null;
        int anchorCenterX = loc[0] + anchorWidth / 2;
        // rightSideWidth is where the bubble's right edge lands with the arrow 29dp from its left;
        // leftSideWidth is where its left edge lands with the arrow 29dp from its right.
        int rightSideWidth = contentWidth - ScreenUtils.dp2px(5) - ScreenUtils.dp2px(24) + anchorCenterX;
        int leftSideWidth = anchorCenterX - (contentWidth - ScreenUtils.dp2px(5) - ScreenUtils.dp2px(24));

        // The centred arrow needs the anchor in the left half and at least half the content width
        // to its left.
        if (anchorCenterX <= screenWidth / 2 && anchorCenterX >= contentWidth / 2) {
            // 箭头居中
            arrowPosition = top ? 1 : 4;
            customLayout = inflateTipLayout(arrowPosition, inflater);
            arrowShift = 0;
        } else if (anchorCenterX <= screenWidth / 2 && rightSideWidth <= screenWidth) {
            // 箭头靠左
            arrowPosition = top ? 3 : 6;
            arrowShift = ScreenUtils.dp2px(24);
            customLayout = inflateTipLayout(arrowPosition, inflater);
        } else if (anchorCenterX <= screenWidth / 2) {
            // 内容超出屏幕右侧，按偏移量放置箭头
            arrowPosition = top ? 3 : 6;
            // Content 1080 with centre 150 gives rightSideWidth 1143 and shift 63. These overflow
            // branches return the base at once, skipping the height limit and the second
            // configureContent.
            arrowShift = rightSideWidth - ScreenUtils.getScreenWidth(inflater.getContext());
            customLayout = attachArrowLeft(inflater, base, top);
            return customLayout;
        } else if (screenWidth - anchorCenterX >= contentWidth / 2) {
            // 箭头居中
            arrowPosition = top ? 1 : 4;
            arrowShift = 0;
            customLayout = inflateTipLayout(arrowPosition, inflater);
        } else {
            // 箭头靠右；内容超出屏幕左侧时按偏移量放置箭头
            if (leftSideWidth < 0) {
                // A negative left edge, e.g. -40, becomes a shift of 40 added to the arrow's right
                // margin.
                arrowPosition = top ? 2 : 5;
                arrowShift = -leftSideWidth;
                customLayout = attachArrowRight(inflater, base, top);
                return customLayout;
            }
            arrowPosition = top ? 2 : 5;
            arrowShift = -ScreenUtils.dp2px(24);
            customLayout = inflateTipLayout(arrowPosition, inflater);
        }

        // The height limit is applied to the measured base, not to the layout that is returned;
        // createContentView applies it to the returned content again.
        if (top) {
            applyHeightTo(base, R.id.space_bottom);
        } else {
            applyHeightTo(base, R.id.space_top);
        }
        configureContent(customLayout);
        return customLayout;
    }

    /**
     * Fills either the text view or content_container in the given layout and returns whichever
     * one now holds the content; callers that keep the layout root ignore the return value.
     */
    public final View configureContent(View customLayout) {
        ViewGroup contentContainer = customLayout.findViewById(R.id.content_container);
        TextView tvTipView = customLayout.findViewById(R.id.tv_tipview);
        if (clipOutline) {
            contentContainer.setOutlineProvider(outlineProvider);
            tvTipView.setOutlineProvider(outlineProvider);
        } else {
            contentContainer.setOutlineProvider(null);
            tvTipView.setOutlineProvider(null);
        }
        //layout update: 自定义布局需要用另外一个container进行包裹布局，跟之前的样式混合在一起
        if (customView != null || customLayoutRes > 0) {
            // Custom content hides the text view and clears textViewId so layoutPopup measures
            // content_container instead.
            textViewId = -1;
            tvTipView.setVisibility(View.GONE);
            View view = customView != null ? customView :
                    LayoutInflater.from(anchorView.getContext()).inflate(customLayoutRes, null);
            int maxWidth = calcMaxWidth(view);
            // A customView still attached elsewhere is detached first, because addView on a view
            // that already has a parent throws.
            if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(customView);
            }
            // The width comes from calcMaxWidth before the view is added, so a wide custom view is
            // capped at screen width minus 10dp.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(maxWidth, -2);
            contentContainer.setVisibility(View.VISIBLE);
            contentContainer.removeAllViews();
            contentContainer.setBackground(TipDrawables.background(cornerRadius, backgroundColor));
            contentContainer.addView(view, layoutParams);
            // setForceDarkAllowed exists from Android Q, so older versions skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentContainer.setForceDarkAllowed(false);
            }
            customLayout = contentContainer;
        } else {
            contentContainer.setVisibility(View.GONE);
            textViewId = R.id.tv_tipview;
            if (tipText != null) {
                tvTipView.setText(tipText);
            } else {
                tvTipView.setText(tipTextRes);
            }
            // A textColor of -1, the builder default, means the colour is resolved from
            // textColorRes with the anchor's theme.
            tvTipView.setTextColor(textColor == -1 ? ResourcesCompat.getColor(anchorView.getResources(),
                    textColorRes, anchorView.getContext().getTheme()) : textColor);
            tvTipView.setVisibility(View.VISIBLE);
            tvTipView.setBackground(TipDrawables.background(cornerRadius, backgroundColor));
            int maxWidth = calcMaxWidth(tvTipView);
            if (maxWidth > 0) {
                tvTipView.setWidth(maxWidth);
            }
            customLayout = tvTipView;
        }
        return customLayout;
    }

    /**
     * 通过额外的逻辑来控制时长
     *
     * @param duration 时长范围 INIFITE/others(当前消失的时长)
     */
    public final void resetDuration(int duration) {
        // Integer.MAX_VALUE means show with no auto-hide. Trace: from infinite, a call with 3000
        // posts hide and sets remainingShows to 0; a later MAX_VALUE call cancels that timer and
        // sets it back; a further MAX_VALUE call then returns at once.
        if (duration == Integer.MAX_VALUE && remainingShows == Integer.MAX_VALUE) {
            return;
        }
        //替换原有的dismissPopup定时器
        Runnable pendingDismiss = dismissTaskRef != null ? dismissTaskRef.get() : null;
        // Any earlier dismiss timer is removed first so only the latest duration applies.
        if (pendingDismiss != null) {
            UiHandler.remove(pendingDismiss);
        }
        if (dismissTaskRef != null) {
            dismissTaskRef.clear();
            dismissTaskRef = null;
        }
        // Each finite duration posts a fresh hide, so repeated shows extend the display rather
        // than stack timers.
        if (duration != Integer.MAX_VALUE) {
            Runnable dismissTask = () -> hide();
            dismissTaskRef = new WeakReference<>(dismissTask);
            UiHandler.postDelayed(dismissTask, duration);
            logInfo("Reset float layer show duration:" + duration + " seconds");
        }

        // 无限显示与有限显示之间的模式切换
        if (duration != Integer.MAX_VALUE && remainingShows == Integer.MAX_VALUE) {
            // remainingShows switches between Integer.MAX_VALUE and 0 only to record which display
            // mode is active.
            remainingShows = 0;
            logDebug("Show Mode Change: from INFINITE to LIMITED");
        }
        else if (duration == Integer.MAX_VALUE && remainingShows == 0) {
            remainingShows = Integer.MAX_VALUE;
            logDebug("：Show Mode Change: from LIMITED to INFINITE");
        }
    }

    /**
     * popupWindow.dismiss runs the dismiss listener set in createContentView, which removes the
     * mask.
     */
    public final void dismissPopup() {
        if (popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
    }

    /**
     * The parameter takes arrowPosition values, where 7 is the left-middle layout;
     * createDynamicTip passes only 1 to 6.
     */
    public final View inflateTipLayout(int anchorType, LayoutInflater inflater) {
        int mLayoutId;
        switch (anchorType) {
            case 3:
                mLayoutId = R.layout.widgets_tip_left_top_layout;
                break;
            case 2:
                mLayoutId = R.layout.widgets_tip_right_top_layout;
                break;
            case 6:
                mLayoutId = R.layout.widgets_tip_left_bottom_layout;
                break;
            case 5:
                mLayoutId = R.layout.widgets_tip_right_bottom_layout;
                break;
            case 1:
                mLayoutId = R.layout.widgets_tip_middle_top_layout;
                break;
            case 4:
                mLayoutId = R.layout.widgets_tip_middle_bottom_layout;
                break;
            case 7:
                mLayoutId = R.layout.widgets_tip_left_middle_layout;
                break;
            default:
                throw new IllegalArgumentException("Error anchor:" + anchorType);
        }
        return inflater.inflate(mLayoutId, null);
    }

    /**
     * Builder provides a way to set optional args.
     */
    public static class Builder {
        /**
         * Identity key compared by showForKey; it may be a view or an object that AsyncViewHelper
         * resolves to one.
         */
        public final Object tagObject;
        public final String tagKey;
        public ActionListener listener;
        public boolean dismissibleOnTouch;
        public int verticalOffset;
        /**
         * Passed to ShowCounter.shouldShow; set through setShowTimes.
         */
        public int showTimes = 0;
        /**
         * Anchor types 1 to 9 are accepted by createContentView; any other value throws
         * IllegalArgumentException when the content is built.
         */
        public int anchorType = 1;
        public boolean fadeArrow = true;
        public int textColorRes = android.R.color.white;
        /**
         * -1 means no explicit colour, so textColorRes is used.
         */
        public int textColor = -1;
        public CharSequence tipText = null;
        public int tipTextRes = -1;
        /**
         * Values above 0 select inflated custom content; the -1 default keeps plain text.
         */
        public int customLayoutRes = -1;
        public View customView;
        public boolean showArrow = false;
        public float cornerRadius = 250;
        public int backgroundColor = Color.parseColor("#ffFF5468");
        public boolean touchable = true;
        public boolean dismissOnTouch = true;
        public int anchorGravity = Gravity.CENTER_HORIZONTAL;
        public boolean forceDark = false;
        public boolean forever = false;
        public boolean clipOutline = true;
        public boolean outsideTouchable = false;
        public boolean focusable = false;
        public boolean debugMode = false;
        /**
         * -1 leaves the spacer heights as inflated.
         */
        public int maxHeight = -1;
        public boolean dim = false;
        public boolean maskDim = false;
        /**
         * Passed unchanged to MaskingView along with maskDim.
         */
        public float maskAlpha = -1;
        public int arrowMarginEnd = 0;
        public int arrowOffsetBase = 0;
        public int arrowOffsetExtra = 0;
        /**
         * Chain mode 1 falls to the 500ms default in getDelay.
         */
        public int chainMode = 1;
        public ViewOutlineProvider outlineProvider = ViewOutlineProvider.BACKGROUND;

        /**
         * tagKey is the ShowCounter key, so layers sharing a key share their show count.
         */
        public Builder(Object tagObject, String tagKey) {
            this.tagObject = tagObject;
            this.tagKey = tagKey;
        }

        /**
         * @param showTimes 展示次数，取值范围 [0, 8]
         * @return builder
         */
        public Builder setShowTimes(int showTimes) {
            // Clamps to [0, 8]: -3 becomes 0 and 12 becomes 8.
            if (showTimes < 0) {
                showTimes = 0;
            }
            this.showTimes = showTimes > 8 ? 8 : showTimes;
            return this;
        }

        /**
         * Stores the value as anchorType despite the parameter name.
         */
        public Builder setArrowDirection(int arrowDirection) {
            anchorType = arrowDirection;
            return this;
        }

        public Builder setBackgroundColor(int arrowColor) {
            // Lands in backgroundColor, which feeds both the arrow and the bubble background
            // drawables.
            this.backgroundColor = arrowColor;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * @param outsideTouchable 默认 false:弹窗外部是否可触摸
         * @return builder
         */
        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setCornerRadius(float cornerRadius) {
            // Stored as cornerRadius and passed to TipDrawables.background.
            this.cornerRadius = cornerRadius;
            return this;
        }

        /**
         * Returns the layer typed as HideAwareListener.
         */
        public HideAwareListener build() {
            return new TipFloatLayer(this);
        }

        public Builder setVerticalOffset(int verticalOffset) {
            // The value becomes the layer's verticalOffset, read by layoutPopup.
            this.verticalOffset = verticalOffset;
            // Resets anchorGravity so layoutPopup takes its default branch, where verticalOffset
            // is added directly.
            this.anchorGravity = Gravity.CENTER_HORIZONTAL;
            return this;
        }

        /**
         * ActionListener:
         *
         * @param listener       触摸浮层时的回调
         * @param dismissOnTouch 是否拦截onTouch
         * @return builder
         */
        public Builder setListener(ActionListener listener, boolean dismissOnTouch) {
            // dismissOnTouch decides whether onMaskTouch acts only on ACTION_DOWN and marks the
            // key shown, or forwards every touch.
            this.listener = listener;
            this.dismissOnTouch = dismissOnTouch;
            return this;
        }
    }

}
