package com.torrator.qingyan.network;

/**
 * A WebSocketManager that connects on its first message, so that its URL can be set first
 * (CustomTTSManager fills the history id in with setUrl).
 */
public class WebSocketManagerV2 extends WebSocketManager {

    public WebSocketManagerV2(String url, MessageListener listener) {
        super(url, listener, false);
    }

    /** Takes effect on the next connection. */
    public synchronized void setUrl(String url) {
        this.url = url;
    }
}
