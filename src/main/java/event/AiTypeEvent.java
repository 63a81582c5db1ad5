package event;

/**
 * Hands an agent page what to open with: an action, its data (a text such as the picture path or
 * news content, or a bean), the page mode and an extra flag.
 */
public class AiTypeEvent implements Cloneable {
    public String action;
    public Object data;
    public int type;
    public String extra;

    public AiTypeEvent(String action, Object data, int type) {
        this(action, data, type, null);
    }

    public AiTypeEvent(String action, Object data, int type, String extra) {
        this.action = action;
        this.data = data;
        this.type = type;
        this.extra = extra;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return action;
    }

    public String getName() {
        return action;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    /** The data when it is a text. */
    public String getContent() {
        return data instanceof String ? (String) data : null;
    }

    public String getTempPath() {
        return getContent();
    }

    public int getType() {
        return type;
    }

    public int getPageMode() {
        return type;
    }

    public String getMode() {
        return String.valueOf(type);
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public AiTypeEvent clone() {
        return new AiTypeEvent(action, data, type, extra);
    }
}
