package event;

import com.torrator.qingyan.ListItemModel;

/** A general EventBus message: a type (also its title), an optional text (also its subtitle), flag and extra. */
public class MessageEvent extends ListItemModel {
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
        super(type, message);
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
