/*
 * Keeps a foreground service running that relays MQTT events. onCreate creates the notification
 * channel, enters the foreground and observes MqttManager's live data with the service as
 * lifecycle owner, so the observer is removed when the service is destroyed. Each event is
 * rebroadcast locally under the action string, with its biz type as topic and its payload.
 */
package com.torrator.qingyan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.LifecycleService;

import com.torrator.qingyan.R;
import com.torrator.qingyan.network.mqtt.MqttManager;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.Logger;

public class MqttListenerService extends LifecycleService {
    public final String logTag = "MqttManager";
    /**
     * Process-wide, so the channel is created once even if the service is recreated.
     */
    public static volatile boolean channelCreated = false;

    private void onMqttMessage(MqttManager.MqttEvent event) {
        Logger.info(logTag, "收到消息");
        broadcastMqttEvent(event);
    }

    /**
     * Receivers registered with LocalBroadcastManager for this action in the same process get the
     * topic and payload extras.
     */
    public final void broadcastMqttEvent(MqttManager.MqttEvent event) {
        Intent intent = new Intent("com.example.app.ACTION_MQTT_MESSAGE");
        intent.putExtra("topic", event.bizType);
        intent.putExtra("payload", event.payload);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    public final Notification createForegroundNotification() {
        // The channel id must match the one created in createNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "mqtt_channel")
                .setContentTitle("MQTT Monitoring")
                .setContentText("Service is running...")
                .setSmallIcon(R.drawable.ic_back_chat_icon);
        return builder.build();
    }

    public final void createNotificationChannel() {
        // Below Android O there are no channels, and the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelCreated) return;
            NotificationChannel channel = new NotificationChannel("mqtt_channel", "MQTT Listener", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("mqtt messages");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            channelCreated = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Entering the foreground right after the channel exists meets the rule that a service
        // started by startForegroundService must call startForeground soon after. The id 1001
        // identifies the notification.
        startForeground(1001, createForegroundNotification());
        MqttManager.getInstance().liveData().observe(this, event -> onMqttMessage(event));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the observer again.
        return START_STICKY;
    }
}
