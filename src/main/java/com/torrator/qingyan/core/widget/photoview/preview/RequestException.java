package com.torrator.qingyan.core.widget.photoview.preview;

/** A request the server refused for a reason the user is told (the HD download quota is used up). */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
