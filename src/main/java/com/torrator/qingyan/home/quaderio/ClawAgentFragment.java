/*
 * Runs the claw-agent chat screen on top of HomeFragment. Once membership data is known, it
 * fetches the claw list, finds the entry whose id equals conversationId2 and switches between the
 * chat container, the VIP-limit panel and the SVIP panel. loadClawState makes that choice.
 * refreshAgentView, onShareSuccess2 and UserInfoCallback each call resetTitleViews before
 * loadClawState, so the title icons are hidden first and the asynchronous list result reveals them
 * again. The shared clawData field decides whether the title button deletes the claw or opens the
 * more menu, and the hasHistory field is set by every view-state branch.
 */
package com.torrator.qingyan.home.quaderio;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.ClawAgentDialogFragment;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.pay.ActivateMemberActivity;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import app.dialog.CustomAlertDialog;

import app.util3.AppConfig;
import app.util3.CollectionUtils;
import app.util3.JsonUtils;
import app.util3.MainThreadRunner;
import app.util3.PermissionPageUtils;
import app.util3.ShortcutCompat;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

import app.logging.Logger;

import event.AiTypeEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import loginutils.LoginUtils;

public class ClawAgentFragment extends HomeFragment {
    private static final String TAG = "ClawAgentFragment";
    private static final String RESULT_KEY = "result_key";
    private static final String UPDATE_CLAW_CONFIG = "updateClawConfig";
    private static final String RESET_CLAW = "resetClaw";
    /**
     * Reused between calls to showMoreMenu; it is replaced only when null or when
     * hasSubscribeTag() reports true.
     */
    public PopupWindow menuPopup;
    public View clawVipLayout;
    public View clawSvipLayout;
    public TextView svipExpiredMsg;
    public Button keepButton;
    public TextView renewButton;
    public ImageView upgradeSvipButton;
    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * fragment is started. Launched only from the settings click, and its result is handled in the
     * onCreate callback.
     */
    public ActivityResultLauncher resultLauncher;

    /**
     * The view argument is ignored. UserInfoCallback saves the fresh user info, then resets the
     * title views and re-runs loadClawState, so the panels follow any change in membership.
     */
    private void refreshUserInfo(View view) {
        AMServer.getUserinfo(new UserInfoCallback(this));
    }

