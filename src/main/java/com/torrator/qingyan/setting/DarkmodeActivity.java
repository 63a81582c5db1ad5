/*
 * Lets the user pick a follow-system, light or night theme using three radio rows. The choice is
 * held as index 0, 1 or 2 in mRadioSelected. Picking a different row updates the index at once and
 * opens a confirmation dialog, because the new theme only applies after a restart. Cancelling
 * restores the index from the stored setting. Confirming applies the theme, records the event and
 * restarts the app process.
 */
package com.torrator.qingyan.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;

import app.dialog.CustomAlertDialog;
import app.util3.AppConfig;
import app.util3.ThemeUtils;
import app.util3.WindowUtils;

public class DarkmodeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mDarkSystem;
    private ImageView mDarkLight;
    private ImageView mDarkNight;
    /**
     * Starts at 0, but resetRadioMode overwrites it in onCreate from the stored setting.
     */
    private int mRadioSelected = 0; //0:跟随系统 1：日间模式 2.夜间模式


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_darkmode);
        WindowUtils.setStatusBarColor(this, R.color.background);
        mDarkSystem = findViewById(R.id.iv_dark_system);
        mDarkLight = findViewById(R.id.iv_dark_light);
        mDarkNight = findViewById(R.id.iv_dark_night);
        findViewById(R.id.ll_dark_system).setOnClickListener(this);
        findViewById(R.id.ll_dark_light).setOnClickListener(this);
        findViewById(R.id.ll_dark_night).setOnClickListener(this);
        findViewById(R.id.iv_setting_back_dark).setOnClickListener(this);
        resetRadioMode();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_dark_system ||
                view.getId() == R.id.ll_dark_light ||
                view.getId() == R.id.ll_dark_night
        ) {
            int mode = 0;
            if (view.getId() == R.id.ll_dark_system) {

                mode = 0;
            } else if (view.getId() == R.id.ll_dark_light) {

                mode = 1;
            } else if (view.getId() == R.id.ll_dark_night) {

                mode = 2;
            }

            // Tapping the row that is already selected shows no dialog and only redraws the
            // radios.
            if (mRadioSelected != mode) {
                // Updated before the dialog opens, so the radios show the new choice while it is
                // open. The negative button undoes this through resetRadioMode.
                mRadioSelected = mode;

                CustomAlertDialog dialog = new CustomAlertDialog(DarkmodeActivity.this);
                dialog.build()
                        .reset()
                        .setTitle("星语助手")
                        .setMessage("新的设置需要重启APP才能生效")
                        .setNegativeButton("取消", R.color.gray, v -> resetRadioMode())
                        .setPositiveButton("确定", R.color.phone_code_resend, v -> {
                            darkModeChanged();
                        })
                        .show();
            }
            // Runs right away, not after the dialog closes.
            onRadioSelected();
        } else if (view.getId() == R.id.iv_setting_back_dark) {
            finish();
        }
    }

    public void darkModeChanged() {
        // Reads mRadioSelected, so the field must still hold the choice made in onClick.
        if (mRadioSelected == 0) {
            ThemeUtils.followSystem(DarkmodeActivity.this);
        } else if (mRadioSelected == 1) {
            ThemeUtils.setLightMode(DarkmodeActivity.this);
        } else if(mRadioSelected == 2){
            ThemeUtils.setNightMode(DarkmodeActivity.this);
        }

        ThemeUtils.recordEvent(getApplicationContext(), "setting");
        Handler handler = new Handler(Looper.getMainLooper());
        // After 100 ms, ProcessPhoenix restarts the app process, so the chosen theme takes effect
        // from a fresh start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProcessPhoenix.triggerRebirth(getApplicationContext());
            }
        }, 100);
    }


    public void resetRadioMode() {
        int mode = AppConfig.getInstance().getDarkMode(this);
        // Maps the stored AppCompatDelegate mode back to a row index. Any value other than
        // follow-system or MODE_NIGHT_YES, such as MODE_NIGHT_NO, shows as light (1).
        if (mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            mRadioSelected = 0;
        } else if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            mRadioSelected = 2;
        } else {
            mRadioSelected = 1;
        }
        onRadioSelected();
    }

    /**
     * Exactly one of the three images gets the checked icon, matching mRadioSelected.
     */
    public void onRadioSelected() {
        mDarkSystem.setImageResource(mRadioSelected == 0 ? R.drawable.ic_radio_check : R.drawable.ic_radio_uncheck);
        mDarkLight.setImageResource(mRadioSelected == 1 ? R.drawable.ic_radio_check : R.drawable.ic_radio_uncheck);
        mDarkNight.setImageResource(mRadioSelected == 2 ? R.drawable.ic_radio_check : R.drawable.ic_radio_uncheck);
    }
}
