// Stand-in for the JiGuang JVerification one-tap login SDK (not served): no carrier login is possible here.
package cn.jiguang.verifysdk.api;

public interface JVerifyLoginBtClickListener {
    void onClicked(android.content.Context context, android.app.Activity activity, java.util.List<PrivacyBean> privacyBeans, JVerifyLoginBtClickCallback loginCallback);
}
