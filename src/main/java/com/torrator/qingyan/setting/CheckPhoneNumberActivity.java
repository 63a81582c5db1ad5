/*
 * Shows the signed-in phone number and lets the user either request a verification code for it or
 * go to the path for users who cannot receive one. Both choices log a click event under the same
 * category before navigating. A code request always moves on to the code-entry screen and passes
 * along whether the server call succeeded. In dark mode, the request button gets a light
 * pill-shaped background built in code.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckPhoneNumberActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkphonenumber_layout);
        initView();
        // Runs after setContentView, so the lookup of the root layout finds the inflated view.
        setupBaseFullscreen(findViewById(R.id.ll_phonenumber_parent));
    }

    /**
     * Does nothing outside dark mode, which leaves the layout's own button styling in place.
     */
    private void applyDarkMainButton(TextView textView) {
        if (!ThemeUtils.isDarkMode(this)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // This is 68 dp converted to pixels: on a density-3 screen it is 204 px. That is more than
        // half a normal button height, so the ends come out fully rounded.
        float radius = 68f * density;

        GradientDrawable enabled = new GradientDrawable();
        enabled.setCornerRadius(radius);
        enabled.setColor(0xFFE7E8E9);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadius(radius);
        // Uses the same colour as the enabled state at alpha 0x66 (102 of 255, about 40%), so the
        // disabled button looks faded.
        disabled.setColor(0x66E7E8E9);

        StateListDrawable background = new StateListDrawable();
        // Order matters here. A StateListDrawable uses the first state set that matches, and the
        // empty set matches everything, so the disabled entry must come first or it would never
        // show.
        background.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        background.addState(new int[]{}, enabled);
        textView.setBackground(background);
        textView.setTextColor(0xFF222222);
    }

    private void initView() {
        TextView currentphone = findViewById(R.id.tv_current_phone);

        currentphone.setText(AppConfig.getInstance().getPhone());

        TextView getCode = findViewById(R.id.tv_get_code);
        applyDarkMainButton(getCode);
        LinearLayout gotoChaneNumber = findViewById(R.id.ll_goto_changenumber);
        // Skips the code request entirely and goes straight to the screen for binding a new
        // number.
        gotoChaneNumber.setOnClickListener(v -> {
            {
                Map<String, String> statMap = new HashMap<>();
                statMap.put("ct", "check_old_phone_click");
                statMap.put("ctvl","无法收到验证码");
                Analytics.getInstance().sendPerfWithParams("gerenye", statMap);
            }

            startActivity(new Intent(CheckPhoneNumberActivity.this, ChangeNewPhoneCodeActivity.class));
        });

        getCode.setOnClickListener(v -> getCode());

        findViewById(R.id.iv_setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void getCode() {
        {
            Map<String, String> statMap = new HashMap<>();
            statMap.put("ct", "check_old_phone_click");
            statMap.put("ctvl","获取验证码");
            Analytics.getInstance().sendPerfWithParams("gerenye", statMap);
        }
        JSONObject body = new JSONObject();
        // Sends an empty JSON body. Either outcome leads to the code-entry screen.
        AMServer.getCurrentPhoneCode(body, new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                Intent intent = new Intent(CheckPhoneNumberActivity.this, CheckPhoneCodeActivity.class);
                intent.putExtra("issuccess", true);
                startActivity(intent);
            }

            @Override
            public void failed(int code, String message) {
                ToastUtils.show(message);
                Intent intent = new Intent(CheckPhoneNumberActivity.this, CheckPhoneCodeActivity.class);
                intent.putExtra("issuccess", false);
                startActivity(intent);
            }
        });

    }
}
