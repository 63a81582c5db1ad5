/*
 * Builds the personal-center tab: it inflates the layout, wires each entry row to its target
 * screen, and fills the name, avatar, score, membership, appearance, voice and message-badge
 * views. Data is refreshed in onResume, when a screen opened through one of the three result
 * launchers returns, when an MQTT event with bizType notification_feeds arrives, and when a sticky
 * open_vip_sucess EventBus event is delivered between onStart and onStop. Account entries go
 * through checkLoginAndRun, which starts login first when the user is signed out. Insets may
 * arrive before or after the view exists, so they are stored in fields and applied once mRootView
 * is set.
 */
package com.torrator.qingyan.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import auth.LoginCallback;
import auth.LoginManager;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.bean.UserProfile;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.core.widget.image.CircleImageView;
import com.torrator.qingyan.history.MineAgentActivity;
import com.torrator.qingyan.history.MyWorksActivity;
import com.torrator.qingyan.homepager.HomePagerFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.pay.MyOrderDetailActivity;
import com.torrator.qingyan.setting.timbre.TimbreSettingsActivity;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util3.AppConfig;
import app.util3.OpenVideoEvent;
import app.util3.ThemeUtils;
import app.util3.Analytics;
import app.util3.WebUrls;

import app.logging.Logger;

import loginutils.LoginUtils;

/**
 * 我的（个人中心）Tab Fragment。
 * 提供用户信息、VIP/积分、外观、语音、反馈、设置等功能。
 */
public class ProfileTabFragment extends Fragment {

    /**
     * Log tag passed to every Logger.d call in this class.
     */
    private static final String TAG = "ProfileTab";

    /**
     * View references looked up in initView; they stay null until onViewCreated has run.
     */
    private CircleImageView mAvatar;
    private TextView mName;
    private TextView mVipStatus;
    private TextView mVipDesc;
    private TextView mScoreValue;
    private TextView mAppearanceValue;
    private TextView mVoiceValue;
    private TextView mMsgBadge;
    private ImageView mVipLabel;
    private TextView mVipUpgrade;
    /**
     * Root view from onCreateView; both inset helpers return early while it is null, which is why
     * onViewCreated applies them again.
     */
    private View mRootView;
    /**
     * Last top inset passed to applyStatusBarInset, kept so it can be applied when the view is
     * created later.
     */
    private int mStatusBarInset;
    /**
     * Last bottom inset passed to applyBottomTabBarInset, kept for the same reason as the top
     * inset.
     */
    private int mBottomTabBarInset;

    /**
     * Launchers registered in onCreate; each reloads one part of the screen when its activity
     * returns, whatever the result code.
     */
    private ActivityResultLauncher mEditProfileLauncher;
    private ActivityResultLauncher mMessageLauncher;
    private ActivityResultLauncher mVoiceLauncher;

    public static ProfileTabFragment newInstance() {
        return new ProfileTabFragment();
    }

    /**
     * Stores the inset first, so a call made before onCreateView is not lost and is applied later
     * in onViewCreated.
     */
    public void applyStatusBarInset(int topInset) {
        mStatusBarInset = topInset;
        applyStatusBarInsetToRoot();
    }

    public void applyBottomTabBarInset(int bottomInset) {
        mBottomTabBarInset = bottomInset;
        applyBottomTabBarInsetToRoot();
    }

    /**
     * Replaces only the bottom padding and keeps the other three sides; it does nothing when the
     * root is missing or the padding already equals the inset, e.g. stored 56 and current padding
     * 56 means no setPadding call.
     */
    private void applyBottomTabBarInsetToRoot() {
        if (mRootView == null || mRootView.getPaddingBottom() == mBottomTabBarInset) {
            return;
        }
        mRootView.setPadding(
                mRootView.getPaddingLeft(),
                mRootView.getPaddingTop(),
                mRootView.getPaddingRight(),
                mBottomTabBarInset);
    }

