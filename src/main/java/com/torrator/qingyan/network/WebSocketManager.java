package com.torrator.qingyan.network;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One WebSocket to the app's API (the TTS streams), through RetrofitClient's OkHttp client, so the
 * handshake carries the auth and sign headers. Events reach the MessageListener on OkHttp's thread.
 * Messages sent before the socket is open wait in OkHttp's queue.
 */
public class WebSocketManager {
    private static OkHttpClient client;

    protected String url;
    private final MessageListener listener;
    private WebSocket webSocket;
    private boolean released;

    /** Connects at once. */
    public WebSocketManager(String url, MessageListener listener) {
        this(url, listener, true);
    }

    protected WebSocketManager(String url, MessageListener listener, boolean connectNow) {
        this.url = url;
        this.listener = listener;
        if (connectNow) {
            connect();
        }
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = RetrofitClient.getOkHttpClient();
        }
        return client;
    }

    protected synchronized void connect() {
        Request request = new Request.Builder().url(url).build();
        webSocket = client().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                listener.onOpen(ws);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                listener.onMsg(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                forget(ws);
                listener.onClosed();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                forget(ws);
                listener.onFailure(t);
            }
        });
    }

    private synchronized void forget(WebSocket ws) {
        if (webSocket == ws) {
            webSocket = null;
        }
    }

    /** Sends a text message, connecting first when the socket was closed (unless released). */
    public synchronized void sendMessage(String message) {
        if (released) {
            return;
        }
        if (webSocket == null) {
            connect();
        }
        webSocket.send(message);
    }

    /** Closes the socket and releases the manager: later messages are dropped. */
    public void close() {
        close(true);
    }

    /** Closes the socket; with release false the next sendMessage connects again. */
    public synchronized void close(boolean release) {
        released = release;
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }
}
