/*
 * Receives callbacks from the WeChat SDK and turns them into app events. On create and on each new
 * intent, the intent is handed to the SDK, which calls back onReq or onResp; the activity then
 * finishes, and it never sets a content view. onReq opens a deep link carried by a message
 * launched from WeChat through RouterActivity. onResp turns files returned by a mini program into
 * a sticky WxMiniFileEvent, and turns a login response into an auth-code event or a failure toast.
 */
package com.torrator.qingyan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.WXSelectFileBean;
import com.torrator.qingyan.home.RouterActivity;

import java.util.ArrayList;
import java.util.List;

import app.util3.Analytics;
import app.util3.JsonUtils;
import app.util3.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import loading.LoadingHelper;

import wechat.WeChatApi;

import event.WxMiniFileEvent;

import app.logging.Logger;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public String logTag = "WXEntryActivity";
    public IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument turns on the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only messages opened from WeChat are handled; other request kinds are ignored.
        if (!(baseReq instanceof ShowMessageFromWX.Req)) {
            return;
        }
        ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
        if (req == null) {
            return;
        }

        WXMediaMessage mediaMessge = req.message;

        if (mediaMessge == null) {
            return;
        }

        String messageExt = mediaMessge.messageExt;
        if (TextUtils.isEmpty(messageExt)) {
            return;
        }

        // the deep link follows a 4-character prefix
        if (messageExt.length() < 4) {
            return;
        }

        String deepLink = messageExt.substring(4);
        if (TextUtils.isEmpty(deepLink)) {
            return;
        }

        try {
            // The link reaches RouterActivity as its data uri; any failure to parse it or start
            // the activity is printed and swallowed.
            Uri uri = Uri.parse(deepLink);
            Intent intent = new Intent(this, RouterActivity.class);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp == null) {
            return;
        }
        // Mini-program results are handled fully here and return early, before the login branch.
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            //小程序返回
            WXLaunchMiniProgram.Resp launchMiniResp = (WXLaunchMiniProgram.Resp) resp;
            // extMsg is parsed as a JSON array of selected files.
            String extraData = launchMiniResp.extMsg;
            Logger.v(logTag, "小程序返回完整信息: errCode=" + resp.errCode + ", errStr=" + resp.errStr + ", extMsg=" + extraData);
            try {
                if (!TextUtils.isEmpty(extraData)) {
                    List<WXSelectFileBean> list = JsonUtils.fromJsonList(extraData, WXSelectFileBean.class);
                    Logger.d("--- 小程序 返回 extraData 解析： list=" + list.size());
                    if (!list.isEmpty()) {
                        List<UpFileBean> forList = new ArrayList<>();
                        for (WXSelectFileBean bean : list) {
                            UpFileBean fileBean = new UpFileBean();
                            // Each file gets upload state 100, and file_url fills both onlinePath
                            // and uriStr.
                            fileBean.uploadState = 100;
                            fileBean.fileName = bean.file_name;
                            fileBean.fileSize = bean.file_size;
                            fileBean.contentLength = bean.content_length;
                            fileBean.fileType = bean.file_type;
                            fileBean.onlinePath = fileBean.uriStr = bean.file_url;
                            forList.add(fileBean);
                        }
                        for (UpFileBean fileBean : forList) {
                            Logger.v(logTag, "小程序返回文件: fileName=" + fileBean.fileName + ", fileType=" + fileBean.fileType +
                                    ", fileSize=" + fileBean.fileSize + ", contentLength=" + fileBean.contentLength +
                                    ", onlinePath=" + fileBean.onlinePath + ", uriStr=" + fileBean.uriStr);
                        }
                        Logger.d("--- 小程序 返回 extraData send EventBus");
                        // Posted sticky so that a subscriber registering after this activity has
                        // finished still receives it, tagged with the current loading session id.
                        EventBus.getDefault().postSticky(new WxMiniFileEvent(forList, LoadingHelper.getSessionId()));
                    } else {
                        ToastUtils.showToastAsync("请选择文件");
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing or mapping ends here with a prompt to choose the
                // files again.
                ToastUtils.showToastAsync("请重新选择文件");
                Logger.d("--- 小程序 返回 extraData Gson 转化失败");
            } finally {
                // The loading indicator is dismissed on every path, including an empty extMsg,
                // which shows no toast.
                LoadingHelper.dismiss();
            }
            return;
        }
        boolean isShareResp = resp instanceof SendMessageToWX.Resp;

        // 微信认证
        if (resp instanceof SendAuth.Resp) {
            // For a login response, only ERR_OK forwards the auth code on WeChatApi's bus. Cancel,
            // denial and any other code are each logged and reported to Analytics with the code,
            // and all show the same failure toast.
            SendAuth.Resp oauthResp = (SendAuth.Resp) resp;
            int errCode = oauthResp.errCode;
            String code = oauthResp.code;
            Logger.d(logTag, "微信登录 onResp errCode: " + errCode);
            //防止微信授权拒绝
            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Log.d(logTag, "微信授权成功");
                    WeChatApi.WeChatEventBus.post(new WeChatApi.WeChatAuthResp(code));
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Analytics.getInstance().sendPageViewWithPdt("denglu", "wechat_fail_show", "" + errCode);
                    Logger.w(logTag, "微信授权取消");
                    ToastUtils.showToastAsync("获取授权信息失败");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Analytics.getInstance().sendPageViewWithPdt("denglu", "wechat_fail_show", "" + errCode);
                    Logger.e(logTag, "微信授权被拒绝");
                    ToastUtils.showToastAsync("获取授权信息失败");
                    break;
                default:
                    Analytics.getInstance().sendPageViewWithPdt("denglu", "wechat_fail_show", "" + errCode);
                    Logger.e(logTag, "微信授权失败，错误码：" + errCode);
                    ToastUtils.showToastAsync("获取授权信息失败");
            }
        }
    }
}
