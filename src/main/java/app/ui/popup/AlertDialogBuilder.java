/*
 * Builds and shows a centred dialog with an optional title, an optional message and up to two
 * buttons, laid out from a fixed inflated layout. A caller constructs it with a Context, calls
 * build() to inflate the views and create the Dialog, then chains setTitle, setMessage,
 * setPositiveButton and setNegativeButton, and finally calls show(). The setters only fill views
 * and set the has* flags. show() passes those flags to applyButtonLayout, which decides what
 * becomes visible and which button backgrounds to use. The setters and show() use views and the
 * dialog created in build(), so build() must run first. reset() hides everything again and clears
 * the flags, so one built instance can be reused.
 */
package app.ui.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;

public class AlertDialogBuilder {

    private Context context;
    private Dialog dialog;
    private LinearLayout background;
    private TextView txt_title;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;
    private ImageView img_line;
    /**
     * Taken once in the constructor; build() reads its width to size the dialog window.
     */
    private Display display;

    private boolean hasTitle = false;
    private boolean hasMessage = false;
    private boolean hasPositiveButton = false;
    private boolean hasNegativeButton = false;

    public AlertDialogBuilder(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Each call inflates fresh views and creates a new Dialog, replacing any earlier ones, then
     * sizes the window and centres it; returns this so setters can be chained.
     */
    @SuppressLint("ResourceAsColor")
    public AlertDialogBuilder build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert_dark_mode_dialog, null);

        background = view.findViewById(R.id.lLayout_bg);
        txt_title = view.findViewById(R.id.txt_title);
        txt_msg = view.findViewById(R.id.txt_msg);
        btn_neg = view.findViewById(R.id.btn_neg);
        btn_pos = view.findViewById(R.id.btn_pos);
        img_line = view.findViewById(R.id.img_line);

        // Runs after the lookups, so background is non-null and every optional view is hidden;
        // only what the setters later enable becomes visible in show().
        reset();
        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The width is 85% of the display width; for example, a 1080 px wide display gives 918
            // px.
            lp.width = (int) (display.getWidth() * 0.85);
            // 平板模式，动态设置最大值
            if (context instanceof Activity && ScreenUtils.isLargeScreen((Activity) context)) {
                // On a large screen attached to an Activity, the width is capped at
                // TABLET_MAX_WIDTH converted from dp; smaller widths are kept.
                if (lp.width > ScreenUtils.dp2px(context, ScreenUtils.TABLET_MAX_WIDTH)) {
                    lp.width = ScreenUtils.dp2px(context, ScreenUtils.TABLET_MAX_WIDTH);
                }
            }

            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Views are hidden only once build() has created them (background non-null), but the flags are
     * cleared in every case, so calling this early is harmless.
     */
    public AlertDialogBuilder reset() {
        if (background != null) {
            txt_title.setVisibility(View.GONE);
            txt_msg.setVisibility(View.GONE);
            btn_neg.setVisibility(View.GONE);
            btn_pos.setVisibility(View.GONE);
            img_line.setVisibility(View.GONE);
        }

        hasTitle = false;
        hasMessage = false;
        hasPositiveButton = false;
        hasNegativeButton = false;

        return this;
    }

    /**
     * Only ever makes views visible and never hides them, so it relies on reset() having hidden
     * everything first; called from show() just before display.
     */
    private void applyButtonLayout(){
        // 设置标题
        if (!hasTitle && !hasMessage) {
            txt_title.setText("");
            txt_title.setVisibility(View.VISIBLE);
        }


        if (hasTitle) {
            // 如果有标题则显示标题
            txt_title.setVisibility(View.VISIBLE);
        }
        // 设置消息
        if (hasMessage) {
            txt_msg.setVisibility(View.VISIBLE);
        }
        //无按钮的处理
        if (!hasPositiveButton && !hasNegativeButton) {
            btn_pos.setText("");
            btn_pos.setVisibility(View.VISIBLE);
            btn_pos.setBackgroundResource(R.drawable.alert_dialog_selector_dark_mode);
            btn_pos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        //双按钮的处理
        if (hasPositiveButton && hasNegativeButton) {
            btn_pos.setVisibility(View.VISIBLE);
            btn_pos.setBackgroundResource(R.drawable.alert_dialog_right_dark_mode_selector);
            btn_neg.setVisibility(View.VISIBLE);
            btn_neg
                    .setBackgroundResource(R.drawable.alert_dialog_left_selector_dark_mode);
            img_line.setVisibility(View.VISIBLE);
        }
        //单按钮的处理 正按钮
        if (hasPositiveButton && !hasNegativeButton) {
            btn_pos.setVisibility(View.VISIBLE);
            btn_pos
                    .setBackgroundResource(R.drawable.alert_dialog_selector_dark_mode);
        }
        //单按钮的处理 只有负按钮
        if (!hasPositiveButton && hasNegativeButton) {
            btn_neg.setVisibility(View.VISIBLE);
            btn_neg
                    .setBackgroundResource(R.drawable.alert_dialog_selector_dark_mode);
        }
    }

    public AlertDialogBuilder setMessage(String msg) {
        hasMessage = true;

        // Null or empty text becomes an empty message; the view is still made visible because
        // hasMessage is set.
        if (TextUtils.isEmpty(msg)) {
            txt_msg.setText("");
        } else {
            txt_msg.setText(msg);
        }

        return this;
    }

    /***
     * 设置负按钮
     *
     * @param textColorRes
     *            字体颜色，-1 时使用默认颜色
     */
    public AlertDialogBuilder setNegativeButton(String text, int textColorRes, final View.OnClickListener listener) {
        hasNegativeButton = true;

        if ("".equals(text)) {
            btn_neg.setText("");
        } else {
            btn_neg.setText(text);
        }

        // -1 selects R.color.action_sheet_blue; any other value must be a colour resource id,
        // because ContextCompat.getColor throws for an unknown id.
        if (textColorRes == -1)
            textColorRes = R.color.action_sheet_blue;
        btn_neg.setTextColor(ContextCompat.getColor(context, textColorRes));

        // The wrapper runs the caller's listener if there is one and then always dismisses; a null
        // listener gives a button that only closes the dialog.
        btn_neg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });

        return this;
    }

    /**
     * 设置正按钮
     *
     * @param textColorRes
     *            字体颜色，-1 时使用默认颜色
     */
    public AlertDialogBuilder setPositiveButton(String text, int textColorRes, final View.OnClickListener listener) {
        // Mirrors setNegativeButton: sets the flag, the text, the colour (-1 for the default) and
        // a click handler that calls the listener and then dismisses.
        hasPositiveButton = true;

        if ("".equals(text)) {
            btn_pos.setText("");
        } else {
            btn_pos.setText(text);
        }

        if (textColorRes == -1)
            textColorRes = R.color.action_sheet_blue;
        btn_pos.setTextColor(ContextCompat.getColor(context, textColorRes));

        btn_pos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });

        return this;
    }

    public AlertDialogBuilder setTitle(String title) {
        hasTitle = true;

        // A null or empty title falls back to a fixed default string rather than an empty header.
        if (TextUtils.isEmpty(title)) {
            txt_title.setText("提示");
        } else {
            txt_title.setText(title);
        }

        return this;
    }


    /**
     * Applies the layout on every call, so changes made by the setters since the last show are
     * picked up; dialog is null until build() has run.
     */
    public void show() {
        applyButtonLayout();
        dialog.show();
    }
}
