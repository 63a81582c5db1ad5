/*
 * Launches an Alipay payment on a worker thread and reports success back on the calling thread.
 * startAlipayPay first builds a Handler bound to the caller's looper. It then starts a thread that
 * runs the blocking PayTask.payV2 call and posts the resulting map to that handler as message 1.
 * The handler wraps the map in AlipayPayResult and calls PayCallback.onSuccess only for status
 * "9000".
 */
package com.torrator.qingyan.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import payment.AlipayAuthResult;
import payment.AlipayPayResult;

public abstract class AlipayUtils {

    /**
     * Returns at once; the outcome arrives later through the handler. Call it from a thread with a
     * Looper, normally the main thread, because the no-argument Handler is bound to the current
     * thread.
     */
    public static void startAlipayPay(final String orderInfo, String shiping, final Activity act, PayCallback callback) {
        final Handler alipayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        // The map produced by payV2 on the worker thread arrives here through
                        // msg.obj.
                        AlipayPayResult payResult = new AlipayPayResult((Map<String, String>) msg.obj);
                        /**
                         * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                         */
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // Any status other than "9000" is dropped without calling back, so the
                        // caller hears nothing on failure or cancellation.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            if (callback != null)callback.onSuccess();
                        }
                        break;
                    }
                    case 2: {
                        @SuppressWarnings("unchecked")
                        AlipayAuthResult authResult = new AlipayAuthResult((Map<String, String>) msg.obj, true);
                        String resultStatus = authResult.getResultStatus();

                        // 判断resultStatus 为“9000”且result_code
                        // 为“200”则代表授权成功
                        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        }
                        break;
                    }
                    default:
                        break;
                }
            };
        };

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(act);
                // payV2 blocks until the Alipay flow returns, which is why it runs on its own
                // thread rather than the handler's thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // Moves the result back to the handler's thread, so the callback never runs on the
                // worker thread.
                alipayHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * Implemented by callers that need to act when the payment reports status "9000".
     */
    public interface PayCallback{
        void onSuccess();
    }
}
