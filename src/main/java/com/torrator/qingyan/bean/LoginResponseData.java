package com.torrator.qingyan.bean;

/**
 * The envelope of a login-code answer read by hand: status 0 means the code was sent, otherwise
 * message says why not.
 */
public class LoginResponseData {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
