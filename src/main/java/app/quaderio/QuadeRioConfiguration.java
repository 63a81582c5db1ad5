/*
 * Carries a route name and an extras string to the agent services, along with the message held by
 * BaseEvent.
 */
package app.quaderio;

import com.torrator.qingyan.bean.BaseEvent;

public class QuadeRioConfiguration extends BaseEvent implements Cloneable {
    public String routerFrom;
    public String extras;

    public QuadeRioConfiguration(String message, String routerFrom, String extras) {
        super(message);
        this.routerFrom = routerFrom;
        this.extras = extras;
    }

    @Override
    public QuadeRioConfiguration clone() {
        try {
            // The copy holds the same String references as the source. On
            // CloneNotSupportedException the same instance is returned instead, so the caller gets
            // no separate copy.
            return (QuadeRioConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    public String getExtras() {
        return extras;
    }

    public String getRouterFrom() {
        return routerFrom;
    }

    @Override
    public String toString() {
        return "QuadeRioConfiguration{" +
                "mRouterFrom='" + routerFrom + '\'' +
                ", mExtras='" + extras + '\'' +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
