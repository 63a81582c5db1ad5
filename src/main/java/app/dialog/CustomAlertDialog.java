/*
 * Builds, styles and shows a centered alert dialog with an optional title, message, one or two
 * buttons and a checkbox tip row, through a fluent API. Callers construct it with a Context, call
 * build() to inflate the layout and create the Dialog, call the setters, and then call show().
 * Setters that touch views return early before build(), and build() runs reset(), which clears any
 * flags set earlier. The has* flags record what the setters filled in, and updateViews(), run from
 * show(), turns them into visibility and button styling. A dismissal not started from a listener
 * installed by setPositiveButton or setNegativeButton ends in a click on the negative button.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ScreenUtils;

import cn.jiguang.verifysdk.api.PrivacyBean;

import com.torrator.qingyan.core.widget.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.SafeClickableSpan;
import app.util3.ThemeUtils;

public class CustomAlertDialog {
    /**
     * Stays null when the constructor gets a null Context, and build(), show() and dismiss() then
     * do nothing.
     */
    public Context context;
    public Dialog dialog;
    public TextView titleView, messageView;
    public Button positiveButton, negativeButton;
    public ImageView dividerLine;
    public LinearLayout bgLayout;
    /**
     * The default display of the window manager, read in the constructor and used by build() to
     * size the window.
     */
    public Display display;
    public RelativeLayout tipLayout;

    /**
     * The four has* flags are set by the setters and cleared by reset(); updateViews() reads them
     * to decide which views show and which button style applies.
     */
    public boolean hasTitle = false;
    public boolean hasMessage = false;
    public boolean hasPositiveButton = false;
    public boolean hasNegativeButton = false;
    public boolean isDarkMode;
    public View rootView;
    /**
     * Set by the button listeners just before they dismiss, so onDismiss() can tell a button click
     * from a back press, an outside touch or a direct dismiss() call; onDismiss() clears it again.
     */
    private boolean dismissedByButton;

    public CustomAlertDialog(Context context) {
        // Without a Context nothing is initialised, so display stays null and build() returns
        // early.
        if (context == null) return;
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }


    /**
     * Resolves the string resource with the constructor's Context and takes the String path below.
     */
    public CustomAlertDialog setTitle(int title) {
        return setTitle(context.getString(title));
    }

    public CustomAlertDialog setTitle(SpannableString title) {
        // Before build() the views are unbound, so the title is dropped and hasTitle stays false.
        if (titleView == null) return this;
        // An empty title hides the view without setting hasTitle; updateViews() still shows it
        // blank if no message was set either.
        if (TextUtils.isEmpty(title)) {
            titleView.setText("");
            titleView.setVisibility(View.GONE);
        } else {
            hasTitle = true;
            titleView.setText(title);
        }
        return this;
    }

    public CustomAlertDialog setTitle(String title) {
        if (titleView == null) return this;
        if (TextUtils.isEmpty(title)) {
            titleView.setText("");
            titleView.setVisibility(View.GONE);
        } else {
            hasTitle = true;
            titleView.setText(title);
        }
        return this;
    }

    /**
     * Applies the has* flags to the views first, then declines to show for an Activity that is
     * destroyed or finishing, so no window is attached to it.
     */
    public void show() {
        updateViews();
        if (context == null) {
            return;
        }
        //判断Activity 是否有效
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed()) {
                //activity Destroyed
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
        }

        if (dialog != null) {
            dialog.show();
        }
    }


    /**
     * Primary look, used for the positive button and also for a lone negative button; colors are
     * ARGB, with dark text on the dark-mode background and white text otherwise.
     */
    public final void applyPositiveStyle(Button button) {
        button.setBackgroundResource(isDarkMode ? R.drawable.alert_dialog_btn_primary_dark : R.drawable.alert_dialog_btn_primary);
        button.setTextColor(isDarkMode ? 0xFF222222 : 0xFFFFFFFF);
    }

    /**
     * Secondary look, applied by updateViews() only when both buttons are shown.
     */
    public final void applyNegativeStyle(Button button) {
        button.setBackgroundResource(isDarkMode ? R.drawable.alert_dialog_btn_secondary_dark : R.drawable.alert_dialog_btn_secondary);
        button.setTextColor(isDarkMode ? 0xE6FFFFFF : 0xFF1A2029);
    }


    /**
     * Must run before the content setters: it binds the views, applies the theme colors, calls
     * reset() and creates the Dialog. Calling it again inflates new views and a new Dialog, so
     * earlier content is lost.
     */
    public CustomAlertDialog build() {
        if (context == null) {
            return this;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert_dialog, null);

        // bind controls
        bgLayout = view.findViewById(R.id.lLayout_bg);
        titleView = view.findViewById(R.id.txt_title);
        messageView = view.findViewById(R.id.txt_msg);
        negativeButton = view.findViewById(R.id.btn_neg);
        positiveButton = view.findViewById(R.id.btn_pos);
        dividerLine = view.findViewById(R.id.img_line);
        tipLayout = view.findViewById(R.id.ll_tip_next);

        // Read once here; applyPositiveStyle() and applyNegativeStyle() reuse this value, so a
        // theme change after build() is not picked up.
        isDarkMode = ThemeUtils.isDarkMode(context);

        bgLayout.setBackgroundResource(isDarkMode ? R.drawable.alert_dialog_card_dark : R.drawable.alert_dialog_card);

        int textColor = isDarkMode ? 0xE6FFFFFF : 0xFF1A2029;
        titleView.setTextColor(textColor);
        messageView.setTextColor(textColor);

        CheckBox checkBox = view.findViewById(R.id.cb_tip);
        // The checkbox state is saved to AppConfig under one of two settings, chosen by comparing
        // the current title text with one fixed string: a match writes setSwitchNewChat, and any
        // other title writes setSwitchKeepChat.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            String title = titleView.getText().toString();
            if (TextUtils.equals("切换模式将开启新对话", title)) {
                AppConfig.getInstance().setSwitchNewChat(isChecked);
            } else {
                AppConfig.getInstance().setSwitchKeepChat(isChecked);
            }
        });
        // reset to default
        reset();

        // init dialog
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        // Content setters called before this point had no views, and reset() above has cleared
        // their flags, so content must be set after build() returns.
        dialog.setContentView(view);
        // Every dismissal passes through onDismiss(), including a back press and an outside touch.
        dialog.setOnDismissListener(this::onDismiss);

        // init scale
        Window window = dialog.getWindow();
        // Without a display from the constructor, the window keeps its default size.
        if (window != null && display != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Leaves 40dp of margin on each side: if dp2px(context, 40) returns 120, a
            // 1080-pixel-wide display gives 1080 - 240 = 840 pixels.
            layoutParams.width = display.getWidth() - ScreenUtils.dp2px(context, 40) * 2;
            layoutParams.dimAmount = 0.3f;

            // 平板上限制最大宽度
            if (context instanceof Activity && ScreenUtils.isLargeScreen((Activity) context) && layoutParams.width > ScreenUtils.dp2px(context, ScreenUtils.PAD_DIALOG_WIDTH)) {
                layoutParams.width = ScreenUtils.dp2px(context, ScreenUtils.PAD_DIALOG_WIDTH);
            }

            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
        // updateViews() treats a null rootView as not yet built and does nothing.
        rootView = view;
        return this;
    }

    /**
     * A button listener sets dismissedByButton first, so its own dismissal is absorbed here and
     * the flag is reset. Anything else, such as a back press, an outside touch, dismiss() from
     * code or the default button from updateViews(), clicks the negative button. That button's
     * listener from setNegativeButton, if one is set, runs the caller's callback and calls
     * dismiss() again on the closing dialog.
     */
    private void onDismiss(DialogInterface dialog) {
        if (dismissedByButton) {
            dismissedByButton = false;
            return;
        }
        // default call negative onClick first
        negativeButton.performClick();
        // performClick() may have set the flag through the negative listener; clearing it keeps
        // the next dismissal from being taken as a button click.
        dismissedByButton = false;
    }

    /**
     * Goes through onDismiss() like any other dismissal, so unless a button listener started it,
     * it ends in a click on the negative button.
     */
    public void dismiss() {
        //判断Activity 是否有效
        if (context == null) {
            return;
        }
        // A destroyed Activity is left to tear the dialog down itself; a finishing one still
        // dismisses it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed()) {
                //activity Destroyed
                return;
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * False before build(), since dialog is still null.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Sets a fixed two-line message whose span at hard-coded character offsets 44 to 60 is blue
     * and clickable; these offsets must move with any change to the text.
     */
    public CustomAlertDialog setAppreciationMessage(Activity activity) {
        hasMessage = true;
        String str = "开启赞赏能力，请先完成支付宝AI钱包开通，即将跳转至支付宝进行下一步操作\n" +
                "我已阅读并确认《星河问答平台赞赏功能使用协议》";
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue, null)), 44, 60, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View widget) {
                Analytics.getInstance().sendPerf("denglu", "check_agr");
                try {
                    // The target Activity is looked up by class name, so this code has no
                    // compile-time reference to it; if the class is absent, the click does
                    // nothing.
                    Intent intent = new Intent(activity, Class.forName("com.torrator.qingyan.setting.CWebviewActivity"));
                    // The page address is the configured baseUrl plus a fixed path.
                    intent.putExtra("url", AppConfig.getInstance().baseUrl + "/legal/appreciationFunction");
                    intent.putExtra("title", "星河问答平台赞赏功能使用协议");
                    activity.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // do nothing.
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线
            }
        }), 44, 60, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // A transparent highlight hides the background that LinkMovementMethod draws on a tapped
        // link, and the movement method is what makes the clickable spans respond to taps.
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);
        return this;
    }

    /**
     * Same construction as setAppreciationMessage() with a shorter lead text, so the link covers
     * offsets 23 to 39 and opens the same page.
     */
    public CustomAlertDialog setRewardMessage(Activity activity) {
        hasMessage = true;
        String str = "可以通过支付宝赞赏激励创作者哦\n我已阅读并确认《星河问答平台赞赏功能使用协议》";
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue, null)), 23, 39, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View widget) {
                Analytics.getInstance().sendPerf("denglu", "check_agr");
                try {
                    Intent intent = new Intent(activity, Class.forName("com.torrator.qingyan.setting.CWebviewActivity"));
                    intent.putExtra("url", AppConfig.getInstance().baseUrl + "/legal/appreciationFunction");
                    intent.putExtra("title", "星河问答平台赞赏功能使用协议");
                    activity.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // do nothing.
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线
            }
        }), 23, 39, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);
        return this;
    }

    /**
     * Calls the Dialog directly, so it needs build() first.
     */
    public CustomAlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * Single-line variant in which offsets 5 to 20 link to a different legal page under baseUrl.
     */
    public CustomAlertDialog setOperatorAgreementMessage(Activity activity) {
        hasMessage = true;
        String str = "阅读并同意《运营商二要素验证用户授权书》";
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue, null)), 5, 20, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View widget) {
                Analytics.getInstance().sendPerf("denglu", "check_agr");
                try {
                    Intent intent = new Intent(activity, Class.forName("com.torrator.qingyan.setting.CWebviewActivity"));
                    intent.putExtra("url", AppConfig.getInstance().baseUrl + "/legal/twoFactorVerification");
                    intent.putExtra("title", "运营商二要素验证用户授权书");
                    activity.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // do nothing.
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线
            }
        }), 5, 20, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);

        return this;
    }

    /**
     * Shows or hides the checkbox row; updateViews() never touches it, and before build() the call
     * does nothing.
     */
    public CustomAlertDialog setTipVisible(boolean visible) {
        if (tipLayout != null) {
            tipLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * Builds the message from the first three entries' texts, followed by a full-width comma and
     * tips: texts "A", "B" and "C" with tips "T" give "ABC，T", with links over 0-1, 1-2 and 2-3.
     * With fewer than three entries, or null, the message view keeps its old text, but hasMessage
     * is already true, so the view is shown anyway.
     */
    public CustomAlertDialog setPrivacyTip(String tips, List<PrivacyBean> privacyList, Activity activity) {
        hasMessage = true;
        if (privacyList == null || privacyList.size() < 3) {
            return this;
        }
        String str = privacyList.get(0).getText() + privacyList.get(1).getText() + privacyList.get(2).getText() + "，" + tips;
        SpannableString spannableString = new SpannableString(str);
        for (int i = 0; i < 3; i++) {
            String text = privacyList.get(i).getText();
            // indexOf finds the first occurrence, so two entries with equal text both link the
            // same range.
            int indexStart = spannableString.toString().indexOf(text);
            int indexEnd = indexStart + text.length();
            spannableString.setSpan(new ForegroundColorSpan(context.getColor(R.color.blue)), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The loop index is copied into an effectively final local so the anonymous listener
            // can capture it.
            int finalI = i;
            spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
                @Override
                public void onClick(View widget) {
                    Analytics.getInstance().sendPerf("denglu", "check_agr");
                    try {
                        Intent intent = new Intent(activity, Class.forName("com.torrator.qingyan.setting.CWebviewActivity"));
                        // Each link opens its own entry's url, with the entry's name as the page
                        // title.
                        intent.putExtra("url", privacyList.get(finalI).getUrl());
                        intent.putExtra("title", privacyList.get(finalI).getName());
                        activity.startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        // do nothing.
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);  //去掉下划线
                    // The clickable span also sets the phone_code_resend color on the paint, on
                    // the same range as the blue ForegroundColorSpan.
                    ds.setColor(context.getColor(R.color.phone_code_resend));
                }
            }), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);
        return this;
    }

    /**
     * Hides every section and clears the has* flags; views become visible again only through
     * updateViews(). Before build(), bgLayout is null and only the flags change.
     */
    public CustomAlertDialog reset() {
        if (bgLayout != null) {
            titleView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        }
        hasTitle = false;
        hasMessage = false;
        hasPositiveButton = false;
        hasNegativeButton = false;
        return this;
    }

    /**
     * Maps the flags to views. With no title and no message, an empty title shows; with no
     * buttons, a positive button with empty text dismisses; with both buttons, each gets its own
     * style and the divider shows; a lone button of either kind gets the positive style. Views are
     * only made visible here, never hidden, so reset() must hide them first.
     */
    public final void updateViews() {
        if (rootView == null) {
            return;
        }

        if (!hasTitle && !hasMessage) {
            titleView.setText("");
            titleView.setVisibility(View.VISIBLE);
        }

        if (hasTitle) {
            titleView.setVisibility(View.VISIBLE);
        }

        if (hasMessage) {
            messageView.setVisibility(View.VISIBLE);
        }

        // The default button calls dismiss() without setting dismissedByButton, so onDismiss()
        // still performs a click on the negative button.
        if (!hasPositiveButton && !hasNegativeButton) {
            positiveButton.setText("");
            positiveButton.setVisibility(View.VISIBLE);
            applyPositiveStyle(positiveButton);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        if (hasPositiveButton && hasNegativeButton) {
            positiveButton.setVisibility(View.VISIBLE);
            applyPositiveStyle(positiveButton);
            negativeButton.setVisibility(View.VISIBLE);
            applyNegativeStyle(negativeButton);
            dividerLine.setVisibility(View.VISIBLE);
        }

        if (hasPositiveButton && !hasNegativeButton) {
            positiveButton.setVisibility(View.VISIBLE);
            applyPositiveStyle(positiveButton);
        }

        if (!hasPositiveButton && hasNegativeButton) {
            negativeButton.setVisibility(View.VISIBLE);
            // A lone negative button is styled with applyPositiveStyle, the same as a lone
            // positive one.
            applyPositiveStyle(negativeButton);
        }
    }

    /**
     * Two fixed-offset links in one sentence: 11 to 17 opens the agreement page and 18 to 24 the
     * privacy page, both taken from string resources, and each click sends its own analytics
     * event.
     */
    public CustomAlertDialog setRegisterAgreementMessage(Activity activity) {
        hasMessage = true;
        String str = "勾选即代表您阅读并同意《用户协议》与《隐私政策》，未注册号码将自动注册";
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue, null)), 11, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue, null)), 18, 24, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View widget) {
                Analytics.getInstance().sendPerf("denglu", "check_agr");
                try {
                    Intent intent = new Intent(activity, Class.forName("com.torrator.qingyan.setting.CWebviewActivity"));
                    intent.putExtra("url", activity.getResources().getString(R.string.agreement_url));
                    intent.putExtra("title", activity.getResources().getString(R.string.agreement_title));
                    activity.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // do nothing.
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线
            }
        }), 11, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
            @Override
            public void onClick(View widget) {
                Analytics.getInstance().sendPerf("denglu", "check_pri");
                try {
                    Intent intent = new Intent(activity, Class.forName("com.torrator.qingyan.setting.CWebviewActivity"));
                    intent.putExtra("url", activity.getResources().getString(R.string.privacy_url));
                    intent.putExtra("title", activity.getResources().getString(R.string.privacy_title));
                    activity.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // do nothing.
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线
            }
        }), 18, 24, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);
        return this;
    }

    /**
     * Unlike setTitle(int), this resolves the resource through the Dialog's Context, so it needs
     * build() first.
     */
    public CustomAlertDialog setMessage(int msg) {
        return setMessage(dialog.getContext().getString(msg));
    }

    public CustomAlertDialog setMessage(String msg) {
        // An empty message still counts, and the view shows blank. A flag set before build() is
        // cleared by the reset() inside build().
        hasMessage = true;
        if (messageView == null) return this;
        if (TextUtils.isEmpty(msg)) {
            messageView.setText("");
        } else {
            messageView.setText(msg);
        }
        return this;
    }

    /**
     * Passes the CharSequence through as is, so spans are kept; null becomes empty text.
     */
    public CustomAlertDialog setMessage(CharSequence msg) {
        hasMessage = true;
        if (messageView == null) return this;
        messageView.setText(msg == null ? "" : msg);
        return this;
    }

    public CustomAlertDialog setNegativeButton(int textId, int textColor, View.OnClickListener listener) {
        return setNegativeButton(context.getString(textId), textColor, listener);
    }

    /**
     * The order inside the listener matters: the flag is set before dismiss() so onDismiss() does
     * not click this button a second time, and the caller's callback runs before the dialog
     * closes.
     */
    public CustomAlertDialog setNegativeButton(String text, int color, final View.OnClickListener clickListener) {
        if (negativeButton == null) return this;
        hasNegativeButton = true;
        if ("".equals(text)) {
            negativeButton.setText("");
        } else {
            negativeButton.setText(text);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissedByButton = true;
                if (clickListener != null) clickListener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    /**
     * Returns the text inside the first pair of 《 》 brackets, matching lazily so the match stops
     * at the first closing bracket: "x《A》y《B》" gives "A", and text with no pair gives an empty
     * string.
     */
    public static String extractBookTitle(String title) {
        Pattern pattern = Pattern.compile("《(.*?)》");
        Matcher matcher = pattern.matcher(title);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Appends each entry's text to msg and links the first indexOf match of each. Because the
     * search covers msg too, an entry text that also appears in msg gets linked inside msg
     * instead. A null or empty list leaves the message view as it was, while hasMessage is already
     * true.
     */
    public CustomAlertDialog setPrivacyMessage(String msg, List<PrivacyBean> privacyList, Activity activity) {
        hasMessage = true;
        StringBuffer str = new StringBuffer(msg);
        if (privacyList == null || privacyList.size() < 1) {
            return this;
        }
        for (int i = 0; i < privacyList.size(); i++) {
            str.append(privacyList.get(i).getText());
        }
        SpannableString spannableString = new SpannableString(str.toString());
        for (int i = 0; i < privacyList.size(); i++) {
            String text = privacyList.get(i).getText();
            int indexStart = spannableString.toString().indexOf(text);
            int indexEnd = indexStart + text.length();
            spannableString.setSpan(new ForegroundColorSpan(context.getColor(R.color.blue)), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            int finalI = i;
            spannableString.setSpan(new SafeClickableSpan(new SafeClickableSpan.SpanClickListener() {
                @Override
                public void onClick(View widget) {
                    // A click on an entry with no name is ignored; otherwise both the page title
                    // and the analytics value are the bracketed part of the name.
                    if (!TextUtils.isEmpty(privacyList.get(finalI).getName())) {
                        Analytics.getInstance().sendPerfWithValue("pay", "pay_deal_pop_detail", extractBookTitle(privacyList.get(finalI).getName()));
                        try {
                            Intent intent = new Intent(activity, Class.forName("com.torrator.qingyan.setting.CWebviewActivity"));
                            intent.putExtra("url", privacyList.get(finalI).getUrl());
                            intent.putExtra("title", CustomAlertDialog.extractBookTitle(privacyList.get(finalI).getName()));
                            activity.startActivity(intent);
                        } catch (ClassNotFoundException e) {
                            // do nothing.
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);  //去掉下划线
                    ds.setColor(context.getColor(R.color.phone_code_resend));
                }
            }), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);
        return this;
    }

    public CustomAlertDialog setPositiveButton(int textId, int textColor, View.OnClickListener listener) {
        return setPositiveButton(context.getString(textId), textColor, listener);
    }

    /**
     * Mirrors setNegativeButton(): the flag is set first so onDismiss() ignores this dismissal,
     * then the callback runs, then dismiss() is called.
     */
    public CustomAlertDialog setPositiveButton(String text, int color, final View.OnClickListener clickListener) {
        if (positiveButton == null) return this;
        hasPositiveButton = true;
        if ("".equals(text)) {
            positiveButton.setText("");
        } else {
            positiveButton.setText(text);
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissedByButton = true;
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                dismiss();
            }
        });
        return this;
    }

    /**
     * Changes only the alignment inside the message view; before build() it does nothing.
     */
    public CustomAlertDialog setMessageGravity(int gravity) {
        if (messageView != null) {
            messageView.setGravity(gravity);
        }
        return this;
    }

}
