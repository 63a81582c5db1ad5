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
import com.torrator.qingyan.data.e_2;
import com.torrator.qingyan.home.DataHelperDetailActivity;
import com.torrator.qingyan.homepager.ToolsCenterActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.setting.AMWebview;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.update.UpdateUtils;

import d7.a0_2;
import d7.b0_2;
import d7.c0_2;
import d7.e0_2;
import d7.n_2;
import d7.p2_2;
import d7.q1_2;
import d7.q_2;
import d7.s1_2;
import d7.t1_2;
import d7.w0_2;

import h7.a_2;

import h8.d_2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n8.i_2;
import n8.j_2;

import o8.g_2;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import x6.g0_2;
import androidx.activity.result.ActivityResultLauncher;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import pub.devrel.easypermissions.AfterPermissionGranted;

public class CommunityFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "CommunityFragment ";

    private final String CALL_JS_CANCEINONFIRM = "cancelPinConfirm";
    private final String CALL_JS_SETTOKEN = "setToken";
    private final String CALL_JS_CHANGE_BOT = "changeBotList";

    private static final String CALL_JS_VISIBILITY_STATE = "visibilityState";

    private View mRootView;

    private ImageView mText;

    private ImageView mVoice;
    private PromptSlotEditText mInputEdit;
    private LinearLayout mInputLayout;
    private RelativeLayout mLayoutLeftContainer;
    private LinearLayout mVoicText;
    private ImageView mGuideGif;
    private int mCurrentInputState = 0;
    private ImageView mSelectPhotoBtn;
    private ImageView mVoiceCallBtn;
    private LinearLayout mInputBarLayout;

    public LinearLayout mllHistoryButton;
    public LinearLayout mllBackChatButton;
    public ImageView mIvBackChatButton;
    private TextView mTvBackChat;
    private a_2 mPermissionsDescriptionDialogFragment;

    private AMWebview mAMWebView;

    private LinearLayout mPromptOptHint;

    public Context mContext;

    private ActivityResultLauncher mToolsCenterLauncher;


    public CommunityFragment() {

    }

    public static CommunityFragment newInstance() {
        CommunityFragment fragment = new CommunityFragment();
        return fragment;
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_community, container, false);
        p2_2.d(getActivity(), R.color.background);
        mAMWebView = mRootView.findViewById(R.id.wv_main_amwebview_cm);
        mAMWebView.setFragmenManager(getParentFragmentManager());
        mAMWebView.setWebTypeName("homepage");
        configWebView();
        setDarkModelTitle();

        String url = n_2.a();
        mAMWebView.L(url);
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
        mllBackChatButton.setVisibility(View.GONE);
        mTvBackChat.setVisibility(View.GONE);

        if (i_2.e(getActivity())) {
            LinearLayout mLayoutGuide = mRootView.findViewById(R.id.ll_inputbat_sublayout);
            i_2.f(getActivity(),mLayoutGuide, i_2.a(mRootView.getContext(), i_2.a), true);
            XLog.d(TAG + "Landscape input width: " + mLayoutGuide.getWidth());

        }
        mGuideGif = (ImageView) mRootView.findViewById(R.id.input_guide);
        mInputEdit = mRootView.findViewById(R.id.et_search);
        mInputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new g0_2("goto_chat_pager", String.valueOf(0)));
                t1_2.n().e("home", "text_focus");
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // 使用cursorDrawable属性修改光标,适用于API 29及以上的版本
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mInputEdit.setTextCursorDrawable(R.drawable.shape_transparent_cursor);
        }
        mVoicText = (LinearLayout) mRootView.findViewById(R.id.layout_voice_text);
        showInputUI(b0_2.q().b(getContext()));
        mSelectPhotoBtn = (ImageView) mRootView.findViewById(R.id.iv_select_photo);
        mSelectPhotoBtn.setOnClickListener(this);

        mVoiceCallBtn = (ImageView) mRootView.findViewById(R.id.iv_voice_call);
        mVoiceCallBtn.setVisibility(View.GONE);
        mVoiceCallBtn.setOnClickListener(this);

        p2_2.c(getActivity(), getActivity().getColor(R.color.white));
        initListener();
        mRootView.findViewById(R.id.ic_title_logo_cm).setOnClickListener(view -> {
            if (getActivity() != null) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("ct", "pc_guide_pop_cl");
                t1_2.n().g("initpage", properties);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
       //初始化返回时获取结果的方法
       mToolsCenterLauncher= registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),result -> {
            // 当此Activity返回内容时执行
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if((data!=null&&data.hasExtra("select_data"))){
                    String selectData = data.getStringExtra("select_data");
                    Log.d(TAG, "mToolsCenterLauncher: "+data.getStringExtra("select_data"));
                    if(!j_2.a(selectData)){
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
        mStartTime = System.currentTimeMillis();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        showInputUI(b0_2.q().b(getContext()));
        EventBus.getDefault().register(this);
        XLog.d(TAG + " CommunityFragment onResume called.");
        callJS(CALL_JS_VISIBILITY_STATE, "visible");
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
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

    private boolean mFirstWebpage = true;

    private long mStartTime;

    @SuppressLint({"ClickableViewAccessibility", "JavascriptInterface"})
    private void configWebView() {
        long startTime = System.currentTimeMillis();
        mAMWebView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
        mAMWebView.setOnWebviewListener(new AMWebview.c_2() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mFirstWebpage) {
                    mFirstWebpage = false;
                    UpdateUtils.checkUpdateDelayed(500);
                    if(d_2.g>0){
                        long firstPageTime = System.currentTimeMillis() - d_2.g;
                        d_2.g = -1;
                        Map<String, String> eventStages = new HashMap<>();
                        eventStages.put("md", "start");
                        eventStages.put("ct", "total_starttime");
                        eventStages.put("ctvl", url);
                        eventStages.put("ctnm", firstPageTime+"");
                        t1_2.n().b("pf", eventStages);
                        Log.d(TAG, "communityFragemtn首页打开时间: " + eventStages);
                    }


                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        mVoicText.setOnTouchListener(new CommunityFragment$8(this));
    }

    // accessors for the voice touch listener
    public static int getCurrentInputState(CommunityFragment fragment) {
        return fragment.mCurrentInputState;
    }

    public static LinearLayout getInputLayout(CommunityFragment fragment) {
        return fragment.mInputLayout;
    }

    @AfterPermissionGranted(100)
    public void initVoiceRecord() {
        t1_2.n().e("home", "voice_btn");
        if (!e0_2.m(c0_2.c().b())) {
            q1_2.c(c0_2.c().b(), "网络不给力，请稍后重试");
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
                mPermissionsDescriptionDialogFragment = a_2.u(this,
                        "麦克风权限使用说明",
                        "为提供语音提问等信息录入服务", "tag_audio_permission_info");
            }
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1002, perms).setRationale("应用需要录音权限").build());
            t1_2.n().v("yuyin", "voice_guide");
        }
    }

    public static final int UP_GLIDE_DISTANCE_LIMIT_MOTION_EVENT_UP = -50;
    public static final int UP_GLIDE_DISTANCE_LIMIT_MOTION_EVENT_MOVE = -200;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dismissCameraPermissionInfoDialog();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 1002) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new g_2(getActivity()).b().h().s("麦克风权限未开启")
                        .l("开启后可使用语音功能").n("取消", R.color.phone_code_resend, null)
                        .q("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new w0_2(getActivity()).o();
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            }
                        }).t();
            }
        }

    }

    private void openVoiceInputView() {

        EventBus.getDefault().post(new g0_2("goto_chat_pager", String.valueOf(3)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_history_open_cm) {
            t1_2.n().e("cebianlan", "en_sdbar");
            EventBus.getDefault().post(new g0_2("open_history_page"));
            p2_2.d(getActivity(), R.color.white);

        } else if (v.getId() == R.id.ll_backchat_btn) {
            EventBus.getDefault().post(new g0_2("back_to_chat_pager"));
            t1_2.n().e("home", "backto_chat");
        } else if (v.getId() == R.id.iv_voice) {
            EventBus.getDefault().post(new g0_2("goto_chat_pager", String.valueOf(1)));
            t1_2.n().e("home", "voice");
        } else if (v.getId() == R.id.iv_text) {
            EventBus.getDefault().post(new g0_2("goto_chat_pager", String.valueOf(0)));
            t1_2.n().e("home", "text");
        } else if (v.getId() == R.id.iv_select_photo) {
            EventBus.getDefault().post(new g0_2("goto_chat_pager", String.valueOf(2)));
            t1_2.n().e("home", "photo");
        } else if (v.getId() == R.id.iv_voice_call) {
            EventBus.getDefault().post(new g0_2("goto_chat_pager", String.valueOf(4)));
            t1_2.n().e("home", "voice_call_click");
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        XLog.d(TAG + "onConfigurationChanged: " + newConfig.uiMode + ", is dark: "
                + (nightMode == Configuration.UI_MODE_NIGHT_YES));
        ((ImageView) mRootView.findViewById(R.id.iv_title_more)).setImageResource(R.drawable.ic_title_more);
        mInputLayout.setBackgroundResource(R.drawable.btn_content_circle_black);
        mInputLayout.setBackgroundResource(R.drawable.btn_content_circle_white);
        setDarkModelTitle();
        super.onConfigurationChanged(newConfig);
    }

    private void setDarkModelTitle() {
        ImageView ivTitle = mRootView.findViewById(R.id.ic_title_logo_cm);
        if (q_2.f(getContext())) { //深色模式
            ivTitle.setImageResource(R.drawable.ic_title_logo_night);
        } else {
            ivTitle.setImageResource(R.drawable.ic_title_logo);
        }
    }


    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
        XLog.d(TAG + " CommunityFragment onPause called.");
        callJS(CALL_JS_VISIBILITY_STATE, "hidden");
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(g0_2 event) {
        String moonEventName = event.d();
        if (TextUtils.isEmpty(moonEventName)) {
            return;
        }
        if (moonEventName.equals("show_goto_chat_btn")) {
            if (!TextUtils.isEmpty(event.b())) {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.icon_title_avatar_default) // 设置占位图
                        .error(R.drawable.icon_title_avatar_fail_default);
                RequestOptions apply = RequestOptions.circleCropTransform();

                Glide.with(mContext)
                        .asBitmap()
                        .load(event.b())
                        .apply(apply)
                        .into(mIvBackChatButton);
            } else {
                mIvBackChatButton.setImageResource(R.drawable.icon_xiaozhi);
            }
            mllBackChatButton.setVisibility(View.VISIBLE);
            mllBackChatButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initBackToChatAnimator();
                }
            }, 300);

            showInputUI(b0_2.q().b(getContext()));
        } else if (moonEventName.equals("hide_goto_chat_btn")) {
            mllBackChatButton.setVisibility(View.GONE);
        }else if (moonEventName.equals("goto_tools_center")) {
            gotoCenterActivity();
        }
    }

    private final static String CALLNATIVE = "jsCallNative";

    @JavascriptInterface
    public void callNative(String methodName, String param) {
        Log.d("CommunityFragment ", "jsBridgeParma... " + methodName + "..." + param);
        t1_2.n().a("pf", "jsb", methodName, "homepage");
        XLog.d(TAG + CALLNATIVE + ": " + methodName);
        if (!TextUtils.isEmpty(param)) {
            XLog.d(TAG + CALLNATIVE + " param: " + param);
        }
        if (TextUtils.isEmpty(methodName)) {
            return;

        }
        if (TextUtils.equals(methodName, "home_collection_card_action")) {
            if (TextUtils.isEmpty(param)) {
                XLog.e(TAG + " failed to handle home_collection_card_action, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                EventBus.getDefault().post(new g0_2("home_page_collect_tab_entry", param));
            });

        } else if (TextUtils.equals(methodName, "homepage_text_to_text")) {
            if (TextUtils.isEmpty(param)) {
                XLog.e(TAG + " failed to handle homepage_text_to_text, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                EventBus.getDefault().post(new g0_2("homepage_to_text_to_text_bot", param));
            });
        } else if (TextUtils.equals(methodName, "homepage_to_detail_bot")) {
            if (TextUtils.isEmpty(param)) {
                XLog.e(TAG + " failed to handle homepage_to_detail_bot, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                EventBus.getDefault().post(new g0_2("homepage_to_detail_bot", param));
            });
        } else if (methodName.equals("conversation_copy_to_edit")) {

            if (!TextUtils.isEmpty(param)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(param);
                    String prompt_text = jsonObject.getString("text");

                    if (!TextUtils.isEmpty(prompt_text)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            String viewPromptTxt = j_2.d(prompt_text);
                            EventBus.getDefault().post(new g0_2("edit_community_prompt", viewPromptTxt, 1));
                        });
                    }

                } catch (JSONException e) {
                }
            }
        } else if (methodName.equals("prompt_text")) {

            if (!TextUtils.isEmpty(param)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(param);
                    String prompt_text = jsonObject.getString("text");

                    if (!TextUtils.isEmpty(prompt_text)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            String viewPromptTxt = j_2.d(prompt_text);
                            EventBus.getDefault().post(new g0_2("send_community_prompt", viewPromptTxt));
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
                                String viewPromptTxt = j_2.d(prompt_text);
                                EventBus.getDefault().post(new g0_2("edit_community_prompt", viewPromptTxt, 0));
                            }
                        }, 300);
                    }

                } catch (JSONException e) {
                }
            }
        } else if (methodName.equals("img_conversation")) {

            if (!TextUtils.isEmpty(param)) {

                try {
                    JSONObject _jsonObject = new JSONObject(param);
                    String share_convo_id = "";
                    if (_jsonObject.has("share_convo_id")) {
                        share_convo_id = _jsonObject.getString("share_convo_id");
                    }
                    if (!TextUtils.isEmpty(share_convo_id)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            EventBus.getDefault().post(new g0_2("preset_community_prompt", param));
                        });
                    } else {
                        String viewPromptTxt;
                        String prompt_text = _jsonObject.getString("real_prompt");
                        if (TextUtils.isEmpty(prompt_text)) {
                            prompt_text = _jsonObject.getString("text");
                        }
                        if (!TextUtils.isEmpty(prompt_text)) {
                            viewPromptTxt = j_2.d(prompt_text);
                            EventBus.getDefault().post(new g0_2("edit_community_prompt", viewPromptTxt, 0));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (methodName.equals("aiu_conversation")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject _jsonObject = new JSONObject(param);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        EventBus.getDefault().post(new g0_2("aiu_community_prompt", param));
                    });
                } catch (JSONException e) {
                }

            }
        } else if (methodName.equals("news_conversation")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject _jsonObject = new JSONObject(param);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        EventBus.getDefault().post(new g0_2("news_community_prompt", param));
                    });
                } catch (JSONException e) {
                }

            }
        } else if (methodName.equals("user_not_login")) {
            if (e0_2.m(c0_2.c().b())) {

                Intent loginIntent = new Intent(mRootView.getContext(), LoginActivity.class);
                loginIntent.putExtra("from", methodName);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
            } else {
                q1_2.c(c0_2.c().b(), "网络异常，请检查网络");
            }
        } else if (methodName.equals("cancelPin")) {
            try {
                JSONObject _jsonObject = new JSONObject(param);
                String logId = _jsonObject.getString("log_id");


                getActivity().runOnUiThread(() -> {
                    t1_2.n().v("prompt", "pin_cancel_pop");
                    new g_2(getActivity()).b().h().s("移除该指令")
                            .l("是否将该指令从我的指令中移除？").n("暂不移除", R.color.gray, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    t1_2.n().e("prompt", "pin_cancel_no");
                                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                                }
                            }).q("确定", R.color.phone_code_resend, (view) -> {
                                callJS(CALL_JS_CANCEINONFIRM, logId);
                                t1_2.n().e("prompt", "pin_cancel_yes");
                                EventBus.getDefault().post(new g0_2("webview_reload", logId));
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            }).t();
                });


            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        } else if (methodName.equals("conversation_send_sucess")) {
        } else if (methodName.equals("openNewsPagerDetail")) {
            //跳到新闻详情页
            try {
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
            JSONObject js = new JSONObject();
            try {
                js.put("chatglm_refresh_token", b0_2.q().w(getActivity()));
                js.put("chatglm_token", b0_2.q().c(getActivity()));
                getActivity().runOnUiThread(() -> {
                    callJS(CALL_JS_SETTOKEN, js.toString());
                });
            } catch (JSONException e) {
            }
        } else if (methodName.equals("open_new_web")) {
            //打开h5页面
            try {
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
                boolean finalHideBack1 = finalHideBack;
                String finalBackColor = backColor;
                getActivity().runOnUiThread(() -> {
                    if (j_2.a(url)) {
                        return;
                    }
                    if (a0_2.a()) {
                        return;
                    }
                    gotoLandActivity(url, finalBackColor, finalB, finalHideBack1);
                });

            } catch (JSONException e) {

            }
        } else if (methodName.equals("openWebviewWithTitle")) {
            try {
                JSONObject _jsonObject = new JSONObject(param);
                String url = _jsonObject.getString("url");
                String title = _jsonObject.getString("title");
                boolean canBack = false;
                if(_jsonObject.has("canback")){
                    canBack =  _jsonObject.getBoolean("canback");
                }
                boolean finalB = canBack;
                getActivity().runOnUiThread(() -> {
                    if(j_2.a(url)){
                        return;
                    }
                    if(a0_2.a()){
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
            new Handler(Looper.getMainLooper()).post(() -> {
                gotoCenterActivity();
            });
        }
    }


    public void gotoCenterActivity(){
        Intent intent = new Intent(getActivity(), ToolsCenterActivity.class);
        mToolsCenterLauncher.launch(intent);
    }

    private void gotoLandActivity(String url, String backColor, boolean canback, boolean isHideBack) {
        if (!TextUtils.isEmpty(b0_2.j0)) {//合作方code 透传
            Uri webUrl = Uri.parse(url);
            Uri.Builder _builder = webUrl.buildUpon();
            _builder.appendQueryParameter("code", b0_2.j0);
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

    public void callJS(String method, String para) {
        new s1_2(() -> {
            evaluateJavascript(method, para);
        }).b();
    }

    private void evaluateJavascript(String method, String para) {
        if (TextUtils.isEmpty(method)) {
            return;
        }
        t1_2.n().a("pf", "jsb", method, "");
        try {
            para = URLEncoder.encode(para, "UTF-8");
            para = para.replaceAll("\\+", "%20");
        } catch (Exception e) {
            XLog.e(TAG + " failed to evaluateJavascript, because occur e:" + e);
        }
        String script = "javascript:ChatglmOpenNativeBridge.calljs('" + method + "', '" + para + "')";
        // the token payload is not written to the log
        XLog.d(TAG + method + CALLJS + ": " + (CALL_JS_SETTOKEN.equals(method) ? method : script));
        mAMWebView.getWebView().evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    private void initBackToChatAnimator() {
        if (!b0_2.q().W(c0_2.c().b())) {
            mTvBackChat.setVisibility(View.VISIBLE);
            // 创建动画
            int leftMargin0 = mllBackChatButton.getWidth();

            int leftMargin1 = mIvBackChatButton.getWidth();

            int rightMargin = n8.i_2.a(c0_2.c().b(), 12.0F);


            int diffInt = leftMargin0 - leftMargin1 - rightMargin;

            //做下偏移量

            // 设置动画持续时间

            ObjectAnimator animationXLeft = ObjectAnimator.ofFloat(mllBackChatButton, "translationX", diffInt, 0);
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
            b0_2.q().L0(c0_2.c().b(), true);
        }
    }

    private void dismissCameraPermissionInfoDialog() {

        if (mPermissionsDescriptionDialogFragment != null) {
            mPermissionsDescriptionDialogFragment.d();
            mPermissionsDescriptionDialogFragment = null;
        }

    }

    private void showInputUI(int type) {
        mCurrentInputState = type;
        //更新全局状态
        b0_2.q().k0(getContext(), mCurrentInputState);
        //点完之后
        mInputEdit.setFocusable(false);
        mInputEdit.setFocusableInTouchMode(false);
        p2_2.d(getActivity(), R.color.background);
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

    private void showFeatureGatingEntry() {
        if (mSelectPhotoBtn != null) {
            mSelectPhotoBtn.setImageResource(R.drawable.ic_show_photo_select);
            mSelectPhotoBtn.setVisibility(View.VISIBLE);
        }
        if (mVoiceCallBtn != null) {
            if (b0_2.q().X(getActivity())) {
                mVoiceCallBtn.setVisibility(View.VISIBLE);

            } else {
                // 隐藏
                mVoiceCallBtn.setVisibility(View.GONE);
            }
        }

    }

    @Subscribe(sticky = true)
    public void onMessageEvent(e_2 event) {
        String moonEventName = event.a();
        if (TextUtils.isEmpty(moonEventName)) {
            return;
        }

        switch (moonEventName) {
            case "show_feature_gating_entry": {
                Log.d(TAG, "onMoonEvent: 收到云控消息:" + moonEventName);
                EventBus.getDefault().removeStickyEvent(e_2.class);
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

}
