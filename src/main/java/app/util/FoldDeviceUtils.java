package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;

/** Foldable-screen and windowed-mode checks the home uses when its display size changes. */
public final class FoldDeviceUtils {
    private FoldDeviceUtils() {
    }

    /** A device with a hinge (it declares a hinge angle sensor). */
    public static boolean isFoldDevice(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }

    /** A fold device showing its unfolded (tablet-width) screen. */
    public static boolean isFlexFold(Context context) {
        return isFoldDevice(context) && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The activity runs in a small floating window: multi-window, narrower and lower than the screen. */
    public static boolean isFloatingWindow(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !activity.isInMultiWindowMode()) {
            return false;
        }
        Rect window = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        Rect screen = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        return window.width() < screen.width() && window.height() < screen.height();
    }
}
