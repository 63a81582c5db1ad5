package event;

/** A general EventBus message: a type, an optional text, flag and extra. */
public class MessageEvent implements Cloneable {
    public String type;
    public String message;
    public Boolean flag;
    public String extra;

    public MessageEvent(String type) {
        this(type, null, null, null);
    }

    public MessageEvent(String type, String message) {
        this(type, message, null, null);
    }

    public MessageEvent(String type, String message, Boolean flag) {
        this(type, message, flag, null);
    }

    public MessageEvent(String type, String message, Boolean flag, String extra) {
        this.type = type;
        this.message = message;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public MessageEvent clone() {
        return new MessageEvent(type, message, flag, extra);
    }
}
