/*
 * Drives the mode selector in a chat input area. It restores the selector from host state, opens a
 * mode menu when no mode is active, and otherwise clears the current mode and starts a new
 * conversation. The helper keeps no mode state itself: every read and write goes through
 * PptModelHost, and the passed-in views are then repainted by updatePptModeView or hideModeViews.
 * setupModeBar looks up the views and calls bindModeView, whose click listener routes each tap
 * through onModeViewClick. Agent mode also shows a remaining-usage label whose tip popup is held
 * in the static tipPopup and shown automatically only until a SharedPreferences flag records that
 * it was shown.
 */
package com.torrator.qingyan.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.login.LoginActivity;

import app.ui.popup.ChatPopupHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dialog.CustomAlertDialog;

import app.util3.CollectionUtils;
import app.util3.ToastUtils;
import app.util3.AppConfig;
import app.util3.Analytics;

import file.MediaUtils;

import chat.upload.UploadFileManager;

/**
 * 处理PPT 模式选择逻辑
 */
public abstract class PptModelHelper {
    /**
     * The one agent-usage tip popup currently held, shared by all callers. showAgentUsageTip
     * replaces it, and its dismiss listener clears it only while it is still this popup.
     */
    public static PopupWindow tipPopup;
    /**
     * True while an automatic tip is queued through View.post, so repeated tryShowAgentUsageTip
     * calls before it runs queue nothing more; showAgentTipOnce resets it.
     */
    public static boolean tipShowing = false;

    /**
     * Implemented by the owning screen. An empty current model means no mode is active, and an
     * auto-network flag of "0" means auto networking is off; both states keep the selector
     * visible.
     */
    public interface PptModelHost {
        String getCurrentPPtModel();

        void setCurrentPPtModel(String model);

        void startNewConversation();

        String getAutoNetworkFlag();

        void setAutoNetworkFlag(String flag);

        UploadFileManager getUploadFiles();

        boolean hasUnfinishedConversation();

        String getInputUrl();

        boolean hasUnsupportedContent();
    }

    /**
     * Restores the selector from host state and installs its click handler. Returns without
     * attaching a listener if the fragment has no activity or a required view or the host is null.
     */
    public static void bindModeView(Fragment fragment, final View llModeSelect, final TextView tvModelName,
                                    final ImageView tagIcon,
                                    final View llChatModeNetwork, final View llChatZero,
                                    final View bottomTipView,
                                    final TextView tvRemainToken,
                                    final PptModelHost host) {
        final Activity activity = fragment.getActivity();
        if (activity == null || llModeSelect == null || tvModelName == null || tagIcon == null || host == null) {
            return;
        }

        //还原模式状态
        if (!TextUtils.isEmpty(host.getCurrentPPtModel()) || TextUtils.equals("0", host.getAutoNetworkFlag())) {
            // An active mode or auto networking turned off ("0") keeps the selector visible, so a
            // tap can undo that state.
            llModeSelect.setVisibility(View.VISIBLE);
            updatePptModeView(host, tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                    bottomTipView, tvRemainToken, activity);
        } else {
            // Neither state is active, so the selector is hidden and its icon and Agent label are
            // reset.
            llModeSelect.setVisibility(View.GONE);
            hideModeViews(tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                    bottomTipView, tvRemainToken, activity, llModeSelect);
        }

        // Host state is read at tap time rather than bind time, so later changes to the model or
        // flag are respected.
        llModeSelect.setOnClickListener(v -> onModeViewClick(activity, host, llModeSelect,
                fragment, tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                bottomTipView, tvRemainToken, v));
    }

