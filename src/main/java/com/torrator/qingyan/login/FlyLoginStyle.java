/*
 * Picks the colours, drawables and rounded shapes for the login sheet according to dark mode,
 * which is read once in the constructor. applyStyle finds each view of the sheet by id and styles
 * it. It passes the phone box and the main buttons to applyPhoneBoxStyle and applyButtonStyle,
 * which are also public so the screen can restyle those views as their state changes. Rounded
 * backgrounds are built in code with GradientDrawable; sizes are given in dp and converted with
 * the context's display density.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.feature.login.R;

import app.util3.ThemeUtils;

final class FlyLoginStyle {

    /**
     * ARGB colour ints. The getters below pick the light or dark member of each pair.
     */
    private static final int COLOR_TITLE_LIGHT = 0xFF1A2029;
    private static final int COLOR_SUB_LIGHT = 0xFFB0B7C0;
    private static final int COLOR_DIVIDER_LIGHT = 0xFFD3D7DD;
    private static final int COLOR_LINK_LIGHT = 0xFF3D64D8;
    private static final int COLOR_SWITCH_LIGHT = 0xFF4F5866;
    private static final int COLOR_TITLE_DARK = 0xFFFFFFFF;
    private static final int COLOR_SUB_DARK = 0xFF9AA3AF;
    private static final int COLOR_LINK_DARK = 0xFF7B98E5;
    private static final int COLOR_SWITCH_DARK = 0xFF9AA3AF;
    private static final int COLOR_INPUT_DARK = 0x33FFFFFF;
    private static final int COLOR_BTN_DARK = 0xFFE7E8E9;
    private static final int COLOR_BTN_TEXT_DARK = 0xFF222222;
    /**
     * One error colour serves both modes.
     */
    private static final int COLOR_ERROR = 0xFFF94242;

    private final Context mContext;
    /**
     * Read only once, so an instance keeps styling for the mode it saw when it was created.
     */
    private final boolean mDark;

    public FlyLoginStyle(Context context) {
        mContext = context;
        mDark = ThemeUtils.isDarkMode(context);
    }

    public int getTitleColor() {
        return mDark ? COLOR_TITLE_DARK : COLOR_TITLE_LIGHT;
    }

    public int getSubTextColor() {
        return mDark ? COLOR_SUB_DARK : COLOR_SUB_LIGHT;
    }

    public int getSwitchTextColor() {
        return mDark ? COLOR_SWITCH_DARK : COLOR_SWITCH_LIGHT;
    }

    public int getResendColor() {
        return mDark ? COLOR_LINK_DARK : COLOR_LINK_LIGHT;
    }

    /** 取号加载动画资源。 */
    public int getLoadingAnimRes() {
        return mDark ? R.drawable.fly_loading_dark_anim : R.drawable.fly_loading_white_anim;
    }

    public int getHintTextColor() {
        // Light mode uses the title colour for hints, not the sub-text colour that dark mode uses.
        return mDark ? COLOR_SUB_DARK : COLOR_TITLE_LIGHT;
    }

    public int getCodeTipColor() {
        // 浅色复用 phone_code_tip。
        return mDark ? COLOR_SUB_DARK
                : ContextCompat.getColor(mContext, R.color.phone_code_tip);
    }

    public void applyStyle(Activity activity) {
        final int title = getTitleColor();
        final int sub = getSubTextColor();
        // Holds the same value as getSwitchTextColor().
        final int switchSmall = mDark ? COLOR_SWITCH_DARK : COLOR_SWITCH_LIGHT;

        // Every id looked up here must exist in the activity's layout, or the cast or method call
        // on a null view throws.
        activity.findViewById(R.id.fly_sheet).setBackgroundResource(
                mDark ? R.drawable.fly_sheet_bg_dark : R.drawable.fly_sheet_bg);

        ((TextView) activity.findViewById(R.id.fly_help)).setTextColor(sub);
        ((TextView) activity.findViewById(R.id.fly_title)).setTextColor(title);
        ((TextView) activity.findViewById(R.id.fly_phone)).setTextColor(title);
        ((TextView) activity.findViewById(R.id.fly_operator)).setTextColor(sub);
        ((TextView) activity.findViewById(R.id.fly_check_tip)).setTextColor(title);
        ((TextView) activity.findViewById(R.id.fly_code_resend)).setTextColor(getResendColor());
        ((TextView) activity.findViewById(R.id.fly_privacy_text)).setTextColor(sub);

        // 验证码盒（CodeInputView2）：深色时注入常态 / 聚焦 / 错误三态的只描边圆角背景。
        CodeInputView2 code = (CodeInputView2) activity.findViewById(R.id.fly_code_input);
        // In light mode the boxes keep their default backgrounds; only the text colour and
        // typeface below change.
        if (mDark) {
            code.setBoxBackgrounds(
                    createStrokeBackground(12f, 0x33FFFFFF),
                    createStrokeBackground(12f, 0xFFFFFFFF),
                    createStrokeBackground(12f, COLOR_ERROR));
        }
        code.setBoxTextColor(title);
        // Only EditText children are restyled; any other child views of the input are skipped.
        for (int i = 0; i < code.getChildCount(); i++) {
            View child = code.getChildAt(i);
            if (child instanceof EditText) {
                EditText box = (EditText) child;
                box.setTextSize(24); // 数字加大加粗
                box.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                // API 33 起设置自定义光标。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    box.setTextCursorDrawable(R.drawable.fly_cursor_code);
                }
            }
        }

        // Assumes the label is the first child of each switch row.
        ViewGroup toCode = activity.findViewById(R.id.fly_switch_to_code);
        ((TextView) toCode.getChildAt(0)).setTextColor(switchSmall);
        ViewGroup toOnekey = activity.findViewById(R.id.fly_switch_to_onekey);
        ((TextView) toOnekey.getChildAt(0)).setTextColor(switchSmall);
        ((ImageView) activity.findViewById(R.id.fly_arrow_to_code)).setColorFilter(switchSmall);
        ((ImageView) activity.findViewById(R.id.fly_arrow_to_onekey)).setColorFilter(switchSmall);

        TextView code86 = activity.findViewById(R.id.fly_country_code);
        // The country code's background is cleared in both modes.
        code86.setBackgroundColor(Color.TRANSPARENT);
        code86.setTextColor(title);
        activity.findViewById(R.id.fly_phone_divider).setBackgroundColor(
                mDark ? 0x33FFFFFF : COLOR_DIVIDER_LIGHT);
        ((ImageView) activity.findViewById(R.id.fly_chevron)).setColorFilter(title);

        TextView phone = activity.findViewById(R.id.fly_phone_input);
        phone.setTextColor(title);
        phone.setHintTextColor(sub);

        // 手机号输入盒初始为常态（无错误、未聚焦）。
        applyPhoneBoxStyle(activity.findViewById(R.id.fly_phone_box), false, false);

        // 主按钮：深色用高对比浅按钮，浅色用资源背景。
        applyButtonStyle((TextView) activity.findViewById(R.id.fly_btn_onekey));
        applyButtonStyle((TextView) activity.findViewById(R.id.fly_btn_getcode));

        // 协议区勾选框背景。
        activity.findViewById(R.id.fly_privacy_check).setBackgroundResource(
                mDark ? R.drawable.fly_checkbox_dark : R.drawable.fly_checkbox);
    }

    /**
     * Two flags give three looks. Neither flag gives the resting style. When broken is set, the
     * stroke is the error colour even if focused is also set. In light mode the stroke shape gets
     * a white fill; in dark mode it keeps the transparent fill from createStrokeBackground.
     */
    public void applyPhoneBoxStyle(View box, boolean broken, boolean focused) {
        if (!broken && !focused) {
            if (mDark) {
                // 深色常态：半透明白描边胶囊。
                box.setBackground(createStrokeBackground(24f, 0x33FFFFFF));
            } else {
                // 浅色常态：药丸背景资源。
                box.setBackgroundResource(R.drawable.fly_phone_pill);
            }
            return;
        }
        int stroke = broken ? COLOR_ERROR : getTitleColor();
        GradientDrawable bg = createStrokeBackground(24f, stroke);
        if (!mDark) {
            // 浅色聚焦/错误保持白底，只变描边色。
            bg.setColor(0xFFFFFFFF);
        }
        box.setBackground(bg);
    }

    public void applyDialogStyle(View dialog, TextView title, TextView ok) {
        // In light mode the OK button keeps its layout styling; only dark mode replaces its
        // background and text colour.
        dialog.setBackgroundResource(mDark ? R.drawable.fly_dialog_bg_dark : R.drawable.fly_dialog_bg);
        title.setTextColor(getTitleColor());
        if (mDark) {
            ok.setBackground(createSolidBackground(22f, COLOR_BTN_DARK));
            ok.setTextColor(COLOR_BTN_TEXT_DARK);
        }
    }

    public final void applyButtonStyle(TextView button) {
        // Dark mode builds the button shape in code, while light mode uses a drawable resource
        // with white text.
        if (mDark) {
            button.setBackground(createSolidBackground(24f, COLOR_BTN_DARK));
            button.setTextColor(COLOR_BTN_TEXT_DARK);
        } else {
            button.setBackgroundResource(R.drawable.fly_btn_main);
            button.setTextColor(0xFFFFFFFF);
        }
    }

    /** 纯色圆角背景。 */
    public final GradientDrawable createSolidBackground(float radiusDp, int color) {
        GradientDrawable background = new GradientDrawable();
        // The radius is given in dp and converted here; for example, 24 dp at density 3.0 gives 72
        // px.
        background.setCornerRadius(dpToPx(radiusDp));
        background.setColor(color);
        return background;
    }

    /**
     * 只描边不填充的圆角背景，描边粗细 1dp。
     */
    public final GradientDrawable createStrokeBackground(float radiusDp, int strokeColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(radiusDp));
        bg.setColor(Color.TRANSPARENT);
        // The stroke width is cut to an int: 1 dp at density 1.5 gives 1 px, and at density 2.75
        // gives 2 px.
        bg.setStroke((int) dpToPx(1f), strokeColor);
        return bg;
    }

    public final float dpToPx(float dp) {
        // The density is read on every call, so the value follows the context's current resources.
        return dp * mContext.getResources().getDisplayMetrics().density;
    }
}
