/*
 * Shows the first-run privacy consent dialog. Its text contains two key phrases, each coloured and
 * linked to an agreement page or a privacy page in OriginWebViewActivity. When
 * ChannelUtils.isSamsungPreChannel is true, it uses a different tips string, a fixed 300 dp scroll
 * height and bundled asset pages instead of the resource URLs. The enter button records consent
 * timestamps and the agreed flag in AppConfig before calling onEnter. The exit button calls
 * onExit, clears the agreed flag and exits the whole app. Dark mode changes the link colour, the
 * rounded backgrounds and the text colours.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.util.ChannelUtils;
import app.util.ScreenUtils;

import com.torrator.qingyan.OriginWebViewActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.common.AMApplication;

import app.util3.ThemeUtils;
import app.util3.AppConfig;

public class PrivacyDialog extends DialogFragment {

    /**
     * Null when the no-arg constructor is used, including when the framework recreates the
     * fragment, so both button handlers check it before calling.
     */
    private OnClickListener mOnClickListener;

    private View mRootView;
    private String TAG = "PrivacyDialog";
    /**
     * Set in onViewCreated and read later by the two link click handlers to pick local asset pages
     * over the resource URLs.
     */
    private boolean mIsSamsungPreInstallChannel;

    public PrivacyDialog() {
    }

    public PrivacyDialog(
            PrivacyDialog.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_first_privacy, container, false);
        return mRootView;
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 32 dp at density 2.75 gives a corner
     * radius of 88 px.
     */
    private GradientDrawable roundRect(float radiusDp, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        d.setColor(color);
        return d;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsSamsungPreInstallChannel = ChannelUtils.isSamsungPreChannel(getContext());
        TextView textView = mRootView.findViewById(R.id.tv_privacy_tips);

        ScrollView scrollView = mRootView.findViewById(R.id.scrollview_privacy);
        if (mIsSamsungPreInstallChannel) {
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            // Gives the channel build a fixed 300 dp scroll area instead of the layout's height.
            layoutParams.height = ScreenUtils.dpToPx(getContext(), 300);
            scrollView.setLayoutParams(layoutParams);
        }

        String tipsText = getResources().getString(R.string.privacy_tips);
        if (mIsSamsungPreInstallChannel) {
            tipsText = getString(R.string.privacy_tips_samsung);
        }
        String keyText1 = getResources().getString(R.string.privacy_tips_key1);
        String keyText2 = getResources().getString(R.string.privacy_tips_key2);
        // indexOf returns the first occurrence, and each span covers [index, index + length) of
        // that occurrence.
        int keyIndex1 = tipsText.indexOf(keyText1);
        int keyIndex2 = tipsText.indexOf(keyText2);

        SpannableString spannableString = new SpannableString(tipsText);
        final boolean darkMode = ThemeUtils.isDarkMode(getContext());
        // A lighter blue in dark mode and a deeper blue in light mode; both colour spans and the
        // text use this value.
        int linkColor = darkMode ? 0xFF7B98E5 : 0xFF3D64D8;
        // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted right after a phrase take on its span, while
        // text inserted right before does not.
        spannableString
                .setSpan(new ForegroundColorSpan(linkColor), keyIndex1, keyIndex1 + keyText1.length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString
                .setSpan(new ForegroundColorSpan(linkColor), keyIndex2, keyIndex2 + keyText2.length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The first phrase opens the agreement page; the channel flag swaps the resource URL for
        // the bundled agreement.html asset.
        spannableString
                .setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        String url = getResources()
                                .getString(com.torrator.qingyan.core.widget.R.string.agreement_url);
                        if (mIsSamsungPreInstallChannel) {
                            url = "file:///android_asset/agreement.html";
                        }
                        Intent intent = new Intent(mRootView.getContext(), OriginWebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", getResources()
                                .getString(com.torrator.qingyan.core.widget.R.string.agreement_title));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Overriding without calling super also skips the default link colour, so
                        // the ForegroundColorSpan above supplies the colour and no underline is
                        // drawn.
                        ds.setUnderlineText(false);
                    }
                }, keyIndex1, keyIndex1 + keyText1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The second phrase opens the privacy page, with privacypolicy.html as the channel's local
        // copy.
        spannableString
                .setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        String url = getResources()
                                .getString(com.torrator.qingyan.core.widget.R.string.privacy_url);
                        if (mIsSamsungPreInstallChannel) {
                            url = "file:///android_asset/privacypolicy.html";
                        }
                        Intent intent = new Intent(mRootView.getContext(), OriginWebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", getResources()
                                .getString(com.torrator.qingyan.core.widget.R.string.privacy_title));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, keyIndex2, keyIndex2 + keyText2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        //文字支持点击
        textView.setText(spannableString);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A transparent window background lets the root view's own background, rounded in dark
        // mode, show as the dialog's edge.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // The dialog is 80% of the screen width, e.g. 1080 px gives 864 px.
        lp.width = (int) (dm.widthPixels * 0.8);
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().setDimAmount(0.3f);//设置灰度指数，1为全黑，0为全亮
        // setForceDarkAllowed exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+：禁止此 Dialog 窗口被系统 forceDarkAllowed 强制反色
            getDialog().getWindow().getDecorView().setForceDarkAllowed(false);
        }

        TextView btnExit = mRootView.findViewById(R.id.btn_exit);
        TextView btnEnter = mRootView.findViewById(R.id.btn_enter);

        // 深色主题下的背景与文字配色
        if (darkMode) {
            // These backgrounds replace the layout's backgrounds only in dark mode; light mode
            // keeps the layout's styling.
            mRootView.setBackground(roundRect(32, 0xFF272727));
            ((TextView) mRootView.findViewById(R.id.tv_privacy_title)).setTextColor(0xFFECECEC);
            textView.setTextColor(0xFFECECEC);
            btnExit.setBackground(roundRect(22, 0xFF3F3F3F));
            btnExit.setTextColor(0xFFF0F0F0);
            btnEnter.setBackground(roundRect(22, 0xFFE7E8E9));
            btnEnter.setTextColor(0xFF222222);
        }

        // The listener runs before dismissal and before the agreed flag is set to false, and then
        // the whole application is exited.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onExit();
                }
                getDialog().dismiss();
                //点击退出，并且退出应用
                AppConfig.getInstance().setPrivacyAgreed(getContext(), false);
                AMApplication.getInstance().finishAllAndExit();
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One timestamp is shared, so on acceptance the first and last privacy times hold
                // the same value.
                long now = System.currentTimeMillis();
                AppConfig.getInstance().setFirstPrivacyTime(now);
                AppConfig.getInstance().setLastPrivacyTime(now);
                AppConfig.getInstance().setPrivacyAgreed(getContext(), true);
                // Reads the dialog's context before dismiss() below, while the dialog is still
                // showing.
                AppConfig.getInstance().markPrivacyShown(getDialog().getContext());
                if (mOnClickListener != null) {
                    mOnClickListener.onEnter();
                }
                getDialog().dismiss();
            }
        });
    }

    /**
     * Implemented by the host to react to the two buttons; onEnter runs after consent is saved,
     * and onExit runs before the app exits.
     */
    public interface OnClickListener {
        void onEnter();

        void onExit();
    }
}
