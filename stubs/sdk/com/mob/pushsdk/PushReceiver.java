// Stand-in for the MobTech MobPush SDK (not served): registers and answers an id made from this device; no push service delivers messages here.
package com.mob.pushsdk;

import android.content.Context;

import java.util.Map;

public interface PushReceiver {
    void onCustomMessageReceive(Context context, MobPushCustomMessage message);

    void onNotifyMessageReceive(Context context, MobPushNotifyMessage message);

    void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage message);

    void onTagsCallback(Context context, String[] tags, int operation, int errorCode);

    void onAliasCallback(Context context, String alias, int operation, int errorCode);

    void onCommandReceive(int commandType, Map respMap);
}
