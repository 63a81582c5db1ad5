/*
 * Drives the verification-code step of account cancellation: the user enters a six-character SMS
 * code, can ask for a new one after a 60-second countdown, and submits it to the logoff endpoint.
 * The code input listener stores the entered code in codeNum and toggles the submit button, and
 * signOut later reads codeNum on a background thread to build the request. The "issuccess" extra
 * from the previous screen decides whether the countdown starts at once or the resend link is
 * offered straight away. A "success" message in the response opens SignOutSuccessActivity, and
 * anything else ends in a toast.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.BackgroundExecutor;
import app.util3.HttpUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

public class SignOutCodeCheckActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Full logoff address, built once when the class loads from the base URL held by AppConfig.
     */
    public static final String URL_SIGN_OUT =
            AppConfig.getInstance().baseUrl + "user-api/user/logoff";
    private CodeInputView2 mCodeInputView;
    private TextView mCodeResend;
    /**
     * Only one timer is kept at a time: startCountTimer cancels the old one before replacing it,
     * and onDestroy cancels it.
     */
    private CountDownTimer mCountTimer;
    private TextView mCodeTip, mSumit;
    private boolean mTimering;

    /**
     * Last code reported by onComplete. It stays set after the user edits the input, and it is
     * what signOut sends.
     */
    private String codeNum;
    private ImageView ivback;

    /**
     * Only in dark mode does this replace the button background with a rounded light pill and dark
     * text; in light mode the layout's styling is left as is. The radius is 68dp in pixels, e.g.
     * 204px at density 3.
     */
    private void applyDarkMainButton(TextView button) {
        if (!ThemeUtils.isDarkMode(this)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 68f * density;

        GradientDrawable enabled = new GradientDrawable();
        enabled.setCornerRadius(radius);
        enabled.setColor(0xFFE7E8E9);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadius(radius);
        // Same colour at alpha 0x66, about 40% opacity, for the disabled look.
        disabled.setColor(0x66E7E8E9);

        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first entry that matches. The disabled state must therefore
        // be added before the empty state set, which matches every state; in the other order the
        // button would never look disabled.
        bg.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        bg.addState(new int[]{}, enabled);
        button.setBackground(bg);
        button.setTextColor(0xFF222222);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signoutcode_check);
        WindowUtils.setStatusBarColor(this, R.color.background);
        mCodeResend = findViewById(R.id.tv_login_code_resend);
        mCodeInputView = findViewById(R.id.ev_code_input_view);
        mCodeTip = findViewById(R.id.tv_login_code_tip);
        mCodeTip.setText("短信验证码已发至" + AppConfig.getInstance().getPhone());

        ivback = findViewById(R.id.iv_login_back);

        ivback.setOnClickListener(view -> finish());

        mCodeInputView.setOnCompleteListener(new CodeInputView2.CodeInputListener() {
            @Override
            public void onComplete(String code) {
                codeNum = code;
                // An empty code leaves the submit button in whatever state it already had.
                if (TextUtils.isEmpty(codeNum)) return;

                if (!TextUtils.isEmpty(codeNum) && code.length() == 6) {
                    mSumit.setEnabled(true);
                } else {
                    mSumit.setEnabled(false);
                }
            }

            @Override
            public void onUnComplete(String code) {
                // codeNum still holds the last completed code here, so once any code has been
                // completed the button depends only on whether the current input has six
                // characters.
                if (!TextUtils.isEmpty(codeNum) && code.length() == 6) {
                    mSumit.setEnabled(true);
                } else {
                    mSumit.setEnabled(false);
                }
            }
        });
        mCodeResend.setOnClickListener(view -> {
            // Requests a fresh code. Only on success does the countdown restart, so after a failed
            // request the resend link stays clickable and the server message is shown.
            AMServer.lgooffGetCode("", new AMRetrofitCallback<Object>() {
                @Override
                public void failed(int code, String msg) {
                    ToastUtils.showToastAsync(msg);
                }

                @Override
                public void success(Object object) {
                    Analytics.getInstance().sendClick("cancle","cancel_resend_cl");

                    startCountTimer();
                    ToastUtils.showToastOnMain(SignOutCodeCheckActivity.this, "已重新发送");

                }
            });

        });

        mSumit = findViewById(R.id.tv_signout_submit);
        applyDarkMainButton(mSumit);
        // True when the previous screen's code request succeeded, so the countdown begins. A
        // missing extra defaults to false and shows the clickable resend state at once.
        if(getIntent().getBooleanExtra("issuccess",false)){
            startCountTimer();
        }else {
            mCodeResend.setText("重新发送验证码");
            mCodeResend.setClickable(true);
            mCodeResend.setTextColor(ContextCompat.getColor(SignOutCodeCheckActivity.this, R.color.phone_code_resend));

        }
        mSumit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


               signOut();



            }
        });


    }

    public void signOut(){


        // HttpUtils.post hands back the response body from within the call, so the request runs
        // off the main thread and UI work is posted back with runOnUiThread.
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //访问
                String Authorization = "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
                Map<String, String> header = new HashMap<>();

                // The bearer token goes both in this header and in the JSON body below.
                header.put("authorization", Authorization);

                JSONObject jsonObject=new JSONObject();
                try {

                    jsonObject.put("authorization", Authorization);
                    // When no code has been completed, the captcha field is left out of the body
                    // entirely rather than sent empty.
                    if(!TextUtils.isEmpty(codeNum)){

                        jsonObject.put("captcha", codeNum);

                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String response = HttpUtils.post(URL_SIGN_OUT, header,jsonObject);
                // An empty response, a missing "message" or unparsable JSON shows a toast to the
                // user.
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject2 = null;
                    try {
                        jsonObject2 = new JSONObject(response);
                        // getString throws when "message" is absent, which lands in the catch
                        // below.
                        String message = jsonObject2.getString("message");

                        // Only the exact string "success" counts. Any other message, such as an
                        // error text from the server, is shown as-is in a toast.
                        if (!TextUtils.isEmpty(message) && message.equals("success")) {
                            runOnUiThread(() -> {
                                // This screen is not finished here, so it stays in the back stack
                                // beneath the success screen.
                                Intent intent = new Intent(SignOutCodeCheckActivity.this, SignOutSuccessActivity.class);

                                startActivity(intent);

                            });

                        } else {

                            runOnUiThread(() -> {
                                ToastUtils.showToastOnMain(SignOutCodeCheckActivity.this, message);
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToastAsync("注销失败，请稍后重试");
                    }

                } else {
                    ToastUtils.showToastAsync("网络异常，请稍后重试");
                }
            }
        });


    }


    /**
     * Puts the resend link into its disabled countdown state and runs a 60-second timer that ticks
     * every second. Calling it again restarts the count from 60, because any running timer is
     * cancelled first.
     */
    public void startCountTimer() {
        mCodeResend.setClickable(false);
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        mTimering = true;
        mCodeResend.setText("60s后重新发送");
        mCodeResend.setTextColor(ContextCompat.getColor(SignOutCodeCheckActivity.this, R.color.phone_code_tip));
        mCodeResend.setClickable(false);
        mCountTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // Rounds the remaining milliseconds up to whole seconds, e.g. (58001+999)/1000 =
                // 59, so the label never shows 0s before onFinish.
                mCodeResend.setText((l + 999) / 1000 + "s后重新发送");
            }

            @Override
            public void onFinish() {
                mTimering = false;
                // Ending the countdown also resets the captcha state shared through AppConfig.
                AppConfig.getInstance().captchaSent = false;
                AppConfig.getInstance().captchaId = null;
                mCodeResend.setText("重新发送验证码");
                mCodeResend.setClickable(true);
                mCodeResend.setTextColor(ContextCompat.getColor(SignOutCodeCheckActivity.this, R.color.phone_code_resend));
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops ticks from updating the label after the activity is gone.
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Required by the implemented interface. Every click on this screen is handled by listeners
     * set in onCreate, so this stays empty.
     */
    @Override
    public void onClick(View view) {


    }
}
