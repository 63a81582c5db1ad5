/*
 * Handles taps on the agent row of the mode picker. When needConfirm is set it shows the new-chat
 * confirmation, whose positive button is a ModeSwitchNewChatListener pointing back at this
 * listener. Otherwise it goes straight to ChatPopupHelper.reloadAgentUsage. Both paths use the
 * stored window, callback and activity, which are public so the positive-button listener can read
 * them.
 */
package app.ui.popup;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.torrator.qingyan.R;

import app.dialog.CustomAlertDialog;

public class ModeSwitchClickListener implements View.OnClickListener {
    public final boolean needConfirm;

    public final Activity activity;
    public final PopupWindow window;
    public final ChatPopupHelper.PopupActionCallback callback;

    public ModeSwitchClickListener(boolean needConfirm, Activity activity, PopupWindow window, ChatPopupHelper.PopupActionCallback callback) {
        this.needConfirm = needConfirm;
        this.activity = activity;
        this.window = window;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (needConfirm) {
            new CustomAlertDialog(activity).build().setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                    .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                        // Cancel has no action of its own here.
                        @Override
                        public void onClick(View v) {

                        }
                    }).setPositiveButton("开启新对话", R.color.phone_code_resend, new ModeSwitchNewChatListener(this))
                    .show();
        } else {
            ChatPopupHelper.reloadAgentUsage(window, callback, activity);
        }
    }

}
