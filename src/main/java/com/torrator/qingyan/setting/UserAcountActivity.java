/*
 * Shows the signed-in account's phone number and WeChat binding, and lets the user change the
 * phone, bind or unbind WeChat, or open the sign-out screen. onCreate wires the back and sign-out
 * rows and calls initData, which fetches the profile, caches it in userProfileData and only then
 * attaches click handlers to the phone and WeChat rows. onClick branches on the view id, and every
 * action except back is refused with a toast while teen mode is on. WeChat binding sends an auth
 * request whose code reaches bindWechat through wxBindObserver, and that method then re-runs
 * initData.
 */
package com.torrator.qingyan.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.UserProfile;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialogManager;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.ToastUtils;
import app.util3.WindowUtils;
import wechat.WeChatApi;

public class UserAcountActivity extends BaseActivity implements View.OnClickListener {
    public static final int DEFAULT_STATE = 0;
    private TextView tvPhone;
    private TextView tvWechat;
    private LinearLayout llPhone, llWechat;
    /**
     * Last profile delivered by getAccountInfo, including a null one; onClick reads it to choose
     * between a toast, a dialog or authorization, and _unbindWeChat reads and clears its WeChat
     * value.
     */
    private UserProfile userProfileData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        WindowUtils.setStatusBarColor(this, R.color.background_gray);
        ImageView backButton = findViewById(R.id.iv_setting_back);
        LinearLayout ll_sign_out = findViewById(R.id.ll_sign_out);

        tvPhone = findViewById(R.id.tv_phone);
        // Shows the stored phone at once so the row is not blank while initData's request is
        // pending; a successful fetch later overwrites both the label and the stored value.
        tvPhone.setText(AppConfig.getInstance().getPhone());
        tvWechat = findViewById(R.id.tv_wechat);

        llPhone = findViewById(R.id.ll_phone);
        llWechat = findViewById(R.id.ll_wechat);

        backButton.setOnClickListener(this);
        ll_sign_out.setOnClickListener(this);