    /**
     * Replaces only the top padding; clipping to padding makes scrolled children stop at the
     * padded top edge instead of drawing into the inset area. The casts require the inflated
     * layout root to be a ViewGroup.
     */
    private void applyStatusBarInsetToRoot() {
        if (mRootView == null || mRootView.getPaddingTop() == mStatusBarInset) {
            return;
        }
        ((ViewGroup) mRootView).setClipChildren(true);
        ((ViewGroup) mRootView).setClipToPadding(true);
        mRootView.setPadding(
                mRootView.getPaddingLeft(),
                mStatusBarInset,
                mRootView.getPaddingRight(),
                mRootView.getPaddingBottom());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_profile_tab, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inset setters called before the view existed returned early, so the stored values are
        // applied here.
        applyStatusBarInsetToRoot();
        applyBottomTabBarInsetToRoot();
        initView(view);
        // Must follow initView, because updateUpgradeButtonStyle returns without doing anything
        // while mVipUpgrade is still null.
        updateUpgradeButtonStyle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册 Activity Result，个人信息编辑页返回后刷新
        mEditProfileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> loadUserInfo());
        mMessageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> loadMessageBadge());
        mVoiceLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> updateVoiceValue());
        // The observer is bound to this fragment's lifecycle; when liveData() is null no observer
        // is registered and badge updates rely on onResume and the message launcher only.
        if (com.torrator.qingyan.network.mqtt.MqttManager.getInstance().liveData() != null) {
            com.torrator.qingyan.network.mqtt.MqttManager.getInstance().liveData().observe(this, event -> {
                // Null events and every other bizType are ignored; only notification_feeds reloads
                // the badge.
                if (event != null && android.text.TextUtils.equals("notification_feeds", event.bizType)) {
                    loadMessageBadge();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadUserInfo also calls loadVipAndScore, so each resume refreshes profile, membership
        // and score together.
        loadUserInfo();
        updateAppearanceValue();
        updateVoiceValue();
        loadMessageBadge();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means a sticky event posted while
        // stopped is delivered on the next onStart.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A sticky event stays posted until removed; this handler removes only the matching action so
     * it is processed once, and other actions are left untouched.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVipEvent(OpenVideoEvent event) {
        if (event == null) {
            return;
        }
        if ("open_vip_sucess".equals(event.getAction())) {
            EventBus.getDefault().removeStickyEvent(event);
            // 刷新积分和会员信息
            loadVipAndScore();
        }
    }

    private void initView(@NonNull View view) {
        mAvatar = view.findViewById(R.id.iv_profile_avatar);
        mName = view.findViewById(R.id.tv_profile_name);
        mVipStatus = view.findViewById(R.id.tv_vip_status);
        mVipDesc = view.findViewById(R.id.tv_vip_desc);
        mScoreValue = view.findViewById(R.id.tv_score_value);
        mAppearanceValue = view.findViewById(R.id.tv_appearance_value);
        mVoiceValue = view.findViewById(R.id.tv_voice_value);
        mMsgBadge = view.findViewById(R.id.tv_msg_badge);
        mVipLabel = view.findViewById(R.id.iv_vip_label);
        mVipUpgrade = view.findViewById(R.id.tv_vip_upgrade);

        // Signed out: sets HomePagerFragment.pendingTabIndex to 2 and starts login; a successful
        // login only reloads user info and does not open the editor. Signed in: opens
        // UserInfoSetActivity through mEditProfileLauncher so its return reloads the profile.
        view.findViewById(R.id.ll_user_profile).setOnClickListener(v -> {
            if (!AppConfig.getInstance().isLoggedIn()) {
                HomePagerFragment.pendingTabIndex = 2;
                LoginManager.getInstance().login(getActivity(), new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        loadUserInfo();
                    }

                    @Override
                    public void onLoginFail() {
                    }

                    @Override
                    public void onLoginActivityClose() {
                    }
                });
            } else {
                Intent intent = new Intent(getActivity(), UserInfoSetActivity.class);
                mEditProfileLauncher.launch(intent);
            }
        });
        // Works and agent entries both send an sdbar click with ct sdbar_tab_click and the entry
        // label in extra.
        view.findViewById(R.id.ll_my_works).setOnClickListener(v -> {
            checkLoginAndRun(() -> {
                startActivity(new Intent(getContext(), MyWorksActivity.class));
                HashMap<String, String> params = new HashMap<>();
                params.put("ct", "sdbar_tab_click");
                params.put("extra", "我的作品");
                Analytics.getInstance().sendClickWithParams("sdbar", params);
            });
        });
        view.findViewById(R.id.ll_agent_center).setOnClickListener(v -> {
            checkLoginAndRun(() -> {
                HashMap<String, String> params = new HashMap<>();
                params.put("ct", "sdbar_tab_click");
                params.put("extra", "我的智能体");
                Analytics.getInstance().sendClickWithParams("sdbar", params);
                startActivity(new Intent(getContext(), MineAgentActivity.class));
            });
        });
        view.findViewById(R.id.fl_message_center).setOnClickListener(v -> {
            checkLoginAndRun(() -> {
                // The local badge and the parent's profile dot are cleared before opening;
                // mMessageLauncher reloads the badge on return, so any remaining unread count
                // reappears.
                notifyProfileDot(false);
                mMsgBadge.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), CWebviewActivity.class);
                // The page address is built by appending messageCenter to AppConfig's baseUrl.
                intent.putExtra("url", AppConfig.getInstance().baseUrl + "messageCenter");
                intent.putExtra("is_show_more", true);
                intent.putExtra("title", "消息中心");
                mMessageLauncher.launch(intent);

                Analytics.getInstance().sendClick("home", "message_center_btn_click");
            });
        });
        // VIP card and score entries both open ActivateMemberActivity; tab_select picks the tab,
        // an empty string here and score_package for the score entry. Failures to start are
        // logged, not rethrown.
        view.findViewById(R.id.ll_vip_card).setOnClickListener(v -> {
            checkLoginAndRun(() -> {
                try {
                    Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
                    intent.putExtra("tab_select", "");
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.d(TAG, "open ActivateMemberActivity failed: " + e.getMessage());
                }
            });
        });
        view.findViewById(R.id.ll_score).setOnClickListener(v -> {
            checkLoginAndRun(() -> {
                try {
                    Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
                    intent.putExtra("tab_select", "score_package");
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.d(TAG, "open score page failed: " + e.getMessage());
                }
            });
        });
        view.findViewById(R.id.ll_orders).setOnClickListener(v -> {
            checkLoginAndRun(() -> {
                try {
                    startActivity(new Intent(getActivity(), MyOrderDetailActivity.class));
                } catch (Exception e) {
                    Logger.d(TAG, "open orders page failed: " + e.getMessage());
                }
            });
        });
        // 任务中心入口
        View llTaskCenter = view.findViewById(R.id.ll_task_center);
        // The dot stays visible until the entry is tapped once, tracked by has_seen_task_center in
        // task_center_prefs; with no context the flag counts as seen and the dot is hidden.
        View ivTaskCenterDot = view.findViewById(R.id.iv_task_center_dot);
        if (ivTaskCenterDot != null) {
            boolean hasSeenTaskCenter = getContext() == null || getContext().getSharedPreferences("task_center_prefs", Context.MODE_PRIVATE)
                    .getBoolean("has_seen_task_center", false);
            ivTaskCenterDot.setVisibility(hasSeenTaskCenter ? View.GONE : View.VISIBLE);
        }
        // The entry and dot may be absent from the layout, hence the null checks; the click writes
        // the flag with apply, which saves in the background, and hides the captured dot at once.
        if (llTaskCenter != null) {
            llTaskCenter.setOnClickListener(v -> {
                checkLoginAndRun(() -> {
                    if (getContext() != null) {
                        getContext().getSharedPreferences("task_center_prefs", Context.MODE_PRIVATE)
                                .edit().putBoolean("has_seen_task_center", true).apply();
                    }
                    if (ivTaskCenterDot != null) {
                        ivTaskCenterDot.setVisibility(View.GONE);
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("ct", "user_profile_click");
                    params.put("ctvl", "任务中心");
                    params.put("pd", "agent");
                    Analytics.getInstance().sendClickWithParams("user_profile", params);
                    com.torrator.qingyan.history.FlutterPageRoute.openTaskCenter(getActivity());
                });
            });
        }
        // 外观设置入口
        view.findViewById(R.id.ll_appearance).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), DarkmodeActivity.class)));
        // TTS 语音入口
        view.findViewById(R.id.ll_voice).setOnClickListener(v -> {
            // Launched through mVoiceLauncher so the voice label is refreshed when the timbre
            // screen returns.
            Intent intent = new Intent(getActivity(), TimbreSettingsActivity.class);
            mVoiceLauncher.launch(intent);
        });
        // 意见反馈入口
        view.findViewById(R.id.ll_feedback).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), FullScreenWebViewContainerActivity.class);
            intent.putExtra("url", WebUrls.feedbackUrl());
            startActivity(intent);
        });
        // 本地积分消耗模式入口
        view.findViewById(R.id.ll_points_consume_mode).setOnClickListener(v ->
                PointsConsumeModeActivity.start(getActivity()));
        // 系统设置入口
        view.findViewById(R.id.ll_settings).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SettingActivity.class)));

    }

    /**
     * Runs the action at once when signed in; otherwise the action runs only after onLoginSuccess,
     * and a failed or closed login drops it.
     */
    private void checkLoginAndRun(Runnable action) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginManager.getInstance().login(getActivity(), new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    // 登录完成时 Fragment 可能已被移除，此时不再执行
                    if (!ProfileTabFragment.this.isAdded()) {
                        return;
                    }
                    action.run();
                }

                @Override
                public void onLoginFail() {
                }

                @Override
                public void onLoginActivityClose() {
                }
            });
        } else {
            action.run();
        }
    }

    /**
     * Signed out, it resets the name and avatar to placeholders and sends no request; signed in,
     * the profile request and loadVipAndScore run in parallel and their results arrive
     * independently.
     */
    private void loadUserInfo() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            mName.setText("未登录");
            mAvatar.setImageResource(R.drawable.shape_news_bg);
            return;
        }

        // 加载头像和昵称
        AMServer.getUserProfile(new AMRetrofitCallback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile) {
                // Responses that arrive after the fragment is detached, or carry no body, are
                // dropped.
                if (!isAdded() || userProfile == null) {
                    return;
                }
                // Nickname and avatar are applied only when non-empty, so an empty field keeps the
                // previous value on screen.
                if (userProfile.nickname != null && !TextUtils.isEmpty(userProfile.nickname.show_value)) {
                    mName.setText(userProfile.nickname.show_value);
                }
                // Glide is bound to the activity and skipped while it is finishing, so the load is
                // not started for a closing activity.
                if (userProfile.avatar != null && !TextUtils.isEmpty(userProfile.avatar.show_value)
                        && getActivity() != null && !getActivity().isFinishing()) {
                    Glide.with(getActivity())
                            .load(userProfile.avatar.show_value)
                            .placeholder(R.drawable.shape_news_bg)
                            .error(R.drawable.shape_news_bg)
                            .into(mAvatar);
                }
            }

            @Override
            public void failed(int code, String msg) {
                Logger.d(TAG, "getUserProfile failed: " + msg);
            }
        });

        // 加载 VIP/积分信息
        loadVipAndScore();
    }

    /**
     * Guards callbacks that arrive after detach or before initView, when the membership views are
     * still null.
     */
    private boolean isProfileViewReady() {
        return isAdded() && mScoreValue != null && mVipStatus != null && mVipLabel != null
                && mVipDesc != null && mVipUpgrade != null;
    }

    @SuppressLint("SetTextI18n")
    private void loadVipAndScore() {
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo) {
                // Responses without member_info are ignored entirely, so score and membership
                // views keep their previous text.
                if (!isProfileViewReady() || userInfo == null || userInfo.member_info == null) {
                    return;
                }
                // User info is saved first; the membership level and status below are then read
                // from AppConfig, not from userInfo.
                LoginUtils.saveUserInfo(userInfo);
                mScoreValue.setText(formatScoreText(userInfo.member_info.left_score));
                // 显示会员状态：非会员 / VIP / SVIP
                String vip = AppConfig.getInstance().getMemberLevel();
                int retcode = AppConfig.getInstance().getMemberStatus();
                // Only status 2 counts as a member; there, level svip shows the SVIP icon and the
                // renew label, and any other level shows the VIP icon and the upgrade label. Every
                // other status hides the icon and shows the non-member label.
                if (retcode == 2) {
                    boolean isSvip = TextUtils.equals("svip", vip);
                    mVipStatus.setText("会员");
                    mVipLabel.setVisibility(View.VISIBLE);
                    mVipLabel.setImageResource(isSvip ? R.drawable.icon_svip_true : R.drawable.icon_vip_true);
                    mVipUpgrade.setText(isSvip ? "续费" : "升级");
                } else {
                    mVipStatus.setText("非会员");
                    mVipLabel.setVisibility(View.GONE);
                    mVipUpgrade.setText("升级");
                }
                // score_rule is shown as the description whether or not the user is a member.
                mVipDesc.setText(userInfo.member_info.score_rule);
            }

            @Override
            public void failed(int code, String msg) {
                Logger.d(TAG, "getUserinfo failed: " + msg);
            }
        });
    }

    /**
     * Chosen from ThemeUtils.isDarkMode at view creation and on each configuration change; the
     * dark style pairs its own background with a fixed dark text color.
     */
    private void updateUpgradeButtonStyle() {
        if (mVipUpgrade == null) {
            return;
        }
        if (ThemeUtils.isDarkMode()) {
            mVipUpgrade.setBackgroundResource(R.drawable.bg_btn_login_round_dark);
            mVipUpgrade.setTextColor(Color.parseColor("#1A2029"));
        } else {
            mVipUpgrade.setBackgroundResource(R.drawable.bg_btn_login_round);
            mVipUpgrade.setTextColor(Color.WHITE);
        }
    }

    private void loadMessageBadge() {
        // Signed out, both the local badge and the parent's dot are hidden without a request.
        if (!AppConfig.getInstance().isLoggedIn()) {
            mMsgBadge.setVisibility(View.GONE);
            notifyProfileDot(false);
            return;
        }
        AMServer.getMessageBadge(new AMRetrofitCallback<NotificationData>() {
            @Override
            public void success(NotificationData notificationData) {
                if (!isAdded()) {
                    return;
                }
                // A success with null data leaves the badge as it was.
                if (notificationData != null) {
                    updateMsgBadge(notificationData.getBadge());
                    // Uses the same empty-or-"0" rule as updateMsgBadge, so the parent dot and the
                    // local badge agree.
                    boolean hasBadge = !TextUtils.isEmpty(notificationData.getBadge())
                            && !"0".equals(notificationData.getBadge());
                    notifyProfileDot(hasBadge);
                }
            }

            @Override
            public void failed(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                // A failed request hides the local badge but leaves the parent's dot as it was.
                mMsgBadge.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing unless this fragment is hosted directly inside a HomePagerFragment.
     */
    private void notifyProfileDot(boolean visible) {
        if (getParentFragment() instanceof HomePagerFragment) {
            ((HomePagerFragment) getParentFragment()).setProfileDotVisible(visible);
        }
    }

    /**
     * Empty or "0" hides the badge. Otherwise, with numbers disabled it becomes an empty 8dp dot
     * offset by -3dp; with numbers enabled it becomes a 16dp-high pill, at least 16dp wide with
     * 4dp side padding, offset by -6dp, e.g. "12" shows as a pill reading 12.
     */
    private void updateMsgBadge(String badge) {
        if (TextUtils.isEmpty(badge) || "0".equals(badge)) {
            mMsgBadge.setVisibility(View.GONE);
        } else {
            mMsgBadge.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = mMsgBadge.getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
                if (!AppConfig.getInstance().isBadgeNumberEnabled()) {
                    params.width = ScreenUtils.dp2px(getContext(), 8f);
                    params.height = ScreenUtils.dp2px(getContext(), 8f);
                    params.topMargin = ScreenUtils.dp2px(getContext(), -3f);
                    params.rightMargin = ScreenUtils.dp2px(getContext(), -3f);
                    // End margin is set alongside the right margin so the offset also applies when
                    // the layout resolves start/end margins.
                    params.setMarginEnd(ScreenUtils.dp2px(getContext(), -3f));
                    mMsgBadge.setMinWidth(0);
                    mMsgBadge.setMinimumWidth(0);
                    mMsgBadge.setPadding(0, 0, 0, 0);
                    mMsgBadge.setText("");
                } else {
                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    params.height = ScreenUtils.dp2px(getContext(), 16f);
                    params.topMargin = ScreenUtils.dp2px(getContext(), -6f);
                    params.rightMargin = ScreenUtils.dp2px(getContext(), -6f);
                    params.setMarginEnd(ScreenUtils.dp2px(getContext(), -6f));
                    mMsgBadge.setMinWidth(ScreenUtils.dp2px(getContext(), 16f));
                    mMsgBadge.setMinimumWidth(ScreenUtils.dp2px(getContext(), 16f));
                    int paddingHorizontal = ScreenUtils.dp2px(getContext(), 4f);
                    mMsgBadge.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                    mMsgBadge.setText(badge);
                }
                // Reassigning the mutated params makes the new size and margins take effect.
                mMsgBadge.setLayoutParams(params);
            } else {
                // Under any other parent layout only the text is switched; size and margins are
                // left as inflated.
                if (!AppConfig.getInstance().isBadgeNumberEnabled()) {
                    mMsgBadge.setText("");
                } else {
                    mMsgBadge.setText(badge);
                }
            }
        }
    }

    /**
     * 为积分值加上 "积分：" 前缀，空值显示为 0
     */
    private String formatScoreText(String scoreStr) {
        // Examples: null or "" gives the prefix followed by 0, and "120" gives the prefix followed
        // by 120.
        if (TextUtils.isEmpty(scoreStr)) {
            scoreStr = "0";
        }
        return "积分：" + scoreStr;
    }

    private void updateAppearanceValue() {
        if (getContext() == null) return;
        // Any mode other than follow-system or night-yes, for example MODE_NIGHT_NO, shows the
        // light label.
        int themeMode = AppConfig.getInstance().getDarkMode(getContext());
        if (themeMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            mAppearanceValue.setText("跟随系统");
        } else if (themeMode == AppCompatDelegate.MODE_NIGHT_YES) {
            mAppearanceValue.setText("暗色");
        } else {
            mAppearanceValue.setText("亮色");
        }
    }

    private void updateVoiceValue() {
        TimbreItem item = AppConfig.getInstance().getTimbreItem();
        // With no timbre saved, the label keeps whatever text it already has.
        if (item != null) {
            mVoiceValue.setText(item.getAudio_title());
        }
    }

    /**
     * The background and three icons are set again so their resources are resolved against the new
     * night-mode configuration; super is then called, and the upgrade button style is recomputed
     * last.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // 深色模式切换时更新部分样式
        mRootView.findViewById(R.id.sv_parent).setBackgroundColor(
                getResources().getColor(R.color.background_gray));
        ImageView ivMsgIcon = mRootView.findViewById(R.id.iv_msg_icon);
        ivMsgIcon.setImageResource(R.drawable.icon_message);
        ImageView ivMineAgentIcon = mRootView.findViewById(R.id.iv_mineagent_icon);
        ivMineAgentIcon.setImageResource(R.drawable.icon_mine_agent);
        ImageView ivMineDataIcon = mRootView.findViewById(R.id.iv_minedata_icon);
        ivMineDataIcon.setImageResource(R.drawable.icon_mine_data);
        super.onConfigurationChanged(newConfig);
        updateUpgradeButtonStyle();
    }
}
