/*
 * Callback contract for WebSocket events: open, each text message, failure and close.
 */
package com.torrator.qingyan.network;

import okhttp3.WebSocket;

public interface MessageListener {
    void onOpen(WebSocket webSocket);

    void onMsg(String message);

    void onFailure(Throwable throwable);

    void onClosed();
}
