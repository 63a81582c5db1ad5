/*
 * Shows a privacy notice after the terms change. The dialog cannot be cancelled, so it closes only
 * through its two buttons. An optional message passed to newInstance goes into the arguments and
 * is placed before the update text. The two key phrases become coloured links to the agreement and
 * privacy pages in OriginWebViewActivity. Enter calls the Callback set through setCallback and
 * dismisses; exit dismisses and ends the whole application.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.OriginWebViewActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.common.AMApplication;

public class PrivacyUpdateDialog extends DialogFragment {

    private Callback callback;

    private View mRootView;
    private String TAG = "PrivacyUpdateDialog";

    /**
     * Stays "" when no message was supplied, so the tips text is then just the update string.
     */
    private String mMsg = "";
    private static String KEY_TEXT = "key_text";

    /**
     * Null or empty messages are not stored, so onCreate falls back to "". The message goes into
     * the arguments bundle, which the framework keeps when it recreates the fragment.
     */
    public static PrivacyUpdateDialog newInstance(String msg) {
        PrivacyUpdateDialog fragment = new PrivacyUpdateDialog();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(msg)) {
            args.putString(KEY_TEXT, msg);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMsg = getArguments().getString(KEY_TEXT, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With both calls, neither back nor an outside tap closes the dialog, so the user must
        // press one of the buttons.
        if (getDialog() != null) {
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = mRootView.findViewById(R.id.tv_privacy_tips);

        // The key phrases are searched across the combined string, so if mMsg itself contains a
        // key phrase, that earlier copy is the one that gets linked.
        String tipsText = mMsg + getResources().getString(R.string.privacy_tips_update);
        String keyText1 = getResources().getString(R.string.privacy_tips_key1);
        String keyText2 = getResources().getString(R.string.privacy_tips_key2);
        int keyIndex1 = tipsText.indexOf(keyText1);
        int keyIndex2 = tipsText.indexOf(keyText2);

        SpannableString spannableString = new SpannableString(tipsText);
        // The link colour comes from R.color.blue here, not from a dark-mode check.
        spannableString
                .setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.blue, null)),
                        keyIndex1,
                        keyIndex1 + keyText1.length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString
                .setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.blue, null)),
                        keyIndex2,
                        keyIndex2 + keyText2.length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Unlike the first-run dialog, both links always use the resource URLs, with no local
        // asset branch.
        spannableString
                .setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        String url = getResources()
                                .getString(com.torrator.qingyan.core.widget.R.string.agreement_url);
                        Intent intent = new Intent(mRootView.getContext(), OriginWebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", getResources()
                                .getString(com.torrator.qingyan.core.widget.R.string.agreement_title));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, keyIndex1, keyIndex1 + keyText1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString
                .setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        String url = getResources()
                                .getString(com.torrator.qingyan.core.widget.R.string.privacy_url);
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

        // Needed so taps reach the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        //文字支持点击
        textView.setText(spannableString);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // 80% of screen width, e.g. 720 px gives 576 px.
        lp.width = (int) (dm.widthPixels * 0.8);
        getDialog().getWindow().setAttributes(lp);
        TextView btnExit = mRootView.findViewById(R.id.btn_exit);
        TextView btnEnter = mRootView.findViewById(R.id.btn_enter);

        // Exit does not call the callback or change any stored privacy flag; it only dismisses and
        // ends the app.
        btnExit.setOnClickListener(v -> {
            getDialog().dismiss();
            //点击退出，并且退出应用
            AMApplication.getInstance().finishAllAndExit();
        });

        // The callback runs before dismissal, and only if setCallback was called.
        btnEnter.setOnClickListener(v -> {
            if (callback != null) {
                callback.onEnter();
            }
            getDialog().dismiss();
        });
    }

    /**
     * Kept only in memory, not in the arguments, so a recreated dialog has no callback until the
     * host sets one again.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Gives the host a hook for acceptance only, since exiting always ends the application.
     */
    public interface Callback {
        void onEnter();
    }
}
