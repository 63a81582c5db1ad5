package com.torrator.qingyan.network;

import us.d0_2;

public interface MessageListener {
    void onOpen(d0_2 webSocket);

    void onMsg(String message);

    void onFailure(Throwable throwable);

    void onClosed();
}
