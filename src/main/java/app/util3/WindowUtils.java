package app.util3;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import app.logging.Logger;

public abstract class WindowUtils {
    /**
     * Returns 0 for a null context or when the platform dimension is not found.
     */
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int i = 0;
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            i = context.getResources().getDimensionPixelSize(identifier);
        }
        return i;
    }

    /**
     * Does nothing unless a view has focus and holds a window token. context only supplies the
     * input method service.
     */
    public static void hideKeyboard(Context context, Activity activity) {
        InputMethodManager inputMethodManager;
        if (activity == null || context == null || (inputMethodManager = (InputMethodManager) context.getSystemService("input_method")) == null || !inputMethodManager.isActive() || activity.getCurrentFocus() == null || activity.getCurrentFocus().getWindowToken() == null) {
            return;
        }
        Logger.a("WindowUtils hide keyboard ");
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 2);
    }

    public static void hideKeyboardForView(Context context, View view) {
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
        // ORs the flag in, keeping every other system UI flag that is already set.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | 2);
    }

    public static void setLightStatusBar(Window window, boolean z) {
        if (window == null) {
            return;
        }
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        // Only bit 8192 changes. The XOR runs only when that bit is set, so it always clears the
        // bit and never sets it.
        if (z) {
            systemUiVisibility |= 8192;
        } else if ((systemUiVisibility & 8192) == 8192) {
            systemUiVisibility ^= 8192;
        }
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    public static void setLightStatusBarIcons(Window window) {
        if (window == null) {
            return;
        }
        // Overwrites all system UI flags with exactly these two, whereas the other methods here
        // keep the existing flags.
        window.getDecorView().setSystemUiVisibility(8192 | 2);
    }

    public static void setNavigationBarColor(Activity activity, int i) {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(Integer.MIN_VALUE);
        activity.getWindow().setNavigationBarColor(i);
    }

    public static void setStatusBarColor(Activity activity, int i) {
        int color;
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        try {
            // An unknown colour resource leaves the status bar unchanged.
            color = activity.getResources().getColor(i);
        } catch (Resources.NotFoundException unused) {
            return;
        }
        window.setStatusBarColor(color);
    }

    public static void setTransparentStatusBar(Window window) {
        if (window == null) {
            return;
        }
        // Clears one window flag, adds another, ORs two UI flags into the existing ones, and sets
        // colour 0, which has zero alpha.
        window.clearFlags(67108864);
        window.addFlags(Integer.MIN_VALUE);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | 1024 | 256);
        window.setStatusBarColor(0);
    }

    public static void toggleKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        // Toggles only while a view has focus.
        if (inputMethodManager == null || !inputMethodManager.isActive() || activity.getCurrentFocus() == null) {
            return;
        }
        inputMethodManager.toggleSoftInput(0, 2);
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
        window.setAttributes(attributes);
    }
}
