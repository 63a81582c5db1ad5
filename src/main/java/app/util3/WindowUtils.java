/*
 * Static helpers for an Activity's or Window's status bar, navigation bar, display cutout and soft
 * keyboard. Most return quietly on a null argument. The system-UI methods work on the decor view's
 * visibility flags, mostly by OR-ing into the current value; setLightStatusBarIcons instead
 * replaces it.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import app.logging.Logger;

public abstract class WindowUtils {
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int height = 0;
        // Reads the framework dimen resource status_bar_height; returns 0 if the resource is
        // absent or the context is null.
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            height = context.getResources().getDimensionPixelSize(identifier);
        }
        return height;
    }

    public static void hideKeyboard(Context context, Activity activity) {
        InputMethodManager inputMethodManager;
        // Returns quietly unless the input method manager is active and the focused view has a
        // window token. HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        if (activity == null || context == null || (inputMethodManager = (InputMethodManager) context.getSystemService("input_method")) == null || !inputMethodManager.isActive() || activity.getCurrentFocus() == null || activity.getCurrentFocus().getWindowToken() == null) {
            return;
        }
        Logger.a("WindowUtils hide keyboard ");
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideKeyboardForView(Context context, View view) {
        // context is not null-checked, so a null context throws; flags 0 hides the keyboard
        // however it was shown.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService("input_method");
        if (inputMethodManager == null || view == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideNavigationBar(Window window) {
        if (window == null) {
            return;
        }
        // OR keeps the other visibility flags that are already set.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void setLightStatusBar(Window window, boolean light) {
        if (window == null) {
            return;
        }
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        // Only the light status bar flag changes. The XOR runs only when that flag is set, so it
        // always clears the flag and never sets it.
        if (light) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
            systemUiVisibility ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    public static void setLightStatusBarIcons(Window window) {
        if (window == null) {
            return;
        }
        // Replaces all visibility flags with these two, which clears the layout flags set by
        // setTransparentStatusBar, so call order matters.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        // The window must draw system bar backgrounds for setNavigationBarColor to take effect;
        // color is a color value, not a resource id.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setNavigationBarColor(color);
    }

    public static void setStatusBarColor(Activity activity, int colorResId) {
        int color;
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        try {
            // A missing color resource returns without changing anything. Unlike
            // setNavigationBarColor, this method does not add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
            color = activity.getResources().getColor(colorResId);
        } catch (Resources.NotFoundException unused) {
            return;
        }
        window.setStatusBarColor(color);
    }

    public static void setTransparentStatusBar(Window window) {
        if (window == null) {
            return;
        }
        // Clearing the translucent flag and drawing bar backgrounds lets the transparent color
        // apply. The two layout flags extend content behind the status bar and keep its insets
        // stable while bars show or hide.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void toggleKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        if (inputMethodManager == null || !inputMethodManager.isActive() || activity.getCurrentFocus() == null) {
            return;
        }
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown; it runs
        // only while a view has focus.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sets the window's display cutout mode (WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_*;
     * 3 = always, content under the cutout).
     */
    public static void setLayoutMode(Window window, int mode) {
        if (window == null) {
            return;
        }
        android.view.WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = mode;
        // Writing to the LayoutParams alone changes nothing on screen; setAttributes applies them.
        window.setAttributes(attributes);
    }
}
