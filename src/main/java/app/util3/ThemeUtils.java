package app.util3;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Light, dark or follow-the-system theme. The choice is kept in AppConfig (getDarkMode) and applied
 * through AppCompatDelegate; a change takes effect on the screens created afterwards.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Applies the stored choice; runs at start. */
    public static void init(Context context) {
        AppCompatDelegate.setDefaultNightMode(AppConfig.getInstance().getDarkMode(context));
    }

    public static void followSystem(Activity activity) {
        setMode(activity, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setLightMode(Activity activity) {
        setMode(activity, AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static void setNightMode(Activity activity) {
        setMode(activity, AppCompatDelegate.MODE_NIGHT_YES);
    }

    private static void setMode(Context context, int mode) {
        AppConfig.getInstance().setDarkMode(context, mode);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static boolean isFollowSystem(Context context) {
        return AppConfig.getInstance().getDarkMode(context) == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    /** Whether this context shows the dark theme. */
    public static boolean isDarkMode(Context context) {
        if (context == null) {
            return isDarkMode();
        }
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Whether the app shows the dark theme: the stored choice, or the system's when it follows it. */
    public static boolean isDarkMode() {
        int mode = AppConfig.getInstance().getDarkMode(AppContext.getInstance().getContext());
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        }
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Whether a screen takes its dark styling (light status-bar icons): the dark theme. */
    public static boolean isLightStatusBarSupported(Context context) {
        return isDarkMode(context);
    }

    /** Reports the theme change and where it was made ("setting"). */
    /** Reports the theme in use at an event ("start" ...). */
    public static void recordEvent(Context context, String event) {
        Analytics.getInstance().sendPerfWithValue("theme", event,
                String.valueOf(AppConfig.getInstance().getDarkMode(context)));
    }
}
