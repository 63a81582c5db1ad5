/*
 * Adapts the inherited chat page, whose content runs in a web page inside webView, to a
 * grade-aware teaching agent. onViewCreated makes the layers behind the page transparent, wires
 * the grade selector and calls loadHaiPaiGrade. That call sends the server grade, or a default
 * derived from assistantId2, to the page through callWebEvent("sendGradeSelected") and shows it in
 * gradeText. The page reports navigation through callNative; an "english_topic_section" event
 * stores a new currentPage and reruns onPageShown on the UI thread, which switches the title, tool
 * and grade widgets for that page key. showMoreMenu picks one of three popup menus that share one
 * menuPopup, and a chosen grade travels dialog, onGradeSelected, updateGradeOnServer.
 */
package com.torrator.qingyan.home.quaderio;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.haipai.ResHaipaiGrade;
import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.dialog.GradeSelectDialog;
import com.torrator.qingyan.homepager.HaiPaiChatPagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import app.util3.ActivityStateHelper;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.MainThreadHandler;
import app.util3.ShortcutCompat;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

import app.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * chatGLM智能体聊天页面
 */
public class HaiPaiChatGLMQuadeRioFragment extends ChatGLMQuadeRioFragment {
    /**
     * Bound in onViewCreated and written by the grade callbacks and onConfigurationChanged, so
     * none of those may run before the view is created.
     */
    public TextView gradeText;
    public ImageView gradeIcon;
    /**
     * Page keys compared with currentPage in onPageShown and shouldInterceptBack; currentPage is
     * set from the page's topic_page value, so a key only takes effect when the two strings are
     * exactly equal.
     */
    public String writingHomeState = "writting_home";//写作首页
    public String writingExampleChatState = "writting_example_chat";//写作范文
    public String writingEvaluateChatState = "writting_evaluate_chat";//写作评价
    public String readingHomeState = "reading_home";//阅读首页
    public String readingChatState = "reading_chat";//阅读

    /**
     * Last grade bean received from the server. It stays null until loadHaiPaiGrade gets a
     * non-null result, and while it is null a tap on the grade selector only logs an error.
     */
    public ResHaipaiGrade haiPaiGrade;

    /**
     * PPT mode is tested first, so when both PPT and teach mode hold, the home menu wins; the
     * second-entry menu is the fallback when neither holds.
     */
    @Override
    public void showMoreMenu() {
        if (isPptMode()) {
            showHomeMenu();
        } else if (isTeachMode()) {
            showHaiPaiMenu();
        } else {
            showSecondMenu();
        }
    }

