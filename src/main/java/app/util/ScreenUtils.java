package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.util3.AppContext;
import app.util3.WindowUtils;

/**
 * Screen sizes and dp conversions. The calls without a Context use the application's display
 * metrics. Widths given in dp (PAD_DIALOG_WIDTH ...) are converted with dp2px before use.
 */
public final class ScreenUtils {
    /** Width in dp of a dialog on a tablet. */
    public static final int PAD_DIALOG_WIDTH = 400;
    public static final int TABLET_MAX_WIDTH = 400;
    /** Width in dp of the input column on wide screens. */
    public static final int DEFAULT_INPUT_WIDTH = 600;
    public static int landscapeWidth = 600;
    /** Smallest screen width in dp from which a screen counts as large (a tablet). */
    private static final int LARGE_SCREEN_DP = 600;

    private ScreenUtils() {
    }

    private static DisplayMetrics metrics(Context context) {
        if (context == null) {
            context = AppContext.getInstance().getContext();
        }
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    private static int px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)));
    }

    public static int dp2px(float dp) {
        return px(null, dp);
    }

    public static int dp2px(Context context, float dp) {
        return px(context, dp);
    }

    public static int dpToPx(float dp) {
        return px(null, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return px(context, dp);
    }

    public static float dpToFloat(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(null));
    }

    /** A width in dp in pixels, never wider than the screen. */
    public static int calculateWidth(Context context, int dp) {
        return Math.min(px(context, dp), getScreenWidth(context));
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return WindowUtils.getStatusBarHeight(context);
    }

    public static int getNavigationBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isLandscape(Context context) {
        return context != null
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeScreen(Context context) {
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_DP;
    }

    /**
     * Gives the view the width widthPx on a large or landscape screen; with onlyWideScreens false
     * it does so on every screen. Elsewhere the view keeps the full width.
     */
    public static void adjustViewWidth(Activity activity, View view, int widthPx, boolean onlyWideScreens) {
        if (activity == null || view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            return;
        }
        boolean wide = isLargeScreen(activity) || isLandscape(activity);
        lp.width = (!onlyWideScreens || wide) && widthPx < getScreenWidth(activity)
                ? widthPx : ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(lp);
    }

    public static void adjustWidth(Activity activity, View view, int widthPx, boolean onlyWideScreens) {
        adjustViewWidth(activity, view, widthPx, onlyWideScreens);
    }
}
