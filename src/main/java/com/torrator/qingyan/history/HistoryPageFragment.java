/*
 * Shows the side panel above the conversation history: the user's nickname and avatar, membership
 * badges and expiry tip, a settings entry, and a child HistoryFragment holding the list.
 * onCreateView binds the views, registers two activity-result launchers and fills the header
 * through refreshVipInfo, which reads its data from AppConfig and runs again on resume, on return
 * from settings or the membership page, and on several EventBus messages. The fragment receives
 * events only between onResume and onPause. A top shadow view follows the child list's edit mode,
 * and updateTheme sets colors for dark or light mode.
 */
package com.torrator.qingyan.history;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.image.CircleImageView;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.setting.SettingActivity;
import com.torrator.qingyan.LoginSuccessEvent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import app.util3.ThemeUtils;
import app.util3.OpenVideoEvent;
import app.util3.KeyboardUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import auth.LoginManager;
import auth.LoginCallback;

import app.logging.Logger;

import app.util.ScreenUtils;

public class HistoryPageFragment extends Fragment {

    private View mRootView;
    private LinearLayout mSettingLayout;
    private ImageView mPcIcon;
    private CircleImageView mUserAvatar;
    private HistoryFragment mChildFragemtn;//历史对话
    private ImageView mVip;
    private TextView mTvName;
    private ImageView mHistoryState;
    private RelativeLayout mVipLayout;
    private TextView mVipTip;
    private ImageView mVipStone;
    private ImageView mVipGold;
    private View topEditShadow;

    /**
     * Launches both the settings screen and the membership page; its result handler only reruns
     * refreshVipInfo, so the header is refreshed when either screen returns.
     */
    private ActivityResultLauncher<Intent> mToSetActivity;
    /**
     * Its result handler refreshes the child history list, not the header.
     */
    private ActivityResultLauncher<Intent> mToMyAgent;
    private FrameLayout rl_parent;
    private SensorManager sensorManager;

