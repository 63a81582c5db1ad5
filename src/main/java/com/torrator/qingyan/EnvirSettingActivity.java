/*
 * Lets a developer switch the backend environment (test, pre or release) and edit the H5 and 4o
 * base URLs, saving each choice to AppConfig. onCreate inflates the layout, initView binds views
 * and attaches listeners, and initData then fills the views from AppConfig; initData touches views
 * that only initView binds, so it must run second. initData also records the starting URLs, which
 * the save button compares with the edited text to decide whether login survives the restart. The
 * three environment buttons behave as a single-choice group through setSelected, and text watchers
 * keep both title labels in step with what is typed.
 */
package com.torrator.qingyan;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util3.AppConfig;
import app.util3.CookieUtils;
import app.util3.ToastUtils;

import com.jakewharton.processphoenix.ProcessPhoenix;

import loginutils.LoginUtils;

/**
 * Debug screen for choosing the backend environment and the H5 and 4o URLs. Environment buttons
 * and URL shortcuts write to AppConfig at once. Only btn_h5_changge decides on clearing login
 * state and then calls ProcessPhoenix.triggerRebirth.
 */
public class EnvirSettingActivity extends BaseActivity implements View.OnClickListener {

    public TextView networkTitle, h5Title;
    public EditText h5Input;
    public EditText input4o;
    public TextView title4o;
    public TextView tip4o;
    public TextView preButton;
    public TextView testButton;
    public TextView releaseButton;
    public Button h5ChangeButton;
    /**
     * Each shortcut label holds its URL as its text, and onClick passes that text to
     * changeEnvtoH5.
     */
    public TextView h5Url1, h5Url2, h5Url3, h5Url4, h5Url5;
    public TextView h5Url6, h5Url7, h5Url8, h5Url9, h5Url10;
    public TextView h5Url;
    /**
     * The two 4o shortcut labels work the same way through changeEnvto4o.
     */
    public TextView url4o, url4o2;
    public CheckBox switch4o;

    /**
     * Snapshots of the two inputs taken at the end of initData. They are compared in the
     * btn_h5_changge branch.
     */
    public String originalH5Url, original4oUrl;

    public ImageView envirBackIcon;

    /**
     * Has no environment check, unlike changeEnvtoH5, so 4o shortcuts apply in every environment.
     * Setting input4o already fires its watcher, which updates title4o; the explicit setText
     * afterwards writes the same value.
     */
    public final void changeEnvto4o(String url) {
        AppConfig.getInstance().set4oUrl(url);
        input4o.setText(AppConfig.getInstance().get4oUrl());
        title4o.setText("当前4o测试环境:" + AppConfig.getInstance().get4oUrl());
    }

    /**
     * Shortcuts apply only in the test environment. In pre or release a toast is shown and
     * AppConfig is left unchanged.
     */
    public final void changeEnvtoH5(String url) {
        if (!AppConfig.getInstance().isTestEnv()) {
            ToastUtils.show(this, "线上环境不支持切换h5url");
            return;
        }
        AppConfig.getInstance().setH5Url(url);
        h5Input.setText(AppConfig.getInstance().getH5Url());
        h5Title.setText("当前h5环境:" + AppConfig.getInstance().getH5Url());
    }

    private void switchMode4o(boolean isChecked) {
        setFourOViewsVisible(isChecked);
    }

    /**
     * Toggles all five 4o views together. GONE also removes them from the layout, not just from
     * view.
     */
    public final void setFourOViewsVisible(boolean isChecked) {
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        title4o.setVisibility(visibility);
        input4o.setVisibility(visibility);
        tip4o.setVisibility(visibility);
        url4o.setVisibility(visibility);
        url4o2.setVisibility(visibility);
    }

    /**
     * Clears all three selections and then selects one. isTestEnv is checked before isPreEnv, so
     * if both flags are set, the test branch wins. Only the test environment leaves h5Input
     * editable.
     */
    public final void initData() {
        testButton.setSelected(false);
        preButton.setSelected(false);
        releaseButton.setSelected(false);
        if (AppConfig.getInstance().isTestEnv()) {
            networkTitle.setText("当前测试环境");
            testButton.setSelected(true);
            h5Input.setEnabled(true);
        } else if (AppConfig.getInstance().isPreEnv()) {
            networkTitle.setText("当前预发环境");
            preButton.setSelected(true);
            h5Input.setEnabled(false);
        } else {
            networkTitle.setText("当前正式环境");
            releaseButton.setSelected(true);
            h5Input.setEnabled(false);
        }
        h5Title.setText("当前h5环境:" + AppConfig.getInstance().getH5Url());
        title4o.setText("当前4o测试环境:" + AppConfig.getInstance().get4oUrl());
        h5Input.setText(AppConfig.getInstance().getH5Url());
        // Read back from the widget, so the snapshot equals the text the user starts editing from.
        originalH5Url = h5Input.getText().toString();

        // switch4o was already checked in initView; this call only applies the matching
        // visibility.
        switchMode4o(AppConfig.getInstance().is4oEnabled());
        input4o.setText(AppConfig.getInstance().get4oUrl());
        original4oUrl = input4o.getText().toString();
    }

