/*
 * Drives the SMS verification-code step of the login flow. A CHECK_PAGE_ENTER event supplies the
 * phone number. The fragment then shows that number in grouped form and starts a 60-second resend
 * countdown. It also posts LoginEvent messages to the default EventBus when a code is entered,
 * when a resend is requested and when the user goes back. The countdown state is copied into
 * AppConfig's codeTimerRunning and codeTimerPhoneNum, so code outside the fragment can see it; the
 * countdown's onFinish and onDestroyView clear those fields. Events reach the fragment only
 * between onResume and onPause.
 */
package com.torrator.qingyan.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.feature.login.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util3.ToastUtils;
import app.util3.AppConfig;
import app.util3.WindowUtils;
import app.util3.Analytics;

import app.logging.Logger;

public class LoginCheckFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private ImageView mIvBack;
    private TextView mTips;
    private EditText mCodeEdit;
    private TextView mCodeResend;

    /**
     * Set from CHECK_PAGE_ENTER and sent with every code check and resend request.
     */
    private String mPhoneNum;
    private View mRootView;
    /**
     * True only while this fragment's own countdown is running; it decides whether a repeat
     * page-enter restarts the timer and whether an error re-enables resend.
     */
    private boolean mTimering = false;
    private CodeInputView2 mCodeInputView;

    public LoginCheckFragment() {
        // Required empty public constructor
    }

    /**
     * Inserts spaces to group the digits 3-4-4, so "13800138000" becomes "138 0013 8000". The
     * second offset already counts the first space. A string shorter than seven characters makes
     * insert throw.
     */
    public String formatPhoneNumber(String phoneNumber) {
        StringBuffer sb = new StringBuffer(phoneNumber);
        sb.insert(3, " ");
        sb.insert(8, " ");
        return sb.toString();
    }

    /**
     * Uses getActivity(), so it must only be called while the fragment is attached.
     */
    public final void hideKeyboard() {

        WindowUtils.hideKeyboard(mRootView.getContext(), getActivity());

        if (getActivity().getCurrentFocus() != null) {
            getActivity().getCurrentFocus().clearFocus();
        }
    }

    public void clearCodeInput() {
        mCodeInputView.clear();
    }

    CountDownTimer mCountTimer = null;

    /**
     * Disables the resend label, replaces any earlier timer, publishes the state to AppConfig and
     * counts 60 seconds in one-second ticks.
     */
    public void startCountdown() {

        mCodeResend.setClickable(false);

        // Cancelling first keeps a single timer writing to the label.
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }

        mTimering = true;

        AppConfig.getInstance().codeTimerRunning = true;
        AppConfig.getInstance().codeTimerPhoneNum = mPhoneNum;

        mCodeResend.setText("60s后重新发送");
        mCodeResend.setTextColor(ContextCompat.getColor(mRootView.getContext(), R.color.phone_code_tip));
        mCountTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String suffix = "s后重新发送";
                // Rounds up to whole seconds, so 58001 ms left gives (58001+999)/1000 = 59.
                long seconds = (millisUntilFinished + 999) / 1000;
                mCodeResend.setText(seconds + suffix);
            }

            @Override
            public void onFinish() {
                // Clears both the local and the shared flags and makes the label clickable again
                // in the resend colour.
                mTimering = false;
                AppConfig.getInstance().codeTimerRunning = false;
                AppConfig.getInstance().codeTimerPhoneNum = null;

                mCodeResend.setText("重新发送验证码");
                mCodeResend.setClickable(true);
                mCodeResend.setTextColor(ContextCompat.getColor(mRootView.getContext(), R.color.phone_code_resend));
            }
        };

        mCountTimer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_login_check, container, false);

        mIvBack = mRootView.findViewById(R.id.iv_login_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    hideKeyboard();
                    EventBus.getDefault().post(new LoginEvent(LoginEvent.BACKTO_LOGIN_PAGE));
            }
        });

        mTips = mRootView.findViewById(R.id.tv_login_code_tip);

        mCodeEdit = mRootView.findViewById(R.id.et_login_code);
        mCodeResend = mRootView.findViewById(R.id.tv_login_code_resend);

        // 自定义、改造过的代码输入框
        mCodeInputView = mRootView.findViewById(R.id.ev_code_input_view);

        // Called when the input is full; empty codes are dropped, and otherwise the number and
        // code go out as CHECK_PHONE_CODE.
        mCodeInputView.setOnCompleteListener(new CodeInputView2.CodeInputListener() {
            @Override
            public void onComplete(String code) {
                if (TextUtils.isEmpty(code)) {
                    return;
                }

                EventBus.getDefault().post(new LoginEvent(LoginEvent.CHECK_PHONE_CODE, mPhoneNum, code));
            }

        });

        // Requests a new code, logs the click, then restarts the countdown and shows the toast at
        // once, without waiting for any reply.
        mCodeResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventBus.getDefault().post(new LoginEvent(LoginEvent.GET_PHONE_CODE, mPhoneNum));
                // 上报数据分析
                Map<String, String> pds = new HashMap<>();
                pds.put("ct", "re_get_code");
                pds.put("pds", "短信验证码");
                Analytics.getInstance().sendClickWithParams("denglu", pds);

                startCountdown();

                ToastUtils.showToastOnMain(mRootView.getContext(), "已重新发送");

            }
        });

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        mCodeInputView.setFocus(true);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        // The cancelled countdown's onFinish never runs, so its shared flags are cleared here,
        // unless a newer countdown for another number has taken them over.
        if (mTimering && TextUtils.equals(mPhoneNum, AppConfig.getInstance().codeTimerPhoneNum)) {
            AppConfig.getInstance().codeTimerRunning = false;
            AppConfig.getInstance().codeTimerPhoneNum = null;
        }
        mTimering = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {

        // Paired with onResume, so no events are delivered while the fragment is paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registering here also delivers any matching sticky event that was posted before the
        // fragment resumed.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    /**
     * Runs on the main thread because it touches views; sticky = true lets a page-enter event
     * posted earlier still arrive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginEvent(LoginEvent ce) {

        String msg = ce.getMessage();

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (msg.equals(LoginEvent.CHECK_PAGE_ENTER)) {

            Logger.info("get phone code event");

            // Removing the sticky event stops a later onResume from handling it again and
            // restarting the countdown.
            EventBus.getDefault().removeStickyEvent(ce);
            String phone_number = ce.getPhoneNum();

            mCodeInputView.setFocus(true);

            // For the same number with a countdown still running, the current timer and tip are
            // kept. Because onDestroyView resets mTimering, a recreated view always restarts.
            if (!TextUtils.isEmpty(mPhoneNum) && mPhoneNum.equals(phone_number) && mTimering) {
                return;
            }
            mPhoneNum = phone_number;
            mTips.setText("短信验证码已发至 " + formatPhoneNumber(phone_number));

            startCountdown();

        } else if (msg.equals(LoginEvent.CHECK_PHONE_CODE_ERROR)) {


            Map<String, String> pds = new HashMap<>();
            pds.put("ct", "error_code");
            pds.put("pds", "短信验证码");
            Analytics.getInstance().sendPageViewWithParams("denglu", pds);


            // Shows the error, hides the keyboard and empties the boxes so the user can type
            // again.
            mCodeInputView.showError();

            hideKeyboard();
            mCodeInputView.clear();

            // If the countdown already ended, resend is re-enabled here; otherwise the running
            // timer keeps control of the label.
            if (!mTimering) {
                mCodeResend.setText("重新发送验证码");
                mCodeResend.setClickable(true);

                mCodeResend.setTextColor(ContextCompat.getColor(mRootView.getContext(), R.color.phone_code_resend));
            }

        }
    }

}
