package loading;

import app.dialog.LoadingDialogManager;

/**
 * The loading shown while the WeChat mini program picks files: WXEntryActivity tags the files it
 * hands back with this session id (the page that opened the picker; null when none did) and
 * dismisses the loading on every return.
 */
public final class LoadingHelper {

    private static String sSessionId;

    private LoadingHelper() {
    }

    public static String getSessionId() {
        return sSessionId;
    }

    public static void dismiss() {
        sSessionId = null;
        LoadingDialogManager.getInstance().dismiss();
    }
}
