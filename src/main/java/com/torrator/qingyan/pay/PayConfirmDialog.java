/*
 * Shows a payment confirmation dialog whose message can end with clickable agreement links. The
 * constructor inflates the layout and wires both buttons to dismiss the dialog and notify a
 * ConfirmListener. Callers chain setListener, setTitle and setMessage, then call show. setMessage
 * appends each PrivacyBean's text to the message and turns it into a link that opens
 * CWebviewActivity. show applies theme colours and sizes the window, but only while the activity
 * is alive.
 */
package com.torrator.qingyan.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.jiguang.verifysdk.api.PrivacyBean;

import com.torrator.qingyan.R;
import com.torrator.qingyan.setting.CWebviewActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util3.Analytics;
import app.util3.SafeClickableSpan;
import app.util3.ThemeUtils;

public class PayConfirmDialog {

    public AlertDialog dialog;
    public final Context context;
    public final Activity activity;
    public View contentView;
    public TextView titleView;
    public TextView messageView;
    public TextView okButton;
    public TextView cancelButton;

    /**
     * Read only when a button or cancel event fires, so setting it at any point before then takes
     * effect.
     */
    public ConfirmListener listener = null;

    public interface ConfirmListener {
        void onCancelClick();

        void onOkClick();
    }

    /**
     * All views are looked up once here, so the setters and show can use them without null checks.
     */
    public PayConfirmDialog(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_pay_confirm, null);
        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleView = contentView.findViewById(R.id.tv_pay_confirm_title);
        messageView = contentView.findViewById(R.id.tv_pay_confirm_msg);
        okButton = contentView.findViewById(R.id.tv_pay_confirm_ok);
        cancelButton = contentView.findViewById(R.id.tv_pay_confirm_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs. dismiss() does not fire the
                // OnCancelListener, so each button reports exactly one event.
                dialog.dismiss();
                if (listener != null) {
                    listener.onOkClick();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancelClick();
                }
            }
        });

        //返回键
        dialog.setCancelable(true);
        // Back key or an outside touch cancels the dialog, and that is reported as onCancelClick,
        // the same as the cancel button.
        dialog.setOnCancelListener(di -> onCancel(di));
    }

    private void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelClick();
        }
    }

    public PayConfirmDialog setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds msg followed by every bean's text, then colours and links the first occurrence of
     * each text. For example, msg "我已阅读" with texts "《A》" and "《B》" gives "我已阅读《A》《B》", with spans
     * at 4–7 and 7–10. If msg already contains a bean's text, the span lands inside msg instead.
     */
    public PayConfirmDialog setMessage(String msg, List<PrivacyBean> privacyBeans) {
        messageView.setVisibility(View.VISIBLE);
        // With no beans the message is plain text, and a null msg becomes an empty string.
        if(privacyBeans == null || privacyBeans.isEmpty()){
            String text = msg;
            if(msg == null){
                text = "";
            }
            messageView.setText(text);
            return this;
        }

        StringBuffer stringBuffer = new StringBuffer(msg == null ? "" : msg);
        for (int i = 0; i < privacyBeans.size(); i++) {
            stringBuffer.append(privacyBeans.get(i).getText());
        }

        SpannableString spannableString = new SpannableString(stringBuffer.toString());
        final int linkColor = ContextCompat.getColor(context, R.color.pay_confirm_link);
        for (int i = 0; i < privacyBeans.size(); i++) {
            String link = privacyBeans.get(i).getText();
            int startIndex = spannableString.toString().indexOf(link);
            if (startIndex >= 0) {
                ForegroundColorSpan span = new ForegroundColorSpan(linkColor);
                spannableString.setSpan(span, startIndex, startIndex + link.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // Copies the loop counter into a local the anonymous listener can capture.
                int index = i;
                SafeClickableSpan clickableSpan = new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
                    @Override
                    public void onClick(View widget) {
                        // Beans with an empty name get link styling but do nothing when tapped.
                        if (!TextUtils.isEmpty(privacyBeans.get(index).getName())) {
                            String name = privacyBeans.get(index).getName();
                            Analytics.getInstance().sendClickWithValue("pay","pay_deal_pop_detail",extractBookTitle(name));
                            Intent intent = new Intent(activity, CWebviewActivity.class);
                            intent.putExtra("url", privacyBeans.get(index).getUrl());
                            intent.putExtra("title", extractBookTitle(name));
                            activity.startActivity(intent);
                        }
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(linkColor);
                    }
                });
                spannableString.setSpan(clickableSpan, startIndex, startIndex + link.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        messageView.setHighlightColor(Color.TRANSPARENT); //设置点击链接时的背景颜色
        // Without LinkMovementMethod the TextView would not dispatch taps to the clickable spans.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);

        return this;
    }


    /**
     * Returns the text inside the first 《》 pair, or "" when there is none. The reluctant group
     * stops at the first closing bracket, so "同意《服务协议》和《隐私政策》" yields "服务协议".
     */
    public static String extractBookTitle(String text) {
        Pattern patternTitle = Pattern.compile("《(.*?)》");
        Matcher matcherTitle = patternTitle.matcher(text);
        if (matcherTitle.find()) {
            return matcherTitle.group(1);
        } else {
            return "";
        }
    }


    public PayConfirmDialog setTitle(String title) {
        // A null or empty title leaves the layout's own title in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        return this;
    }

    public void show() {
        // Showing a dialog for a finishing or destroyed activity would fail, so nothing happens in
        // that case.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            boolean isDarkMode = ThemeUtils.isDarkMode(context);
            okButton.setBackgroundResource(isDarkMode ? R.drawable.bg_btn_pay_confirm_ok_dark : R.drawable.bg_btn_pay_confirm_ok);
            okButton.setTextColor(ContextCompat.getColor(context, isDarkMode ? R.color.pay_confirm_ok_text_dark : R.color.pay_confirm_ok_text));
            // The window attributes are adjusted after show(), once the dialog window is set up.
            dialog.show();

            DisplayMetrics dm = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);

            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Width is the smaller of 270dp and 90% of the screen. For density 3 and width 1080px
            // that is min(810, 972) = 810px.
            lp.width = Math.min((int) (dm.density * 270f), (int) (dm.widthPixels * 0.9));
            lp.dimAmount = isDarkMode ? 0.7F : 0.5f;

            dialog.getWindow().setAttributes(lp);
        }
    }
}
