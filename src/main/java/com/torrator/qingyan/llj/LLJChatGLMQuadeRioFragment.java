/*
 * Runs a chat page that shows its conversation in an embedded web page and can open a voice room
 * or a full call page. Typed or spoken input is checked, wrapped as JSON and passed to the page
 * through callWebEvent; results from the modify-info, reboot-confirm and call pages come back
 * through three result launchers and are also forwarded to the page. A stored voice flag in
 * AppConfig decides whether room details from updateDigitalHumanInfo join a room through the host
 * activity's event handler. stopDigitalSession, interruptDigitalHuman and enterAudioRoom keep the
 * server-side room, the local room and the call page from overlapping. The overflow menu is
 * rebuilt on each open and loads the pin state from the server.
 */
package com.torrator.qingyan.llj;

import app.util3.VibrateUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import player.AudioPlayer;

import app.util.NetworkUtils;
import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.bean.oaid.LLJConfig;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.home.quaderio.ChatGLMQuadeRioFragment;
import com.torrator.qingyan.homepager.LLJConfirmRebootActivity;
import com.torrator.qingyan.homepager.LLJModifyInfoActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import androidx.activity.result.ActivityResultLauncher;

import app.ui.widget.PanelActionListener;

import androidx.activity.result.contract.ActivityResultContracts;

import app.voice.VoiceEvent;

import java.util.HashMap;
import java.util.Map;

import app.logging.Logger;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import agora.LLJAgoraEventHandler;

import app.util3.ActivityStateHelper;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;
import app.util3.ShortcutCompat;
import app.util3.ToastUtils;
import app.util3.ViewExtKt;
import app.util3.Analytics;
import app.util3.WindowUtils;

import tts.CustomLLJTTSManager;
import org.greenrobot.eventbus.EventBus;

public class LLJChatGLMQuadeRioFragment extends ChatGLMQuadeRioFragment {
    private static final String TAG = "LLJChatGLMQuadeRioFragment";

    /**
     * Voice switch container; it is looked up before the superclass builds the rest of the view,
     * and hidden or shown by setIndicatorVisible and updateVoiceButton.
     */
    public View digitalSwitchLayout;

    public ImageView digitalSwitchIcon;

    /**
     * Assigned in onViewCreated, so launching before the view exists fails on a null launcher.
     */
    public ActivityResultLauncher modifyInfoLauncher;
    public ActivityResultLauncher rebootLauncher;
    public ActivityResultLauncher callLauncher;

    /**
     * Set true by onKeyboardClosed and false by the input panel's onReset; the panel's onCancel
     * opens the audio room only while it is true.
     */
    public boolean digitalEnabled = false;

    /**
     * Null unless the host activity implements the handler interface, so every use below checks it
     * first.
     */
    public LLJAgoraEventHandler agoraEventHandler;

    /**
     * Last room id received in updateDigitalHumanInfo; stopDigitalSession asks the server to close
     * this room only when it is non-empty.
     */
    public String digitalRoomId;

    /**
     * Stays null until onViewCreated parses the stored config, and again if parsing fails, so
     * every reader checks it for null.
     */
    public LLJConfig lljConfig = null;

    // AI使用声明的背景颜色
    public int aiUsageBgColor = Color.parseColor("#B2B7C0");

    @Override
    public void onAttach(Activity activity) {
        // The superclass runs first; the cast is guarded because the host may not implement the
        // handler interface.
        super.onAttach(activity);
        if (activity instanceof LLJAgoraEventHandler) {
            agoraEventHandler = (LLJAgoraEventHandler) activity;
        }
    }

