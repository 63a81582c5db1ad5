// Stand-in for info.mqtt.android.service.MqttAndroidClient of the paho Android service fork (com.github.hannesa2:paho.mqtt.android, not served).
// The work is handed on to the served Paho client (MqttAsyncClient); callbacks and action listeners run on the main thread,
// as the Android service delivers them. Two things of the app's broker are stood in for here, on a local broker:
// - the setting (system property) mqtt.broker.port: a local broker (Debian's mosquitto) listens without TLS, so the app's
//   ssl://host:8883 is reached as tcp://host:<port> (the host stays the one the app was given);
// - after each connect the broker's token notices ($SYS/tokenExpireNotice, $SYS/tokenInvalidNotice), which the app's broker
//   sends every token-authenticated client unasked, are subscribed, since a plain broker delivers only what is subscribed.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.net.URI;

public class MqttAndroidClient {
    private static final String[] TOKEN_NOTICES = {"$SYS/tokenExpireNotice", "$SYS/tokenInvalidNotice"};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String serverURI;
    private final MqttAsyncClient client;
    private volatile MqttCallback callback;
    private volatile boolean registered = true;

    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        this.serverURI = serverURI;
        try {
            client = new MqttAsyncClient(brokerUri(serverURI), clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String uri) {
                for (String notice : TOKEN_NOTICES) {
                    try {
                        client.subscribe(notice, 0);
                    } catch (MqttException ignored) {
                    }
                }
                deliver(() -> {
                    if (callback instanceof MqttCallbackExtended) {
                        ((MqttCallbackExtended) callback).connectComplete(reconnect, MqttAndroidClient.this.serverURI);
                    }
                });
            }

            @Override
            public void connectionLost(Throwable cause) {
                deliver(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                deliver(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception ignored) {
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                deliver(() -> callback.deliveryComplete(token));
            }
        });
    }

    private static String brokerUri(String serverURI) {
        String port = System.getProperty("mqtt.broker.port");
        if (port == null || port.isEmpty()) {
            return serverURI;
        }
        return "tcp://" + URI.create(serverURI).getHost() + ":" + port;
    }

    private void deliver(Runnable r) {
        main.post(() -> {
            if (registered && callback != null) {
                r.run();
            }
        });
    }

    private IMqttActionListener onMain(IMqttActionListener listener) {
        if (listener == null) {
            return null;
        }
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                main.post(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                main.post(() -> listener.onFailure(token, exception));
            }
        };
    }

    public String getServerURI() {
        return serverURI;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        return client.connect(options, userContext, onMain(callback));
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        return client.subscribe(topic, qos);
    }

    public IMqttToken unsubscribe(String topic) throws MqttException {
        return client.unsubscribe(topic);
    }

    public IMqttToken disconnect() throws MqttException {
        return client.disconnect();
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener callback) throws MqttException {
        return client.disconnect(userContext, onMain(callback));
    }

    /** Releases the connection: a session still open is dropped at once, then the client is closed. */
    public void close() {
        try {
            client.disconnectForcibly(0, 1000);
        } catch (MqttException ignored) {
        }
        try {
            client.close(true);
        } catch (MqttException ignored) {
        }
    }

    /** After this no callback reaches the app any more. */
    public void unregisterResources() {
        registered = false;
    }
}
