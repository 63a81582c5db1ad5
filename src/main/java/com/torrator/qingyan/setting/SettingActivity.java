/*
 * Shows the settings layout. The navigation bar is hidden on the window before the base onCreate
 * runs, and the activity adds nothing else.
 */
package com.torrator.qingyan.setting;

import android.os.Bundle;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;

import app.util3.WindowUtils;

public class SettingActivity extends BaseActivity {
    private static final java.lang.String TAG = "SettingActivity ";
    public static final int DEFAULT_VALUE = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowUtils.hideNavigationBar(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

    }

}
