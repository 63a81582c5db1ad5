/*
 * Sends the code the user typed for a new phone number to the server and, on success, opens the
 * account screen. The number arrives in the "phone" intent extra and is reused by both the resend
 * request and the final verification request. The code input enables the submit button only at six
 * characters, and submitting sends the number together with the last completed code. A 60-second
 * countdown locks the resend link: it starts at launch only when the "issuccess" extra is true,
 * restarts after each successful resend, and is cancelled in onDestroy. In dark mode the submit
 * button gets its own background, and some manufacturers' devices get light status bar icons.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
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
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;

import androidx.core.view.WindowCompat;

public class ChangeNewPhoneCodeCheckActivity extends BaseActivity implements View.OnClickListener {
    private TextView mCodeResend;
    private CodeInputView2 mCodeInputView;
    private TextView mCodeTip;
    private ImageView ivback;
    private TextView mSumit;
    /**
     * Live countdown for the resend link; at most one exists, because startCountTimer cancels the
     * previous one before creating another.
     */
    private CountDownTimer mCountTimer;
    /**
     * True from startCountTimer until the countdown finishes or the activity is destroyed.
     */
    private boolean mTimering;
    /**
     * Last code reported complete by the input view; onUnComplete does not clear it, and
     * phoneLogin sends whatever it holds.
     */
    private String codeNum;
    private String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_code);

        mCodeResend = findViewById(R.id.tv_login_code_resend);
        mCodeInputView = findViewById(R.id.ev_code_input_view);
        mCodeTip = findViewById(R.id.tv_login_code_tip);
        // Null when the extra is absent, and string concatenation then shows the text "null" in
        // the tip.
        phone = getIntent().getStringExtra("phone");
        mCodeTip.setText("验证码已发至" + phone);
        ivback = findViewById(R.id.iv_login_back);
        ivback.setOnClickListener(view -> finish());
        // The listener reads mSumit, which is only assigned further down in onCreate, so these
        // callbacks must not fire before that assignment.
        mCodeInputView.setOnCompleteListener(new CodeInputView2.CodeInputListener() {
            @Override
            public void onComplete(String content) {
                codeNum = content;
                // An empty completed value returns early and leaves the button as it was.
                if (TextUtils.isEmpty(codeNum)) {
                    return;
                }
                // Enabled only for exactly six characters, e.g. "123456" enables submit while
                // "12345" keeps it disabled.
                if (TextUtils.isEmpty(codeNum) || content.length() != 6) {
                    mSumit.setEnabled(false);
                } else {
                    mSumit.setEnabled(true);
                }
            }

            @Override
            public void onUnComplete(String content) {
                // codeNum still holds the previous completed code here, so the length of the
                // current content decides; content "12345" has length 5 and disables the button
                // even though codeNum keeps the earlier complete value.
                if (TextUtils.isEmpty(codeNum) || content.length() != 6) {
                    mSumit.setEnabled(false);
                } else {
                    mSumit.setEnabled(true);
                }
            }
        });

        mCodeResend.setOnClickListener(view -> getCode());
        mSumit = findViewById(R.id.tv_signout_submit);
        // Must run after mSumit is found; it only changes the background in dark mode.
        applyDarkMainButton(mSumit);

        // 如果第一次提交输入手机号成功（issuccess==true）开启重发验证码倒计时
        boolean isSuccess = getIntent().getBooleanExtra("issuccess", false);
        // When the previous screen did not report a sent code, the link is made clickable right
        // away in the resend color instead of counting down.
        if (isSuccess) {
            startCountTimer();
        } else {
            mCodeResend.setText("重新发送验证码");
            mCodeResend.setClickable(true);
            mCodeResend.setTextColor(ContextCompat.getColor(ChangeNewPhoneCodeCheckActivity.this, R.color.phone_code_resend));
        }
        mSumit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLogin();
            }
        });
        // Page-view event with the same pds label that phoneLogin uses for its click event.
        Map<String, String> map = new HashMap<>();
        map.put("ct", "bind_code_show");
        map.put("pds", "换绑手机号");
        Analytics.getInstance().sendPageViewWithParams("denglu", map);
        setupBaseFullscreen(findViewById(R.id.fl_root));
        fixHuaweiDarkStatusBar();
    }

    /**
     * Dark mode only: builds a rounded background whose corner radius is 68dp converted to pixels,
     * e.g. 204 px at density 3. The disabled entry is added before the empty state set because
     * StateListDrawable uses the first matching entry and the empty set matches every state; in
     * the other order the faded 0x66-alpha color would never be shown.
     */
    private void applyDarkMainButton(TextView button) {
        if (!ThemeUtils.isDarkMode(this)) {
            return;
        }
        float radius = 68f * getResources().getDisplayMetrics().density;
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(0xFFE7E8E9);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadius(radius);
        disabled.setColor(0x66E7E8E9);

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        selector.addState(new int[]{}, normal);
        button.setBackground(selector);
        button.setTextColor(0xFF222222);
    }

    /**
     * Acts only when the lowercased manufacturer name contains one of the two matched strings and
     * the application configuration is in night mode, then turns off the light status bar
     * appearance so the icons are drawn light. A null manufacturer becomes an empty string and
     * returns early.
     */
    private void fixHuaweiDarkStatusBar() {
        String manufacturer = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER.toLowerCase();
        if (!manufacturer.contains("huawei") && !manufacturer.contains("honor")) return;
        // Masking uiMode separates the night bits from the UI mode type bits that share the same
        // int.
        int nightMode = getApplicationContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES) return;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    }

    /**
     * Re-requests a code for the number from the intent. Success shows a toast and restarts the
     * countdown; failure only shows the server message and leaves the link as it was.
     */
    public void getCode() {
        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AMServer.getNewPhoneCode(object, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int errcode, String errmsg) {
                ToastUtils.showToastOnMain(ChangeNewPhoneCodeCheckActivity.this, errmsg);
            }

            @Override
            public void success(Object data) {
                ToastUtils.showToastOnMain(ChangeNewPhoneCodeCheckActivity.this, "发送成功");
                startCountTimer();
            }
        });
    }

    /**
     * Logs the click, then sends the number together with codeNum, the last completed code.
     * Success shows a toast, logs a success event and opens the account screen without finishing
     * this one; failure shows the server message.
     */
    public void phoneLogin() {
        Map<String, String> map = new HashMap<>();
        map.put("ct", "bind_code_click");
        map.put("pds", "换绑手机号");
        Analytics.getInstance().sendClickWithParams("denglu", map);
        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
            object.put("captcha", codeNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AMServer.verifyNewPhone(object, new AMRetrofitCallback<LoginData>() {
            @Override
            public void failed(int errcode, String errmsg) {
                ToastUtils.showToastOnMain(ChangeNewPhoneCodeCheckActivity.this, errmsg);
            }

            @Override
            public void success(LoginData loginData) {
                ToastUtils.showToastAsync("手机号换绑成功");
                Map<String, String> map = new HashMap<>();
                map.put("ct", "change_phone_success");
                map.put("pds", "旧手机验证码");
                Analytics.getInstance().sendClickWithParams("gerenye", map);
                Intent intent = new Intent(ChangeNewPhoneCodeCheckActivity.this, UserAcountActivity.class);
                startActivity(intent);
            }
        });

    }


    /**
     * 开始倒计时
     */
    public void startCountTimer() {
        // 先将按钮设置为不可点击
        mCodeResend.setClickable(false);

        // Cancelling the old timer first keeps a resend from leaving two timers writing to the
        // same label.
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        mTimering = true;
        // 将时间显示为：60s后重发
        mCodeResend.setText("60s后重新发送");
        mCodeResend.setTextColor(ContextCompat.getColor(ChangeNewPhoneCodeCheckActivity.this, R.color.phone_code_tip));
        mCodeResend.setClickable(false);
        // 60 seconds in 1-second ticks. onTick rounds up, so 59001 ms left gives (59001 + 999) /
        // 1000 = 60, and 1 ms gives 1; a partial second counts as a whole one.
        mCountTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 每秒钟显示一下时间，类似于：1s后重发
                mCodeResend.setText((millisUntilFinished + 999) / 1000 + "s后重新发送");
            }

            @Override
            public void onFinish() {
                mTimering = false;
                // Resets two shared AppConfig fields once the countdown expires, so any code that
                // reads them sees them cleared.
                AppConfig.getInstance().isCodeSending = false;
                AppConfig.getInstance().verifyToken = null;
                // 将按钮设置为可点击,改为 重新发送验证码
                mCodeResend.setText("重新发送验证码");
                mCodeResend.setClickable(true);
                mCodeResend.setTextColor(ContextCompat.getColor(ChangeNewPhoneCodeCheckActivity.this, R.color.phone_code_resend));
            }
        };
        mCountTimer.start();
    }

    @Override
    public void onDestroy() {
        // Stops the timer so its callbacks do not update views of a destroyed activity.
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        mTimering = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }


}
