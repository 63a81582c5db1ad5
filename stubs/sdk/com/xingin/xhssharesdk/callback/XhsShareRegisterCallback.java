// Stand-in for the Xiaohongshu share SDK (not served): a note can only be handed to the Xiaohongshu app, which this stand-in cannot reach.
package com.xingin.xhssharesdk.callback;

public interface XhsShareRegisterCallback {
    void onSuccess();

    void onError(int errorCode, String errorMessage, Exception exception);
}
