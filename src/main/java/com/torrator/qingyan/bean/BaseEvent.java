/*
 * Holds one message string, set in the constructor; subclasses can read mMessage directly.
 */
package com.torrator.qingyan.bean;

public class BaseEvent {
    protected String mMessage;

    public BaseEvent(String message) {
        this.mMessage = message;

    }

    public String getMessage() {
        return mMessage;
    }
}
