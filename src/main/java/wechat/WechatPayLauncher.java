package wechat;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.torrator.qingyan.bean.order.WechatpayInfo;

import app.logging.Logger;

/**
 * Opens WeChat Pay for an order with the pay parameters the server signed (payment-api/payWechat/app)
 * through the app's WeChat handle. WeChat answers in wxapi/WXPayEntryActivity, which posts
 * ChatEvent("pay_success") on success; PayDialogFragment then asks the server for the result.
 */
public final class WechatPayLauncher {

    private WechatPayLauncher() {
    }

    public static boolean pay(WechatpayInfo info, Activity activity) {
        if (info == null || activity == null) {
            return false;
        }
        PayReq req = new PayReq();
        req.appId = info.getAppid();
        req.partnerId = info.getPartnerid();
        req.prepayId = info.getPrepayid();
        req.packageValue = info.getPackageValue();
        req.nonceStr = info.getNoncestr();
        req.timeStamp = info.getTimestamp();
        req.sign = info.getSign();
        boolean sent = WeChatApi.getApi().sendReq(req);
        Logger.d("WechatPayLauncher", "sendReq: " + sent);
        return sent;
    }
}
