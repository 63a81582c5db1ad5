/*
 * Collects the new phone number and keeps the button enabled only while the number passes
 * LoginFragment.isValidPhone; a click asks the server to send a code to it. The number captured at
 * click time goes to ChangeNewPhoneCodeCheckActivity in the "phone" extra, with "issuccess"
 * telling that screen whether to start its resend countdown. A failure with error code 500 keeps
 * the user here, and any other failure still opens the code screen so a code can be resent from
 * there. The button background is restyled in dark mode and the status bar icons are adjusted the
 * same way as on the code screen.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.login.LoginFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;

import androidx.core.view.WindowCompat;

public class ChangeNewPhoneNumberActivity extends BaseActivity implements View.OnClickListener {
    private TextView mLoginBtn;
    private EditText mPhoneNumEdit;
    private LinearLayout mPhoneNumEditLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        mLoginBtn = findViewById(R.id.tv_login_btn);
        applyDarkMainButton(mLoginBtn);
        mPhoneNumEdit = findViewById(R.id.et_login_phone);
        mPhoneNumEditLayout = findViewById(R.id.ll_login_phone);
        ImageView back = findViewById(R.id.iv_login_back);
        back.setOnClickListener(v -> finish());
        initListener();
        // The activity itself handles the click, and onClick filters by view id.
        mLoginBtn.setOnClickListener(this);
        Map<String, String> map = new HashMap<>();
        map.put("ct", "bind_phone_number_show");
        map.put("pds", "换绑手机号");
        Analytics.getInstance().sendPageViewWithParams("denglu", map);
        setupBaseFullscreen(findViewById(R.id.fl_root));
        fixHuaweiDarkStatusBar();
    }

    /**
     * Dark mode only: a rounded background with a 68dp radius (204 px at density 3). The disabled
     * entry must come before the empty state set, which matches every state, or the faded color
     * would never be picked.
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
     * Acts only for the two matched manufacturer names and only in night mode, switching the
     * status bar to light icons.
     */
    private void fixHuaweiDarkStatusBar() {
        String manufacturer = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER.toLowerCase();
        if (!manufacturer.contains("huawei") && !manufacturer.contains("honor")) return;
        int nightMode = getApplicationContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES) return;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    }

    public void getCode() {
        // Read once per click and made final so both callbacks use this value.
        final String phone = mPhoneNumEdit.getText().toString();
        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AMServer.getNewPhoneCode(object, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int errcode, String errmsg) {
                ToastUtils.showToastAsync(errmsg);
                // Error code 500 only shows the toast. Any other code, e.g. 400, still opens the
                // code screen with issuccess false, so its resend link is clickable at once
                // instead of counting down.
                if(errcode!=500) {
                    Intent t_intent = new Intent(ChangeNewPhoneNumberActivity.this, ChangeNewPhoneCodeCheckActivity.class);
                    // The number is the one captured when the request was made, so edits made
                    // while the request runs do not change what the next screen gets.
                    t_intent.putExtra("phone", phone);
                    t_intent.putExtra("issuccess", false);
                    startActivity(t_intent);
                }

            }

            @Override
            public void success(Object data) {
                Intent t_intent = new Intent(ChangeNewPhoneNumberActivity.this, ChangeNewPhoneCodeCheckActivity.class);
                // A code was sent, so the next screen starts its 60-second countdown.
                t_intent.putExtra("issuccess", true);
                t_intent.putExtra("phone", phone);
                startActivity(t_intent);
            }
        });
    }

    /**
     * Ties validation of the number to the button and swaps the input row background on focus.
     */
    private void initListener() {
        mPhoneNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Re-validated on every change from the field's full text, so pasting or deleting
                // updates the button just as typing does.
                mLoginBtn.setEnabled(LoginFragment.isValidPhone(mPhoneNumEdit.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Focus only changes the surrounding layout's background, not the field's own.
        mPhoneNumEdit.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                mPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_bindphone_focus_bg);

            } else {
                mPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_bindphone_normal_bg);

            }
        });

    }

    @Override
    public void onClick(View view) {
        // Only the main button is handled; any other view routed to this listener does nothing.
        if (view.getId() == R.id.tv_login_btn) {
            Map<String, String> map = new HashMap<>();
            map.put("ct", "bind_phone_number_code_click");
            map.put("pds", "换绑手机号");
            Analytics.getInstance().sendClickWithParams("denglu", map);
            getCode();
        }
    }
}
