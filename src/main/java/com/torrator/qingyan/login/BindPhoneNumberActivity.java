/*
 * Collects a phone number and country code, checks it, requires the privacy terms to be accepted,
 * then requests a login code from AMServer and opens BindPhoneCodeCheckActivity. The server call's
 * success and failure callbacks both open that screen. They pass the number, the displayed country
 * code, a success flag and the two optional intent extras received at start. The country code is
 * shared through the AppConfig singleton. onCreate resets it to +86, the area picker's result
 * overwrites it, and the login click reads it to decide whether to apply the mainland length
 * check. Static accessors at the end expose private fields to the anonymous listeners.
 */
package com.torrator.qingyan.login;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.dialog.CustomAlertDialog;
import app.util.ChannelUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.SafeClickableSpan;
import app.util3.ThemeUtils;
import app.util3.Analytics;
import app.view.StatusBarUtils;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.feature.login.R;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user binds a phone number after another sign-in step, forwarding that step's
 * data to the code check screen.
 */
public class BindPhoneNumberActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mPhoneNumEditLayout;
    private LinearLayout mSelectCountryCodeLl;
    private TextView mSelectCountryCodeTv;
    private TextView mLoginBtn;
    private EditText mPhoneNumEdit;
    private CheckBox mPrivacyCheckbox;
    private TextView mTvPrivacy;
    /**
     * Set only when the login button is clicked; getCode reads the edit field again rather than
     * this field.
     */
    private String mPhoneNum;
    /**
     * Optional extra from the launching intent; stays null when absent and is forwarded unchanged
     * to the next screen.
     */
    private String idcardAuthData;
    /**
     * Launcher for the area picker; its result is handled by onCountryCodeResult.
     */
    private ActivityResultLauncher<Intent> mGetCode;
    /**
     * A null or empty value selects the non-WeChat analytics label in onCreate, getCode and the
     * failure callback.
     */
    private String wechatUnionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with removeLoginUiActivity in onDestroy.
        DirectLoginUtil.addLoginUiActivity(this);
        setContentView(R.layout.activity_bind_phone);
        mLoginBtn = (TextView) findViewById(R.id.tv_login_btn);
        applyDarkMainButton(mLoginBtn);
        mPrivacyCheckbox = (CheckBox) findViewById(R.id.cb_privacy_checkbox);
        mTvPrivacy = (TextView) findViewById(R.id.tv_privacy);
        mSelectCountryCodeLl = (LinearLayout) findViewById(R.id.ll_select_country_code);
        mSelectCountryCodeTv = (TextView) findViewById(R.id.tv_select_country_code);
        mPhoneNumEdit = (EditText) findViewById(R.id.et_login_phone);
        mPhoneNumEditLayout = (LinearLayout) findViewById(R.id.ll_login_phone);
        ImageView back = (ImageView) findViewById(R.id.iv_login_back);
        back.setOnClickListener(v -> onBackClick(v));
        // Starts every visit at mainland China, so the 11-digit check in onClick applies until
        // another region is picked.
        AppConfig.getInstance().countryCode = "+86";
        AppConfig.getInstance().countryName = "中国";
        initPrivacyText();
        initListener();
        mLoginBtn.setOnClickListener(this);
        mSelectCountryCodeLl.setOnClickListener(this);
        if (getIntent().hasExtra("idcard_auth_data")) {
            idcardAuthData = getIntent().getStringExtra("idcard_auth_data");
        }
        if (getIntent().hasExtra("wechat_union_id")) {
            wechatUnionId = getIntent().getStringExtra("wechat_union_id");
        }
        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the activity is started.
        mGetCode = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCountryCodeResult(result));
        HashMap map = new HashMap();
        map.put("ct", "bind_phone_number_show");
        // The page-view label depends on whether a WeChat union id arrived with the intent.
        map.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网" : "微信登录");
        Analytics.getInstance().sendPageViewWithParams("denglu", map);
        setupBaseFullscreen(findViewById(R.id.fl_root));
        applyStatusBarStyle();

    }

    @Override
    public void onDestroy() {
        DirectLoginUtil.removeLoginUiActivity(this);
        super.onDestroy();
    }

    public final void initListener() {
        mPhoneNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the button's enabled state on every keystroke using the same
                // validator as LoginFragment.
                getLoginBtn(BindPhoneNumberActivity.this).setEnabled(LoginFragment.isValidPhone(getPhoneNumEdit(BindPhoneNumberActivity.this).getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Swaps the input border between focused and normal drawables.
        mPhoneNumEdit.setOnFocusChangeListener((view, hasFocus) -> onPhoneNumFocusChange(view, hasFocus));
    }

    public final void initPrivacyText() {
        SpannableString spannableString = new SpannableString("未注册手机号将自动注册。勾选即代表您阅读并同意《用户协议》与《隐私政策》");
        // Ranges 23..29 and 30..36 cover the two bracketed document titles
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(com.torrator.qingyan.feature.login.R.color.blue, null)), 23, 29, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // These offsets are hard-coded against the literal above, so changing the sentence means
        // recomputing all four ranges.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(com.torrator.qingyan.feature.login.R.color.blue, null)), 30, 36, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Tapping the first title logs a click and opens the agreement page in the web view
        // activity, addressed by class name.
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("denglu", "check_agr");
                Intent intent = new Intent();
                intent.setClassName(BindPhoneNumberActivity.this, "com.torrator.qingyan.setting.CWebviewActivity");
                intent.putExtra("url", BindPhoneNumberActivity.this.getResources().getString(com.torrator.qingyan.core.widget.R.string.agreement_url));
                intent.putExtra("title", BindPhoneNumberActivity.this.getResources().getString(com.torrator.qingyan.core.widget.R.string.agreement_title));
                BindPhoneNumberActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the link text un-underlined; colour comes from the separate
                // ForegroundColorSpan.
                ds.setUnderlineText(false);
            }
        }), 23, 29, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Same as the agreement span but logs a different click and loads the privacy URL and
        // title.
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("denglu", "check_pri");
                Intent intent = new Intent();
                intent.setClassName(BindPhoneNumberActivity.this, "com.torrator.qingyan.setting.CWebviewActivity");
                intent.putExtra("url", BindPhoneNumberActivity.this.getResources().getString(com.torrator.qingyan.core.widget.R.string.privacy_url));
                intent.putExtra("title", BindPhoneNumberActivity.this.getResources().getString(com.torrator.qingyan.core.widget.R.string.privacy_title));
                BindPhoneNumberActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }), 30, 36, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Hides the background a TextView paints behind a pressed link.
        mTvPrivacy.setHighlightColor(Color.TRANSPARENT);
        // Without a LinkMovementMethod the ClickableSpans receive no taps.
        mTvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        mTvPrivacy.setText(spannableString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_login_btn) {
            mPhoneNum = mPhoneNumEdit.getText().toString();
            // An empty field makes the click do nothing, with no message shown.
            if (!TextUtils.isEmpty(mPhoneNum)) {
                // Mainland numbers must be 11 valid digits; other regions are not checked here
                if ((!"+86".equals(AppConfig.getInstance().countryCode)) || (mPhoneNum.length() == 11 && LoginFragment.isValidPhone(mPhoneNum))) {
                    // Unaccepted terms open a dialog instead; its positive button ticks the box
                    // and then sends the request, so the user needs no second tap.
                    if (mPrivacyCheckbox.isChecked()) {
                        getCode();
                    } else {
                        new CustomAlertDialog(this).build().reset()
                                .setTitle("请阅读并同意以下条款")
                                .setRegisterAgreementMessage(this)
                                .setPositiveButton("同意并继续", com.torrator.qingyan.feature.login.R.color.phone_code_resend, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getPrivacyCheckbox(BindPhoneNumberActivity.this).setChecked(true);
                                        getCode();
                                    }
                                })
                                .show();
                    }
                }

            }


        } else if (v.getId() == R.id.ll_privacy_checkbox) {
            mPrivacyCheckbox.setChecked(!mPrivacyCheckbox.isChecked());

        } else if (v.getId() == R.id.ll_select_country_code) {
            // Opens the area picker; the chosen code comes back through onCountryCodeResult.
            mGetCode.launch(new Intent(this, AreaSelectActivity.class));

        }
    }

    private void onPhoneNumFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            mPhoneNumEditLayout.setBackgroundResource(com.torrator.qingyan.feature.login.R.drawable.btn_bindphone_focus_bg);
        } else {
            mPhoneNumEditLayout.setBackgroundResource(com.torrator.qingyan.feature.login.R.drawable.btn_bindphone_normal_bg);
        }

    }

    /**
     * Logs the click, builds the JSON request body and asks the server for a login code; both
     * callbacks move on to the code check screen.
     */
    public void getCode() {
        HashMap map = new HashMap();
        map.put("ct", "bind_phone_number_code_click");
        map.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网绑定" : "微信绑定");
        Analytics.getInstance().sendClickWithParams("denglu", map);
        // Captured once so both callbacks forward the number that was actually sent.
        final String phone = mPhoneNumEdit.getText().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone);
            // The code is taken from the displayed text, which includes the leading plus added in
            // onCountryCodeResult.
            json.put("phone_code", mSelectCountryCodeTv.getText().toString());
            json.put("rid", "");
            json.put("ismobile", 1);
            json.put("tm", "android");
            Analytics.getInstance();
            json.put("oaid", Analytics.dfid);
            json.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The code check screen opens whether or not the request succeeded
        AMServer.getLoginCode(json, new AMRetrofitCallback<Object>() {

            @Override
            public void failed(int code, String error) {
                HashMap map = new HashMap();
                map.put("ct", "error_code");
                map.put("pds", TextUtils.isEmpty(wechatUnionId) ? "国网绑定" : "微信绑定");
                Analytics.getInstance().sendClickWithParams("denglu", map);
                // issuccess=false tells the next screen that sending the code failed.
                Intent intent = new Intent(BindPhoneNumberActivity.this, BindPhoneCodeCheckActivity.class);
                intent.putExtra("issuccess", false);
                intent.putExtra("idcard_auth_data", getIdcardAuthData(BindPhoneNumberActivity.this));
                intent.putExtra("wechat_union_id", getWechatUnionId(BindPhoneNumberActivity.this));
                // The number is the one the code was requested for, so an edit made while the
                // request is in flight is not passed on.
                intent.putExtra("phone", phone);
                // Unlike the phone number, the country code is read from the view when the
                // callback runs, not when the request was sent.
                intent.putExtra("code", getSelectCountryCodeTv(BindPhoneNumberActivity.this).getText().toString());
                BindPhoneNumberActivity.this.startActivity(intent);


            }

            @Override
            public void success(Object response) {

                Intent intent = new Intent(BindPhoneNumberActivity.this, BindPhoneCodeCheckActivity.class);
                // The same extras as the failure path, with issuccess set to true.
                intent.putExtra("issuccess", true);
                intent.putExtra("idcard_auth_data", getIdcardAuthData(BindPhoneNumberActivity.this));
                intent.putExtra("wechat_union_id", getWechatUnionId(BindPhoneNumberActivity.this));
                intent.putExtra("phone", phone);
                intent.putExtra("code", getSelectCountryCodeTv(BindPhoneNumberActivity.this).getText().toString());
                BindPhoneNumberActivity.this.startActivity(intent);
            }


        });


    }

    private void onCountryCodeResult(ActivityResult result) {
        // Applied on every return from the picker, including a cancelled one.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A cancelled pick or missing data leaves the previous country, number and length limit
        // untouched.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        String phoneCode = result.getData().getStringExtra("code");
        String phoneCountry = result.getData().getStringExtra("name");
        // For example, code "44" shows "+44", and AppConfig.countryCode becomes "+44". That does
        // not equal "+86", so onClick skips the 11-digit check.
        mSelectCountryCodeTv.setText("+" + phoneCode);
        // Clears the number, since a number typed for one region rarely fits another.
        mPhoneNumEdit.setText("");
        AppConfig.getInstance().countryCode = mSelectCountryCodeTv.getText().toString();
        AppConfig.getInstance().countryName = phoneCountry;
        // Mainland numbers are capped at 11 characters and all other regions at 15; setFilters
        // replaces any filters set before rather than adding to them.
        if (!TextUtils.equals("86", phoneCode)) {
            mPhoneNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        } else {
            mPhoneNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        }
    }

    private void onBackClick(View option) {
        finish();
    }

    /**
     * Only in dark mode does it ask StatusBarUtils to turn light status bars off; in light mode
     * the window is left as it is.
     */
    public final void applyStatusBarStyle() {
        if (!ThemeUtils.isDarkMode(this)) {
            return;
        }
        StatusBarUtils.with(getWindow(), getWindow().getDecorView()).setLightStatusBars(false);
    }

    // Rounded button background for the dark theme, dimmed while disabled
    public final void applyDarkMainButton(TextView button) {
        if (!ThemeUtils.isDarkMode(this)) {
            return;
        }
        // Converts 68 dp to pixels, so on a density-3 screen the radius is 204 px.
        float radius = 68f * getResources().getDisplayMetrics().density;
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(0xFFE7E8E9);
        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadius(radius);
        // Same colour as the normal state with alpha 0x66, about 40 percent opacity.
        disabled.setColor(0x66E7E8E9);
        android.graphics.drawable.StateListDrawable background = new android.graphics.drawable.StateListDrawable();
        // StateListDrawable uses the first state that matches, and the empty set matches
        // everything, so the disabled entry must come first.
        background.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        background.addState(new int[]{}, normal);
        button.setBackground(background);
        // Dark text on the light button background, overriding the layout's text colour in dark
        // mode.
        button.setTextColor(0xFF222222);
    }

    /**
     * These static accessors let the anonymous listeners and callbacks above read the activity's
     * private fields.
     */
    public static EditText getPhoneNumEdit(BindPhoneNumberActivity activity) {
        return activity.mPhoneNumEdit;
    }

    public static TextView getSelectCountryCodeTv(BindPhoneNumberActivity activity) {
        return activity.mSelectCountryCodeTv;
    }

    public static String getIdcardAuthData(BindPhoneNumberActivity activity) {
        return activity.idcardAuthData;
    }

    public static TextView getLoginBtn(BindPhoneNumberActivity activity) {
        return activity.mLoginBtn;
    }

    public static CheckBox getPrivacyCheckbox(BindPhoneNumberActivity activity) {
        return activity.mPrivacyCheckbox;
    }

    public static String getWechatUnionId(BindPhoneNumberActivity activity) {
        return activity.wechatUnionId;
    }
}
