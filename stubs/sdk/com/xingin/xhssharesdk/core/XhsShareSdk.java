// Stand-in for the Xiaohongshu share SDK (not served): a note can only be handed to the Xiaohongshu app, which this stand-in cannot reach.
package com.xingin.xhssharesdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

/**
 * Registering is local and succeeds. A shared note is answered (on the main thread, to the
 * callback set at that time) with an error: the stand-in cannot hand it to the Xiaohongshu app.
 */
public final class XhsShareSdk {
    public static final int ERROR_APP_UNREACHABLE = -1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile XhsShareCallback shareCallback;
    private static XhsShareGlobalConfig config;

    private XhsShareSdk() {
    }

    public static void registerApp(Context context, String appKey, XhsShareGlobalConfig globalConfig,
                                   XhsShareRegisterCallback callback) {
        config = globalConfig;
        if (callback != null) {
            MAIN.post(callback::onSuccess);
        }
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    public static void shareNote(Context context, XhsNote note) {
        MAIN.post(() -> {
            XhsShareCallback callback = shareCallback;
            if (callback != null) {
                callback.onError("cannot reach the Xiaohongshu app", ERROR_APP_UNREACHABLE, "shareNote", null);
            }
        });
    }
}
