/*
 * Listens for a local broadcast carrying a batch of notification items and shows them one at a
 * time as top popups on one activity. register and unregister bracket the listening period, and
 * unregister also closes any visible popup and resets state. Each batch is copied and shown head
 * first; on every dismissal the head is removed and the next item shown while still registered. A
 * batch that arrives while a popup is up is dropped, because popupShowing blocks it.
 */
package app.loading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrator.qingyan.bean.NotificationData;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;
import app.util3.ActivityStateHelper;
import app.util3.CollectionUtils;

/**
 * 本地广播 顶部跳转弹框接受信息展示
 */
public final class TopPopupNotification {

    public final Activity activity;
    /**
     * Guards against double registration and stops the queue after unregister.
     */
    public boolean registered;
    public boolean popupShowing;
    public TopPopupDialog currentPopup;

    public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent apiResponse) {
            if (!"action_local_broadcast".equals(apiResponse.getAction())) {
                return;
            }
            NotificationData messageData =
                    (NotificationData) apiResponse.getSerializableExtra("message_data");
            if (messageData == null || CollectionUtils.isCollectionEmpty(messageData.getList())) {
                return;
            }
            List<NotificationData.TaskItem> messageList = messageData.getList();
            // Copied so that removals while stepping through the queue leave the broadcast's list
            // untouched.
            showNextPopup(new ArrayList<>(messageList));
        }
    };

    public TopPopupNotification(Activity activity) {
        this.activity = activity;
    }

    public void register() {
        if (registered || ActivityStateHelper.INSTANCE.isInvalid(activity)) {
            return;
        }
        IntentFilter filter = new IntentFilter("action_local_broadcast");
        LocalBroadcastManager.getInstance(activity).registerReceiver(messageReceiver, filter);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
            registered = false;
        }
        // unregister clears registered before this dismiss, so the dismiss listener does not show
        // the next item.
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
        }
        currentPopup = null;
        popupShowing = false;
    }

    public final void showNextPopup(List<NotificationData.TaskItem> messageList) {
        // An invalid activity, a visible popup or an empty list makes this a no-op.
        if (ActivityStateHelper.INSTANCE.isInvalid(activity) || popupShowing || CollectionUtils.isCollectionEmpty(messageList)) {
            return;
        }
        // 弹框挨着一个一个显示
        currentPopup = new TopPopupDialog(activity, messageList.get(0));
        popupShowing = true;
        // The listener captures the same list, which acts as the queue for this batch.
        currentPopup.setOnDismissListener(dialog -> onPopupDismissed(messageList, dialog));
        try {
            currentPopup.show();
        } catch (RuntimeException e) {
            // A failed show resets state so the next broadcast can try; the rest of this batch is
            // not shown.
            popupShowing = false;
            currentPopup = null;
            Logger.e("TopPopupNotification", "show top popup failed", e);
        }
    }

    private void onPopupDismissed(List<NotificationData.TaskItem> messageList, DialogInterface dialog) {
        popupShowing = false;
        // Removes the item just shown; with items [A, B], dismissing A leaves [B] and shows B.
        if (!messageList.isEmpty()) {
            messageList.remove(0);
        }
        if (!messageList.isEmpty() && registered) {
            showNextPopup(messageList);
        }
    }
}
