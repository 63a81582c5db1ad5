/*
 * Wraps the Weibo SDK through one static IWBAPI that init creates and registers; until init runs,
 * login and share return without doing anything. login asks the client app for authorization and
 * clears AppConfig.weiboAuthPending on every outcome. isAuthorized checks the token that a
 * successful login saved.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AccessTokenHelper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import app.logging.Logger;

public abstract class WeiboManager {

    public static IWBAPI wbApi;


    public static void login(final Activity activity, final ShareUtil.ShareCallback cb) {
        if (wbApi == null) {
            return;
        }
        // On success the token is written with the activity as context, and isAuthorized later
        // reads it back with the app context.
        wbApi.authorizeClient(activity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                AppConfig.getInstance().weiboAuthPending = false;
                AccessTokenHelper.writeAccessToken(activity, oauth2AccessToken);
                // cb must not be null here; it is called without a check.
                cb.onAuthorized();
                Logger.b("com.torrator.qingyan.common.WeiboManager", "授权成功");
            }

            @Override
            public void onCancel() {
                Logger.b("com.torrator.qingyan.common.WeiboManager", "取消授权");
                AppConfig.getInstance().weiboAuthPending = false;
                // Only cancellation shows a toast; errors are just logged. showToastOnMain posts
                // it, so it appears on the main thread whatever thread this runs on.
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "取消授权权限");
            }

            @Override
            public void onError(UiError uiError) {
                AppConfig.getInstance().weiboAuthPending = false;
                Logger.b("com.torrator.qingyan.common.WeiboManager", "授权失败");
            }
        });
    }

    public static void init(Context context) {

        String APP_KEY = "YOUR_WEIBO_APP_KEY";
        String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
        String SCOPE = "email,direct_messages_read,direct_messages_write," +
                "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
                "follow_app_official_microblog," + "invitation_write";

        // AuthInfo bundles the key, redirect URL and scope. Registration results are only logged,
        // and wbApi is assigned before registration finishes, so login or share can run before
        // onInitSuccess.
        AuthInfo authInfo = new AuthInfo(context, APP_KEY, REDIRECT_URL, SCOPE);
        wbApi = WBAPIFactory.createWBAPI(context);
        wbApi.registerApp(context, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
                Logger.b("com.torrator.qingyan.common.WeiboManager", "onSuccess:新浪微博");
            }

            @Override
            public void onInitFailure(Exception e) {
                Logger.e("com.torrator.qingyan.common.WeiboManager", "onInitFailure:新浪微博", e);
            }
        });
    }


    public static boolean isAuthorized() {
        Oauth2AccessToken oauth2AccessToken = AccessTokenHelper.readAccessToken(AppContext.getInstance().getContext());
        // True only when a stored token is present and its session is still valid.
        if (oauth2AccessToken != null && oauth2AccessToken.isSessionValid()) {
            return true;
        }
        return false;
    }


    public static void share(Activity activity, WeiboMultiMessage weiboMultiMessage, boolean isShareToStory, ShareUtil.ShareCallback cb) {
        if (wbApi == null) {
            return;
        }
        // cb.onShareSuccess fires as soon as shareMessage returns, not when the SDK reports a
        // result.
        wbApi.shareMessage(activity, weiboMultiMessage, isShareToStory);
        if (cb != null) {
            cb.onShareSuccess();
        }
    }

}
