/*
 * Restyles an inherited chat screen for a dark backdrop and adds a custom input bar and a "more"
 * menu. onViewCreated registers two activity-result launchers, hooks the input bar's voice and
 * send callbacks back into the fragment, and turns many inherited views transparent or recolors
 * them. The menu offers rename, share, rate, shortcut and restart; rename and restart open screens
 * through the launchers. A RESULT_OK from either screen becomes a named action passed to
 * dispatchAction. The show and hide overrides keep the input bar's visibility in step with the
 * inherited input layout.
 */
package com.torrator.qingyan.home.quaderio;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.torrator.qingyan.R;
import com.torrator.qingyan.homepager.LLJConfirmRebootActivity;
import com.torrator.qingyan.homepager.LLJInputView;
import com.torrator.qingyan.homepager.LLJModifyInfoActivity;

import event.MessageEvent;

import input.InputDepends;

import java.util.HashMap;
import java.util.Map;

import phone.PhoneInputSource;

import source.InputSource;

import app.util.ScreenUtils;

import utils.ActivityUtils;
import app.util3.KeyboardUtils;
import utils.SettingsManager;
import utils.ShortcutUtils;
import utils.StatManager;

/**
 * 智能体主界面
 */
public class LLJChatGLMQuadeRioFragment extends ChatGLMQuadeRioFragment{

    /**
     * Launcher for the info-editing screen. It is assigned in onViewCreated, so it is null until
     * then, and any launch needs the view to have been created first.
     */
    public ActivityResultLauncher<Intent> modifyInfoLauncher;

    /**
     * Custom input bar, looked up by id in onViewCreated; showInputLayout and hideInputLayout
     * toggle it together with the inherited layout.
     */
    public LLJInputView inputView;

    /**
     * Launcher for the restart confirmation screen; it is registered in onViewCreated, like
     * modifyInfoLauncher.
     */
    public ActivityResultLauncher<Intent> rebootLauncher;
    /**
     * Hides the keyboard, then inflates fresh menu content on every call while reusing a single
     * PopupWindow. Each listener below therefore binds to the layout being shown now.
     */
    @Override
    public void showMoreMenu() {
        KeyboardUtils.hideKeyboard(getActivity(), getActivity());
        Context context;
        // Returns before inflating anything when the fragment has no context, because inflation
        // and resource lookups both need one.
        if (getContext() == null) {
            return;
        }
        context = getContext();

        // The popup is created once and kept; only its content view is replaced on later calls.
        if (morePopupWindow == null) {
            morePopupWindow = new PopupWindow(context);
        }

        // 构建popView
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.menu_layout_llj, null);
        morePopupWindow.setContentView(layout);

        // 设置背景
        Drawable drawable = this.getResources().getDrawable(R.drawable.more_popup_window_bg_light);
        morePopupWindow.setBackgroundDrawable(drawable);

        // 测量菜单宽高
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int menuWidth = layout.getMeasuredWidth();
        int menuHeight = layout.getMeasuredHeight();

        // 设置尺寸
        morePopupWindow.setWidth(menuWidth);
        morePopupWindow.setHeight(menuHeight);

        // 添加阴影
        morePopupWindow.setElevation(50);

        // 可获取焦点，点击外部关闭
        morePopupWindow.setFocusable(true);
        // Focusable together with outside-touchable lets a tap outside the popup or the back key
        // dismiss it.
        morePopupWindow.setOutsideTouchable(true);

        // 修改信息
        TextView tvModifyInfo = layout.findViewById(R.id.tv_modify_llj_info);

        // 分享
        TextView tvShare = layout.findViewById(R.id.tv_agent_share);

        // 评价
        TextView tvEvaluate = layout.findViewById(R.id.tv_intelligent_agent_evaluate);

        // 快捷方式
        TextView tvShortcut = layout.findViewById(R.id.tv_intelligent_agent_shortcut);

        // 重启
        TextView tvReboot = layout.findViewById(R.id.tv_reboot_llj);

