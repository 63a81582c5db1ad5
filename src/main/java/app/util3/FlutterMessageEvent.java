package app.util3;

/** A message for the Flutter page: an event name, its payload and a value. */
public class FlutterMessageEvent {
    public String type;
    public String payload;
    public Object value;

    public FlutterMessageEvent(String type, String payload, Object value) {
        this.type = type;
        this.payload = payload;
        this.value = value;
    }

    public String getEventName() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}
