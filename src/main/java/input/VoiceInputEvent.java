package input;

/** Posted by the voice input: an action ("start", "stop" ...) and an optional extra. */
public class VoiceInputEvent implements Cloneable {
    public String action;
    public String extra;

    public VoiceInputEvent(String action) {
        this(action, null);
    }

    public VoiceInputEvent(String action, String extra) {
        this.action = action;
        this.extra = extra;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return action;
    }

    public String getExtra() {
        return extra;
    }

    public String getPayload() {
        return extra;
    }

    @Override
    public VoiceInputEvent clone() {
        return new VoiceInputEvent(action, extra);
    }
}