    private void onRenewVipClick(View view) {
        ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "vip_claw_final_pay");
    }


    /**
     * Shows the permission hint dialog before asking for the shortcut, because the shortcut
     * request may fail without a visible result. The menu popup is dismissed last.
     */
    private void onAddShortcutClick(View view) {
        showDesktopShortcutDialog();
        ShortcutCompat.addAgentShortcutWithClawId(getActivity(), currentAgent, conversationId2);
        menuPopup.dismiss();
    }

    private void onScorePackageClick(View view) {
        Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
        intent.putExtra("tab_select", "score_package");
        startActivity(intent);
    }

    private void onRenewSvipClick(View view) {
        ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "vip_expired_final_pay");
    }


    /**
     * Registration is paired with onResume, so the fragment receives bus events only while it is
     * resumed, and each register has a matching unregister.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    public final void gotoActivateClaws() {
        ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "vip_claws_final_pay");
    }

    /**
     * On success, hides both membership panels and shows the chat container, the same result as
     * selecting the current claw in the selection dialog. A failed request leaves the panels
     * unchanged.
     */
    public final void keepAgent() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("agent_id", this.conversationId2);
        } catch (Exception e) {
        }
        AMServer.keepClawAgent(jObject.toString(), new AMRetrofitCallback() {
            @Override
            public void success(Object data) {
                clawSvipLayout.setVisibility(GONE);
                clawVipLayout.setVisibility(GONE);
                agentContainer.setVisibility(VISIBLE);
                ClawAgentFragment.this.hasHistory = true;
                ToastUtils.showToastAsync("已保留该Claw");
            }

            @Override
            public void failed(int code, String msg) {

            }
        });
    }

    /**
     * Unlike the other view-state paths, this one also shows maskView. It is used when at most one
     * claw exists or the member level is not "vip".
     */
    public final void showDefaultAgentViewState() {
        clawSvipLayout.setVisibility(GONE);
        clawVipLayout.setVisibility(GONE);
        agentContainer.setVisibility(VISIBLE);
        maskView.setVisibility(View.VISIBLE);
        hasHistory = true;
    }


    /**
     * Dereferences clawData, so callers call it only after clawData is set. An expired claw gets
     * the delete icon and loses the settings entry. Otherwise the more icon and settings entry are
     * shown. agentView is made visible in both cases.
     */
    public final void refreshMoreIcon() {
        if (clawData.is_expired) {
            agentView.setVisibility(VISIBLE);
            ImageView moreIcon = rootView.findViewById(R.id.iv_more);
            moreIcon.setImageResource(R.drawable.icon_claw_del);
            agentTaskLayout.setVisibility(GONE);
        } else {
            agentView.setVisibility(VISIBLE);
            ImageView moreIcon = rootView.findViewById(R.id.iv_more);
            moreIcon.setImageResource(R.drawable.icon_more);
            agentTaskLayout.setVisibility(VISIBLE);
        }
    }


    /**
     * clawSize is the count of non-expired claws. Example: the current claw is not expired and
     * clawSize is 1, so the chat container is shown and hasHistory is true. With clawSize 2, the
     * SVIP panel is shown instead and the chat is hidden. A null or expired clawData shows the
     * SVIP panel with the expired message and no keep button.
     */
    public final void applyClawVisibility(int clawSize) {
        if (clawData == null || clawData.is_expired) {
            keepButton.setVisibility(GONE);
            clawSvipLayout.setVisibility(VISIBLE);
            clawVipLayout.setVisibility(GONE);
            agentContainer.setVisibility(GONE);
            svipExpiredMsg.setText("VIP仅能与1个Claw对话，续费SVIP会员可与全部Claw对话");
            hasHistory = false;
        } else {
            keepButton.setVisibility(VISIBLE);
            if (clawSize == 1) {
                keepButton.setVisibility(GONE);
                clawSvipLayout.setVisibility(GONE);
                clawVipLayout.setVisibility(GONE);
                agentContainer.setVisibility(VISIBLE);
                hasHistory = true;
            } else {
                clawSvipLayout.setVisibility(VISIBLE);
                clawVipLayout.setVisibility(GONE);
                agentContainer.setVisibility(GONE);
                hasHistory = false;
            }
        }
        // With no matching claw there is no icon to choose, so agentView is hidden.
        // refreshMoreIcon runs only when clawData exists, which it requires.
        if (clawData == null) {
            agentView.setVisibility(GONE);
            agentTaskLayout.setVisibility(VISIBLE);
        } else {
            refreshMoreIcon();
        }
    }

    /**
     * resetTitleViews first hides agentView. loadClawState then decides, possibly after a network
     * round trip, whether to show it again.
     */
    @Override
    public void refreshAgentView() {
        super.refreshAgentView();
        resetTitleViews();
        loadClawState();
    }

    /**
     * Reached from the title button only when the current claw is expired. Confirming calls
     * deleteClawAgent, which finishes the activity on success.
     */
    public void showDeleteDialog() {
        Analytics.getInstance().sendClickWithValue("claw", "claw_settings_reset_click", "Expired");
        CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("删除当前Claw").setMessage("删除后，将删除Claw全部配置及对话\n内容，且不可恢复，确认要删除吗？").setNegativeButton("取消", R.color.engine_text, new OnClickListener() {
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }).setPositiveButton("删除", R.color.cancel_red, new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteClawAgent();
            }
        }).show();
    }


    public final void loadClawState() {
        // Any member status other than 2 takes this path. The list is still loaded so the title
        // icon can reflect the claw. The expired dialog shows at most once per pending flag, and
        // the VIP panel replaces the chat.
        if (!(AppConfig.getInstance().getMemberStatus() == 2)) {
            Logger.info(TAG, "当前数据1");
            loadClawInfoList();
            showSvipExpiredDialog();
            clawSvipLayout.setVisibility(GONE);
            clawVipLayout.setVisibility(VISIBLE);
            agentContainer.setVisibility(GONE);
            hasHistory = false;
            return;
        }


        // The status check always holds at this point, so only the level decides. Level "vip" gets
        // the per-claw rules below. Any other level gets the full chat through the else branch.
        if ((AppConfig.getInstance().getMemberStatus() == 2 && TextUtils.equals("vip", AppConfig.getInstance().getMemberLevel()))) {
            Logger.info(TAG, "当前数据2");
            AMServer.getClawAgentList(new AMRetrofitCallback<ClawAgentData>() {
                @Override
                public void success(ClawAgentData data) {
                    // An empty or null list changes nothing, so the panels keep their previous
                    // state.
                    if (data != null && !CollectionUtils.isCollectionEmpty(data.list)) {
                        Logger.info(TAG, "当前数据" + JsonUtils.toJson(data) + "当前的id" + currentAgentId);
                        int noExpiredCnt = 0;
                        // One pass does two jobs. It picks the claw matching conversationId2 into
                        // clawData and counts non-expired claws. If no id matches, clawData keeps
                        // whatever value it already had.
                        for (ClawAgentData.ClawData clawData : data.list) {
                            if (clawData != null) {
                                if (TextUtils.equals(clawData.id, ClawAgentFragment.this.conversationId2)) {
                                    ClawAgentFragment.this.clawData = clawData;
                                }
                                if (!clawData.is_expired) {
                                    noExpiredCnt++;
                                }
                            }
                        }
                        // Example: three claws with two not expired gives a count of 2. The
                        // selection dialog is offered, gated by its pending flag, and
                        // applyClawVisibility(2) then shows the SVIP panel.
                        if (noExpiredCnt > 1) {
                            showClawSelectionDialog(data);
                        }
                        // A list of zero or one claws always gets the full chat, whatever its
                        // expiry state.
                        if (data.list.size() <= 1) {
                            showDefaultAgentViewState();
                        } else {
                            applyClawVisibility(noExpiredCnt);
                        }
                    }
                }

                @Override
                public void failed(int code, String msg) {
                }
            });

        } else {
            loadClawInfoList();
            showDefaultAgentViewState();
        }
    }

    /**
     * The texts depend on state: status 2 with level "svip" gives the SVIP title and message, and
     * every other state gives the VIP ones. The settings and title buttons are hidden while the
     * dialog stands. "Not now" refreshes user info, and "renew" opens the purchase screen.
     */
    public void showExpiredDialog() {
        String expiredMsg = "你的会员已过期，暂时无法与Claw对话，续费可恢复使用";
        String memType = "VIP";
        if (AppConfig.getInstance().getMemberStatus() == 2 && TextUtils.equals("svip", AppConfig.getInstance().getMemberLevel())) {
            memType = "SVIP";
            expiredMsg = "SVIP会员已到期，VIP会员仅支持与1个Claw进行对话，其余不可对话。续费会员可以与所有claw继续对话。";
        }
        CustomAlertDialog dialog = new CustomAlertDialog(getActivity()).build();
        agentTaskLayout.setVisibility(GONE);
        agentView.setVisibility(GONE);
        dialog.setTitle(memType + "会员已到期").setMessage(expiredMsg).setTipVisible(false)
                .setNegativeButton("暂不开通", R.color.gray, view -> refreshUserInfo(view))
                .setPositiveButton("续费会员", R.color.color_gold, view -> {
                    onRenewVipClick(view);
                }).show();
    }

    /**
     * Clears focus and hides the keyboard before checking the activity. A detached fragment
     * returns without showing anything.
     */
    public void showMoreMenu() {
        inputView.clearFocus();
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (menuPopup == null || hasSubscribeTag()) {
            menuPopup = new PopupWindow(activity);
        }
        // The content is inflated fresh on each call, so listeners bound below belong to the
        // current view only.
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.claw_menu_layout, null);
        menuPopup.setContentView(view);
        menuPopup.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Drawable drawable = getResources().getDrawable(R.drawable.more_popup_window_bg);
        menuPopup.setBackgroundDrawable(drawable);
        // The popup takes the content's natural size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = view.getMeasuredWidth();
        int popupHeight = view.getMeasuredHeight();
        menuPopup.setWidth(popupWidth);
        menuPopup.setHeight(popupHeight);
        menuPopup.setElevation(50);
        // Focusable plus outside-touchable means a tap outside the popup or Back dismisses it.
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        TextView addDesktopText = view.findViewById(R.id.tv_intelligent_agent_shortcut);
        addDesktopText.setOnClickListener(view1 -> onAddShortcutClick(view1));
        // Anchored to the top-right of the window, 10dp from the right edge and 72dp from the top,
        // converted to pixels for the current density.
        menuPopup.showAtLocation(agentView, Gravity.TOP | Gravity.RIGHT, ScreenUtils.dp2px(getContext(), 10), ScreenUtils.dp2px(getContext(), 72));
        menuPopup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Shown at most once per pending flag. The flag is cleared before the attachment and
     * saved-state checks, so a call that returns early still uses it up.
     */
    public final void showClawSelectionDialog(ClawAgentData data) {
        if (!AppConfig.getInstance().isClawSelectDialogPending()) {
            return;
        }
        AppConfig.getInstance().setClawSelectDialogPending(false);
        // showNow commits a transaction immediately, and doing that after state is saved throws.
        // Hence the isStateSaved guard.
        if (getActivity() == null || getChildFragmentManager() == null || isStateSaved()) {
            return;
        }
        FragmentManager manager = getChildFragmentManager();
        // Any dialog already tagged "claw" is dismissed and removed synchronously with commitNow,
        // so showNow below never adds a second fragment with the same tag.
        ClawAgentDialogFragment fragment = (ClawAgentDialogFragment) manager.findFragmentByTag("claw");
        if (fragment != null) {
            fragment.dismiss();
            FragmentTransaction trans = manager.beginTransaction();
            if (trans != null) {
                trans.remove(fragment).commitNow();
            }
        }

        ClawAgentDialogFragment clawDialog = ClawAgentDialogFragment.newInstance(data);
        clawDialog.setOnClawSelectedListener(new ClawAgentDialogFragment.OnClawSelectedListener() {
            @Override
            public void onClawSelected(ClawAgentData.ClawData selectedData) {
                // Choosing the current conversation's claw opens the chat. Choosing any other
                // claw, or a null selection, shows the SVIP panel without the keep button.
                if (selectedData != null && TextUtils.equals(selectedData.id, conversationId2)) {
                    clawSvipLayout.setVisibility(GONE);
                    clawVipLayout.setVisibility(GONE);
                    agentContainer.setVisibility(VISIBLE);
                } else {
                    clawSvipLayout.setVisibility(VISIBLE);
                    clawVipLayout.setVisibility(GONE);
                    keepButton.setVisibility(GONE);
                    agentContainer.setVisibility(GONE);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        clawDialog.showNow(manager, "claw");
    }


    /**
     * "Recharge" opens the member screen on the score-package tab through onScorePackageClick. The
     * other button has an empty handler.
     */
    public void showPointsExhaustedDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(getActivity()).build();
        dialog.setTitle("积分用尽").setMessage("积分已用尽，可充值获得更多积分。").setTipVisible(false).setNegativeButton("暂不开通", R.color.gray, new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).setPositiveButton("充值积分", R.color.color_gold, view -> onScorePackageClick(view)).show();
    }

    /**
     * Shown after the shortcut request regardless of its outcome. The positive button opens the
     * permission settings page and closes the dialog.
     */
    public void showDesktopShortcutDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("已尝试添加到桌面").setMessage("若添加失败，请开通添加桌面快捷方式权限后重试").setNegativeButton("取消", R.color.gray, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }).setPositiveButton("去开通", R.color.phone_code_resend, new OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionPageUtils.openPermissionPage(getActivity());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }).show();
    }

    /**
     * Gated by a one-shot AppConfig flag that is cleared as soon as it is read true. Repeated
     * loadClawState calls therefore show this dialog at most once until something sets the flag
     * again.
     */
    public void showSvipExpiredDialog() {
        if (!AppConfig.getInstance().isExpiredDialogPending()) {
            return;
        }
        AppConfig.getInstance().setExpiredDialogPending(false);
        CustomAlertDialog dialog = new CustomAlertDialog(getActivity()).build();
        dialog.setTitle("会员已到期").setMessage("你的会员已过期，暂时无法与Claw对话，续费可恢复使用").setTipVisible(false).setNegativeButton("暂不开通", R.color.gray, new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).setPositiveButton("续费会员", R.color.color_gold, view -> onRenewSvipClick(view)).show();
    }

    /**
     * Without a conversation id there is nothing to fetch. The callback only updates the header
     * name and avatar and leaves clawData untouched.
     */
    public final void loadClawInfo() {
        if (TextUtils.isEmpty(conversationId2)) {
            return;
        }
        AssistantDataSource.INSTANCE.getClawInfo(this.conversationId2, new AMRetrofitCallback<ClawAgentData.ClawData>() {
            @Override
            public void success(ClawAgentData.ClawData data) {
                bindClawData(data);
            }

            public void bindClawData(ClawAgentData.ClawData data) {
                if (data == null) {
                    return;
                }
                // Any exception while setting the name or starting the Glide load is swallowed, so
                // a failed bind leaves the header as it was. The icon is circle-cropped, with
                // separate drawables shown while loading and on error.
                try {
                    headerText.setText(data.name);
                    Glide.with(getContext()).load(data.icon)
                            .placeholder(R.drawable.icon_title_avatar_default)
                            .error(R.drawable.icon_title_avatar_fail_default).apply(RequestOptions.circleCropTransform()).into(clearIcon);
                } catch (Exception e) {
                }
            }


            @Override
            public void failed(int code, String msg) {

            }
        });
    }


    /**
     * Click handlers are re-bound each time the title is updated. Any exception while binding is
     * logged, and the previous handlers stay in place.
     */
    @Override
    public void onUpdateTitleView(String jsonData) {
        super.onUpdateTitleView(jsonData);
        try {
            agentTaskLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> paramMap = new HashMap<>();
                    paramMap.put("ct", "claw_settings_click");
                    paramMap.put("extra", "history_id");
                    Analytics.getInstance().sendClickWithParams("claw", paramMap);
                    Intent intent = new Intent(getActivity(), FullScreenWebViewContainerActivity.class);
                    // The settings page is a web URL built from AppConfig.baseUrl plus the
                    // conversation id. Its result comes back to the resultLauncher callback in
                    // onCreate.
                    intent.putExtra("url", AppConfig.getInstance().baseUrl + "claw/setting/" + conversationId2);
                    intent.putExtra("forceDarkAllowed", false);
                    intent.putExtra("keyboardChange", "1");
                    // Only member status 2 may open settings. Any other status gets the expired
                    // dialog instead.
                    if (AppConfig.getInstance().getMemberStatus() == 2) {
                        resultLauncher.launch(intent);
                    } else {
                        showExpiredDialog();
                    }

                }
            });
            // With clawData still null, for example before the list request returns, a tap does
            // nothing.
            agentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clawData != null) {
                        if (clawData.is_expired) {
                            showDeleteDialog();
                        } else {
                            showMoreMenu();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("ClawAgentFragment failed to onUpdateTitleView. e:" + e);
        }
    }

    @Override
    public void onBindData(String jsonData) {
        super.onBindData(jsonData);
    }

    /**
     * JSON that fails to parse, or has no "id", leaves conversationId empty, and then no
     * session_open history event is posted.
     */
    @Override
    public void onSessionOpened(String jsonData) {
        super.onSessionOpened(jsonData);
        onAgentDataLoaded(jsonData);
        String conversationId = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            conversationId = jsonObject.optString("id", "");
        } catch (JSONException e) {
        }
        if (!TextUtils.isEmpty(conversationId)) {
            onHistoryEvent(new HistoryEvent("session_open", conversationId));
        }

    }

    /**
     * Both onShareStart here and onShareCancel below hand their dialog to MainThreadRunner rather
     * than showing it directly.
     */
    @Override
    public void onShareStart() {
        new MainThreadRunner(()-> this.showExpiredDialog()).runOnMainThread();
    }

    /**
     * Follows the same steps as UserInfoCallback: save the fresh user info, reset the title views,
     * then re-run loadClawState so the panels match the new membership.
     */
    @Override
    public void onShareSuccess2(String jsonData) {
        Logger.info(TAG, "会员开通成功");
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo data) {
                LoginUtils.saveUserInfo(data);
                resetTitleViews();
                loadClawState();
            }

            @Override
            public void failed(int code, String msg) {

            }
        });
    }

    @Override
    public void onShareCancel() {
        new MainThreadRunner(()-> this.showPointsExhaustedDialog()).runOnMainThread();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * After a configuration change, an expired claw has its delete icon set again. Non-expired
     * claws are left to the superclass.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (clawData != null && clawData.is_expired) {
            ImageView moreIcon = rootView.findViewById(R.id.iv_more);
            moreIcon.setImageResource(R.drawable.icon_claw_del);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is handled only for RESULT_OK with a data intent. RESULT_KEY
        // "updateClawConfig" reloads the name and avatar. "resetClaw" sets AppConfig.clawReset and
        // finishes the host activity. Any other value is ignored.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    String action = data.getStringExtra(RESULT_KEY);
                    if (TextUtils.equals(UPDATE_CLAW_CONFIG, action)) {
                        loadClawInfo();
                    } else if (TextUtils.equals(RESET_CLAW, action) && getActivity() != null) {
                        AppConfig.getInstance().clawReset = true;
                        getActivity().finish();
                    }
                }
            }
        });
    }

    /**
     * Events arriving before the view exists or after it is destroyed are dropped, so the
     * superclass never handles one without a view.
     */
    @Override
    public void onMoonEvent(AiTypeEvent event) {
        if (getView() == null) {
            return;
        }
        super.onMoonEvent(event);
    }

    /**
     * rootView is filled by the superclass, so these lookups must come after super.onViewCreated.
     * The upgrade and renew buttons both open the purchase screen with the same
     * "vip_claws_final_pay" source.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clawVipLayout = rootView.findViewById(R.id.layout_input_claw_vip);
        clawSvipLayout = rootView.findViewById(R.id.layout_input_claw_svip);
        svipExpiredMsg = rootView.findViewById(R.id.tv_svip_expired_msg);
        keepButton = rootView.findViewById(R.id.btn_keep);
        renewButton = rootView.findViewById(R.id.btn_member_renew);
        upgradeSvipButton = rootView.findViewById(R.id.btn_upgrade_svip);
        keepButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                keepAgent();
            }

        });
        upgradeSvipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoActivateClaws();
            }

        });
        renewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoActivateClaws();
            }

        });

        resetTitleViews();
        // Long claw names are cut at about 9 ems and end with an ellipsis.
        headerText.setMaxEms(9);
        headerText.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Updates only clawData and the title icon, not the panels, so it is safe to use in branches
     * that set the panels themselves. A missing match leaves clawData unchanged.
     */
    public void loadClawInfoList() {
        AMServer.getClawAgentList(new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                if (data != null) {
                    if (!CollectionUtils.isCollectionEmpty(data.list)) {
                        for (ClawAgentData.ClawData clawData : data.list) {
                            if (clawData != null) {
                                if (TextUtils.equals(clawData.id, ClawAgentFragment.this.conversationId2)) {
                                    ClawAgentFragment.this.clawData = clawData;
                                    refreshMoreIcon();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void failed(int i10, String msg) {

            }
        });
    }

    /**
     * The request carries the conversation id as agent_id with source "claw". On success the host
     * activity is finished, guarded against a detached fragment. Failure shows only a toast.
     */
    public final void deleteClawAgent() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("agent_id", this.conversationId2);
            jObject.put("source", "claw");
        } catch (Exception e) {
        }
        AMServer.delClawAgent(jObject.toString(), new AMRetrofitCallback() {
            @Override
            public void success(Object data) {
                ToastUtils.showToastAsync("删除成功");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void failed(int code, String msg) {
                ToastUtils.showToastAsync("删除失败");
            }
        });
    }


    @Override
    public void onClearAll(String jsonData) {
        super.onClearAll(jsonData);
    }

    /**
     * Hides agentView whatever the member status, so only refreshMoreIcon or a full claw-list
     * result can show it again. The settings entry is shown only for member status 2.
     */
    public final void resetTitleViews() {
        clearIcon.setVisibility(VISIBLE);
        agentTaskLayout.setVisibility(View.VISIBLE);
        myWorkLayout.setVisibility(GONE);
        agentTaskIcon.setImageResource(R.drawable.icon_claw_set);
        if (!(AppConfig.getInstance().getMemberStatus() == 2)) {
            agentView.setVisibility(GONE);
            agentTaskLayout.setVisibility(GONE);
        } else {
            agentView.setVisibility(View.GONE);
            agentTaskLayout.setVisibility(View.VISIBLE);
        }
    }
}
