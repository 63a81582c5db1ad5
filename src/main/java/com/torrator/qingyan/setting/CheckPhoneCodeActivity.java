/*
 * Verifies the account's current phone number before it can be changed. The tip shows the number
 * stored in AppConfig, and the resend and verify requests leave the number out, sending only an
 * empty body or the code. Verification starts by itself once six characters are complete, and
 * success opens ChangeNewPhoneNumberActivity, which leads on to ChangeNewPhoneCodeCheckActivity.
 * Resending is locked by the same 60-second countdown, started at launch when "issuccess" is true
 * and again after each successful resend, and cancelled in onDestroy.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.ToastUtils;

import androidx.core.view.WindowCompat;

public class CheckPhoneCodeActivity extends BaseActivity {
    private TextView mCodeResend;
    private CodeInputView2 mCodeInputView;
    private TextView mCodeTip;
    private ImageView ivback;
    private CountDownTimer mCountTimer;
    /**
     * Last completed code from the input view.
     */
    private String codeNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonecode_get);
        mCodeResend = findViewById(R.id.tv_login_code_resend);
        mCodeInputView = findViewById(R.id.ev_code_input_view);
        mCodeTip = findViewById(R.id.tv_login_code_tip);
        // The number comes from AppConfig, not from the intent.
        mCodeTip.setText("短信验证码已发至"+ AppConfig.getInstance().getPhone());
        ivback = findViewById(R.id.iv_login_back);
        ivback.setOnClickListener(view -> finish());
        initData();
        setupBaseFullscreen(findViewById(R.id.fl_root));
        fixHuaweiDarkStatusBar();
    }

    private void fixHuaweiDarkStatusBar() {
        String manufacturer = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER.toLowerCase();
        if (!manufacturer.contains("huawei") && !manufacturer.contains("honor")) return;
        int nightMode = getApplicationContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES) return;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    }

    /**
     * Installs the input and resend listeners, then sets up the resend link from the issuccess
     * extra.
     */
    private void initData() {


        mCodeInputView.setOnCompleteListener(content -> {
            codeNum = content;
            if (TextUtils.isEmpty(codeNum)) return;
            // There is no submit button here: exactly six characters trigger verification
            // directly, e.g. "123456" sends a request while "12345" does nothing.
            if (!TextUtils.isEmpty(codeNum) && content.length() == 6) {
                verifyCurrentPhone(codeNum);
            }

        });


        mCodeResend.setOnClickListener(view -> getCode());

        // 如果第一次提交输入手机号成功（issuccess==true）开启重发验证码倒计时
        boolean isSuccess = getIntent().getBooleanExtra("issuccess", false);
        // When the previous step did not report a sent code, the link is made clickable at once
        // instead of counting down.
        if (isSuccess) {
            startCountTimer();
        } else {
            mCodeResend.setText("重新发送验证码");
            mCodeResend.setClickable(true);
            mCodeResend.setTextColor(ContextCompat.getColor(CheckPhoneCodeActivity.this, R.color.phone_code_resend));
        }

    }

    /**
     * Requests a new code with an empty JSON body; success shows a toast and restarts the
     * countdown, and failure only shows the server message.
     */
    public void getCode(){
        AMServer.getCurrentPhoneCode(new JSONObject(), new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int errcode, String errmsg) {
                ToastUtils.showToastOnMain(CheckPhoneCodeActivity.this,errmsg);
            }

            @Override
            public void success(Object data) {
                ToastUtils.showToastOnMain(CheckPhoneCodeActivity.this,"发送成功");
                startCountTimer();
            }
        });
    }
    /**
     * 开始倒计时
     */
    public void startCountTimer() {
        // 先将按钮设置为不可点击
        mCodeResend.setClickable(false);

        // Cancel first so a resend never leaves two timers updating the label.
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }

        // 将时间显示为：60s后重发
        mCodeResend.setText("60s后重新发送");
        mCodeResend.setTextColor(ContextCompat.getColor(CheckPhoneCodeActivity.this, R.color.phone_code_tip));
        mCodeResend.setClickable(false);
        // 60-second countdown in 1-second ticks; (millisUntilFinished + 999) / 1000 rounds up,
        // e.g. 42500 ms left shows 43.
        mCountTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 每秒钟显示一下时间，类似于：1s后重发
                mCodeResend.setText((millisUntilFinished + 999) / 1000 + "s后重新发送");
            }

            @Override
            public void onFinish() {
                // Resets the shared AppConfig fields once the countdown expires, as the code
                // screen for the new number does.
                AppConfig.getInstance().isCodeSending = false;
                AppConfig.getInstance().verifyToken=null;
                // 将按钮设置为可点击,改为 重新发送验证码
                mCodeResend.setText("重新发送验证码");
                mCodeResend.setClickable(true);
                mCodeResend.setTextColor(ContextCompat.getColor(CheckPhoneCodeActivity.this, R.color.phone_code_resend));
            }
        };
        mCountTimer.start();
    }
    /**
     * Sends only the captcha. Success opens the new-number screen without finishing this one, so
     * going back returns here; failure shows the server message.
     */
    public void verifyCurrentPhone(String captcha) {
        JSONObject object = new JSONObject();
        try {
            object.put("captcha", captcha);
        } catch (JSONException e) {
        }
        AMServer.verifyCurrentPhone(object, new AMRetrofitCallback<LoginData>() {
            @Override
            public void failed(int errcode, String errmsg) {
                ToastUtils.showToastOnMain(CheckPhoneCodeActivity.this,errmsg);
            }

            @Override
            public void success(LoginData data) {
                Intent intent = new Intent(CheckPhoneCodeActivity.this, ChangeNewPhoneNumberActivity.class);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps ticks from touching this activity's views after it is gone.
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        super.onDestroy();
    }

}
