package com.torrator.qingyan;

/** Posted when a login went through: where it came from (message, also its title) and an optional value (data, also its subtitle). */
public class LoginSuccessEvent extends ListItemModel {
    public String message;
    public String data;

    public LoginSuccessEvent(String message) {
        this(message, null);
    }

    public LoginSuccessEvent(String message, String data) {
        super(message, data);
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
