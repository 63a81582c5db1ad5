/*
 * Renders a web home page inside a web view with a native input bar below it, and turns user
 * actions into ChatEvent posts on EventBus that other screens act on. Page JavaScript calls
 * callNative through the interface registered in configWebView; callNative dispatches on the
 * method name and usually hops to the main thread before posting an event or starting an activity.
 * Native-to-page calls go the other way through callJS, which URL-encodes the parameter and
 * evaluates a script on the main thread. EventBus registration lasts from onResume to onPause, so
 * ChatEvent and the sticky FeatureGatingEvent arrive only while the fragment is resumed. The text
 * or voice input mode is kept in mCurrentInputState and AppConfig, and the nested touch listener
 * reads it to drive press-to-talk.
 */
package com.torrator.qingyan.community;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elvishew.xlog.XLog;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import loginutils.FeatureGatingEvent;
import com.torrator.qingyan.home.DataHelperDetailActivity;
import com.torrator.qingyan.homepager.ToolsCenterActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.update.UpdateUtils;

import app.voice.VoiceEvent;
import app.voice.VoiceGlideHelper;
import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.HttpUtils;
import app.util3.WebUrls;
import app.util3.WindowUtils;
import app.util3.ToastUtils;
import app.util3.ThemeUtils;
import app.util3.MainThreadRunner;
import app.util3.Analytics;
import app.util3.BottomSheetMenu;

import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;

import com.torrator.qingyan.process.MainProcessLauncher;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ScreenUtils;
import app.util.StringUtils;

import app.dialog.CustomAlertDialog;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import com.torrator.qingyan.ChatEvent;
import androidx.activity.result.ActivityResultLauncher;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * Acts as the single click listener for every input-bar button and as the EasyPermissions callback
 * target for the microphone request, which uses request code 1002.
 */
