package app.ui.popup;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.util3.AppConfig;

/**
 * The first-use guide of the home (shown when AppConfig's home-guide switch is on): where the
 * history and the tabs are. Shown once: showing turns the switch off.
 */
public class NewUserGuide {
    private final Activity activity;

    public NewUserGuide(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AppConfig.getInstance().setShowHomeGuide(false);
        new AlertDialog.Builder(activity)
                .setMessage("点左上角打开历史对话；底部切换对话、智能体和我的。")
                .setPositiveButton("我知道了", null)
                .show();
    }
}
