package wechat;

import android.app.Activity;

import app.util3.ToastUtils;

/**
 * "File from WeChat" of the attachment row: opens WeChat, where the user sends the file to this
 * app (it comes back through home/RouterActivity as a shared file). Without WeChat a toast says so.
 */
public class WxFileSelector {

    public static void select(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!WeChatApi.isInstalled(activity)) {
            ToastUtils.showToastOnMain(activity, "请先安装微信");
            return;
        }
        WeChatApi.getApi().openWXApp();
    }
}