    /**
     * Each known key sets isSearchMode before calling showChatTitle or showHomeTitle, because both
     * read it to decide whether horizontalRecyclerView shows. For example
     * "chinese_composition_chat" sets true, so the list appears under the "写作思路" title, while
     * "reading_analysis_chat" sets false and hides it. Chinese composition and reading analysis
     * keys are literals; the English ones come from the fields above. A key that matches no branch
     * leaves the screen as it was.
     */
    @Override
    public void onPageShown() {
        //顶部title根据页面状态切换
        if (TextUtils.equals(currentPage, "chinese_composition_home")) {//写作首页
            isSearchMode = false;
            showHomeTitle("语文作文", true);
        } else if (TextUtils.equals(currentPage, "chinese_composition_chat")) {//写作思路
            isSearchMode = true;
            showChatTitle("写作思路");
        } else if (TextUtils.equals(currentPage, "chinese_composition_example")) {//作文范文
            isSearchMode = true;
            showChatTitle("作文范文");
        } else if (TextUtils.equals(currentPage, "chinese_composition_evaluation")) {//作文评价
            isSearchMode = true;
            showChatTitle("作文评价");
        } else if (TextUtils.equals(currentPage, "reading_analysis_home")) {//阅读分析首页
            isSearchMode = false;
            showHomeTitle("阅读分析", true);
        } else if (TextUtils.equals(currentPage, "reading_analysis_chat")) {//阅读分析
            isSearchMode = false;
            showChatTitle("阅读分析");
        } else if (TextUtils.equals(currentPage, writingHomeState)) {//英语作文首页
            isSearchMode = false;
            showHomeTitle("英语作文", true);
        } else if (TextUtils.equals(currentPage, writingExampleChatState)) {//写作范文
            isSearchMode = true;
            showChatTitle("作文范文");
        } else if (TextUtils.equals(currentPage, writingEvaluateChatState)) {//写作评价
            isSearchMode = true;
            showChatTitle("作文评价");
        } else if (TextUtils.equals(currentPage, readingHomeState)) {//拓展阅读首页
            isSearchMode = false;
            showHomeTitle("拓展阅读", true);
        } else if (TextUtils.equals(currentPage, readingChatState)) {//拓展阅读
            isSearchMode = false;
            showChatTitle("拓展阅读");
        } else if (TextUtils.equals(currentPage, isTtsPlaying)) {
            callWebEvent("hiddeHaipaiBottomArea", "yes");
            setToolsVisible(true);
            titleCenterLayout.setVisibility(View.GONE);
            agentTaskLayout.setVisibility(View.GONE);
            guideView.setVisibility(View.VISIBLE);
            gradeSelectLayout.setVisibility(View.GONE);
            featureTitleText.setVisibility(View.VISIBLE);
            if (isImageInputPending()) {
                ((HaiPaiChatPagerActivity) getActivity()).setBackgroundMode(false, false);
            }

        } else if (TextUtils.equals(currentPage, lastMessageId)) {
            callWebEvent("hiddeHaipaiBottomArea", "no");
            setToolsVisible(false);
            titleCenterLayout.setVisibility(View.GONE);
            agentTaskLayout.setVisibility(View.GONE);
            guideView.setVisibility(View.VISIBLE);
            gradeSelectLayout.setVisibility(View.GONE);
            horizontalRecyclerView.setVisibility(View.GONE);
            featureTitleText.setVisibility(View.VISIBLE);
            if (isImageInputPending()) {
                ((HaiPaiChatPagerActivity) getActivity()).setBackgroundMode(false, false);
            }
        } else if (TextUtils.equals(currentPage, pagePhoto)) {
            subTitleText.setVisibility(View.VISIBLE);
            int resId = R.drawable.icon_title_forward;
            if(ThemeUtils.isDarkMode(AMApplication.getInstance())){
                resId = R.drawable.icon_title_forward_dark;
            }
            headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            guideView.setVisibility(View.VISIBLE);
            gradeSelectLayout.setVisibility(View.GONE);
            agentTaskLayout.setVisibility(View.GONE);
            if(AgentTypeChecker.isPhotoQuestionAgent(assistantId2)){
                horizontalRecyclerView.setVisibility(View.GONE);
            }
            if (isImageInputPending()) {
                ((HaiPaiChatPagerActivity) getActivity()).setBackgroundMode(false, false);
            }
        }else if(TextUtils.equals(currentPage, pageHome)){//智能体首页
            showChatTitleMode();
            if (AgentTypeChecker.isPhotoQuestionAgent(currentAgent.getAssistant_id())
                    ||AgentTypeChecker.isTitleMenuAgent(currentAgent.getAssistant_id())) {
                rootView.findViewById(R.id.layout_title_right).setVisibility(View.VISIBLE);
                agentView.setVisibility(View.VISIBLE);
            }
            showVipIcon();

        }
    }

    /**
     * Asks the page to show the English writing requirements and logs the same action as a "作文要求"
     * click under the English composition product.
     */
    @Override
    public void onViewStopped() {
        callWebEvent("showEnglishWriteRequirements", "");
        Map<String, String> parms =
                new HashMap<String, String>() {
                    {

                        put("ct", "pie_teach_process_click");
                        put("ctvl", "作文要求");
                        put("pds", "英语作文");
                        put("asid", assistantId2);
                    }
                };
        Analytics.getInstance().sendClickWithParams("", parms);
    }

    @Override
    @JavascriptInterface
    public void callNative(final String event, final String param) {
        Logger.debug("HaiPaiChatGLMQuadeRioFragment" + "js" + "CallNative: " + "event:" + event + ", " + " param =" + param);
        if (TextUtils.isEmpty(event)) {
            return;
        }
        Context context = getActivity();
        if (context == null) {
            Logger.error("HaiPaiChatGLMQuadeRioFragment"
                    + " failed to handle callNative:" + event + ", because context is null.");
            return;
        }

        if (ActivityStateHelper.INSTANCE.isInvalid(getActivity())) {
            Logger.warn("HaiPaiChatGLMQuadeRioFragment", "failed to doEnglishTopicSection,"
                    + " because activity is released.");
            return;
        }
        callNativeOnUiThread(event, param);
        super.callNative(event, param);

    }

    /**
     * Calls getActivity() without a null check, so callers must have confirmed the activity
     * exists, as callNative does. Note the swapped argument order passed to handleJsEvent.
     */
    public final void callNativeOnUiThread(final String event, final String param) {
        getActivity().runOnUiThread(() -> handleJsEvent(param, event));
    }

