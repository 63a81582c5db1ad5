package app.util3;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.util.ScreenUtils;
import app.view.StatusBarUtils;

/**
 * Soft keyboard and system bar helpers of the pages.
 */
public abstract class KeyboardUtils {

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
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
}