    /**
     * Both clickable settings views share this listener; they differ only in the analytics params
     * they send, and each opens SettingActivity through mToSetActivity only after login succeeds.
     */
    private View.OnClickListener HFOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_setting) {
                Map<String, String> params = new HashMap<>();
                params.put("ct", "sidebar_setting_cl");
                Analytics.getInstance().sendPerfWithParams("cebianlan", params);

                LoginManager.getInstance().login(HistoryPageFragment.this.getActivity(), new LoginCallback() {
                    @Override
                    public void onLoginFail() {

                    }

                    @Override
                    public void onLoginSuccess() {
                        // The login can finish after the fragment has left its activity, so the
                        // launch is skipped when getActivity() returns null.
                        if (HistoryPageFragment.this.getActivity() != null) {
                            Intent setIntent = new Intent(HistoryPageFragment.this.getActivity(), SettingActivity.class);
                            mToSetActivity.launch(setIntent);
                        }
                    }

                    @Override
                    public void onLoginActivityClose() {

                    }
                });
            } else if (v.getId() == R.id.ll_setting) {
                Map<String, String> params = new HashMap<>();
                params.put("ct", "personal_enter_cl");

                params.put("pds", "glms");
                Analytics.getInstance().sendPerfWithParams("cebianlan", params);

                LoginManager.getInstance().login(HistoryPageFragment.this.getActivity(), new LoginCallback() {
                    @Override
                    public void onLoginFail() {

                    }

                    @Override
                    public void onLoginSuccess() {
                        if (HistoryPageFragment.this.getActivity() != null) {
                            Intent setIntent = new Intent(HistoryPageFragment.this.getActivity(), SettingActivity.class);
                            mToSetActivity.launch(setIntent);
                        }
                    }

                    @Override
                    public void onLoginActivityClose() {

                    }
                });

            }
        }
    };

    /**
     * Reapplies what can change with the configuration, such as dark mode: the level icon, the
     * theme colors and the name's right arrow drawable, reloaded from resources.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Only the exact level "svip" gets the svip icon; any other value, null included, gets the
        // vip icon.
        if (TextUtils.equals("svip", AppConfig.getInstance().getMemberLevel())) {
            mPcIcon.setImageResource(R.drawable.icon_history_svip_false);
        } else {
            mPcIcon.setImageResource(R.drawable.icon_history_vip_false);
        }

        updateTheme();


        Drawable rightIcon = getResources().getDrawable(R.drawable.icon_history_right);
        if (rightIcon != null) {
            mTvName.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment manager adds the returned root
        // view itself.
        mRootView = inflater.inflate(R.layout.fragment_history_page, container, false);
        mSettingLayout = mRootView.findViewById(R.id.ll_setting);

        mRootView.findViewById(R.id.iv_setting).setOnClickListener(HFOnClickListener);
        mSettingLayout.setOnClickListener(HFOnClickListener);
        mPcIcon = mRootView.findViewById(R.id.iv_pc_logo);
        mVipLayout = mRootView.findViewById(R.id.rl_history_vip);
        mVipTip = mRootView.findViewById(R.id.tv_history_vip_tip);
        mVip = mRootView.findViewById(R.id.iv_is_vip);
        rl_parent = mRootView.findViewById(R.id.fl_parent);

        mVip.setOnClickListener(v -> onVipClicked(v));
        mUserAvatar = mRootView.findViewById(R.id.iv_user_avatar);
        topEditShadow = mRootView.findViewById(R.id.view_top_edit_shadow);
        // Looked up by id in the child fragment manager, so it exists only if the layout declares
        // it; every later use checks it for null.
        mChildFragemtn = (HistoryFragment) getChildFragmentManager().findFragmentById(R.id.fg_history_fragment);
        mHistoryState = mRootView.findViewById(R.id.tv_history_state);
        mVipStone = mRootView.findViewById(R.id.iv_vip_stone);
        mVipGold = mRootView.findViewById(R.id.iv_vip_gold);
        mTvName = mRootView.findViewById(R.id.tv_history_name);

        if (mChildFragemtn != null) {
            mChildFragemtn.setOnEditStateChangeListener(isEdit -> setTopShadowVisible(isEdit));
        }

        refreshVipInfo();
        // Both launchers are registered here, before any click can launch them.
        mToSetActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> refreshVipInfo());
        mToMyAgent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onMyAgentResult);

        ConstraintLayout layout = mRootView.findViewById(R.id.ll_parent);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        // Setting the top margin to the status bar height pushes the content below the status bar;
        // the left, right and bottom margins are kept.
        int statusHeight = KeyboardUtils.getStatusBarHeight(getActivity());
        layoutParams.setMargins(layoutParams.leftMargin, statusHeight, layoutParams.rightMargin, layoutParams.bottomMargin);
        layout.setLayoutParams(layoutParams);
        updateTheme();
        return mRootView;
    }


    /**
     * Dark mode gets the dark shadow color and a near-black #101010 background; light mode gets
     * the light shadow color and white.
     */
    public final void updateTheme() {
        if (ThemeUtils.isDarkMode(requireContext())) {
            topEditShadow.setBackgroundColor(getResources().getColor(R.color.color_edit_history_top_shadow_dark));
            rl_parent.setBackgroundColor(Color.parseColor("#101010"));
        } else {
            topEditShadow.setBackgroundColor(getResources().getColor(R.color.color_edit_history_top_shadow));
            rl_parent.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        // The status bar style is reapplied on every history event, even one whose message is
        // empty.
        if (getActivity() != null) {
            KeyboardUtils.setStatusBarStyle(getActivity(), getActivity());
        }
        String message = event.getMessage();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Messages are matched by exact string; any other message is ignored.
        if (message.equals("history_data")) {
            refreshVipInfo();
        } else if (message.equals("history_refresh_agent_more")) {
            if (mChildFragemtn != null) {
                mChildFragemtn.refreshData();
            }
        } else if (message.equals("history_page_finsh")) {
            refreshVipInfo();
            topEditShadow.setVisibility(View.GONE);
        } else if (message.equals("history_switch_edit_state")) {
            // An edit-state event already marked as consumed leaves the shadow as it is.
            if (!event.isConsumed()) {
                if (event.isEditState) {
                    topEditShadow.setVisibility(View.VISIBLE);
                } else {
                    topEditShadow.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sticky, so when onResume registers, this is handed the most recent OpenVideoEvent posted as
     * sticky, even if it was posted while the fragment was paused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onOpenVipEvent(OpenVideoEvent event) {
        String action = event.getMessage();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals("open_vip_sucess")) {
            refreshVipInfo();
            if (mChildFragemtn != null) {
                mChildFragemtn.refreshData();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginSuccessEvent(LoginSuccessEvent messageEvent) {
        Logger.log("-----> banner onLoginSuccessEvent = " + messageEvent.getMessage());
    }


    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so events arrive only while the fragment is
        // resumed and it is never registered twice.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the history panel is open, the status bar style is reapplied 100 ms later on the
        // main thread.
        if (HomePagerActivity.historyPanelOpened) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> updateStatusBar(), 100L);
        }
        EventBus.getDefault().register(this);
        refreshVipInfo();
    }


    private void updateStatusBar() {
        KeyboardUtils.setStatusBarStyle(getActivity(), getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted to the view's queue so the shadow is resized after the first layout pass.
        topEditShadow.post(() -> adjustShadowHeight());
    }

    /**
     * Sets the top shadow to a fixed height of 120 dp, and changes nothing when the fragment has
     * no activity.
     */
    private void adjustShadowHeight() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ScreenUtils.getStatusBarHeight(activity);
            mVipLayout.getBottom();
            ScreenUtils.dp2px(activity, 10.0F);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) topEditShadow.getLayoutParams();
            int height = ScreenUtils.dpToPx(120.0F);
            layoutParams.height = height;
            topEditShadow.setLayoutParams(layoutParams);
        }
    }

    private void setTopShadowVisible(boolean EditState) {
        topEditShadow.setVisibility(EditState ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the whole header from AppConfig each time, so it can be called repeatedly; member
     * status 2 and status 3 each get their own text, and every other status falls to the default
     * upgrade prompt.
     */
    public final void refreshVipInfo() {
        if (AppConfig.getInstance().getMemberStatus() == 2) {
            // With status 2, the level "vip" shows the vip badge and any other level shows the
            // svip badge.
            mVip.setImageResource(TextUtils.equals("vip", AppConfig.getInstance().getMemberLevel()) ? R.drawable.icon_vip_true : R.drawable.icon_svip_true);

        } else {
            mVip.setImageResource(R.drawable.icon_vip_false);

        }
        mVipStone.setVisibility(View.GONE);
        mVipGold.setVisibility(View.GONE);

        String dateStr = "";
        // The expiry is treated as seconds and multiplied by 1000 because SimpleDateFormat formats
        // milliseconds; -1 leaves dateStr empty, so the tip shows no date.
        if (AppConfig.getInstance().getMemberExpireTime() != -1L) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            dateStr = sdf.format(AppConfig.getInstance().getMemberExpireTime() * 1000L);
        }

        // A logged-out user sees a fixed login prompt in place of the nickname.
        mTvName.setText(AppConfig.getInstance().isLoggedIn() ? AppConfig.getInstance().getNickName() : "点击登录");
        // Loads with the application context, so the request is not tied to this fragment's
        // lifecycle; the user icon shows both while loading and when the URL fails or is null.
        Glide.with(AppContext.getInstance().getContext())
                .load(AppConfig.getInstance().getAvatarUrl())
                .placeholder(R.drawable.ic_title_user)
                .error(R.drawable.ic_title_user)
                .into(mUserAvatar);


        // Status 2 hides the upgrade area and state icon and shows both badges with the expiry
        // date; any other status shows the upgrade area, whose icon and tip depend on whether the
        // status is 3.
        if (AppConfig.getInstance().getMemberStatus() == 2) {
            mHistoryState.setVisibility(View.GONE);
            mVipTip.setText("会员将于" + dateStr + "到期");
            mVipStone.setVisibility(View.VISIBLE);
            mVipGold.setVisibility(View.VISIBLE);
            mVipLayout.setVisibility(View.GONE);
        } else {
            mVipLayout.setVisibility(View.VISIBLE);
            mHistoryState.setVisibility(View.VISIBLE);
            if (AppConfig.getInstance().getMemberStatus() == 3) {
                mHistoryState.setImageResource(R.drawable.icon_history_vip_continue);
                mVipTip.setText("会员已于" + dateStr + "到期");
            } else {
                mHistoryState.setImageResource(R.drawable.icon_history_vip_open);
                mVipTip.setText("升级会员，解锁会员专享权益");
            }
            if (TextUtils.equals("svip", AppConfig.getInstance().getMemberLevel())) {
                mPcIcon.setImageResource(R.drawable.icon_history_svip_false);
            } else {
                mPcIcon.setImageResource(R.drawable.icon_history_vip_false);
            }


        }
        //只要登陆了都显示
        mVip.setVisibility(View.VISIBLE);
        // Runs after the branches above, so a logged-out user never sees the badge or the upgrade
        // area, whatever the member status.
        if (!AppConfig.getInstance().isLoggedIn()) {
            mVipLayout.setVisibility(View.GONE);
            mVip.setVisibility(View.GONE);

        }
        // Set again on every refresh, and each call replaces the previous listener.
        mVipLayout.setOnClickListener(v -> onVipLayoutClick(v));
    }

    /**
     * A logged-out user is sent to login instead; otherwise the extra param is 1 for status 2 and
     * 0 for any other status, and the membership page returns through mToSetActivity, which
     * refreshes the header.
     */
    private void onVipLayoutClick(View v) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("ct", "vip_side_click");
        params.put("extra", AppConfig.getInstance().getMemberStatus() == 2 ? "1" : "0");
        Analytics.getInstance().sendPerfWithParams("VIP", params);

        Intent setIntent = new Intent(getActivity(), ActivateMemberActivity.class);
        setIntent.putExtra("from", "vip_app_chat_history");
        mToSetActivity.launch(setIntent);
    }

    /**
     * The result contents are ignored; any return only reloads the child list.
     */
    private void onMyAgentResult(ActivityResult result) {
        if (mChildFragemtn != null) {
            mChildFragemtn.refreshData();
        }
    }

    /**
     * Unlike the upgrade area, the badge opens the membership page through
     * ActivateMemberActivity's own helper with an empty source string, not through mToSetActivity.
     */
    private void onVipClicked(View v) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return;
        }
        ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "");
    }
}
