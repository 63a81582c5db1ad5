/*
 * Account deletion screen: the back icon closes it, and the sign-out row opens a confirmation
 * dialog whose positive button leads to requestSignOut. That request runs on a background executor
 * and sends a GET to signOutUrl with a bearer token header. It then parses the JSON reply and
 * posts the outcome back to the UI thread. A "message" of exactly "success" opens
 * SignOutSuccessActivity. An empty reply, any other message, or unparsable JSON shows a failure
 * toast instead.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;

import java.util.HashMap;
import java.util.Map;

import app.util3.HttpUtils;
import app.util3.AppConfig;
import app.view.StatusBarUtils;
import app.util3.BackgroundExecutor;
import app.util3.ToastUtils;
import app.util3.AppContext;

import app.ui.popup.AlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built once when the class is initialised, so a baseUrl changed later is not picked up by
     * this constant.
     */
    public static final String signOutUrl = AppConfig.getInstance().baseUrl + "backend-api/v3/user/sign_out?fr=android";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signout);
        StatusBarUtils.setStatusBarColor(this, R.color.background);

        ImageView backIv = findViewById(R.id.iv_setting_back);
        LinearLayout signOutLL = findViewById(R.id.ll_sign_out);
        //退出时，显示二次确认弹窗，
        backIv.setOnClickListener(this);
        signOutLL.setOnClickListener(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        // One listener serves both views, so the view id decides the action.
        if (view.getId() == R.id.iv_setting_back) {
            finish();
        } else if (view.getId() == R.id.ll_sign_out) {
            // Inside the anonymous listener below, "this" would mean the listener, so the activity
            // is captured here to reach confirmSignOut.
            SignOutActivity that = this;
            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
            dialogBuilder
                    .build()
                    .reset()
                    .setTitle("注销账号")
                    .setMessage("账号注销后，您将无法继续使用示例助手，后续如想使用需重新注册，APP内的对话记录将被清空不可找回。")
                    .setPositiveButton("狠心注销", R.color.gray, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            that.confirmSignOut(view);
                        }
                    })
                    .setNegativeButton("取消", R.color.phone_code_resend, null)
                    .show();
        }
        // Runs after either branch, so every click on this listener is reported, the back icon
        // included.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    //弹窗内容点击了确定。
    private void confirmSignOut(View view) {
        requestSignOut();
        // The dialog button's click does not go through the instrumented onClick above, so it is
        // reported here after the request has been queued.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public void requestSignOut() {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The access token is read on the worker thread at request time, so each attempt
                // uses whatever token is current then.
                String JwtToken = "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("authorization", JwtToken);
                // The blocking HTTP call stays off the main thread, where Android does not allow
                // network access.
                String httpReturn = HttpUtils.get(signOutUrl, headerMap);
                // An empty response shows the failure toast.
                if (!TextUtils.isEmpty(httpReturn)) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpReturn);
                        // getString throws if the key is missing; that lands in the catch below,
                        // which logs and shows the failure toast.
                        String message = jsonObject.getString("message");
                        // Only an exact, case-sensitive match counts: {"message":"success"}
                        // succeeds, while {"message":"Success"} or {"message":"ok"} takes the
                        // failure branch.
                        if (!TextUtils.isEmpty(message) && message.equals("success")) {
                            // The result is handled on a worker thread, so starting an activity or
                            // showing a toast is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSuccess();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFailure();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFailure();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailure();
                        }
                    });
                }
            }

            // Declared inside the Runnable, so SignOutActivity.this is needed to use the activity
            // as the Intent's context.
            private void showSuccess() {
                //跳转到注销成功页面
                Intent signOutSuccess = new Intent(SignOutActivity.this, SignOutSuccessActivity.class);
                startActivity(signOutSuccess);
            }

            private void showFailure() {
                // The same toast covers every failure path, so the user cannot tell a network
                // error from a rejected request.
                ToastUtils.show(SignOutActivity.this, "注销失败");
            }
        });
    }
}
