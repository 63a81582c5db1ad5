// Stand-in for the Xiaohongshu share SDK (not served): a note can only be handed to the Xiaohongshu app, which this stand-in cannot reach.
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {
    void onSuccess(String sessionId);

    void onError(String message, int code, String lastAction, Throwable throwable);
}
