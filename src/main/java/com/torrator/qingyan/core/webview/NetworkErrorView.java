/*
 * A LinearLayout that inflates the network-error layout into itself and shows a message line plus
 * a refresh row. setDefaultText stores a refresh flag and two candidate messages, and updateText
 * then picks which message to show and whether the refresh row is visible. When the chosen message
 * is null or empty, defaultErrorMessage is shown instead. Tapping the refresh row calls the single
 * registered OnRefreshListener, if there is one. The two background setters only swap the colour
 * resource on the inflated root.
 */
package com.torrator.qingyan.core.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.Logger;
import app.util.StringUtils;

//仅仅用来展示网络连接错误
public class NetworkErrorView extends LinearLayout {

    /**
     * Fallback text used by updateText; changing it has no visible effect until updateText runs
     * again.
     */
    public String defaultErrorMessage = "网络不给力，请稍后尝试";

    public TextView errorText;


    public View rootLayout;

    /**
     * Picks the mode in updateText: true hides the refresh row and prefers alternateMessage, false
     * shows the row and prefers errorMessage.
     */
    public boolean hideRefresh;
    public String errorMessage;

    public String alternateMessage;
    public LinearLayout refreshLayout;
    public interface OnRefreshListener {
        void onRefresh();
    }
    /**
     * Only one listener is held; setOnRefreshListener replaces it, and while it is null a tap on
     * the refresh row does nothing.
     */
    public OnRefreshListener refreshListener;

    public NetworkErrorView(Context context) {
        super(context);
        init(context);
    }

    private void onRefreshClick(View view) {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NetworkErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Each constructor runs this right after super. The findViewById lookups below only succeed
     * because the layout is inflated into this view with attachToRoot true.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_network_error, this, true);
        rootLayout = (View) this.findViewById(R.id.layout_root);
        errorText = (TextView) findViewById(R.id.tv_neterror);
        refreshLayout = (LinearLayout)findViewById(R.id.ll_webview_refresh);
        refreshLayout.setOnClickListener(this::onRefreshClick);
        // Runs before setDefaultText can be called, so the starting state is the refresh row
        // visible with the default message, since hideRefresh is false and errorMessage is still
        // null.
        updateText();
        this.setLongClickable(true);
    }

    public void setDarkBackground() {
        rootLayout.setBackgroundResource(R.color.qingying_black);
    }

    public void setDefaultText(boolean hid_refresh, String error_message,String alternate_message){
        this.hideRefresh = hid_refresh;
        this.errorMessage = error_message;
        this.alternateMessage = alternate_message;
        Logger.log("NetworkErrorView","setDefaultText: "+hid_refresh+error_message+alternate_message);
        updateText();
    }

    /**
     * Final because it runs from the constructors through init, so a subclass cannot override it
     * and have its version run before its own fields are set. Example: setDefaultText(true, "x",
     * "") hides the refresh row and shows defaultErrorMessage, because the empty alternate message
     * is skipped and "x" is never consulted.
     */
    public final void updateText(){
        if(this.hideRefresh){
            refreshLayout.setVisibility(GONE);
            if(!StringUtils.isEmptyOrNull(this.alternateMessage)){
                errorText.setText(this.alternateMessage);
            }else{
                errorText.setText(this.defaultErrorMessage);
            }
        }else{
            refreshLayout.setVisibility(VISIBLE);
            if(!StringUtils.isEmptyOrNull(this.errorMessage)){
                errorText.setText(this.errorMessage);
            }else{
                errorText.setText(this.defaultErrorMessage);
            }
        }
    }

    public void setTranslucentBackground() {
        rootLayout.setBackgroundResource(R.color.black_with_70_alpha);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }


}
