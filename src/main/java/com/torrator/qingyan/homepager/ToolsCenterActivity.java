package com.torrator.qingyan.homepager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

/**
 * The tools center, opened from the agent pages ("homepage_to_bot_settings_center", "goto_tools_center"):
 * the tools sheet (ToolsDialogFragment, layout fragement_tools_center) over a transparent screen that
 * closes with it.
 */
public class ToolsCenterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolsDialogFragment sheet = (ToolsDialogFragment) getSupportFragmentManager().findFragmentByTag("tools_center");
        if (sheet == null) {
            sheet = new ToolsDialogFragment();
            sheet.show(getSupportFragmentManager(), "tools_center");
        }
        sheet.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && !isChangingConfigurations()) {
                finish();
            }
        });
    }
}
