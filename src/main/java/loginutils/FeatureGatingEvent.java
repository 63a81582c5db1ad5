/*
 * Named notification event that LoginUtils posts through EventBus after client-config handling.
 */
package loginutils;

/**
 * 携带事件名的通知事件
 */
public class FeatureGatingEvent {
    public String eventName;
    public String extra = "";

    public FeatureGatingEvent(String eventName) {
        this.eventName = eventName;
    }
}