public class CommunityFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * The trailing space lets every log line read as "CommunityFragment message" when TAG is
     * concatenated in front of the text.
     */
    private static final String TAG = "CommunityFragment ";

    /**
     * Method names handed to the page bridge through callJS: the cancel-pin confirmation, the
     * token reply for "get_token", and the bot list returned from the tools center.
     */
    private final String CALL_JS_CANCEL_PIN_CONFIRM = "cancelPinConfirm";
    private final String CALL_JS_SETTOKEN = "setToken";
    private final String CALL_JS_CHANGE_BOT = "changeBotList";

    /**
     * Sent with "visible" from onResume and "hidden" from onPause, so the page can track whether
     * the fragment is on screen.
     */
    private static final String CALL_JS_VISIBILITY_STATE = "visibilityState";

    private View mRootView;

    private ImageView mText;

    private ImageView mVoice;
    private PromptSlotEditText mInputEdit;
    private LinearLayout mInputLayout;
    private RelativeLayout mLayoutLeftContainer;
    private LinearLayout mVoicText;
    private ImageView mGuideGif;
    /**
     * Holds 1 for voice mode and 0 for text mode, as written by showInputUI. The touch listener
     * reads it through getCurrentInputState and only handles touches when it is 1.
     */
    private int mCurrentInputState = 0;
    private ImageView mSelectPhotoBtn;
    private ImageView mVoiceCallBtn;
    private LinearLayout mInputBarLayout;

    public LinearLayout mllHistoryButton;
    public LinearLayout mllBackChatButton;
    public ImageView mIvBackChatButton;
    private TextView mTvBackChat;
    private PermissionsDescriptionDialogFragment mPermissionsDescriptionDialogFragment;

    /**
     * Wrapper around the WebView. configWebView registers the bridge on its inner WebView, and
     * evaluateJavascript runs scripts on it.
     */
    private AMWebview mAMWebView;

    private LinearLayout mPromptOptHint;

    /**
     * Set in onAttach and used as the Glide context when the back-to-chat avatar is loaded.
     */
    public Context mContext;

    /**
     * Registered in onCreateView and launched by gotoCenterActivity. Its callback forwards the
     * tools center's "select_data" result to the page.
     */
    private ActivityResultLauncher mToolsCenterLauncher;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration or process change.
     */
    public CommunityFragment() {

    }

    /**
     * Creates the fragment with no argument bundle, because none of its state comes from
     * arguments.
     */
    public static CommunityFragment newInstance() {
        CommunityFragment fragment = new CommunityFragment();
        return fragment;
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_community, container, false);
        // Resets the status bar to the page background. onClick changes it to white when the
        // history page opens, and showInputUI restores it.
        WindowUtils.setStatusBarColor(getActivity(), R.color.background);
        // configWebView runs before loadUrl, so the JavaScript interface and the page-finished
        // listener are already attached when the first page loads.
        mAMWebView = mRootView.findViewById(R.id.wv_main_amwebview_cm);
        mAMWebView.setFragmenManager(getParentFragmentManager());
        mAMWebView.setWebTypeName("homepage");
        configWebView();
        setDarkModelTitle();

        String url = WebUrls.glmsUrl();
        mAMWebView.loadUrl(url);
        // The recreate callback runs configWebView again, so the bridge and the page listener are
        // re-attached whenever the wrapper reports a recreation.
        mAMWebView.setOnWebViewReCreateListener(() -> configWebView());
        mInputBarLayout = mRootView.findViewById(R.id.ll_inputbar);
        mllHistoryButton = (LinearLayout) mRootView.findViewById(R.id.ll_history_open_cm);
        mllHistoryButton.setOnClickListener(this);
        mInputLayout = mRootView.findViewById(R.id.ll_input_layout);
        mLayoutLeftContainer = mRootView.findViewById(R.id.rl_left_container);
        mVoice = (ImageView) mRootView.findViewById(R.id.iv_voice);
        mVoice.setOnClickListener(this);
        mText = (ImageView) mRootView.findViewById(R.id.iv_text);
        mText.setOnClickListener(this);
        mllBackChatButton = mRootView.findViewById(R.id.ll_backchat_btn);
        mIvBackChatButton  = mRootView.findViewById(R.id.iv_backchat_icon);
        mTvBackChat = mRootView.findViewById(R.id.tv_back_to_chat);
        mllBackChatButton.setOnClickListener(this);
        // The back-to-chat button and its label stay hidden until a "show_goto_chat_btn" ChatEvent
        // arrives in onMoonEvent.
        mllBackChatButton.setVisibility(View.GONE);
        mTvBackChat.setVisibility(View.GONE);

        // On large screens the input bar's sub-layout is given the landscape width from
        // ScreenUtils, converted from dp to pixels.
        if (ScreenUtils.isLargeScreen(getActivity())) {
            LinearLayout mLayoutGuide = mRootView.findViewById(R.id.ll_inputbat_sublayout);
            ScreenUtils.adjustViewWidth(getActivity(),mLayoutGuide, ScreenUtils.dp2px(mRootView.getContext(), ScreenUtils.landscapeWidth), true);
            XLog.d(TAG + "Landscape input width: " + mLayoutGuide.getWidth());

        }
        mGuideGif = (ImageView) mRootView.findViewById(R.id.input_guide);
        mInputEdit = mRootView.findViewById(R.id.et_search);
        // The edit box is never focusable (showInputUI turns focus off), so a tap reaches this
        // listener instead of opening a keyboard. The tap posts goto_chat_pager with "0", the same
        // value the text button sends.
        mInputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(0)));
                Analytics.getInstance().sendClick("home", "text_focus");
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // 使用cursorDrawable属性修改光标,适用于API 29及以上的版本
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mInputEdit.setTextCursorDrawable(R.drawable.shape_transparent_cursor);
        }
        mVoicText = (LinearLayout) mRootView.findViewById(R.id.layout_voice_text);
        // Has to run after mVoicText is found on the line above, because showInputUI changes the
        // visibility of mVoicText, mInputEdit, mText and mLayoutLeftContainer.
        showInputUI(AppConfig.getInstance().getInputMode(getContext()));
        mSelectPhotoBtn = (ImageView) mRootView.findViewById(R.id.iv_select_photo);
        mSelectPhotoBtn.setOnClickListener(this);

        mVoiceCallBtn = (ImageView) mRootView.findViewById(R.id.iv_voice_call);
        // The voice call button starts hidden. showFeatureGatingEntry shows it only when AppConfig
        // reports voice call as enabled.
        mVoiceCallBtn.setVisibility(View.GONE);
        mVoiceCallBtn.setOnClickListener(this);

        WindowUtils.setNavigationBarColor(getActivity(), getActivity().getColor(R.color.white));
        // Attaches the press-to-talk listener to mVoicText, so it has to come after mVoicText is
        // assigned.
        initListener();
        // A tap on the title logo only sends an analytics click with ct "pc_guide_pop_cl". Nothing
        // else happens.
        mRootView.findViewById(R.id.ic_title_logo_cm).setOnClickListener(view -> {
            if (getActivity() != null) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("ct", "pc_guide_pop_cl");
                Analytics.getInstance().sendClickWithParams("initpage", properties);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
       //初始化返回时获取结果的方法
       mToolsCenterLauncher= registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),result -> {
            // 当此Activity返回内容时执行
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                // Only a RESULT_OK reply with a non-empty "select_data" extra reaches the page as
                // changeBotList. A cancel, a missing extra or an empty string sends nothing.
                if((data!=null&&data.hasExtra("select_data"))){
                    String selectData = data.getStringExtra("select_data");
                    Log.d(TAG, "mToolsCenterLauncher: "+data.getStringExtra("select_data"));
                    if(!StringUtils.isEmptyOrNull(selectData)){
                        callJS(CALL_JS_CHANGE_BOT,selectData);
                    }
                }
            }
            }
        );
        mPromptOptHint = mRootView.findViewById(R.id.ll_prompt_opt_hint);
        mPromptOptHint.setVisibility(View.VISIBLE);
        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Records when the fragment was attached.
        mStartTime = System.currentTimeMillis();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the input mode stored in AppConfig, so a mode chosen elsewhere while the
        // fragment was paused shows up here.
        showInputUI(AppConfig.getInstance().getInputMode(getContext()));
        // Paired with the unregister in onPause, because EventBus rejects a second registration of
        // the same subscriber. Registering here also delivers any pending sticky
        // FeatureGatingEvent to onMessageEvent.
        EventBus.getDefault().register(this);
        XLog.d(TAG + " CommunityFragment onResume called.");
        callJS(CALL_JS_VISIBILITY_STATE, "visible");
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards hide and show changes to the analytics auto-tracker. The same applies to the
        // view-created, visible-hint, resume and pause hooks.
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);

    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    /**
     * Only the first onPageFinished of this fragment instance runs the update check and the
     * startup timing. The flag is never set back to true.
     */
    private boolean mFirstWebpage = true;

    private long mStartTime;

    @SuppressLint({"ClickableViewAccessibility", "JavascriptInterface"})
    private void configWebView() {
        long startTime = System.currentTimeMillis();
        // Exposes this fragment's @JavascriptInterface method callNative to page JavaScript. Such
        // calls arrive on the WebView's bridge thread rather than the main thread, which is why
        // callNative posts most of its work to the main looper.
        mAMWebView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
        mAMWebView.setOnWebviewListener(new AMWebview.OnWebviewListener() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mFirstWebpage) {
                    mFirstWebpage = false;
                    // Schedules the update check with a 500 ms delay, and only after the first
                    // page has finished loading.
                    UpdateUtils.checkUpdateDelayed(500);
                    // Setting the process-wide start time to -1 after use means the startup
                    // duration is reported at most once per process, even if the fragment is
                    // recreated. For example, a start of 1000 ms and a finish at 3500 ms send ctnm
                    // "2500".
                    if(MainProcessLauncher.appStartTimeMillis>0){
                        long firstPageTime = System.currentTimeMillis() - MainProcessLauncher.appStartTimeMillis;
                        MainProcessLauncher.appStartTimeMillis = -1;
                        Map<String, String> eventStages = new HashMap<>();
                        eventStages.put("md", "start");
                        eventStages.put("ct", "total_starttime");
                        eventStages.put("ctvl", url);
                        eventStages.put("ctnm", firstPageTime+"");
                        Analytics.getInstance().sendCustomWithParams("pf", eventStages);
                        Log.d(TAG, "communityFragemtn首页打开时间: " + eventStages);
                    }


                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        mVoicText.setOnTouchListener(new VoiceTextTouchListener(this));
    }

    // accessors for the voice touch listener
    public static int getCurrentInputState(CommunityFragment fragment) {
        return fragment.mCurrentInputState;
    }

    public static LinearLayout getInputLayout(CommunityFragment fragment) {
        return fragment.mInputLayout;
    }

    @AfterPermissionGranted(1002)
    public void initVoiceRecord() {
        Analytics.getInstance().sendClick("home", "voice_btn");
        if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.show(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }
        //校验对应权限是否全部授权
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), permissions)) {
            openVoiceInputView();
        } else {
            String[] perms = {Manifest.permission.RECORD_AUDIO};
            // 如果请求之前需要给使用者一点提示，可以先判断一下
            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                // 需要展示申请权限的弹窗
                mPermissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment.showFromFragment(this,
                        "麦克风权限使用说明",
                        "为提供语音提问等信息录入服务", "tag_audio_permission_info");
            }
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1002, perms).setRationale("应用需要录音权限").build());
            Analytics.getInstance().sendPageView("yuyin", "voice_guide");
        }
    }

    /**
     * Vertical thresholds in pixels passed to VoiceGlideHelper.checkGlideAndStop. The value is the
     * current Y minus the press Y, so it is negative when the finger moves up: -200 is used during
     * a move and -50 on release. For example, a press at y 800 and a release at y 700 gives -100.
     */
    public static final int UP_GLIDE_DISTANCE_LIMIT_MOTION_EVENT_UP = -50;
    public static final int UP_GLIDE_DISTANCE_LIMIT_MOTION_EVENT_MOVE = -200;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The description dialog is dismissed before EasyPermissions dispatches the result to
        // onPermissionsGranted, onPermissionsDenied and the @AfterPermissionGranted method.
        dismissCameraPermissionInfoDialog();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 1002) {
            // The settings prompt appears only when the microphone is permanently denied, because
            // then the system dialog can no longer be shown. Its positive button opens
            // BottomSheetMenu.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new CustomAlertDialog(getActivity()).build().reset().setTitle("麦克风权限未开启")
                        .setMessage("开启后可使用语音功能").setNegativeButton("取消", R.color.phone_code_resend, null)
                        .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new BottomSheetMenu(getActivity()).open();
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            }
                        }).show();
            }
        }

    }

    private void openVoiceInputView() {

        // Posts goto_chat_pager with "3", the value used for voice input once the microphone
        // permission is held.
        EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(3)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_history_open_cm) {
            Analytics.getInstance().sendClick("cebianlan", "en_sdbar");
            EventBus.getDefault().post(new ChatEvent("open_history_page"));
            WindowUtils.setStatusBarColor(getActivity(), R.color.white);

        } else if (v.getId() == R.id.ll_backchat_btn) {
            EventBus.getDefault().post(new ChatEvent("back_to_chat_pager"));
            Analytics.getInstance().sendClick("home", "backto_chat");
        } else if (v.getId() == R.id.iv_voice) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(1)));
            Analytics.getInstance().sendClick("home", "voice");
        } else if (v.getId() == R.id.iv_text) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(0)));
            Analytics.getInstance().sendClick("home", "text");
        } else if (v.getId() == R.id.iv_select_photo) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(2)));
            Analytics.getInstance().sendClick("home", "photo");
        } else if (v.getId() == R.id.iv_voice_call) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(4)));
            Analytics.getInstance().sendClick("home", "voice_call_click");
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The night-mode bits are used only for the log line. The title logo is chosen again by
        // setDarkModelTitle, which reads ThemeUtils.
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        XLog.d(TAG + "onConfigurationChanged: " + newConfig.uiMode + ", is dark: "
                + (nightMode == Configuration.UI_MODE_NIGHT_YES));
        ((ImageView) mRootView.findViewById(R.id.iv_title_more)).setImageResource(R.drawable.ic_title_more);
        mInputLayout.setBackgroundResource(R.drawable.btn_content_circle_black);
        mInputLayout.setBackgroundResource(R.drawable.btn_content_circle_white);
        setDarkModelTitle();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Picks the night or day title logo from ThemeUtils. It runs at creation and on every
     * configuration change.
     */
    private void setDarkModelTitle() {
        ImageView ivTitle = mRootView.findViewById(R.id.ic_title_logo_cm);
        if (ThemeUtils.isDarkMode(getContext())) { //深色模式
            ivTitle.setImageResource(R.drawable.ic_title_logo_night);
        } else {
            ivTitle.setImageResource(R.drawable.ic_title_logo);
        }
    }


    @Override
    public void onPause() {
        // Unregisters before super.onPause, so no ChatEvent reaches the fragment while it is
        // paused. The matching register is in onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
        XLog.d(TAG + " CommunityFragment onPause called.");
        callJS(CALL_JS_VISIBILITY_STATE, "hidden");
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ChatEvent event) {
        String moonEventName = event.getTitle();
        if (TextUtils.isEmpty(moonEventName)) {
            return;
        }
        if (moonEventName.equals("show_goto_chat_btn")) {
            // A non-empty message is treated as an image address and loaded circle-cropped into
            // the back-to-chat icon, with the default and failure avatars as placeholder and error
            // images. An empty message shows the built-in icon.
            if (!TextUtils.isEmpty(event.getMessage())) {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.icon_title_avatar_default) // 设置占位图
                        .error(R.drawable.icon_title_avatar_fail_default);
                RequestOptions apply = RequestOptions.circleCropTransform();

                Glide.with(mContext)
                        .asBitmap()
                        .load(event.getMessage())
                        .apply(apply)
                        .apply(options)
                        .into(mIvBackChatButton);
            } else {
                mIvBackChatButton.setImageResource(R.drawable.icon_xiaozhi);
            }
            mllBackChatButton.setVisibility(View.VISIBLE);
            // The button has only just been made visible, so the 300 ms delay lets layout measure
            // it before initBackToChatAnimator reads its width and the icon's width.
            mllBackChatButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initBackToChatAnimator();
                }
            }, 300);

            showInputUI(AppConfig.getInstance().getInputMode(getContext()));
        } else if (moonEventName.equals("hide_goto_chat_btn")) {
            mllBackChatButton.setVisibility(View.GONE);
        }else if (moonEventName.equals("goto_tools_center")) {
            gotoCenterActivity();
        }
    }

    /**
     * Used only as a label in callNative's log lines.
     */
    private final static String CALLNATIVE = "jsCallNative";

    @JavascriptInterface
    public void callNative(String methodName, String param) {
        Log.d("CommunityFragment ", "jsBridgeParma... " + methodName + "..." + param);
        Analytics.getInstance().sendEvent("pf", "jsb", methodName, "homepage");
        XLog.d(TAG + CALLNATIVE + ": " + methodName);
        if (!TextUtils.isEmpty(param)) {
            XLog.d(TAG + CALLNATIVE + " param: " + param);
        }
        if (TextUtils.isEmpty(methodName)) {
            return;

        }
        // These three branches need a non-empty param and forward it unchanged in a ChatEvent,
        // posted to the main looper.
        if (TextUtils.equals(methodName, "home_collection_card_action")) {
            if (TextUtils.isEmpty(param)) {
                XLog.e(TAG + " failed to handle home_collection_card_action, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                EventBus.getDefault().post(new ChatEvent("home_page_collect_tab_entry", param));
            });

        } else if (TextUtils.equals(methodName, "homepage_text_to_text")) {
            if (TextUtils.isEmpty(param)) {
                XLog.e(TAG + " failed to handle homepage_text_to_text, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                EventBus.getDefault().post(new ChatEvent("homepage_to_text_to_text_bot", param));
            });
        } else if (TextUtils.equals(methodName, "homepage_to_detail_bot")) {
            if (TextUtils.isEmpty(param)) {
                XLog.e(TAG + " failed to handle homepage_to_detail_bot, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                EventBus.getDefault().post(new ChatEvent("homepage_to_detail_bot", param));
            });
        } else if (methodName.equals("conversation_copy_to_edit")) {

            // The param must be JSON with a non-empty "text" field. Missing "text" or malformed
            // JSON throws JSONException, which is caught, so nothing is posted. The trailing 1 in
            // edit_community_prompt sets this call apart from prompt_edit, which sends 0.
            if (!TextUtils.isEmpty(param)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(param);
                    String prompt_text = jsonObject.getString("text");

                    if (!TextUtils.isEmpty(prompt_text)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            String viewPromptTxt = StringUtils.encodeSpaces(prompt_text);
                            EventBus.getDefault().post(new ChatEvent("edit_community_prompt", viewPromptTxt, 1));
                        });
                    }

                } catch (JSONException e) {
                }
            }
        } else if (methodName.equals("prompt_text")) {

            // Same parsing as conversation_copy_to_edit, but the space-encoded text is posted as
            // send_community_prompt with no trailing number.
            if (!TextUtils.isEmpty(param)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(param);
                    String prompt_text = jsonObject.getString("text");

                    if (!TextUtils.isEmpty(prompt_text)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            String viewPromptTxt = StringUtils.encodeSpaces(prompt_text);
                            EventBus.getDefault().post(new ChatEvent("send_community_prompt", viewPromptTxt));
                        });
                    }

                } catch (JSONException e) {
                }
            }
        } else if (methodName.equals("prompt_edit")) {

            if (!TextUtils.isEmpty(param)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(param);
                    String prompt_text = jsonObject.getString("text");

                    if (!TextUtils.isEmpty(prompt_text)) {
                        //延迟一些下 先去了聊天界面显示
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String viewPromptTxt = StringUtils.encodeSpaces(prompt_text);
                                EventBus.getDefault().post(new ChatEvent("edit_community_prompt", viewPromptTxt, 0));
                            }
                        }, 300);
                    }

                } catch (JSONException e) {
                }
            }
        } else if (methodName.equals("img_conversation")) {

            // When "share_convo_id" is present and non-empty, the raw param is forwarded as
            // preset_community_prompt. Otherwise "real_prompt" is preferred over "text": for
            // example, {"real_prompt":"","text":"a b"} falls back to "a b". If "text" is missing
            // as well, getString throws and the stack trace is printed.
            if (!TextUtils.isEmpty(param)) {

                try {
                    JSONObject _jsonObject = new JSONObject(param);
                    String share_convo_id = "";
                    if (_jsonObject.has("share_convo_id")) {
                        share_convo_id = _jsonObject.getString("share_convo_id");
                    }
                    if (!TextUtils.isEmpty(share_convo_id)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            EventBus.getDefault().post(new ChatEvent("preset_community_prompt", param));
                        });
                    } else {
                        String viewPromptTxt;
                        String prompt_text = _jsonObject.optString("real_prompt");
                        if (TextUtils.isEmpty(prompt_text)) {
                            prompt_text = _jsonObject.getString("text");
                        }
                        if (!TextUtils.isEmpty(prompt_text)) {
                            viewPromptTxt = StringUtils.encodeSpaces(prompt_text);
                            EventBus.getDefault().post(new ChatEvent("edit_community_prompt", viewPromptTxt, 0));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (methodName.equals("aiu_conversation")) {
            // The JSON is parsed only to check it. A malformed param is caught and dropped, and a
            // valid one is forwarded exactly as received. The news_conversation branch works the
            // same way.
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject _jsonObject = new JSONObject(param);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        EventBus.getDefault().post(new ChatEvent("aiu_community_prompt", param));
                    });
                } catch (JSONException e) {
                }

            }
        } else if (methodName.equals("news_conversation")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject _jsonObject = new JSONObject(param);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        EventBus.getDefault().post(new ChatEvent("news_community_prompt", param));
                    });
                } catch (JSONException e) {
                }

            }
        } else if (methodName.equals("user_not_login")) {
            // Login needs a network connection. NEW_TASK together with CLEAR_TASK starts the login
            // screen in a fresh task and removes the task that currently holds this fragment.
            if (HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {

                Intent loginIntent = new Intent(mRootView.getContext(), LoginActivity.class);
                loginIntent.putExtra("from", methodName);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
            } else {
                ToastUtils.show(AppContext.getInstance().getContext(), "网络异常，请检查网络");
            }
        } else if (methodName.equals("cancelPin")) {
            // The param must be JSON with "log_id". Otherwise the JSONException is rethrown as a
            // RuntimeException. Only the confirm button sends cancelPinConfirm with the id to the
            // page and posts webview_reload. The other button only records analytics.
            try {
                JSONObject _jsonObject = new JSONObject(param);
                String logId = _jsonObject.getString("log_id");


                getActivity().runOnUiThread(() -> {
                    Analytics.getInstance().sendPageView("prompt", "pin_cancel_pop");
                    new CustomAlertDialog(getActivity()).build().reset().setTitle("移除该指令")
                            .setMessage("是否将该指令从我的指令中移除？").setNegativeButton("暂不移除", R.color.gray, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Analytics.getInstance().sendClick("prompt", "pin_cancel_no");
                                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                                }
                            }).setPositiveButton("确定", R.color.phone_code_resend, (view) -> {
                                callJS(CALL_JS_CANCEL_PIN_CONFIRM, logId);
                                Analytics.getInstance().sendClick("prompt", "pin_cancel_yes");
                                EventBus.getDefault().post(new ChatEvent("webview_reload", logId));
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            }).show();
                });


            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        } else if (methodName.equals("conversation_send_sucess")) {
        } else if (methodName.equals("openNewsPagerDetail")) {
            //跳到新闻详情页
            try {
                // "abstract" and "article" are both required and go into the detail activity's
                // "urls" list in that order, abstract first.
                JSONObject _jsonObject = new JSONObject(param);
                ArrayList<String> strings = new ArrayList<>();
                String htmlAbstract = _jsonObject.getString("abstract");
                strings.add(htmlAbstract);
                String htmlArticle = _jsonObject.getString("article");
                strings.add(htmlArticle);
                getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(getActivity(), DataHelperDetailActivity.class);
                    intent.putStringArrayListExtra("urls", strings);
                    startActivity(intent);
                });
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else if (methodName.equals("get_token")) {
            // Sends both stored tokens to the page as a JSON string through setToken.
            // evaluateJavascript logs only the method name for setToken, never the script that
            // carries the tokens.
            JSONObject js = new JSONObject();
            try {
                js.put("chatglm_refresh_token", AppConfig.getInstance().getRefreshToken(getActivity()));
                js.put("chatglm_token", AppConfig.getInstance().getAccessToken(getActivity()));
                getActivity().runOnUiThread(() -> {
                    callJS(CALL_JS_SETTOKEN, js.toString());
                });
            } catch (JSONException e) {
            }
        } else if (methodName.equals("open_new_web")) {
            //打开h5页面
            try {
                // Only "url" is required. "backColor" defaults to "", and "canback" and
                // "isHideBack" default to false. Each value is copied into a final local because
                // the lambda can capture only effectively final variables.
                JSONObject _jsonObject = new JSONObject(param);
                String url = _jsonObject.getString("url");
                String backColor = "";
                if (_jsonObject.has("backColor")) {
                    backColor = _jsonObject.getString("backColor");
                }
                boolean canBack = false;
                if (_jsonObject.has("canback")) {
                    canBack = _jsonObject.getBoolean("canback");
                }
                boolean hideBack = false;
                if (_jsonObject.has("isHideBack")) {
                    hideBack = _jsonObject.getBoolean("isHideBack");
                }
                boolean finalB = canBack;
                final boolean finalHideBack = hideBack;
                String finalBackColor = backColor;
                getActivity().runOnUiThread(() -> {
                    // An empty url, or a tap that ActionThrottle reports as repeated, is dropped
                    // without opening anything.
                    if (StringUtils.isEmptyOrNull(url)) {
                        return;
                    }
                    if (ActionThrottle.isRepeatedTap()) {
                        return;
                    }
                    gotoLandActivity(url, finalBackColor, finalB, finalHideBack);
                });

            } catch (JSONException e) {

            }
        } else if (methodName.equals("openWebviewWithTitle")) {
            try {
                // Both "url" and "title" are required. The web activity gets "isdelback" as the
                // inverse of "canback", so a page that allows going back gets false.
                JSONObject _jsonObject = new JSONObject(param);
                String url = _jsonObject.getString("url");
                String title = _jsonObject.getString("title");
                boolean canBack = false;
                if(_jsonObject.has("canback")){
                    canBack =  _jsonObject.getBoolean("canback");
                }
                boolean finalB = canBack;
                getActivity().runOnUiThread(() -> {
                    if(StringUtils.isEmptyOrNull(url)){
                        return;
                    }
                    if(ActionThrottle.isRepeatedTap()){
                        return;
                    }
                    Intent intent = new Intent(getActivity(), CWebviewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", title);
                    intent.putExtra("isdelback", !finalB);
                    getActivity().startActivity(intent);
                });
            } catch (JSONException e) {
            }
        }else if(methodName.equals("homepage_to_bot_settings_center")){
            // Posted to the main looper because callNative runs on the bridge thread and
            // gotoCenterActivity launches an activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                gotoCenterActivity();
            });
        }
    }


    /**
     * The result comes back through the mToolsCenterLauncher callback set up in onCreateView,
     * which sends any selected data to the page.
     */
    public void gotoCenterActivity(){
        Intent intent = new Intent(getActivity(), ToolsCenterActivity.class);
        mToolsCenterLauncher.launch(intent);
    }

    private void gotoLandActivity(String url, String backColor, boolean canback, boolean isHideBack) {
        // A non-empty invite code is added as a "code" query parameter after any parameters
        // already there. For example, a url whose query is a=1 becomes a=1&code=<invite code>.
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {//合作方code 透传
            Uri webUrl = Uri.parse(url);
            Uri.Builder _builder = webUrl.buildUpon();
            _builder.appendQueryParameter("code", AppConfig.inviteCode);
            url = _builder.build().toString();
        }
        Intent intent = new Intent(getActivity(), LandingPageActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("backColor", backColor);
        intent.putExtra("canBack", canback);
        intent.putExtra("hideBack", isHideBack);
        getActivity().startActivity(intent);
    }

    private final static String CALLJS = "callJs";

    /**
     * Safe to call from any thread, including the JavaScript bridge thread, because
     * MainThreadRunner moves the work onto the main thread before the WebView is touched.
     */
    public void callJS(String method, String para) {
        new MainThreadRunner(() -> {
            evaluateJavascript(method, para);
        }).runOnMainThread();
    }

    private void evaluateJavascript(String method, String para) {
        if (TextUtils.isEmpty(method)) {
            return;
        }
        Analytics.getInstance().sendEvent("pf", "jsb", method, "");
        try {
            // URLEncoder uses form encoding, which turns spaces into '+'. Replacing every '+'
            // afterwards makes spaces %20, so "a b" becomes "a%20b". Encoding also turns quotes
            // into escapes, so a ' in the value cannot end the single-quoted string in the script.
            // If encoding fails, for example on a null para, the raw value is used.
            para = URLEncoder.encode(para, "UTF-8");
            para = para.replaceAll("\\+", "%20");
        } catch (Exception e) {
            XLog.e(TAG + " failed to evaluateJavascript, because occur e:" + e);
        }
        String script = "javascript:ChatglmOpenNativeBridge.calljs('" + method + "', '" + para + "')";
        // the token payload is not written to the log
        XLog.d(TAG + method + CALLJS + ": " + (CALL_JS_SETTOKEN.equals(method) ? method : script));
        // The script's return value is not needed, so the callback ignores it.
        mAMWebView.getWebView().evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    private void initBackToChatAnimator() {
        // The guide animation runs at most once per install, because the flag is stored in
        // AppConfig right after the animation starts. Later calls only leave the button visible.
        if (!AppConfig.getInstance().isBackToChatGuideShown(AppContext.getInstance().getContext())) {
            mTvBackChat.setVisibility(View.VISIBLE);
            // 创建动画
            int leftMargin0 = mllBackChatButton.getWidth();

            int leftMargin1 = mIvBackChatButton.getWidth();

            int rightMargin = ScreenUtils.dp2px(AppContext.getInstance().getContext(), 12.0F);


            // This is the distance needed to slide the label out of view. For example, a 300 px
            // button, a 96 px icon and 12 dp at 3x density (36 px) give 300 - 96 - 36 = 168 px.
            int diffInt = leftMargin0 - leftMargin1 - rightMargin;

            //做下偏移量

            // 设置动画持续时间

            ObjectAnimator animationXLeft = ObjectAnimator.ofFloat(mllBackChatButton, "translationX", diffInt, 0);
            // The button slides from the offset to 0 to reveal the label and later back to the
            // offset. When the slide back ends, the label is set to GONE and only the icon
            // remains.
            animationXLeft.setDuration(300);

            ObjectAnimator animationXRigth = ObjectAnimator.ofFloat(mllBackChatButton, "translationX", 0, diffInt);
            animationXRigth.setDuration(300);


            // 设置动画延迟时间
            // 创建一个延迟时间的无效动画，这里只是为了使得下一个动画在指定的延迟后执行
            ValueAnimator delayAnimator = ValueAnimator.ofInt(0);
            delayAnimator.setDuration(3000); // 设置延迟时间

            // 创建一个AnimatorSet并添加动画
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(animationXLeft).before(delayAnimator).before(animationXRigth);

                   // 添加动画监听器以处理View的显示/隐藏逻辑
            animationXLeft.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mllBackChatButton.setVisibility(View.VISIBLE);
                    mIvBackChatButton.setVisibility(View.VISIBLE);
                    mTvBackChat.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mllBackChatButton.setVisibility(View.VISIBLE);
                    mIvBackChatButton.setVisibility(View.VISIBLE);
                    mTvBackChat.setVisibility(View.VISIBLE);
                }
            });
            animationXRigth.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mllBackChatButton.setVisibility(View.VISIBLE);
                    mIvBackChatButton.setVisibility(View.VISIBLE);
                    mTvBackChat.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mllBackChatButton.setVisibility(View.VISIBLE);
                    mIvBackChatButton.setVisibility(View.VISIBLE);
                    mTvBackChat.setVisibility(View.GONE);
                }
            });

            // 启动动画
            animatorSet.start();
            AppConfig.getInstance().setBackToChatGuideShown(AppContext.getInstance().getContext(), true);
        }
    }

    /**
     * Setting the field to null after dismissing makes a second call do nothing, for example when
     * another permission result arrives.
     */
    private void dismissCameraPermissionInfoDialog() {

        if (mPermissionsDescriptionDialogFragment != null) {
            mPermissionsDescriptionDialogFragment.dismiss();
            mPermissionsDescriptionDialogFragment = null;
        }

    }

    /**
     * Stores the mode in AppConfig so that onResume and other screens read the same value. Only 1
     * (voice) and 0 (text) change which views are visible. Any other value only updates the stored
     * mode, the focus flags and the status bar.
     */
    private void showInputUI(int type) {
        mCurrentInputState = type;
        //更新全局状态
        AppConfig.getInstance().setInputMode(getContext(), mCurrentInputState);
        //点完之后
        mInputEdit.setFocusable(false);
        mInputEdit.setFocusableInTouchMode(false);
        WindowUtils.setStatusBarColor(getActivity(), R.color.background);
        //type 1语音 0文本
        if (type == 1) {
            //更新成语音模式
            mLayoutLeftContainer.setVisibility(View.GONE);
            mInputEdit.setVisibility(View.GONE);
            mVoicText.setVisibility(View.VISIBLE);
            mText.setVisibility(View.VISIBLE);
        } else if (type == 0) {//文本模式
            mLayoutLeftContainer.setVisibility(View.VISIBLE);
            mText.setVisibility(View.GONE);
            mInputEdit.setVisibility(View.VISIBLE);
            mVoicText.setVisibility(View.GONE);
        }
    }

    /**
     * The photo button is always shown here. The voice call button depends on the AppConfig flag.
     * The null checks cover an event that arrives before onCreateView has set the buttons.
     */
    private void showFeatureGatingEntry() {
        if (mSelectPhotoBtn != null) {
            mSelectPhotoBtn.setImageResource(R.drawable.ic_show_photo_select);
            mSelectPhotoBtn.setVisibility(View.VISIBLE);
        }
        if (mVoiceCallBtn != null) {
            if (AppConfig.getInstance().isVoiceCallEnabled(getActivity())) {
                mVoiceCallBtn.setVisibility(View.VISIBLE);

            } else {
                // 隐藏
                mVoiceCallBtn.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sticky, so an event posted before registration is delivered once onResume registers. It is
     * then removed so the next registration does not deliver it again. The default thread mode
     * delivers it on the posting thread, hence the hop to the UI thread.
     */
    @Subscribe(sticky = true)
    public void onMessageEvent(FeatureGatingEvent event) {
        String moonEventName = event.eventName;
        if (TextUtils.isEmpty(moonEventName)) {
            return;
        }

        switch (moonEventName) {
            case "show_feature_gating_entry": {
                Log.d(TAG, "onMoonEvent: 收到云控消息:" + moonEventName);
                EventBus.getDefault().removeStickyEvent(FeatureGatingEvent.class);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       showFeatureGatingEntry();
                    }
                });
                break;
            }
            default: {
                break;
            }

        }

    }

    /**
     * Press-to-talk state machine for voice mode. A press records the Y position, arms a 400 ms
     * long-press runnable and darkens the input layout. A release before the runnable fires shows
     * the "too short" toast. After a long press, stop_voice_listen is posted 300 ms later unless
     * checkGlideAndStop returns true for the upward distance. Returning false leaves the touch
     * unconsumed.
     */
    static class VoiceTextTouchListener implements View.OnTouchListener {
        float mStartY;

        final CommunityFragment fragment;
        /**
         * Bound to the thread that creates the listener. That is the main thread here, because
         * initListener runs from onCreateView.
         */
        private Handler longClickHandler = new Handler();
        private boolean isLongClick = false;
        private Runnable longClickRunnable = new LongClickRunnable(this);

        public VoiceTextTouchListener(CommunityFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (CommunityFragment.getCurrentInputState(this.fragment) == 1) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.isLongClick = false;
                    this.mStartY = event.getY();
                    this.longClickHandler.postDelayed(this.longClickRunnable, 400L);
                    CommunityFragment.getInputLayout(this.fragment).setBackgroundResource(R.drawable.btn_content_circle_black);
                } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        XLog.d("CommunityFragment 移动" + event.getAction());
                        VoiceGlideHelper.checkGlideAndStop(event.getY() - this.mStartY, UP_GLIDE_DISTANCE_LIMIT_MOTION_EVENT_MOVE);
                    }
                } else {
                    XLog.d("CommunityFragment 取消" + event.getAction());
                    CommunityFragment.getInputLayout(this.fragment).setBackgroundResource(R.drawable.btn_content_circle_white);
                    // Removing the runnable on release or cancel stops a short tap from starting
                    // voice recording after the finger is already up.
                    this.longClickHandler.removeCallbacks(this.longClickRunnable);
                    if (!this.isLongClick) {
                        ToastUtils.show(this.fragment.getActivity(), "长按时间太短");
                    } else if (!VoiceGlideHelper.checkGlideAndStop(event.getY() - this.mStartY, UP_GLIDE_DISTANCE_LIMIT_MOTION_EVENT_UP)) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            EventBus.getDefault().post(new VoiceEvent("stop_voice_listen"));
                        }, 300);
                    }
                }
            }
            return false;
        }

        /**
         * Static accessors that let LongClickRunnable read and set the long-press flag without
         * touching the field directly.
         */
        public static boolean isLongClick(VoiceTextTouchListener listener) {
            return listener.isLongClick;
        }

        public static void setLongClick(VoiceTextTouchListener listener, boolean isLongClick) {
            listener.isLongClick = isLongClick;
        }
    }

    /**
     * Fires 400 ms after a press in voice mode. It marks the press as long, then calls
     * initVoiceRecord, which checks the network and the microphone permission before voice input
     * opens.
     */
    static class LongClickRunnable implements Runnable {
        final VoiceTextTouchListener touchListener;

        public LongClickRunnable(VoiceTextTouchListener touchListener) {
            this.touchListener = touchListener;
        }

        @Override
        public void run() {
            VoiceTextTouchListener.setLongClick(this.touchListener, true);
            // This check always passes because the flag was set on the line above.
            if (VoiceTextTouchListener.isLongClick(this.touchListener)) {
                this.touchListener.fragment.initVoiceRecord();
            }
        }
    }
}
