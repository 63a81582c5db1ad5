package popup;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

/**
 * The "become a member" prompt shown where a feature needs membership (e.g. video generation):
 * the benefit text and a button to the membership page (pay/ActivateMemberActivity).
 */
public class VipPopupHelper {

    public static final VipPopupHelper INSTANCE = new VipPopupHelper();

    public void showVipPopup(Activity activity, int type, int bgRes, boolean nightMode, int textRes) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(textRes)
                .setNegativeButton("取消", null)
                .setPositiveButton("开通会员", (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setClassName(activity, "com.torrator.qingyan.pay.ActivateMemberActivity");
                    intent.putExtra("vip_type", type);
                    activity.startActivity(intent);
                })
                .show();
    }
}
