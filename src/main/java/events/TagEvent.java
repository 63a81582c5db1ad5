package events;

/** Posted (sticky) by NewsTagNewActivity with a custom interest tag the server accepted: action and tag name. */
public class TagEvent {
    public final String action;
    public final String value;

    public TagEvent(String action, String value) {
        this.action = action;
        this.value = value;
    }

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }
}
