package com.torrator.qingyan;

/** Posted when a login went through: where it came from (message) and an optional value (data). */
public class LoginSuccessEvent implements Cloneable {
    public String message;
    public String data;

    public LoginSuccessEvent(String message) {
        this(message, null);
    }

    public LoginSuccessEvent(String message, String data) {
        this.message = message;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public LoginSuccessEvent clone() {
        return new LoginSuccessEvent(message, data);
    }
}
