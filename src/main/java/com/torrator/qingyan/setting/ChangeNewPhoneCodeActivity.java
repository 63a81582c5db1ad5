/*
 * Binds a new phone number: the user enters the new number, an SMS code and a real name, accepts
 * the carrier two-factor authorization, and submits. One TextWatcher on all three fields decides
 * whether the get-code and submit buttons are enabled. getCode asks the server to send a code and,
 * on success, starts a 60-second countdown; mTimering stops the watcher from re-enabling the
 * button while it runs. Submit checks the code length and the agreement checkbox, then
 * verifyCurrentPhone sends all three values and, on success, opens the account screen and closes
 * this one.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.view.StatusBarUtils;
import app.dialog.CustomAlertDialog;
import app.util3.AppConfig;
import app.util3.SafeClickableSpan;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入验证码
 */
public class ChangeNewPhoneCodeActivity extends BaseActivity {
    private TextView mGetCode, mSubmit, tvTitle;
    /**
     * mNewPhoneNameEdit holds the text sent as "realname" in verifyCurrentPhone.
     */
    private EditText mPhoneNumEdit, mPhoneCodeEdit, mNewPhoneNameEdit;
    /**
     * At most one timer is live: startCountTimer cancels any previous one, and onDestroy cancels
     * it so no tick touches views after the activity is gone.
     */
    private CountDownTimer mCountTimer;
    /**
     * True from startCountTimer until the timer's onFinish; while true, the watcher leaves the
     * get-code button's enabled state and color alone.
     */
    private boolean mTimering;
    private ImageView ivBack;
    private TextView mTvPrivacy;
    private CheckBox mPrivacyCheckbox;
    /**
     * These three layouts wrap the inputs; their backgrounds switch between focused and normal
     * drawables as each field gains or loses focus.
     */
    private LinearLayout mPhoneNumEditLayout;
    private LinearLayout mPhoneCodeEditLayout;
    private LinearLayout mNewPhoneNumEditLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_newphone);
        mTvPrivacy = findViewById(R.id.tv_privacy);
        mGetCode = findViewById(R.id.tv_get_code);
        mPhoneNumEdit = findViewById(R.id.et_login_phone);
        mPhoneCodeEdit = findViewById(R.id.et_login_code);
        mNewPhoneNameEdit = findViewById(R.id.et_login_name_new);
        mSubmit = findViewById(R.id.tv_phone_change_btn);
        applyDarkMainButton(mSubmit);
        tvTitle = findViewById(R.id.tv_title);
        // The prompt embeds the old phone number read from AppConfig at creation time.
        tvTitle.setText("绑定新手机号后，可以使用它登录示例应用。\n 您的旧手机号为" + AppConfig.getInstance().getPhone() + "。若新手机号与旧手机号不\n在同一人名下，将无法通过校验");
        mPrivacyCheckbox = findViewById(R.id.cb_privacy_checkbox);
        ivBack = findViewById(R.id.iv_login_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Focus and the keyboard toggle run 200 ms after onCreate rather than inline.
        mPhoneNumEdit.postDelayed(() -> {
            mPhoneNumEdit.requestFocus();
            WindowUtils.toggleKeyboard(ChangeNewPhoneCodeActivity.this);
        }, 200);
        mPhoneNumEditLayout = findViewById(R.id.ll_login_phone);
        mPhoneCodeEditLayout = findViewById(R.id.ll_login_phone_code);
        mNewPhoneNumEditLayout = findViewById(R.id.ll_login_phone_new);
        // The focus lambdas use the three layout fields, so the layouts must be found before
        // listeners are attached.
        initListener();
        initPrivacyText();//初始化用户协议字段
        setupBaseFullscreen(findViewById(R.id.fl_root));
        fixHuaweiDarkStatusBar();
    }

    /**
     * Restyles the submit button only in dark mode, leaving the layout's own background otherwise.
     * The radius is 68 dp in pixels, e.g. 204 px at density 3.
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

        StateListDrawable backgroundSelector = new StateListDrawable();
        // The disabled state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set added next matches every state.
        backgroundSelector.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        backgroundSelector.addState(new int[]{}, normal);

        button.setBackground(backgroundSelector);
        button.setTextColor(0xFF222222);
    }

    private void fixHuaweiDarkStatusBar() {
        // MANUFACTURER is null-guarded and lowercased, so brand matching ignores case.
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        boolean isHuaweiFamily = brand.contains("huawei") || brand.contains("honor");
        if (!isHuaweiFamily) {
            return;
        }

        // Masks out everything but the night bits of the application configuration, so only a
        // definite night mode continues.
        int uiMode = getApplicationContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            return;
        }

        // Turning light status bars off gives light status-bar icons for the dark background.
        StatusBarUtils.with(getWindow(), getWindow().getDecorView()).setLightStatusBars(false);
    }


    private void initListener() {
        // The code button starts disabled and is enabled only once the watcher sees an
        // 11-character phone.
        mGetCode.setEnabled(false);
        mGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCode();
            }
        });
        mPhoneNumEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_phone_focus_bg);
            } else {
                mPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_phone_normal_bg);
            }
        });
        mPhoneCodeEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mPhoneCodeEditLayout.setBackgroundResource(R.drawable.btn_phone_focus_bg);
            } else {
                mPhoneCodeEditLayout.setBackgroundResource(R.drawable.btn_phone_normal_bg);
            }
        });
        mNewPhoneNameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mNewPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_phone_focus_bg);
            } else {
                mNewPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_phone_normal_bg);
            }
        });
        // Every edit to any of the three fields recomputes both buttons from all three current
        // values, not just the edited one.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit needs an 11-character trimmed phone and non-empty code and name. A
                // one-digit code therefore enables submit, but the click handler then rejects it
                // because it requires exactly 6.
                boolean isValid = !TextUtils.isEmpty(mPhoneNumEdit.getText().toString().trim()) && (mPhoneNumEdit.getText().toString().trim().length() == 11)
                        && !TextUtils.isEmpty(mPhoneCodeEdit.getText().toString().trim())
                        && !TextUtils.isEmpty(mNewPhoneNameEdit.getText().toString().trim())
                        ;

                // Skipped during a countdown, so typing cannot re-enable sending before the 60
                // seconds end.
                if (mTimering == false) {
                    if (mPhoneNumEdit.getText().toString().trim().length() == 11) {
                        mGetCode.setTextColor(getResources().getColor(R.color.phone_code_resend));
                        mGetCode.setEnabled(true);
                    } else {
                        mGetCode.setTextColor(getResources().getColor(R.color.phone_code_resend_dark));
                        mGetCode.setEnabled(false);
                    }
                }
                if (isValid) {
                    mSubmit.setEnabled(true);
                } else {
                    mSubmit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mNewPhoneNameEdit.addTextChangedListener(watcher);
        mPhoneCodeEdit.addTextChangedListener(watcher);
        mPhoneNumEdit.addTextChangedListener(watcher);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the untrimmed code length, so six characters with a space still pass to
                // the server.
                if (mPhoneCodeEdit.getText().length() != 6) {
                    ToastUtils.showToastAsync("验证码有误");
                    return;
                }
                // Without the checkbox, a dialog asks for consent; its positive button ticks the
                // box and then verifies, so both paths reach verifyCurrentPhone with the box
                // checked.
                if (!mPrivacyCheckbox.isChecked()) {
                    new CustomAlertDialog(ChangeNewPhoneCodeActivity.this).build()
                            .reset().setTitle("请阅读并同意以下条款")
                            .setOperatorAgreementMessage(ChangeNewPhoneCodeActivity.this)
                            .setPositiveButton("同意并继续", R.color.phone_code_resend, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mPrivacyCheckbox.setChecked(true);
                                    verifyCurrentPhone();
                                }
                            })
                            .show();
                } else {
                    verifyCurrentPhone();
                }

            }
        });
    }

    /**
     * 初始化授权书文本及其链接
     */
    private void initPrivacyText() {
        String text = "我已阅读并同意《运营商二要素验证用户授权书》";
        SpannableString spannableString = new SpannableString(text);
        // Indices 7 to 22 cover the bracketed agreement title: seven characters precede the
        // opening bracket and the string is 22 long. Changing the text means recomputing both
        // spans.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, null)), 7, 22, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is logged to analytics, then the agreement opens in a web view at
                // baseUrl plus a fixed path.
                Analytics.getInstance().sendClick("denglu", "check_agr");
                Intent intent = new Intent(ChangeNewPhoneCodeActivity.this, CWebviewActivity.class);
                intent.putExtra("url", AppConfig.getInstance().baseUrl + "/legal/twoFactorVerification");
                intent.putExtra("title", "运营商二要素验证用户授权书");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {

                // Keeps the link colored by the foreground span but without the default underline.
                ds.setUnderlineText(false);
            }
        }), 7, 22, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what routes taps to the clickable span; the transparent highlight
        // hides the selection tint a tap would leave.
        mTvPrivacy.setHighlightColor(Color.TRANSPARENT);
        mTvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        mTvPrivacy.setText(spannableString);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        //  获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Runs only on ACTION_DOWN and only when an EditText has focus.
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                // The focused field's rect is in screen coordinates, so it is compared with raw
                // touch coordinates rather than view-relative ones.
                v.getGlobalVisibleRect(outRect);
                // 判断用户点击的是否是输入框以外的区域

                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    // 清除焦点  hideSoftInputFromWindow
                    v.clearFocus();
                    // 隐藏键盘
                    WindowUtils.hideKeyboardForView(ChangeNewPhoneCodeActivity.this, v);
                }
            }
        }
        // The event is always passed on, so tapping another field still focuses it after the
        // previous one was cleared.
        return super.dispatchTouchEvent(ev);
    }

    public void getCode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Sends the untrimmed phone text; a JSONException is only logged, and the request is
            // still made.
            jsonObject.put("phone", mPhoneNumEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On failure the server message is shown and the button state is unchanged; only success
        // starts the countdown.
        AMServer.getNewPhoneCode(jsonObject, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int errorCode, String errorMsg) {
                ToastUtils.showToastOnMain(ChangeNewPhoneCodeActivity.this, errorMsg);
            }

            @Override
            public void success(Object success) {
                ToastUtils.showToastOnMain(ChangeNewPhoneCodeActivity.this, "验证码已发送");
                startCountTimer();
            }
        });
    }

    public void startCountTimer() {
        // The button is disabled before any old timer is cancelled, so a second success restarts
        // the full 60 seconds cleanly.
        mGetCode.setEnabled(false);
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        mTimering = true;
        mGetCode.setText("60s后重新发送");
        mGetCode.setTextColor(ContextCompat.getColor(this, R.color.phone_code_tip));
        mCountTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 before dividing rounds up: 59,500 ms shows 60s and 1 ms shows 1s, so
                // the label never reads 0s.
                mGetCode.setText((millisUntilFinished + 999) / 1000 + "s后重新发送");
            }

            @Override
            public void onFinish() {
                // Ending the countdown re-enables sending; the color still follows whether the
                // phone currently has 11 characters.
                mTimering = false;
                mGetCode.setText("重新发送验证码");
                mGetCode.setEnabled(true);
                if (mPhoneNumEdit.getText().toString().trim().length() == 11)
                    mGetCode.setTextColor(getResources().getColor(R.color.phone_code_resend));
                else mGetCode.setTextColor(getResources().getColor(R.color.phone_code_resend_dark));

            }
        };
        mCountTimer.start();
    }

    @Override
    public void onDestroy() {
        if (mCountTimer != null) {
            // Cancelling before super.onDestroy keeps pending ticks from updating views of a
            // destroyed activity.
            mCountTimer.cancel();
            mCountTimer = null;
        }
        super.onDestroy();
    }

    public void verifyCurrentPhone() {
        // Builds the payload from the raw field texts; a JSONException is silently ignored and the
        // request still goes out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", mPhoneNumEdit.getText().toString());
            jsonObject.put("captcha", mPhoneCodeEdit.getText().toString());
            jsonObject.put("realname", mNewPhoneNameEdit.getText().toString());
        } catch (JSONException e) {
        }
        // On failure the server message is toasted and the user stays here to retry.
        AMServer.verifyNoCodePhone(jsonObject, new AMRetrofitCallback<LoginData>() {
            @Override
            public void failed(int errorCode, String errorMsg) {
                ToastUtils.showToastOnMain(ChangeNewPhoneCodeActivity.this, errorMsg);
            }

            @Override
            public void success(LoginData success) {
                // Success logs an analytics event with two fixed parameters, toasts, opens the
                // account screen and finishes this activity so Back does not return to it.
                HashMap<String, String> map = new HashMap<>();
                map.put("ct", "change_phone_success");
                map.put("pds", "无法收到验证码");
                Analytics.getInstance().sendClickWithParams("gerenye", map);
                ToastUtils.showToastAsync("手机号换绑成功");
                Intent mApps = new Intent(ChangeNewPhoneCodeActivity.this, UserAcountActivity.class);
                startActivity(mApps);
                finish();

            }
        });
    }


}
