package app.util3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import app.util.ScreenUtils;
import app.view.StatusBarUtils;

/**
 * Soft keyboard and system bar helpers of the pages. registerKeyboardListener watches an
 * activity's content for the keyboard coming and going: when the visible part of the window is
 * more than a quarter of its height shorter than the window, the keyboard counts as shown, and the
 * listener hears each change once, with the keyboard's height in pixels.
 */
public abstract class KeyboardUtils {

    public interface KeyboardChangeListener {
        void onKeyboardShow(int keyboardHeight);

        void onKeyboardHide(int keyboardHeight);
    }

    /** Whether the last watched page showed the keyboard (see shouldHideOnPause). */
    private static volatile boolean keyboardShown;

    public static void registerKeyboardListener(Activity activity, final KeyboardChangeListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean shown;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getHeight();
                int keyboardHeight = height - visible.bottom;
                boolean nowShown = height > 0 && keyboardHeight > height / 4;
                if (nowShown == shown) {
                    return;
                }
                shown = nowShown;
                keyboardShown = nowShown;
                if (nowShown) {
                    listener.onKeyboardShow(keyboardHeight);
                } else {
                    listener.onKeyboardHide(Math.max(0, keyboardHeight));
                }
            }
        });
    }

    /** True while a watched page shows the keyboard: the page then hides it when paused. */
    public static boolean shouldHideOnPause() {
        return keyboardShown;
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context, Activity activity) {
        WindowUtils.hideKeyboard(context, activity);
    }

    public static void showSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        return ScreenUtils.getStatusBarHeight(activity);
    }

    /** Status bar icons follow the theme: dark icons in light mode, light icons in dark mode. */
    public static void setStatusBarStyle(Context context, Activity activity) {
        if (activity == null) {
            return;
        }
        StatusBarUtils.setLightStatusBar(activity.getWindow(), !ThemeUtils.isDarkMode(context));
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        WindowUtils.setNavigationBarColor2(activity, color);
    }
}
