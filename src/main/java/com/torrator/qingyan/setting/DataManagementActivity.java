/*
 * Shows a switch for the statistics setting, checked when statistics are allowed. A change is
 * saved to the server first and stored locally only once the server accepts it. A failed save
 * shows a toast and flips the switch back.
 */
package com.torrator.qingyan.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.ToastUtils;
import app.util3.WindowUtils;

public class DataManagementActivity extends BaseActivity implements View.OnClickListener {

    private SwitchCompat switchOptimize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_management);
        WindowUtils.setStatusBarColor(this, R.color.background_gray);

        findViewById(R.id.iv_data_back).setOnClickListener(this);

        switchOptimize = findViewById(R.id.switch_optimize);
        // The switch is the inverse of the stored disallowed flag: checked means allowed.
        switchOptimize.setChecked(!AppConfig.getInstance().isStatDisallowed());
        switchOptimize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user presses count, so when failed() restores the switch from code, no
                // second request is sent.
                if (!buttonView.isPressed()) {
                    return;
                }
                updateStatDisallowed(!isChecked);
            }
        });
    }

    private void updateStatDisallowed(boolean disallowed) {
        JSONObject body = new JSONObject();
        try {
            // If building the body fails, nothing is sent and the switch stays where the user left
            // it.
            body.put("disallowed", disallowed);
        } catch (Exception e) {
            return;
        }
        AMServer.updateStatDisallowed(body, new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                // The local config changes only after the server accepts the new value.
                AppConfig.getInstance().setStatDisallowed(disallowed);
            }

            @Override
            public void failed(int code, String message) {
                ToastUtils.show("设置失败，请重试");
                // disallowed equals !isChecked, so this puts the switch back to its state before
                // the tap.
                switchOptimize.setChecked(disallowed);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_data_back) {
            finish();
        }
    }
}
