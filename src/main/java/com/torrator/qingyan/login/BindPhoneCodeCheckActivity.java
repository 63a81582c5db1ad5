/*
 * Lets the user enter a six-digit SMS code for a phone number and then submits it to bind that
 * phone and log in. onCreate reads the phone, country code and optional WeChat and ID-card extras
 * from the launching intent, wires the code input, resend link and submit button, and logs a page
 * view. The resend link calls getCode, which on success restarts the 60-second countdown that
 * keeps the link disabled. The submit button calls phoneLogin, which hands both returned tokens to
 * DirectLoginUtil.completeLogin. onDestroy cancels the countdown and removes the activity from the
 * login UI list.
 */
package com.torrator.qingyan.login;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.feature.login.R;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ChannelUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.WindowUtils;

import app.view.StatusBarUtils;

public class BindPhoneCodeCheckActivity extends BaseActivity implements View.OnClickListener {
    private TextView mCodeResend, mSumit, mCodeTip;
    private CountDownTimer mCountTimer;
    private boolean mTimering;
    private CodeInputView2 mCodeInputView;
    private ImageView ivback;
    /**
     * Holds the code text from the last onComplete callback and is sent as the captcha by
     * phoneLogin; it stays null until the input reports completion once.
     */
    private String codeNum;
    private String phone, code, idcardAuthData, wechatUnionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with DirectLoginUtil; onDestroy removes it, so the two calls stay
        // paired.
        com.torrator.qingyan.login.DirectLoginUtil.addLoginUiActivity(this);
        setContentView(R.layout.activity_bindphonecode_check);
        WindowUtils.setStatusBarColor(this, com.torrator.qingyan.core.widget.R.color.white);
        mCodeResend = findViewById(R.id.tv_login_code_resend);
        mCodeInputView = findViewById(R.id.ev_code_input_view);
        mCodeTip = findViewById(R.id.tv_login_code_tip);
        phone = getIntent().getStringExtra("phone");
        code = getIntent().getStringExtra("code");
        mCodeTip.setText("短信验证码已发至" + phone);
        ivback = findViewById(R.id.iv_login_back);
        ivback.setOnClickListener(v -> finish());
        mCodeInputView.setOnCompleteListener(BindPhoneCodeCheckActivity::onCodeInputComplete);
        // mSumit is only assigned further down in onCreate, so these callbacks rely on the input
        // not reporting until onCreate has returned.
        mCodeInputView.setOnCompleteListener(new CodeInputView2.CodeInputListener() {
            @Override
            public void onComplete(String text) {
                codeNum = text;
                if (TextUtils.isEmpty(codeNum)) {
                    return;
                }
                // The submit button is enabled only for exactly six characters, so a
                // five-character "12345" leaves it disabled.
                if (!TextUtils.isEmpty(codeNum) && text.length() == 6) {
                    mSumit.setEnabled(true);
                } else {
                    mSumit.setEnabled(false);
                }
            }

            @Override
            public void onUnComplete(String text) {
                // This checks the code stored by the last onComplete together with the current
                // text length, so submit is enabled only if a code was completed before and the
                // current text has six characters.
                if (!TextUtils.isEmpty(codeNum) && text.length() == 6) {
                    mSumit.setEnabled(true);
                } else {
                    mSumit.setEnabled(false);
                }
            }
        });
        mCodeResend.setOnClickListener(v -> {
            getCode();
        });
        mSumit = findViewById(R.id.tv_signout_submit);
        applyDarkMainButton(mSumit);
        // When the previous screen reports that the code was already sent, the countdown starts at
        // once; otherwise the resend link is active from the start.
        if (getIntent().getBooleanExtra("issuccess", false)) {
            startCountTimer();
        } else {
            mCodeResend.setText("重新发送验证码");
            mCodeResend.setClickable(true);
            mCodeResend.setTextColor(ContextCompat.getColor(this, R.color.phone_code_resend));
        }
        mSumit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> vals = new HashMap<>();
                vals.put("ct", "bind_code_click");
                // The source label depends on whether a WeChat union id came with the intent,
                // which is read further down in onCreate but before any click can happen.
                vals.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网" : "微信登录");
                Analytics.getInstance().sendClickWithParams("denglu", vals);
                phoneLogin();
            }
        });
        if (getIntent().hasExtra("idcard_auth_data")) {
            idcardAuthData = getIntent().getStringExtra("idcard_auth_data");
        }
        if (getIntent().hasExtra("wechat_union_id")) {
            wechatUnionId = getIntent().getStringExtra("wechat_union_id");
        }

        // This page view is logged after the extras are read, so its label sees the real
        // wechatUnionId.
        Map<String, String> vals = new HashMap<>();
        vals.put("ct", "bind_code_show");
        vals.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网" : "微信登录");
        Analytics.getInstance().sendPageViewWithParams("denglu", vals);
        setupBaseFullscreen(findViewById(R.id.fl_root));
        applyLightStatusBar();
    }


    /**
     * Runs only where ThemeUtils reports light status bar support, and passes false to
     * setLightStatusBars.
     */
    public final void applyLightStatusBar() {
        if (!ThemeUtils.isLightStatusBarSupported(this)) {
            return;
        }
        StatusBarUtils.with(getWindow(), getWindow().getDecorView()).setLightStatusBars(false);
    }

    /**
     * Replaces the submit button background with a pill shape whose colour follows its enabled
     * state, but only where ThemeUtils reports light status bar support.
     */
    public final void applyDarkMainButton(TextView button) {
        if (!ThemeUtils.isLightStatusBarSupported(this)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // On a density of 3 this gives 34 × 3 × 2 = 204 px, which is larger than the button
        // height, so the ends are fully rounded.
        float radius = 34f * density * 2f;
        GradientDrawable enabled = new GradientDrawable();
        enabled.setCornerRadius(radius);
        enabled.setColor(0xFFE7E8E9);
        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadius(radius);
        disabled.setColor(0x66E7E8E9);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the not-enabled entry has to
        // come before the empty set, which matches every state.
        background.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        background.addState(new int[0], enabled);
        button.setBackground(background);
        button.setTextColor(0xFF222222);
    }

    /**
     * 验证码输入刷新回调
     *
     * @param text 最新的文本
     */
    public static void onCodeInputComplete(String text) {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * These static accessors read and write the activity's private fields through an explicit
     * instance; the countdown callbacks use getCodeResend to reach the resend label.
     */
    public static String getCodeNum(BindPhoneCodeCheckActivity activity) {
        return activity.codeNum;
    }

    public static TextView getCodeResend(BindPhoneCodeCheckActivity activity) {
        return activity.mCodeResend;
    }

    public static TextView getSubmit(BindPhoneCodeCheckActivity activity) {
        return activity.mSumit;
    }

    public static String getWechatUnionId(BindPhoneCodeCheckActivity activity) {
        return activity.wechatUnionId;
    }

    public static void setCodeNum(BindPhoneCodeCheckActivity activity, String id) {
        activity.codeNum = id;
    }

    public static void setTimering(BindPhoneCodeCheckActivity activity, boolean timering) {
        activity.mTimering = timering;
    }

    /**
     * Logs the resend click and then asks the server for a new SMS code for the same phone number
     * and country code that the intent supplied.
     */
    public void getCode() {
        Map<String, String> vals = new HashMap<>();
        vals.put("ct", "re_get_code");
        vals.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网绑定" : "微信绑定");
        Analytics.getInstance().sendClickWithParams("denglu", vals);

        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
            params.put("phone_code", code);
            params.put("rid", "");
            params.put("ismobile", 1);
            params.put("tm", "android");
            Analytics.getInstance();
            params.put("oaid", Analytics.dfid);
            params.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            // A JSONException is only printed, and the request is still sent with whatever fields
            // were added before the failure.
            e.printStackTrace();
        }

        AMServer.getLoginCode(params, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int code, String msg) {
                Map<String, String> vals = new HashMap<>();
                vals.put("ct", "error_code");
                vals.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网绑定" : "微信绑定");
                Analytics.getInstance().sendPageViewWithParams("denglu", vals);
                // On failure the server message is shown and the countdown is not restarted, so
                // the resend link stays clickable.
                ToastUtils.showToastOnMain(BindPhoneCodeCheckActivity.this, msg);
            }

            @Override
            public void success(Object data) {
                ToastUtils.showToastOnMain(BindPhoneCodeCheckActivity.this, "发送成功");
                // The timer is restarted only after the server confirms the send.
                startCountTimer();
            }
        });
    }


    /**
     * Sends the phone number and the entered code, and adds the ID-card and WeChat fields only
     * when they are non-empty. Here phone_code comes from AppConfig, not from the intent extra
     * that getCode uses.
     */
    public void phoneLogin() {
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
            params.put("captcha", codeNum);
            params.put("phone_code", AppConfig.getInstance().countryCode);
            params.put("ismobile", 1);
            params.put("tm", "android");
            Analytics.getInstance();
            params.put("oaid", Analytics.dfid);
            params.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().getContext()));
            params.put("ffr", AppConfig.getInstance().getFfrCode(AppContext.getInstance().getContext()));
            if (!TextUtils.isEmpty(idcardAuthData)) {
                params.put("cyber_identity_pid", idcardAuthData);
            }
            if (!TextUtils.isEmpty(wechatUnionId)) {
                params.put("wechat_union_id", wechatUnionId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AMServer.phoneLogin(params, new AMRetrofitCallback<LoginData>() {
            @Override
            public void failed(int code, String msg) {
                ToastUtils.showToastOnMain(BindPhoneCodeCheckActivity.this, msg);
            }

            @Override
            public void success(LoginData data) {
                // Login finishes only when both tokens are present; a null or partial LoginData
                // ends silently with no toast.
                if (data != null && !TextUtils.isEmpty(data.access_token) && !TextUtils.isEmpty(data.refresh_token)) {

                    ToastUtils.showToastAsync("手机号绑定成功");
                    Map<String, String> vals = new HashMap<>();
                    vals.put("ct", "account_page_bind_click");
                    vals.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网" : "微信");
                    Analytics.getInstance().sendClickWithParams("gerenye", vals);
                    AppConfig.getInstance().setLoggedIn(true);
                    DirectLoginUtil.completeLogin(data.access_token, data.refresh_token, BindPhoneCodeCheckActivity.this);
                }
            }
        });
    }

    /**
     * Starts the 60-second resend lockout and resets any countdown already running, so two timers
     * never update the label at once.
     */
    public void startCountTimer() {
        mCodeResend.setClickable(false);
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        mTimering = true;
        mCodeResend.setText("60s后重新发送");
        mCodeResend.setTextColor(ContextCompat.getColor(this, R.color.phone_code_tip));
        mCodeResend.setClickable(false);
        mCountTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onFinish() {
                mTimering = false;
                // When the countdown ends, the shared AppConfig flags are cleared along with the
                // local flag.
                AppConfig.getInstance().isTimering = false;
                AppConfig.getInstance().pendingCode = null;
                getCodeResend(BindPhoneCodeCheckActivity.this).setText("重新发送验证码");
                getCodeResend(BindPhoneCodeCheckActivity.this).setClickable(true);
                getCodeResend(BindPhoneCodeCheckActivity.this).setTextColor(ContextCompat.getColor(BindPhoneCodeCheckActivity.this, R.color.phone_code_resend));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds: 59001 ms shows 60s and 58999 ms
                // shows 59s, so the label never reads 0s before onFinish.
                getCodeResend(BindPhoneCodeCheckActivity.this).setText(((millisUntilFinished + 999) / 1000) + "s后重新发送");
            }
        };
        mCountTimer.start();
    }

    @Override
    public void onDestroy() {
        com.torrator.qingyan.login.DirectLoginUtil.removeLoginUiActivity(this);
        // Cancelling here stops later ticks from writing to the views of a destroyed activity.
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        super.onDestroy();
    }

}
