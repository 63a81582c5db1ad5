// Stand-in for info.mqtt.android.service.Ack of the paho Android service fork (com.github.hannesa2:paho.mqtt.android, not served): how arrived messages are acknowledged.
package info.mqtt.android.service;

public enum Ack {
    /** Each message is acknowledged to the broker as soon as messageArrived has been handed it. */
    AUTO_ACK
}
