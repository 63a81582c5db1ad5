package com.torrator.qingyan;

/** Posted on the EventBus to the chat screens: an action (title) with an optional text and kind, also its subtitle and count. */
public class ChatEvent extends ListItemModel {
    public String message;
    public int type;

    public ChatEvent(String title) {
        this(title, null, 0);
    }

    public ChatEvent(String title, String message) {
        this(title, message, 0);
    }

    public ChatEvent(String title, String message, int type) {
        super(title, message, type);
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    @Override
    public ChatEvent clone() {
        return new ChatEvent(title, message, type);
    }
}
