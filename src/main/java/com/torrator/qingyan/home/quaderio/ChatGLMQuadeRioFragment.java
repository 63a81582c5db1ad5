/*
 * Drives one agent chat page on top of HomeFragment, using the inherited views and agent state
 * (currentAgent, assistantId2, agentFrom) and forwarding chat actions to the embedded web layer
 * through callWebEvent. Tapping the agent view runs loadFeedbackThenMenu, which fills
 * assistantStatus before showMoreMenu builds the overflow popup, so the evaluate row's enabled
 * state follows the server answer. That popup leads to new-session, history, share, evaluate,
 * shortcut and pin actions, most of which dismiss the shared menuPopup field. onViewCreated binds
 * extra views and wires the click handlers, and onUpdateTitleView reshapes the header for each
 * loaded agent. Entry hooks such as onHandleGlobalHistoryEntry, onMoonEvent and onNormalSession
 * load agent data first and then tell the web layer which session to show.
 */
package com.torrator.qingyan.home.quaderio;

import app.util3.VibrateUtils;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.util.DeviceChecks;
import app.util.ScreenUtils;

import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.agent.AgentSubScribeItem;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.bean.agent.AssistantMeetCondition;
import com.torrator.qingyan.bean.agent.AssistantStatus;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.flutter.FlutterRouterManager;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.history.MyWorksActivity;
import com.torrator.qingyan.home.AgentManagerDialogFragment;
import com.torrator.qingyan.home.EvaluateActivity;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.AssistantFeedbackDataSource;
import com.torrator.qingyan.process.MainProcessLauncher;

import app.dialog.CustomAlertDialog;
import event.AiTypeEvent;
import app.chat.state.ModelConfigManager;
import app.ui.popup.ChatPopupHelper;
import tracker.AgentTracker;
import app.logging.Logger;

import app.ui.listener.ActionListener;
import app.ui.listener.HideAwareListener;
import app.ui.listener.TipFloatLayer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AgentFilter;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;
import app.util3.PermissionPageUtils;
import app.util3.ShortcutCompat;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.ViewExtKt;
import app.util3.WindowUtils;

/**
 * Each override here calls the HomeFragment version first and then adds to it, except onMoonEvent,
 * which returns before super when the view is gone, and onClick, which runs its own steps before
 * super.
 */
public class ChatGLMQuadeRioFragment extends HomeFragment {

    /**
     * Filled by loadFeedbackThenMenu. It stays null when no agent is loaded, when the agent's
     * model version is "GLM-3", or when the request fails, and a null value makes isNotSelfAgent
     * return false.
     */
    public AssistantStatus assistantStatus;
    /**
     * Mirrors the last focus state passed to onFocusChange.
     */
    public boolean inputFocused = false;
    /**
     * Set to true by enableInputMode, which runs when the back button is clicked.
     */
    public boolean engineSelected = false;
    /**
     * Raw list whose size feeds the "ctnm" analytics value in onSearch; clearSessionState empties
     * it when the delete button is clicked.
     */
    public ArrayList sessionItems = new ArrayList();
    public String lastQuery;
    /**
     * Registered in onCreate, because the ActivityResult API only accepts a registration made
     * before the fragment is started; its callback stores the picked agent in searchAgent.
     */
    public ActivityResultLauncher agentPickerLauncher;
    /**
     * Built by showCreateTaskTip, whose listener hides this same tip when it is triggered.
     */
    public HideAwareListener createTaskTip;
    /**
     * Disposed in onDestroyView unless it is already disposed.
     */
    public Disposable subscription;
    /**
     * Shared by showMoreMenu and the actions it opens, which dismiss it. onConfigurationChanged
     * dismisses it and sets it to null so that the next menu builds a new window. Several handlers
     * call dismiss on it without a null check, so they rely on the menu having been shown first.
     */
    public PopupWindow menuPopup;
    /**
     * Bound in onViewCreated before initModeValue first writes to it.
     */
    public TextView modeValueView;

    /**
     * Created lazily in onViewCreated, only while the user is logged in and only if no instance
     * exists yet.
     */
    public FlutterRouterManager flutterHost;


    /**
     * Both shortcut paths, the menu row and the share dialog, show this dialog just before they
     * ask ShortcutCompat to add the shortcut. Its wording covers both success and failure. The
     * positive button opens the permission page and then dismisses the dialog; the negative button
     * only dismisses it.
     */
    public void showShortcutDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("已尝试添加到桌面")
                .setMessage("若添加失败，请开通添加桌面快捷方式权限后重试")
                .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton("去开通", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionPageUtils.openPermissionPage(getActivity());
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Picks how assistantStatus is filled before the menu opens. With no agent, or a "GLM-3" model
     * version, it clears the status and opens the menu at once. Otherwise the menu opens only once
     * the feedback request returns, on either success or failure, so each call shows the menu
     * once.
     */
    public void loadFeedbackThenMenu() {
        if (currentAgent == null) {
            assistantStatus = null;
            showMoreMenu();
            return;
        }
        if (TextUtils.equals(currentAgent.getModel_version(), "GLM-3")) {
            assistantStatus = null;
            showMoreMenu();
        } else {
            // The success parameter has the same name as the field, so the assignment needs the
            // ChatGLMQuadeRioFragment.this qualifier to reach the field.
            AssistantFeedbackDataSource.INSTANCE.assistantFeedbackIsSelf(currentAgent.getAssistant_id(), new AMRetrofitCallback<AssistantStatus>() {
                @Override
                public void success(AssistantStatus assistantStatus) {
                    ChatGLMQuadeRioFragment.this.assistantStatus = assistantStatus;
                    showMoreMenu();
                }

                @Override
                public void failed(int code, String errMsg) {
                    // No parameter shadows the field in failed, so this plain assignment clears
                    // the field itself.
                    assistantStatus = null;
                    showMoreMenu();
                }
            });
        }
    }

    /**
     * Registered on agentTaskLayout through throttleClicks, whose Function1 contract needs a Unit
     * return; null is returned on every path. The enter event is reported before the login check,
     * so logged-out taps are counted as well.
     */
    private Unit handleAgentAction(View view) {
        AgentTracker.INSTANCE.reportEnter(getAgentId());
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return null;
        }
        if (subscribed) {
            if (getContext() != null) {
                // Passes the first subscription item, or null when the list is null or empty, so
                // subscribeAgentTask always receives at most one item.
                AgentSubScribeItem item = subscribeItems == null || subscribeItems.isEmpty() ? null : (AgentSubScribeItem) subscribeItems.get(0);
                subscribeAgentTask(item);
            }
        } else {
            // onUpdateTitleView makes the same query with false.
            queryAgentSubscription(true);
        }
        return null;
    }

