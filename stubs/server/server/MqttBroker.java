// Stand-in for the app's backend (not served; tests and runs use it on loopback): starts Debian's mosquitto as the MQTT broker on loopback.
package server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The MQTT broker of the stand-in backend: Debian's mosquitto on a free loopback port (or one
 * already running whose port the setting mqtt.broker.port names). The port is put into that
 * setting, which the app's MQTT client stand-in reads. The backend's token notices
 * ($SYS/tokenExpireNotice, $SYS/tokenInvalidNotice) can't be published by a client, so the broker
 * bridges to itself: what is published on notices/X comes out on $SYS/X.
 */
public final class MqttBroker {
    private static MqttBroker shared;

    private final int port;
    private final File log;
    private Process process;
    private MqttClient publisher;

    private MqttBroker(int port, File log) {
        this.port = port;
        this.log = log;
    }

    public static synchronized MqttBroker shared() throws IOException {
        if (shared == null) {
            String set = System.getProperty("mqtt.broker.port");
            shared = set != null && listening(Integer.parseInt(set)) ? new MqttBroker(Integer.parseInt(set), null) : start();
            System.setProperty("mqtt.broker.port", String.valueOf(shared.port));
        }
        return shared;
    }

    /** The broker started for this run, or null when none is. */
    static synchronized MqttBroker running() {
        return shared;
    }

    private static MqttBroker start() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        File dir = Files.createTempDirectory("mosquitto").toFile();
        File conf = new File(dir, "mosquitto.conf");
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n"
                + "connection notices\naddress 127.0.0.1:" + port + "\n"
                + "topic tokenExpireNotice in 0 $SYS/ notices/\ntopic tokenInvalidNotice in 0 $SYS/ notices/\n")
                .getBytes(StandardCharsets.UTF_8));
        MqttBroker broker = new MqttBroker(port, new File(dir, "mosquitto.log"));
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker.process = new ProcessBuilder(exe, "-c", conf.getPath(), "-v")
                .redirectErrorStream(true).redirectOutput(broker.log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker.process::destroy));
        for (int i = 0; i < 100 && !listening(port); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return broker;
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The host the backend hands out for this broker (mqtt_access). */
    public String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public int port() {
        return port;
    }

    /** Publishes as the backend does (QoS 1). */
    public synchronized void publish(String topic, String payload) throws MqttException {
        if (publisher == null || !publisher.isConnected()) {
            publisher = new MqttClient("tcp://" + host() + ":" + port, "stand-in-backend", new MemoryPersistence());
            publisher.connect();
        }
        publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Sends a token notice ("tokenExpireNotice" / "tokenInvalidNotice"): it reaches clients on $SYS/<name>. */
    public void notice(String name, String payload) throws MqttException {
        publish("notices/" + name, payload);
    }

    /** The broker's log so far (connections with their user names, subscriptions); "" for a broker found running. */
    public String log() throws IOException {
        return log == null ? "" : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }
}
