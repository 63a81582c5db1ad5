/*
 * Shows a phone-number login screen and sends the user down one of several sign-in paths: an SMS
 * code (posted as a LoginEvent on the default EventBus), one-key login through OneKeyLoginRouter,
 * WeChat authorization, or national-network login through DirectLoginUtil. onCreateView reads the
 * two boolean arguments set by newInstance, resets the shared AppConfig country to +86, finds the
 * views and wires every listener. Most paths are gated by the privacy checkbox: if it is
 * unchecked, a consent dialog appears, and agreeing checks the box and then continues the same
 * path. AppConfig is state shared with the rest of the app: countryCode drives phone validation
 * and whether direct login is shown, loginType records the chosen method, and the privacy flag is
 * saved on each checkbox change. Country selection and a beta-apply result come back through
 * activity-result launchers.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import auth.LoginManager;

import androidx.activity.OnBackPressedCallback;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrator.qingyan.feature.login.R;

import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.HttpUtils;
import app.util3.SafeClickableSpan;
import app.util3.ToastUtils;
import app.util3.WebUrls;
import app.util3.WindowUtils;

import androidx.activity.result.ActivityResultLauncher;

import app.dialog.CustomAlertDialog;

import app.util.ScreenUtils;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

import app.logging.Logger;

import org.greenrobot.eventbus.EventBus;

import wechat.WeChatApi;

public class LoginFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "LoginFragment ";
    /**
     * Set while a one-key login is in flight; startOneKeyLogin returns early while it is true, and
     * both of its callbacks set it back to false.
     */
    private boolean isFastClick;
    private boolean isShowBack;
    /**
     * Read from the "param1" argument and checked again whenever a new country is picked, so
     * direct login stays hidden when the caller disabled it.
     */
    private boolean isShowDirectLogin;
    private ActivityResultLauncher mApplyActivityResultLauncher;
    private LinearLayout mDirectLogin;
    /**
     * Launches the country picker; its result is handled by onCountryCodeResult.
     */
    private ActivityResultLauncher mGetCode;
    private ImageView mLoadingView;
    private TextView mLoginBtn;
    private TextView mLoginPhoneTip;
    private String mParam1;
    private String mParam2;
    /**
     * Captured from the edit field when the login button is accepted, so the consent dialog
     * callback posts the number as it was at that click.
     */
    private String mPhoneNum;
    private EditText mPhoneNumEdit;
    private LinearLayout mPhoneNumEditLayout;
    private CheckBox mPrivacyCheckbox;
    private ImageView mRightview;
    private View mRootView;
    private LinearLayout mSelectCountryCodeLl;
    private TextView mSelectCountryCodeTv;
    private TextView mTvPrivacy;

    // Only mainland numbers (+86) are validated; other country codes are accepted as is.
    public static boolean isValidPhone(String phone) {
        // The country code comes from shared AppConfig state, so the same string can pass or fail
        // depending on the current selection.
        if ("+86".equals(AppConfig.getInstance().countryCode)) {
            // matches() must cover the whole string: a leading 1 plus exactly ten more digits,
            // eleven characters in all. For example, "1" followed by ten digits passes, while ten
            // digits or a leading 2 fails.
            return phone.matches("^(1)\\d{10}$");
        }
        // Any string passes here, including an empty one, so the button looks active; the login
        // click handler rejects empty input separately.
        return true;
    }

    public LoginFragment() {
        this.isFastClick = false;
    }

    /**
     * param1 controls whether the one-key (direct) login entry is shown and param2 whether the
     * back button is shown; both are stored under the literal keys that onCreateView reads.
     */
    public static LoginFragment newInstance(boolean param1, boolean param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("param1", param1);
        args.putBoolean("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because launchers must be registered before the fragment reaches
        // STARTED; results are routed to handleApplyResult.
        this.mApplyActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleApplyResult((ActivityResult) result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments bundle both flags keep the Java default false, which differs from the
        // getBoolean defaults (direct login true) that apply when a bundle exists but lacks the
        // key.
        if (getArguments() != null) {
            this.isShowDirectLogin = getArguments().getBoolean("param1", true);
            this.isShowBack = getArguments().getBoolean("param2", false);
        }
        this.mRootView = inflater.inflate(R.layout.fragment_login, container, false);
        if (ScreenUtils.isLandscape(getActivity())) {
            LinearLayout loginLayout = (LinearLayout) this.mRootView.findViewById(R.id.ll_login);
            ScreenUtils.adjustViewWidth(getActivity(), loginLayout,
                    ScreenUtils.calculateWidth(this.mRootView.getContext(), ScreenUtils.DEFAULT_INPUT_WIDTH), true);
            Logger.info("LoginFragment Landscape input width: " + loginLayout.getWidth());
        }
        // Overwrites the shared selection each time the view is created, so validation starts from
        // mainland rules whatever country was picked before.
        AppConfig.getInstance().countryCode = "+86";
        AppConfig.getInstance().countryName = "中国";
        // Tied to the view lifecycle, so the callback is removed when the view is destroyed. It
        // cancels any pending login status context and clears LoginManager before leaving.
        getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (LoginManager.getInstance().getLoginStatusContext() != null) {
                    Logger.debug("-----> back - mLoginStatusContext");
                    LoginManager.getInstance().getLoginStatusContext().cancel();
                }
                LoginManager.getInstance().clear();
                // Disable this callback so the activity handles the back press itself
                setEnabled(false);
                // Re-dispatching only after the callback is disabled keeps this handler from
                // catching the same back press again in a loop.
                Activity activity = LoginFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        this.mPhoneNumEdit = (EditText) this.mRootView.findViewById(R.id.et_login_phone);
        this.mPhoneNumEditLayout = (LinearLayout) this.mRootView.findViewById(R.id.ll_login_phone);
        this.mLoginBtn = (TextView) this.mRootView.findViewById(R.id.tv_login_btn);
        this.mLoginPhoneTip = (TextView) this.mRootView.findViewById(R.id.tv_login_phone_tip);
        this.mPrivacyCheckbox = (CheckBox) this.mRootView.findViewById(R.id.cb_privacy_checkbox);
        this.mTvPrivacy = (TextView) this.mRootView.findViewById(R.id.tv_privacy);
        this.mSelectCountryCodeLl = (LinearLayout) this.mRootView.findViewById(R.id.ll_select_country_code);
        this.mSelectCountryCodeTv = (TextView) this.mRootView.findViewById(R.id.tv_select_country_code);
        // Must run after mTvPrivacy is looked up, because initPrivacyText writes the span into it.
        initPrivacyText();
        LinearLayout backView = (LinearLayout) this.mRootView.findViewById(R.id.iv_login_back);
        ((LinearLayout) this.mRootView.findViewById(R.id.ll_login_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the help click, then opens a web view activity showing the feedback page.
                HashMap map = new HashMap();
                map.put("ct", "login_help_click");
                map.put("pds", "短信验证码");
                Analytics.getInstance().sendClickWithParams("denglu", map);
                Intent intent = new Intent();
                // The target activity is named by a string, so a rename there only shows up as a
                // failure at runtime.
                intent.setClassName(LoginFragment.this.getActivity(), "com.torrator.qingyan.setting.CWebviewActivity");
                intent.putExtra("url", WebUrls.feedbackUrl());
                intent.putExtra("title", "帮助与反馈");
                LoginFragment.this.getActivity().startActivity(intent);
            }
        });
        this.mDirectLogin = (LinearLayout) this.mRootView.findViewById(R.id.ll_go_directlogin);
        if (this.isShowBack) {
            backView.setVisibility(View.VISIBLE);
        } else {
            backView.setVisibility(View.GONE);
        }
        if (this.isShowDirectLogin) {
            this.mDirectLogin.setVisibility(View.VISIBLE);
        } else {
            this.mDirectLogin.setVisibility(View.GONE);
        }
        backView.setOnClickListener(this::onBackClick);
        // These three views share one listener instance and so one debounce timer: an accepted
        // click on any of them blocks all three for a second.
        this.mLoginBtn.setOnClickListener(this.LFOnClickListener);
        this.mSelectCountryCodeLl.setOnClickListener(this.LFOnClickListener);
        this.mRootView.findViewById(R.id.ll_privacy_checkbox).setOnClickListener(this.LFOnClickListener);
        // The starting background reflects whatever text the field holds now; an empty field under
        // +86 gets the inactive drawable.
        this.mLoginBtn.setBackgroundResource(isValidPhone(this.mPhoneNumEdit.getText().toString())
                ? R.drawable.btn_blue_bg : R.drawable.btn_blue5_bg);
        this.mPhoneNumEdit.addTextChangedListener(new PhoneTextWatcher());
        this.mPhoneNumEdit.setOnFocusChangeListener(new PhoneFocusChangeListener());
        this.mPrivacyCheckbox.setOnCheckedChangeListener(new PrivacyCheckedChangeListener());
        this.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragment.this.hideKeyboard();
            }
        });
        this.mRightview = (ImageView) this.mRootView.findViewById(R.id.iv_right);
        this.mLoadingView = (ImageView) this.mRootView.findViewById(R.id.iv_loading);
        this.mDirectLogin.setOnClickListener(this::onDirectLoginClick);
        // The picked country comes back through onCountryCodeResult.
        this.mGetCode = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCountryCodeResult((ActivityResult) result));
        ImageView nationAuthView = (ImageView) this.mRootView.findViewById(R.id.iv_login_nationauth);
        ((ImageView) this.mRootView.findViewById(R.id.iv_login_wechat)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LoginFragment.this.mPrivacyCheckbox.isChecked()) {
                    new CustomAlertDialog(LoginFragment.this.getActivity()).build().reset().setTitle("请阅读并同意以下条款").setRegisterAgreementMessage(LoginFragment.this.getActivity()).setPositiveButton("同意并继续", R.color.phone_code_resend, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LoginFragment.this.mPrivacyCheckbox.setChecked(true);
                            LoginFragment.loginWithWechat(LoginFragment.this.getActivity());
                        }
                    }).show();
                } else {
                    LoginFragment.loginWithWechat(LoginFragment.this.getActivity());
                }
            }
        });
        nationAuthView.setOnClickListener(this::onNationalLoginClick);
        return this.mRootView;
    }

    /**
     * Only onTextChanged does any work. Each edit clears the tip and restores the focused border,
     * then recomputes the button background from isValidPhone.
     */
    class PhoneTextWatcher implements TextWatcher {
        PhoneTextWatcher() {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any message in the tip is cleared by typing, and the background is reset only when
            // there was a message to clear.
            if (!TextUtils.isEmpty(LoginFragment.this.mLoginPhoneTip.getText().toString())) {
                LoginFragment.this.mLoginPhoneTip.setText("");
                // The focused border is used because typing implies the field has focus, and it
                // replaces the error border set on a rejected click.
                LoginFragment.this.mPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_phone_focus_bg);
            }
            LoginFragment.this.mLoginBtn.setBackgroundResource(LoginFragment.isValidPhone(LoginFragment.this.mPhoneNumEdit.getText().toString()) ? R.drawable.btn_blue_bg : R.drawable.btn_blue5_bg);
        }
    }

    /**
     * On check, the tip is cleared only when it shows the privacy reminder, so a phone error stays
     * visible. Every change, checked or unchecked, is saved through AppConfig.setPrivacyAgreed.
     */
    class PrivacyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        PrivacyCheckedChangeListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                String text = LoginFragment.this.mLoginPhoneTip.getText().toString();
                if (!TextUtils.isEmpty(text) && text.equals(LoginFragment.this.getResources().getString(R.string.privacy_checked_tips))) {
                    LoginFragment.this.mLoginPhoneTip.setText("");
                }
            }
            AppConfig.getInstance().setPrivacyAgreed(LoginFragment.this.getContext(), isChecked);
        }
    }

    class PhoneFocusChangeListener implements View.OnFocusChangeListener {
        PhoneFocusChangeListener() {
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // A focus change also replaces an error border that is still showing.
            LoginFragment.this.mPhoneNumEditLayout.setBackgroundResource(hasFocus ? R.drawable.btn_phone_focus_bg : R.drawable.btn_phone_normal_bg);
        }
    }

    /**
     * Does the same LoginManager cleanup as the back-press callback, but finishes the activity
     * directly instead of re-dispatching the back press.
     */
    private void onBackClick(View view) {
        if (LoginManager.getInstance().getLoginStatusContext() != null) {
            Logger.debug("-----> back - mLoginStatusContext");
            LoginManager.getInstance().getLoginStatusContext().cancel();
        }
        LoginManager.getInstance().clear();
        getActivity().finish();
    }

    private void onDirectLoginClick(View view) {
        // The network check comes first, so with no connection the toast appears and no consent
        // dialog is shown.
        if (!HttpUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), "网络不可用");
            return;
        }
        // Consent is required only when fly verification is enabled; otherwise one-key login
        // starts without looking at the checkbox.
        if (OneKeyLoginRouter.isFlyVerifyEnabled()) {
            if (!this.mPrivacyCheckbox.isChecked()) {
                new CustomAlertDialog(getActivity()).build().reset().setTitle("请阅读并同意以下条款").setRegisterAgreementMessage(getActivity()).setPositiveButton("同意并继续", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginFragment.this.mPrivacyCheckbox.setChecked(true);
                        LoginFragment.this.startOneKeyLogin();
                    }
                }).show();
                return;
            }
            startOneKeyLogin();
        } else {
            startOneKeyLogin();
        }
    }

    private void onCountryCodeResult(ActivityResult result) {
        // Set before the result check, so the input mode is restored whether or not a country was
        // picked.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Any other result, or a result with no data, leaves the country code unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            String code = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            // The extra is expected without a plus sign; for example, "86" becomes the label
            // "+86", the exact form that isValidPhone and the login handler compare against.
            this.mSelectCountryCodeTv.setText("+" + code);
            // Read back from the label, so the stored code carries the leading plus.
            AppConfig.getInstance().countryCode = this.mSelectCountryCodeTv.getText().toString();
            AppConfig.getInstance().countryName = name;
            // Direct login is shown only for mainland and only when the argument allowed it; for
            // example, picking "852" hides it.
            if ("86".equals(code) && this.isShowDirectLogin) {
                this.mDirectLogin.setVisibility(View.VISIBLE);
            } else {
                this.mDirectLogin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Analytics are logged on both branches, but on the dialog branch only after the user agrees.
     */
    private void onNationalLoginClick(View view) {
        if (!this.mPrivacyCheckbox.isChecked()) {
            new CustomAlertDialog(getActivity()).build().reset().setTitle("请阅读并同意以下条款").setRegisterAgreementMessage(getActivity()).setPositiveButton("同意并继续", R.color.phone_code_resend, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap map = new HashMap();
                    map.put("ct", "login_page_click");
                    map.put("ctvl", "国网");
                    Analytics.getInstance().sendClickWithParams("denglu", map);
                    LoginFragment.this.mPrivacyCheckbox.setChecked(true);
                    DirectLoginUtil.loginByNationalNetwork(LoginFragment.this.getActivity());
                }
            }).show();
        } else {
            HashMap map = new HashMap();
            map.put("ct", "login_page_click");
            map.put("ctvl", "国网");
            Analytics.getInstance().sendClickWithParams("denglu", map);
            DirectLoginUtil.loginByNationalNetwork(getActivity());
        }
    }

    private View.OnClickListener LFOnClickListener = new View.OnClickListener() {
        // Minimum gap in milliseconds between accepted clicks.
        private static final long MIN_CLICK_INTERVAL = 1000;
        private long lastClickTime = 0;

        @Override
        public void onClick(View view) {
            // For example, with lastClickTime 4500, a click at 5000 gives a gap of 500, is ignored
            // and leaves lastClickTime unchanged, so the window is measured from the last accepted
            // click.
            long currentTime = System.currentTimeMillis();
            // Ignore repeated clicks within the minimum interval
            if (currentTime - lastClickTime > MIN_CLICK_INTERVAL) {
                if (view.getId() == R.id.tv_login_btn) {
                    LoginFragment.this.mPhoneNum = LoginFragment.this.mPhoneNumEdit.getText().toString();
                    // The login type is recorded before validation, so it is set even when the
                    // number is rejected.
                    AppConfig.getInstance().loginType = "短信验证码";
                    // Under +86 the number is rejected when it is empty, not 11 characters long,
                    // or fails the pattern; under other codes only empty input is rejected. For
                    // example, "12345" under +86 fails the length test and shows the error tip.
                    if (TextUtils.isEmpty(LoginFragment.this.mPhoneNum) || ("+86".equals(AppConfig.getInstance().countryCode) && (LoginFragment.this.mPhoneNum.length() != 11 || !LoginFragment.isValidPhone(LoginFragment.this.mPhoneNum)))) {
                        LoginFragment.this.mLoginPhoneTip.setText("请输入正确手机号");
                        LoginFragment.this.mPhoneNumEditLayout.setBackgroundResource(R.drawable.btn_phone_error_bg);
                    } else if (!LoginFragment.this.mPrivacyCheckbox.isChecked()) {
                        // The keyboard is hidden before the dialog opens so it does not cover the
                        // dialog.
                        LoginFragment.this.hideKeyboard();
                        new CustomAlertDialog(LoginFragment.this.getActivity()).build().reset().setTitle("请阅读并同意以下条款").setRegisterAgreementMessage(LoginFragment.this.getActivity()).setPositiveButton("同意并继续", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HashMap map = new HashMap();
                                map.put("ct", "login_page_click");
                                map.put("ctvl", "验证码登录");
                                Analytics.getInstance().sendClickWithParams("denglu", map);
                                LoginFragment.this.mPrivacyCheckbox.setChecked(true);
                                EventBus.getDefault().post(new LoginEvent("get_phone_code", LoginFragment.this.mPhoneNum));
                            }
                        }).show();
                    } else {
                        HashMap map = new HashMap();
                        map.put("ct", "login_page_click");
                        map.put("ctvl", "验证码登录");
                        Analytics.getInstance().sendClickWithParams("denglu", map);
                        // If a code countdown is already running for this same number, the app
                        // goes to the check page without asking for a new code; a different number
                        // or no running timer requests a fresh code.
                        if (AppConfig.getInstance().codeTimerRunning && LoginFragment.this.mPhoneNum.equals(AppConfig.getInstance().codeTimerPhoneNum)) {
                            EventBus.getDefault().post(new LoginEvent("enterto_check_page", LoginFragment.this.mPhoneNum));
                        } else {
                            Analytics.getInstance().sendEvent("pf", "denglu", "verifyCode_request", "");
                            EventBus.getDefault().post(new LoginEvent("get_phone_code", LoginFragment.this.mPhoneNum));
                        }
                    }
                } else if (view.getId() == R.id.ll_privacy_checkbox) {
                    // Toggling through the row fires PrivacyCheckedChangeListener just as tapping
                    // the box does.
                    LoginFragment.this.mPrivacyCheckbox.setChecked(!LoginFragment.this.mPrivacyCheckbox.isChecked());
                } else if (view.getId() == R.id.ll_select_country_code) {
                    LoginFragment.this.mGetCode.launch(new Intent(LoginFragment.this.getActivity(), (Class<?>) AreaSelectActivity.class));
                }
                // Updated only for accepted clicks, including clicks that ended in a validation
                // error.
                this.lastClickTime = currentTime;
            }
        }
    };

    /**
     * Static so that callers outside a fragment instance can start WeChat login with just an
     * activity.
     */
    public static void loginWithWechat(FragmentActivity activity) {
        checkPrivacyAndSendWechatAuth(activity);
    }

    /**
     * Does not read the privacy checkbox, so callers must gate consent themselves. The click is
     * always logged; the auth request is sent only when WeChat is installed, and otherwise the
     * method returns with no feedback.
     */
    public static void checkPrivacyAndSendWechatAuth(FragmentActivity activity) {
        HashMap map = new HashMap();
        map.put("ct", "login_page_click");
        map.put("ctvl", "微信登录");
        Analytics.getInstance().sendClickWithParams("denglu", map);
        if (WeChatApi.isInstalled(activity)) {
            AppConfig.getInstance().loginType = "微信";
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for the user's profile, and the state value is echoed back in
            // the WeChat auth response.
            req.scope = "snsapi_userinfo";
            req.state = "zpqy_wechat_login";
            WeChatApi.getApi().sendReq(req);
        }
    }

    /**
     * The isFastClick guard stops a second request while one is pending. The method shows the
     * animated loading image in place of the arrow, and both callbacks swap them back and release
     * the guard.
     */
    public final void startOneKeyLogin() {
        if (this.isFastClick) {
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("ct", "login_page_click");
        hashMap.put("ctvl", "一键登录");
        // The provider tag is added only when fly verification is on, so analytics can tell the
        // providers apart.
        if (OneKeyLoginRouter.isFlyVerifyEnabled()) {
            hashMap.put("provider", "fly");
        }
        Analytics.getInstance().sendClickWithParams("denglu", hashMap);
        this.isFastClick = true;
        this.mLoadingView.setVisibility(View.VISIBLE);
        this.mRightview.setVisibility(View.GONE);
        // Glide loads the loading drawable so that an animated resource plays in the image view.
        Glide.with(this).asDrawable().load(Integer.valueOf(R.drawable.direct_login_loading)).into(this.mLoadingView);
        OneKeyLoginRouter.login(getActivity(), false, new OnCallBack() {
            @Override
            public void onFailed() {
                LoginFragment.this.mLoadingView.setVisibility(View.GONE);
                LoginFragment.this.mRightview.setVisibility(View.VISIBLE);
                LoginFragment.this.isFastClick = false;
                ToastUtils.showToastAsync("一键登录失败");
            }

            @Override
            public void onSuccess() {
                LoginFragment.this.mLoadingView.setVisibility(View.GONE);
                LoginFragment.this.mRightview.setVisibility(View.VISIBLE);
                LoginFragment.this.isFastClick = false;
            }
        });
    }

    /**
     * Goes on only when the result is RESULT_OK, data is present and the extra equals the success
     * marker; that marker is then passed on as the route source.
     */
    private void handleApplyResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            String source = data.getStringExtra("INTERNAL_BETA_SUCCESS_KEY");
            if (TextUtils.equals(source, "internal_beta_apply_success")) {
                navigateToHome(source);
            }
        }
    }

    public final void navigateToHome(String source) {
        Intent docIntent = new Intent();
        docIntent.setClassName(getActivity(), "com.torrator.qingyan.homepager.HomePagerActivity");
        // setFlags replaces any flags already on the intent rather than adding to them.
        docIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        docIntent.putExtra("native_scheme_route_from", source);
        startActivity(docIntent);
    }

    public final void hideKeyboard() {
        // Clearing focus afterwards makes the focus listener switch the phone field border back to
        // normal.
        WindowUtils.hideKeyboard(this.mRootView.getContext(), getActivity());
        if (this.mPhoneNumEdit.isFocused()) {
            this.mPhoneNumEdit.clearFocus();
        }
    }

    public final void initPrivacyText() {
        // The span offsets below are tied to this exact text, so editing any character before the
        // brackets shifts them onto the wrong characters.
        SpannableString span = new SpannableString("未注册手机号将自动注册。勾选即代表您阅读并同意《用户协议》与《隐私政策》");

        // 23..29 covers 《用户协议》, 30..36 covers 《隐私政策》
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, null)), 23, 29, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // End offsets are exclusive, so 36 stops just after the closing bracket at index 35.
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, null)), 30, 36, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // A tap logs analytics and opens the web view with the agreement URL and title. The
        // updateDrawState override removes the default underline, and the blue comes from the
        // color span.
        SafeClickableSpan userAgreementSpan = new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("denglu", "check_agr");
                Intent intent = new Intent();
                intent.setClassName(getActivity(), "com.torrator.qingyan.setting.CWebviewActivity");
                intent.putExtra("url", getResources().getString(com.torrator.qingyan.core.widget.R.string.agreement_url));
                intent.putExtra("title", getResources().getString(com.torrator.qingyan.core.widget.R.string.agreement_title));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        });

        // Works the same way as the agreement span, but opens the privacy policy page.
        SafeClickableSpan privacySpan = new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("denglu", "check_pri");
                Intent intent = new Intent();
                intent.setClassName(getActivity(), "com.torrator.qingyan.setting.CWebviewActivity");
                intent.putExtra("url", getResources().getString(com.torrator.qingyan.core.widget.R.string.privacy_url));
                intent.putExtra("title", getResources().getString(com.torrator.qingyan.core.widget.R.string.privacy_title));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        });

        // The clickable spans use the same ranges as the color spans, so the whole blue text is
        // tappable.
        span.setSpan(userAgreementSpan, 23, 29, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(privacySpan, 30, 36, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // A transparent highlight stops a colored background flashing behind a link when it is
        // tapped.
        mTvPrivacy.setHighlightColor(android.graphics.Color.TRANSPARENT);
        // Without LinkMovementMethod, ClickableSpan taps are not delivered and the links do
        // nothing.
        mTvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        mTvPrivacy.setText(span);
    }
}
