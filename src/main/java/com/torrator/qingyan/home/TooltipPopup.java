/*
 * Shows a small popup whose content is a TextView with a star drawable as its background. The
 * popup is placed so that its bottom edge sits at the given y. The PopupWindow is created once per
 * instance with wrap-content size and closes on an outside touch; showIconTooltip can be called
 * repeatedly and dismiss hides it.
 */
package com.torrator.qingyan.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrator.qingyan.R;

import app.util3.AppContext;

/**
 * desc Tooltip
 ***/
public class TooltipPopup {
    public final PopupWindow popupWindow;
    public TooltipPopup(Context context) {
        //加载自定义布局
        @SuppressLint("InflateParams")
        View popupView = LayoutInflater.from(context).inflate(R.layout.custom_tooltip, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
    }

    public  void dismiss() {
        if (popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
    }

    public void showIconTooltip(View view, int index, int x, int y) {
        TextView textView = popupWindow.getContentView().findViewById(R.id.textViewTooltip);

        // The drawable name is built from the index, so index 3 looks up "icon_3_star";
        // getIdentifier returns 0 when no such drawable exists.
        String styleIcon = "icon_%d_star";
        String icon_name = String.format(styleIcon, index);
        @SuppressLint("DiscouragedApi")
        int resourceId = view.getResources().getIdentifier(icon_name,"drawable", AppContext.getInstance().getContext().getPackageName());
        textView.setBackgroundResource(resourceId);

        // Measuring with UNSPECIFIED gives the natural height before the popup is shown; that
        // height sizes the window and shifts it upward.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = textView.getMeasuredHeight();
        popupWindow.setHeight(height);
        // For example, y=500 and height 80 show the popup at y=420, so it sits just above the
        // point passed in.
        y = y - height;
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }
}
