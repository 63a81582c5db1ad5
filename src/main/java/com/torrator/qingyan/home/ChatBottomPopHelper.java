/*
 * Static helpers that drive the chat input's mode chip, with all state kept behind ChatBottomHost.
 * applyMode sets the chip's title and checked icon for an engine mode and routes the chip's click
 * to onModeClicked. onModeClicked leaves a mode in one of three ways: it switches "0" to "1", it
 * closes the mode directly, or it first asks for confirmation when a chat is unfinished. In that
 * last case ModeSwitchClickListener does the closing. openPreview opens the file-operate popup,
 * and its callback passes a chosen mode back through applyMode and setHintForMode.
 */
package com.torrator.qingyan.home;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.CustomAlertDialog;
import app.ui.popup.ChatPopupHelper;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.ToastUtils;
import app.util3.WindowUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.home.component.FileOperateLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields; every method is static and acts only through the host and the views passed in.
 */
public abstract class ChatBottomPopHelper {

    /**
     * Contract the chat screen implements: mode and engine getters, mode setters and the views
     * that make up the mode chip.
     */
    public interface ChatBottomHost {
        String getCurrentMode();
        String getEngineType();
        String getSessionId();
        boolean hasUnfinishedChat();
        void setMode(String mode);
        void refresh();
        void onModeUpdated();
        void refreshModeUi();
        void setCurrentPPtModel(String pptModel);
        void setHint(CharSequence hint);
        String getDefaultHint();
        String getAgentHint();
        void setSelectAll(boolean selectAll);
        void initPhotoView(FileOperateLayout fileOperateLayout);
        int getPosition();
        int getCount();
        Fragment getFragment();
        TextView getSubtitleView();
        TextView getTitleView();
        View getModeButton();
        ImageView getIconView();
    }


    /**
     * Entry point used by ModeSwitchClickListener and the preview callback; it does exactly what
     * hideViews does.
     */
    public static void hideViewsAndReset(View clearLayout, TextView textView, ChatBottomHost host) {
        hideViews(clearLayout, textView, host);
    }
    
    /**
     * Maps a mode string to the input hint; any mode not listed, including "", falls through to
     * the host's default hint.
     */
    public static void setHintForMode(ChatBottomHost host, String mode) {
        if (TextUtils.equals("engine_poster", mode)) {
            host.setHint( "海报、长图等创意设计一键生成");
        } else if (TextUtils.equals("engine_ppt", mode)) {
            host.setHint("告诉我PPT的主题和内容");
        } else if (TextUtils.equals("engine_research", mode)) {
            host.setHint("输入你想研究的主题");
        } else if (TextUtils.equals("illustrate", mode)) {
            host.setHint("上传pdf/ppt/word，获得图文并茂的解答");
        } else if (TextUtils.equals("code", mode)) {
            host.setHint("试试输入：帮我做一个贪吃蛇游戏");
        } else if (TextUtils.equals("engine_da", mode)) {
            host.setHint("上传CSV或Excel文件，开始分析数据");
        } else if (TextUtils.equals("engine_agent", mode)) {
            // Agent mode takes its hint from the host, and an empty one leaves the current hint
            // unchanged rather than resetting it.
            String hint = host.getAgentHint();
            if (!TextUtils.isEmpty(hint)) {
                host.setHint(hint);
            }
        } else {
            host.setHint(host.getDefaultHint());
        }
    }

    public static void hideViews(View clearLayout, TextView textView, ChatBottomHost host) {
        clearLayout.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        // Passing "" always lands in setHintForMode's default branch, so hiding the chip restores
        // the default hint.
        setHintForMode(host, "");
    }

    /**
     * Click handler for the chip; the last view argument is ignored.
     */
    public static void onModeClicked(ChatBottomHost host, View clearLayout, TextView textView, Activity activity, View _unused) {
        // Mode "0" is the state applyMode shows with the closed-network icon; clicking turns it to
        // "1" with a toast, without analytics or a refresh.
        if (TextUtils.equals("0", host.getCurrentMode())) {
            host.setMode("1");
            hideViews(clearLayout, textView, host);
            ToastUtils.showToastAsync("已开启自动联网");
            return;
        }
        // When the config locks mode switching, the mode is closed at once, even if a chat is
        // unfinished.
        if (AppConfig.getInstance().isModeSwitchLocked()) {
            // Reporting runs before setCurrentPPtModel and setMode so that it reads the engine
            // type before the host is reset.
            reportModeClose(host);
            host.setCurrentPPtModel("");
            host.setMode("1");
            hideViews(clearLayout, textView, host);
            host.refresh();
            return;
        }
        // Cancel does nothing; confirm runs ModeSwitchClickListener, which repeats the close steps
        // of the branch below.
        if (host.hasUnfinishedChat()) {
            new CustomAlertDialog(activity).build()
                    .setTitle("切换模式将开启新对话")
                    .setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？")
                    .setTipVisible(true)
                    .setNegativeButton("取消", R.color.gray, new EmptyClickListener())
                    .setPositiveButton("开启新对话", R.color.phone_code_resend, new ModeSwitchClickListener(host, clearLayout, textView))
                    .show();
        }
        else {
            reportModeClose(host);
            host.setCurrentPPtModel("");
            host.setMode("1");
            hideViews(clearLayout, textView, host);
            host.refresh();
        }
    }

