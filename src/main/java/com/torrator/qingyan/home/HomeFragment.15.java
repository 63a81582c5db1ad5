package com.torrator.qingyan.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import app.adapter.FileHelper;
import app.agent.periodictask.EditPeriodicTaskDialog;
import app.attachment.AttachmentManager;
import app.home.HomeController;
import app.dialog.LoadingDialogManager;
import app.logging.Logger;
import app.preview.PreviewActionListener;
import app.util.ChatNavigator;
import app.util.FileTypeUtils;
import app.util.NetworkUtils;
import app.util.StringUtils;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;
import app.util3.MainThreadRunner;
import app.util3.ShareUtil;
import app.util3.ToastUtils;
import app.util3.WindowUtils;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.aiimage.AIEditActivity;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.bean.FilePreviewData;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.bean.PromptOptResponseData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.agent.AgentSubScribeItem;
import com.torrator.qingyan.bean.agent.AgentTaskConfig;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.share.AssistantShareData;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.history.HistoryDialogFragment;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.AMServerKt;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.pay.ActivateMemberActivity;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

public abstract class HomeFragment extends BaseHomeFragment {

    public SearchImg.Agent searchAgent;
    public FileHelper chatAdapter;
    public String chatMode;
    public String sessionTag;
    public QuadeRio currentAgent;
    public boolean hasSentRequest;
    public TextView remainTokenText;
    public TextView locationHint;
    public ImageView chatModelTagIcon;
    public View chatModeSelectLayout;
    public String inputText;
    public List itemList;
    /** 照片预览器 */
    public ImagePreviewBuilder photoPreview;
    public AMWebview webView;
    public VisibilityListener visibilityListener;
    public PromptSlotEditText inputEditText;
    public ActivityResultLauncher cameraLauncher;
    public PromptSlotEditText secondaryInputEditText;
    public RelativeLayout rootLayout;
    public ActivityResultLauncher cameraLauncher2;
    public boolean isEmptyState;
    public AttachmentManager attachmentManager;
    public View rootView;
    public Uri pendingImageUri2;
    public RecyclerView messageRecyclerView;
    public LinearLayout agentContainer;
    public String referenceKey;
    public String currentUrl;
    public String eduSource;
    public View agentDisabledView;
    public ImageView bigPhotoView;
    public TextView titleText;
    /** 提示词优化数据 */
    public PromptOptResponseData promptOptData;
    public ActivityResultLauncher albumLauncher;
    public ActivityResultLauncher fileLauncher;
    public TTSData ttsData;
    public ActivityResultLauncher loginLauncher;
    public boolean isTtsEnabled;
    public String eduQuestionId;
    /** 照片请求 Fragment */
    public PhotoRequestFragment photoRequestFragment;
    public HomeController homeController;
    public String eduConversationId;
    public ActivityResultLauncher payLauncher;
    public Runnable busyToastRunnable;
    public final int statusBarHeight;
    public final int navigationBarHeight;
    public String currentSessionId;
    public int inputMode;
    public String currentPage;
    public boolean inputEmpty;
    public String agentName;
    public float bottomAlpha;
    public boolean isDragging;
    public String aiSpecialEffectJson;
    public boolean jsBridgeReady;
    public String historyIds;
    public String defaultType;
    public String agentFrom;
    public String networkingFlag;
    public HashMap extraParams;
    public boolean hasLocation;
    public boolean callActive;
    public final String eventNativeBridge;
    public final String keyTarget;
    public final String addSessionAction;
    public final String eventCallJs;
    public final String keyAction;
    public boolean isHandledInJs;
    public String currentUrlApi;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible, boolean runImmediately);
    }

    public final void shareChatToMiniApp(String param) {
        if (TextUtils.isEmpty(param)) {
            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, e: param is empty");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
            return;
        }

        String agentId = getAgentId2();
        if (TextUtils.isEmpty(agentId)) {
            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, e: agentId is empty");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
            return;
        }

        try {
            JSONObject json = new JSONObject(param);
            JSONArray idJson = json.optJSONArray("ids");
            JSONObject extraJson = json.optJSONObject("extra");
            if (idJson == null) {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "");
                    AssistantDataSource.INSTANCE.getAgentContentShare(agentId, idJson, extraJson, new AMRetrofitCallback<AssistantShareData>() {
                        @Override
                        public void success(AssistantShareData assistantShareData) {
                            handleShareData(assistantShareData);
                        }

                        private void handleShareData(AssistantShareData data) {
                            LoadingDialogManager.getInstance().dismiss();
                            if (data == null) {
                                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                                return;
                            }
                            String shortUrl = data.getShortUrl();
                            if (TextUtils.isEmpty(shortUrl)) {
                                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                                return;
                            }
                            String title = data.getDescription();
                            String linkUrl;
                            if (shortUrl.startsWith("http")) {
                                linkUrl = shortUrl;
                            } else {
                                linkUrl = String.format("", AppConfig.getInstance().shareBaseUrl, shortUrl);
                            }
                            String logoUrl = data.getShareLogo();
                            String mediaType = data.getMedia_type();
                            String path = data.getPath();

                            if (!TextUtils.equals(mediaType, "miniprogram")) {
                                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                                return;
                            }
                            String coverUrl = data.getCover_url();
                            ShareUtil.getInstance(getActivity()).shareMiniProgramWith(getActivity(), linkUrl, path, "", title, TextUtils.isEmpty(coverUrl) ? logoUrl : coverUrl, R.drawable.share_chat_content_icon, new ShareUtil.ShareCallback() {
                                @Override
                                public void onAuthError(String errorCode, String errorMsg) {
                                }

                                @Override
                                public void onShareSuccess() {
                                    // clean up shortly after the share returns
                                    new Handler(Looper.getMainLooper()).postDelayed(this::finishShare, 500);
                                }

                                private void finishShare() {
                                    Activity activity = getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        cancelPendingRequest();
                                        callWebEvent("cancelAppShare", "cancelAppShare");
                                    }
                                    EventBus.getDefault().post(new ChatEvent("current_share_status", "0"));
                                }
                            });
                        }

                        @Override
                        public void failed(int code, String msg) {
                            LoadingDialogManager.getInstance().dismiss();
                            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, errorCode:" + code + ", errorMsg:" + msg);
                            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, e:" + e);
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
        }
    }

    public void setOnJsBridgeReadyListener(VisibilityListener listener) {
        this.visibilityListener = listener;
        notifyJsBridgeReady();
    }

    public void onInputTextChanged(Editable s) {
        if (!isInputImageEnabled()) {
            return;
        }
        if (s != null) {
            if (s.toString().isEmpty()) {
                // 输入框变为空
                if (!inputEmpty) {
                    callWebEvent("inputTextChange", "hide");
                }
                inputEmpty = true;
            } else {
                // 输入框不为空
                if (inputEmpty) {
                    callWebEvent("inputTextChange", "visible");
                }
                inputEmpty = false;
            }
        } else {
            // editable 为 null 的情况
            if (!inputEmpty) {
                callWebEvent("inputTextChange", "hide");
            }
            inputEmpty = true; // 统一处理为空状态
        }
    }

    public final void notifyJsBridgeReady() {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(jsBridgeReady, false);
        }
    }

    public final void showBigImage(String url) {
        Analytics.getInstance().sendClick("chatbox", "img_click");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        photoPreview = ChatNavigator.instance.createImagePreview(activity, url, new PreviewActionListener() {
            @Override
            public void onDismiss() {
                Map params = new HashMap<String, String>();
                params.put("", "preview_image_close");
                Analytics.getInstance().sendClickWithParams("detail", params);
            }

            @Override
            public void onRecreateClick(String url) {
                setInputText(url, true);
            }

            @Override
            public void onBuyVipClick() {
                Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
                intent.putExtra("from", "bigImage");
                intent.putExtra("param_pay_source", "vip_app_image_big_picture");
                startActivity(intent);
            }

            @Override
            public void onShareClick(String shareUrl) {
                HashMap<String, String> params = new HashMap<>();
                params.put("", "share_btn_click");
                params.put("", "");
                params.put("asid", stripAssistantPrefix(getKey()));
                Analytics.getInstance().sendClickWithParams("chat", params);
                AgentManagerDialogFragment.showShareFragment(HomeFragment.this, stripAssistantPrefix(getKey()), "16", "", shareUrl);
            }

            @Override
            public void onClickAIEdit(String str) {
                Intent intent = new Intent(getContext(), AIEditActivity.class);
                intent.putExtra("image_uri", str);
                intent.putExtra("from_ai_image", isInputImageEnabled());
                getAiEditLauncher(HomeFragment.this).a(intent);
            }

            @Override
            public void onClickGenerateVideo(String url, String id) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                ChatNavigator.instance.openImageDraw(url, id, context);
            }
        });
        if (photoPreview != null) {
            photoPreview.show(bigPhotoView);
        }
    }

    public final void showAllNews(String data) {
        if (getActivity() == null || StringUtils.isEmptyOrNull(data) || getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        AllNewsDialogFragment old = (AllNewsDialogFragment) fm.findFragmentByTag("newsdata");
        if (old != null) {
            old.dismiss();
            FragmentTransaction beginTransaction = fm.p();
            if (beginTransaction != null) {
                beginTransaction.r(old).k();
            }
        }
        AllNewsDialogFragment fragment = AllNewsDialogFragment.newInstance(data);
        fragment.showNow(fm, "newsdata");

    }

    public final void updateShareViews() {
        if (TextUtils.equals(chatMode, "engine_agent") && AppConfig.getInstance().getInputMode(getContext()) == 0) {
            remainTokenText.setVisibility(View.VISIBLE);
        } else {
            remainTokenText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chatMode) && AppConfig.getInstance().getInputMode(getContext()) != 1) {
            chatModeSelectLayout.setVisibility(View.VISIBLE);
            locationHint.setVisibility(View.VISIBLE);
            chatModelTagIcon.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals("0", networkingFlag)) {
            chatModeSelectLayout.setVisibility(View.VISIBLE);
            locationHint.setVisibility(View.VISIBLE);
            chatModelTagIcon.setVisibility(View.VISIBLE);
        } else {
            chatModeSelectLayout.setVisibility(View.GONE);
            locationHint.setVisibility(View.GONE);
            chatModelTagIcon.setVisibility(View.GONE);
        }
    }

    public final SearchImg buildSearchImg(String text, ArrayList images, ArrayList files) {
        SearchImg searchImg;
        if (TextUtils.equals(agentFrom, "") && searchAgent != null) {
            searchImg = new SearchImg(text, images, files, searchAgent);
        } else {
            searchImg = new SearchImg(text, images, files);
        }
        if (promptOptData != null) {
            searchImg.setOptimization_id(promptOptData.getOptimization_id());
        }
        if (isInputImageEnabled() && !TextUtils.isEmpty(referenceKey)) {
            searchImg.referenceKey = referenceKey;
        }
        return searchImg;
    }

    /**
     * 提示词回填，及自动发起问题
     */
    public void promptEnterInput(boolean typeOrSend, boolean autoSubmit) {
        Log.d("HomeFragment ", "promptEnterInput: " + chatMode);
        if (currentAgent == null) {
            return;
        }
        updateInputTextColor();
        String type = currentAgent.getReal_prompt();
        String submitData = currentAgent.getSend_prompt();
        sessionTag = currentAgent.is_zero();
        networkingFlag = currentAgent.is_networking();
        Log.d("HomeFragment ", "isNet: " + networkingFlag);
        String promptAgent = currentAgent.getQuestion_prompt();
        isEmptyState = currentAgent.is_new();
        inputText = currentAgent.getSend_imgur();
        eduSource = currentAgent.getEdu_source();
        defaultType = currentAgent.getMonitor_source();
        callActive = false;
        eduQuestionId = currentAgent.getEdu_question_id();
        eduConversationId = currentAgent.getEdu_from_conversation_id();
        if (!TextUtils.isEmpty(currentAgent.getSend_file())) {
            itemList = JsonUtils.fromJsonList(currentAgent.getSend_file(), SearchImg.PdfModel.class);
            Logger.d("", "" + itemList.toString());

        }
        String set = currentAgent.getHai_pai_hide_bottom_input();
        Logger.d("", "" + set);

        if (TextUtils.equals(set, "1")) {
            setToolsVisible(false);

        }
        if (typeOrSend) {
            if (!TextUtils.isEmpty(type)) {
                onMoonEvent(new ChatEvent("copy_from_h5", type, 1));
            }
        }
        if (autoSubmit) {
            // 图搜
            if (!TextUtils.isEmpty(promptAgent)) {
                callWebEvent("searchPhoto", promptAgent);
                if (TextUtils.equals(eduSource, "mainchat_photo")) {
                    eduSource = "";
                }
            } else if (!TextUtils.isEmpty(submitData)
                    || !TextUtils.isEmpty(inputText)
                    || itemList != null
                    || !attachmentManager.isAdapterEmpty()) {// 自动提问
                onSearch(submitData);
                setInputText("", false);
                int mode = AppConfig.getInstance().getInputMode(getContext());
                setInputMode(mode);
            } else {// AI 特效
                try {
                    if (!TextUtils.isEmpty(aiSpecialEffectJson)) {
                        // 先解码 URL 编码的字符串
                        String decodedJson = java.net.URLDecoder.decode(aiSpecialEffectJson, "UTF-8");
                        JSONObject jsonObject = new JSONObject(decodedJson);

                        // 检查是否有 fromAISpecialEffect 字段
                        if (jsonObject.has("fromAISpecialEffect")) {
                            callWebEvent("searchAiSpecialEffect", aiSpecialEffectJson);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // web-404 异常恢复
            if (webView.loadFailed) {
                Analytics.getInstance().sendPerf("home", "home_error_reload");
                webView.getWebView().reload();
            }
            String promptResult = currentAgent.getReal_prompt_img();
            if (!TextUtils.isEmpty(promptResult)) {
                showAnswerView(promptResult, false);
            }
        }
    }

    public final void showCloudKnowledgeDialog() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return;
        }
        if (getActivity() == null || getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        CloudKnowledgeDialogFragment old = (CloudKnowledgeDialogFragment) fm.findFragmentByTag("clouds");
        if (old != null) {
            old.dismiss();
            FragmentTransaction beginTransaction = fm.p();
            if (beginTransaction != null) {
                beginTransaction.r(old).k();
            }
        }
        CloudKnowledgeDialogFragment fragment = CloudKnowledgeDialogFragment.newInstance();
        fragment.showNow(fm, "clouds");
        fragment.setOnDismissListener(new CloudKnowledgeDialogFragment.OnDismissListener() {
            @Override
            public void onDismiss(CloudKnowledgeData.FilesBean bean) {
                HomeFragment.this.inputText = null;
                HomeFragment.this.pendingImageUri2 = null;
                if (bean != null) {
                    if (FileTypeUtils.isImageType(bean.getType())) {
                        onCloudImageSelected(HomeFragment.this, bean);
                    } else {
                        onCloudFileSelected(HomeFragment.this, bean);
                    }
                }
            }
        });
    }

    public final void loadWelcomeInfo() {
        AMServer.getWelcomeInfo(new AMRetrofitCallback<HomeWelcomeData>() {
            @Override
            public void success(HomeWelcomeData data) {
                handleWelcomeData(data);
            }

            private void handleWelcomeData(HomeWelcomeData data) {
                try {
                    AppConfig.getInstance().setWelcomeInfo(JsonUtils.toJson(data));
                } catch (Exception e) {

                }
            }

            @Override
            public void failed(int errCode, String errMsg) {
                if (chatAdapter != null && chatAdapter.getItemCount() <= 0) {
                    showDefaultWelcome(HomeFragment.this);
                }
            }
        });
    }

    public void showSubscribeDialog(AgentSubScribeItem agent, AgentTaskConfig config) {
        Context context = getContext();
        if (context != null) {
            EditPeriodicTaskDialog dialog = new EditPeriodicTaskDialog(
                    context,
                    getAgentId2(),
                    config,
                    agent,
                    saved -> onEditTaskResult(HomeFragment.this, (Boolean) saved),
                    isAssistantAgent());
            dialog.show();
        }
    }

    public final void showFilePreview(FilePreviewData filePreviewData) {
        if (getActivity() == null || filePreviewData == null) {
            return;
        }
        if (filePreviewData.url == null) {
            return;
        }
        if (getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToastOnMain(getActivity(), "");
            return;
        }

        if (!TextUtils.isEmpty(filePreviewData.url) && filePreviewData.fileType.equalsIgnoreCase("pdf")) {

            FragmentManager fm = getChildFragmentManager();
            DocReaderDialogFragment old = (DocReaderDialogFragment) fm.findFragmentByTag("docData");
            if (old != null) {
                old.dismiss();
                FragmentTransaction beginTransaction = fm.p();
                if (beginTransaction != null) {
                    beginTransaction.r(old).k();
                }
            }
            DocReaderDialogFragment fragment = TextUtils.isEmpty(filePreviewData.data) ? DocReaderDialogFragment.newInstance(filePreviewData.url, filePreviewData.fileName, filePreviewData.fileType) : DocReaderDialogFragment.newInstanceWithData(filePreviewData.url, filePreviewData.fileName, filePreviewData.fileType, filePreviewData.page, filePreviewData.data);
            fragment.showNow(fm, "docData");
        } else {
            ToastUtils.showToastOnMain(getActivity(), "");
        }

    }

    public void callWebEvent(String event, String value) {
        new MainThreadRunner(() -> HomeFragment.this.forwardSendMessage(event, value)).runOnMainThread();
    }

    public void showHistoryDialog(String showWaitText) {
        if (getActivity() == null || getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        inputEditText.clearFocus();
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        FragmentManager fm = getChildFragmentManager();
        HistoryDialogFragment old = (HistoryDialogFragment) fm.findFragmentByTag("history");
        if (old != null) {
            old.dismiss();
            FragmentTransaction beginTransaction = fm.p();
            if (beginTransaction != null) {
                beginTransaction.r(old).k();
            }
        }
        HistoryDialogFragment fragment = HistoryDialogFragment.newInstance(showWaitText, currentUrl);
        fragment.showNow(fm, "history");
        fragment.setOnDismissListener((aBoolean, sessionId, botId, name) -> handleHistoryRecordClick(aBoolean, sessionId, botId, name));
    }

    public void requestHistoryIds() {
        if (!TextUtils.isEmpty(historyIds)) {
            callWebEvent("getHistoryIds", historyIds);
        }
    }

    public void onPrepared() {
    }

    public int getViewHeight() {
        Logger.i("HomeFragment getViewHeight: " + rootView.getHeight() + ", " + rootView.findViewById(R.id.ll_homeframent).getHeight());
        return rootView.findViewById(R.id.ll_homeframent).getHeight();
    }

    public void readAgentTask(String taskId, String sessionId) {
        AppConfig.getInstance().agentTaskRead = true;
        if (taskId == null) {
            return;
        }
        AMServerKt.readAgentTask(taskId, sessionId).enqueue(new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                Logger.i("read agent task msg success");
            }

            @Override
            public void failed(int errCode, String errMsg) {
                Logger.e("read agent task msg failed msg: " + errMsg + ", code: " + errCode);
            }
        });
    }
}
