/*
 * Routes a tapped push to a screen. handleJPushData first sends any message whose assistant_id
 * passes AgentTypeChecker.isLljAgent to LLJChatPagerActivity, going through login when needed;
 * otherwise it switches on jPushData.action and calls one opener per case. Most openers build an
 * Intent to ChatPagerActivity with a "bot_key" that selects the screen mode and a "bot_data"
 * string, copy back-navigation extras from the launching Activity's Intent, and start it. msgJson
 * is the raw push JSON, while jPushData.params is a separate JSON string holding per-action
 * fields. Several branches post their work to the main thread, so JSON errors inside those tasks
 * are caught there and never reach the caller.
 */
package push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import auth.LoginManager;

import app.util.StringUtils;

import com.torrator.qingyan.bean.JPushData;
import com.torrator.qingyan.history.ClawChatRoute;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.llj.LLJChatPagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.setting.CWebviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.BackUrlUtil;
import app.util3.JsonUtils;
import app.util3.MainThreadHandler;
import app.util3.UrlGuard;

import app.logging.Logger;

/**
 * 推送消息到达后的导航路由：按 action 跳转到对应的业务页面。
 */
public abstract class PushNavigator {

    /**
     * 按 {@code jPushData.action} 分发到对应的导航器，完成推送消息到业务页面的跳转。
     * 路上可能需要登录的分支自行处理登录态检查。
     *
     * @param jPushData 推送携带的业务数据
     * @param msgJson   推送原文 JSON 字符串，部分分支（assistant_id 判定 / 透传回原对话）需要用到
     * @param context   跳转使用的 Activity
     */
    public static void handleJPushData(JPushData jPushData, String msgJson, Activity context)
            throws JSONException {
        if (jPushData == null) {
            return;
        }

        Logger.debug("JPushUtil", "action" + jPushData.action + JsonUtils.toJson(jPushData));

        // If msgJson fails to parse, the error is logged and routing falls through to the action
        // switch; only the LLJ check depends on this parse.
        if (!TextUtils.isEmpty(msgJson)) {
            try {
                JSONObject jsonObject = new JSONObject(msgJson);
                String agentId = jsonObject.optString("assistant_id");
                if (AgentTypeChecker.isLljAgent(agentId)) {
                    // This check runs first and overrides the action switch, whatever the action
                    // says. The JSON is re-serialized and passed on as bot_data.
                    openAgentOrLogin(context, jsonObject.toString(), jPushData);
                    return;
                }
            } catch (JSONException e) {
                Logger.error("JPushUtil", "parse json error", e);
            }
        }

        // An action that matches no case leaves the method without navigating.
        switch (jPushData.action) {
            case "open_agentmore":
                openClawConversation(context, jPushData, msgJson);
                break;

            case "open_conversation": // 历史会话记录页恢复
                openHistoryRecord(context, jPushData, msgJson);
                break;

            case "normal_conversation": // 通用会话跳转，直接进入新建会话；params 空时不跳转
                if (!TextUtils.isEmpty(jPushData.params)) {
                    JSONObject jsonObject = new JSONObject(jPushData.params);
                    // This branch is not inside a try, so params without "text" makes getString
                    // throw JSONException out of handleJPushData.
                    String text = jsonObject.getString("text");
                    if (!TextUtils.isEmpty(text)) {
                        // The Activity is started on the main looper after handleJPushData has
                        // returned.
                        new Handler(Looper.getMainLooper()).post(() -> openEditPromptChat(text, context));
                    }
                }
                break;
            case "normal_with_prompt_conversation":
                navigateToNormalAgent(context, jPushData, msgJson);
                break;
            case "qingying_conversation":
                openQingyingConversation(context, jPushData, msgJson);
                break;
            case "news_conversation": // 新闻会话
                if (!TextUtils.isEmpty(jPushData.params)) {
                    JSONObject jsonObject = new JSONObject(jPushData.params);
                    new Handler(Looper.getMainLooper()).post(() -> openNewsPromptChat(context, jPushData));
                }
                break;
            case "aiu_conversation":
                if (!TextUtils.isEmpty(jPushData.params)) {
                    JSONObject jsonObject = new JSONObject(jPushData.params);
                    new Handler(Looper.getMainLooper()).post(() -> openAiuPromptChat(context, jPushData));
                }
                break;
            case "img_conversation":
                if (!TextUtils.isEmpty(jPushData.params)) {
                    JSONObject jsonObject = new JSONObject(jPushData.params);
                    // A non-empty share_convo_id wins: params go through unchanged in
                    // preset_community_prompt mode and the method returns. Otherwise the
                    // text-prompt path below runs.
                    if (!TextUtils.isEmpty(jsonObject.has("share_convo_id")
                            ? jsonObject.getString("share_convo_id") : "")) {
                        Intent intent = new Intent(context, ChatPagerActivity.class);
                        intent.putExtra("bot_key", "preset_community_prompt");
                        intent.putExtra("bot_data", jPushData.params);
                        BackUrlUtil.copyBackExtras(context.getIntent(), intent);
                        context.startActivity(intent);
                        return;
                    }
                    // "text" is used when real_prompt is absent or empty.
                    String text = jsonObject.optString("real_prompt");
                    if (TextUtils.isEmpty(text)) {
                        // When real_prompt is empty and "text" is missing too, getString throws
                        // JSONException to the caller.
                        text = jsonObject.getString("text");
                    }
                    if (!TextUtils.isEmpty(text)) {
                        // The prompt is space-encoded before it becomes bot_data, the same way
                        // openEditPromptChat does it.
                        String msg = StringUtils.encodeSpaces(text);
                        Logger.debug("JPushUtil", "推送文案" + msg);

                        Intent intent = new Intent(context, ChatPagerActivity.class);
                        intent.putExtra("bot_key", "edit_community_prompt");
                        intent.putExtra("bot_data", msg);
                        BackUrlUtil.copyBackExtras(context.getIntent(), intent);
                        context.startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * A logged-out user is sent to login, and only the LLJChatPagerActivity class name is stored
     * as pending params in LoginManager; a null context does nothing.
     */
    public static void openAgentOrLogin(Activity context, String jsonString, JPushData jPushData) {
        if (context == null) {
            return;
        }
        if (!AppConfig.getInstance().isLoggedIn()) {
            Bundle bundle = new Bundle();
            bundle.putString("login_manager_params_activityName", LLJChatPagerActivity.class.getName());
            LoginManager.getInstance().setPendingParams(bundle);
            LoginActivity.gotoLoginActivity(context);
            return;
        }
        gotoLLJAgent(context, jsonString, jPushData);
    }

    /**
     * Used by normal_conversation: the text is space-encoded and opened in edit_community_prompt
     * mode, the same mode the img_conversation text path builds inline.
     */
    public static void openEditPromptChat(String text, Activity context) {
        String msg = StringUtils.encodeSpaces(text);
        Intent intent = new Intent(context, ChatPagerActivity.class);
        intent.putExtra("bot_key", "edit_community_prompt");
        intent.putExtra("bot_data", msg);
        BackUrlUtil.copyBackExtras(context.getIntent(), intent);
        context.startActivity(intent);
    }

    /**
     * The aiu and news openers differ only in bot_key; both pass params through unchanged as
     * bot_data.
     */
    public static void openAiuPromptChat(Activity context, JPushData jPushData) {
        Intent intent = new Intent(context, ChatPagerActivity.class);
        intent.putExtra("bot_key", "aiu_community_prompt");
        intent.putExtra("bot_data", jPushData.params);
        BackUrlUtil.copyBackExtras(context.getIntent(), intent);
        context.startActivity(intent);
    }

    public static void openNewsPromptChat(Activity context, JPushData jPushData) {
        Intent intent = new Intent(context, ChatPagerActivity.class);
        intent.putExtra("bot_key", "news_community_prompt");
        intent.putExtra("bot_data", jPushData.params);
        BackUrlUtil.copyBackExtras(context.getIntent(), intent);
        context.startActivity(intent);
    }

    /**
     * Nothing happens when params is empty. Any failure while parsing msgJson or params is logged
     * and nothing opens.
     */
    public static void openHistoryRecord(Activity context, JPushData jPushData, String msgJson) {
        if (!TextUtils.isEmpty(jPushData.params)) {
            try {
                JSONObject jsonObject = new JSONObject(msgJson);
                String assistantId = jsonObject.optString("assistant_id");
                JSONObject sendObject = new JSONObject(jPushData.params);
                // 构造跳转所需的会话数据
                sendObject.put("id", sendObject.optString("conversation_id", ""));
                sendObject.put("assistant_id", assistantId);
                sendObject.put("navigate_from", "native");
                sendObject.put("subscribe_is_read", false);
                sendObject.put("from_push", true);

                Intent chatIntent = new Intent(context, ChatPagerActivity.class);
                chatIntent.putExtra("bot_key", "history_record_to_bot_details");
                chatIntent.putExtra("bot_data", sendObject.toString());
                context.startActivity(chatIntent);
            } catch (Exception e) {
                Logger.logException("parse to agent conversation error", e);
            }
        }
    }

    public static void openClawConversation(Activity activity, JPushData jPushData, String msgJson) {
        // A logged-out user only sees the login screen; no pending navigation is recorded here.
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(activity);
            return;
        }
        if (!TextUtils.isEmpty(jPushData.params)) {
            try {
                JSONObject sendObject = new JSONObject(jPushData.params);
                String agent_id = sendObject.optString("agent_id");
                String conversation_id = sendObject.optString("conversation_id", "");
                String history_id = sendObject.optString("history_id", "");
                Logger.debug("JPushUtil", "action" + agent_id + conversation_id + history_id);
                // agent_id, conversation_id and history_id each default to "" when absent from
                // params.
                ClawChatRoute.open(activity, agent_id, conversation_id, false, false, history_id);
            } catch (Exception e) {
                Logger.logException("parse to agent conversation error", e);
            }
        }
    }

    /**
     * A null activity, null data or empty msgJson returns before anything is posted.
     */
    public static void navigateToNormalAgent(Activity activity, JPushData jPushData, String msgJson) {
        if (activity == null) {
            return;
        }
        if (jPushData == null) {
            return;
        }
        if (TextUtils.isEmpty(msgJson)) {
            return;
        }
        String finalParams = jPushData.params;
        // The work runs later on MainThreadHandler; params is captured in a local so the anonymous
        // class can read it.
        new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If msgJson is not valid JSON, the task ends without navigating.
                    JSONObject msg = new JSONObject(msgJson);
                    try {
                        // If params is not valid JSON, a warning is logged and msgJson is still
                        // forwarded as agent data, without the copied prompt fields.
                        JSONObject params = new JSONObject(finalParams);
                        msg.put("real_prompt",
                                params.optString("real_prompt"));
                        msg.put("send_prompt",
                                params.optString("send_prompt"));
                        msg.put("is_networking", params.optString("is_networking", ""));
                        msg.put("is_zero", params.optString("is_zero", ""));

                        // A non-empty url takes over the branch. It opens in CWebviewActivity only
                        // when UrlGuard.isTrustedHost accepts it, and either way the chat screen
                        // is not opened.
                        String url = params.optString("url");
                        String title = params.optString("title", "");
                        if (!TextUtils.isEmpty(url)) {
                            if (UrlGuard.isTrustedHost(url)) {
                                Intent webIntent = new Intent(activity, CWebviewActivity.class);
                                webIntent.putExtra("url", url);
                                webIntent.putExtra("title", title);
                                activity.startActivity(webIntent);
                            }

                            return;
                        }
                    } catch (JSONException e) {
                        Logger.warn("JPushUtil navigationToNormalAgent params is not valid json: " + e.getMessage());
                    }

                    String agentDataStr = msg.toString();

                    Intent agentIntent = new Intent(activity, ChatPagerActivity.class);
                    agentIntent.putExtra("bot_key", "from_intelligent_agent_share");
                    agentIntent.putExtra("bot_data", agentDataStr);
                    BackUrlUtil.copyBackExtras(activity.getIntent(), agentIntent);
                    activity.startActivity(agentIntent);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * This has the same null and empty guards as navigateToNormalAgent, but here params must also
     * parse, or nothing opens.
     */
    public static void openQingyingConversation(Activity activity, JPushData jPushData, String msgJson) {
        if (activity == null) {
            return;
        }
        if (jPushData == null) {
            return;
        }
        if (TextUtils.isEmpty(msgJson)) {
            return;
        }
        String finalParams = jPushData.params;
        new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject msg = new JSONObject(msgJson);
                    String assistantId = msg.optString("assistant_id");
                    // The whole params object, tagged with source "push", is nested as a string
                    // under real_prompt. For example, params {"p":"x"} yields a real_prompt string
                    // holding p "x" and source "push".
                    JSONObject params = new JSONObject(finalParams);
                    params.put("source", "push");
                    msg.put("real_prompt", params.toString());
                    // Tool-center agents also get video_generated and chatId lifted to the top
                    // level ("" when absent) and open in from_tool_center_to_bot mode. Every other
                    // assistant uses from_intelligent_agent_share mode, like
                    // navigateToNormalAgent.
                    if (AgentTypeChecker.isToolCenterAgent(assistantId)) {
                        msg.put("video_generated", params.optString("video_generated"));
                        msg.put("chatId", params.optString("chatId"));
                        // 跳转到对应的工具详情页
                        Intent toolCenterIntent = new Intent(activity, ChatPagerActivity.class);
                        toolCenterIntent.putExtra("bot_key", "from_tool_center_to_bot");
                        toolCenterIntent.putExtra("bot_data", msg.toString());
                        BackUrlUtil.copyBackExtras(activity.getIntent(), toolCenterIntent);
                        activity.startActivity(toolCenterIntent);

                    } else {
                        String agentDataStr = msg.toString();
                        Intent agentIntent = new Intent(activity, ChatPagerActivity.class);
                        agentIntent.putExtra("bot_key", "from_intelligent_agent_share");
                        agentIntent.putExtra("bot_data", agentDataStr);
                        BackUrlUtil.copyBackExtras(activity.getIntent(), agentIntent);
                        activity.startActivity(agentIntent);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * chat_source defaults to 0 when params lacks it. If params is not valid JSON, the error is
     * logged and no Activity starts. bot_data is the caller's JSON string, not params.
     */
    public static void gotoLLJAgent(Activity activity, String jsonString, JPushData jPushData) {
        try {
            int chatSource = new JSONObject(jPushData.params).optInt("chat_source", 0);
            Intent intent = new Intent(activity, LLJChatPagerActivity.class);
            intent.putExtra("bot_key", "from_tool_center_to_bot");
            intent.putExtra("bot_data", jsonString);
            intent.putExtra("chat_source", chatSource);
            BackUrlUtil.copyBackExtras(activity.getIntent(), intent);
            activity.startActivity(intent);
        } catch (JSONException e) {
            Logger.error("JPushUtil", "realGotoLLJAgent construct json failed", e);
        }
    }
}
