/*
 * Runs the settings and account screen as a Fragment. It inflates the layout and binds each row to
 * one shared click listener. It fills the member card, quota text, score line and toggles from
 * AppConfig and from AMServer calls. Child screens report back through ActivityResultLaunchers,
 * and each launcher refreshes only the part it affects, such as the voice label, the order dots or
 * the member card. The member card is painted by initVipData, which reads AppConfig and returns
 * early until initVipInfo has bound its views. Logout goes through a confirm dialog, and first
 * through the study-mode screen when teen mode is on; mAlreadyEnterCloseStudyModeFlow then decides
 * whether MainActivity is restarted afterward.
 */
package com.torrator.qingyan.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.PrivacyUpdateChecker;
import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.EnvirSettingActivity;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.MyOrderFeedInfo;
import com.torrator.qingyan.bean.UserProfile;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.core.study.mode.StudyModeMainActivity;
import com.torrator.qingyan.flutter.HomeFlutterFragment;
import com.torrator.qingyan.flutter.FlutterRouterManager;
import com.torrator.qingyan.home.AboutUsActivity;
import com.torrator.qingyan.memory.MemoryManagerActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.pay.MyOrderDetailActivity;
import com.torrator.qingyan.setting.timbre.TimbreSettingsActivity;

import app.dialog.LoadingDialogManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.BottomSheetMenu;
import app.util3.ActionThrottle;
import app.util3.AppContext;
import utils.ClickFeedback;
import app.util3.CookieUtils;
import app.util3.DebugUtils;
import app.util3.IntentTrustGuard;
import app.util3.OpenVideoEvent;
import app.util3.ToastUtils;
import app.util3.WebUrls;
import app.util3.WindowUtils;

import loginutils.LoginUtils;

import app.taskshare.TaskShareClipboard;

/**
 * View fields are looked up in onCreateView and initVipInfo, so any method that touches them
 * assumes the view already exists. The network callbacks may arrive after the fragment is
 * detached, and canRenderMemberInfo and isVipDataViewReady guard against that case for the member
 * views.
 */
