// Stand-in for the MobTech MobPush SDK (not served): registers and answers an id made from this device; no push service delivers messages here.
package com.mob.pushsdk;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public final class MobPushUtils {
    /** Extra of a notification intent: the MobPushNotifyMessage it shows. */
    public static final String EXTRA_MSG = "msg";
    /** Extra of a notification intent: the JSON text of the push data. */
    public static final String EXTRA_PUSH_DATA = "pushData";

    private MobPushUtils() {
    }

    /** The push message behind a notification intent ("msg" and/or "pushData"); empty for any other intent. */
    public static JSONObject parsePushIntent(Intent intent) throws JSONException {
        JSONObject message = new JSONObject();
        Serializable msg = intent.getSerializableExtra(EXTRA_MSG);
        if (msg instanceof MobPushNotifyMessage) {
            message.put("msg", msg);
        }
        String pushData = intent.getStringExtra(EXTRA_PUSH_DATA);
        if (pushData != null) {
            message.put("pushData", new JSONObject(pushData));
        }
        return message;
    }
}
