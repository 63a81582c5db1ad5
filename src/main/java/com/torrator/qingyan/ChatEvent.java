package com.torrator.qingyan;

/** Posted on the EventBus to the chat screens: an action (title) with an optional text and kind. */
public class ChatEvent implements Cloneable {
    public String title;
    public String message;
    public int type;

    public ChatEvent(String title) {
        this(title, null, 0);
    }

    public ChatEvent(String title, String message) {
        this(title, message, 0);
    }

    public ChatEvent(String title, String message, int type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public String getTitle() {
        return title;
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