public class SettingFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * This key and the one above name the two Bundle entries that newInstance writes and onCreate
     * reads back.
     */
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    /**
     * Copied from the arguments in onCreate. Both stay null when the fragment was created without
     * an arguments Bundle.
     */
    private String mParam2;
    private View mRootView;
    private TextView mTvMemory;
    private View mTvMemoryLine;
    private ImageView mUserVipBg;
    private ImageView mVipTag;
    private TextView mVipTip;
    private ImageView mVipContent;
    private TextView mVipNumber;
    private ImageView mVipTagBig;
    private RelativeLayout mAvatarBg;
    private TextView mVipSumbmit;
    private ImageView mUserAvatar;
    private TextView mUserName;

    private ActivityResultLauncher<Intent> mCloseStudyModeLauncher;
    /**
     * Becomes true only when the study-mode screen returns RESULT_OK just before the logout dialog
     * opens. enterMainActivityAfterCloseStudyMode restarts MainActivity only while this is true
     * and resets it first, and a successful logout also resets it, so one flow triggers at most
     * one restart.
     */
    private boolean mAlreadyEnterCloseStudyModeFlow = false;

    private LinearLayout mOrder;
    private TextView mSettingTip;

    private LinearLayout mVideoOrder;
    private ActivityResultLauncher<Intent> mActMember;
    private EditText mDeviceId;
    private EditText mPushid;
    private ActivityResultLauncher<Intent> mTTSVoiceTypeLauncher;

    private ActivityResultLauncher<Intent> mModifyNickName;
    private ActivityResultLauncher<Intent> mOrderLauncher;

    private ImageView ivRedPrivacy;
    private ImageView ivRedAgreement;
    private ImageView ivRedPersonInfo;
    private ImageView ivRedThirdShare;

    private ImageView ivCloudState;

    private CheckBox m4oCheckBox;
    private CheckBox mCheckBoxAlipaySandbox;

    private String mAvatarUrl;

    /**
     * Member level last read by initVipData and reused by onConfigurationChanged. It is null until
     * initVipData has run, and the "vip" comparisons then pick the svip drawables.
     */
    private String level;

    private String status;

    private TextView tokenUseTitle;

    private TextView tokenUseDesc;

    private TextView tokenUseUpgrade;
    private TextView mineScoreTitle, mTvStudyModeStatus;
    private RelativeLayout mineScore;
    private ActivityResultLauncher<Intent> mScore;

    private CheckBox mWebviewCache;

    private RelativeLayout mVipHeader;
    private RelativeLayout mCloudSaveServer;

    private LinearLayout mllenvir;

    private TextView mTvTeenMode;
    private TextView mTvVoiceType;

    public SettingFragment() {
        // Required empty public constructor
    }

    // TODO: Rename and change types and number of parameters
    public static SettingFragment newInstance(String param1, String param2) {
        // Arguments set through setArguments are restored by the framework when it recreates the
        // fragment, which is why onCreate reads the two strings from the Bundle instead of from
        // the constructor.
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reapplies the member background drawable after a configuration change so that getResources
     * resolves it against the new configuration, for example a switch between light and dark mode.
     * Only this one image is reloaded; the rest of the card keeps what initVipData set.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Status 2 is the state in which initVipData draws the active-member card. Here a level of
        // exactly "vip" picks the vip image, any other level picks the svip image, and every other
        // status shows the inactive image.
        if (AppConfig.getInstance().getMemberStatus() == 2) {
            mUserVipBg.setImageDrawable(TextUtils.equals("vip", level) ? getResources().getDrawable(R.drawable.icon_setting_vip_true) :
                    getResources().getDrawable(R.drawable.icon_setting_svip_true));
        } else {
            mUserVipBg.setImageDrawable(getResources().getDrawable(R.drawable.icon_setting_vip_false));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Runs on any result code, including a cancelled voice picker. The label is re-read from
        // AppConfig either way, so it also reflects a choice the picker saved before it returned.
        mTTSVoiceTypeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        updateTTSVoiceType();
                        // A local broadcast stays inside this app process. Other components
                        // listening for this action can reload the selected voice without being
                        // told which one it is.
                        Intent intent = new Intent("com.torrator.qingyan.call.ACTION_TIMBRE_CHANGE");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                });

        // Any return from the order screen re-queries the unread count, so the red dots on the
        // order rows clear once the orders have been read.
        mOrderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        getMyOrderFeedInfo();
                    }
                });

        mCloseStudyModeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(@NonNull ActivityResult result) {
                        // RESULT_OK is the only path that sets the flow flag and opens the logout
                        // dialog. Any other result leaves the user logged in and shows a toast
                        // asking them to leave teen mode and try again.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            mAlreadyEnterCloseStudyModeFlow = true;
                            showLogoutDialog();
                        } else {
                            ToastUtils.showToastAsync("请退出未成年人模式后重试");
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Applied on each inflation because the host activity's status bar colour may have been
        // changed by another screen.
        WindowUtils.setStatusBarColor(getActivity(), R.color.background_gray);

        mRootView.findViewById(R.id.ll_teen_mode).setOnClickListener(SFOnClickListener);
        mTvTeenMode = mRootView.findViewById(R.id.tv_teen_mode);
        // Reads teen mode once here. Afterwards only the teen-mode click handler updates this
        // label.
        mTvTeenMode.setText(AppConfig.getInstance().isTeenMode() ? "已开启" : "已关闭");

        mRootView.findViewById(R.id.tv_feedback).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.tv_about).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.tv_permission).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.tv_data_manager).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.tv_logout).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.rl_setting_back).setOnClickListener(SFOnClickListener);

        mTvMemory = mRootView.findViewById(R.id.tv_memory);
        mTvMemoryLine = mRootView.findViewById(R.id.tv_memory_line);
        mTvMemory.setOnClickListener(SFOnClickListener);

        mRootView.findViewById(R.id.tv_privacy).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.tv_agreement).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.rl_sign_out).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.rl_user_info).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.tv_person_info).setOnClickListener(SFOnClickListener);
        mRootView.findViewById(R.id.tv_third_share_info).setOnClickListener(SFOnClickListener);

        mRootView.findViewById(R.id.ll_flzx_type).setOnClickListener(SFOnClickListener);


        tokenUseUpgrade = mRootView.findViewById(R.id.btn_token_usage_upgrade);
        tokenUseDesc = mRootView.findViewById(R.id.tv_token_usage_desc);
        tokenUseTitle = mRootView.findViewById(R.id.tv_token_usage_title);


        mineScoreTitle = mRootView.findViewById(R.id.tv_mine_score);
        mineScore = mRootView.findViewById(R.id.rl_mine_score);
        mineScore.setOnClickListener(SFOnClickListener);

        tokenUseUpgrade.setOnClickListener(SFOnClickListener);
        // The upgrade button is hidden only when status is 2 and the level is exactly "svip";
        // every other combination shows it. For example, status 2 with level "vip" keeps the
        // button visible.
        tokenUseUpgrade.setVisibility(AppConfig.getInstance().getMemberStatus() == 2 && TextUtils.equals("svip", AppConfig.getInstance().getMemberLevel()) ? View.GONE
                : View.VISIBLE);

        mVipHeader = mRootView.findViewById(R.id.rl_vip_header);
        mCloudSaveServer = mRootView.findViewById(R.id.rl_save_server);
        mCloudSaveServer.setOnClickListener(SFOnClickListener);
        mllenvir = mRootView.findViewById(R.id.ll_environment);
        mDeviceId = mRootView.findViewById(R.id.tv_device_id);
        ivRedPrivacy = mRootView.findViewById(R.id.iv_red_privacy);
        ivRedAgreement = mRootView.findViewById(R.id.iv_red_agreement);
        ivRedPersonInfo = mRootView.findViewById(R.id.iv_red_person_info);
        ivRedThirdShare = mRootView.findViewById(R.id.iv_red_third_share_info);
        mVipTagBig = mRootView.findViewById(R.id.iv_vip_tag_big);
        mDeviceId.setText(Analytics.getInstance().androidId);
        mRootView.findViewById(R.id.ll_environment_change).setOnClickListener(SFOnClickListener);
        mPushid = mRootView.findViewById(R.id.tv_push_id);
        mPushid.setText(AppConfig.getInstance().getPushId(getActivity()));
        mWebviewCache = mRootView.findViewById(R.id.cb_webview_cache);
        mWebviewCache.setChecked(AppConfig.getInstance().isWebviewCacheEnabled(getActivity()));
        // setChecked runs before the listener is attached, so restoring the saved value does not
        // write it back or show the restart toast. The new value is stored at once, but the toast
        // says it only takes effect after the app restarts.
        mWebviewCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().setWebviewCacheEnabled(getActivity(), isChecked);
                ToastUtils.showToastOnMain(getActivity(), "切换成功，请重启app");
            }
        });
        m4oCheckBox = mRootView.findViewById(R.id.cb_four_o);
        m4oCheckBox.setChecked(AppConfig.getInstance().is4oEnabled(getActivity()));
        m4oCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().set4oEnabled(getActivity(), isChecked);
                if (isChecked) {
                    ToastUtils.showToastOnMain(getActivity(), "切换成功，打开4o会打印日志");
                } else {
                    ToastUtils.showToastOnMain(getActivity(), "切换成功，打开4o不会打印日志");
                }
            }
        });
        mCheckBoxAlipaySandbox = mRootView.findViewById(R.id.cb_alipay_sandbox);
        mCheckBoxAlipaySandbox.setChecked(AppConfig.getInstance().isAlipaySandboxEnabled(getContext()));
        mCheckBoxAlipaySandbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().setAlipaySandboxEnabled(getActivity(), isChecked);
                ToastUtils.showToastOnMain(getActivity(), "切换成功，请重启app");
            }
        });

        // The environment block, which contains the device id, push id and the three debug
        // toggles, is shown only when DebugUtils reports a debug build.
        if (DebugUtils.isDebug()) {
            mllenvir.setVisibility(View.VISIBLE);
        } else {
            mllenvir.setVisibility(View.GONE);
        }


        mRootView.findViewById(R.id.ll_darkmode).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.ll_voice_type).setVisibility(View.VISIBLE);


        mRootView.findViewById(R.id.ll_darkmode).setOnClickListener(SFOnClickListener);
        TextView tvCurDarkmode = mRootView.findViewById(R.id.tv_cur_darkmode);
        // Only MODE_NIGHT_FOLLOW_SYSTEM and MODE_NIGHT_YES get their own labels. Any other stored
        // value, MODE_NIGHT_NO included, is shown as light mode.
        int darkMode = AppConfig.getInstance().getDarkMode(mRootView.getContext());
        if (darkMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            tvCurDarkmode.setText("跟随系统");
        } else if (darkMode == AppCompatDelegate.MODE_NIGHT_YES) {
            tvCurDarkmode.setText("暗色");
        } else {
            tvCurDarkmode.setText("亮色");
        }


        mRootView.findViewById(R.id.ll_voice_type).setOnClickListener(SFOnClickListener);
        mTvVoiceType = mRootView.findViewById(R.id.tv_cur_voice_type);
        // Must run after mTvVoiceType is assigned on the line above, because updateTTSVoiceType
        // writes straight into it.
        updateTTSVoiceType();

        mRootView.findViewById(R.id.layout_study_mode).setOnClickListener(SFOnClickListener);
        mTvStudyModeStatus = mRootView.findViewById(R.id.tv_study_mode_status);
        // Uses the same teen-mode flag as mTvTeenMode but with different wording. The click
        // handler does not refresh this label, so it keeps the value it had when the view was
        // created.
        mTvStudyModeStatus.setText(!AppConfig.getInstance().isTeenMode() ? "未开启" : "已开启");

        ivCloudState = mRootView.findViewById(R.id.iv_cloud_open_state);
        // ivCloudState must be found first, because upDateCloudbtnState sets its icon without a
        // null check.
        upDateCloudbtnState();

        // RESULT_OK means profile fields changed: user info is refetched, and the cached avatar
        // and name are shown at once. MODIFY_AVTAR_OK means a new avatar was picked. It is
        // uploaded with a "审核中..." loading dialog, which upDateAvatarServer dismisses on both
        // success and failure. With no avatar_url extra, or no activity, nothing is uploaded and
        // no dialog is shown.
        mModifyNickName = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                getUserInfo();
                if (!TextUtils.isEmpty(AppConfig.getInstance().getAvatarUrl())) {
                    // thumbnail(0.25f) shows a quarter-size copy while the full image loads.
                    // override(1024, 1024) limits the decoded size. The same placeholder and error
                    // image keep the default avatar visible on failure.
                    Glide.with(getActivity())
                            .load(AppConfig.getInstance().getAvatarUrl())
                            .placeholder(R.drawable.ic_title_user)
                            .error(R.drawable.ic_title_user)
                            .thumbnail(0.25f)
                            .override(1024, 1024)
                            .into(mUserAvatar); // 目标ImageView
                }
                mUserName.setText(AppConfig.getInstance().getNickName());
            } else if (result.getResultCode() == AvatarModifyActivity.MODIFY_AVTAR_OK) {
                String avatarUrl = null;
                String fileId = null;
                Intent data = result.getData();
                if (data != null) {
                    avatarUrl = data.getStringExtra("avatar_url");
                    fileId = data.getStringExtra("avatar_file_id");
                }
                if (avatarUrl != null && getActivity() != null) {
                    LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "审核中...");
                    upDateAvatarServer(avatarUrl, fileId);
                }
            }
        });


        // Any return from the membership page repaints the member card from AppConfig. It does not
        // call the server, so the card shows whatever AppConfig holds at that moment.
        mActMember = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                initVipData();
            }
        });

        // The score-package page returns through this launcher and gets the same repaint as
        // mActMember. The score line itself is refreshed only by getUserInfo.
        mScore = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                initVipData();
            }
        });

        //更新报设置红点
        getMyOrderFeedInfo();
        // The order count request, memory row, privacy dots and member card are independent steps.
        // initVipInfo comes last because it binds the card views that initVipData needs, and it
        // also starts getUserInfo.
        setMemoryState();
        checkPrivacyUpdate();
        initVipInfo();
        return mRootView;
    }

    /**
     * Either value of the memory setting leads to the same result: the memory entry and its
     * divider end up hidden.
     */
    private void setMemoryState() {
        if (AppConfig.getInstance().isMemoryEnabled()) {
            mTvMemory.setVisibility(View.GONE);
            mTvMemoryLine.setVisibility(View.GONE);


        } else {
            mTvMemory.setVisibility(View.GONE);
            mTvMemoryLine.setVisibility(View.GONE);
        }
    }


    /**
     * A sticky subscriber also receives the last posted sticky event each time it registers.
     * Because registration happens in onResume, a retained "open_vip_sucess" event re-runs
     * initVipInfo on every resume. Any other action, or an empty one, is ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVipEvent(OpenVideoEvent event) {
        String action = event.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals("open_vip_sucess")) {
            initVipInfo();
        }
    }


    /**
     * Sends two independent requests whose callbacks may arrive in either order. The profile call
     * updates the name and avatar. The user-info call stores the record and then fills the quota,
     * score and member card. A failed profile call changes nothing, and a failed user-info call
     * only records an analytics page view.
     */
    public void getUserInfo() {
        AMServer.getUserProfile(new AMRetrofitCallback<UserProfile>() {
            @Override
            public void success(UserProfile data) {
                // Each part is applied only when the server sent it, so a missing nickname or
                // avatar keeps what is already on screen.
                if (data != null) {
                    if (data.nickname != null) {
                        mUserName.setText(data.nickname.show_value);
                    }

                    if (data.avatar != null) {
                        // Glide.with on a finishing activity is rejected by Glide, so the avatar
                        // load is skipped once the activity is finishing or the view has not been
                        // bound.
                        if (getActivity() != null && !getActivity().isFinishing() && mUserAvatar != null) {
                            Glide.with(getActivity())
                                    .load(data.avatar.show_value)
                                    .placeholder(R.drawable.ic_title_user)
                                    .error(R.drawable.ic_title_user)
                                    .thumbnail(0.25f)
                                    .override(1024, 1024)
                                    .into(mUserAvatar); // 目标ImageView
                        }

                    }
                }
            }

            @Override
            public void failed(int code, String msg) {

            }
        });

        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo data) {
                if (data == null) return;


                // The record is saved before the render check, so it is stored even when the
                // fragment has been detached and nothing is drawn.
                LoginUtils.saveUserInfo(data);
                if (!canRenderMemberInfo(data)) {
                    return;
                }
                // A null or empty percentage becomes "0", so the title always ends in a value.
                String tokenpercent = displayNumber(data.member_info.token_left_percent);

                // For example, token_left_percent "35" gives the text "本月剩余GLM-Claw额度：35". part1
                // is 15 characters long, so characters 0 to 15 get the dark colour and 15 to 17
                // get the gold colour. Both spans are built from part1's length, so part1 must
                // stay equal to the start of fullText.
                String fullText = "本月剩余" + "GLM-Claw" + "额度：" + tokenpercent;
                String part1 = "本月剩余GLM-Claw额度：";  // 黑色部分

// 创建 SpannableStringBuilder
                SpannableStringBuilder spannableText = new SpannableStringBuilder(fullText);

// 设置黑色部分 (#1A2029)
                spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#1A2029")),
                        0, part1.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

// 设置金色部分 (#C8A069)
                spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#C8A069")),
                        part1.length(), fullText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

// 设置到TextView
                tokenUseTitle.setText(spannableText);


                // The hint is chosen from AppConfig's level, not from the response. Only exactly
                // "vip" gets the extra "upgrade to SVIP" wording.
                tokenUseDesc.setText(TextUtils.equals("vip", AppConfig.getInstance().getMemberLevel()) ? "额度按月发放，升级" + "SVIP" + "解锁更多" : "额度按月发放");

                // Rebuilding the member card here lets it show whatever AppConfig holds right
                // after the fresh user info has been stored.
                mineScoreTitle.setText("积分：" + displayNumber(data.member_info.left_score));
                initVipData();
            }

            @Override
            public void failed(int code, String msg) {
                Analytics.getInstance().sendPageView("denglu", "get_userinfo_error");
            }
        });
    }

    /**
     * isAdded covers callbacks that arrive after the fragment was removed. The view checks cover
     * callbacks that arrive before onCreateView has bound these views.
     */
    private boolean canRenderMemberInfo(UserInfo data) {
        return isAdded()
                && data != null
                && data.member_info != null
                && tokenUseTitle != null
                && tokenUseDesc != null
                && mineScoreTitle != null;
    }

    /**
     * Paints the whole member card from AppConfig alone. It returns without drawing anything until
     * isVipDataViewReady passes, so calls made before initVipInfo has bound the views are no-ops.
     */
    private void initVipData() {
        if (!isVipDataViewReady()) {
            return;
        }
        String timerest = "";
        // The expiry is stored in seconds and is multiplied by 1000 for SimpleDateFormat, which
        // formats in the device's default time zone. For example, 86400 seconds becomes 86,400,000
        // ms. When the value is 0 or below, timerest stays empty and the tip reads "会员将于到期" with
        // no date in it.
        if (AppConfig.getInstance().getMemberExpireTime() > 0) {
            // 定义时间戳（以秒为单位）
            long timestamp = AppConfig.getInstance().getMemberExpireTime(); // 秒级时间戳

// 将时间戳乘以1000来转换为毫秒
            long timestampInMillis = timestamp * 1000;

// 创建 SimpleDateFormat 实例
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

// 格式化时间戳
            String formattedDate = sdf.format(timestampInMillis);

            timerest = formattedDate;
        }
        // Stored in the field so onConfigurationChanged can pick the same background later without
        // reading AppConfig again.
        level = AppConfig.getInstance().getMemberLevel();
        //vip 状态
        if (AppConfig.getInstance().getMemberStatus() == 2) {

            // In this branch a level of exactly "vip" gets the vip drawables and labels. Every
            // other level value, not only "svip", gets the svip ones.
            mUserVipBg.setImageDrawable(TextUtils.equals("vip", level) ? getResources().getDrawable(R.drawable.icon_setting_vip_true) :
                    getResources().getDrawable(R.drawable.icon_setting_svip_true));
            mVipTag.setImageResource(TextUtils.equals("vip", level) ? R.drawable.icon_vip_true : R.drawable.icon_svip_true);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mVipTag.getLayoutParams();
            // The tag's left margin depends on the level: 38dp for "vip" and 28dp otherwise.
            // ScreenUtils.dpToPx converts it to pixels for the current screen density.
            params.leftMargin = ScreenUtils.dpToPx(TextUtils.equals("vip", level) ? 38.0f : 28.0f); // 在此修改为想要的值
            mVipTag.setLayoutParams(params);
            mVipTag.setVisibility(View.VISIBLE);
            mVipTip.setText("会员将于" + timerest + "到期");
            mVipContent.setImageResource(R.drawable.icon_user_vip_done);
            mVipNumber.setText(TextUtils.equals("vip", level) ? "部署Claw、加速生视频等权益" : "部署多只Claw、加速生视频等权益");
            mVipTagBig.setVisibility(View.VISIBLE);
            mVipTagBig.setImageDrawable(TextUtils.equals("vip", level) ? getResources().getDrawable(R.drawable.icon_vip_tag_big)
                    : getResources().getDrawable(R.drawable.iv_svip_tag_big));
            mAvatarBg.setBackgroundResource(R.drawable.avatar_bg_vip);
            // The vip button carries the "会员权益" text. The svip button gets an empty string, so
            // only its background image is shown.
            if (TextUtils.equals("vip", level)) {
                mVipSumbmit.setBackgroundResource(R.drawable.icon_vip_open);
                mVipSumbmit.setText("会员权益");
            } else {
                mVipSumbmit.setBackgroundResource(R.drawable.icon_svip_open);
                mVipSumbmit.setText("");
            }
        } else {
            // Any status other than 2 uses the non-member layout. Status 1 reads as "upgrade", and
            // every other status reads as "renew", with the stored expiry date in the tip.
            mVipSumbmit.setBackgroundResource(R.drawable.icon_vip_open);
            mVipSumbmit.setText(AppConfig.getInstance().getMemberStatus() == 1 ? "升级会员" : "续费会员");
            mUserVipBg.setImageDrawable(getResources().getDrawable(R.drawable.icon_setting_vip_false));
            mVipTag.setImageResource(R.drawable.icon_vip_false);
            mVipContent.setImageResource(R.drawable.icon_user_vip_open);
            // For example, status 0 with an expiry stored shows "会员已于" plus the formatted date
            // plus "到期"; status 1 shows "非会员" whatever the expiry is.
            mVipTip.setText(AppConfig.getInstance().getMemberStatus() == 1 ? "非会员" : "会员已于" + timerest + "到期");
            mVipNumber.setText(AppConfig.getInstance().getMemberStatus() == 1 ? "升级会员，解锁会员专享权益" : "续费会员，解锁会员专享权益");
            mVipTagBig.setVisibility(View.INVISIBLE);
            mAvatarBg.setBackgroundResource(R.drawable.avatar_bg_vip_no);
        }

        // Attached on every repaint. Setting the same shared listener again only replaces it, so
        // repeated calls do not stack click handlers.
        mVipSumbmit.setOnClickListener(SFOnClickListener);
        Map<String, Object> pv = new HashMap<>();
        pv.put("ct", "self_pay_pop");
        // Maps status 2 to "ing", status 1 to "new" and every other status to "old". The click
        // handler for tv_vip_submit reports the same mapping. A page view is recorded on every
        // repaint, including those after returning from child screens.
        pv.put("ctvl", AppConfig.getInstance().getMemberStatus() == 2 ? "ing" : (AppConfig.getInstance().getMemberStatus() == 1 ? "new" : "old"));
        Analytics.getInstance().sendPageViewWithParams("pay", pv);


    }

    /**
     * Binds the card views, sets the cached nickname, paints the card from cached data, hides the
     * pay-related rows and then asks the server for fresh data. It is called from onCreateView and
     * again on each "open_vip_sucess" event, and on those calls the lookups return the same views.
     */
    private void initVipInfo() {
        mUserVipBg = mRootView.findViewById(R.id.iv_user_vip_bg);
        mUserAvatar = mRootView.findViewById(R.id.iv_user_avatar);
        mUserAvatar.setOnClickListener(SFOnClickListener);
        mUserName = mRootView.findViewById(R.id.tv_user_name);
        mUserName.setText(AppConfig.getInstance().getNickName());
        mVipTag = mRootView.findViewById(R.id.iv_vip_tag);
        mVipTip = mRootView.findViewById(R.id.tv_user_vip_tip);
        mVipContent = mRootView.findViewById(R.id.iv_user_vip_content);
        mVipNumber = mRootView.findViewById(R.id.tv_user_vip_number);
        mVipSumbmit = mRootView.findViewById(R.id.tv_vip_submit);


        mOrder = mRootView.findViewById(R.id.ll_myorder);
        mVideoOrder = mRootView.findViewById(R.id.ll_video_order);
        mSettingTip = mRootView.findViewById(R.id.tv_setting_tip);

        mOrder.setOnClickListener(SFOnClickListener);
        mVideoOrder.setOnClickListener(SFOnClickListener);
        mAvatarBg = mRootView.findViewById(R.id.rl_user_avatar);

        // The card is painted first from AppConfig so it never waits on the network; getUserInfo
        // repaints it when the server answers.
        initVipData();

        setPayVipState();
        getUserInfo();


    }

    /**
     * The first check that fails stops the evaluation. isAdded also protects the getResources
     * calls in initVipData, which need an attached fragment.
     */
    private boolean isVipDataViewReady() {
        return isAdded()
                && mUserVipBg != null
                && mVipTag != null
                && mVipTip != null
                && mVipContent != null
                && mVipNumber != null
                && mVipTagBig != null
                && mAvatarBg != null
                && mVipSumbmit != null;
    }

    /**
     * Null and "" both become "0"; any other string, such as "120", is returned unchanged.
     */
    private String displayNumber(String value) {
        return TextUtils.isEmpty(value) ? "0" : value;
    }

    /**
     * Hides the member header, both order rows and the cloud-storage row every time it runs, so
     * their click bindings and red dots have no visible effect while these rows stay hidden.
     */
    private void setPayVipState() {
        mVipHeader.setVisibility(View.GONE);
        mOrder.setVisibility(View.GONE);
        mVideoOrder.setVisibility(View.GONE);
        mCloudSaveServer.setVisibility(View.GONE);
    }

    /**
     * The two tip views are looked up now and captured by the callback, so the response updates
     * this view even if it arrives late. A failed request leaves both dots as they were.
     */
    private void getMyOrderFeedInfo() {
        RelativeLayout orderTip = mRootView.findViewById(R.id.rl_order_tip);
        RelativeLayout videoOrderTip = mRootView.findViewById(R.id.rl_videoorder_tip);
        AMServer.getMyOrderFeedinfo(new AMRetrofitCallback<MyOrderFeedInfo>() {
            @Override
            public void success(MyOrderFeedInfo data) {
                // One unread count drives both dots. For example, 3 unread shows both, and 0 or
                // any negative count hides both.
                if (data.getUnread_num() > 0) {
                    orderTip.setVisibility(View.VISIBLE);
                    videoOrderTip.setVisibility(View.VISIBLE);
                } else {
                    orderTip.setVisibility(View.GONE);
                    videoOrderTip.setVisibility(View.GONE);
                }

            }

            @Override
            public void failed(int code, String msg) {

            }
        });
    }

    /**
     * Without an activity the check cannot run, so every privacy dot keeps its layout default.
     */
    private void checkPrivacyUpdate() {
        if (getActivity() == null) {
            return;
        }
        new PrivacyUpdateChecker().checkUpdate(getActivity(), false, new PrivacyUpdateChecker.PrivacyUpdateCallback() {
            @Override
            public void needShowRed(int type) {
                // Each reported type makes one dot visible. This method never hides a dot; only
                // the matching click handler does that, after the document has been opened.
                if (type == PrivacyUpdateChecker.TYPE_NONE) {
                    ivRedPrivacy.setVisibility(View.VISIBLE);
                }
                if (type == PrivacyUpdateChecker.TYPE_PRIVACY) {
                    ivRedAgreement.setVisibility(View.VISIBLE);
                }

                if (type == PrivacyUpdateChecker.TYPE_PERSONAL_INFO) {
                    ivRedPersonInfo.setVisibility(View.VISIBLE);
                }

                if (type == PrivacyUpdateChecker.TYPE_THIRD_SHARE) {
                    ivRedThirdShare.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void needShowDialog(String from) {

            }

            @Override
            public void noNeedShow() {

            }
        });
    }

    /**
     * The click is recorded before any check, so it is counted even when no page opens.
     */
    private void doWelfareCenter() {
        Map<String, Object> pv = new HashMap<>();
        pv.put("bt", "cl");
        pv.put("ct", "benefit_center_click");
        pv.put("pd", "zpqy");
        Analytics.getInstance().sendClickWithParams("activity", pv);

        // An empty URL or a detached fragment ends the action quietly, with no error shown.
        String url = WebUrls.welfareCenterUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, FullScreenWebViewContainerActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * This accessor and the ones after it each return one field of the given fragment. The click
     * listener reaches the launchers and views only through them.
     */
    private static ActivityResultLauncher<Intent> getRegister(SettingFragment fragment) {
        return fragment.mScore;
    }

    private static ActivityResultLauncher<Intent> getActMember(SettingFragment fragment) {
        return fragment.mActMember;
    }

    private static ImageView getIvRedPrivacy(SettingFragment fragment) {
        return fragment.ivRedPrivacy;
    }

    private static ImageView getIvRedAgreement(SettingFragment fragment) {
        return fragment.ivRedAgreement;
    }

    private static ImageView getIvRedPersonInfo(SettingFragment fragment) {
        return fragment.ivRedPersonInfo;
    }

    private static ImageView getIvRedThirdShare(SettingFragment fragment) {
        return fragment.ivRedThirdShare;
    }

    private static ActivityResultLauncher<Intent> getOrderLauncher(SettingFragment fragment) {
        return fragment.mOrderLauncher;
    }

    private static ActivityResultLauncher<Intent> getTTSVoiceTypeLauncher(SettingFragment fragment) {
        return fragment.mTTSVoiceTypeLauncher;
    }

    private static ActivityResultLauncher<Intent> getCloseStudyModeLauncher(SettingFragment fragment) {
        return fragment.mCloseStudyModeLauncher;
    }

    private static ActivityResultLauncher<Intent> getModifyNickName(SettingFragment fragment) {
        return fragment.mModifyNickName;
    }

    private static View getRootView(SettingFragment fragment) {
        return fragment.mRootView;
    }

    private static TextView getTvTeenMode(SettingFragment fragment) {
        return fragment.mTvTeenMode;
    }

    /**
     * One listener serves every clickable row and switches on the view id. The memory check is a
     * separate if, and all other ids share one else-if chain, so each click runs at most one
     * branch.
     */
    private View.OnClickListener SFOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.tv_memory) {
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), MemoryManagerActivity.class);
                startActivity(intent);
            }

            // The score row opens the membership page on the score-package tab, and the result
            // comes back through mScore so the card is repainted.
            if (v.getId() == R.id.rl_mine_score) {
                Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
                intent.putExtra("tab_select", "score_package");
                getRegister(SettingFragment.this).launch(intent);
            } else if (v.getId() == R.id.ll_teen_mode) {
                // Flips the stored teen-mode flag and this row's label. The study-mode label is
                // not touched here.
                if (AppConfig.getInstance().isTeenMode()) {
                    AppConfig.getInstance().setTeenMode(getRootView(SettingFragment.this).getContext(), false);
                    getTvTeenMode(SettingFragment.this).setText("已关闭");
                } else {
                    Analytics.getInstance().sendClick("gerenye", "teen_mode");
                    AppConfig.getInstance().setTeenMode(getRootView(SettingFragment.this).getContext(), true);
                    getTvTeenMode(SettingFragment.this).setText("已开启");
                }
            } else if (v.getId() == R.id.tv_logout) {
                // With teen mode on, logout first goes through the study-mode screen. Only its
                // RESULT_OK opens the logout dialog, through mCloseStudyModeLauncher.
                if (AppConfig.getInstance().isTeenMode()) {
                    StudyModeMainActivity.Launcher.INSTANCE.startForResult(getActivity(), true, getCloseStudyModeLauncher(SettingFragment.this));
                } else {
                    showLogoutDialog();
                }
            } else if (v.getId() == R.id.tv_about) {
                Analytics.getInstance().sendClick("gerenye", "self_aboutus");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), AboutUsActivity.class);
                intent.putExtra("title", getResources().getString(R.string.about_title));
                startActivity(intent);
            } else if (v.getId() == R.id.tv_permission) {
                new BottomSheetMenu(getActivity()).open();
            } else if (v.getId() == R.id.tv_data_manager) {
                Intent intent = new Intent(getActivity(), DataManagementActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.tv_feedback) {
                Analytics.getInstance().sendClick("gerenye", "self_feedback");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), FullScreenWebViewContainerActivity.class);
                intent.putExtra("url", WebUrls.feedbackUrl());
                startActivity(intent);
            } else if (v.getId() == R.id.tv_privacy) {
                Analytics.getInstance().sendClick("xieyi", "check_pri");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), CWebviewActivity.class);
                intent.putExtra("url", AppConfig.getInstance().baseUrl + "app/android/privacypolicy");
                intent.putExtra("title", getResources().getString(com.torrator.qingyan.core.widget.R.string.privacy_title));
                startActivity(intent);
                // The dot is cleared and the time stored only when the dot was showing, so opening
                // the document again later does not overwrite the saved time. The agreement,
                // personal-info and third-party rows below follow the same rule with their own
                // setters.
                if (getIvRedPrivacy(SettingFragment.this).getVisibility() == View.VISIBLE) {
                    getIvRedPrivacy(SettingFragment.this).setVisibility(View.GONE);
                    AppConfig.getInstance().setPrivacyUpdateTime(System.currentTimeMillis());
                }
            } else if (v.getId() == R.id.tv_agreement) {
                Analytics.getInstance().sendClick("xieyi", "check_agree");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), CWebviewActivity.class);
                intent.putExtra("url", AppConfig.getInstance().baseUrl + "app/agreement?botfrom=chatglm");
                intent.putExtra("title", getResources().getString(com.torrator.qingyan.core.widget.R.string.agreement_title));
                startActivity(intent);
                if (getIvRedAgreement(SettingFragment.this).getVisibility() == View.VISIBLE) {
                    getIvRedAgreement(SettingFragment.this).setVisibility(View.GONE);
                    AppConfig.getInstance().setAgreementTipTime(System.currentTimeMillis());
                }
            } else if (v.getId() == R.id.ll_flzx_type) {
                doWelfareCenter();
            } else if (v.getId() == R.id.tv_person_info) {
                Analytics.getInstance().sendClick("xieyi", "check_agree");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), FullScreenWebViewContainerActivity.class);
                intent.putExtra("url", WebUrls.personalAgreementsUrl());
                startActivity(intent);
                if (getIvRedPersonInfo(SettingFragment.this).getVisibility() == View.VISIBLE) {
                    getIvRedPersonInfo(SettingFragment.this).setVisibility(View.GONE);
                    AppConfig.getInstance().setPersonInfoTipTime(System.currentTimeMillis());
                }
            } else if (v.getId() == R.id.tv_third_share_info) {
                Analytics.getInstance().sendClick("xieyi", "check_agree");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), CWebviewActivity.class);
                intent.putExtra("url", WebUrls.thirdPartySdkListUrl());
                intent.putExtra("title", getResources().getString(com.torrator.qingyan.core.widget.R.string.setting_third_libray_share_info));
                startActivity(intent);
                if (getIvRedThirdShare(SettingFragment.this).getVisibility() == View.VISIBLE) {
                    getIvRedThirdShare(SettingFragment.this).setVisibility(View.GONE);
                    AppConfig.getInstance().setThirdShareTipTime(System.currentTimeMillis());
                }
            } else if (v.getId() == R.id.rl_setting_back) {
                // Closes the host activity rather than popping the fragment, so this back button
                // leaves the settings screen altogether.
                getActivity().finish();
            } else if (v.getId() == R.id.rl_sign_out) {
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), UserAcountActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.rl_user_info || v.getId() == R.id.iv_user_avatar) {
                // The avatar and the user-info row open the same screen. Its result returns to
                // mModifyNickName, which tells a profile change from a new avatar by the result
                // code.
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), UserInfoSetActivity.class);
                getModifyNickName(SettingFragment.this).launch(intent);
            } else if (v.getId() == R.id.ll_environment_change) {
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), EnvirSettingActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.ll_darkmode) {
                Analytics.getInstance().sendClick("gerenye", "darkmode");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), DarkmodeActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.ll_voice_type) {
                Analytics.getInstance().sendClick("gerenye", "voice_set");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), TimbreSettingsActivity.class);
                getTTSVoiceTypeLauncher(SettingFragment.this).launch(intent);
            } else if (v.getId() == R.id.layout_study_mode) {
                StudyModeMainActivity.Launcher.INSTANCE.start(getActivity());
            } else if (v.getId() == R.id.tv_vip_submit) {

                Map<String, Object> pv = new HashMap<>();
                pv.put("ct", "self_pay_click");
                pv.put("ctvl", AppConfig.getInstance().getMemberStatus() == 2 ? "ing" : (AppConfig.getInstance().getMemberStatus() == 1 ? "new" : "old"));
                Analytics.getInstance().sendClickWithParams("pay", pv);

                Map<String, Object> pv1 = new HashMap<>();
                pv1.put("ct", "vip_profile_click");
                pv1.put("extra", AppConfig.getInstance().getMemberStatus() == 2 ? "1" : "0");
                Analytics.getInstance().sendClickWithParams("VIP", pv1);


                Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
                intent.putExtra("from", "vip_app_user_center");
                // The level is passed as the starting tab only for status 2, so an active member
                // opens on their own tier. Non-members get the page's default tab.
                if (AppConfig.getInstance().getMemberStatus() == 2) {
                    intent.putExtra("tab_select", AppConfig.getInstance().getMemberLevel());
                }
                getActMember(SettingFragment.this).launch(intent);
            } else if (v.getId() == R.id.ll_myorder || v.getId() == R.id.ll_video_order) {
                // Both order rows open the same detail screen, and mOrderLauncher recounts unread
                // orders when it returns.
                Analytics.getInstance().sendClick("pay", "self_order_click");
                Intent intent = new Intent(getRootView(SettingFragment.this).getContext(), MyOrderDetailActivity.class);


                getOrderLauncher(SettingFragment.this).launch(intent);
            } else if (v.getId() == R.id.btn_token_usage_upgrade) {
                // Opens the membership page through its static helper with an empty string
                // argument, so no result comes back and the card is not repainted afterwards.
                ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "");
            } else if (v.getId() == R.id.rl_save_server) {
                // Quick repeated taps are ignored, so a second toggle request is not sent while
                // one may still be pending.
                if (ActionThrottle.isRepeatedTap()) {
                    return;
                }
                ClickFeedback.play(AppContext.getInstance().getContext());
                Map<String, Object> pv = new HashMap<>();
                pv.put("ct", "cloud_storage_syn_click");
                pv.put("ctvl", AppConfig.getInstance().getMemberStatus() + "");
                // extra records the state before the tap: "2" when cloud saving was on and "1"
                // when it was off.
                pv.put("extra", AppConfig.getInstance().isCloudSaveEnabled() ? "2" : "1");
                Analytics.getInstance().sendClickWithParams("cloud", pv);

                JSONObject params = new JSONObject();
                try {
                    // The request asks for the opposite of the current flag. The local flag is
                    // flipped only in success, so a failed request leaves both the stored value
                    // and the icon unchanged.
                    params.put("enabled", !AppConfig.getInstance().isCloudSaveEnabled());
                } catch (Exception e) {

                }

                AMServer.upDateCloudKnowOpenState(params, new AMRetrofitCallback<Object>() {
                    @Override
                    public void success(Object data) {
                        // Flips the flag and then redraws the icon from it. The toast is chosen
                        // from the new value, so turning the setting on shows the "enabled"
                        // message.
                        AppConfig.getInstance().setCloudSaveEnabled(!AppConfig.getInstance().isCloudSaveEnabled());
                        upDateCloudbtnState();
                        if (AppConfig.getInstance().isCloudSaveEnabled()) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ToastUtils.showToastOnMain(getActivity(), "已开启文档、图片自动云存储");
                            }
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ToastUtils.showToastOnMain(getActivity(), "已关闭文档、图片自动云存储");
                            }
                        }
                    }

                    @Override
                    public void failed(int code, String msg) {
                        LoadingDialogManager.getInstance().dismiss();
                    }
                });
            }
        }
    };

    /**
     * Resets the flag before starting the activity, so a second call in the same flow does
     * nothing. When the flag is false this method has no effect.
     */
    private void enterMainActivityAfterCloseStudyMode() {
        if (mAlreadyEnterCloseStudyModeFlow) {
            mAlreadyEnterCloseStudyModeFlow = false;

            Intent intent = new Intent(getActivity(), MainActivity.class);
            IntentTrustGuard.attachLaunchToken(intent);
            // NEW_TASK together with CLEAR_TASK removes the existing task, so MainActivity starts
            // as the only activity and the settings screen cannot be reached with Back.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Cancel and a failed logout both fall back to enterMainActivityAfterCloseStudyMode. That
     * restarts MainActivity only when teen mode was just closed, so a normal cancel just closes
     * the dialog.
     */
    private void showLogoutDialog() {
        new ConfirmDialog(getRootView(SettingFragment.this).getContext(), getActivity())
                .setTitle(getString(R.string.logout_dialog_title))
                .setDescription(getString(R.string.logout_dialog_desc))
                .setOkText("退出登录")
                .setOnClickListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onCancelClick() {
                        enterMainActivityAfterCloseStudyMode();
                    }

                    @Override
                    public void onOkClick() {

                        // The local logged-in flag is cleared before the server call, so it stays
                        // cleared even when that call fails.
                        AppConfig.getInstance().setLoggedIn(false);

                        AMServer.loginOut(new JSONObject(), new AMRetrofitCallback<Object>() {
                            @Override
                            public void success(Object data) {
                                // The flag is cleared after gotoHome, so
                                // enterMainActivityAfterCloseStudyMode cannot run a second restart
                                // later in the same flow.
                                gotoHome();
                                mAlreadyEnterCloseStudyModeFlow = false;
                            }

                            @Override
                            public void failed(int code, String msg) {
                                enterMainActivityAfterCloseStudyMode();
                            }

                        });
                    }
                }).show();
    }

    /**
     * Clears the pending share data, cookies, tokens, login state and the Flutter side's session
     * before checking the activity. Local logout therefore completes even when the screen is
     * already closing; only the restart is skipped then.
     */
    private void gotoHome() {
        TaskShareClipboard.INSTANCE.clearPending(getRootView(SettingFragment.this).getContext());
        CookieUtils.clearCookies();
        LoginUtils.clearTokens();
        LoginUtils.clearLoginState();
        FlutterRouterManager.logoutFlutter();
        HomeFlutterFragment.notifyLogout();
        Analytics.getInstance().sendClick("gerenye", "logout");

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MainActivity.restartMainActivity(activity);
    }

    /**
     * Registration is paired with onPause, so events are delivered only while the screen is in the
     * foreground, and any sticky event is re-delivered on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Expects the "审核中..." loading dialog to be showing already; both callbacks dismiss it before
     * doing anything else.
     */
    private void upDateAvatarServer(String avatarUrl, String fileId) {
        JSONObject params = new JSONObject();
        try {
            params.put("avatar", avatarUrl);
            // org.json drops a key whose value is null, so when the picker supplied no file id
            // only "avatar" is sent.
            params.put("avatar_file_id", fileId);

        } catch (Exception e) {

        }

        AMServer.upDateAvatar(params, new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                // The new avatar is not drawn from the local URL. getUserInfo fetches the profile
                // again and draws the avatar value the server returns.
                LoadingDialogManager.getInstance().dismiss();
                getUserInfo();
            }

            @Override
            public void failed(int code, String msg) {
                LoadingDialogManager.getInstance().dismiss();
                // For code 40001 the server's own message is shown and a page view labelled as an
                // automated-review rejection is recorded. Every other failure code shows a generic
                // "try again" toast.
                if (code == 40001) {
                    ToastUtils.showToastOnMain(getActivity(), msg);
                    Map<String, Object> pv = new HashMap<>();
                    pv.put("ct", "album_toast");
                    pv.put("ctvl", "机审不通过");
                    Analytics.getInstance().sendPageViewWithParams("gerenye", pv);
                } else {
                    ToastUtils.showToastOnMain(getActivity(), "头像修改失败，请重新尝试");
                }
            }

        });
    }

    /**
     * The icon always mirrors AppConfig's flag, so it must be called again after each change to
     * that flag.
     */
    private void upDateCloudbtnState() {
        if (AppConfig.getInstance().isCloudSaveEnabled()) {
            ivCloudState.setImageResource(R.drawable.icon_turn_on);
        } else {
            ivCloudState.setImageResource(R.drawable.icon_turn_off);
        }
    }

    /**
     * With no stored voice the label keeps its previous text, or the layout default on first
     * display.
     */
    private void updateTTSVoiceType() {
        TimbreItem timbreItem = AppConfig.getInstance().getTimbreItem();
        if (timbreItem == null) {
            return;
        }
        mTvVoiceType.setText(timbreItem.getAudio_title());
    }
}
