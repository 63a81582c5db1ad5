/*
 * First step of account cancellation: the submit button is enabled only while the agreement
 * checkbox is ticked, and a link opens the cancellation agreement in a web view. Submitting asks
 * the server to send an SMS code, then opens SignOutCodeCheckActivity whether or not that request
 * succeeded. The outcome is passed as the "issuccess" extra, so the next screen knows whether to
 * start its countdown.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import app.util3.AppConfig;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

public class SignOutTipActivity extends BaseActivity implements View.OnClickListener {
    public static final String URL_SIGN_OUT =
            AppConfig.getInstance().baseUrl + "user-api/user/logoff";


    private CheckBox checkButton;
    private TextView tvSignOut;
    private RelativeLayout rlBack;

    /**
     * Same dark-mode pill styling as the code screen: a 68dp radius, with the disabled entry added
     * first so it wins over the catch-all state.
     */
    private void applyDarkMainButton(TextView button) {
        if (!ThemeUtils.isDarkMode(this)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 68f * density;

        GradientDrawable enabled = new GradientDrawable();
        enabled.setCornerRadius(radius);
        enabled.setColor(0xFFE7E8E9);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadius(radius);
        disabled.setColor(0x66E7E8E9);

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        bg.addState(new int[]{}, enabled);
        button.setBackground(bg);
        button.setTextColor(0xFF222222);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_logouttip);
        WindowUtils.setStatusBarColor(this, R.color.background);
        checkButton = findViewById(R.id.cb_signout_checkbox);
        tvSignOut = findViewById(R.id.tv_signout_submit);
        applyDarkMainButton(tvSignOut);
        rlBack = findViewById(R.id.rl_title);
        rlBack.setOnClickListener(view -> {
            finish();
        });
        // Unticking disables submit again, and the analytics event fires on every tick.
        checkButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                Analytics.getInstance().sendClick("cancle","cancel_agree_cl");
                tvSignOut.setEnabled(true);

            } else {
                tvSignOut.setEnabled(false);
            }

        });

        TextView goAgree = findViewById(R.id.tv_goto_agree);
        goAgree.setOnClickListener(view -> {
            Intent intent = new Intent(this, CWebviewActivity.class);
            // The agreement page address and title are passed as extras for CWebviewActivity.
            intent.putExtra("url", AppConfig.getInstance().baseUrl + "legal/accountCancellation");
            intent.putExtra("title", "注销协议");
            startActivity(intent);

        });
        // setFlags replaces all paint flags with underline alone, which drops anti-aliasing, so
        // the next line has to add it back. Swapping the two lines would lose anti-aliasing.
        goAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        goAgree.getPaint().setAntiAlias(true);// 抗锯齿


        tvSignOut.setOnClickListener(view -> {
            // Each tap sends a new code request and opens another code screen.
            AMServer.lgooffGetCode("", new AMRetrofitCallback<Object>() {
                @Override
                public void failed(int code, String msg) {
                    // On failure the server message is shown and the code screen still opens, with
                    // issuccess false, so it offers the resend link at once instead of counting
                    // down.
                    ToastUtils.showToastAsync(msg);
                    Analytics.getInstance().sendClick("cancle","cancel_next_cl");

                    Intent intent = new Intent(SignOutTipActivity.this, SignOutCodeCheckActivity.class);
                    intent.putExtra("issuccess",false);
                    startActivity(intent);

                }

                @Override
                public void success(Object object) {
                        Analytics.getInstance().sendClick("cancle","cancel_next_cl");
                    Intent intent = new Intent(SignOutTipActivity.this, SignOutCodeCheckActivity.class);
                    intent.putExtra("issuccess",true);
                    startActivity(intent);
                }
            });
        });
    }




    @Override
    public void onClick(View view) {

    }
}
