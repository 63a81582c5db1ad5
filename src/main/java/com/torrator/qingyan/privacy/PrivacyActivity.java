/*
 * Hosts the user agreement and privacy policy dialog on a bare screen styled for the current
 * theme. If the user accepts, the whole app process restarts through ProcessPhoenix. Declining
 * does nothing here, and the dialog cannot be dismissed by back or an outside touch.
 */
package com.torrator.qingyan.privacy;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.R;
import com.torrator.qingyan.setting.PrivacyDialog;

import app.util3.ThemeUtils;

//用户协议与隐私政策activity
public class PrivacyActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setForceDarkAllowed exists only from API 29; turning it off keeps the system from
        // recolouring the manually themed background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().setForceDarkAllowed(false);
        }
        setContentView(R.layout.activity_privacy);
        if(ThemeUtils.isDarkMode(this)) {
            findViewById(R.id.privacy_root).setBackgroundColor(0xFF212121);
            getWindow().setStatusBarColor(0xFF212121);
        }else{
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        PrivacyDialog privacyDialog = new PrivacyDialog(new PrivacyDialog.OnClickListener() {
            @Override
            public void onEnter() {
                // Restarts the process so that startup runs again from the beginning after
                // consent.
                ProcessPhoenix.triggerRebirth(getApplicationContext());
            }
            @Override
            public void onExit() {
            }
        });
        // showNow commits the fragment synchronously, so the setCancelable call below applies to a
        // dialog that is already showing.
        privacyDialog.showNow(getSupportFragmentManager(), "privacy");
        privacyDialog.setCancelable(false);
    }

}
