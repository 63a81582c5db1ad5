/*
 * Shows a short-lived points toast over an activity's content view: a dark rounded card with a
 * points value above a message line. When the value is an optionally signed run of digits, each
 * digit gets its own vertical reel of characters that scrolls up to stop on the real digit,
 * staggered by column; other text is shown as plain text. Only one toast is tracked at a time
 * through a weak reference, and show() removes the previous one before adding the new one. Each
 * toast fades and scales in, then fades out and detaches itself 3 seconds later.
 */
package app.toast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class PointsToast {

    /**
     * Weak, so tracking the last toast does not keep its view, and through it the activity, alive.
     */
    public static WeakReference<View> currentView;

    public static void removeView(View view) {
        if (view == null) return;
        ViewDetacher.detachFromParent(view);
    }

    /**
     * digitColumns holds the reels that animateIn scrolls, in left-to-right order.
     */
    public static final class ToastHolder {
        public final FrameLayout container;
        public final List<View> digitColumns;

        public ToastHolder(FrameLayout container, List<View> digitColumns) {
            this.container = container;
            this.digitColumns = digitColumns;
        }
    }

    public static void show(Activity activity, String points, String message) {
        // Returns silently for a null, finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // The toast is added as a child of the content frame, centered at 158 by 76 dp.
        ViewGroup decor = activity.findViewById(android.R.id.content);
        if (decor == null) return;

        // Removes the old toast at once, without a fade; its own delayed dismiss still fires later
        // but does nothing, because the view no longer has a parent.
        dismissCurrent();
        ToastHolder holder = createToast(activity, points, message);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dpToPx(activity, 158),
                dpToPx(activity, 76)
        );
        lp.gravity = Gravity.CENTER;

        decor.addView(holder.container, lp);
        currentView = new WeakReference<>(holder.container);

        animateIn(holder);

        // The holder is captured directly, not read from currentView, so this timer always fades
        // this toast even after a newer one replaced it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismissToast(holder), 3000);
    }

    public static void showPoints(Activity activity, int points) {
        // formatPoints turns 5 into "+5", while 0 stays "0" and -3 stays "-3".
        show(activity, formatPoints(points),"今日登录积分已到账");
    }

    public static void dismiss(View toasterView) {
        removeView(toasterView);
    }

    public static void dismissCurrent() {
        // The reference is cleared whether or not the view was still attached.
        removeView(currentView == null ? null : currentView.get());
        currentView = null;
    }

    public static ToastHolder createToast(Activity activity, String points, String message) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, dpToPx(activity, 15), 0, dpToPx(activity, 13));
        root.setClickable(false);
        root.setFocusable(false);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#2C2C2C"));
        bg.setCornerRadius(dpToPx(activity, 11));
        root.setBackground(bg);

        List<View> digitColumns = new ArrayList<>();
        View pointsView = createCounterView(activity, points, digitColumns);
        root.addView(pointsView);

        TextView desc = new TextView(activity);
        // A null message shows as empty text.
        desc.setText(message == null ? "" : message);
        desc.setTextColor(Color.parseColor("#F7F7F7"));
        desc.setTextSize(14);
        desc.setGravity(Gravity.CENTER);
        desc.setIncludeFontPadding(false);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(activity, 18)
        );
        descLp.topMargin = dpToPx(activity, 8);
        root.addView(desc, descLp);

        FrameLayout container = new FrameLayout(activity);
        container.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return new ToastHolder(container, digitColumns);
    }

    public static View createCounterView(Activity activity, String points, List<View> digitColumns) {
        // Examples: "+25" gives sign "+" and two reels for "25"; "12a" fails the digit check and
        // is shown as plain text; "" or "+" leaves no digits, also fails, and is shown as text;
        // null is treated as "".
        String value = points == null ? "" : points.trim();
        boolean hasSign = value.startsWith("+") || value.startsWith("-");
        String digits = hasSign ? value.substring(1) : value;
        if (!digits.matches("\\d+")) {
            return createTextView(activity, value);
        }

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setBaselineAligned(false);
        row.setClipChildren(true);

        TextView signView = new TextView(activity);
        // Without a sign the sign view gets zero width, so the digits stay centered.
        signView.setText(hasSign ? value.substring(0, 1) : "");
        signView.setTextColor(Color.parseColor("#F7F7F7"));
        signView.setTextSize(20);
        signView.setGravity(Gravity.CENTER);
        signView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        signView.setIncludeFontPadding(false);
        row.addView(signView, new LinearLayout.LayoutParams(
                dpToPx(activity, hasSign ? 13 : 0),
                dpToPx(activity, 23)
        ));

        for (int i = 0; i < digits.length(); i++) {
            row.addView(createDigitColumn(activity, digits.charAt(i), i, digitColumns));
        }
        return row;
    }

    public static View createDigitColumn(Activity activity, char finalDigit, int index, List<View> digitColumns) {
        // Each clip frame is one row tall (12 by 23 dp) while the reel inside is sequence.length
        // rows tall, so only one character shows at a time.
        int rowHeight = dpToPx(activity, 23);
        FrameLayout clip = new FrameLayout(activity);
        clip.setClipChildren(true);
        clip.setClipToPadding(true);
        clip.setTag(finalDigit);

        LinearLayout reel = new LinearLayout(activity);
        reel.setOrientation(LinearLayout.VERTICAL);
        reel.setTag(index);
        char[] sequence = digitSequence(finalDigit, index);
        for (char digit : sequence) {
            TextView digitView = new TextView(activity);
            digitView.setText(String.valueOf(digit));
            digitView.setTextColor(Color.parseColor("#F7F7F7"));
            digitView.setTextSize(20);
            digitView.setGravity(Gravity.CENTER);
            digitView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            digitView.setIncludeFontPadding(false);
            reel.addView(digitView, new LinearLayout.LayoutParams(
                    dpToPx(activity, 12),
                    rowHeight
            ));
        }

        clip.addView(reel, new FrameLayout.LayoutParams(
                dpToPx(activity, 12),
                sequence.length * rowHeight
        ));
        // The reel, not its clip, is recorded, so animateIn moves it within the fixed window.
        digitColumns.add(reel);
        return wrapInFrame(activity, clip);
    }

    public static View wrapInFrame(Activity activity, View child) {
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(child, new FrameLayout.LayoutParams(
                dpToPx(activity, 12),
                dpToPx(activity, 23)
        ));
        return frame;
    }

    public static TextView createTextView(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.parseColor("#F7F7F7"));
        view.setTextSize(20);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setMinHeight(dpToPx(activity, 23));
        return view;
    }

    // Digits the reel rolls through before stopping on the final digit
    public static char[] digitSequence(char finalDigit, int index) {
        // Example: index 0 uses the 8-char prefix, giving 9 rows; index 4 uses 4 % 3 = 1, the
        // 10-char prefix, giving 11 rows. The final digit always lands in the last row.
        char[][] prefixes = {
                {'5', '9', '1', '7', '4', '8', '6', '3'},
                {'8', '2', '6', '1', '9', '3', '7', '4', '5', '2'},
                {'3', '7', '4', '9', '1', '8', '5', '6', '2', '4'}
        };
        char[] prefix = prefixes[index % prefixes.length];
        char[] sequence = new char[prefix.length + 1];
        System.arraycopy(prefix, 0, sequence, 0, prefix.length);
        sequence[sequence.length - 1] = finalDigit;
        return sequence;
    }

    public static String formatPoints(int points) {
        // Only positive values get an explicit "+"; negative numbers already carry "-" from
        // String.valueOf.
        return points > 0 ? "+" + points : String.valueOf(points);
    }

    public static void animateIn(ToastHolder holder) {
        View view = holder.container;
        view.setAlpha(0f);
        view.setScaleX(0.98f);
        view.setScaleY(0.98f);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(160);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.98f, 1f);
        scaleX.setDuration(160);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.98f, 1f);
        scaleY.setDuration(160);

        AnimatorSet set = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        animators.add(fadeIn);
        animators.add(scaleX);
        animators.add(scaleY);
        Interpolator interpolator = createInterpolator();
        for (int i = 0; i < holder.digitColumns.size(); i++) {
            View reel = holder.digitColumns.get(i);
            // Scrolling by rows minus one leaves the last row, the final digit, in the window: 9
            // rows give 8 steps, so translationY goes from 0 to -8 × 23 dp. Math.max guards a reel
            // with no children.
            int steps = Math.max(0, ((ViewGroup) reel).getChildCount() - 1);
            ObjectAnimator scroll = ObjectAnimator.ofFloat(reel, View.TRANSLATION_Y, 0f, -steps * viewDpToPx(reel, 23));
            scroll.setDuration(900);
            // Each column starts 50 ms after the one to its left: the third column starts 100 ms
            // late.
            scroll.setStartDelay(i * 50L);
            scroll.setInterpolator(interpolator);
            animators.add(scroll);
        }
        set.playTogether(animators);
        set.start();
    }

    public static void dismissToast(ToastHolder holder) {
        fadeOutAndRemove(holder.container);
    }

    public static void fadeOutAndRemove(View view) {
        // Does nothing when the view is already detached, for example after dismissCurrent, so a
        // late timer does not animate a removed view.
        if (view == null || view.getParent() == null) return;
        // Starts from the current alpha, so a toast still fading in does not jump to full opacity
        // first.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        animator.setDuration(260);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismiss(view);
            }
        });
        animator.start();
    }

    public static Interpolator createInterpolator() {
        // Cubic curve with control points (0.18, 0.9) and (0.18, 1): a fast start, then a long
        // slow settle onto the final digit.
        return new PathInterpolator(0.18f, 0.9f, 0.18f, 1f);
    }

    public static int dpToPx(Activity activity, float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 23 dp at density 2.75 gives
        // 63.25 + 0.5, which becomes 63.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Same rounding, using the view's resources where no activity is at hand.
     */
    public static int viewDpToPx(View view, float dp) {
        return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
    }

    public abstract static class ViewDetacher {

        public static void detachFromParent(View view) {
            // Does nothing when the parent is not a ViewGroup, which covers a null parent.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
