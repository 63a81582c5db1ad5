/*
 * Wraps each call to the backend HTTP service in a static helper. Each helper turns its arguments
 * into a request, starts it asynchronously, and hands the caller's AMRetrofitCallback to Retrofit,
 * so the result arrives there and not as a return value. Arguments take one of three forms: a
 * JSONObject serialized with toString, a String that is already JSON text and is sent verbatim, or
 * a bean or plain value passed straight to the service method. Bodies are built with OkHttp under
 * the application/json media type. No field or cache is shared between helpers, so they can be
 * called in any order. Three helpers check connectivity first and drop the request when the device
 * is offline.
 */
package com.torrator.qingyan.network;

import app.util.NetworkUtils;

import app.util3.AppContext;
import app.util3.ToastUtils;

import com.torrator.qingyan.bean.AgentToolsData;
import com.torrator.qingyan.bean.BotMenusResponseData;
import com.torrator.qingyan.bean.ChatRecommedTip;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.bean.ExperimentGroupData;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.bean.ItemMemoryBean;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.MainItemAgentData;
import com.torrator.qingyan.bean.MainItemLogoData;
import com.torrator.qingyan.bean.MqttAccessConfig;
import com.torrator.qingyan.bean.MyOrderFeedInfo;
import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.bean.PlusModeData;
import com.torrator.qingyan.bean.ReqConfirm;
import com.torrator.qingyan.bean.ReqDeleteAllMemory;
import com.torrator.qingyan.bean.ReqDeleteMemory;
import com.torrator.qingyan.bean.ReqMemoryEvaluate;
import com.torrator.qingyan.bean.ReqSearchMemory;
import com.torrator.qingyan.bean.ReqUpdateMemory;
import com.torrator.qingyan.bean.ResMemoryItem;
import com.torrator.qingyan.bean.ResUpdateMemory;
import com.torrator.qingyan.bean.ScoreActivityStatusData;
import com.torrator.qingyan.bean.ShareData;
import com.torrator.qingyan.bean.SubscribleData;
import com.torrator.qingyan.bean.UserProfile;
import com.torrator.qingyan.bean.VipTipData;
import com.torrator.qingyan.bean.agent.AgentPermissionData;
import com.torrator.qingyan.bean.agent.LLJHistoryResponse;
import com.torrator.qingyan.bean.agent.LLJUserInfo;
import com.torrator.qingyan.bean.agent.MyWorkDataResponse;
import com.torrator.qingyan.bean.aiimage.AIClearInfo;
import com.torrator.qingyan.bean.aiimage.HDDownloadInfo;
import com.torrator.qingyan.bean.aiimage.HDImageInfo;
import com.torrator.qingyan.bean.chatdata.ChatHistoryData;
import com.torrator.qingyan.bean.haipai.ResHaipaiGrade;
import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.bean.history.BotData;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.history.PartnerCreateResultData;
import com.torrator.qingyan.bean.history.TotalUnreadData;
import com.torrator.qingyan.bean.news.CheckResult;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.bean.order.AlipayInfo;
import com.torrator.qingyan.bean.order.TradeDetail;
import com.torrator.qingyan.bean.order.TradeDetailList;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.bean.order.WechatpayInfo;
import com.torrator.qingyan.bean.share.AssistantShareData;
import com.torrator.qingyan.bean.user.UserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Holds no state and only static helpers. Each call asks RetrofitUtil.getInstance() for the
 * service again instead of keeping it in a field, so whatever service that utility returns at call
 * time is the one used.
 */
public class AMServer {

