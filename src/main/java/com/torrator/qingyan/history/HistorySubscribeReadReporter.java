/*
 * Tells the backend that a conversation's subscription has been read. markRead skips blank ids,
 * sets a flag in AppConfig, and sends an asynchronous readAgentTask request. Both outcomes are
 * only logged.
 */
package com.torrator.qingyan.history;

import android.text.TextUtils;

import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServerKt;

import app.util3.AppConfig;

import app.logging.Logger;

/**
 * 上报历史会话的订阅已读状态。
 */
public final class HistorySubscribeReadReporter {
    private static final String TAG = "HistorySubscribeReadReporter";

    /**
     * Single shared instance; the private constructor prevents others from being created.
     */
    public static final HistorySubscribeReadReporter INSTANCE = new HistorySubscribeReadReporter();

    /**
     * 通知后端该会话订阅已读。
     */
    public static final void markRead(String agentId, String conversationId) {
        // If either id is null or empty, nothing is flagged or sent.
        if (TextUtils.isEmpty(agentId) || TextUtils.isEmpty(conversationId)) {
            return;
        }
        // The flag is set before the request is sent, so it stays true even when the request
        // fails.
        AppConfig.getInstance().subscribeReadMarked = true;
        // enqueue sends the call asynchronously; markRead returns before either callback runs.
        AMServerKt.readAgentTask(agentId == null ? "" : agentId, conversationId == null ? "" : conversationId)
                .enqueue(new AMRetrofitCallback<Object>() {
                    @Override
                    public void success(Object data) {
                        Logger.i(TAG, "mark read success, conversationId=" + conversationId);
                    }

                    @Override
                    public void failed(int code, String msg) {
                        // A failure is only logged: the call is not retried and the flag is not
                        // reset.
                        Logger.e(TAG, "mark read failed, conversationId=" + conversationId + ", code=" + code + ", msg=" + msg);
                    }
                });
    }

    private HistorySubscribeReadReporter() {
    }
}
