/*
 * Runs a bottom-sheet login screen with three modes: one-key login with the number the presenter
 * detects, phone number plus SMS code request, and entry of the received code. The activity
 * implements the presenter's Ui callbacks, and most of them end in switchMode, which sets the
 * visibility of every mode-dependent view, then refreshes the privacy text and the sheet padding.
 * Flags for one-key verification, a pending code request and the switch-link spinner block
 * repeated actions. A shared 800ms debounce also drops quick repeat taps. Actions that log in or
 * send a code first pass through FlyPrivacyHelper.requireAgreementThen, and keyboard insets move
 * the sheet up.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.feature.login.R;

import java.lang.ref.WeakReference;

import auth.LoginManager;
import app.util.ChannelUtils;
import app.logging.Logger;
import app.util3.ActivityStateHelper;
import app.util3.AppConfig;
import app.util3.ToastUtils;
import app.util3.WebUrls;
import app.util3.WindowUtils;

public class FlyLoginActivity extends BaseActivity implements FlyLoginPresenter.Ui {

    /**
     * Inline span that draws a drawable in place of the text it covers, so a button can show a
     * spinner in front of its label.
     */
    public static class LoadingSpan extends ReplacementSpan {
        private final Drawable mDrawable;
        private final int mGapPx;

        public LoadingSpan(Drawable drawable, int gapPx) {
            mDrawable = drawable;
            mGapPx = gapPx;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The drawable's bounds must already be set (setButtonLoading does this). The span's
            // width is the drawable width plus the gap, for example a 20dp drawable and an 8dp gap
            // at density 3 give 60 + 24 = 84px. The font metrics are left untouched, so the line
            // height comes from the rest of the text.
            return mDrawable.getBounds().width() + mGapPx;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Centers the drawable on the middle of the font box. With baseline y=40, ascent=-30,
            // descent=8 and a 20px drawable: (80 - 30 + 8) / 2 = 29, minus 10 gives 19, so it
            // spans 19..39 around the text center at 29.
            int transY = (y * 2 + fm.ascent + fm.descent) / 2 - mDrawable.getBounds().height() / 2;
            // Save and restore keep the translation from leaking into the drawing of the rest of
            // the text.
            canvas.save();
            canvas.translate(x, transY);
            mDrawable.draw(canvas);
            canvas.restore();
        }
    }

    private static final String TAG = "FlyLoginActivity";

    /**
     * The mode values are compared in switchMode, updateSheetPadding and updatePrivacyState to
     * pick layouts, keyboard offset and terms.
     */
    private static final int MODE_ONEKEY = 0;

    private static final int MODE_CODE = 1;

    private static final int MODE_CHECK = 2;

    /**
     * Weakly holds the most recently created instance so start() can refuse to open a second sheet
     * without keeping a finished activity alive.
     */
    private static WeakReference<FlyLoginActivity> sShowing;

    public static String formatPhoneNumber(String phone) {
        // Only 11-character input is grouped 3-4-4. Null or other lengths come back unchanged.
        // Example: "12345678901" becomes "123 45678901", then "123 4567 8901", because the second
        // insert index counts the space already added.
        if (phone == null || phone.length() != 11) return phone;
        StringBuffer sb = new StringBuffer(phone);
        sb.insert(3, " ");
        sb.insert(8, " ");
        return sb.toString();
    }

    // 启动登录页
    public static void start(Activity ctx) {
        // Does nothing for an invalid caller or while an instance is still live, so repeated calls
        // don't stack login pages.
        if (ActivityStateHelper.INSTANCE.isInvalid(ctx)) return;
        if (isShowing()) return;
        // Opening the login page clears any stored logged-in flag first.
        if (AppConfig.getInstance().isLoggedIn()) AppConfig.getInstance().setLoggedIn(false);
        DirectLoginUtil.recordLauncherCaller(ctx);
        Intent intent = new Intent(ctx, FlyLoginActivity.class);
        intent.putExtra("isShowBack", true);
        ctx.startActivity(intent);
        // Slides in from the bottom; finishPage plays the matching slide-out.
        ctx.overridePendingTransition(R.anim.slide_in_bottom, 0);
    }

    public static boolean isShowing() {
        FlyLoginActivity act = sShowing == null ? null : sShowing.get();
        // A cleared reference, or an instance that is finishing or destroyed, counts as not
        // showing.
        return act != null && !act.isFinishing() && !act.isDestroyed();
    }

    private FlyLoginPresenter mPresenter;

    private FlyLoginStyle mStyle;

    private FlyPrivacyHelper mPrivacy;

    private FrameLayout mRoot;

    private LinearLayout mSheet;

    private TextView mHelpView;

    private ImageView mCloseView;

    private View mBackView;

    private TextView mTitleView;

    private LinearLayout mOnekeyLayout;

    private TextView mPhoneView;

    private TextView mOperatorView;

    private TextView mOnekeyBtn;

    private LinearLayout mSwitchToCode;

    private LinearLayout mCodeLayout;

    private LinearLayout mCountryBox;

    private TextView mCountryCodeView;

    private LinearLayout mPhoneBox;

    private EditText mPhoneInput;

    private TextView mPhoneTip;

    private TextView mGetCodeBtn;

    private LinearLayout mSwitchToOneKey;

    private ImageView mArrowToOneKey;

    private LinearLayout mCheckLayout;

    private TextView mCheckTip;

    private CodeInputView2 mCodeInput;

    private TextView mCodeResend;

    private LinearLayout mSocialLayout;

    private ImageView mWechatView;

    private ImageView mNationView;

    private CheckBox mPrivacyCheckbox;

    private LinearLayout mPrivacyBox;

    private TextView mPrivacyText;

    /**
     * Label texts captured from the layout in bindViews, restored when a loading span is removed.
     */
    private CharSequence mOnekeyText;

    private CharSequence mGetCodeText;

    /**
     * Current spinner drawables; each is set only while its button is loading and set back to null
     * when loading ends.
     */
    private Drawable mOneKeyLoadingDrawable;

    private Drawable mGetCodeLoadingDrawable;

    private ActivityResultLauncher<Intent> mCountryPicker;

    /**
     * Starts in one-key mode; only switchMode changes it.
     */
    private int mCurrentMode = MODE_ONEKEY;

    private String mPhoneNum;

    /**
     * Masked number from showPhone. Empty or null makes the switch-to-one-key link reload the
     * number instead of just switching.
     */
    private String mSecurityPhone;

    /**
     * Set when one-key verification starts and cleared only by resetOneKeyState, which blocks a
     * second verification.
     */
    private boolean isVerifying = false;

    /**
     * True from requestSmsCode until showCodeSent or showToast calls resetCodeRequest.
     */
    private boolean mRequestingCode = false;

    /**
     * True for one channel name. It hides the close button, ignores back presses and leaves the
     * mask without a click listener.
     */
    private boolean mForceStay;

    private boolean mSwitchLoading = false;

    /**
     * Elapsed-realtime value of the last accepted guarded click; 0 means none yet.
     */
    private long mLastClickTime = 0;

    /**
     * Last inset bottoms from onApplyInsets, kept so updateSheetPadding can rerun on a mode change
     * without new insets.
     */
    private int mLastSysBottom;

    private int mLastImeBottom;

    @Override
    public void onBackPressed() {
        // A visible privacy dialog is closed first, so back dismisses it even on the forced-stay
        // channel.
        if (mPrivacy.hideDialogIfShowing()) return;
        if (mForceStay) return;
        finishPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else so isShowing() sees this instance at once.
        sShowing = new WeakReference<>(this);
        DirectLoginUtil.addLoginUiActivity(this);
        setContentView(R.layout.activity_fly_login);
        mStyle = new FlyLoginStyle(this);
        // On Android 11 and above the window may also draw outside the screen limits, together
        // with edge-to-edge layout below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowUtils.setLightStatusBar(getWindow(), false);
        mPresenter = new FlyLoginPresenter(this, this);
        // Must be registered during onCreate, because the androidx result API rejects registration
        // once the activity is started.
        mCountryPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result with data and a non-empty code is used; the code is stored
                    // with a leading plus in both the view and AppConfig.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() == null) return;
                        String code = result.getData().getStringExtra("code");
                        if (TextUtils.isEmpty(code)) return;
                        mCountryCodeView.setText("+" + code);
                        AppConfig.getInstance().countryCode = "+" + code;
                        AppConfig.getInstance().countryName = result.getData().getStringExtra("name");
                        // A new country prefix may change validity, so the error tip is cleared
                        // and the button dimming recomputed.
                        hidePhoneTip();
                        updateGetCodeButton();
                    }
                });
        // Views must be bound before the privacy helper is built, because it takes the root,
        // checkbox and text views.
        bindViews();
        mPrivacy = new FlyPrivacyHelper(this, mStyle, mRoot, mPrivacyCheckbox, mPrivacyText);
        mStyle.applyStyle(this);
        updatePrivacyState();
        updateGetCodeButton();
        ViewCompat.setOnApplyWindowInsetsListener(mSheet, this::onApplyInsets);
        // Computed before bindListeners, which decides on it whether the mask closes the page.
        mForceStay = TextUtils.equals("huawei", ChannelUtils.getChannel(this));
        bindListeners();
        mPresenter.trackLoginPageView();
        mPresenter.loadPhoneNumber();
        // switchMode also hides the close button in this case; this line covers the time before
        // any mode switch.
        if (mForceStay) mCloseView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance already registered is not
        // lost.
        if (sShowing != null && sShowing.get() == this) sShowing = null;
        DirectLoginUtil.removeLoginUiActivity(this);
        // Stops the presenter's resend countdown so it no longer updates this destroyed page.
        if (mPresenter != null) mPresenter.cancelCountdown();
        super.onDestroy();
    }

    @Override
    public void showLoading() {
        // Disables and dims the one-key button while the number loads; resetOneKeyState undoes
        // both.
        mOperatorView.setText("正在获取本机号码...");
        mOnekeyBtn.setEnabled(false);
        mOnekeyBtn.setAlpha(0.4f);
    }

    @Override
    public void showPhone(String maskedPhone, String operatorName) {
        // 验证码登录态下忽略异步获取号码回调，避免覆盖当前页
        if (mCheckLayout.getVisibility() == View.VISIBLE) return;
        // Stored as given, even empty, so onSwitchToOneKeyClick knows whether a reload is needed.
        mSecurityPhone = maskedPhone;
        mPhoneView.setText(TextUtils.isEmpty(maskedPhone) ? "--" : maskedPhone);
        mOperatorView.setText("认证服务由" + operatorName + "提供");
        // Clears any spinner or verifying flag before the one-key layout is shown again.
        resetOneKeyState();
        switchMode(MODE_ONEKEY);
    }

    @Override
    public void showOneKeyFailed() {
        ToastUtils.showToastOnMain(this, "本机号码获取失败，请使用验证码登录");
    }

    @Override
    public void showCodeLogin() {
        // Dropping the number makes a later tap on the switch-to-one-key link fetch it again.
        mSecurityPhone = null;
        resetOneKeyState();
        switchMode(MODE_CODE);
    }

    @Override
    public void showCodeSent(String phone) {
        // Ends the get-code spinner before leaving code mode.
        resetCodeRequest();
        mPhoneNum = phone;
        switchMode(MODE_CHECK);
        SpannableString tip = new SpannableString("短信验证码已发至  " + formatPhoneNumber(phone));
        // Index 10 is the length of the fixed prefix (eight characters plus two spaces), so only
        // the formatted number is bold.
        tip.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 10, tip.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCheckTip.setText(tip);
        // A fresh empty code box gets focus so the user can type at once.
        mCodeInput.clear();
        mCodeInput.setFocus(true);
    }

    @Override
    public void showToast(String msg) {
        // Any presenter message also ends a pending code request; the reset is a no-op when none
        // is pending.
        resetCodeRequest();
        ToastUtils.showToastOnMain(this, msg);
    }

    @Override
    public void showCodeError() {
        // The wrong code is cleared after the error shows, and the keyboard is hidden.
        mCodeInput.showError();
        mCodeInput.clear();
        WindowUtils.hideKeyboard(this, this);
    }

    @Override
    public void onAgreementChecked(boolean success) {
        // Runs on success and failure alike, ending the loading state that startOneKeyVerify
        // began.
        resetOneKeyState();
        if (!success) ToastUtils.showToastOnMain(this, "一键登录失败");
    }

    @Override
    public void showLoginSuccess() {
        WindowUtils.hideKeyboard(this, this);
    }

    @Override
    public void enableResend() {
        mCodeResend.setText("重新发送验证码");
        mCodeResend.setClickable(true);
        mCodeResend.setTextColor(mStyle.getResendColor());
    }

    @Override
    public void updateCountdown(long seconds) {
        // Shows the remaining seconds; the resend link stays unclickable until enableResend.
        mCodeResend.setText(seconds + "s后重新发送");
    }

    @Override
    public void resetResendState() {
        // Locks the link and resets its text and color to the starting countdown state.
        mCodeResend.setClickable(false);
        mCodeResend.setText("60s后重新发送");
        mCodeResend.setTextColor(mStyle.getCodeTipColor());
    }

    public final void switchMode(int mode) {
        mCurrentMode = mode;
        // Every mode change clears the switch-link spinner, which ends the loading that
        // onSwitchToOneKeyClick starts once showPhone or showCodeLogin arrives.
        setArrowLoading(false);
        if (mode == MODE_ONEKEY) {
            // In one-key mode the keyboard is hidden and the phone field loses focus, since no
            // text entry is visible.
            showLoginSuccess();
            mPhoneInput.clearFocus();
        }
        mOnekeyLayout.setVisibility(mode == MODE_ONEKEY ? View.VISIBLE : View.GONE);
        mCodeLayout.setVisibility(mode == MODE_CODE ? View.VISIBLE : View.GONE);
        mCheckLayout.setVisibility(mode == MODE_CHECK ? View.VISIBLE : View.GONE);
        // The link back to one-key login appears only in code mode, and only when the presenter
        // reports a SIM card.
        mSwitchToOneKey.setVisibility(mode == MODE_CODE && mPresenter.hasSimCard() ? View.VISIBLE : View.GONE);
        boolean isCheck = mode == MODE_CHECK;
        mBackView.setVisibility(isCheck ? View.VISIBLE : View.GONE);
        // INVISIBLE, not GONE, so the help view keeps its slot in the header; its width changes
        // from 32dp to 40dp in check mode.
        mHelpView.setVisibility(isCheck ? View.INVISIBLE : View.VISIBLE);
        android.view.ViewGroup.LayoutParams helpLp = mHelpView.getLayoutParams();
        helpLp.width = (int) dpToPx(isCheck ? 40 : 32);
        mHelpView.setLayoutParams(helpLp);
        // Close is hidden during code entry, where mBackView returns to code mode instead, and
        // always on the forced-stay channel.
        mCloseView.setVisibility(isCheck || mForceStay ? View.INVISIBLE : View.VISIBLE);
        mTitleView.setText(isCheck ? "输入短信验证码" : "登录体验更多");
        mSocialLayout.setVisibility(isCheck ? View.INVISIBLE : View.VISIBLE);
        mPrivacyBox.setVisibility(isCheck ? View.INVISIBLE : View.VISIBLE);
        // The privacy text and the keyboard offset both depend on the mode, so both are refreshed
        // after it changes.
        updatePrivacyState();
        updateSheetPadding();
    }

    public final void bindViews() {
        mRoot = findViewById(R.id.fly_root);
        mSheet = findViewById(R.id.fly_sheet);
        mHelpView = findViewById(R.id.fly_help);
        mCloseView = findViewById(R.id.fly_close);
        mBackView = findViewById(R.id.fly_back);
        mTitleView = findViewById(R.id.fly_title);
        mOnekeyLayout = findViewById(R.id.fly_onekey);
        mPhoneView = findViewById(R.id.fly_phone);
        mOperatorView = findViewById(R.id.fly_operator);
        mOnekeyBtn = findViewById(R.id.fly_btn_onekey);
        // Read before any loading span replaces the label, so it holds the plain layout text.
        mOnekeyText = mOnekeyBtn.getText();
        mSwitchToCode = findViewById(R.id.fly_switch_to_code);
        mCodeLayout = findViewById(R.id.fly_code);
        mCountryBox = findViewById(R.id.fly_country);
        mCountryCodeView = findViewById(R.id.fly_country_code);
        mPhoneBox = findViewById(R.id.fly_phone_box);
        mPhoneInput = findViewById(R.id.fly_phone_input);
        mPhoneTip = findViewById(R.id.fly_phone_tip);
        mGetCodeBtn = findViewById(R.id.fly_btn_getcode);
        mGetCodeText = mGetCodeBtn.getText();
        mSwitchToOneKey = findViewById(R.id.fly_switch_to_onekey);
        mArrowToOneKey = findViewById(R.id.fly_arrow_to_onekey);
        mCheckLayout = findViewById(R.id.fly_check);
        mCheckTip = findViewById(R.id.fly_check_tip);
        mCodeInput = findViewById(R.id.fly_code_input);
        mCodeResend = findViewById(R.id.fly_code_resend);
        mSocialLayout = findViewById(R.id.fly_social);
        mWechatView = findViewById(R.id.fly_wechat);
        mNationView = findViewById(R.id.fly_nation);
        mPrivacyCheckbox = findViewById(R.id.fly_privacy_check);
        mPrivacyBox = findViewById(R.id.fly_privacy_box);
        mPrivacyText = findViewById(R.id.fly_privacy_text);
    }

    public final void bindListeners() {
        // 仅在非强制停留渠道允许遮罩点击关闭，强制渠道点击遮罩不处理
        if (!mForceStay) findViewById(R.id.fly_mask).setOnClickListener(this::onMaskClick);
        mCloseView.setOnClickListener(this::onCloseClick);
        mBackView.setOnClickListener(this::onBackClick);
        mHelpView.setOnClickListener(this::openHelp);
        mOnekeyBtn.setOnClickListener(this::onOneKeyClick);
        mSwitchToCode.setOnClickListener(this::onSwitchToCodeClick);
        mSwitchToOneKey.setOnClickListener(this::onSwitchToOneKeyClick);
        mCountryBox.setOnClickListener(this::onCountryClick);
        mGetCodeBtn.setOnClickListener(this::onGetCodeClick);
        mPhoneInput.setOnFocusChangeListener(this::onPhoneFocusChanged);
        mPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit clears a shown error and recomputes the button dimming.
                hidePhoneTip();
                updateGetCodeButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mCodeInput.setOnCompleteListener(new CodeInputView2.CodeInputListener() {
            @Override
            public void onComplete(String code) {
                // Ignores empty completions. mPhoneNum is the number last set in
                // requestCodeIfValid or showCodeSent.
                if (TextUtils.isEmpty(code)) return;
                Logger.log(TAG, "checkPhoneCode: " + mPhoneNum);
                mPresenter.exchangeTokenAsync(mPhoneNum, code);
            }
        });
        mCodeResend.setOnClickListener(this::onResendClick);
        mWechatView.setOnClickListener(this::onWechatClick);
        mNationView.setOnClickListener(this::onNationClick);
        mPrivacyBox.setOnClickListener(this::togglePrivacyCheck);
        mPrivacyCheckbox.setOnCheckedChangeListener(this::onPrivacyCheckedChanged);
    }

    // ===================== Click handlers =====================

    private void onMaskClick(View v) {
        finishPage();
    }

    private void onCloseClick(View v) {
        finishPage();
    }

    private void onBackClick(View v) {
        // Leaves code entry and returns to the phone form; the typed number stays in the input.
        WindowUtils.hideKeyboard(this, this);
        mCodeInput.setFocus(false);
        switchMode(MODE_CODE);
    }

    private void openHelp(View v) {
        android.content.Intent i = new android.content.Intent();
        // Opens the feedback page by activity class name, passing the URL and title as extras.
        i.setClassName(this, "com.torrator.qingyan.setting.CWebviewActivity");
        i.putExtra("url", WebUrls.feedbackUrl());
        i.putExtra("title", "帮助与反馈");
        startActivity(i);
    }

    private void onOneKeyClick(View v) {
        startOneKeyLogin();
    }

    private void onSwitchToCodeClick(View v) {
        switchMode(MODE_CODE);
    }

    private void onSwitchToOneKeyClick(View v) {
        // A reload already in progress blocks further taps before the debounce is checked.
        if (mSwitchLoading) return;
        if (!checkClickDebounce()) return;
        if (TextUtils.isEmpty(mSecurityPhone)) {
            setArrowLoading(true);
            // Without a cached number, the spinner shows and the number is requested again.
            // showPhone or showCodeLogin then switch modes and clear the spinner.
            mPresenter.loadPhoneNumber(true);
        } else {
            switchMode(MODE_ONEKEY);
        }
    }

    private void onCountryClick(View v) {
        if (!checkClickDebounce()) return;
        mCountryPicker.launch(new Intent(this, AreaSelectActivity.class));
    }

    private void onGetCodeClick(View v) {
        requestCodeIfValid();
    }

    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        // The box shows the error style whenever the tip has text, and the focus style follows
        // focus.
        mStyle.applyPhoneBoxStyle(mPhoneBox, !TextUtils.isEmpty(mPhoneTip.getText()), hasFocus);
    }

    private void onResendClick(View v) {
        // The toast is shown as soon as the request is made, not when the presenter reports a
        // result.
        mPresenter.resendVerifyCode(mPhoneNum);
        ToastUtils.showToastOnMain(this, "已重新发送");
    }

    private void onWechatClick(View v) {
        // Both social logins pass null terms to the agreement gate; only one-key login passes
        // operator terms.
        mPrivacy.requireAgreementThen(null, mPresenter::loginWithWechat);
    }

    private void onNationClick(View v) {
        mPrivacy.requireAgreementThen(null, mPresenter::startDirectLogin);
    }

    private void togglePrivacyCheck(View v) {
        // Tapping anywhere in the privacy box flips the checkbox; the change listener then
        // forwards the new state to the presenter.
        mPrivacyCheckbox.setChecked(!mPrivacyCheckbox.isChecked());
    }

    private void onPrivacyCheckedChanged(CompoundButton b, boolean checked) {
        mPresenter.updateAgreementState(checked);
    }

    // ===================== Logic =====================

    private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        mLastImeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        mLastSysBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        updateSheetPadding();
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    public final void updateSheetPadding() {
        int padding = (int) dpToPx(24);
        // Example at density 3 with keyboard 900px and bars 60px: code or check mode gives 900 -
        // 396 = 504px. One-key mode keeps 900px. With no keyboard, max(72, 60) leaves the 24dp
        // (72px) minimum.
        int bottom = Math.max(mLastImeBottom, mLastSysBottom);
        // 调整弹起键盘时底部距离
        if (mLastImeBottom > mLastSysBottom) {
            if (mCurrentMode == MODE_CODE || mCurrentMode == MODE_CHECK) {
                bottom = mLastImeBottom - (int) dpToPx(132);
            }
        }
        // Only the bottom padding changes; the other sides keep their layout values.
        mSheet.setPadding(mSheet.getPaddingLeft(), mSheet.getPaddingTop(), mSheet.getPaddingRight(),
                Math.max(padding, bottom));
    }

    public final void updatePrivacyState() {
        // Operator terms are added to the privacy text only in one-key mode; the other modes pass
        // null.
        mPrivacy.setupPrivacyText(mCurrentMode == MODE_ONEKEY ? mPresenter.getOperatorTerms() : null);
    }

    public final void setArrowLoading(boolean loading) {
        // Returns early when the state is unchanged, so repeated calls don't reload the image or
        // restart the animation.
        if (mSwitchLoading == loading) return;
        mSwitchLoading = loading;
        android.widget.LinearLayout.LayoutParams lp =
                (android.widget.LinearLayout.LayoutParams) mArrowToOneKey.getLayoutParams();
        if (loading) {
            // Loading uses a 12dp tinted animated icon with a 4dp margin; idle restores the 20dp
            // arrow with a 2dp margin.
            mArrowToOneKey.setImageResource(R.drawable.fly_loading_link_anim);
            mArrowToOneKey.setColorFilter(mStyle.getHintTextColor(), android.graphics.PorterDuff.Mode.SRC_IN);
            lp.width = (int) dpToPx(12);
            lp.height = (int) dpToPx(12);
            lp.setMarginStart((int) dpToPx(4));
            android.graphics.drawable.Drawable d = mArrowToOneKey.getDrawable();
            if (d instanceof android.graphics.drawable.AnimatedVectorDrawable) {
                ((android.graphics.drawable.AnimatedVectorDrawable) d).start();
            }
        } else {
            mArrowToOneKey.setImageResource(R.drawable.fly_arrow_right);
            mArrowToOneKey.setColorFilter(mStyle.getSwitchTextColor());
            lp.width = (int) dpToPx(20);
            lp.height = (int) dpToPx(20);
            lp.setMarginStart((int) dpToPx(2));
        }
        // The size and margin changes only take effect once the params are set back on the view.
        mArrowToOneKey.setLayoutParams(lp);
    }

    public final void hidePhoneTip() {
        if (TextUtils.isEmpty(mPhoneTip.getText())) return;
        mPhoneTip.setText("");
        mPhoneTip.setVisibility(View.INVISIBLE);
        mStyle.applyPhoneBoxStyle(mPhoneBox, false, mPhoneInput.hasFocus());
    }

    public final void updateGetCodeButton() {
        // Only dims the button and never disables it, so tapping an invalid number still reaches
        // requestCodeIfValid and shows the tip.
        boolean valid = LoginFragment.isValidPhone(mPhoneInput.getText().toString());
        mGetCodeBtn.setAlpha(valid ? 1f : 0.4f);
    }

    public final void setButtonLoading(TextView btn, boolean loading, CharSequence originText, Drawable drawable) {
        if (loading) {
            // A null drawable leaves the button unchanged when loading starts.
            if (drawable == null) return;
            int size = (int) dpToPx(20);
            drawable.setBounds(0, 0, size, size);
            // Makes the button the drawable's callback, so animation frames redraw the button.
            drawable.setCallback(btn);
            // A single space carries the span, so the spinner, its 8dp gap and then the original
            // label appear in one text.
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(" ");
            ssb.setSpan(new LoadingSpan(drawable, (int) dpToPx(8)), 0, 1,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(originText);
            btn.setText(ssb);
            if (drawable instanceof android.graphics.drawable.AnimatedVectorDrawable) {
                ((android.graphics.drawable.AnimatedVectorDrawable) drawable).start();
            }
        } else {
            if (drawable != null) {
                if (drawable instanceof android.graphics.drawable.AnimatedVectorDrawable) {
                    ((android.graphics.drawable.AnimatedVectorDrawable) drawable).stop();
                }
                // Detaches the drawable from the button before the plain label is restored.
                drawable.setCallback(null);
            }
            btn.setText(originText);
        }
    }

    public final Drawable getLoadingDrawable() {
        // Each call loads the drawable again from the style's resource id.
        return getDrawable(mStyle.getLoadingAnimRes());
    }

    public final void startOneKeyLogin() {
        // The guards run in order: verification in progress, debounce, then network. A rejected
        // tap doesn't touch the privacy gate.
        if (isVerifying) return;
        if (!checkClickDebounce()) return;
        if (!mPresenter.isNetworkAvailable()) {
            ToastUtils.showToastOnMain(this, "网络不可用");
            return;
        }
        mPresenter.trackOneKeyClick();
        // Verification starts only after the user accepts the agreement, with the operator terms
        // included.
        mPrivacy.requireAgreementThen(mPresenter.getOperatorTerms(), this::startOneKeyVerify);
    }

    public final void startOneKeyVerify() {
        isVerifying = true;
        setOneKeyLoading(true);
        // The spinner stays until onAgreementChecked, showPhone or showCodeLogin calls
        // resetOneKeyState.
        mPresenter.checkPrivacyAgreement();
    }

    public final void requestCodeIfValid() {
        if (mRequestingCode) return;
        if (!checkClickDebounce()) return;
        // The input is stored even when invalid; the check below then shows the tip and returns.
        mPhoneNum = mPhoneInput.getText().toString();
        if (TextUtils.isEmpty(mPhoneNum) || !LoginFragment.isValidPhone(mPhoneNum)) {
            mPhoneTip.setText("请输入正确手机号码");
            mPhoneTip.setVisibility(View.VISIBLE);
            mStyle.applyPhoneBoxStyle(mPhoneBox, true, mPhoneInput.hasFocus());
            return;
        }
        mPresenter.trackVerifyCodeLoginClick();
        // The code is requested only after the agreement is accepted; otherwise no flag or spinner
        // is set.
        mPrivacy.requireAgreementThen(null, this::requestSmsCode);
    }

    private void requestSmsCode() {
        // Set before the presenter call so quick repeat taps stop at the mRequestingCode check in
        // requestCodeIfValid.
        mRequestingCode = true;
        setGetCodeLoading(true);
        mPresenter.onSendCodeClicked(mPhoneNum);
    }

    public final void resetCodeRequest() {
        if (!mRequestingCode) return;
        mRequestingCode = false;
        setGetCodeLoading(false);
    }

    public final void resetOneKeyState() {
        isVerifying = false;
        setOneKeyLoading(false);
        // Also undoes the disabling and dimming from showLoading.
        mOnekeyBtn.setEnabled(true);
        mOnekeyBtn.setAlpha(1f);
    }

    public final void setOneKeyLoading(boolean loading) {
        // A new drawable is made per loading period and dropped when it ends, so no stopped
        // animation is reused. Ending with no drawable only restores the label.
        if (loading) mOneKeyLoadingDrawable = getLoadingDrawable();
        setButtonLoading(mOnekeyBtn, loading, mOnekeyText, mOneKeyLoadingDrawable);
        if (!loading) mOneKeyLoadingDrawable = null;
    }

    public final void setGetCodeLoading(boolean loading) {
        if (loading) mGetCodeLoadingDrawable = getLoadingDrawable();
        setButtonLoading(mGetCodeBtn, loading, mGetCodeText, mGetCodeLoadingDrawable);
        if (!loading) mGetCodeLoadingDrawable = null;
    }

    public final float dpToPx(float dp) {
        // Scales by display density, for example 24dp at density 2.75 gives 66px; callers cast the
        // result to int.
        return dp * getResources().getDisplayMetrics().density;
    }

    public final void finishPage() {
        // Cancels any pending login status context and clears the login manager before closing, so
        // nothing continues for the closed page.
        if (LoginManager.getInstance().getLoginStatusContext() != null) LoginManager.getInstance().getLoginStatusContext().cancel();
        LoginManager.getInstance().clear();
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    /**
     * A single timestamp is shared by all buttons, so any two guarded clicks within 800ms drop the
     * second. The check uses the monotonic time since boot.
     */
    public final boolean checkClickDebounce() {
        long now = SystemClock.elapsedRealtime();
        // 0 means no guarded click yet, so the first one always passes, even soon after boot.
        if (mLastClickTime != 0 && now - mLastClickTime < 800) return false;
        // Only accepted clicks move the timestamp, so rejected taps don't extend the 800ms window.
        mLastClickTime = now;
        return true;
    }
}