    /**
     * Binds every view and attaches the listeners. The switch4o listener writes to AppConfig
     * immediately, while H5 and 4o text edits are saved only through btn_h5_changge.
     */
    public final void initView() {
        networkTitle = findViewById(R.id.tv_network_title);

        releaseButton = findViewById(R.id.btn_release);
        releaseButton.setOnClickListener(this);

        preButton = findViewById(R.id.btn_pre);
        preButton.setOnClickListener(this);

        testButton = findViewById(R.id.btn_test);
        testButton.setOnClickListener(this);

        h5Title = findViewById(R.id.tv_h5_title);
        h5Input = findViewById(R.id.et_h5);
        h5ChangeButton = findViewById(R.id.btn_h5_changge);

        h5Url = findViewById(R.id.tv_h5_url);

        h5Url1 = findViewById(R.id.tv_h5_url1);
        h5Url2 = findViewById(R.id.tv_h5_url2);
        h5Url3 = findViewById(R.id.tv_h5_url3);
        h5Url4 = findViewById(R.id.tv_h5_url4);
        h5Url5 = findViewById(R.id.tv_h5_url5);
        h5Url6 = findViewById(R.id.tv_h5_url6);
        h5Url7 = findViewById(R.id.tv_h5_url7);
        h5Url8 = findViewById(R.id.tv_h5_url8);
        h5Url9 = findViewById(R.id.tv_h5_url9);
        h5Url10 = findViewById(R.id.tv_h5_url10);

        switch4o = findViewById(R.id.cb_4o_switch);
        // Checked before the listener is attached, so setting the starting state neither writes
        // back to AppConfig nor calls switchMode4o, which needs title4o and the other 4o views
        // that are bound only a few lines below.
        switch4o.setChecked(AppConfig.getInstance().is4oEnabled());
        switch4o.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().set4oEnabled(isChecked);
                switchMode4o(isChecked);
            }
        });
        title4o = findViewById(R.id.tv_4o_title);
        input4o = findViewById(R.id.et_4o);
        tip4o = findViewById(R.id.tv_4o_url_config_tip);
        url4o = findViewById(R.id.tv_4o_url);
        url4o2 = findViewById(R.id.tv_4o_url2);

        envirBackIcon = findViewById(R.id.iv_envir_back);
        envirBackIcon.setOnClickListener(this);
        h5Url.setOnClickListener(this);
        h5Url1.setOnClickListener(this);
        h5Url2.setOnClickListener(this);
        h5Url3.setOnClickListener(this);
        h5Url4.setOnClickListener(this);
        h5Url5.setOnClickListener(this);
        h5Url6.setOnClickListener(this);
        h5Url7.setOnClickListener(this);
        h5Url8.setOnClickListener(this);
        h5Url9.setOnClickListener(this);
        h5Url10.setOnClickListener(this);
        url4o.setOnClickListener(this);
        url4o2.setOnClickListener(this);

        h5ChangeButton.setOnClickListener(this);

        // The title follows the typed text live, even though AppConfig is not updated until
        // btn_h5_changge is tapped.
        h5Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                h5Title.setText("当前h5环境:" + s.toString());
            }
        });

        input4o.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                title4o.setText("当前4o测试环境:" + s.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each environment branch resets the selection, sets both environment flags, and writes
        // fixed H5 and 4o URLs straight into AppConfig, without restarting the app.
        if (v.getId() == R.id.btn_pre) {
            testButton.setSelected(false);
            preButton.setSelected(true);
            releaseButton.setSelected(false);
            AppConfig.getInstance().setTestEnv(false);
            AppConfig.getInstance().setPreEnv(true);
            h5Input.setText("https://pre.service.example/");
            h5Input.setEnabled(false);
            AppConfig.getInstance().setH5Url(h5Input.getText().toString());
            networkTitle.setText("当前预发环境");
            h5Title.setText("当前h5环境:" + AppConfig.getInstance().getH5Url());

            input4o.setText("https://pre.service.example/");
            AppConfig.getInstance().set4oUrl(input4o.getText().toString());
            title4o.setText("当前4o测试环境:" + AppConfig.getInstance().get4oUrl());
        } else if (v.getId() == R.id.btn_release) {
            testButton.setSelected(false);
            preButton.setSelected(false);
            releaseButton.setSelected(true);
            // Release clears both flags, which initData then reads as the release environment.
            AppConfig.getInstance().setTestEnv(false);
            AppConfig.getInstance().setPreEnv(false);
            h5Input.setText("https://service.example/");
            h5Input.setEnabled(false);
            AppConfig.getInstance().setH5Url(h5Input.getText().toString());
            networkTitle.setText("当前正式环境");
            h5Title.setText("当前h5环境:" + AppConfig.getInstance().getH5Url());

            input4o.setText("https://service.example/");
            AppConfig.getInstance().set4oUrl(input4o.getText().toString());
            title4o.setText("当前4o测试环境:" + AppConfig.getInstance().get4oUrl());
        } else if (v.getId() == R.id.btn_test) {
            testButton.setSelected(true);
            preButton.setSelected(false);
            releaseButton.setSelected(false);
            AppConfig.getInstance().setTestEnv(true);
            AppConfig.getInstance().setPreEnv(false);
            h5Input.setText("https://test5.service.example/");
            // Only the test branch leaves h5Input editable, which matches initData.
            h5Input.setEnabled(true);
            networkTitle.setText("当前测试环境");
            AppConfig.getInstance().setH5Url(h5Input.getText().toString());
            h5Title.setText("当前h5环境:" + AppConfig.getInstance().getH5Url());

            input4o.setText("https://test.service.example/");
            AppConfig.getInstance().set4oUrl(input4o.getText().toString());
            title4o.setText("当前4o测试环境:" + AppConfig.getInstance().get4oUrl());
        } else if (v.getId() == R.id.tv_h5_url) {
            changeEnvtoH5(h5Url.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url1) {
            changeEnvtoH5(h5Url1.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url2) {
            changeEnvtoH5(h5Url2.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url3) {
            changeEnvtoH5(h5Url3.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url4) {
            changeEnvtoH5(h5Url4.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url5) {
            changeEnvtoH5(h5Url5.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url6) {
            changeEnvtoH5(h5Url6.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url7) {
            changeEnvtoH5(h5Url7.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url8) {
            changeEnvtoH5(h5Url8.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url9) {
            changeEnvtoH5(h5Url9.getText().toString());
        } else if (v.getId() == R.id.tv_h5_url10) {
            changeEnvtoH5(h5Url10.getText().toString());
        } else if (v.getId() == R.id.tv_4o_url) {
            changeEnvto4o(url4o.getText().toString());
        } else if (v.getId() == R.id.tv_4o_url2) {
            changeEnvto4o(url4o2.getText().toString());
        } else if (v.getId() == R.id.btn_h5_changge) {
            AppConfig.getInstance().setH5Url(h5Input.getText().toString());
            AppConfig.getInstance().set4oUrl(input4o.getText().toString());
            // h5url只保存，不切换环境的情况
            if ((originalH5Url.contains("test") && h5Input.getText().toString().contains("test")) ||
                    (originalH5Url.startsWith("http://1") && h5Input.getText().toString().contains("test")) ||
                    (originalH5Url.startsWith("https://test") && h5Input.getText().toString().startsWith("http://1")) ||
                    (original4oUrl.contains("test") && input4o.getText().toString().contains("test")) ||
                    (original4oUrl.startsWith("http://1") && input4o.getText().toString().contains("test")) ||
                    (original4oUrl.startsWith("https://test") && input4o.getText().toString().startsWith("http://1"))
            ) {
                finish();
                ProcessPhoenix.triggerRebirth(this);
            } else {
                // Clearing runs before finish() and ProcessPhoenix.triggerRebirth.
                CookieUtils.clearCookies();
                LoginUtils.clearTokens();
                LoginUtils.clearLoginState();
                finish();
                ProcessPhoenix.triggerRebirth(this);
            }
        } else if (v.getId() == R.id.iv_envir_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initView, because the findViewById calls there need the
        // inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_envirsetting);
        initView();
        initData();
    }
}
