/*
 * Shows an error panel with a message and a refresh control, passing taps on that control to a
 * registered listener and reporting each tap to the Sensors Data click tracker. Every constructor
 * calls init, which inflates the layout into this view and finds the child views, so they exist
 * before any setter runs. setErrorText stores the mode and both texts, then refreshErrorText picks
 * the message and whether the refresh control is visible.
 */
package com.torrator.qingyan.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.torrator.qingyan.R;

import app.logging.Logger;
import app.util.StringUtils;

public class NetworkErrorView extends LinearLayout {
    public TextView errorText;
    public LinearLayout refreshLayout;
    /**
     * Shown whenever the text chosen for the current mode is null or empty.
     */
    public String defaultText = "网络不给力，请稍后尝试";
    public boolean useAltText;
    public String primaryText;
    public String altText;
    public OnRefreshListener refreshListener;
    public View rootLayout;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public NetworkErrorView(Context context) {
        super(context);
        init(context);
    }

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NetworkErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // Passing true attaches the inflated views to this layout, so the findViewById calls below
        // search them.
        LayoutInflater.from(context).inflate(R.layout.view_network_error, this, true);
        rootLayout = findViewById(R.id.layout_root);
        errorText = findViewById(R.id.tv_neterror);
        refreshLayout = findViewById(R.id.ll_webview_refresh);
        refreshLayout.setOnClickListener(this::handleClick);
        // Both custom texts are still null here, so the default message shows with refresh
        // visible.
        refreshErrorText();
        // A long-clickable view's default onTouchEvent consumes touches, so taps on the panel stay
        // off views underneath.
        setLongClickable(true);
    }

    private void handleClick(View view) {
        OnRefreshListener listener = refreshListener;
        // With no listener set, a tap is only tracked.
        if (listener != null) {
            listener.onRefresh();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public void setErrorText(boolean hideRefresh, String primaryText, String altText) {
        // Example: setErrorText(true, "a", "") hides refresh and shows defaultText, since the alt
        // text is empty.
        useAltText = hideRefresh;
        this.primaryText = primaryText;
        this.altText = altText;
        Logger.log("NetworkErrorView", "setDefaultText: " + hideRefresh + primaryText + altText);
        refreshErrorText();
    }

    // Alt mode hides the refresh button; an empty custom text falls back to the default message.
    public final void refreshErrorText() {
        if (useAltText) {
            refreshLayout.setVisibility(View.GONE);
            if (!StringUtils.isEmptyOrNull(altText)) {
                errorText.setText(altText);
            } else {
                errorText.setText(defaultText);
            }
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmptyOrNull(primaryText)) {
                errorText.setText(primaryText);
            } else {
                errorText.setText(defaultText);
            }
        }
    }

    public void setBlackBackground() {
        rootLayout.setBackgroundResource(R.color.qingying_black);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
