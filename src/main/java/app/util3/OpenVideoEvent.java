package app.util3;

/** Posted to open or report on a video / pay page: an action and its source. */
public class OpenVideoEvent implements Cloneable {
    public String action;
    public String source;

    public OpenVideoEvent(String action, String source) {
        this.action = action;
        this.source = source;
    }

    public String getAction() {
        return action;
    }

    public String getType() {
        return source;
    }

    public String getMessage() {
        return action;
    }

    public String getGoods() {
        return source;
    }

    @Override
    public OpenVideoEvent clone() {
        return new OpenVideoEvent(action, source);
    }
}