    /**
     * param is parsed as JSON before the event is checked, so for any event a non-JSON param
     * throws here and is only logged. Only "english_topic_section" is acted on. Example: param
     * {"topic_page":"reading_home"} sets currentPage to "reading_home", and onPageShown then shows
     * the "拓展阅读" home title with tools hidden. A missing or empty topic_page is logged and leaves
     * currentPage unchanged.
     */
    private void handleJsEvent(String param, String event) {
        try {
            JSONObject jsonObj = new JSONObject(param);
            if (TextUtils.equals(event, "english_topic_section")) {
                String topicPage = jsonObj.optString("topic_page", "");
                if (TextUtils.isEmpty(topicPage)) {
                    Logger.warn("HaiPaiChatGLMQuadeRioFragment", "failed to deal "
                            + "english_topic_section, because topic_page is empty.");
                    return;
                }
                currentPage = topicPage;
                onPageShown();
            }
        } catch (Exception e) {
            Logger.warn("HaiPaiChatGLMQuadeRioFragment", "failed to deal , JSONObject："
                    + e);
        }
    }

    /**
     * A null grade is ignored. Otherwise the click is logged and a body like
     * {"grade":"初二","assistant_id":<assistantId2>} is sent. Nothing local changes here; gradeText,
     * gradeName and the page are updated only after the server accepts the change in
     * updateGradeOnServer.
     */
    private void onGradeSelected(String grade) {
        if(grade != null) {
            Map<String, String> classifyParams = new HashMap<>();
            classifyParams.put("ct", "pie_grade_click");
            classifyParams.put("ctvl", grade);
            classifyParams.put("asid", assistantId2);
            Analytics.getInstance().sendClickWithParams("", classifyParams);

            //更新年级
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("grade", grade);
                jsonObj.put("assistant_id", assistantId2);
                Logger.debug("----  call js  sendGradeSelected =" + jsonObj.toString());
                updateGradeOnServer(jsonObj.toString(), grade);

            } catch (Exception e) {
                Logger.debug("----  call js  sendGradeSelected Exception=" + e.getMessage());
            }
        }
    }

    /**
     * 默认年级
     */
    public final String getDefaultGrade() {
        // Junior-two agents get "初二", junior-three agents "初三", and every other agent, including
        // an unknown assistantId2, gets "初一".
        return AgentTypeChecker.isJuniorTwoAgent(assistantId2) ? "初二"
                : AgentTypeChecker.isJuniorThreeAgent(assistantId2) ? "初三" : "初一";
    }

    /**
     * 显示二次入口更多菜单
     */
    public final void showSecondMenu() {
        // Clears focus and hides the keyboard before the popup opens; with no context it returns
        // without showing anything. menuPopup is shared with the other two menus, so its content
        // view is replaced on each call rather than built once.
        inputEditText.clearFocus();
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (menuPopup == null) {
            menuPopup = new PopupWindow(context);
        }
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout
                .menu_layout_hai_pai_second, null);
        menuPopup.setContentView(menuView);
        // These flags keep the popup's content in immersive fullscreen, so opening the menu does
        // not bring back the navigation bar.
        menuPopup.getContentView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        Drawable background = getResources().getDrawable(R.drawable.more_popup_window_bg);
        menuPopup.setBackgroundDrawable(background);
        // 设置popupWindow显示的大小（宽高）
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measuring with an unspecified spec gives the layout's natural size, and the popup is
        // fixed to exactly that width and height.
        int width = menuView.getMeasuredWidth();
        int height = menuView.getMeasuredHeight();
        menuPopup.setWidth(width);//按照含义设置弹窗的宽度
        menuPopup.setHeight(height);
        menuPopup.setElevation(50);//设置弹窗的海拔高度
        // 设置点击弹窗外部可以消失
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        // 事件
        LinearLayout llBotHistoryQuery = (LinearLayout) menuView.findViewById(R.id
                .tv_bot_history_query);
        // Dismisses the popup before opening the history dialog, so the two are never on screen
        // together.
        llBotHistoryQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> classifyParams = new HashMap<>();
                classifyParams.put("ct", "pie_home_click");
                classifyParams.put("ctvl", "更多-历史记录");
                classifyParams.put("pds", entryPoint);
                classifyParams.put("asid", assistantId2);
                Analytics.getInstance().sendClickWithParams("", classifyParams);
                menuPopup.dismiss();
                showHistoryDialog(getKey());
            }
        });
        LinearLayout llShare = (LinearLayout) menuView.findViewById(R.id.tv_agent_share);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(true);
            }
        });
        // 添加到桌面
        LinearLayout llManual = (LinearLayout) menuView.findViewById(R.id.tv_intelligent_agent_shortcut);

        // Home-screen shortcuts are offered only on Android 8.0 (API 26) and later; on older
        // versions the item is hidden and gets no listener.
        boolean isShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (isShow) {
            llManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> classifyParams = new HashMap<>();
                    classifyParams.put("ct", "pie_home_click");
                    classifyParams.put("ctvl", "更多-添加到桌面");
                    classifyParams.put("pds", entryPoint);
                    classifyParams.put("asid", assistantId2);
                    Analytics.getInstance().sendClickWithParams("", classifyParams);
                    showShortcutDialog();
                    ShortcutCompat.addAgentShortcut(getActivity(), currentAgent);
                    menuPopup.dismiss();
                }
            });
        } else {
            llManual.setVisibility(View.GONE);
        }

        // Fills in the pin item's label and the unread dot asynchronously, so they may update
        // after the popup is already visible.
        bindPinMenuItem(menuView);

        // 展示window
        menuPopup.showAtLocation(agentView, Gravity.TOP | Gravity.RIGHT, ScreenUtils.dp2px
                (getContext(),10), ScreenUtils.dp2px(getContext(),72));
    }

    @Override
    public boolean shouldInterceptBack() {
        // Returns true on the English writing, Chinese composition, reading analysis and extended
        // reading home pages; every other page defers to the parent's rule.
        if (TextUtils.equals(currentPage, writingHomeState)
                || TextUtils.equals(currentPage, "chinese_composition_home")
                ||
                TextUtils.equals(currentPage, "reading_analysis_home")) {
            return true;
        } else if (TextUtils.equals(currentPage, readingHomeState)) {
            return true;
        } else {
            return super.shouldInterceptBack();
        }
    }

    @Override
    public void onClick(View v) {
        //返回按钮交给网页处理
        if (v.getId() == R.id.ll_back_btn) {
            callWebEvent("isEduHomePage", "");
        } else {
            super.onClick(v);
        }
    }

    /**
     * Built the same way as showSecondMenu, but this menu offers only the report-error item.
     */
    public final void showHaiPaiMenu() {
        inputEditText.clearFocus();
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (menuPopup == null) {
            menuPopup = new PopupWindow(context);
        }
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout
                .menu_layout_hai_pai, null);
        menuPopup.setContentView(menuView);
        menuPopup.getContentView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        Drawable background = getResources().getDrawable(R.drawable.more_popup_window_bg);
        menuPopup.setBackgroundDrawable(background);
        // 设置popupWindow显示的大小（宽高）
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = menuView.getMeasuredWidth();
        int height = menuView.getMeasuredHeight();
        menuPopup.setWidth(width);//按照含义设置弹窗的宽度
        menuPopup.setHeight(height);
        menuPopup.setElevation(50);//设置弹窗的海拔高度
        // 设置点击弹窗外部可以消失
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        // 事件
        ImageView ivBotUpdateError = menuView.findViewById(R.id.iv_bot_update_error);
        ivBotUpdateError.setImageResource(R.drawable.icon_get_error_topic);
        TextView tvBotUpdateError = (TextView) menuView.findViewById(R.id.tv_bot_update_error);

        tvBotUpdateError.setTextColor(getResources().getColor(R.color.color_text_more_item));
        tvBotUpdateError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> classifyParams = new HashMap<>();
                classifyParams.put("ct", "pie_teach_process_click");
                classifyParams.put("ctvl", "更多-报错");
                // pds records the title currently shown, e.g. "作文范文" after the page switched to
                // writting_example_chat, since showChatTitle wrote that text.
                String topicPage = featureTitleText.getText().toString();
                classifyParams.put("pds", topicPage);//当前页面
                classifyParams.put("asid", assistantId2);
                Analytics.getInstance().sendClickWithParams("", classifyParams);
                // The page is asked through "getErrorTopicID" to carry on the error report.
                callWebEvent("getErrorTopicID", "");
                menuPopup.dismiss();

            }
        });

        // 展示window
        menuPopup.showAtLocation(agentView, Gravity.TOP | Gravity.RIGHT, ScreenUtils.dp2px
                (getContext(),10), ScreenUtils.dp2px(getContext(),72));
    }

    @Override
    public void onUpdateTitleView(String topic) {
        // Runs the parent first, then shows the grade selector and restyles the header at 14sp.
        // The VIP icon appears only in bot-similar mode; otherwise all header drawables are
        // cleared.
        super.onUpdateTitleView(topic);
        gradeSelectLayout.setVisibility(View.VISIBLE);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        if (isBotSimilarMode()) {
            showVipIcon();
        } else {
            headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        subTitleText.setVisibility(View.GONE);
        guideView.setVisibility(View.GONE);
        agentTaskLayout.setVisibility(View.GONE);
        // The cast requires headerText's layout params to be MarginLayoutParams; any other type
        // throws ClassCastException here.
        ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) headerText.getLayoutParams();
        titleParams.rightMargin = ScreenUtils.dp2px(getActivity(),1);
        headerText.setLayoutParams(titleParams);

        if (ThemeUtils.isDarkMode(getContext())) {
            gradeSelectLayout.setBackgroundResource(R.drawable.bg_grade_select_night);
        } else {
            gradeSelectLayout.setBackgroundResource(R.drawable.bg_grade_select);
        }

        setInputHint("有什么问题 随时问我");


    }

    public final void showVipIcon() {
        // Replaces whatever end drawable the header had, such as the forward arrow from the photo
        // page, and forces the header visible even if an earlier step hid it.
        int resId = R.drawable.icon_agent_vip;

        headerText.setVisibility(View.VISIBLE);
        headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        headerText.setCompoundDrawablePadding(ScreenUtils.dpToPx(4));
    }

    /**
     * 显示home页面菜单
     */
    public final void showHomeMenu() {
        // The fullest of the three menus: new session, history, share, evaluation, shortcut and
        // pin, built on the shared menuPopup like the others.
        inputEditText.clearFocus();
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (menuPopup == null) {
            menuPopup = new PopupWindow(context);
        }
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout
                .menu_layout_hai_pai_home, null);
        menuPopup.setContentView(menuView);
        menuPopup.getContentView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        Drawable background = getResources().getDrawable(R.drawable.more_popup_window_bg);
        menuPopup.setBackgroundDrawable(background);
        // 设置popupWindow显示的大小（宽高）
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = menuView.getMeasuredWidth();
        int height = menuView.getMeasuredHeight();
        menuPopup.setWidth(width);//按照含义设置弹窗的宽度
        menuPopup.setHeight(height);
        menuPopup.setElevation(50);//设置弹窗的海拔高度
        // 设置点击弹窗外部可以消失
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        // 添加事件
        LinearLayout llBotNewSession = (LinearLayout) menuView.findViewById(R.id
                .tv_bot_new_session);
        llBotNewSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> classifyParams = new HashMap<>();
                classifyParams.put("ct", "kit_new_session");
                classifyParams.put("pds", entryPoint);
                Analytics.getInstance().sendClickWithParams("detail", classifyParams);
                // A logged-in user starts a new session and the activity finishes. A guest is
                // first checked with the server: has_chance leads to the same path, and no chance
                // or a failed request opens login. The popup is dismissed right away below,
                // without waiting for that reply.
                boolean isUserLogin = AppConfig.getInstance().isLoggedIn();
                if (isUserLogin) {
                    startNewSession();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                        @Override
                        public void success(LoginData result) {
                            //有对话机会则开启新对话，否则跳转登录页
                            if ((result.has_chance)) {
                                startNewSession();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            } else {
                                LoginActivity.gotoLoginActivity(getActivity());
                            }
                        }

                        @Override
                        public void failed(int code, String errorMsg) {
                            LoginActivity.gotoLoginActivity(getActivity());
                        }
                    });
                }
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
            }
        });
        // 事件
        LinearLayout llBotHistoryQuery = (LinearLayout) menuView.findViewById(R.id
                .tv_bot_history_query);
        llBotHistoryQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> classifyParams = new HashMap<>();
                classifyParams.put("ct", "pie_home_click");
                classifyParams.put("ctvl", "更多-历史记录");
                classifyParams.put("pds", entryPoint);
                classifyParams.put("asid", assistantId2);
                Analytics.getInstance().sendClickWithParams("", classifyParams);
                menuPopup.dismiss();
                showHistoryDialog(getKey());
            }
        });
        LinearLayout llShare = (LinearLayout) menuView.findViewById(R.id.tv_agent_share);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(true);
            }
        });
        LinearLayout llHomework = (LinearLayout) menuView.findViewById(R.id
                .tv_intelligent_agent_evaluate);
        // Visibility is decided once, when the menu is built, so logging in while the popup is
        // open does not reveal the item.
        llHomework.setVisibility(AppConfig.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
        llHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> classifyParams = new HashMap<>();
                classifyParams.put("ct", "glms_rate");
                classifyParams.put("pds", entryPoint);
                Analytics.getInstance().sendClickWithParams("glms", classifyParams);
                openEvaluate();
            }
        });
        // 添加到桌面
        LinearLayout llManual = (LinearLayout) menuView.findViewById(R.id.tv_intelligent_agent_shortcut);

        boolean isShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (isShow) {
            llManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> classifyParams = new HashMap<>();
                    classifyParams.put("ct", "pie_home_click");
                    classifyParams.put("ctvl", "更多-添加到桌面");
                    classifyParams.put("pds", entryPoint);
                    classifyParams.put("asid", assistantId2);
                    Analytics.getInstance().sendClickWithParams("", classifyParams);
                    showShortcutDialog();
                    ShortcutCompat.addAgentShortcut(getActivity(), currentAgent);
                    menuPopup.dismiss();
                }
            });
        } else {
            llManual.setVisibility(View.GONE);
        }

        bindPinMenuItem(menuView);

        // 展示window
        menuPopup.showAtLocation(agentView, Gravity.TOP | Gravity.RIGHT, ScreenUtils.dp2px
                (getContext(),10), ScreenUtils.dp2px(getContext(),72));
    }

    public final void bindPinMenuItem(ViewGroup menuView){
        // Both menu layouts passed here must contain these two ids, since the results are used
        // without null checks.
        TextView llTop = menuView.findViewById(R.id.tv_intelligent_agent_top);
        View unread = menuView.findViewById(R.id.tv_bot_history_unread);

        // On success the label becomes "从首页移除" with a remove icon if the agent is pinned, or
        // "固定到首页" with a pin icon if not, and the dot shows when unread_count is above 0. A null
        // bot or a failed request leaves the label and dot as the layout set them.
        AMServer.getUnreadSubscribleList(assistantId2, new AMRetrofitCallback<Bot>() {
            @Override
            public void success(Bot bot) {
                if(bot != null){
                    if(bot.is_top()){
                        llTop.setText("从首页移除");
                        Drawable img = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_homemenu_remove);
                        llTop.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    }else{
                        llTop.setText("固定到首页");
                        Drawable img = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_homemenu_top);
                        llTop.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    }

                    if(bot.getUnread_count()> 0) {
                        unread.setVisibility(View.VISIBLE);
                    }else{
                        unread.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failed(int code, String errorMsg) {

            }
        });


        // A page view is logged on every bind, that is on each opening of the home or second-entry
        // menu.
        Map<String, String> map = new HashMap<>();
        map.put("ct", "pin_button_click");
        map.put("ctid", assistantId2);
        map.put("ctvl", "glms");
        String pv = "pin";
        Analytics.getInstance().sendPageViewWithParams(pv, map);

        llTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> classifyParams = new HashMap<>();
                classifyParams.put("ct", "pin_button_click");
                classifyParams.put("ctid", assistantId2);
                classifyParams.put("ctvl", "glms");
                Analytics.getInstance().sendClickWithParams("pin", classifyParams);
                // The flag is set before the login check, so it is set even when the user is sent
                // to login instead.
                AppConfig.getInstance().pinClicked = true;

                // Guests are sent to login and the popup closes; no pin request is made.
                if(!AppConfig.getInstance().isLoggedIn()){
                    LoginActivity.gotoLoginActivity(getActivity());
                    menuPopup.dismiss();
                    return;
                }

                // The label doubles as the pin state, so the request depends on what the server
                // reply last wrote there. For example, after is_top came back false the label
                // reads "固定到首页" and topAssistant is called; any other text, including an unchanged
                // layout label, leads to cancelTopAssitant.
                if(TextUtils.equals("固定到首页", llTop.getText().toString())){
                    // Both outcomes close the popup; failures show the server's error message as
                    // the toast.
                    AMServer.topAssistant(assistantId2, new AMRetrofitCallback() {
                        @Override
                        public void success(Object result) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已固定到首页");

                        }
                        @Override
                        public void failed(int code, String errorMsg) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync(errorMsg);

                        }
                    });

                }else{
                    AMServer.cancelTopAssitant(assistantId2, new AMRetrofitCallback() {
                        @Override
                        public void success(Object result) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已从首页移除");
                        }

                        @Override
                        public void failed(int code, String errorMsg) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync(errorMsg);

                        }
                    });
                }
            }
        });
    }

    public final void loadHaiPaiGrade() {
        // A non-null result is stored first. A real grade (non-empty and not "default") is sent to
        // the page and shown. Otherwise the agent's default grade is shown and the dialog opens;
        // the page learns that grade only after the user picks and the server accepts. For
        // example, a junior-three agent with grade "default" shows "初三" and opens the dialog. A
        // null result changes nothing.
        AMServer.getHaiPaiGrade(assistantId2, new AMRetrofitCallback<ResHaipaiGrade>() {
            @Override
            public void success(ResHaipaiGrade result) {
                Logger.debug("---- getHaiPaiGrade =" + result);
                if (result != null) {
                    haiPaiGrade = result;
                    if (!TextUtils.isEmpty(result.getGrade()) &&
                    !TextUtils.equals(result.getGrade(), "default")) {
                        callWebEvent("sendGradeSelected", result.getGrade());
                        gradeText.setText(result.getGrade());
                        gradeName = result.getGrade();
                    } else {
                        gradeName = getDefaultGrade();
                        // Writing the default into the bean lets the dialog open with that grade
                        // as its starting value.
                        result.setGrade(gradeName);
                        gradeText.setText(gradeName);
                        postShowGradeSelectDialog(result);
                    }
                }
            }

            @Override
            public void failed(int code, String errorMsg) {
                // On failure the default grade is shown and sent to the page, but no dialog opens
                // and haiPaiGrade stays null, so the grade selector stays inert.
                Logger.debug("---- getHaiPaiGrade  errorMsg=" + errorMsg);
                //给默认值
                gradeName = getDefaultGrade();
                gradeText.setText(gradeName);
                callWebEvent("sendGradeSelected", gradeName);

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Whatever lies behind these views shows through. This must run after super.onViewCreated
        // so it replaces any background set there.
        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(Color.TRANSPARENT);
        backgroundView.setBackgroundColor(Color.TRANSPARENT);
        keyboardLayout.setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.layout_content).setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.layout_content2).setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.coordinatorLayout).setBackgroundColor(Color.TRANSPARENT);
        titleLayout.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getWebView().setBackgroundColor(Color.TRANSPARENT);
        // These three views get the theme's background colour instead, so they stay opaque over
        // the transparent layers.
        agentContainer.setBackgroundColor(getResources().getColor(R.color.background));
        fileOperateLayout.setBackgroundColor(getResources().getColor(R.color.background));
        maskView.setBackgroundColor(getResources().getColor(R.color.background));

        // Bound before loadHaiPaiGrade is called, because its callbacks write to gradeText.
        gradeText = rootView.findViewById(R.id.tv_grade);
        gradeIcon = rootView.findViewById(R.id.iv_grade);
        gradeSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads haiPaiGrade when tapped, not when the listener is set, so the selector
                // starts working once the first successful grade load arrives.
                if (haiPaiGrade != null) {
                    postShowGradeSelectDialog(haiPaiGrade);
                } else {
                    Logger.error("-------返回 年级 bean = null");
                }


            }
        });
        //获取年级
        loadHaiPaiGrade();

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Repeats the onViewCreated backgrounds after super runs, since colours are resolved again
        // from the current configuration; a light/dark switch thus picks up the new values. The
        // status bar uses dark icons only when the theme is not dark.
        super.onConfigurationChanged(newConfig);
        keyboardLayout.setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.layout_content).setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.layout_content2).setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.coordinatorLayout).setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(Color.TRANSPARENT);
        backgroundView.setBackgroundColor(Color.TRANSPARENT);
        titleLayout.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getWebView().setBackgroundColor(Color.TRANSPARENT);
        agentContainer.setBackgroundColor(getResources().getColor(R.color.background));
        fileOperateLayout.setBackgroundColor(getResources().getColor(R.color.background));
        maskView.setBackgroundColor(getResources().getColor(R.color.background));

        if (ThemeUtils.isDarkMode(getContext())) {
            gradeSelectLayout.setBackgroundResource(R.drawable.bg_grade_select_night);
        } else {
            gradeSelectLayout.setBackgroundResource(R.drawable.bg_grade_select);
        }
        gradeText.setTextColor(getResources().getColor(R.color.text_b2));
        gradeIcon.setImageResource(R.drawable.ic_hai_pai_grade);
        if (fileDownloadHelper != null) {
            fileDownloadHelper.notifyDataSetChanged();
        }
        featureTitleText.setTextColor(getResources().getColor(R.color.engine_text));
        headerText.setTextColor(getResources().getColor(R.color.engine_text));

        WindowUtils.setLightStatusBar(getActivity().getWindow(), !ThemeUtils.isDarkMode(getContext()));
        // Restores the VIP icon in bot-similar mode to match onUpdateTitleView.
        if (isBotSimilarMode()) {
            showVipIcon();
        }
    }

    //智能体首页，写作范文、拍照答疑等Tab都隐藏
    public void showChatTitleMode() {
        // This resets the per-page state (eduSource, haiPaiChatPending, isSearchMode, lastEvent) so the
        // agent home starts clean.
        callWebEvent("hiddeHaipaiBottomArea", "yes");
        eduSource = "";
        haiPaiChatPending = false;
        isSearchMode = false;
        // The reverse of showChatTitle: rootLayout hidden and titleCenterLayout shown, with the
        // native tools and grade selector visible.
        rootLayout.setVisibility(View.GONE);
        titleCenterLayout.setVisibility(View.VISIBLE);
        agentTaskLayout.setVisibility(View.GONE);
        guideView.setVisibility(View.GONE);
        horizontalRecyclerView.setVisibility(View.GONE);
        setToolsVisible(true);
        featureTitleText.setVisibility(View.GONE);//隐藏内容title
        subTitleText.setVisibility(View.GONE);
        // Clears every header drawable, including the VIP icon; the pageHome branch of onPageShown
        // adds it back afterwards.
        headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        gradeSelectLayout.setVisibility(View.VISIBLE);
        lastEvent = "";
        if (isImageInputPending()) {
            ((HaiPaiChatPagerActivity) getActivity()).setBackgroundMode(true, false);
        }
    }

    public final void postShowGradeSelectDialog(ResHaipaiGrade bean) {
        // Posting lets callers on any thread use this, and the activity is checked when the
        // runnable runs rather than when it is posted, so a dialog is never shown on a finished or
        // released activity.
        MainThreadHandler mainThreadHandler = new MainThreadHandler();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (ActivityStateHelper.INSTANCE.isInvalid(activity)) {
                    return;
                }
                showGradeSelectDialog(bean);
            }
        });
    }

    public final void showGradeSelectDialog(ResHaipaiGrade bean) {
        // Uses the child fragment manager so the dialog belongs to this fragment; the chosen grade
        // is routed to onGradeSelected.
        GradeSelectDialog gradeSelectDialog = GradeSelectDialog.newInstance(bean);
        gradeSelectDialog.setOnGradeSelectedListener(this::onGradeSelected);
        gradeSelectDialog.show(getChildFragmentManager(), "GradeSelectDialog");
    }

    public final void showChatTitle(String title) {
        //显示工具栏
        setToolsVisible(true);
        titleCenterLayout.setVisibility(View.GONE);
        gradeSelectLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_title_right).setVisibility(View.VISIBLE);
        agentTaskLayout.setVisibility(View.GONE);
        guideView.setVisibility(View.VISIBLE);
        agentView.setVisibility(View.GONE);
        featureTitleText.setVisibility(View.VISIBLE);
        featureTitleText.setText(title);
        horizontalRecyclerView.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);
        if (isImageInputPending()) {
            ((HaiPaiChatPagerActivity) getActivity()).setBackgroundMode(false, false);
        }
    }

    public final void showHomeTitle(String title, boolean enableBack) {
        // Home pages hide the native tools and the right title area. enableBack reaches the
        // activity only when an image input is pending, and every call in onPageShown passes true.
        setToolsVisible(false);
        titleCenterLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_title_right).setVisibility(View.GONE);
        gradeSelectLayout.setVisibility(View.GONE);
        featureTitleText.setVisibility(View.VISIBLE);
        featureTitleText.setText(title);
        horizontalRecyclerView.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);
        if (isImageInputPending()) {

            ((HaiPaiChatPagerActivity) getActivity()).setBackgroundMode(false, enableBack);
        }
    }

    public final void updateGradeOnServer(String jsonString, String grade) {
        // On success the page, gradeText, gradeName and the stored bean all take the new grade,
        // the same steps as loadHaiPaiGrade's success path. The dialog only opens with the
        // non-null haiPaiGrade, so the bean exists here. On failure only a retry toast appears and
        // the previous grade stays in place.
        AMServer.updateHaiPaiGrade(jsonString, new AMRetrofitCallback() {
            @Override
            public void success(Object result) {
                Logger.debug("---- updateHaiPaiGrade  success =" + result);
                callWebEvent("sendGradeSelected", grade);
                gradeText.setText(grade);
                gradeName = grade;
                haiPaiGrade.setGrade(grade);

            }

            @Override
            public void failed(int code, String errorMsg) {
                Logger.debug("---- updateHaiPaiGrade  errorMsg=" + errorMsg);
                ToastUtils.showToastAsync("修改失败，请重试");
            }
        });
    }
}
