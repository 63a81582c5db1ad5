/*
 * Static shortcut that asks MqttManager to fetch notification data.
 */
package app.util;

import com.torrator.qingyan.network.mqtt.MqttManager;

public abstract class MqttNotifyHelper {

    // 拉取通知数据
    public static void fetchNotifyData() {
        MqttManager.getNotifyData();
    }
}