    /**
     * The caller's JSONObject becomes the body unchanged, with no keys added here, so the caller
     * supplies every login field. The parameter must not be null, because toString is called on it
     * before anything is sent.
     */
    public static void loginByCyber(JSONObject parameter, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        // The media type carries no charset, so OkHttp encodes the string as UTF-8 and sends the
        // content type as application/json with charset utf-8 appended. The same holds for every
        // body built in this class.
        RequestBody requestBody = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        // enqueue returns at once, and the LoginData result or any transport failure is delivered
        // later through amRetrofitCallback. This method has nothing to return and does not wait.
        RetrofitUtil.getInstance().getRetrofitService().loginByCyber(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Builds the body the same way as loginByCyber but reaches the service's loginByweChat method.
     * The reply is also typed LoginData.
     */
    public static void loginByWecht(JSONObject parameter, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().loginByweChat(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Sends no body and takes no arguments, yet the chat status comes back typed as LoginData, the
     * same type the login helpers use.
     */
    public static void getChatStatus(AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getChatStatus().enqueue(amRetrofitCallback);
    }

    /**
     * The logout request carries only what the caller put in the JSONObject. Nothing in this class
     * clears local session data, before or after the reply.
     */
    public static void loginOut(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().loginOut(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * When the device reports no network, a toast is shown on the main thread and the method
     * returns without enqueuing anything. In that case amRetrofitCallback is never called, neither
     * success nor failure, so a caller that shows a loading state until the callback runs gets no
     * signal.
     */
    public static void topAssistant(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        // AppContext supplies the context for both the connectivity check and the toast, so this
        // path needs AppContext to be set up before it runs.
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不可用");
            return;
        }
        // Passes the id string to the String overload of the service's topAssistant. topAgent
        // instead reaches the RequestBody overload with a JSON body.
        RetrofitUtil.getInstance().getRetrofitService().topAssistant(assistantStr).enqueue(amRetrofitCallback);
    }

    /**
     * Applies the same offline guard and silent return as topAssistant, then passes the raw id
     * string to the service's cancelTopAssistant.
     */
    public static void cancelTopAssitant(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不可用");
            return;
        }
        RetrofitUtil.getInstance().getRetrofitService().cancelTopAssistant(assistantStr).enqueue(amRetrofitCallback);
    }

    /**
     * Applies the same offline guard as the two helpers above. It differs from cancelTopAssitant
     * only in the service method it reaches, cancelTopPlusAssistant.
     */
    public static void cancelTopPlusAssistant(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不可用");
            return;
        }
        RetrofitUtil.getInstance().getRetrofitService().cancelTopPlusAssistant(assistantStr).enqueue(amRetrofitCallback);
    }


    /**
     * Always asks for unread subscription entries with the fixed argument 10. Callers cannot
     * change that value through this helper.
     */
    public static void getUnreadSubscirbleList(AMRetrofitCallback<SubscribleData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getUnreadSubscrible(10).enqueue(amRetrofitCallback);
    }

    /**
     * Its name is close to getUnreadSubscirbleList, but this helper takes an assistant id, reaches
     * getAssistHistoryUnread and yields a Bot, not SubscribleData.
     */
    public static void getUnreadSubscribleList(String assistant, AMRetrofitCallback<Bot> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAssistHistoryUnread(assistant).enqueue(amRetrofitCallback);
    }

    /**
     * countCycles is forwarded as a string, with no parsing or range check here.
     */
    public static void getRecentHistory(String countCycles, AMRetrofitCallback<Bot> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getRecentHistory(countCycles).enqueue(amRetrofitCallback);
    }

    public static void getRecentAgentList(AMRetrofitCallback<BotData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getRecentAgentList().enqueue(amRetrofitCallback);
    }

    /**
     * ClawAgentData is also the result type of getAgentMoreConversationList, getAgentMoreList and
     * getClawAgentUseInfo, so one parser on the caller side can serve all four.
     */
    public static void getClawAgentList(AMRetrofitCallback<ClawAgentData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getClawAgentList().enqueue(amRetrofitCallback);
    }

    /**
     * Builds {"agent_id": agentId}. org.json drops a key whose value is null, so a null agentId
     * sends an empty object "{}" instead of failing here.
     */
    public static void createTopicConversation(String agentId, AMRetrofitCallback<PartnerCreateResultData> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        // Any exception from put is caught and ignored, and the request is still sent with
        // whatever keys were set. The same pattern recurs in every helper below that builds its
        // own JSONObject.
        try {
            jsonObject.put("agent_id", agentId);
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().createTopicConversation(requestBody).enqueue(amRetrofitCallback);

    }

    /**
     * Always sends starred as false. page and pageSize are forwarded unchecked, so for example
     * page 2 with pageSize 20 goes out exactly as given.
     */
    public static void getAgentMoreConversationList(int page, int pageSize, AMRetrofitCallback<ClawAgentData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAgentMoreConversationList(page, pageSize, false).enqueue(amRetrofitCallback);
    }

    /**
     * Makes the same service call as getAgentMoreConversationList, but the caller chooses starred.
     * Passing false produces exactly the request the other helper sends.
     */
    public static void getAgentMoreConversationListForPage(int page, int pageSize, boolean starred, AMRetrofitCallback<ClawAgentData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAgentMoreConversationList(page, pageSize, starred).enqueue(amRetrofitCallback);
    }

    public static void getAgentMoreList(AMRetrofitCallback<ClawAgentData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAgentMoreList().enqueue(amRetrofitCallback);
    }

    /**
     * The body is {"conversation_id": conversationId}, the same shape
     * cancelTopAgentMoreConversation sends. Only the service method differs between the two.
     */
    public static void topAgentMoreConversation(String conversationId, AMRetrofitCallback<Object> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("conversation_id", conversationId);
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().topAgentMoreConversation(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Sends the same single-key body as topAgentMoreConversation, routed to the cancel method. A
     * null id again yields "{}".
     */
    public static void cancelTopAgentMoreConversation(String conversationId, AMRetrofitCallback<Object> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("conversation_id", conversationId);
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().cancelTopAgentMoreConversation(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Puts both fields in one object. For example, id "c1" and title "Trip" give
     * {"conversation_id":"c1","title":"Trip"}. A null title omits that key instead of sending JSON
     * null.
     */
    public static void updateAgentMoreConversationTitle(String conversationId, String title, AMRetrofitCallback<Object> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("conversation_id", conversationId);
            jsonObject.put("title", title);
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().updateAgentMoreConversationTitle(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Wraps the one id in a single-element array under "conversation_ids", so "c1" becomes
     * {"conversation_ids":["c1"]}. The body shape allows several ids, but this helper always sends
     * exactly one.
     */
    public static void deleteAgentMoreConversation(String conversationId, AMRetrofitCallback<Object> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(conversationId);
            jsonObject.put("conversation_ids", array);
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().deleteAgentMoreConversation(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Takes no arguments. The unread total comes back as TotalUnreadData.
     */
    public static void getAgentTotalUnread(AMRetrofitCallback<TotalUnreadData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAgentTotalUnread().enqueue(amRetrofitCallback);
    }

    /**
     * Builds {"agent_id": agentId} itself and reaches deleteClawAgent. This differs from
     * delClawAgent, which takes caller-built JSON text and reaches delClawAgent.
     */
    public static void deleteClawAgent(String agentId, AMRetrofitCallback<Object> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("agent_id", agentId);
        } catch (Exception e) {
        }

        RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));

        RetrofitUtil.getInstance().getRetrofitService().deleteClawAgent(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * The body is {"group_id": groupId}, with the same null-drop and ignored-exception behaviour
     * as the other object-building helpers.
     */
    public static void deleteGroup(String groupId, AMRetrofitCallback<Object> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("group_id", groupId);
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().deleteGroup(requestBody).enqueue(amRetrofitCallback);
    }

    public static void getAgentTools(AMRetrofitCallback<AgentToolsData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAgentTools().enqueue(amRetrofitCallback);
    }

    /**
     * The string is sent verbatim as the JSON body, so the caller must pass serialized JSON, not a
     * bare id. Nothing here checks its shape. topAgent, cancleAgent, keepClawAgent and
     * delClawAgent take their string the same way.
     */
    public static void removeAgent(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(assistantStr, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().removeAssistant(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Reaches the RequestBody overload of topAssistant and, unlike topAssistant in this class, has
     * no connectivity check. When offline, the request is enqueued anyway and Retrofit reports the
     * I/O error to the callback's failure path.
     */
    public static void topAgent(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(assistantStr, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().topAssistant(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Reaches the service's cancleTopAssistant, which is not the cancelTopAssistant used by
     * cancelTopAssitant. The two take different argument types: a JSON body here, a raw id string
     * there.
     */
    public static void cancleAgent(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(assistantStr, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().cancleTopAssistant(requestBody).enqueue(amRetrofitCallback);
    }

    public static void keepClawAgent(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(assistantStr, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().keepClawAgent(requestBody).enqueue(amRetrofitCallback);
    }

    public static void delClawAgent(String assistantStr, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(assistantStr, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().delClawAgent(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Despite its name, this calls the service's updateMemory and passes the bean as given. No
     * RequestBody is built, so how it is encoded is left to the converter Retrofit was set up
     * with.
     */
    public static void addMemory(ReqUpdateMemory updateMemoryRequest, AMRetrofitCallback<ResUpdateMemory> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().updateMemory(updateMemoryRequest).enqueue(amRetrofitCallback);
    }

    /**
     * page and pageSize are forwarded without bounds checks, and the knowledge list comes back as
     * CloudKnowledgeData.
     */
    public static void getKnowledgeList(int page, int pageSize, AMRetrofitCallback<CloudKnowledgeData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getKnowledgeList(page, pageSize).enqueue(amRetrofitCallback);
    }

    /**
     * The id is a plain service argument here, not a JSON body, unlike most write helpers in this
     * class.
     */
    public static void cancleRecommend(String id, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().cancleRecommend(id).enqueue(amRetrofitCallback);
    }

    /**
     * Binding uses the same JSON-object body as the login helpers and replies with LoginData,
     * while unBindWeChat sends nothing and replies with Object.
     */
    public static void bindWeChat(JSONObject parameter, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().bindWeChat(requestBody).enqueue(amRetrofitCallback);
    }

    public static void unBindWeChat(AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().unBindWechat().enqueue(amRetrofitCallback);
    }

    /**
     * The service method is getAgentStatus, which takes the agent id as a plain argument. The
     * reply is typed AgentPermissionData.
     */
    public static void getAgentPermissionStatus(String agentId, AMRetrofitCallback<AgentPermissionData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAgentStatus(agentId).enqueue(amRetrofitCallback);
    }

    /**
     * Reaches getClawUseInfo and reuses ClawAgentData for the usage information.
     */
    public static void getClawAgentUseInfo(AMRetrofitCallback<ClawAgentData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getClawUseInfo().enqueue(amRetrofitCallback);
    }

    /**
     * The callback parameter has a different name from most helpers here, but it is passed to
     * enqueue exactly as in the others.
     */
    public static void getHomeTools(AMRetrofitCallback<BotMenusResponseData> retrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getHomeTools().enqueue(retrofitCallback);
    }

    /**
     * Sends the caller's object as the body. The reply is typed Object, so any data in it is left
     * for the callback to interpret.
     */
    public static void getLoginCode(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getLoginCode(body).enqueue(amRetrofitCallback);
    }

    /**
     * Marks the data-helper card (the news card of the history list) read; body {"type": type}.
     */
    public static void newCardRead(int type, AMRetrofitCallback<String> amRetrofitCallback) {
        // The reply is typed String, while most write helpers in this class use Object. The int
        // value is boxed into the object under "type".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (JSONException e) {
        }
        RequestBody body = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().newCardRead(body).enqueue(amRetrofitCallback);
    }

    /**
     * The phone helpers from here down all send the caller's JSONObject unchanged. The code
     * requests reply with Object, while login and verification reply with LoginData.
     */
    public static void phoneLogin(JSONObject parameter, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().phoneLogin(body).enqueue(amRetrofitCallback);
    }

    /**
     * Verifies the current number with whatever fields the caller supplies and yields LoginData,
     * as login does.
     */
    public static void verifyCurrentPhone(JSONObject parameter, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().verifyCurrentPhone(body).enqueue(amRetrofitCallback);
    }

    /**
     * The counterpart of verifyCurrentPhone for the new number. It uses the same body handling and
     * the same reply type.
     */
    public static void verifyNewPhone(JSONObject parameter, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().verifyNewPhone(body).enqueue(amRetrofitCallback);
    }

    /**
     * Requests a code for the current number. The reply is untyped Object.
     */
    public static void getCurrentPhoneCode(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getCurrentPhoneCode(body).enqueue(amRetrofitCallback);
    }

    /**
     * Requests a code for the new number, with the same body handling as getCurrentPhoneCode.
     */
    public static void getNewPhoneCode(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getNewPhoneCode(body).enqueue(amRetrofitCallback);
    }

    /**
     * Sends no code field of its own. Any fields come from the caller's object, and the reply is
     * LoginData.
     */
    public static void verifyNoCodePhone(JSONObject parameter, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().verifyNoCodePhone(body).enqueue(amRetrofitCallback);
    }

    /**
     * getMessageBadge returns the same NotificationData type through a different service method.
     */
    public static void getNotification(AMRetrofitCallback<NotificationData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getNotification().enqueue(amRetrofitCallback);
    }

    /**
     * Takes no arguments and sends no body. Marking all notifications read is left entirely to the
     * server.
     */
    public static void readAllNotification(AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().readAllNotification().enqueue(amRetrofitCallback);
    }

    /**
     * getPayUserInfo and getUserProfile also yield UserProfile, each through its own service
     * method.
     */
    public static void getAccountInfo(AMRetrofitCallback<UserProfile> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAccountInfo().enqueue(amRetrofitCallback);
    }

    /**
     * AlipayInfo is shared by this helper, checkDisCount, aiWalletSign, the three aiReWard helpers
     * and getAliPayInfo.
     */
    public static void getAlipayLoginAuth(AMRetrofitCallback<AlipayInfo> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAlipayLoginAuth().enqueue(amRetrofitCallback);
    }

    public static void getPlusModeState(AMRetrofitCallback<PlusModeData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getPlusModeState().enqueue(amRetrofitCallback);
    }

    public static void getVipTip(AMRetrofitCallback<VipTipData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getVipTip().enqueue(amRetrofitCallback);
    }

    public static void getMyOrderFeedinfo(AMRetrofitCallback<MyOrderFeedInfo> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getMyOrderFeedInfo().enqueue(amRetrofitCallback);
    }

    /**
     * Takes no arguments, and the discount check replies with AlipayInfo, not a type of its own.
     */
    public static void checkDisCount(AMRetrofitCallback<AlipayInfo> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().checkDisCount().enqueue(amRetrofitCallback);
    }

    public static void getPayUserInfo(AMRetrofitCallback<UserProfile> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getPayUserInfo().enqueue(amRetrofitCallback);
    }

    /**
     * The WeChat payment parameters come back as WechatpayInfo. The request body is the caller's
     * object unchanged.
     */
    public static void getWeChatPayInfo(JSONObject parameter, AMRetrofitCallback<WechatpayInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getWechatPayInfo(body).enqueue(amRetrofitCallback);
    }

    /**
     * Yields UserInfo, a different bean from the UserProfile returned by getAccountInfo and
     * getUserProfile.
     */
    public static void getUserinfo(AMRetrofitCallback<UserInfo> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getUserInfo().enqueue(amRetrofitCallback);
    }

    /**
     * Fetches MqttAccessConfig. This class makes no MQTT connection itself; it only hands the
     * config to the callback.
     */
    public static void getMqttAccessConfig(AMRetrofitCallback<MqttAccessConfig> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getMqttAccessConfig().enqueue(amRetrofitCallback);
    }

    public static void getMessageBadge(AMRetrofitCallback<NotificationData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getMessageBadge().enqueue(amRetrofitCallback);
    }

    /**
     * The nickname, avatar, home-tools and profile updates all send the caller's object unchanged
     * and reply with Object.
     */
    public static void upDateNickName(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().upDateNickName(body).enqueue(amRetrofitCallback);
    }

    public static void getUserProfile(AMRetrofitCallback<UserProfile> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getUserProfile().enqueue(amRetrofitCallback);
    }

    public static void upDateAvatar(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().upDateAvatar(body).enqueue(amRetrofitCallback);
    }

    public static void upDateHomeTools(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().upDateHomeTools(body).enqueue(amRetrofitCallback);
    }

    /**
     * Always asks for history with the fixed arguments 1 and 1. Callers cannot page through this
     * helper.
     */
    public static void getLLJHistory(AMRetrofitCallback<LLJHistoryResponse> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getLLJHistory(1, 1).enqueue(amRetrofitCallback);
    }

    public static void getLLJUserInfo(AMRetrofitCallback<LLJUserInfo> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getLLJUserInfo().enqueue(amRetrofitCallback);
    }

    /**
     * The string becomes the body verbatim and must already be JSON. The service method is spelled
     * logoffGetCode.
     */
    public static void lgooffGetCode(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().logoffGetCode(body).enqueue(amRetrofitCallback);
    }

    public static void upDateUserProfile(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().upDateUserProfile(body).enqueue(amRetrofitCallback);
    }

    /**
     * This helper and the three aiReWard helpers take caller-built JSON text and reply with
     * AlipayInfo.
     */
    public static void aiWalletSign(String parameter, AMRetrofitCallback<AlipayInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().aiWalletSign(body).enqueue(amRetrofitCallback);
    }

    public static void aiReWardSignStatus(String parameter, AMRetrofitCallback<AlipayInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().aiReWardSignStatus(body).enqueue(amRetrofitCallback);
    }

    public static void aiReWardStatus(String parameter, AMRetrofitCallback<AlipayInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().aiReWardStatus(body).enqueue(amRetrofitCallback);
    }

    public static void aiReWardUrl(String parameter, AMRetrofitCallback<AlipayInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().aiReWardUrl(body).enqueue(amRetrofitCallback);
    }

    /**
     * Sends caller-built JSON text as the body. The reply is untyped Object.
     */
    public static void applyRemoveIllegal(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().applyRemoveIllegal(body).enqueue(amRetrofitCallback);
    }

    /**
     * Device info is whatever the caller placed in the object. Nothing is collected from the
     * device here.
     */
    public static void upDateDeviceInfo(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().upDateDeviceInfo(body).enqueue(amRetrofitCallback);
    }

    public static void upDateCloudKnowOpenState(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().upDateCloudKnowOpenState(body).enqueue(amRetrofitCallback);
    }

    /**
     * The id is passed as a plain service argument with no body.
     */
    public static void assistantRead(String assistId, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().assistantRead(assistId).enqueue(amRetrofitCallback);
    }

    public static void uploadKnowledge(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().uploadKnowledge(body).enqueue(amRetrofitCallback);
    }

    /**
     * Despite the parameter name, the whole string is sent as the JSON body. A bare id with no
     * JSON wrapping would go out as is. getShareImg takes its string the same way.
     */
    public static void getShareContent(String shareId, AMRetrofitCallback<ShareData> amRetrofitCallback) {
        RequestBody body = RequestBody.create(shareId, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getShareContent(body).enqueue(amRetrofitCallback);
    }

    public static void getShareImg(String shareId, AMRetrofitCallback<ShareData> amRetrofitCallback) {
        RequestBody body = RequestBody.create(shareId, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getShareImg(body).enqueue(amRetrofitCallback);
    }

    /**
     * Creating a trade yields TradeInfo, a single trade's details yield TradeDetail, and the
     * continuation query yields TradeDetailList.
     */
    public static void createTrade(JSONObject parameter, AMRetrofitCallback<TradeInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().createTrade(body).enqueue(amRetrofitCallback);
    }

    public static void getTradeDetail(JSONObject parameter, AMRetrofitCallback<TradeDetail> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getTradeDetail(body).enqueue(amRetrofitCallback);
    }

    public static void getContinueTradeDetail(JSONObject parameter, AMRetrofitCallback<TradeDetailList> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getContinueTradeDetail(body).enqueue(amRetrofitCallback);
    }

    /**
     * Sends caller-built JSON text verbatim. The reply is untyped Object.
     */
    public static void cancleVip(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().cancleVip(body).enqueue(amRetrofitCallback);
    }

    /**
     * Both ids are plain service arguments, passed in the order cycleId then id.
     */
    public static void getChatHistoryData(String cycleId, String id, AMRetrofitCallback<ChatHistoryData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getChatHistoryData(cycleId, id).enqueue(amRetrofitCallback);
    }

    /**
     * The chat id string is sent verbatim as the JSON body, so it must already be JSON text.
     */
    public static void stopStream(String chatId, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(chatId, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().stopStream(body).enqueue(amRetrofitCallback);
    }

    public static void closePay(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().closePay(body).enqueue(amRetrofitCallback);
    }

    /**
     * page and pageSize are forwarded unchecked, and the result is MyWorkDataResponse.
     */
    public static void getAIImageList(int page, int pageSize, AMRetrofitCallback<MyWorkDataResponse> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAIImageList(page, pageSize).enqueue(amRetrofitCallback);
    }

    /**
     * The bean goes to the service unchanged. Its encoding is left to Retrofit's converter, as in
     * addMemory.
     */
    public static void memoryNegativeFeedback(ReqMemoryEvaluate reqMemoryEvaluate, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().memoryNegativeFeedback(reqMemoryEvaluate).enqueue(amRetrofitCallback);
    }

    public static void getAliPayInfo(JSONObject parameter, AMRetrofitCallback<AlipayInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getAliPayInfo(body).enqueue(amRetrofitCallback);
    }

    /**
     * Sends the caller's object and yields HDImageInfo. getHdDownloadTimes below yields
     * HDDownloadInfo.
     */
    public static void getHudImg(JSONObject parameter, AMRetrofitCallback<HDImageInfo> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getHudImg(body).enqueue(amRetrofitCallback);
    }

    public static void submitNegativeFeedback(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().submitNegativeFeedback(body).enqueue(amRetrofitCallback);
    }

    public static void getHdDownloadTimes(AMRetrofitCallback<HDDownloadInfo> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getHdDownloadTimes().enqueue(amRetrofitCallback);
    }

    /**
     * locationInfo is a plain string argument, not a body, so its format is whatever the caller
     * built.
     */
    public static void getHomeBottomData(String locationInfo, AMRetrofitCallback<HomeBottomData> retrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getHomeBottomTip(locationInfo).enqueue(retrofitCallback);
    }

    /**
     * Same reply type as getHomeBottomData, keyed by assistant id instead of location.
     */
    public static void getAssistantBottomData(String assistantId, AMRetrofitCallback<HomeBottomData> retrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAssistantBottomTip(assistantId).enqueue(retrofitCallback);
    }

    /**
     * The hideMore flag is forwarded to the service as is.
     */
    public static void getMainAssistList(boolean hideMore, AMRetrofitCallback<MainItemAgentData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getMainAssistList(hideMore).enqueue(amRetrofitCallback);
    }

    /**
     * The logo flag is forwarded as is, and the reply is MainItemLogoData.
     */
    public static void getMainLogo(boolean logo, AMRetrofitCallback<MainItemLogoData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getMainLogo(logo).enqueue(amRetrofitCallback);
    }

    public static void getExperimenta(AMRetrofitCallback<ExperimentGroupData> retrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getExperimenta().enqueue(retrofitCallback);

    }

    /**
     * The TTS config reply is untyped Object, so the callback must interpret it.
     */
    public static void getTTSConfig(AMRetrofitCallback<Object> retrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getTTSConfig().enqueue(retrofitCallback);
    }

    /**
     * The phone id string is sent verbatim as the JSON body, so the caller must wrap it in JSON
     * first.
     */
    public static void getGuestInfoNoLogin(String phoneId, AMRetrofitCallback<LoginData> amRetrofitCallback) {
        RequestBody body = RequestBody.create(phoneId, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().getGuestInfoNoLogin(body).enqueue(amRetrofitCallback);
    }

    /**
     * Always passes the fixed scope "main_chat". Memory for other scopes is not reachable through
     * this helper.
     */
    public static void getMemoryList(AMRetrofitCallback<ResMemoryItem> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getMemoryList("main_chat").enqueue(amRetrofitCallback);
    }

    /**
     * This helper and the delete, delete-all and search memory helpers below pass their request
     * beans straight to the service. No RequestBody is built here.
     */
    public static void updateMemoryConfirmAdd(ReqConfirm reqConfirm, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().updateMemoryConfirmAdd(reqConfirm).enqueue(amRetrofitCallback);
    }

    public static void deleteMemory(ReqDeleteMemory reqDeleteMemory, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().deleteMemory(reqDeleteMemory).enqueue(amRetrofitCallback);
    }

    public static void deleteAllMemory(ReqDeleteAllMemory reqReqDeleteAllMemory, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().deleteAllMemory(reqReqDeleteAllMemory).enqueue(amRetrofitCallback);
    }

    /**
     * The result is typed as a list of ItemMemoryBean, the only helper in this class whose
     * callback receives a List.
     */
    public static void searchMemory(ReqSearchMemory reqSearchMemory, AMRetrofitCallback<List<ItemMemoryBean>> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().searchMemory(reqSearchMemory).enqueue(amRetrofitCallback);
    }

    /**
     * Interrupt and close both take caller-built JSON text. Close reaches the service's
     * digitalHumanExitRoom.
     */
    public static void interruptDigitalHuman(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().interruptDigitalHuman(body).enqueue(amRetrofitCallback);
    }

    public static void closeDigitalHuman(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().digitalHumanExitRoom(body).enqueue(amRetrofitCallback);
    }

    /**
     * The flag is passed as a plain argument and not wrapped in a body.
     */
    public static void updateMemorySaveState(boolean enable_memory, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().updateMemorySaveState(enable_memory).enqueue(amRetrofitCallback);
    }


    public static void getWelcomeInfo(AMRetrofitCallback<HomeWelcomeData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAppWelcomeInfo().enqueue(amRetrofitCallback);
    }

    /**
     * ids is sent verbatim as the JSON body, so the caller must serialize the id collection into
     * JSON text first.
     */
    public static void delDrawHistoryRecordList(String ids,AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody body = RequestBody.create(ids, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().delDrawHistoryRecordList(body).enqueue(amRetrofitCallback);
    }

    /**
     * Sends the caller's object. The check result comes back as CheckResult, while updateTag and
     * updateStatDisallowed reply with Object.
     */
    public static void checkTag(JSONObject parameter, AMRetrofitCallback<CheckResult> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().checkTag(requestBody).enqueue(amRetrofitCallback);
    }

    public static void updateTag(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().updateTag(requestBody).enqueue(amRetrofitCallback);
    }

    public static void updateStatDisallowed(JSONObject parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter.toString(), MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().updateStatDisallowed(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * This helper, updateHaiPaiGrade and updateLLJUserInfo send caller-built JSON text verbatim
     * and reply with Object.
     */
    public static void updateExamPager(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().updateExamPager(requestBody).enqueue(amRetrofitCallback);
    }

    public static void updateHaiPaiGrade(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().updateHaiPaiGrade(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * Reads the grade with the agent id as a plain argument and yields ResHaipaiGrade.
     */
    public static void getHaiPaiGrade(String agentId, AMRetrofitCallback<ResHaipaiGrade> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getHaiPaiGrade(agentId).enqueue(amRetrofitCallback);
    }

    public static void updateLLJUserInfo(String parameter, AMRetrofitCallback<Object> amRetrofitCallback) {
        RequestBody requestBody = RequestBody.create(parameter, MediaType.parse("application/json"));
        RetrofitUtil.getInstance().getRetrofitService().updateLLJUserInfo(requestBody).enqueue(amRetrofitCallback);
    }

    /**
     * The clear count is typed AIClearInfo, while getAIEraseTimes below gets an untyped Object.
     */
    public static void getAIClearTimes(AMRetrofitCallback<AIClearInfo> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAIClearTimes().enqueue(amRetrofitCallback);
    }

    public static void getAIEraseTimes(AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getAIEraseTimes().enqueue(amRetrofitCallback);
    }

    public static void getNewsTag(AMRetrofitCallback<NewsTags> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getNewsTag().enqueue(amRetrofitCallback);

    }

    /**
     * The id is a plain argument, and the task group reply is untyped Object.
     */
    public static void getTaskGroup(String id, AMRetrofitCallback<Object> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getTaskGroup(id).enqueue(amRetrofitCallback);
    }

    public static void getScoreActivityStatus(AMRetrofitCallback<ScoreActivityStatusData> amRetrofitCallback) {
        RetrofitUtil.getInstance().getRetrofitService().getScoreActivityStatus().enqueue(amRetrofitCallback);
    }

    /**
     * Unlike the void helpers, returns the Call it has already enqueued, so callers may keep it to
     * cancel. Retrofit lets a Call run only once, so the returned Call must not be enqueued or
     * executed again; clone it for a retry. The body is {"assistant_id": agentId}.
     */
    public static Call<AMResponseData<AssistantShareData>> getShare(String agentId, AMRetrofitCallback<AssistantShareData> amRetrofitCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("assistant_id", agentId);
        } catch (JSONException e) {
        }
        RequestBody body = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
        Call<AMResponseData<AssistantShareData>> assistantData = RetrofitUtil.getInstance().getRetrofitService().getAssistantShare(body);
        // The Call is enqueued before it is returned, so the request is already in flight when the
        // caller receives it.
        assistantData.enqueue(amRetrofitCallback);
        return assistantData;
    }

    /**
     * Like getShare, returns the already-enqueued Call. The conversation id is a plain argument,
     * not a body.
     */
    public static Call<AMResponseData<ChatRecommedTip>> getChatRecommend(String conversationId, AMRetrofitCallback<ChatRecommedTip> amRetrofitCallback) {
        Call<AMResponseData<ChatRecommedTip>> call = RetrofitUtil.getInstance().getRetrofitService().getChatRecommend(conversationId);
        call.enqueue(amRetrofitCallback);
        return call;
    }
}
