/*
 * Turns the login screen's consent text into tappable links and holds login actions until the user
 * agrees. setupPrivacyText and the overlay dialog each build a summary string and pass it to
 * bindPrivacyLinks, which colours and links each bracketed title through addLinkSpan. A tap on a
 * link logs an analytics click and opens the matching page in a web activity. requireAgreementThen
 * runs the action at once when the checkbox is ticked; otherwise it shows an overlay added to the
 * root FrameLayout, and confirming ticks the box and then runs the held action. mDialogView is the
 * only dialog state and tracks whether that overlay is attached.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrator.qingyan.feature.login.R;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util3.Analytics;
import app.util3.SafeClickableSpan;

final class FlyPrivacyHelper {
    /**
     * These titles are searched for in the summary text, so they must match the titles written
     * into the summary strings exactly, or no link is added.
     */
    private static final String KEY_AGREEMENT = "《用户协议》";
    private static final String KEY_PRIVACY = "《隐私政策》";
    private final CheckBox mCheckbox;
    private final Activity mActivity;
    private final TextView mPrivacyText;
    private final FrameLayout mRoot;
    private final FlyLoginStyle mStyle;
    /**
     * Holds the current overlay view, or null when no dialog is shown; showPrivacyDialog sets it
     * and dismissDialog clears it.
     */
    private View mDialogView;

    public FlyPrivacyHelper(Activity activity, FlyLoginStyle style, FrameLayout root, CheckBox checkbox, TextView privacyView) {
        mActivity = activity;
        mStyle = style;
        mRoot = root;
        mCheckbox = checkbox;
        mPrivacyText = privacyView;
    }

    private void openAgreement() {
        Analytics.getInstance().sendClick("denglu", "check_agr");
        openWebPageByResId(com.torrator.qingyan.core.widget.R.string.agreement_url,
                com.torrator.qingyan.core.widget.R.string.agreement_title);
    }

    private void openPrivacyPolicy() {
        Analytics.getInstance().sendClick("denglu", "check_pri");
        openWebPageByResId(com.torrator.qingyan.core.widget.R.string.privacy_url,
                com.torrator.qingyan.core.widget.R.string.privacy_title);
    }

    /**
     * Uses the terms' own url and name; with an empty url the click is still logged but no page
     * opens.
     */
    private void openOperatorTerms(FlyLoginPresenter.OperatorTerms operatorTerms) {
        Analytics.getInstance().sendClick("denglu", "check_operator");
        openWebPageIfUrlPresent(operatorTerms.url, operatorTerms.name);
    }

    private void onDialogClick(View view) {
        dismissDialog();
    }

    /**
     * The dialog is dismissed before the box is ticked and the action runs, so the action sees the
     * box checked and no overlay left in the root.
     */
    private void onDialogConfirm(Runnable runnable, View view) {
        dismissDialog();
        this.mCheckbox.setChecked(true);
        runnable.run();
    }

    // Keeps the dialog content clear of the bottom system inset.
    public static WindowInsetsCompat applyBottomInset(View view, WindowInsetsCompat windowInsets) {
        // Pads only the bottom, by the IME inset, so the content stays above the soft keyboard;
        // the other three sides are reset to zero.
        view.setPadding(0, 0, 0, Math.max(windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom, 0));
        return windowInsets;
    }

    public final void addLinkSpan(SpannableString spannableString, final String key, final Runnable onClick) {
        // Only the first occurrence of key is linked, and a missing key (start of -1) leaves the
        // text unchanged. For example, a six-character key found at index 20 gives the range 20 to
        // 26.
        int start = spannableString.toString().indexOf(key);
        if (start < 0) return;
        int end = start + key.length();
        // The same colour feeds both the foreground span and updateDrawState, which also removes
        // the default underline so the link shows as plain coloured text.
        final int color = mStyle.getResendColor();
        spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            public void onClick(View view) {
                onClick.run();
            }

            public void updateDrawState(android.text.TextPaint textPaint) {
                textPaint.setUnderlineText(false);
                textPaint.setColor(color);
            }
        }), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public final void dismissDialog() {
        if (mDialogView != null) {
            mRoot.removeView(mDialogView);
            mDialogView = null;
        }
    }

    /**
     * Returns whether a dialog was closed, so a caller handling back can consume the press only
     * when an overlay was open.
     */
    public boolean hideDialogIfShowing() {
        if (mDialogView == null) return false;
        dismissDialog();
        return true;
    }

    public final void openWebPageByResId(int urlId, int titleId) {
        openWebViewActivity(mActivity.getString(urlId), mActivity.getString(titleId));
    }

    public final void openWebPageIfUrlPresent(String url, String title) {
        if (TextUtils.isEmpty(url)) return;
        openWebViewActivity(url, title);
    }

    /**
     * When terms is null the operator clause is left out, so bindPrivacyLinks creates only two
     * links.
     */
    public void setupPrivacyText(FlyLoginPresenter.OperatorTerms terms) {
        String summary = new StringBuilder()
                .append("未注册手机号将自动注册。勾选即代表您阅读并同意")
                .append("《用户协议》").append("、").append("《隐私政策》")
                .append(terms == null ? "" : "和《" + terms.name + "》").toString();
        bindPrivacyLinks(mPrivacyText, summary, terms);
    }

    /**
     * The action runs right away only when the box is already checked; otherwise it is handed to
     * the dialog and runs only after confirm.
     */
    public void requireAgreementThen(final FlyLoginPresenter.OperatorTerms terms, final Runnable action) {
        if (!mCheckbox.isChecked()) {
            showPrivacyDialog(terms, action);
            return;
        }
        action.run();
    }

    public final void bindPrivacyLinks(TextView textView, String summary, final FlyLoginPresenter.OperatorTerms terms) {
        SpannableString spannableString = new SpannableString(summary);
        addLinkSpan(spannableString, KEY_AGREEMENT, new Runnable() {
            @Override
            public void run() {
                FlyPrivacyHelper.this.openAgreement();
            }
        });
        addLinkSpan(spannableString, KEY_PRIVACY, new Runnable() {
            @Override
            public void run() {
                FlyPrivacyHelper.this.openPrivacyPolicy();
            }
        });
        if (terms != null) {
            // The operator title is wrapped the same way setupPrivacyText and showPrivacyDialog
            // wrap terms.name, so indexOf can find it in either summary.
            addLinkSpan(spannableString, "《" + terms.name + "》", new Runnable() {
                @Override
                public void run() {
                    FlyPrivacyHelper.this.openOperatorTerms(terms);
                }
            });
        }
        // A transparent highlight hides the tap flash, and LinkMovementMethod is what routes taps
        // to the clickable spans.
        textView.setHighlightColor(android.graphics.Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
    }

    public final void showPrivacyDialog(FlyLoginPresenter.OperatorTerms terms, final Runnable action) {
        // A second call while the overlay is showing is ignored, so the first action is kept and
        // overlays never stack.
        if (mDialogView != null) return;
        // Hides the soft keyboard first so it does not cover the overlay.
        View focusedView = mActivity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        // Inflated without attaching so that addView below can give it full-size layout params.
        mDialogView = mActivity.getLayoutInflater().inflate(R.layout.fly_privacy_dialog, mRoot, false);
        TextView titleView = mDialogView.findViewById(R.id.fly_dialog_title);
        TextView bodyView = mDialogView.findViewById(R.id.fly_dialog_body);
        TextView confirmBtn = mDialogView.findViewById(R.id.fly_dialog_btn);
        View card = mDialogView.findViewById(R.id.fly_dialog_card);
        mStyle.applyDialogStyle(card, titleView, confirmBtn);
        String dialogSummary = terms == null
                ? "《用户协议》与《隐私政策》，未注册号码将自动注册"
                : "《用户协议》、《隐私政策》和《" + terms.name + "》，未注册号码将自动注册";
        bodyView.setTextColor(mStyle.getTitleColor());
        bindPrivacyLinks(bodyView, dialogSummary, terms);
        // A tap on the overlay that no child handles only dismisses it; the pending action is
        // dropped and the checkbox stays unchecked.
        mDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDialogClick(view);
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDialogConfirm(action, view);
            }
        });
        ViewCompat.setOnApplyWindowInsetsListener(mDialogView, (v, insets) -> applyBottomInset(v, insets));
        // The overlay covers the whole root.
        mRoot.addView(mDialogView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Targets the web activity by class name, so this module needs no compile-time reference to
     * that class; the url and title go in as extras.
     */
    public final void openWebViewActivity(String url, String title) {
        Intent intent = new Intent();
        intent.setClassName(mActivity, "com.torrator.qingyan.setting.CWebviewActivity");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        mActivity.startActivity(intent);
    }
}