        // 修改信息点击事件
        tvModifyInfo.setOnClickListener(new View.OnClickListener() {
            // Dismisses the menu first, so it closes even if the activity check below returns
            // early.
            private void onModifyInfoClick() {
                morePopupWindow.dismiss();

                // 记录埋点
                StatManager.getInstance().trackClick("llj", "llj_rename_click");
                FragmentActivity activity = getActivity();
                // Skips the launch when ActivityUtils reports the host activity invalid.
                if (ActivityUtils.INSTANCE.isInvalid(activity)) { return; }
                Intent intent = new Intent(activity, LLJModifyInfoActivity.class);
                // 跳转到信息修改页面
                modifyInfoLauncher.launch(intent);
            }

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onModifyInfoClick();
                // Each menu handler does its own work first and then reports the click to the
                // Sensors Data auto-track helper.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                shareAgent(false);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        // 评价点击事件
        tvEvaluate.setOnClickListener(new View.OnClickListener() {
            private void onEvaluateClick() {
                // Analytics payload: "ct" names the clicked entry and "pds" carries the fragment's
                // pds value. It is sent as a "glms" event before the rating screen opens.
                Map map = new HashMap<>();
                map.put("ct", "glms_rate");
                map.put("pds", pds);
                StatManager.getInstance().trackEvent("glms", map);
                openEvaluate();
            }

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onEvaluateClick();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // 快捷方式点击事件
        tvShortcut.setOnClickListener(view -> onShortcutClick(view));

        // 重启点击事件
        tvReboot.setOnClickListener(view -> onRebootClick(context, view));

        // 显示popWindow
        morePopupWindow.showAsDropDown(moreView, ScreenUtils.dp2px(getContext(), -100), ScreenUtils.dp2px(getContext(), 9));

        // popWindow关闭监听
        morePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Logs a "glms" event with ct "shortcut", runs prepareShortcut, and only then passes agentInfo
     * to ShortcutUtils.addShortcut. The menu closes afterwards.
     */
    private void onShortcutClick(View view) {
        // 快捷方式点击事件
        Map map = new HashMap<>();
        map.put("ct", "shortcut");
        map.put("pds", pds);
        StatManager.getInstance().trackEvent("glms", map);
        prepareShortcut();
        ShortcutUtils.addShortcut(getActivity(), agentInfo);
        morePopupWindow.dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Only tracks the click and opens the confirmation screen. The restart itself is dispatched in
     * onRestartResult, and only if that screen returns RESULT_OK.
     */
    private void onRebootClick(Context context, View view) {
        // 重启点击事件，先进入确认页面
        StatManager.getInstance().trackClick("llj", "llj_restart_click");
        // The context parameter was captured when the menu was built. This check uses the live
        // getContext, so nothing launches once the fragment has detached.
        if (getContext() != null) {
            Intent intent = new Intent(context, LLJConfirmRebootActivity.class);
            rebootLauncher.launch(intent);
        }
        morePopupWindow.dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * A cancel, back press or any other non-OK code is ignored. Only RESULT_OK dispatches
     * "changeNickname", with a null payload.
     */
    private void onChangeNicknameResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == android.app.Activity.RESULT_OK) {
            // 信息修改成功，通知昵称已修改
            dispatchAction("changeNickname", null);
        }
    }

    /**
     * Only RESULT_OK dispatches "restartConversation"; every other result code leaves the
     * conversation untouched.
     */
    private void onRestartResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == android.app.Activity.RESULT_OK) {
            // 确认重启，通知重新开始对话
            dispatchAction("restartConversation", null);
        }
    }

    /**
     * super runs first, so the white text, white icons and hidden views below are applied over
     * whatever it sets.
     */
    @Override
    public void setupTitle(String title) {
        super.setupTitle(title);
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        subtitleView.setTextColor(getResources().getColor(R.color.white_alpha60));

        ImageView ivBack = (ImageView) rootView.findViewById(R.id.iv_back);
        ivBack.setImageResource(R.drawable.icon_back_white);
        ImageView ivMore = (ImageView) rootView.findViewById(R.id.iv_more);
        ivMore.setImageResource(R.drawable.icon_more_white);

        titleTagView.setVisibility(View.GONE);
        // The zeros mean no drawable on the left, top and bottom; only a right-hand arrow is
        // shown.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_title_forward_dark, 0);

        extraPanel.setVisibility(View.GONE);
    }

    /**
     * 获取TTS播放类型图标
     * @param isTtsStreamPlay 是否流式播放
     * @return 图标资源
     */
    @Override
    public int getTtsPlayTypeIcon(Boolean isTtsStreamPlay) {
        // The parameter is a boxed Boolean, so passing null would throw a NullPointerException
        // when it is unboxed here.
        if (isTtsStreamPlay) {
            return R.drawable.icon_tts_play_type_stream_white;

        } else {
            return R.drawable.icon_tts_play_type_normal_white;

        }
    }

    @Override
    public InputSource createInputSource() {
        // The phone input source starts with empty content.
        PhoneInputSource phoneInputSource = new PhoneInputSource();
        phoneInputSource.setContent("");
        return phoneInputSource;
    }

    @Override
    public void updateTtsPlayTypeIcon() {
        int type = SettingsManager.getInstance().getTtsPlayType(getContext());
        // Setting type 3 selects the normal icon. For example, 3 leads to
        // getTtsPlayTypeIcon(false) and so icon_tts_play_type_normal_white. Every other value
        // selects the stream icon.
        if (type == 3) {
            ttsPlayTypeView.setImageResource(getTtsPlayTypeIcon(false));
        } else {
            ttsPlayTypeView.setImageResource(getTtsPlayTypeIcon(true));
        }
    }

    /**
     * Follows the same launch path as the menu's rename entry, but with no click tracking and no
     * popup to dismiss.
     */
    @Override
    public void openModifyInfo() {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.INSTANCE.isInvalid(activity)) { return; }
        Intent intent = new Intent(activity, LLJModifyInfoActivity.class);
        // 跳转到信息修改页面
        modifyInfoLauncher.launch(intent);
    }

    /**
     * Hides only the extra panel and the accent bar; inputView is left as it is.
     */
    @Override
    public void hideBottomViews() {
        extraPanel.setVisibility(View.GONE);
        accentBar.setVisibility(View.GONE);
    }

    @Override
    public void showInputLayout() {
        // super runs first, and then the custom bar is shown, so both inputs change together.
        super.showInputLayout();
        inputView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideInputLayout() {
        super.hideInputLayout();
        inputView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first. The launchers are registered before the view lookups, and every later
        // menu or openModifyInfo launch depends on them.
        super.onViewCreated(view, savedInstanceState);
        // 注册信息修改结果处理
        modifyInfoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onChangeNicknameResult);

        // 注册重启结果处理
        rebootLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onRestartResult);

        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(getResources().getColor(R.color.transparent));
        inputView = rootView.findViewById(R.id.lljInput);
        inputView.setVisibility(View.VISIBLE);
        // Wires the input bar's callbacks into the fragment: stop is handled through the event
        // bus, start calls initVoiceRecord, and send passes the text straight to sendMessage.
        inputView.setDepends(new InputDepends() {
            @Override
            public void stopVoiceInput() {
                // Posting to the main looper means the bus event is raised on the main thread
                // after the current message, whichever thread calls stopVoiceInput.
                new Handler(Looper.getMainLooper()).post(() -> {
                    stopVoiceListen();
                });
            }

            private void stopVoiceListen() {
                // Posts "stop_voice_listen" to the default EventBus for whichever subscriber
                // handles that message.
                EventBus.getDefault().post(new MessageEvent("stop_voice_listen"));
            }

            @Override
            public void startVoiceInput() {
                initVoiceRecord();
            }

            @Override
            public void onSendClick(String message) {
                sendMessage(message);
            }
        });

        contentContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
        accentTextView.setTextColor(getResources().getColor(R.color.color_FFCC7A));
        infoTextView.setTextColor(getResources().getColor(R.color.white));

        rootView.findViewById(R.id.layout_content).setBackgroundColor(getResources().getColor(R.color.transparent));
        rootView.findViewById(R.id.layout_content2).setBackgroundColor(getResources().getColor(R.color.transparent));
        rootView.findViewById(R.id.coordinatorLayout).setBackgroundColor(getResources().getColor(R.color.transparent));
        accentBar.setBackgroundColor(getResources().getColor(R.color.color_B78C59));
        ((TextView)rootView.findViewById(R.id.tv_ai_usage_statement)).setTextColor(getResources().getColor(R.color.white_alpha60));
        bottomContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
        chatListLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        // refreshStyle is called after the list background is set, and the inner content view is
        // cleared to transparent once it returns.
        chatListLayout.refreshStyle();
        chatListLayout.contentView.setBackgroundColor(getResources().getColor(R.color.transparent));
        // The extra panel is hidden here too, as in setupTitle and hideBottomViews, so it stays
        // hidden whichever of them runs.
        extraPanel.setVisibility(View.GONE);
    }
}
