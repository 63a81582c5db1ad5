/*
 * Event object posted on EventBus by the voice code. It is identified by eventName and carries
 * either a payload with an optional value, or an error code with a message.
 */
package app.voice;

public class VoiceEvent {
    public int code;
    public String message;
    public int value;
    public String eventName = "";
    public String payload = "";
    /**
     * No constructor sets status, so it stays 0 unless it is assigned directly.
     */
    public int status = 0;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getValue() {
        return value;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPayload() {
        return payload;
    }

    public VoiceEvent(String eventName) {
        this.eventName = eventName;
    }

    public VoiceEvent(String eventName, String payload) {
        this.eventName = eventName;
        this.payload = payload;
    }

    public VoiceEvent(String eventName, String payload, int value) {
        this.eventName = eventName;
        this.payload = payload;
        this.value = value;
    }

    /**
     * Error form, used for voice_error; payload keeps its default.
     */
    public VoiceEvent(String eventName, int code, String message) {
        this.eventName = eventName;
        this.code = code;
        this.message = message;
    }
}