    /**
     * 设置模式条显示
     */
    public static void setupModeBar(Fragment fragment,
                                    boolean isEdit, String mPptAgentId, View rootView,
                                    PptModelHost host) {
        if (rootView == null) {
            return;
        }
        // rootView must contain these ids, because tvRemainToken, llModeSelect and the two mode
        // rows are used below without null checks.
        View llModeSelect = rootView.findViewById(R.id.ll_chatmode_select);
        TextView tvModelName = rootView.findViewById(R.id.tv_model_name);
        ImageView tagIcon = rootView.findViewById(R.id.iv_chatmodel_tag);
        final View llChatModeNetwork = rootView.findViewById(R.id.ll_chatmode_network);
        final View llChatZero = rootView.findViewById(R.id.ll_chatmode_zero);
        final View bottomTipView = rootView.findViewById(R.id.rv_bottom_tip);
        final TextView tvRemainToken = rootView.findViewById(R.id.tv_remain_token);
        // Tapping the remaining-usage label shows the tip every time, unlike tryShowAgentUsageTip,
        // which shows it automatically only while the shown flag is unset.
        tvRemainToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgentUsageTip(fragment.getActivity(), tvRemainToken);
            }
        });
        // Hidden by default; updatePptModeView makes it visible only for engine_agent.
        tvRemainToken.setVisibility(View.GONE);

        // The selector is offered only for this one agent id, for users whose type is not 1, and
        // outside edit mode. Otherwise the selector and both mode rows are hidden and no click
        // handler is installed.
        if (TextUtils.equals(mPptAgentId, "65940acff94777010aa6b796")
                && AppConfig.getInstance().getUserType(fragment.getContext()) != 1 && !isEdit) {
            bindModeView(fragment, llModeSelect, tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                    bottomTipView, tvRemainToken, host);
        } else {
            // 非 PPT 专属智能体，或者不满足需求的智能体 隐藏 PPT 模式控件
            llModeSelect.setVisibility(View.GONE);
            llChatModeNetwork.setVisibility(View.GONE);
            llChatZero.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a selector tap in priority order: send logged-out users to login, then turn auto
     * networking back on if it was off, then open the menu if no mode is active, and otherwise ask
     * to leave the current mode.
     */
    public static void onModeViewClick(Activity activity, PptModelHost host, View llModeSelect,
                                       Fragment fragment, TextView tvModelName, ImageView tagIcon,
                                       View llChatModeNetwork, View llChatZero, View bottomTipView,
                                       TextView tvRemainToken, View v) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(activity);
            return;
        }
        // Auto networking off takes precedence over any mode. The tap only restores the flag to
        // "1" and hides the selector, leaving the current model untouched.
        if (TextUtils.equals("0", host.getAutoNetworkFlag())) {
            host.setAutoNetworkFlag("1");
            ToastUtils.showToastAsync("已开启自动联网");
            llModeSelect.setVisibility(View.GONE);
            return;
        }
        final boolean isEdit;
        // Edit mode is read only from HomeFragment; any other fragment is treated as not editing.
        if (fragment instanceof HomeFragment) {
            isEdit = ((HomeFragment) fragment).isEditingMode;
        } else {
            isEdit = false;
        }
        // An empty model means no mode is active, so the menu opens; otherwise the tap means
        // leaving the current mode.
        if (TextUtils.isEmpty(host.getCurrentPPtModel())) {
            showModeSelectDialog(llModeSelect, tvModelName, tagIcon, llChatModeNetwork, llChatZero, bottomTipView, host, isEdit, tvRemainToken, activity);
        } else {
            onModeChangeRequested(tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                    bottomTipView, tvRemainToken, host, activity, llModeSelect);
        }
    }

    /**
     * Opens the mode menu anchored on the selector. Each pick stores a model id on the host,
     * repaints through updateModeViews and sends a click event. When disableModeClick is set, the
     * selector stays disabled while the menu is open and is re-enabled from onClose.
     */
    public static void showModeSelectDialog(final View llModeSelect, final TextView tvModelName, final ImageView tagIcon,
                                            final View llChatModeNetwork, final View llChatZero,
                                            final View bottomTipView,
                                            final PptModelHost host, boolean isEdit, final TextView tvRemainToken, final Activity mActivity) {
        if (AppConfig.getInstance().disableModeClick) {
            llModeSelect.setEnabled(false);
        }
        ChatPopupHelper.showModelSelectMenu(mActivity, isEdit, mActivity instanceof ChatPagerActivity, llModeSelect, host.hasUnfinishedConversation(), new ChatPopupHelper.PopupActionCallback() {
            @Override
            public void onPPtClick() {
                host.setCurrentPPtModel("engine_ppt");
                updateModeViews(host, tvModelName, tagIcon, llChatModeNetwork,
                        llChatZero, bottomTipView, tvRemainToken, mActivity);
                HashMap<String, String> param = new HashMap<>();
                param.put("ct", "main_chat_ppt_mode_click");
                // PPT, research and list-item picks report under page "home", while poster, code
                // and document-reading picks report under "main_chat".
                Analytics.getInstance().sendClickWithParams("home", param);

            }

            @Override
            public void onCyCLick() {
                host.setCurrentPPtModel("engine_poster");
                updateModeViews(host, tvModelName, tagIcon, llChatModeNetwork,
                        llChatZero, bottomTipView, tvRemainToken, mActivity);
                HashMap<String, String> param = new HashMap<>();
                param.put("ct", "main_chat_poster_mode_click");
                Analytics.getInstance().sendClickWithParams("main_chat", param);

            }

            @Override
            public void onCodeCLick() {
                host.setCurrentPPtModel("code");
                updateModeViews(host, tvModelName, tagIcon, llChatModeNetwork,
                        llChatZero, bottomTipView, tvRemainToken, mActivity);
                HashMap<String, String> param = new HashMap<>();
                param.put("ct", "main_chat_webpage_click");
                Analytics.getInstance().sendClickWithParams("main_chat", param);

            }

            @Override
            public void onTwCLick() {
                // Document-reading mode accepts only pdf, Word, PowerPoint and image inputs. It
                // checks uploaded files, then the input URL, then other host content, and at the
                // first mismatch it shows a toast and returns without changing the mode.
                UploadFileManager uploadFiles = host.getUploadFiles();
                if (uploadFiles != null && !CollectionUtils.isCollectionEmpty(uploadFiles.getAllData())) {
                    List<UpFileBean> allData = uploadFiles.getAllData();
                    for (UpFileBean fileInfo : allData) {
                        // A null entry yields a null type, which isSupportedFile rejects, so a
                        // single null file blocks the switch.
                        String type = fileInfo == null ? null : fileInfo.fileType;
                        if (!isSupportedFile(type)) {
                            ToastUtils.showToastAsync("该模式仅支持pdf、word、ppt、图片，请先移除不支持的格式");
                            return;
                        }
                    }
                }
                // A video link in the input also blocks the mode, even when no files are attached.
                if (!TextUtils.isEmpty(host.getInputUrl()) && MediaUtils.isVideo(mActivity, host.getInputUrl())) {
                    ToastUtils.showToastAsync("该模式仅支持pdf、word、ppt、图片，请先移除不支持的格式");
                    return;
                }
                if (host.hasUnsupportedContent()) {
                    ToastUtils.showToastAsync("该模式仅支持pdf、word、ppt、图片，请先移除不支持的格式");
                    return;
                }
                host.setCurrentPPtModel("illustrate");
                updateModeViews(host, tvModelName, tagIcon, llChatModeNetwork,
                        llChatZero, bottomTipView, tvRemainToken, mActivity);
                HashMap<String, String> param = new HashMap<>();
                param.put("ct", "main_chat_interleave_mode_click");
                Analytics.getInstance().sendClickWithParams("main_chat", param);

            }

            @Override
            public void onYjCLick() {
                host.setCurrentPPtModel("engine_research");
                updateModeViews(host, tvModelName, tagIcon, llChatModeNetwork,
                        llChatZero, bottomTipView, tvRemainToken, mActivity);
                HashMap<String, String> param = new HashMap<>();
                param.put("ct", "main_chat_yj_mode_click");
                Analytics.getInstance().sendClickWithParams("home", param);

            }

            @Override
            public void onItemCLick(String modelId, String modelName) {
                // Any id from the list is stored as given. engine_da gets its own event name, and
                // every other id is reported as an agent-mode click.
                host.setCurrentPPtModel(modelId);
                updateModeViews(host, tvModelName, tagIcon, llChatModeNetwork,
                        llChatZero, bottomTipView, tvRemainToken, mActivity);
                HashMap<String, String> param = new HashMap<>();
                if (TextUtils.equals("engine_da", modelId)) {
                    param.put("ct", "main_chat_data_mode_click");
                } else {
                    param.put("ct", "main_chat_agent_mode_click");
                }
                Analytics.getInstance().sendClickWithParams("home", param);

            }

            @Override
            public void onClose() {
                //模式选择回调
                Log.d("PPtModelHelper", "onClose: ");
                // This undoes the setEnabled(false) from showModeSelectDialog, since both check
                // the same flag. Re-enabling is posted to the main looper with a 200 ms delay
                // rather than done at once.
                if (AppConfig.getInstance().disableModeClick) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llModeSelect.setEnabled(true);
                        }
                    }, 200);
                }
            }
        });

    }

    /**
     * Delegates to isSupportedExtension; callers pass UpFileBean.fileType.
     */
    public static boolean isSupportedFile(String extension) {
        return isSupportedExtension(extension);
    }

    /**
     * Matches case-insensitively after stripping one optional leading dot. For example, ".PDF"
     * becomes "pdf" and passes, while null, empty, "..pdf" or "tar.gz" fail. Only pdf, Word,
     * PowerPoint and common image extensions are accepted.
     */
    public static boolean isSupportedExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        String ext = extension.toLowerCase();
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext.equals("pdf")
                || ext.equals("doc")
                || ext.equals("docx")
                || ext.equals("ppt")
                || ext.equals("pptx")
                || ext.equals("jpg")
                || ext.equals("jpeg")
                || ext.equals("png")
                || ext.equals("gif")
                || ext.equals("webp")
                || ext.equals("bmp");
    }

    /**
     * 更新PPT选择模式
     */
    public static void updatePptModeView(PptModelHost host, TextView tvModelName,
                                         ImageView tagIcon, View llChatModeNetwork, View llChatZero,
                                         View bottomTipView,
                                         TextView tvRemainToken, Activity mActivity) {
        // Sets the label and left icon for six known mode ids. Any other id, including "code",
        // leaves the label and icon as they were.
        String pptModel = host.getCurrentPPtModel();
        Log.d("PPtModelHelper", "setPPTSelectMode: " + pptModel);
        if (TextUtils.equals(pptModel, "engine_ppt")) {
            tvModelName.setText("PPT制作");
            setModeIcon(mActivity, R.drawable.icon_ppt_mode_check, tvModelName);
        } else if (TextUtils.equals(pptModel, "engine_poster")) {
            tvModelName.setText("创意海报");
            setModeIcon(mActivity, R.drawable.icon_chuangyi_mode_check, tvModelName);
        } else if (TextUtils.equals(pptModel, "engine_research")) {
            tvModelName.setText("研究报告");
            setModeIcon(mActivity, R.drawable.icon_yj_mode_check, tvModelName);
        } else if (TextUtils.equals(pptModel, "engine_da")) {
            tvModelName.setText("数据分析");
            setModeIcon(mActivity, R.drawable.icon_data_mode_check, tvModelName);
        } else if (TextUtils.equals(pptModel, "illustrate")) {
            tvModelName.setText("文档智读");
            setModeIcon(mActivity, R.drawable.icon_tw_mode_check, tvModelName);
        } else if (TextUtils.equals(pptModel, "engine_agent")) {
            tvModelName.setText("Agent");
            setModeIcon(mActivity, R.drawable.icon_agent_mode_check, tvModelName);
            // Only Agent mode shows the remaining-usage label and may trigger the one-time tip.
            // The other branches do not hide it; hideModeViews does.
            tvRemainToken.setVisibility(View.VISIBLE);
            tryShowAgentUsageTip(mActivity, tvRemainToken);
        }
        // Auto networking off overrides the mode display: the label is cleared and only the
        // network-off icon is shown.
        if (TextUtils.equals("0", host.getAutoNetworkFlag())) {
            tvModelName.setText("");
            setModeIcon(mActivity, R.drawable.icon_net_mode_close, tvModelName);
        }
        // Whatever the mode, the network and zero rows and the bottom tip are hidden while the
        // selector shows.
        if (llChatModeNetwork != null) {
            llChatModeNetwork.setVisibility(View.GONE);
        }
        if (llChatZero != null) {
            llChatZero.setVisibility(View.GONE);
        }
        if (bottomTipView != null) {
            bottomTipView.setVisibility(View.GONE);
        }
    }


    /**
     * 关闭当前模式并开启新对话，有未完成对话时先弹窗确认
     */
    public static void onModeChangeRequested(TextView tvModelName, ImageView tagIcon,
                                             View llChatModeNetwork, View llChatZero,
                                             View bottomTipView, TextView tvRemainToken,
                                             PptModelHost host,
                                             Activity mActivity, View llModeSelect) {
        // When the confirmation is configured to be skipped, the mode is closed at once, even if a
        // conversation is unfinished.
        if (AppConfig.getInstance().isModeSwitchConfirmSkipped()) {
            // The close event must be sent before the model is cleared, because sendModeCloseEvent
            // reads the current model to choose its value.
            reportModeClose(host);
            host.setCurrentPPtModel("");
            hideModeViews(tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                    bottomTipView, tvRemainToken, mActivity, llModeSelect);
            host.startNewConversation();
            return;
        }
        // Only an unfinished conversation needs confirmation. Cancelling does nothing, so the mode
        // stays active.
        if (host.hasUnfinishedConversation()) {
            new CustomAlertDialog(mActivity).build()
                    .setTitle("切换模式将开启新对话")
                    .setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？")
                    .setTipVisible(true)
                    .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportModeClose(host);
                            host.setCurrentPPtModel("");
                            hideModeViews(tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                                    bottomTipView, tvRemainToken, mActivity, llModeSelect);
                            host.startNewConversation();
                        }
                    }).show();
        } else {
            reportModeClose(host);
            host.setCurrentPPtModel("");
            hideModeViews(tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                    bottomTipView, tvRemainToken, mActivity, llModeSelect);
            host.startNewConversation();
        }
    }

    /**
     * 隐藏Model 控件，清空状态
     */
    public static void hideModeViews(final TextView tvModelName, final ImageView tagIcon, final View llChatModeNetwork,
                                     final View llChatZero, final View bottomTipView, final TextView tvRemainToken,
                                     final Activity mActivity, final View llModeSelect) {
        // The mode rows and bottom tip are null-checked and optional, but llModeSelect,
        // tvModelName and tvRemainToken must be non-null.
        if (llChatModeNetwork != null) {
            llChatModeNetwork.setVisibility(View.GONE);
        }
        if (llChatZero != null) {
            llChatZero.setVisibility(View.GONE);
        }
        if (bottomTipView != null) {
            // Unlike updatePptModeView, this shows the bottom tip again once no mode is active.
            bottomTipView.setVisibility(View.VISIBLE);
        }
        llModeSelect.setVisibility(View.GONE);
        // -1 is the value setModeIcon treats as "remove the left icon"; the label text itself is
        // not cleared here.
        setModeIcon(mActivity, -1, tvModelName);
        tvRemainToken.setVisibility(View.GONE);
    }

    /**
     * Forwards to sendModeCloseEvent, so it too must run before the host's model is cleared.
     */
    public static void reportModeClose(PptModelHost host) {
        sendModeCloseEvent(host);
    }

    /**
     * Same effect as hideModeViews, with the same arguments in the same order.
     */
    public static void resetModeViews(TextView tvModelName, ImageView tagIcon, View llChatModeNetwork,
                                      View llChatZero, View bottomTipView, TextView tvRemainToken,
                                      Activity activity, View llModeSelect) {
        hideModeViews(tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                bottomTipView, tvRemainToken, activity, llModeSelect);
    }

    public static void updateModeViews(PptModelHost host, TextView tvModelName,
                                       ImageView tagIcon, View llChatModeNetwork,
                                       View llChatZero, View bottomTipView,
                                       TextView tvRemainToken, Activity mActivity) {
        updatePptModeView(host, tvModelName, tagIcon, llChatModeNetwork, llChatZero,
                bottomTipView, tvRemainToken, mActivity);
    }

    /**
     * Maps the current model to ctvl: engine_ppt to "ppt", engine_poster to "poster",
     * engine_research to "research", engine_da to "data" and engine_agent to "agent". Any other
     * model, including code, illustrate or empty, reports an empty ctvl.
     */
    public static void sendModeCloseEvent(PptModelHost host) {
        HashMap<String, String> param = new HashMap<>();
        String value = "";
        if (TextUtils.equals("engine_ppt", host.getCurrentPPtModel())) {
            value = "ppt";
        } else if (TextUtils.equals("engine_poster", host.getCurrentPPtModel())) {
            value = "poster";
        }
        if (TextUtils.equals("engine_research", host.getCurrentPPtModel())) {
            value = "research";
        }
        if (TextUtils.equals("engine_da", host.getCurrentPPtModel())) {
            value = "data";
        }
        if (TextUtils.equals("engine_agent", host.getCurrentPPtModel())) {
            value = "agent";
        }
        String ct = "mode_close_click";
        String ctvl = value;

        param.put("ct", ct);
        param.put("ctvl", ctvl);
        Analytics.getInstance().sendClickWithParams("main_chat", param);
    }

    /**
     * Sets iconId as the left compound drawable at 15x15 dp, converted from the target's display
     * metrics (45x45 px at density 3.0). setCompoundDrawables uses the drawable's existing bounds,
     * so they are set first. Passing -1 clears all four drawables, and an unresolved drawable also
     * leaves the left slot empty.
     */
    public static void setModeIcon(Activity mActivity, int iconId, TextView target) {
        if (iconId == -1) {
            target.setCompoundDrawables(null, null, null, null);
            return;
        }
        Drawable unselectedIcon = ContextCompat.getDrawable(mActivity, iconId);
        if (unselectedIcon != null) {
            unselectedIcon.setBounds(0, 0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, target.getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, target.getResources().getDisplayMetrics())
            );
        }
        target.setCompoundDrawables(unselectedIcon, null, null, null);
    }

    /**
     * All mode ids the helper knows; isSpecialMode tests membership against this set.
     */
    public static final Set<String> supportedModes = new HashSet<>(Arrays.asList(
            "engine_poster",
            "engine_research",
            "engine_ppt",
            "code",
            "illustrate",
            "engine_da",
            "engine_agent"
    ));


    /**
     * Null or empty returns false before the lookup; otherwise this is an exact, case-sensitive
     * match against supportedModes.
     */
    public static boolean isSpecialMode(String currentPptModel) {
        if (TextUtils.isEmpty(currentPptModel)) {
            return false;
        }
        return supportedModes.contains(currentPptModel);
    }

    /**
     * 显示Agent使用提示 Popup
     */
    public static void showAgentUsageTip(Activity activity, View anchorView) {
        // Shows nothing unless the activity is alive and the anchor is attached to a window,
        // meaning it has a window token.
        if (!isActivityAlive(activity) || anchorView == null) {
            return;
        }

        if (anchorView.getWindowToken() == null) {
            return;
        }

        // 避免在无效 window 上显示
        Window window = activity.getWindow();
        if (window == null || window.getDecorView() == null) {
            return;
        }
        // 先关掉旧的，避免重复 add
        dismissAgentUsageTip();

        // 1. 全屏容器
        FrameLayout container = new FrameLayout(activity);
        // A transparent full-screen container receives taps anywhere, so with the listener set
        // below, a tap outside the tip also dismisses it.
        container.setBackgroundColor(Color.TRANSPARENT);

        // 2. 加载内容布局
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated against the container only to get layout params, not attached. It is added
        // later with computed margins.
        View tipView = inflater.inflate(R.layout.popup_agent_usage_tip, container, false);

        // 3. 使用 PopupWindow
        PopupWindow popup = new PopupWindow(
                container,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The popup is neither focusable nor outside-touchable. It is dismissed by the container's
        // click listener or the 5 s timer.
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
        popup.setClippingEnabled(true);
        popup.setElevation(ScreenUtils.dp2px(activity, 8));
        // Clears the shared field only if it still points at this popup, so dismissing an older
        // popup does not drop a newer one.
        popup.setOnDismissListener(() -> {
            if (tipPopup == popup) {
                tipPopup = null;
            }
        });
        // Stored before showing, so a later call's dismissAgentUsageTip can close it.
        tipPopup = popup;
        // 4. 测量并定位到锚点上方，限制在屏幕可视宽度内
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int margin = ScreenUtils.dp2px(activity, 12);

        // Width is capped at the screen width minus the margin on each side, and height is
        // unbounded. For example, a 36 px margin on a 1080 px screen gives maxWidth 1008.
        int maxWidth = screenW - margin * 2;
        tipView.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED
        );

        int contentW = tipView.getMeasuredWidth();
        int contentH = tipView.getMeasuredHeight();

        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        // The tip is centred on the anchor, then clamped into [margin, screenW - contentW -
        // margin]. For example, anchorCenterX 1000, contentW 400, margin 36 and screenW 1080 give
        // left 800, which is clamped to 644.
        int anchorCenterX = location[0] + anchorView.getWidth() / 2;
        int left = anchorCenterX - contentW / 2;
        left = Math.max(margin, Math.min(left, screenW - contentW - margin));
        // The tip's bottom edge sits 30 dp above the anchor's top edge.
        int top = location[1] - contentH - ScreenUtils.dp2px(activity, 30);

        // 放到 PopupWindow 容器中
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(contentW, contentH);
        lp.leftMargin = left;
        lp.topMargin = top;
        container.addView(tipView, lp);

        // 5. 点击容器或内容区域时关闭
        container.setOnClickListener(v -> popup.dismiss());
        tipView.setOnClickListener(v -> popup.dismiss());

        // 6. 显示
        try {
            // Shown full screen over the decor view at 0,0, so tipView's margins alone set its
            // position.
            popup.showAtLocation(window.getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            // Auto-dismisses after 5 s, but only if this popup is still the current one and
            // showing, so an older timer never closes a newer tip.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (popup == tipPopup && popup.isShowing()) {
                    popup.dismiss();
                }
            }, 5000L);
        } catch (WindowManager.BadTokenException e) {
            // window 已失效，直接不显示
            dismissAgentUsageTip();
        }
    }

    public static void dismissAgentUsageTip() {
        // Does nothing when no tip is held; otherwise it dismisses the tip and clears the shared
        // field.
        if (tipPopup != null) {
            tipPopup.dismiss();
            tipPopup = null;
        }
    }

    /**
     * 构建Agent配额提示文本
     */
    public static SpannableStringBuilder buildAgentQuotaText(Activity activity, ClawAgentData.AgentUsageInfo usage) {
        // Returns null for a null activity or usage. Otherwise it fills "A/B次" in the string
        // resource with used/total counts, both floored at 0, with used capped at total only when
        // total is positive. For example, over_count 7 and total_count 5 give "5/5次", while a
        // total of 0 gives "7/0次".
        if (activity == null || usage == null) return null;
        String base = activity.getString(R.string.agent_mode_quota_tips);
        // 把 A/B 替换成已用/总次数
        int usedCount = Math.max(0, usage.over_count);
        int maxCount = Math.max(0, usage.total_count);
        if (maxCount > 0 && usedCount > maxCount) {
            usedCount = maxCount;
        }
        String text = base.replace("A/B次", usedCount + "/" + maxCount + "次");
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int orange = Color.parseColor("#C18842");
        String[] tokens = new String[]{
                usage.non_vip_usage_limit + "次/日",
                usage.vip_usage_limit + "次/日",
                usage.svip_usage_limit + "次/日"};
        // Each tier's daily-limit text, such as "3次/日", is coloured orange at its first occurrence
        // only. A token not found in the text is skipped, and tiers with equal limits colour the
        // same first occurrence.
        for (String t : tokens) {
            int idx = text.indexOf(t);
            if (idx >= 0) {
                ssb.setSpan(new ForegroundColorSpan(orange), idx, idx + t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }

    /**
     * 仅在未显示过时自动展示一次
     */
    public static void tryShowAgentUsageTip(final Activity activity, final View anchor) {
        // Auto-shows the tip only while the SharedPreferences flag is unset, and returns if a show
        // is already queued. The flag is written in showAgentTipOnce, not here, so a show that
        // never runs does not mark the tip as shown.
        if (!isActivityAlive(activity) || anchor == null) return;
        if (tipShowing) return;

        SharedPreferences sp = activity.getSharedPreferences("agent_usage_tip", Context.MODE_PRIVATE);
        boolean hasShown = sp.getBoolean("agent_usage_tip_shown", false);
        if (hasShown) {
            return;
        }

        tipShowing = true;
        // Posted to the anchor's queue so it runs later on the UI thread, after the label just set
        // VISIBLE has had a chance to lay out.
        anchor.post(() -> showAgentTipOnce(activity, anchor));
    }

    public static boolean isActivityAlive(Activity activity) {
        // Alive means non-null, not finishing and not destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void showAgentTipOnce(final Activity activity, final View anchor) {
        // Rechecks liveness because the post runs later. If the check fails, tipShowing is reset
        // and the flag stays unset, so a later call can try again. Otherwise the flag is saved
        // before showing, so the tip counts as shown even if showAgentUsageTip then returns early.
        if (!isActivityAlive(activity) || anchor.getWindowToken() == null) {
            tipShowing = false;
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("agent_usage_tip", Context.MODE_PRIVATE);
        sp.edit().putBoolean("agent_usage_tip_shown", true).apply();
        showAgentUsageTip(activity, anchor);
        tipShowing = false;
    }

}