        initData();
        HashMap<String, String> param = new HashMap<>();
        param.put("ct", "account_page");
        // Records a page view for this screen under the shared "gerenye" page name that every
        // click event here also uses.
        Analytics.getInstance().sendPageViewWithParams("gerenye", param);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onCreate does not run again when an existing instance gets a new intent, so the profile
        // is refetched here to keep the labels current.
        initData();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // System back hands the caller RESULT_OK with an empty intent, whereas the toolbar back
        // button in onClick finishes without setting any result.
        setResult(RESULT_OK, data);
        finish();
    }

    private void initData() {
        AMServer.getAccountInfo(new AMRetrofitCallback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile) {
                userProfileData = userProfile;
                if (userProfile != null) {
                    if (userProfile.phone != null) {
                        tvPhone.setText(userProfile.phone.show_value);
                        // Persisting the value means the next onCreate and the change-phone dialog
                        // text both show the server's number.
                        AppConfig.getInstance().setPhone(userProfile.phone.show_value);
                    }
                }

                // 更新微信账户信息
                UserProfile.DataInfo wechatData = userProfile != null ? userProfile.wechat : null;
                // The phone and WeChat rows get listeners only when the profile carries WeChat
                // data, so until then tapping them does nothing.
                if (wechatData != null) {
                    if (!TextUtils.isEmpty(userProfile.wechat.show_value)) {
                        tvWechat.setText(userProfile.wechat.show_value);
                    } else {
                        // An empty show_value means no WeChat is bound; onClick applies the same
                        // emptiness test to choose between authorizing and unbinding.
                        tvWechat.setText("去绑定");
                    }
                    llPhone.setOnClickListener(UserAcountActivity.this);
                    llWechat.setOnClickListener(UserAcountActivity.this);
                }
            }

            // Failures are ignored, so the labels keep their earlier text and, if no fetch has
            // succeeded yet, the phone and WeChat rows stay inert.
            @Override
            public void failed(int errCode, String msg) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_setting_back) {
            finish();
        } else if (id == R.id.ll_sign_out) {
            Analytics.getInstance().sendPerf("cancle", "cancel_cl");
            if(AppConfig.getInstance().isTeenMode()) {
                ToastUtils.showToastAsync("请退出未成年人模式后重试");
            } else {
                startActivity(new Intent(UserAcountActivity.this, SignOutTipActivity.class));
            }
        } else if (id == R.id.ll_phone) {
            // 更换手机号
            if(AppConfig.getInstance().isTeenMode()) {
                ToastUtils.showToastAsync("请退出未成年人模式后重试");
            } else {
                // A non-empty error_message from the server blocks the change: it is shown as a
                // toast and no dialog opens.
                if (userProfileData != null && userProfileData.phone != null && !TextUtils.isEmpty(userProfileData.phone.error_message)) {
                    ToastUtils.showToastAsync(userProfileData.phone.error_message);
                } else {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("ct", "account_page_click");
                    param.put("ctvl", "手机号");
                    Analytics.getInstance().sendClickWithParams("gerenye", param);
                    // The dialog text embeds the phone from AppConfig, which initData refreshes
                    // after each successful fetch.
                    CustomAlertDialog dialog = new CustomAlertDialog(UserAcountActivity.this).build();
                    dialog.reset().setTitle("更换手机号重要提醒")
                            .setMessage("新号码需未关联其他账号或未在本平台注册，更换后将发生以下变化："
                                    + "\n1、原手机号将无法登录当前账号  "
                                    + "\n2、所有账号权益/资产将转移至新手机号（包括但不限于：会员权益/对话历史/智能体/清影视频作品等）"
                                    + "\n\n您当前绑定的手机号码是：" + AppConfig.getInstance().getPhone() + "，确认更换手机号吗？")
                            .setMessageGravity(Gravity.LEFT)
                            .setNegativeButton("取消", R.color.gray, v -> {
                            })
                            .setPositiveButton("确认更换", R.color.phone_code_resend, v -> {
                                HashMap<String, String> confirmParam = new HashMap<>();
                                confirmParam.put("ct", "change_phone_confirm_click");
                                Analytics.getInstance().sendClickWithParams("gerenye", confirmParam);

                                // The phone-change screen opens only from the positive button;
                                // cancelling the dialog does nothing.
                                Intent intent = new Intent(UserAcountActivity.this, CheckPhoneNumberActivity.class);
                                startActivity(intent);
                            })
                            .show();
                }
            }
        } else if (id == R.id.ll_wechat) {
            // 绑定/解绑微信账号
            if(AppConfig.getInstance().isTeenMode()) {
                ToastUtils.showToastAsync("请退出未成年人模式后重试");
            } else {
                if (userProfileData != null && userProfileData.wechat != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("ct", "account_page_click");
                    param.put("ctvl", "微信账号");
                    // Authorization is attempted only when no account is bound; a bound account
                    // goes to the unbind confirmation instead.
                    if (TextUtils.isEmpty(userProfileData.wechat.show_value)) {
                        // 跳转到微信授权
                        if (WeChatApi.isInstalled(UserAcountActivity.this)) {
                            //是否安装了微信
                            final SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            // The authorization result comes back through WeChatEventBus to
                            // wxBindObserver, which is registered only between onResume and onPause.
                            req.state = "zpqy_wechat_login";
                            // If WeChat is not installed nothing is sent, and the click below is
                            // still logged, just without an "extra" value.
                            WeChatApi.getApi().sendReq(req);
                            param.put("extra", "未绑定");
                        }
                    } else {
                        param.put("extra", userProfileData.wechat.show_value);
                        // 解绑
                        CustomAlertDialog dialog = new CustomAlertDialog(UserAcountActivity.this).build();
                        dialog.reset().setTitle("确认解绑微信账号？")
                                .setMessage("将无法使用该微信账号登录此账号，请谨慎操作！")
                                .setMessageGravity(Gravity.CENTER)
                                .setNegativeButton("暂不解绑", R.color.gray, v -> {
                                })
                                .setPositiveButton("确认解绑", R.color.phone_code_resend, v -> _unbindWeChat())
                                .show();
                    }
                    // The click is logged once the branch has been chosen, before the user answers
                    // the unbind dialog.
                    Analytics.getInstance().sendClickWithParams("gerenye", param);
                }
            }
        }
    }

    private void _unbindWeChat() {
        AMServer.unBindWeChat(new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                HashMap<String, String> param = new HashMap<>();
                param.put("ct", "unbind_confirm_click");
                // The bound value is read for analytics before the line below clears it, so these
                // steps must stay in this order.
                param.put("pds", userProfileData.wechat.show_value);
                Analytics.getInstance().sendClickWithParams("gerenye", param);
                ToastUtils.showToastAsync("已成功解绑微信账号");
                tvWechat.setText("去绑定");
                // Clearing the cached value locally makes the next WeChat click take the authorize
                // branch without waiting for a refetch.
                userProfileData.wechat.show_value = "";
            }

            @Override
            public void failed(int errCode, String msg) {
                ToastUtils.showToastAsync(msg);
            }
        });
    }

    private void wxBindObserver(WeChatApi.WeChatAuthResp authResp) {
        // Only the authorization code is forwarded; bindWechat exchanges it with the server.
        bindWechat(authResp.code, UserAcountActivity.this);
    }

    public void bindWechat(String code, Activity activity) {
        // The loading dialog is dismissed in both the success and the failure callback.
        LoadingDialogManager.getInstance().showLoading(activity.getFragmentManager(), "绑定中...");
        JSONObject jsonObject = new JSONObject();
        try {
            // If put throws, the request is still sent, but without login_code.
            jsonObject.put("login_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AMServer.bindWeChat(jsonObject, new AMRetrofitCallback<LoginData>() {
            @Override
            public void success(LoginData data) {
                LoadingDialogManager.getInstance().dismissLoading();
                ToastUtils.showToastAsync("绑定成功");
                HashMap<String, String> param = new HashMap<>();
                param.put("ct", "account_page_bind_click");
                param.put("pds", "微信");
                Analytics.getInstance().sendClickWithParams("gerenye", param);
                // Refetching the profile brings the newly bound WeChat name into the label and the
                // cache, and it also refreshes the phone.
                initData();
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                ToastUtils.showToastAsync(errorMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The try block keeps a failing unregister from interrupting onPause.
            WeChatApi.WeChatEventBus.unregister(this::wxBindObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume and pairs with the unregister in onPause.
        WeChatApi.WeChatEventBus.register(this, this::wxBindObserver);
    }
}