    // 修改资料页的返回结果
    private void onModifyInfoResult(ActivityResult result) {
        // A cancelled edit sends nothing, so the page keeps its current title.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // 更新聊天标题
            callWebEvent("changeNickname", null);
        }
    }

    // 重启确认页的返回结果
    private void onRebootResult(ActivityResult result) {
        // The session is stopped before the page clears the conversation, so no room is left
        // talking over the reset.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // 重置麦克风
            stopDigitalSession();

            // 清空对话
            callWebEvent("restartConversation", null);
        }
    }

    // 通话页的返回结果
    private void onCallResult(ActivityResult result) {
        // Only a successful return with data carries the call time and exit reason that
        // handleCallEnded reads.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                handleCallEnded(intent);
            }
        }
    }

    /**
     * Maps the voice state to the open or closed switch icon; the parameter is unboxed, so a null
     * Boolean would throw.
     */
    private int iconForDigitalSwitch(Boolean on) {
        if (on) {
            return R.drawable.icon_llj_digital_switch;
        }
        return R.drawable.icon_llj_digital_switch_close;
    }

    private void onDigitalSwitchClick(View view) {
        // A guest is sent to login and the voice flag is left unchanged.
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return;
        }

        VibrateUtils.vibrate(AppContext.getInstance().getContext());
        // Flag value before the toggle; both branches act on it and it is inverted only at the
        // end.
        boolean voiceOn = AppConfig.getInstance().isVoiceOn();

        Map<String, String> voiceParams = new HashMap<>();
        voiceParams.put("ct", "text_to_speech_click");
        voiceParams.put("asid", LLJAsidManager.getAsid(LLJPage.Chat));
        // Turning voice on only changes the icon and the toast here. The room is joined later, in
        // updateDigitalHumanInfo, which checks the stored setting.
        if (!voiceOn) {
            digitalSwitchIcon.setImageResource(iconForDigitalSwitch(Boolean.TRUE));
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "注意听，我要说话啦");
            voiceParams.put("ctvl", "on");
            Analytics.getInstance().sendClickWithParams("celebrity", voiceParams);
        } else {
            // Turning off closes the server room, leaves the local room, and interrupts local
            // speech so nothing keeps playing.
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "我先闭麦啦，省点嗓子");
            stopDigitalSession();
            digitalSwitchIcon.setImageResource(iconForDigitalSwitch(Boolean.FALSE));

            ttsPlayer.interrupt();
            voiceParams.put("ctvl", "off");
            Analytics.getInstance().sendClickWithParams("celebrity", voiceParams);
        }
        // The flag is written before updateVoiceButton, which reads it back and sets the icon
        // again from the stored value.
        AppConfig.getInstance().setVoiceOn(!voiceOn);
        updateVoiceButton();
    }

    @Override
    public void updateVoiceButton() {
        // Always makes the switch visible, undoing a hide from setIndicatorVisible.
        digitalSwitchLayout.setVisibility(View.VISIBLE);
        boolean voiceOn = AppConfig.getInstance().isVoiceOn();
        digitalSwitchIcon.setImageResource(iconForDigitalSwitch(voiceOn));
    }

    /**
     * Adapter for the invitation dialog's callback, which expects a Kotlin Unit; returning null is
     * accepted there.
     */
    private Unit openAudioRoomTask() {
        enterAudioRoom();
        return null;
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        if (visible) {
            digitalSwitchLayout.setVisibility(View.VISIBLE);
        } else {
            digitalSwitchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSearch(String searchContent) {
        // Search text goes through the same checks as typed input, flagged as not recorded.
        sendInputMessage(searchContent, false);
    }

    private void onShortcutClick(View view) {
        // 统计主页-顶部-更多菜单-快捷方式
        Map<String, String> stats = new HashMap<>();
        stats.put("ct", "shortcut");
        stats.put("pds", entryPoint);
        Analytics.getInstance().sendClickWithParams("glms", stats);

        // Runs from the menu, so menuPopup was created by loadFeedbackThenMenu and is dismissed
        // after the shortcut is added.
        showShortcutDialog();
        ShortcutCompat.addAgentShortcut(getActivity(), currentAgent);
        menuPopup.dismiss();
    }

    private void onRebootClick(Context context, View view) {
        // 统计主页-顶部-更多菜单-重置
        Analytics.getInstance().sendClick("celebrity", "llj_restart_click");
        // The intent is built from the context captured when the menu opened; the null check only
        // skips the launch when the fragment has lost its context.
        if (getContext() != null) {
            final Intent intent = new Intent(context, LLJConfirmRebootActivity.class);
            rebootLauncher.launch(intent);
        }
        menuPopup.dismiss();
    }

    @Override
    public void loadFeedbackThenMenu() {
        // Hides the keyboard so it does not cover the popup.
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The window is reused across opens, but its content is inflated again each time, so all
        // click listeners are re-bound to the new views.
        if (menuPopup == null) {
            menuPopup = new PopupWindow(context);
        }

        ViewGroup popupMenuView =
                (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.menu_layout_llj, null);
        menuPopup.setContentView(popupMenuView);
        menuPopup.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        Drawable popupBgDrawable = getResources().getDrawable(R.drawable.more_popup_window_bg_light);
        menuPopup.setBackgroundDrawable(popupBgDrawable);
        menuPopup.setElevation(50);
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);

        TextView llj_modify_info = (TextView) popupMenuView.findViewById(R.id.tv_modify_llj_info);
        View view_feedback_divider1 = (View) popupMenuView.findViewById(R.id.divider1);
        // The modify-info row and its divider are shown only when the config enables them;
        // otherwise the layout's own visibility stays.
        if (lljConfig != null && lljConfig.getModify_info_enable()) {
            llj_modify_info.setVisibility(View.VISIBLE);
            view_feedback_divider1.setVisibility(View.VISIBLE);
        }
        // Measured after the visibility change, so the popup's size includes or excludes the
        // modify-info row.
        popupMenuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final int popupWidth = popupMenuView.getMeasuredWidth();
        final int popupHeight = popupMenuView.getMeasuredHeight();

        menuPopup.setWidth(popupWidth);
        menuPopup.setHeight(popupHeight);


        TextView tv_agent_share = (TextView) popupMenuView.findViewById(R.id.tv_agent_share);
        TextView tv_agent_evaluate = (TextView) popupMenuView.findViewById(R.id.tv_intelligent_agent_evaluate);
        TextView tv_shortcut = (TextView) popupMenuView.findViewById(R.id.tv_intelligent_agent_shortcut);
        TextView tv_reboot_llj = (TextView) popupMenuView.findViewById(R.id.tv_reboot_llj);
        llj_modify_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the menu is closed even when the activity check below
                // returns early.
                menuPopup.dismiss();
                // 修改昵称
                Analytics.getInstance().sendClick("celebrity", "llj_rename_click");
                final FragmentActivity activity = getActivity();
                if (ActivityStateHelper.INSTANCE.isInvalid(activity)) {
                    return;
                }
                final Intent intent = new Intent(activity, LLJModifyInfoActivity.class);
                modifyInfoLauncher.launch(intent);
                // Called right after launching the edit page, so an active room has its mic muted
                // and the server is asked to interrupt speech.
                onViewResumed();
            }
        });

        tv_agent_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(false);
            }
        });


        tv_agent_evaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计点击智能体评价
                Map<String, String> stats = new HashMap<>();
                stats.put("ct", "glms_rate");
                stats.put("pds", entryPoint);
                Analytics.getInstance().sendClickWithParams("glms", stats);

                openEvaluate();
            }
        });

        tv_shortcut.setOnClickListener((view) -> LLJChatGLMQuadeRioFragment.this.onShortcutClick(view));
        tv_reboot_llj.setOnClickListener((view) -> LLJChatGLMQuadeRioFragment.this.onRebootClick(context, view));
        // Anchored under the agent view, shifted 100dp left and 9dp down, converted to pixels for
        // this screen.
        menuPopup.showAsDropDown(agentView, ScreenUtils.dpToPx(getContext(), -100.0F), ScreenUtils.dpToPx(getContext(), 9.0F));
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Runs after the popup is shown; the pin label updates later when the server replies.
        setupPinButton(popupMenuView);
    }

    /**
     * Fire-and-forget: the close request's result is only logged, and callers do not wait for it.
     */
    public final void exitDigitalRoom(String roomId) {
        JSONObject json = new JSONObject();
        try {
            json.put("room_id", roomId);
        } catch (Exception e) {
            Logger.error(TAG, "digitalHumanExitRoom json error", e);
        }

        AMServer.closeDigitalHuman(json.toString(), new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errorMsg) {
                Logger.warn(TAG, "digitalHumanExitRoom failed errorCode:" + errorCode + "errorMsg:" + errorMsg);
            }

            @Override
            public void success(Object response) {
                Logger.info(TAG, "digitalHumanExitRoom success");
            }
        });
    }

    /**
     * Both steps are independent: the server room is closed only if an id was received, and the
     * local room is left only if a handler exists.
     */
    public void stopDigitalSession() {
        if (!TextUtils.isEmpty(digitalRoomId)) {
            exitDigitalRoom(digitalRoomId);
        }
        if (agoraEventHandler != null) {
            agoraEventHandler.leaveRoom();
        }
    }

    @Override
    public void setLljMaskVisible(final String jsonConfig, final boolean visible) {
        // A detached fragment drops the request, since there is no activity to run it on.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Callers may be on a background thread, so view changes are posted to the UI thread.
        activity.runOnUiThread(() -> {
            updateMask(visible, jsonConfig);
        });
    }

    private void updateMask(boolean visible, final String jsonConfig) {
        if (visible) {
            // The page's mask covers the input panel too; hiding it uncovers the panel.
            loadingView.setVisibility(View.VISIBLE);
            inputView.setMaskVisible(true);
            // Example: {"color":"#80000000"} gives a half-transparent black mask; an empty color
            // gives a fully transparent one.
            try {
                JSONObject json = new JSONObject(jsonConfig);
                String color = json.getString("color");
                if (TextUtils.isEmpty(color)) {
                    color = "#00000000";
                }
                loadingView.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
                Logger.warn(TAG, "parse show llj mask error");
            }
        } else {
            loadingView.setVisibility(View.GONE);
            inputView.setMaskVisible(false);
        }
    }

    @Override
    public void refreshAgentView() {
        // Both stay hidden here, instead of the superclass's agent view, so this page shows only
        // its own header.
        agentContainer.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    public final void sendInputMessage(String content, boolean isRecord) {
        // Checks run in order: resumed state, network, then empty content; the first that fails
        // returns and nothing reaches the page.
        final Lifecycle lifecycle = getLifecycle();
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Logger.warn(TAG, "ignore sendMsg not in resume state");
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            // 给出网络错误提示
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }

        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToastOnMain(rootView.getContext(), "发送内容不能为空");
            return;
        }

        final JSONObject inputJson = new JSONObject();
        try {
            // The page receives {"isDice": isRecord, "value": content}; callers pass whether the
            // text came from a recording.
            inputJson.put("isDice", isRecord);
            inputJson.put("value", content);
        } catch (JSONException e) {
            Logger.warn(TAG, "sendMsg construct json error");
            return;
        }
        callWebEvent("lljInput", inputJson.toString());
    }

    @Override
    public void onKeyboardClosed() {
        // From here on, the panel's onCancel enters the audio room instead of showing the
        // still-thinking toast.
        digitalEnabled = true;
    }

    @Override
    public AudioPlayer createTtsPlayer() {
        final CustomLLJTTSManager ttsManager = new CustomLLJTTSManager();
        ttsManager.connect("");
        return ttsManager;
    }

    /**
     * Mutes the room mic and interrupts the server room, but stays in the room; it does nothing
     * outside a room.
     */
    @Override
    public void onViewResumed() {
        if (agoraEventHandler != null && agoraEventHandler.isInRoom()) {
            agoraEventHandler.setMicEnabled(false);
            interruptDigitalHuman(agoraEventHandler.getRoomId());
        }
    }

    @Override
    public void updateDigitalHumanInfo(String eventJson) {
        // With voice off the room details are ignored entirely and digitalRoomId keeps its old
        // value.
        if (!AppConfig.getInstance().isVoiceOn()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(eventJson);
            // Missing fields become empty strings rather than failing the parse.
            final String roomId = json.optString("room_id", "");
            final String token = json.optString("token", "");
            final String userId = json.optString("user_id", "");
            // Stored so a later stopDigitalSession can close this room on the server.
            digitalRoomId = roomId;
            Logger.info(TAG, "onLLJDigitalInfo roomId:" + roomId + " userId:" + userId);
            // Local speech stops before joining, so it does not overlap with room audio.
            ttsPlayer.stop();
            if (agoraEventHandler != null) {
                agoraEventHandler.onLoginResult(roomId, userId, token, CallMode.Audio);
            }
        } catch (Exception e) {
            // Invalid JSON is logged and no room is joined.
            Logger.error(TAG, "onLLJDigitalInfo json error", e);
        }
    }

    @Override
    public void onShareEnd() {
        // Turns the mic back on after sharing, undoing the mute done by onViewResumed.
        if (agoraEventHandler != null) {
            agoraEventHandler.setMicEnabled(true);
        }
    }

    @Override
    public void cancelPendingRequest() {
        // Paired with enterShareMode: leaving the pending state brings back the input bar that
        // share mode hid.
        super.cancelPendingRequest();
        // 显示输入栏
        inputView.setVisibility(View.VISIBLE);
    }

    @Override
    public void enterShareMode() {
        super.enterShareMode();
        // 隐藏输入栏
        inputView.setVisibility(View.GONE);
    }

    /**
     * Fire-and-forget like exitDigitalRoom; the result is only logged.
     */
    public final void interruptDigitalHuman(String roomId) {
        JSONObject json = new JSONObject();
        try {
            json.put("room_id", roomId);
        } catch (Exception e) {
            Logger.error(TAG, "interruptDigitalHuman json error", e);
        }

        AMServer.interruptDigitalHuman(json.toString(), new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errorMsg) {
                Logger.warn(TAG, "interruptDigitalHuman failed errorCode:" + errorCode + "errorMsg:" + errorMsg);
            }

            @Override
            public void success(Object response) {
                Logger.info(TAG, "interruptDigitalHuman success");
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These lookups run before super.onViewCreated, so rootView must already be set by then.
        digitalSwitchLayout = rootView.findViewById(R.id.ll_digital_switch);
        // Enlarges the tap area by 16 on the left and right and 6 on top and bottom.
        ViewExtKt.expandTouchAreaSides(agentView, 16f, 16f, 6f, 6f);
        ViewExtKt.expandTouchAreaSides(digitalSwitchLayout, 16f, 16f, 6f, 6f);
        digitalSwitchIcon = (ImageView) rootView.findViewById(R.id.iv_digital_switch);
        super.onViewCreated(view, savedInstanceState);
        // Each launcher routes its result to the matching handler: modify-info updates the title,
        // reboot resets the session, call reports call time.
        modifyInfoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> LLJChatGLMQuadeRioFragment.this.onModifyInfoResult((ActivityResult) result));
        rebootLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> LLJChatGLMQuadeRioFragment.this.onRebootResult((ActivityResult) result));
        callLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> LLJChatGLMQuadeRioFragment.this.onCallResult((ActivityResult) result));
        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(getResources().getColor(R.color.transparent));

        // 显示输入栏
        inputView.setVisibility(View.VISIBLE);
        digitalSwitchLayout.setOnClickListener((v) -> LLJChatGLMQuadeRioFragment.this.onDigitalSwitchClick(v));

        // Connects input panel events to this page: submit sends text, cancel may open the audio
        // room, and start and stop switch voice listening.
        inputView.setDepends(new PanelActionListener() {
            public void onCancel() {
                if (digitalEnabled) {
                    enterAudioRoom();
                } else {
                    ToastUtils.showToastAsync("别急别急，我正在思考");
                }
            }

            public void onReset() {
                digitalEnabled = false;
            }

            public void onStart() {
                (new Handler(Looper.getMainLooper())).post(() -> {
                    stopVoiceListen();
                });
            }

            public void onStop() {
                initVoiceRecord();
            }

            public void onSubmit(String content, boolean isForward) {
                sendInputMessage(content, isForward);
            }

            public void stopVoiceListen() {
                // Broadcast on the default EventBus; this page only posts it and does not handle
                // it.
                EventBus.getDefault().post(new VoiceEvent("stop_voice_listen"));
            }
        });

        // 设置输入框的背景色
        agentContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
        // 顶部文字变白色
        headerText.setTextColor(getResources().getColor(R.color.white));
        keyboardHintView.setTextColor(getResources().getColor(R.color.white));
        // 内容区域颜色透明
        rootView.findViewById(R.id.layout_content).setBackgroundColor(getResources().getColor(R.color.transparent));
        rootView.findViewById(R.id.layout_content2).setBackgroundColor(getResources().getColor(R.color.transparent));
        rootView.findViewById(R.id.coordinatorLayout).setBackgroundColor(getResources().getColor(R.color.transparent));

        final TextView ai_usage_statement = (TextView) rootView.findViewById(R.id.tv_ai_usage_statement);
        // The page's header and background are turned transparent or white above for a dark
        // backdrop; this statement line follows at 60% white.
        ai_usage_statement.setTextColor(getResources().getColor(R.color.white_alpha60));
        ai_usage_statement.setText(R.string.llj_bottom_tips);

        titleLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        webView.getWebView();
        webView.webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        agentContainer.setVisibility(View.GONE);

        // 读取LLJ配置
        try {
            // If the stored config is missing, invalid, or has a bad color, the catch falls back
            // to the default color; lljConfig may still hold a parsed config when only its color
            // failed.
            lljConfig = JsonUtils.fromJson(AppConfig.getInstance().getLljConfig(), LLJConfig.class);
            aiUsageBgColor = Color.parseColor(lljConfig.getAi_usagestatement_bg_color());
        } catch (Exception e) {
            aiUsageBgColor = Color.parseColor("#B2B7C0");
            Logger.error(TAG, "readLLJConfig failed", e);
        }
        maskView.setBackgroundColor(aiUsageBgColor);

        // 智能体召唤
        if (chatType == 5 && lljConfig != null && lljConfig.getCall_enable()) {
            showInvitationDialog();
        }
    }

    public final void showInvitationDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 统计弹窗展示
        Map<String, String> stats = new HashMap<>();
        stats.put("ct", "llj_invitation_pop");
        stats.put("asid", LLJAsidManager.getAsid(LLJPage.Chat));
        Analytics.getInstance().sendPageViewWithParams("celebrity", stats);

        // Used when no agent is loaded, with an empty avatar.
        String agentName = "梦幻杰";
        String agentAvatar = "";
        if (currentAgent != null) {
            agentName = currentAgent.getName();
            agentAvatar = currentAgent.getAvatar();
        }

        // Confirming the dialog runs openAudioRoomTask, which calls enterAudioRoom.
        new PreviewConfig(activity, agentAvatar, agentName, () -> openAudioRoomTask()).show();
    }

    @Override
    public void onStopHook() {
        // The edit page opens only while the activity is still usable.
        final FragmentActivity activity = getActivity();
        if (ActivityStateHelper.INSTANCE.isInvalid(activity)) {
            return;
        }
        final Intent intent = new Intent(activity, LLJModifyInfoActivity.class);
        modifyInfoLauncher.launch(intent);
    }

    @Override
    public void onPrepared() {
        // 数字人通话中则打断
        if (agoraEventHandler != null && agoraEventHandler.isInRoom()) {
            interruptDigitalHuman(agoraEventHandler.getRoomId());
        }
    }

    public final void enterAudioRoom() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The click is counted even when the network check below fails.
            Map<String, String> voiceParams = new HashMap<>();
            voiceParams.put("ct", "audio_room_click");
            voiceParams.put("asid", LLJAsidManager.getAsid(LLJPage.Chat));
            Analytics.getInstance().sendClickWithParams("celebrity", voiceParams);
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                // 给出网络错误提示
                ToastUtils.showToastAsync("你好像掉线了，我这边联系不上你");
                return;
            }
            // The voice room is closed before the call page opens, so the two do not run together;
            // the call result returns to onCallResult.
            stopDigitalSession();
            final Intent intent = new Intent(activity, LLJCallActivity.class);
            callLauncher.launch(intent);
        }
    }

    /**
     * 切换底部提示、输入栏和网页的可见性，隐藏时保留占位
     * @param visible
     */
    public void setCallControlsVisible(final boolean visible) {
        // INVISIBLE rather than GONE keeps each view's space, so the layout does not shift when
        // controls come back.
        final int destVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        // Each view is null-checked and changed only when its state differs.
        if (maskView != null && destVisibility != maskView.getVisibility()) {
            maskView.setVisibility(destVisibility);
        }

        if (inputView != null && destVisibility != inputView.getVisibility()) {
            inputView.setVisibility(destVisibility);
        }

        if (webView != null && destVisibility != webView.getVisibility()) {
            webView.setVisibility(destVisibility);
        }
    }

    public final void handleCallEnded(final Intent data) {
        // Defaults: a missing time reads as 0 and a missing flag counts as an active exit.
        final long callTime = data.getLongExtra("call_time", 0);
        final boolean quitActive = data.getBooleanExtra("quit_active", true);

        final JSONObject callInfoJson = new JSONObject();
        final String ctVL = quitActive ? "active" : "passive";

        try {
            // Example: call_time 95 with quit_active false sends {"time":"95","ctvl":"passive"};
            // the time goes as a string.
            callInfoJson.put("time", callTime + "");
            callInfoJson.put("ctvl", ctVL);
            callWebEvent("notify_call_time", callInfoJson.toString());
        } catch (JSONException e) {
            Logger.error(TAG, "construct json error", e);
        }
    }

    public final void setupPinButton(final ViewGroup popupMenuView) {
        final TextView pinView = (TextView) popupMenuView.findViewById(R.id.tv_intelligent_agent_top);
        // 1- 加载置顶状态
        AMServer.getUnreadSubscribleList(assistantId2, new AMRetrofitCallback() {
            @Override
            public void success(Object response) {
                handleBot((Bot) response);
            }

            public void handleBot(Bot bot) {
                if (bot != null) {
                    if (bot.is_top()) {
                        pinView.setText("从首页移除");
                        Drawable icon = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_llj_homemenu_cancel_top);
                        pinView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    } else {
                        pinView.setText("固定到首页");
                        Drawable icon = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_llj_homemenu_top);
                        pinView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    }
                }
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
            }
        });

        // 2- 统计“固定到首页”按钮展示
        Map<String, String> stats = new HashMap<>();
        stats.put("ct", "pin_button_pop");
        stats.put("ctid", assistantId2);
        stats.put("ctvl", "glms");
        Analytics.getInstance().sendPageViewWithParams("pin", stats);

        // 3- 点击“固定到首页”
        pinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计点击
                Map<String, String> stats = new HashMap<>();
                stats.put("ct", "pin_button_click");
                stats.put("ctid", assistantId2);
                stats.put("ctvl", "glms");
                Analytics.getInstance().sendClickWithParams("pin", stats);

                // Set before the login check, so it is true even when the user is sent to login.
                AppConfig.getInstance().subscribed = true;
                if (!AppConfig.getInstance().isLoggedIn()) {
                    LoginActivity.gotoLoginActivity(getActivity());
                    menuPopup.dismiss();
                    return;
                }

                // The current label decides the action, so the pin state shown is the one acted
                // on; a pinned label leads to unpinning.
                if (TextUtils.equals("固定到首页", pinView.getText().toString())) {
                    AMServer.topAssistant(assistantId2, new AMRetrofitCallback() {
                        @Override
                        public void success(Object response) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已固定到首页");
                        }

                        @Override
                        public void failed(int errorCode, String errorMsg) {
                            menuPopup.dismiss();
                            // Both outcomes close the menu; a failure shows the server's message.
                            ToastUtils.showToastAsync(errorMsg);
                        }
                    });
                } else {
                    AMServer.cancelTopAssitant(assistantId2, new AMRetrofitCallback() {
                        @Override
                        public void success(Object response) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已从首页移除");
                        }

                        @Override
                        public void failed(int errorCode, String errorMsg) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync(errorMsg);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onUpdateTitleView(String titleName) {
        // The superclass sets the title first; these lines then restyle it in white for the
        // transparent header.
        super.onUpdateTitleView(titleName);
        agentNameText.setTextColor(getResources().getColor(R.color.white));
        agentNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subTitleText.setTextColor(getResources().getColor(R.color.white_alpha60));

        ((ImageView) (rootView.findViewById(R.id.iv_back))).setImageResource(R.drawable.icon_back_white);
        ((ImageView) (rootView.findViewById(R.id.iv_more))).setImageResource(R.drawable.icon_more_white);

        // The task layout and agent container are hidden again after every title update.
        agentTaskLayout.setVisibility(View.GONE);

        agentContainer.setVisibility(View.GONE);
    }
}
