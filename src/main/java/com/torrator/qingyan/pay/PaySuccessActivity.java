/*
 * Full-screen screen shown after a successful VIP purchase. onCreate marks the payment in
 * AppConfig, sets the user type to 2, shows a loading dialog and refreshes user info from the
 * server. The loading dialog is dismissed on both success and failure. initView reads the intent
 * extras, sends analytics for "pop" and "banner" sources, and posts a sticky OpenVideoEvent. The
 * back key is swallowed, so the "go home" button is the only way out.
 */
package com.torrator.qingyan.pay;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import loginutils.LoginUtils;
import app.dialog.LoadingDialogManager;
import org.greenrobot.eventbus.EventBus;
import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.OpenVideoEvent;
import app.util3.ThemeUtils;
import app.util3.WindowUtils;

import java.util.HashMap;
import java.util.Map;

public class PaySuccessActivity extends BaseActivity {

    public TextView gotoHomeView;
    public TextView tipView;

    public TextView payTextView;
    public final void initView() {
        gotoHomeView = findViewById(R.id.tv_goto_home);
        tipView = findViewById(R.id.tv_show_tip);
        payTextView = findViewById(R.id.tv_pay_text);
        // The tip is shown unless the caller passes show_tip=false.
        boolean showTip = getIntent().getBooleanExtra("show_tip", true);
        String source = getIntent().getStringExtra("key_pay_source");
        source = TextUtils.isEmpty(source) ? "" : source;
        if (TextUtils.equals("pop", source) || TextUtils.equals("banner", source)) {
            String key = "vip_4plus_final_pay";
            Map<String, String> params = new HashMap<>();
            params.put("ct", key);
            // "pop" is reported as extra "2" and "banner" as "4". Other sources send no event.
            params.put("extra", TextUtils.equals("pop", source) ? "2" : "4");
            Analytics.getInstance().sendPerfWithParams("pay", params);
        }
        // Posted sticky, so a subscriber that registers after this screen opens still receives it;
        // a missing source is sent as "".
        EventBus.getDefault().postSticky(new OpenVideoEvent("open_vip_sucess", source));
        tipView.setVisibility(showTip ? View.VISIBLE : View.GONE);
        if(getIntent().hasExtra("show_pay_title")) {
            payTextView.setText(getIntent().getStringExtra("show_pay_title"));
        }
        gotoHomeView.setOnClickListener((view)->{
            Analytics.getInstance().sendClick("pay","pay_success_pop");
            finish();});
        if (ThemeUtils.isDarkMode()) {
            gotoHomeView.setBackgroundResource(R.drawable.shape_gotohome_btn_dark);
            gotoHomeView.setTextColor(Color.parseColor("#1A2029"));
        } else {
            gotoHomeView.setBackgroundResource(R.drawable.shape_gotohome_btn);
            gotoHomeView.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Left empty so the back key cannot close the screen; only gotoHomeView finishes it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paysuccess);
        Window window = getWindow();
        //状态栏底色透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // 布局延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        WindowUtils.setStatusBarColor(this, R.color.background);
        Analytics.getInstance().sendPageView("pay","pay_success_pop");
        // Dismissed in both callbacks below, so it closes whichever way the request ends.
        LoadingDialogManager.getInstance().show(getFragmentManager());
        AppConfig.getInstance().paySucceeded = true;
        // Must run before the next lines, which use tipView and rely on the state initView sets
        // up.
        initView();
        AppConfig.getInstance().setUserType(2);
        // Replaces any layout text for the tip, even when show_tip hid it.
        tipView.setText("购买成功，去体验一下吧");
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo data) {
                LoadingDialogManager.getInstance().dismiss();
                if (data != null) {
                    // A null payload is skipped, so the stored user info stays as it was.
                    LoginUtils.saveUserInfo(data);
                }
            }
            @Override
            public void failed(int code, String msg) {
                LoadingDialogManager.getInstance().dismiss();
            }
        });
    }
}