    /**
     * Sends a "mode_close_click" click event whose ctvl is a short name for the engine type, for
     * example "engine_da" gives "data". Unknown types send "".
     */
    public static void reportModeClose(ChatBottomHost host) {
        String modeName = "";
        if (TextUtils.equals("engine_ppt", host.getEngineType())) {
            modeName = "ppt";
        } else if (TextUtils.equals("engine_poster", host.getEngineType())) {
            modeName = "poster";
        }
        if (TextUtils.equals("engine_research", host.getEngineType())) {
            modeName = "research";
        }
        if (TextUtils.equals("engine_da", host.getEngineType())) {
            modeName = "data";
        }
        if (TextUtils.equals("engine_agent", host.getEngineType())) {
            modeName = "agent";
        }
        Map params = new HashMap();
        params.put("ct", "mode_close_click");
        params.put("ctvl", modeName);
        Analytics.getInstance().sendClickWithParams("chat", params);
    }

    // 根据输入的模式切换至对应模式
    public static void applyMode(ChatBottomHost host, String mode, Activity activity) {
        Log.d("ChatBottomPopHelper", "setPPTSelectMode: " + mode);
        // Views are fetched from the host on every call, so the listener below captures the
        // current chip and subtitle views.
        TextView textView = host.getTitleView();
        TextView subTitleTextView = host.getSubtitleView();
        View clearLayout = host.getModeButton();
        host.getIconView();

        // 子菜单选中的点击事件
        clearLayout.setOnClickListener((theView) -> onModeClicked(host, clearLayout, subTitleTextView, activity, theView));

        // Engine modes only change the chip's text and icon; only "1" and "0" call host.setMode
        // here.
        if (TextUtils.equals(mode, "engine_ppt")) {
            textView.setText("PPT制作");
            PptModelHelper.setModeIcon(activity, R.drawable.icon_ppt_mode_check, textView);
        }
        else if (TextUtils.equals(mode, "engine_poster")) {
            textView.setText("创意海报");
            PptModelHelper.setModeIcon(activity, R.drawable.icon_chuangyi_mode_check, textView);

        }
        else if (TextUtils.equals(mode, "engine_research")) {
            textView.setText("研究报告");
            PptModelHelper.setModeIcon(activity, R.drawable.icon_yj_mode_check, textView);
        }
        else if (TextUtils.equals(mode, "engine_da")) {
            textView.setText("数据分析");
            PptModelHelper.setModeIcon(activity, R.drawable.icon_data_mode_check, textView);
        }
        else if (TextUtils.equals(mode, "engine_agent")) {
            textView.setText("Agent");
            PptModelHelper.setModeIcon(activity, R.drawable.icon_agent_mode_check, textView);
            // The agent subtitle appears only when the remaining count is exactly 0, and then a
            // usage tip may be shown on it.
            int count = AppConfig.getInstance().getAgentRemainingCount(activity);
            if (count == 0) {
                subTitleTextView.setVisibility(View.VISIBLE);
                PptModelHelper.tryShowAgentUsageTip(activity, subTitleTextView);
            } else {
                subTitleTextView.setVisibility(View.GONE);
            }
            // The click listener is attached whether or not the subtitle is visible.
            subTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PptModelHelper.showAgentUsageTip(activity, subTitleTextView);
                }
            });
        } else if (TextUtils.equals(mode, "1")) {
            // "1" clears the title text but sets no icon here.
            textView.setText("");
            host.setMode(mode);
        } else if (TextUtils.equals(mode, "0")){
            host.setMode(mode);
            textView.setText("");
            PptModelHelper.setModeIcon(activity, R.drawable.icon_net_mode_close, textView);
        }
        // Runs for every mode, including unknown ones that match no branch above.
        host.refreshModeUi();
        // Select-all is set only when position equals count.
        if(host.getPosition() == host.getCount()){
            host.setSelectAll(true);
        }
    }

    // 处理文件预览
    public static void openPreviewEntry(ChatBottomHost host) {
        // Public entry that goes straight to openPreview.
        openPreview(host);
    }

    /**
     * Returns silently if the fragment is detached, the activity is missing or finishing, or the
     * window or decor view is null; the decor view is the popup's anchor.
     */
    public static void openPreview(ChatBottomHost host) {
        Fragment chatFragment = host.getFragment();
        if (chatFragment == null || !chatFragment.isAdded()) {
            return;
        }
        final Activity activity = chatFragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View rootView = window.getDecorView();
        if (rootView == null) {
            return;
        }


        // The keyboard is hidden before the popup is shown.
        WindowUtils.hideKeyboard(activity, activity);
        ChatPopupHelper.showFileOperateDialog(activity, host.getEngineType(), rootView, host.getCurrentMode(), host.getSessionId(), host.hasUnfinishedChat(), new ChatPopupHelper.PopupActionCallback() {
            @Override
            public void initPhotoview(FileOperateLayout fileOperateLayout) {
                host.initPhotoView(fileOperateLayout);
            }

            @Override
            public void onClose() {
                ChatPopupHelper.PopupActionCallback.super.onClose();
            }

            @Override
            public void setCurrentPPtModel(String modeName) {
                // An empty name means the mode was cleared: the same reset as closing a mode, but
                // with no analytics and no refresh.
                if (TextUtils.isEmpty(modeName)) {
                    host.setCurrentPPtModel("");
                    host.setMode("1");
                    hideViewsAndReset(host.getModeButton(), host.getSubtitleView(), host);
                } else {
                    // "1" and "0" are network states, not engine models, so they never overwrite
                    // the stored PPT model.
                    if (!TextUtils.equals("1", modeName) && !TextUtils.equals("0",modeName)){
                        host.setCurrentPPtModel(modeName);
                    }
                    // Order matters: the chip is updated first, then the host is notified, then
                    // the hint follows the new mode.
                    applyMode(host, modeName, activity);

                    host.onModeUpdated();
                    setHintForMode(host, modeName);
                }
            }


        });

    }
}