    /**
     * Bound only to the shortcut row inside showMoreMenu, so menuPopup is already set by the time
     * this runs. Order: analytics, permission dialog, shortcut request, then dismissing the menu.
     */
    private void addShortcutFromMenu(View view) {
        Map map = new HashMap();
        map.put("ct", "shortcut");
        map.put("pds", entryPoint);
        Analytics.getInstance().sendClickWithParams("glms", map);
        showShortcutDialog();
        ShortcutCompat.addAgentShortcut(getActivity(), currentAgent);
        menuPopup.dismiss();
    }

    /**
     * Visibility depends on assistantId2, so onViewCreated and onUpdateTitleView both call this
     * after the agent changes.
     */
    public final void updateWorksButton() {
        if (AgentTypeChecker.isCreatorAgent(assistantId2)) {
            myWorkLayout.setVisibility(View.VISIBLE);
        } else {
            myWorkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when an agent is loaded, a feedback status is known, the status says the agent is
     * not the user's own, and the model version is not "GLM-3". For example, an agent the user
     * owns (is_self true) returns false, which disables the evaluate row.
     */
    public final boolean isNotSelfAgent() {
        if (currentAgent == null) {
            return false;
        }
        if (assistantStatus == null) {
            return false;
        }
        boolean glm3 = TextUtils.equals(currentAgent.getModel_version(), "GLM-3");
        return !assistantStatus.is_self() && !glm3;
    }

    /**
     * The text keeps the same RGB in both states and only changes alpha: 0x4C is 76 of 255, about
     * 30 percent, and the same 0x4C goes to the icon so text and icon fade together. Precondition:
     * the TextView needs a left compound drawable, because index 0 of getCompoundDrawables is null
     * when there is none.
     */
    public static void setMenuItemEnabled(boolean isEnabled, TextView textView) {
        if (isEnabled) {
            textView.setEnabled(true);
            textView.setTextColor(Color.parseColor("#1A2029"));
            textView.getCompoundDrawables()[0].setAlpha(0xFF);
        } else {
            textView.setEnabled(false);
            textView.setTextColor(Color.parseColor("#4C1A2029"));
            textView.getCompoundDrawables()[0].setAlpha(0x4C);
        }
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
    }

    /**
     * When the subscribe tag is present the input uses 0xE6 (about 90 percent) white, matching the
     * fullscreen colors set in applyFullscreenStyle; otherwise the parent's color is kept.
     */
    @Override
    public void updateInputTextColor() {
        if (!hasSubscribeTag()) {
            super.updateInputTextColor();
            return;
        }
        inputEditText.setTextColor(Color.parseColor("#E6FFFFFF"));
    }

    /**
     * Runs on the back-button path in onClick before super handles the click. It resets
     * inputOptimizing, enables sending and restores the engine text color.
     */
    public void enableInputMode() {
        engineSelected = true;
        inputOptimizing = false;
        sendButton.setEnabled(true);
        inputEditText.setTextColor(getActivity().getColor(R.color.engine_text));
    }

    /**
     * Runs last in onViewCreated, once all inherited views are bound. The coordinator and web view
     * always become transparent and the input background follows the theme. The full dark restyle
     * of header, input and bottom area runs only when hasSubscribeTag is true.
     */
    public void applyFullscreenStyle() {
        View coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        coordinatorLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        webView.getWebView().setBackgroundColor(getResources().getColor(R.color.transparent));

        updateInputBackground();

        boolean isSubscribed = hasSubscribeTag();
        if (!isSubscribed) {
            return;
        }
        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(getResources().getColor(R.color.transparent));
        // 0x4D is 77 of 255, so the root gets a roughly 30 percent black scrim behind the
        // transparent layers set around it.
        rootView.setBackgroundColor(Color.parseColor("#4D000000"));
        keyboardLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        agentNameText.setTextColor(Color.parseColor("#E6FFFFFF"));
        ImageView imageView = rootView.findViewById(R.id.iv_back);
        imageView.setImageResource(R.drawable.icon_back_white);
        headerText.setTextColor(Color.parseColor("#E6FFFFFF"));
        subTitleText.setTextColor(Color.parseColor("#80FFFFFF"));
        keyboardHintView.setTextColor(getResources().getColor(R.color.white));

        View layoutContent = rootView.findViewById(R.id.layout_content);
        layoutContent.setBackgroundColor(getResources().getColor(R.color.transparent));
        View layoutContent2 = rootView.findViewById(R.id.layout_content2);
        layoutContent2.setBackgroundColor(getResources().getColor(R.color.transparent));
        TextView tvAiUsageStatement = rootView.findViewById(R.id.tv_ai_usage_statement);
        tvAiUsageStatement.setTextColor(Color.parseColor("#59E8EDF4"));

        titleLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        View layoutBottomOpArea = rootView.findViewById(R.id.layout_bottom_op_area);
        layoutBottomOpArea.setBackgroundResource(R.drawable.icon_input_bg_fullscreen_mode);
        iconDone.setImageResource(R.drawable.icon_input_bg_fullscreen);
        inputEditText.setHintTextColor(Color.parseColor("#8CE8EDF4"));
        inputEditText.setTextColor(Color.parseColor("#E6FFFFFF"));
        hintTextView.setHintTextColor(Color.parseColor("#8CE8EDF4"));
        pressHintText.setTextColor(Color.parseColor("#E6FFFFFF"));
        fileOperateLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * With promptOptData null, the next onSearch falls back to the plain "keyboard_send" click
     * event.
     */
    public void clearSessionState() {
        sessionItems.clear();
        lastQuery = "";
        promptOptData = null;
    }

    /**
     * The parent handles the query first, then one analytics event is sent. When an optimized
     * prompt is active, the page view carries the turn number as sessionItems.size() + 1 (an empty
     * list gives "1") and marks whether the user edited the suggested prompt.
     */
    @Override
    public void onSearch(String query) {
        super.onSearch(query);
        if (promptOptData != null) {
            Map map = new HashMap();
            map.put("ct", "keyboard_send");
            map.put("ctnm", "" + (sessionItems.size() + 1));
            map.put("pds", this.getKey());
            map.put("ctvl", this.promptOptData.getOptimization_id());
            map.put("ctid", "" + this.promptOptData.getParam_idx());
            // "unchange" is sent only when the sent text equals the optimized prompt exactly; any
            // edit, even whitespace, yields "change". The query must be non-null for this equals
            // call.
            map.put("extra", query.equals(this.promptOptData.getPrompt()) ? "unchange" : "change");
            Analytics.getInstance().sendPageViewWithParams("shuru", map);
        } else {
            Analytics.getInstance().sendClick("shuru", "keyboard_send");
        }
    }

    /**
     * Only acts on devices that DeviceChecks.isHuawei() reports. It clears focus, makes the field
     * focusable, requests focus again and then toggles the keyboard. The picker result callback
     * calls it on each path where no agent is picked.
     */
    public final void refocusInputOnHuawei() {
        boolean isHuawei = DeviceChecks.isHuawei();
        if (isHuawei) {
            inputEditText.clearFocus();
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            WindowUtils.toggleKeyboard(getActivity());
        }
    }

    /**
     * Chooses the input background and question color from the current theme, so
     * onConfigurationChanged calls it again after a theme switch.
     */
    public final void updateInputBackground() {
        boolean isDarkTheme = ThemeUtils.isDarkMode();
        if (isDarkTheme) {
            rootLayout.setBackgroundResource(R.drawable.full_bg_at_agent_input_bg);
            questionText.setTextColor(Color.parseColor("#8CE8EDF4"));
        } else {
            rootLayout.setBackgroundResource(R.drawable.at_agent_input_bg);
            questionText.setTextColor(Color.parseColor("#838A95"));
        }
    }

    /**
     * Logs a page view when shown. Both buttons only dismiss the dialog, and the positive one also
     * logs a click; which dialog appears is decided by openEvaluate.
     */
    public final void showNotEnoughChatsDialog(AssistantMeetCondition condition) {
        Analytics.getInstance().sendPageView("glms", "glms_norate_pop");
        CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("您与该智能体对话次数不足，无法评分。请您体验后再进行评分和反馈，感谢！")
                .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton("去对话", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().sendClick("glms", "glms_norate_cl");
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Padding is 16dp on the left and 12dp elsewhere. The tip is keyed by "tip_create_agent_task"
     * and hides itself when triggered.
     */
    public void showCreateTaskTip() {
        TextView textView = new TextView(getContext());
        int padding = ScreenUtils.dpToPx(12f);
        textView.setPadding(ScreenUtils.dpToPx(16f), padding, padding, padding);
        textView.setText(this.getString(R.string.support_set_periodic_task));
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // The tip is anchored to agentTaskLayout, so it follows that layout's position on screen.
        this.createTaskTip = new TipFloatLayer.Builder(agentTaskLayout, "tip_create_agent_task")
                .setArrowDirection(2)
                .setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.bg_toast_b1))
                .setCustomView(textView)
                .setShowTimes(1)
                .setCornerRadius(ScreenUtils.dpToPx(12f))
                .setVerticalOffset(ScreenUtils.dpToPx(8f))
                .setOutsideTouchable(true)
                .setListener(new ActionListener() {
                    @Override
                    public void onTriggered() {
                        createTaskTip.hide();
                    }
                }, true)
                .build();
        createTaskTip.onValueChanged(3);
    }

    /**
     * The keyboard is hidden first so it does not cover the popup, and the method returns if the
     * fragment is detached. The menu view is inflated anew on every call, so listeners and row
     * states never carry over from a previous open. The unread dot and pin label are filled in
     * asynchronously after the popup is already showing.
     */
    public void showMoreMenu() {
        inputEditText.clearFocus();
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A new window is created when none exists or when the subscribe tag is set. Otherwise the
        // existing window is reused and only its content view is replaced.
        if (menuPopup == null || hasSubscribeTag()) {
            menuPopup = new PopupWindow(activity);
        }
        ViewGroup rootLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.menu_layout, null);
        menuPopup.setContentView(rootLayout);
        // The immersive, stable and fullscreen layout flags are placed on the popup's own content
        // view, so the popup keeps the navigation bar hidden while it is shown.
        menuPopup.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        boolean canAddShortcut;

        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        Drawable topDrawable = this.getResources().getDrawable(R.drawable.more_popup_window_bg);
        Drawable[] drawables = new Drawable[]{colorDrawable, topDrawable};
        LayerDrawable bg = new LayerDrawable(drawables);
        menuPopup.setBackgroundDrawable(topDrawable);
        View.MeasureSpec.makeMeasureSpec(0, 0);
        View.MeasureSpec.makeMeasureSpec(0, 0);
        TextView evaluatView = rootLayout.findViewById(R.id.tv_intelligent_agent_evaluate);
        // Evaluation is offered only to logged-in users; when logged in, the row's enabled state
        // is set by isNotSelfAgent further down.
        evaluatView.setVisibility(AppConfig.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);

        TextView topView = rootLayout.findViewById(R.id.tv_intelligent_agent_top);
        if (isAssistantAgent()) {
            topView.setVisibility(View.GONE);
            rootLayout.findViewById(R.id.view_intelligent_agent_top).setVisibility(View.GONE);
        } else {
            topView.setVisibility(View.GONE);
            rootLayout.findViewById(R.id.view_intelligent_agent_top).setVisibility(View.GONE);
        }
        // The popup wraps its content. This runs after the visibility changes above so that GONE
        // rows add no height.
        rootLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = rootLayout.getMeasuredWidth();
        int h = rootLayout.getMeasuredHeight();
        menuPopup.setWidth(w);
        menuPopup.setHeight(h);
        menuPopup.setElevation(50f);
        // A focusable popup receives key events, so Back closes it; outside-touchable lets a tap
        // outside dismiss it.
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        TextView newSessionView = rootLayout.findViewById(R.id.tv_bot_new_session);
        View unreadView = rootLayout.findViewById(R.id.tv_bot_history_unread);
        TextView historyView = rootLayout.findViewById(R.id.tv_bot_history_query);
        TextView shareView = rootLayout.findViewById(R.id.tv_agent_share);
        TextView shortcutView = rootLayout.findViewById(R.id.tv_intelligent_agent_shortcut);
        shortcutView.setVisibility(View.GONE);
        // Row states need a loaded agent. New session follows the agent's enabled flag, share
        // follows sharable, and the shortcut needs API 26 (O) or later plus a model version other
        // than "GLM-3". For example, on API 25 canAddShortcut is false, so the shortcut row is
        // dimmed.
        if (currentAgent != null) {
            boolean showShare = currentAgent.getSharable();
            boolean isEnabled = currentAgent.getEnabled();
            boolean isGLM3 = TextUtils.equals(currentAgent.getModel_version(), "GLM-3");
            canAddShortcut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isGLM3;
            setMenuItemEnabled(isEnabled, newSessionView);
            setMenuItemEnabled(canAddShortcut, shortcutView);
            setMenuItemEnabled(showShare, shareView);
        }
        // Reads the assistantStatus left by the latest loadFeedbackThenMenu; if showMoreMenu is
        // called directly, a stale status from an earlier load is used.
        setMenuItemEnabled(this.isNotSelfAgent(), evaluatView);
        // The request runs after the popup's size is fixed, so its callback only changes
        // visibility and text inside the visible window. On failure, or a null bot, the rows keep
        // their layout defaults.
        AMServer.getUnreadSubscribleList(assistantId2, new AMRetrofitCallback<Bot>() {
            @Override
            public void success(Bot bot) {
                if (bot != null) {
                    int unCount = bot.getUnread_count();
                    if (unCount > 0) {
                        unreadView.setVisibility(View.VISIBLE);
                    } else {
                        unreadView.setVisibility(View.GONE);
                    }
                    // The label set here is what the pin row's click handler compares later to
                    // choose between pinning and unpinning.
                    if (bot.is_top()) {
                        topView.setText("从首页移除");
                        Drawable drawable = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_homemenu_remove);
                    } else {
                        topView.setText("固定到首页");
                        Drawable drawable = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_homemenu_top);
                    }
                }
            }

            @Override
            public void failed(int errCode, String errMsg) {
            }
        });
        // Logs the click, then goes through checkChanceAndStartNewSession so that logged-out users
        // either use a remaining chance or are sent to login.
        newSessionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map map = new HashMap();
                map.put("ct", "kit_new_session");
                map.put("pds", entryPoint);
                Analytics.getInstance().sendClickWithParams("detail", map);
                checkChanceAndStartNewSession();
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
            }
        });
        // The popup closes before the history dialog opens, so the two never overlap.
        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map map = new HashMap();
                map.put("ct", "kit_history");
                map.put("pds", entryPoint);
                Analytics.getInstance().sendClickWithParams("detail", map);
                menuPopup.dismiss();
                showHistoryDialog(getKey());
            }
        });
        // Passes false so the share analytics use the chat-page variant; showShareDialog dismisses
        // the menu itself.
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog(false);
            }
        });
        evaluatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map map = new HashMap();
                map.put("ct", "glms_rate");
                map.put("pds", entryPoint);
                Analytics.getInstance().sendClickWithParams("glms", map);
                openEvaluate();
            }
        });
        shortcutView.setOnClickListener(v -> addShortcutFromMenu(v));
        // Placed at the top-right of agentView's window, inset 10dp from the right edge and 72dp
        // from the top, with the sizes measured above.
        menuPopup.showAtLocation(agentView, Gravity.TOP | Gravity.RIGHT, ScreenUtils.dpToPx(this.getContext(), 10f), ScreenUtils.dpToPx(this.getContext(), 72f));
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        // This pin page-view event is logged every time the menu is shown.
        Map map = new HashMap();
        map.put("ct", "pin_button_pop");
        map.put("ctid", this.assistantId2);
        map.put("ctvl", "glms");
        Analytics.getInstance().sendPageViewWithParams("pin", map);
        // The pinClicked flag is set before the login check, so it is recorded even when the user
        // is sent to login. Pin and unpin both dismiss the menu whatever the outcome; a failure
        // shows the server's message as a toast.
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map map = new HashMap();
                map.put("ct", "pin_button_click");
                map.put("ctid", assistantId2);
                map.put("ctvl", "glms");
                Analytics.getInstance().sendClickWithParams("pin", map);
                AppConfig.getInstance().pinClicked = true;
                if (!AppConfig.getInstance().isLoggedIn()) { // 未登录
                    LoginActivity.gotoLoginActivity(getActivity());
                    menuPopup.dismiss();
                    return;
                }

                // Chooses the action from the label the unread callback set: the "固定到首页" text
                // means the agent is not pinned yet, so it is pinned; any other text unpins it.
                if (TextUtils.equals("固定到首页", topView.getText().toString())) {
                    AMServer.topAssistant(assistantId2, new AMRetrofitCallback<Object>() {
                        @Override
                        public void failed(int errCode, String errMsg) {
                            ToastUtils.showToastAsync(errMsg);
                            menuPopup.dismiss();
                        }

                        @Override
                        public void success(Object o) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已固定到首页");
                        }
                    });
                } else {
                    AMServer.cancelTopAssitant(assistantId2, new AMRetrofitCallback<Object>() {
                        @Override
                        public void success(Object o) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已从首页移除");
                        }

                        @Override
                        public void failed(int errCode, String errMsg) {
                            ToastUtils.showToastAsync(errMsg);
                            menuPopup.dismiss();
                        }
                    });
                }

            }
        });
    }

    @Override
    public void onRefreshState() {
        super.onRefreshState();
    }

    /**
     * Analytics depend on the entry point: true reports assistantId2 with the more-menu label,
     * false reports entryPoint with its prefix stripped plus the chat-page source. After that the
     * menu is dismissed, the login gate is applied and the agent data is checked. menuPopup must
     * already exist here.
     */
    public void showShareDialog(boolean isClickFromMore) {
        Map map = new HashMap();
        if (isClickFromMore) {
            map.put("ct", "pie_home_click");
            map.put("ctvl", "更多-分享智能体");
            map.put("asid", assistantId2);
        } else {
            map.put("ct", "share_btn_click");
            map.put("asid", stripAssistantPrefix(entryPoint));
            map.put("pds", "对话页");
        }
        Analytics.getInstance().sendClickWithParams("glms", map);
        menuPopup.dismiss();
        // 如果未登录则不能显示设置弹窗
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return;
        }
        QuadeRio mQuadeRio = currentAgent;
        // 数据未加载，提示
        if (mQuadeRio == null) {
            ToastUtils.showToastOnMain(getContext(), "分享失败");
            Logger.error("BotXiaozhiDetailsFragment", "share failed mQuadeRio is null");
            return;
        }

        // A loaded agent with an empty id also fails with the same toast but a different log line,
        // so the log tells the two cases apart.
        String agentId = mQuadeRio.getAssistant_id();
        if (TextUtils.isEmpty(agentId)) {
            ToastUtils.showToastOnMain(getContext(), "分享失败");
            Logger.error("BotXiaozhiDetailsFragment", "share failed assistantId is empty");
            return;
        }
        String sourcePage = "对话页";
        // A null return means no dialog is shown, so no listener is attached.
        AgentManagerDialogFragment dialog = AgentManagerDialogFragment.showShareFragment(this, agentId, "4", sourcePage);
        if (null == dialog) {
            return;
        }
        dialog.setOnAgentManagerListener(new AgentManagerDialogFragment.ShareActionListener() {
            @Override
            public void onEditAgent(String agentId) {
                JSONObject object = new JSONObject();
                try {
                    object.put("agent_id", agentId);
                    String value = object.toString();
                    callWebEvent("editAgent", value);
                } catch (JSONException e) {
                    Logger.info("BotXiaozhiDetailsFragment failed to edit agent, e:" + e.getMessage());
                }
                dialog.dismiss();
            }

            @Override
            public void onDeleteAgent(String agentId, String name) {
                dialog.dismiss();
                String title = "删除" + name + "后，历史记录将会被一起删除";
                if (!TextUtils.isEmpty(name)) {
                    title = "删除“" + name + "”后，历史记录将会被一起删除";
                }
                CustomAlertDialog alertDialog = new CustomAlertDialog(getContext()).build();
                alertDialog.setTitle(title)
                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                        })
                        .setPositiveButton("确认删除", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 调用JS代码，删除Agent
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }

                                // The "deleteAgent" web event is sent only after the confirm
                                // button, with the same {"agent_id": id} payload as edit.
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("agent_id", agentId);

                                    String value = object.toString();
                                    callWebEvent("deleteAgent", value);
                                } catch (JSONException e) {
                                    Logger.info("BotXiaozhiDetailsFragment failed to delete agent, e:" + e.getMessage());
                                }
                            }
                        })
                        .show();
            }

            @Override
            public void onCreateShortcut(String id, String name, String avatar) {
                // Follows the same order as the menu's shortcut row: show the permission dialog,
                // then request the shortcut.
                showShortcutDialog();
                ShortcutCompat.addShortcut(getActivity(), id, name, avatar);
            }

            @Override
            public void onImageToChat(String path) {

            }

            @Override
            public void onImageToMoments(String path) {

            }

            @Override
            public void onImageSaveToPhoto(String path) {

            }
        });


    }

    /**
     * Dismisses the menu and returns when no agent is loaded. The server then decides: a null
     * condition or a failed request shows the not-enough-chats dialog, has_condition true opens
     * EvaluateActivity with the agent's id and name, and anything else shows the dialog.
     */
    public void openEvaluate() {
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        if (currentAgent == null) {
            return;
        }
        String agentId = currentAgent.getAssistant_id();
        AssistantFeedbackDataSource.INSTANCE.meetCondition(agentId, new AMRetrofitCallback<AssistantMeetCondition>() {
            @Override
            public void success(AssistantMeetCondition condition) {
                if (condition == null) {
                    showNotEnoughChatsDialog(null);
                    return;
                }
                if (condition.getHas_condition()) {
                    Intent intent = new Intent(getActivity(), EvaluateActivity.class);
                    intent.putExtra("agent_id", currentAgent.getAssistant_id());
                    intent.putExtra("agent_name", currentAgent.getName());
                    startActivity(intent);
                    return;
                }
                showNotEnoughChatsDialog(condition);
            }

            @Override
            public void failed(int code, String errMsg) {
                showNotEnoughChatsDialog(null);
            }
        });
    }

    /**
     * Prefers the server-driven model selection. Without one, it takes the name of the first model
     * from the stored home-bottom JSON and derives the mode label from the think-mode flag and
     * level. assistantLayout is enabled at the end on both paths. It is called from onViewCreated,
     * onUpdateTitleView and the model menu's close callback.
     */
    public final void initModeValue() {
        ModelConfigManager.Selection selected = ModelConfigManager.INSTANCE.getCurrentSelection();
        if (selected != null) {
            // Server-driven configuration is available
            Logger.debug("BotXiaozhiDetailsFragment", "initModeValue from config: " + selected.getModelName() + " / " + selected.getEffortDisplayName());
            modeNameText.setText(selected.getModelName());
            modeValueView.setText(selected.getEffortDisplayName());
        } else {
            // Fallback to legacy local configuration
            Logger.debug("BotXiaozhiDetailsFragment", "initModeValue fallback to legacy HomeBottomData (no available_models config)");
            if (!TextUtils.isEmpty(AppConfig.getInstance().getHomeBottomData())) {
                HomeBottomData data = JsonUtils.fromJson(AppConfig.getInstance().getHomeBottomData(), HomeBottomData.class);
                // Leaves the previous name in place when the stored model list is missing or
                // empty.
                if (null != data.model_list && null != data.model_list.list && !data.model_list.list.isEmpty()) {
                    modeNameText.setText(data.model_list.list.get(0).name);
                }
            }
            if (AppConfig.getInstance().isThinkMode()) {
                // Think level 0 picks the first label; any other level picks the second.
                modeValueView.setText(AppConfig.getInstance().getThinkLevel() == 0 ? "\u601d\u8003" : "\u6df1\u5ea6\u601d\u8003");
            } else {
                modeValueView.setText("\u5feb\u901f");
            }
        }
        assistantLayout.setEnabled(true);
    }

    /**
     * Does nothing when agentFrom is "GLM-3". The guide button is only ever shown here, never
     * hidden, when TTS is supported. The icon follows the stored TTS mode, with 3 mapping to the
     * closed icon.
     */
    public void updateVoiceButton() {
        if (TextUtils.equals(agentFrom, "GLM-3")) {
            return;
        }
        if (isTtsSupported()) {
            guideView.setVisibility(View.VISIBLE);
        }
        if (AppConfig.getInstance().getTtsMode(AppContext.getInstance().getContext()) == 3) {
            iconSend.setImageResource(getTtsPlayIcon(false));
        } else {
            iconSend.setImageResource(getTtsPlayIcon(true));
        }
    }

    /**
     * The popup is dropped before super runs, so the next open builds a new window under the new
     * configuration. The task icon, input background and TTS icon are then re-resolved, since
     * drawables and colors may depend on the new theme.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;

        }
        super.onConfigurationChanged(config);
        // update agent bot task icon resource
        if (subscribeItems != null && !subscribeItems.isEmpty()) {
            agentTaskIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_has_agent_task));
        } else {
            agentTaskIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_no_agent_task));
        }
        updateInputBackground();
        updateTtsIcon();
    }


    /**
     * Sends the raw message string as the payload of the "showTextToText" event.
     */
    public final void showTextToTextSession(String msg) {
        callWebEvent("showTextToText", msg);
    }

    public final void showNormalSession() {
        callWebEvent("showNormalSession", "");
    }


    /**
     * Gives the same icon mapping as getTtsPlayIcon, with mode 3 mapping to the normal icon and
     * any other mode to the stream icon, but resolves the drawable through the fragment's context.
     */
    public final void updateTtsIcon() {
        if (3 == AppConfig.getInstance().getTtsMode(getContext())) {
            iconSend.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_tts_play_type_normal));
        } else {
            iconSend.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_tts_play_type_stream));
        }
    }

    /**
     * Disposes the subscription after the parent tears the view down, so a late emission does not
     * reach views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every result first restores SOFT_INPUT_ADJUST_RESIZE on the activity window. Each path
        // without an agent (cancelled, no data, no parcelable) refocuses the input and stops. On
        // success the picked agent is stored in searchAgent, which noOp later sends as
        // "switchAgentChat".
        agentPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                if (result.getResultCode() != Activity.RESULT_OK) {
                    refocusInputOnHuawei();
                    return;
                }
                Intent data = result.getData();
                if (data == null) {
                    refocusInputOnHuawei();
                    return;
                }
                Assistant agent = data.getParcelableExtra("key_action_agent");
                if (agent == null) {
                    refocusInputOnHuawei();
                    return;
                }
                searchAgent = new SearchImg.Agent(agent.getAssistant_id(), agent.getName(), agent.getAvatar());
                // Once an agent is picked, the horizontal list is hidden and the chat-mode and
                // file controls are dimmed to 40 percent opacity.
                horizontalRecyclerView.setVisibility(View.GONE);
                chatModeNetworkLayout.setAlpha(0.4f);
                fileLayout.setAlpha(0.4f);
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        this.inputFocused = hasFocus;
    }

    @Override
    public void onInputTextChanged(Editable s) {
        super.onInputTextChanged(s);
    }


    /**
     * For delete, pending work is paused and session state is cleared before the parent handles
     * the click. For back, the view is paused and input mode is re-enabled first. Every other id
     * goes straight to the parent.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_del) {
            onPauseHook();
            clearSessionState();
            super.onClick(v);
        } else if (v.getId() == R.id.ll_back_btn) {
            onViewPaused();
            enableInputMode();
            super.onClick(v);
        } else {
            super.onClick(v);
        }
    }

    /**
     * super runs first so the inherited views exist. The agent view opens the menu through
     * loadFeedbackThenMenu, but refuses while an assistant agent is in batch-edit mode. The task
     * and works layouts are throttled to one click per 1000 ms, and the guide button toggles TTS
     * mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null == flutterHost && AppConfig.getInstance().isLoggedIn()) {
            flutterHost = new FlutterRouterManager(
                    "com.torrator.qingyan",
                    getActivity(),
                    MainProcessLauncher.flutterEngineGroup);
        }
        agentView.setVisibility(View.VISIBLE);
        clearIcon.setVisibility(View.VISIBLE);
        updateImageButtonVisibility();
        agentView.setOnClickListener(v -> {
            if (AgentTypeChecker.isAssistant(assistantId2) && batchEditState) {
                ToastUtils.showToastAsync("请先退出“批量操作”");
                return;
            }
            Map map = new HashMap();
            map.put("ct", "detail_kit");
            map.put("pds", getKey());
            Analytics.getInstance().sendClickWithParams("detail", map);
            VibrateUtils.vibrate(v.getContext());
            loadFeedbackThenMenu();
        });
        ViewExtKt.throttleClicks(agentTaskLayout, 1000L, v -> {
            return handleAgentAction(v);
        });
        // These bindings must come before initModeValue and before any onUpdateTitleView call that
        // writes to them.
        agentDisabledView = rootView.findViewById(R.id.layout_agent_alert);
        titleText = rootView.findViewById(R.id.tv_agent_alert);
        modeValueView = rootView.findViewById(R.id.tv_mode_value);
        modeNameText = rootView.findViewById(R.id.tv_mode_name);
        initModeValue();
        updateVoiceButton();
        updateWorksButton();
        ViewExtKt.throttleClicks(myWorkLayout, 1000L, new Function1<View, Unit>() {
            @Override
            public Unit invoke(View v) {
                // My Works is gated on login; logged-out users go to the login screen instead.
                if (!AppConfig.getInstance().isLoggedIn()) {
                    LoginActivity.gotoLoginActivity(getActivity());
                    return null;
                }
                Intent intent = new Intent(getContext(), MyWorksActivity.class);
                startActivity(intent);
                return null;
            }
        });
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.getInstance().isLoggedIn()) {
                    LoginActivity.gotoLoginActivity(getActivity());
                    return;
                }
                VibrateUtils.vibrate(AppContext.getInstance().getContext());
                int ttsMode = AppConfig.getInstance().getTtsMode(AppContext.getInstance().getContext());
                // Toggles between mode 3 (closed) and mode 2: a stored 3 becomes 2, and any other
                // value becomes 3.
                int nextTtsMode = 3 == ttsMode /* close */ ? 2 : 3;
                if (3 == ttsMode) {
                    iconSend.setImageResource(getTtsPlayIcon(true));
                    // When auto-broadcast was off and the agent is not a voice-teach agent, the
                    // toast also mentions choosing a voice in personal settings.
                    boolean isAutoBroadcast = AppConfig.getInstance().isTtsEnabled();
                    if (!isAutoBroadcast) {
                        if (AgentTypeChecker.isVoiceTeach(getAgentId())) {
                            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "已开启自动播报");
                        } else {
                            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "已开启自动播报，可以在个人设置中选择音色");
                        }
                    } else {
                        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "已开启自动播报");
                    }
                    Map map = new HashMap();
                    map.put("pds", getKey());
                    // While image input is pending, the event goes out with an empty event name
                    // and the "pie_teach_process_click" type, and pds becomes the visible feature
                    // title. Otherwise a plain "voice_on" detail click is sent.
                    if (isImageInputPending()) {
                        if (featureTitleText.getVisibility() == View.VISIBLE) {
                            map.put("pds", featureTitleText.getText().toString());
                        }
                        map.put("ct", "pie_teach_process_click");
                        map.put("ctvl", "开启发音");
                        map.put("asid", assistantId2);
                        Analytics.getInstance().sendClickWithParams("", map);
                    } else {
                        map.put("pds", getKey());
                        map.put("ct", "voice_on");
                        Analytics.getInstance().sendClickWithParams("detail", map);
                    }
                    nextTtsMode = 2;
                } else {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "已关闭自动播报");
                    iconSend.setImageResource(getTtsPlayIcon(false));
                    // Turning TTS off also stops any audio that is currently playing.
                    ttsPlayer.stop();
                    Map map = new HashMap();
                    if (isImageInputPending()) {
                        map.put("ct", "pie_teach_process_click");
                        map.put("ctvl", "关闭发音");
                        if (featureTitleText.getVisibility() == View.VISIBLE) {
                            map.put("pds", featureTitleText.getText().toString());
                        }
                        map.put("asid", assistantId2);
                        Analytics.getInstance().sendClickWithParams("", map);
                    } else {
                        map.put("pds", getKey());
                        map.put("ct", "voice_off");
                        Analytics.getInstance().sendClickWithParams("detail", map);
                    }
                }
                // The new mode is saved before refreshWebView, so the web layer reads the updated
                // value.
                AppConfig.getInstance().setTtsMode(AppContext.getInstance().getContext(), nextTtsMode);
                refreshWebView();
            }
        });

        applyFullscreenStyle();
    }

    @Override
    public void onViewPaused() {
        super.onViewPaused();
    }

    @Override
    public void onExternalInput(String input) {
        super.onExternalInput(input);
        // Text arriving from outside the app is sent to the web layer as a "searchStream" event
        // with type "2", after the parent has handled it.
        JSONObject searchStreamParams = new JSONObject();
        try {
            searchStreamParams.put("value", input);
            searchStreamParams.put("type", "2");
            Logger.info("BotXiaozhiDetailsFragment 收到来自Orbix的输入: " + searchStreamParams);
            callWebEvent("searchStream", searchStreamParams.toString());
        } catch (JSONException e) {
            Logger.info("BotXiaozhiDetailsFragment failed to call orbix searchStream: " + e.getMessage());
        }
    }

    @Override
    public void onSessionStart(String assistantId) {
        super.onSessionStart(assistantId);
        // After the parent starts the session, the web layer is told to show the normal session
        // view.
        showNormalSession();
    }

    @Override
    public void updateImageButtonVisibility() {
        super.updateImageButtonVisibility();
    }

    @Override
    public void onHandleGlobalHistoryEntry(String json) {
        super.onHandleGlobalHistoryEntry(json);
        // Reads log id, topic id, push origin, history id and PPT mode from the JSON. If parsing
        // fails, the rest still runs with the defaults and any fields already assigned.
        String id = "";
        boolean isFromNotice = false;
        try {
            JSONObject dataObj = new JSONObject(json);
            logId = dataObj.optString("log_id", "");
            id = dataObj.optString("id", "");
            isFromNotice = dataObj.optBoolean("from_push", false);
            currentAgentId = dataObj.optString("history_id", "");
            chatMode = dataObj.optString("current_pptmode", "");
        } catch (JSONException e) {
            Logger.info("BotXiaozhiDetailsFragment failed to onHandleGlobalHistoryEntry. e:" + e);
        }
        onAgentDataLoaded(json);
        // 任务未读或从推送进入时标记为已读
        String subId = currentAgent.getSubscribe_id();
        Boolean hasRead = currentAgent.getSubscribe_is_read();
        Log.d("BotXiaozhiDetailsFragment", "onHandleGlobalHistoryEntry: 1");
        // && binds tighter than ||, so this is (hasRead known and false) or from push. A null
        // hasRead with from_push true still marks the task read, while a null hasRead from
        // elsewhere does not.
        if (hasRead != null && !hasRead || isFromNotice) {
            isAgentMode = true;
            readAgentTask(subId, id);
            AgentTracker.INSTANCE.trackSubscribeRead(getAgentId(), isFromNotice);
        }

        boolean hasTopicId = !TextUtils.isEmpty(id);
        // A non-empty topic id opens that conversation through a "session_open" history event.
        if (hasTopicId) {
            // 定位到聊天记录
            onHistoryEvent(new HistoryEvent("session_open", id));
        }

        // PPT mode setup and the config update run only when the entry carried a current_pptmode
        // value.
        if (!TextUtils.isEmpty(chatMode)) {
            initPptModel();
            sendConfigUpdate();
        }
    }

    @Override
    public void onPresetAiType(String aiType) {
        super.onPresetAiType(aiType);
        // After the parent handles the preset, the agent data is loaded from the aiType string and
        // a "preset" perf value is logged.
        onAgentDataLoaded(aiType);
        Analytics.getInstance().sendPerfWithValue("home", "ai_type", "preset");
    }

    @Override
    public void onNormalSession(String aiType) {
        super.onNormalSession(aiType);
        onAgentDataLoaded(aiType);
        // The same aiType string is used as agent data and as the message for the text-to-text
        // session.
        showTextToTextSession(aiType);
    }

    @Override
    public void onMoonEvent(AiTypeEvent aiTypeEvent) {
        // Returns before touching views when the view has not been created or has already been
        // destroyed.
        if (getView() == null) {
            return;
        }
        super.onMoonEvent(aiTypeEvent);
        clearIcon.setVisibility(View.VISIBLE);
        // Resets the page to the "xiaozhi" default agent with the event's page mode and temp
        // image, then refreshes and requests a new session.
        defaultAgent = "xiaozhi";
        pageMode = aiTypeEvent.getPageMode();
        tempImagePath = aiTypeEvent.getTempPath();
        refreshWebView();
        showNormalSession();
        isNewSessionRequested = true;
        agentView.setVisibility(View.VISIBLE);
        String title = aiTypeEvent.getTitle();
        boolean titleEmpty = TextUtils.isEmpty(title);
        // The keyboard is raised only for input mode 0, a page mode other than 1 and an empty
        // event title.
        if (inputMode == 0 && pageMode != 1 && titleEmpty) {
            inputEditText.clearFocus();
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            WindowUtils.toggleKeyboard(getActivity());
        }
        inputEditText.setHint(getInputHintText());
        Analytics.getInstance().sendPerfWithValue("home", "ai_type", "normal");
        updateImageButtonVisibility();
    }

    /**
     * Chooses one of three routes. With a model id, the agent activity is started with
     * assistant_id and navigate_from "native", and any exception from that is caught and the call
     * ends. When opened from the chat page, the host activity finishes with RESULT_OK. Otherwise
     * the session is reset in place.
     */
    public void startNewSession() {
        if (hasModelId()) {
            try {
                JSONObject object = new JSONObject();
                object.put("assistant_id", assistantId2);

                object.put("navigate_from", "native");

                AgentUtils.startAgentActivity(getActivity(), assistantId2, object);
            } catch (Exception e) {

            }
        } else if (fromChatPage) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        } else {
            startNewSessionInPlace();
        }
    }

    /**
     * Logged-in users start at once. Otherwise the server's chat status decides: has_chance starts
     * the session, and no chance or a failed request sends the user to login.
     */
    public final void checkChanceAndStartNewSession() {
        if (AppConfig.getInstance().isLoggedIn()) {
            startNewSession();
            return;
        }
        AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
            @Override
            public void success(LoginData loginData) {
                if (loginData.has_chance) {
                    startNewSession();
                } else {
                    LoginActivity.gotoLoginActivity(getActivity());
                }
            }

            @Override
            public void failed(int errCode, String errMsg) {
                LoginActivity.gotoLoginActivity(getActivity());
            }
        });
    }

    /**
     * Resets state and, in input mode 0, focuses the input and toggles the keyboard 150 ms later
     * through a posted runnable, giving the field time to take focus first. A "add_new_seesion"
     * ChatEvent is then posted on the default EventBus.
     */
    public final void startNewSessionInPlace() {
        resetState();
        if (inputMode == 0) {
            setInputEditVisible(true);
            inputEditText.clearFocus();
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            inputEditText.postDelayed(() -> ChatGLMQuadeRioFragment.this.toggleKeyboard(), 150);
        }
        EventBus.getDefault().post(new ChatEvent("add_new_seesion"));
    }

    private void toggleKeyboard() {
        WindowUtils.toggleKeyboard(getActivity());
    }

    /**
     * true maps to the stream icon and false to the normal one; the Boolean is unboxed, so null is
     * not accepted.
     */
    public final int getTtsPlayIcon(Boolean isOpen) {
        if (isOpen) {
            return R.drawable.icon_tts_play_type_stream;
        } else {
            return R.drawable.icon_tts_play_type_normal;
        }
    }

    @Override
    public void resetAvatar() {
        super.resetAvatar();
        // Replaces the parent's avatar with the default title avatar on the clear icon.
        clearIcon.setImageResource(R.drawable.icon_title_avatar_default);
    }

    /**
     * Assistant agents get the model chooser in place of the header and agent menu. Other agents
     * get a 14sp header with a 90dp right margin.
     */
    @Override
    public void onUpdateTitleView(String agentId) {
        super.onUpdateTitleView(agentId);
        updateVoiceButton();
        updateWorksButton();
        // Without an agent, only the subtitle is hidden and the rest of the header keeps its
        // current state.
        if (currentAgent == null) {
            subTitleText.setVisibility(View.GONE);
        } else {
            queryAgentSubscription(false);
            String nickName = currentAgent.getUser_nickname();
            if (TextUtils.isEmpty(nickName)) {
                subTitleText.setVisibility(View.GONE);
            } else {
                subTitleText.setVisibility(View.VISIBLE);
                subTitleText.setText("来自：" + nickName);
            }
            // A disabled agent shows the alert view with the agent's disable text and hides the
            // agent container.
            if (currentAgent.isAgentDisabled()) {
                agentDisabledView.setVisibility(View.VISIBLE);
                titleText.setText(currentAgent.getAgentDisableContent());
                agentContainer.setVisibility(View.GONE);
            } else {
                agentDisabledView.setVisibility(View.GONE);
                agentContainer.setVisibility(View.VISIBLE);
            }
            if (isAssistantAgent()) {
                subTitleText.setVisibility(View.GONE);
                headerText.setVisibility(View.GONE);
                assistantLayout.setVisibility(View.VISIBLE);
                locationHint.setVisibility(View.GONE);
                initModeValue();
                // When the model menu closes, the mode labels are reloaded and the config is sent
                // again. The list menu is used when a server selection exists; otherwise the
                // legacy chooser gets the current model name.
                assistantLayout.setOnClickListener(v -> {
                    ChatPopupHelper.PopupActionCallback callback = new ChatPopupHelper.PopupActionCallback() {
                        @Override
                        public void onClose() {
                            initModeValue();
                            sendConfigUpdate();
                        }
                    };
                    if (ModelConfigManager.INSTANCE.getCurrentSelection() != null) {
                        ChatPopupHelper.showModelListMenu(getActivity(), assistantLayout, callback);
                    } else {
                        ChatPopupHelper.showModelChooseMenu(getActivity(), modeNameText.getText().toString(), assistantLayout, callback);
                    }
                });
                agentView.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                // The add button goes through the same chance and login check as the menu's
                // new-session row.
                addButton.setOnClickListener(v -> checkChanceAndStartNewSession());
            } else {
                addButton.setVisibility(View.GONE);
                assistantLayout.setVisibility(View.GONE);
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (TextUtils.isEmpty(nickName)) {
                    subTitleText.setVisibility(View.GONE);
                } else {
                    subTitleText.setVisibility(View.VISIBLE);
                    subTitleText.setText("来自：" + nickName);
                }
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) headerText.getLayoutParams();
                // The 90dp right margin keeps the header text clear of the controls on the right
                // of the title bar.
                marginLayoutParams.rightMargin = ScreenUtils.dpToPx(getActivity(), 90f);
                headerText.setLayoutParams(marginLayoutParams);
            }
            if (AgentFilter.INSTANCE.isAllowedAgent(getAgentId(), this.agentFrom) && !currentAgent.isAgentDisabled()) {
                agentTaskLayout.setVisibility(View.GONE);
            } else {
                agentTaskLayout.setVisibility(View.GONE);
            }
            if (!isAssistantAgent() && agentTaskLayout.getVisibility() == View.VISIBLE && !AgentTypeChecker.hasAgentTask(getAgentId())) {
                showCreateTaskTip();
            }
        }
    }

    @Override
    public void noOp() {
        // Skipped for "GLM-3". Otherwise the agent picked through agentPickerLauncher is sent as
        // id, name and avatar; with none picked, the payload is the empty JSON object "{}".
        if (TextUtils.equals("GLM-3", agentFrom)) {
            return;
        }
        JSONObject object = new JSONObject();
        if (searchAgent != null) {
            try {
                object.put("id", searchAgent.id);
                object.put("name", searchAgent.name);
                object.put("avatar", searchAgent.avatar);
            } catch (JSONException e) {
                Logger.info("BotXiaozhiDetailsFragment callJsSwitchAgentChat failed to put, e:" + e.getMessage());
            }
        }
        callWebEvent("switchAgentChat", object.toString());
    }


}
