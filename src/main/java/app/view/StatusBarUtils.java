/*
 * Controls a window's status bar. The static methods forward colour and icon tone to WindowUtils,
 * while with wraps the window's WindowInsetsControllerCompat in a Controller that sets the icon
 * tone directly.
 */
package app.view;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.util3.WindowUtils;

/** Status bar colour and icon tone of a window. */
public final class StatusBarUtils {
    private StatusBarUtils() {
    }

    public static Controller with(Window window, View decorView) {
        // WindowCompat picks the insets controller that fits the running Android version; the
        // Controller keeps it for later calls.
        return new Controller(WindowCompat.getInsetsController(window, decorView));
    }

    public static void setLightStatusBar(Window window, boolean light) {
        WindowUtils.setLightStatusBar(window, light);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        WindowUtils.setStatusBarColor(activity, colorRes);
    }

    public static final class Controller {
        private final WindowInsetsControllerCompat controller;

        Controller(WindowInsetsControllerCompat controller) {
            this.controller = controller;
        }

        /** true: dark icons for a light status bar. */
        public void setLightStatusBars(boolean light) {
            controller.setAppearanceLightStatusBars(light);
        }
    }
}
