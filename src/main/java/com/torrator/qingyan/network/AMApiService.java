/*
 * Declares the Retrofit contract for the app's backend. Each abstract method pairs one HTTP verb
 * and a relative path with a reply type wrapped in AMResponseData<T>, and the path is resolved
 * against the base URL of whichever Retrofit instance creates the proxy. Every method except
 * search returns a Call, which sends nothing until it is executed or enqueued and can run only
 * once, so a retry needs clone(). Request data travels as @Path segments, @Query parameters or an
 * @Body payload: a RequestBody is sent as-is, while the memory bean arguments go through the
 * configured converter. Several paths are declared more than once with different reply types or
 * parameters, so the method a caller picks decides how the same reply is parsed.
 */
package com.torrator.qingyan.network;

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
import com.torrator.qingyan.bean.PromptOptResponseData;
import com.torrator.qingyan.bean.QuestionPositionData;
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
import com.torrator.qingyan.bean.agent.AIImageData;
import com.torrator.qingyan.bean.agent.AgentListData;
import com.torrator.qingyan.bean.agent.AgentPermissionData;
import com.torrator.qingyan.bean.agent.AgentSubscribeResponse;
import com.torrator.qingyan.bean.agent.AgentTaskConfig;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.bean.agent.AssistantAverageScore;
import com.torrator.qingyan.bean.agent.AssistantFeedbackInfoWrapper;
import com.torrator.qingyan.bean.agent.AssistantMeetCondition;
import com.torrator.qingyan.bean.agent.AssistantStatus;
import com.torrator.qingyan.bean.agent.LLJCallBgmItem;
import com.torrator.qingyan.bean.agent.LLJGreetingData;
import com.torrator.qingyan.bean.agent.LLJHistoryResponse;
import com.torrator.qingyan.bean.agent.LLJUserInfo;
import com.torrator.qingyan.bean.agent.MyWorkDataResponse;
import com.torrator.qingyan.bean.aiimage.AIClearInfo;
import com.torrator.qingyan.bean.aiimage.HDDownloadInfo;
import com.torrator.qingyan.bean.aiimage.HDImageInfo;
import com.torrator.qingyan.bean.chatdata.ChatHistoryData;
import com.torrator.qingyan.bean.haipai.ImageToTextData;
import com.torrator.qingyan.bean.haipai.ResHaipaiGrade;
import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.bean.history.BotData;
import com.torrator.qingyan.bean.history.BotList;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.history.PartnerCompleteResultData;
import com.torrator.qingyan.bean.history.PartnerCreateBaseInfoData;
import com.torrator.qingyan.bean.history.PartnerCreateResultData;
import com.torrator.qingyan.bean.history.PartnerTemplateListData;
import com.torrator.qingyan.bean.history.SearchHistoryData;
import com.torrator.qingyan.bean.history.TotalUnreadData;
import com.torrator.qingyan.bean.history.XiaoZhiList;
import com.torrator.qingyan.bean.model.AvailableModelsData;
import com.torrator.qingyan.bean.news.CheckResult;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.bean.oaid.ClientConfigData;
import com.torrator.qingyan.bean.oaid.OaidUpdateData;
import com.torrator.qingyan.bean.order.AlipayInfo;
import com.torrator.qingyan.bean.order.TradeDetail;
import com.torrator.qingyan.bean.order.TradeDetailList;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.bean.order.WechatpayInfo;
import com.torrator.qingyan.bean.points.PointsConsumeModeConfig;
import com.torrator.qingyan.bean.share.AssistantShareData;
import com.torrator.qingyan.bean.studymode.SubAccountData;
import com.torrator.qingyan.bean.studymode.SubAccountStatus;
import com.torrator.qingyan.bean.taskshare.VerifyTaskShareCodeResult;
import com.torrator.qingyan.bean.texthint.ImProveData;
import com.torrator.qingyan.bean.tts.TimbreCloneText;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.tts.TimbreList;
import com.torrator.qingyan.bean.tts.TimbrePreCheckInfo;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.bean.video.qingying.MemberInfo;
import com.torrator.qingyan.bean.video.qingying.QingyingListData;
import com.torrator.qingyan.bean.voicecall.LiveChatData;
import com.torrator.qingyan.bean.voicecall.LiveConfigData;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import okhttp3.RequestBody;

public interface AMApiService {
    /**
     * Posts a raw body to a path ending in .gif. The reply data is typed as Object, so only the
     * AMResponseData envelope around it has typed fields.
     */
    @POST("bdms/p.gif")
    Call<AMResponseData<Object>> analysis(@Body RequestBody body);

    /**
     * Reply data is left as Object, so callers can read only the envelope and get no typed login
     * fields from this request.
     */
    @POST("user-api/user/login_captcha")
    Call<AMResponseData<Object>> getLoginCode(@Body RequestBody body);

    /**
     * phoneLogin, the two login methods after it, getGuestInfoNoLogin, getChatStatus, bindWeChat
     * and the three phone verification methods all parse into LoginData. Changing that bean
     * therefore affects each of these flows at once.
     */
    @POST("user-api/user/phone_login")
    Call<AMResponseData<LoginData>> phoneLogin(@Body RequestBody body);

    @POST("user-api/user/wechat_login")
    Call<AMResponseData<LoginData>> loginByweChat(@Body RequestBody body);

    @POST("user-api/user/cyber_identity_login")
    Call<AMResponseData<LoginData>> loginByCyber(@Body RequestBody body);


    @POST("user-api/guest/access")
    Call<AMResponseData<LoginData>> getGuestInfoNoLogin(@Body RequestBody body);

    /**
     * This is a plain GET with no arguments, yet its reply is parsed as LoginData rather than a
     * chat-specific bean.
     */
    @GET("mainchat-api/guest/chat_status")
    Call<AMResponseData<LoginData>> getChatStatus();

    @POST("user-api/user/logout")
    Call<AMResponseData<Object>> loginOut(@Body RequestBody body);

    @POST("user-api/user/logoff_captcha")
    Call<AMResponseData<Object>> logoffGetCode(@Body RequestBody body);

    @GET("feed-api/welcome/app_info")
    Call<AMResponseData<HomeWelcomeData>> getAppWelcomeInfo();

    @GET("feed-api/welcome/toolkit")
    Call<AMResponseData<AgentToolsData>> getAgentTools();

    @GET("feed-api/welcome/v3/assistant_list")
    Call<AMResponseData<MainItemAgentData>> getMainAssistList(@Query("first") boolean isFirst);

    @GET("feed-api/welcome/v3/mascot_info")
    Call<AMResponseData<MainItemLogoData>> getMainLogo(@Query("first") boolean isFirst);

    @GET("feed-api/welcome/v3/notification")
    Call<AMResponseData<NotificationData>> getNotification();

    @POST("feed-api/welcome/v3/assistant_read/{assistant_id}")
    Call<AMResponseData<Object>> assistantRead(@Path("assistant_id") String assistantId);

    /**
     * GET and POST share this path. getNewsTag reads the tag list, and updateTag below writes it
     * with a body.
     */
    @GET("feed-api/news/subscription/tag/list")
    Call<AMResponseData<NewsTags>> getNewsTag();

    @POST("feed-api/news/subscription/tag/list")
    Call<AMResponseData<Object>> updateTag(@Body RequestBody body);

    @POST("feed-api/news/subscription/tag/check")
    Call<AMResponseData<CheckResult>> checkTag(@Body RequestBody body);

    /**
     * The reply data is a String, not a bean, so the converter must be able to turn the data field
     * into a String.
     */
    @POST("feed-api/news/card/read")
    Call<AMResponseData<String>> newCardRead(@Body RequestBody body);

    @POST("feed-api/welcome/v3/recommend_ignore/{assistant_id}")
    Call<AMResponseData<Object>> cancleRecommend(@Path("assistant_id") String assistantId);

    @GET("member-api/member/member_info")
    Call<AMResponseData<MemberInfo>> getMemberInfo(@Query("member_type") int memberType, @Query("assistant_id") String assistantId);

    @GET("member-api/member/score_activity_status")
    Call<AMResponseData<ScoreActivityStatusData>> getScoreActivityStatus();

    @GET("feed-api/assistant_top/v3/recent_list")
    Call<AMResponseData<BotData>> getRecentAgentList();

    @GET("agent-api/conversation/total_unread")
    Call<AMResponseData<TotalUnreadData>> getAgentTotalUnread();

    /**
     * getRecentHistory and getAssistHistoryUnread both parse into Bot. The first sends the id as a
     * query parameter, the second as a path segment.
     */
    @GET("feed-api/assistant/recent_history")
    Call<AMResponseData<Bot>> getRecentHistory(@Query("assistant_id") String assistantId);

    @GET("feed-api/assistant/tool_status/{assistant_id}")
    Call<AMResponseData<Bot>> getAssistHistoryUnread(@Path("assistant_id") String assistantId);

    /**
     * Same path as topAssistant(String). DELETE removes what that POST sets, so the verb alone
     * separates the two actions.
     */
    @DELETE("feed-api/welcome/toolkit/top/{assistant_id}")
    Call<AMResponseData<Object>> cancelTopAssistant(@Path("assistant_id") String assistantId);

    /**
     * Overloaded with topAssistant(RequestBody). The argument type decides the endpoint: a String goes
     * to the welcome toolkit path, a RequestBody goes to assistant_top.
     */
    @POST("feed-api/welcome/toolkit/top/{assistant_id}")
    Call<AMResponseData<Object>> topAssistant(@Path("assistant_id") String assistantId);

    @DELETE("feed-api/welcome/toolkit/top_plus/{assistant_id}")
    Call<AMResponseData<Object>> cancelTopPlusAssistant(@Path("assistant_id") String assistantId);

    /**
     * Shares its path with topAssistant(RequestBody) and removeAssistant. The HTTP verb alone tells
     * the server which action is meant (PUT here, POST and DELETE there), so the annotation must
     * not be swapped.
     */
    @PUT("feed-api/assistant_top/assistant")
    Call<AMResponseData<Object>> cancleTopAssistant(@Body RequestBody body);

    /**
     * A POST carrying a JSON-less raw body. Keep this overload's RequestBody parameter, because
     * the argument type is what routes a call here instead of to the welcome toolkit path.
     */
    @POST("feed-api/assistant_top/assistant")
    Call<AMResponseData<Object>> topAssistant(@Body RequestBody body);

    @HTTP(path = "feed-api/assistant_top/assistant", method = "DELETE", hasBody = true)
    Call<AMResponseData<Object>> removeAssistant(@Body RequestBody body);

    /**
     * Targets agent-api. delClawAgent sends the same kind of bodied DELETE to mainchat-api
     * instead, so the two are not interchangeable.
     */
    @HTTP(path = "agent-api/claw_agent", method = "DELETE", hasBody = true)
    Call<AMResponseData<Object>> deleteClawAgent(@Body RequestBody body);

    @POST("agent-api/claw_agent/complete")
    Call<AMResponseData<PartnerCompleteResultData>> completeClawAgentGuide(@Body RequestBody body);

    /**
     * Page-based listing in which page, page_size and no_group are primitives and so are always
     * sent. For example, (1, 20, true) gives ?page=1&page_size=20&no_group=true.
     */
    @GET("agent-api/conversation/list")
    Call<AMResponseData<ClawAgentData>> getAgentMoreConversationList(@Query("page") int page, @Query("page_size") int pageSize, @Query("no_group") boolean noGroup);

    /**
     * Parses into the same ClawAgentData as the paged conversation list, but takes no paging
     * arguments.
     */
    @GET("agent-api/claw_agent/list")
    Call<AMResponseData<ClawAgentData>> getAgentMoreList();

    /**
     * A null source is left out of the query string rather than sent as an empty value.
     */
    @GET("memory-api/open/memory")
    Call<AMResponseData<ResMemoryItem>> getMemoryList(@Query("source") String source);

    /**
     * Takes a bean instead of a RequestBody, so the Retrofit converter serialises ReqSearchMemory.
     * The data field must hold a JSON array, since it is parsed directly into a List.
     */
    @POST("memory-api/open/memory/search_memory")
    Call<AMResponseData<List<ItemMemoryBean>>> searchMemory(@Body ReqSearchMemory req);

    @POST("memory-api/open/memory/modify_memory")
    Call<AMResponseData<ResUpdateMemory>> updateMemory(@Body ReqUpdateMemory req);

    /**
     * The switch is carried on a GET through the query string. Because the parameter is a Boolean
     * wrapper, passing null drops memory_switch entirely, while true or false is sent literally.
     */
    @GET("memory-api/open/memory/set_memory_status")
    Call<AMResponseData<Object>> updateMemorySaveState(@Query("memory_switch") Boolean status);

    /**
     * This method and the three after it send typed request beans through the converter, like
     * searchMemory, rather than prebuilt bodies.
     */
    @POST("memory-api/open/memory/confirm_memory")
    Call<AMResponseData<Object>> updateMemoryConfirmAdd(@Body ReqConfirm req);

    @POST("memory-api/open/memory/evaluate_memory")
    Call<AMResponseData<Object>> memoryNegativeFeedback(@Body ReqMemoryEvaluate req);

    @POST("memory-api/open/memory/delete_all_memory")
    Call<AMResponseData<Object>> deleteAllMemory(@Body ReqDeleteAllMemory req);

    @POST("memory-api/open/memory/delete_memory")
    Call<AMResponseData<Object>> deleteMemory(@Body ReqDeleteMemory req);

    @POST("agent-api/conversation/update_title")
    Call<AMResponseData<Object>> updateAgentMoreConversationTitle(@Body RequestBody body);

    /**
     * A PUT under mainchat-api, while the other claw_agent changes in this block go to agent-api.
     */
    @PUT("mainchat-api/claw_agent/keep")
    Call<AMResponseData<Object>> keepClawAgent(@Body RequestBody body);

    @HTTP(path = "agent-api/conversation/delete", method = "DELETE", hasBody = true)
    Call<AMResponseData<Object>> deleteAgentMoreConversation(@Body RequestBody body);

    /**
     * Pinning and unpinning use two separate POST paths here, unlike assistant_top, where the verb
     * picks the action.
     */
    @POST("agent-api/conversation/top")
    Call<AMResponseData<Object>> topAgentMoreConversation(@Body RequestBody body);

    @POST("agent-api/conversation/cancel_top")
    Call<AMResponseData<Object>> cancelTopAgentMoreConversation(@Body RequestBody body);

    @HTTP(path = "agent-api/group", method = "DELETE", hasBody = true)
    Call<AMResponseData<Object>> deleteGroup(@Body RequestBody body);

    @PUT("agent-api/group/base_info")
    Call<AMResponseData<Object>> updateGroupBaseInfo(@Body RequestBody body);

    /**
     * The reply type is the nested ClawData, a single item, rather than the list wrapper
     * ClawAgentData.
     */
    @GET("agent-api/claw_agent/detail")
    Call<AMResponseData<ClawAgentData.ClawData>> getClawInfo(@Query("agent_id") String agentId);

    @PUT("agent-api/claw_agent/title")
    Call<AMResponseData<Object>> updateClawAgentTitle(@Body RequestBody body);

    /**
     * getPartnerCreateBaseInfo and getPartnerTemplateList read setup data. createPartnerAgent then
     * posts to the bare claw_agent path and gets PartnerCreateResultData back.
     */
    @GET("agent-api/claw_agent/create_base_info")
    Call<AMResponseData<PartnerCreateBaseInfoData>> getPartnerCreateBaseInfo();

    @GET("agent-api/claw_agent/official_template_list")
    Call<AMResponseData<PartnerTemplateListData>> getPartnerTemplateList();

    @POST("agent-api/claw_agent")
    Call<AMResponseData<PartnerCreateResultData>> createPartnerAgent(@Body RequestBody body);

    /**
     * Shares the PartnerCreateResultData reply type with createPartnerAgent even though it creates
     * a conversation.
     */
    @POST("agent-api/conversation")
    Call<AMResponseData<PartnerCreateResultData>> createTopicConversation(@Body RequestBody body);

    @POST("action-api/assistant/subscribe/read")
    Call<AMResponseData<Object>> readSubscribe(@Body RequestBody body);

    @HTTP(path = "mainchat-api/claw_agent", method = "DELETE", hasBody = true)
    Call<AMResponseData<Object>> delClawAgent(@Body RequestBody body);

    /**
     * The reply is read from share-api into AgentPermissionData, despite the method's name.
     */
    @GET("share-api/v1/user_invitation/try_info")
    Call<AMResponseData<AgentPermissionData>> getAgentStatus(@Query("assistant_id") String assistId);

    @GET("action-api/assistant/customize_subscribe/config")

    Call<AMResponseData<AgentTaskConfig>> getAgentTaskConfig();

    /**
     * queryAgentTask reads by assistant id. The create, update and delete calls after it are all
     * POSTs to distinct paths carrying a body.
     */
    @GET("action-api/assistant/customize_subscribe/detail/info")
    Call<AMResponseData<AgentSubscribeResponse>> queryAgentTask(@Query("assistant_id") String assistantId);

    @POST("action-api/assistant/customize_subscribe/create")
    Call<AMResponseData<Object>> createAgentTask(@Body RequestBody body);

    @POST("action-api/assistant/customize_subscribe/update")
    Call<AMResponseData<Object>> updateAgentTask(@Body RequestBody body);

    @POST("action-api/assistant/customize_subscribe/delete")
    Call<AMResponseData<Object>> deleteAgentTask(@Body RequestBody body);

    /**
     * This path has an extra leading segment before agent-api, so it resolves to a different
     * location under the base URL than the other agent-api methods.
     */
    @POST("chatglm/agent-api/share/history/url")
    Call<AMResponseData<ShareData>> getShareHistoryUrl(@Body RequestBody body);

    @POST("backend-api/v1/image_service/get_share_image_crop")
    Call<AMResponseData<ShareData>> getShareImg(@Body RequestBody body);

    @GET("backend-api/assistant/plus_model/user_info")
    Call<AMResponseData<PlusModeData>> getPlusModeState();

    @GET("agent-api/operation/detail")
    Call<AMResponseData<AvailableModelsData>> getAvailableModels(@Query("tag") String tag);

    /**
     * The short link comes back as the envelope's String data.
     */
    @POST("backend-api/v1/conversation/share/create")
    Call<AMResponseData<String>> getShortLink(@Body RequestBody body);

    @GET("backend-api/v1/conversation/recommendation/list")
    Call<AMResponseData<ChatRecommedTip>> getChatRecommend(@Query("conversation_id") String conversationId);

    /**
     * Same GET as getAIClearTimes. This variant leaves the data as Object, so the caller gets
     * whatever the converter produces for an untyped value instead of AIClearInfo.
     */
    @GET("drawing-api/v1/trial/erase")
    Call<AMResponseData<Object>> getAIEraseTimes();

    @GET("drawing-api/v1/trial/erase")
    Call<AMResponseData<AIClearInfo>> getAIClearTimes();

    /**
     * Both parameters are Integer wrappers, so either one may be null and is then omitted. For
     * example, page=1 with pageSize=null gives only ?page=1. Note that the query name here is
     * camel-case pageSize, not page_size.
     */
    @GET("drawing-api/v1/image_repository/list")
    Call<AMResponseData<MyWorkDataResponse>> getAIImageList(@Query("page") Integer page, @Query("pageSize") Integer pageSize);

    @HTTP(method = "DELETE", path = "drawing-api/v1/image_repository", hasBody = true)
    Call<AMResponseData<Object>> delDrawHistoryRecordList(@Body RequestBody body);

    /**
     * Both ids are optional in the sense that a null one is simply left out of the query.
     */
    @GET("mainchat-api/conversation/messages")
    Call<AMResponseData<ChatHistoryData>> getChatHistoryData(@Query("assistant_id") String assistantId, @Query("conversation_id") String conversationId);

    /**
     * Paging here is offset-based. getXiaoZhiHistoryRecordList works the same way, while most
     * other list methods in this interface take a page number.
     */
    @GET("backend-api/v1/conversation/bot/list")
    Call<AMResponseData<BotList>> getHistoryRecordList(@Query("offset") int offset, @Query("page_size") int pageSize);


    @GET("video-api/v1/chat/list")
    Call<AMResponseData<QingyingListData>> getAllVideoHistoryList(@Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The id is substituted into the path and encoded, and the DELETE carries no body.
     */
    @DELETE("video-api/v1/chat/{id}")
    Call<AMResponseData<Object>> delQingyingHistoryRecordList(@Path("id") String id);

    /**
     * A deletion sent as a POST with a body. deleteHistoryRecords posts to the separate
     * bulk_delete path.
     */
    @POST("mainchat-api/conversation/delete")
    Call<AMResponseData<Object>> delHistoryRecordList(@Body RequestBody body);

    @GET("feed-api/bot/menu/list")
    Call<AMResponseData<BotMenusResponseData>> getHomeTools();

    @POST("feed-api/bot/menu/setting")
    Call<AMResponseData<Object>> upDateHomeTools(@Body RequestBody body);

    /**
     * Same path as getAssistantBottomTip. Each method sends only its own query parameter, version
     * here and assistant_id there, and both parse into HomeBottomData.
     */
    @GET("feed-api/v2/welcome/info")
    Call<AMResponseData<HomeBottomData>> getHomeBottomTip(@Query("version") String version);

    @GET("feed-api/v2/welcome/info")
    Call<AMResponseData<HomeBottomData>> getAssistantBottomTip(@Query("assistant_id") String assistantId);

    /**
     * The trailing slash is part of the path and is kept. A size of 5 gives main_page/?size=5.
     */
    @GET("glms-api/assistant/messages/main_page/")
    Call<AMResponseData<SubscribleData>> getUnreadSubscrible(@Query("size") int size);

    @GET("mainchat-api/claw_agent/usage_info")
    Call<AMResponseData<ClawAgentData>> getClawUseInfo();

    @GET("mainchat-api/claw_agent/list")
    Call<AMResponseData<ClawAgentData>> getClawAgentList();

    /**
     * page and page_size are always sent. assistant_id is dropped when null, which lets the same
     * call list history with or without an assistant filter.
     */
    @GET("mainchat-api/v3/conversation/list_terminal")
    Call<AMResponseData<BotData>> getAllHistoryList(@Query("page") int page, @Query("page_size") int pageSize, @Query("assistant_id") String assistantId);

    /**
     * The Java parameter is named type, but it is sent as the category query parameter.
     */
    @GET("productivity-api/user_content/list")
    Call<AMResponseData<QingyingListData>> getOtherProductHistoryList(@Query("category") String type, @Query("page") int page, @Query("page_size") int pageSize);

    @GET("backend-api/v1/conversation/bot/sub_list")
    Call<AMResponseData<XiaoZhiList>> getXiaoZhiHistoryRecordList(@Query("offset") int offset, @Query("page_size") int pageSize);

    @GET("backend-api/assistant/info")
    Call<AMResponseData<Assistant>> getAssistant(@Query("assistant_id") String assistantId);

    /**
     * Retrofit encodes the keyword, so spaces and other reserved characters are escaped. A null
     * keyword is omitted.
     */
    @GET("feed-api/assistant/mention_list")
    Call<AMResponseData<AgentListData>> getAssistAtList(@Query("keyword") String keyword, @Query("page_size") int pageSize);

    @POST("conversation-api/optimization/prompt")
    Call<AMResponseData<PromptOptResponseData>> optPrompt(@Body RequestBody body);

    /**
     * Both payment queries are POSTs with a body. getTradeDetail returns one TradeDetail, and
     * getContinueTradeDetail returns a TradeDetailList from the order status path.
     */
    @POST("payment-api/get_trade_detail")
    Call<AMResponseData<TradeDetail>> getTradeDetail(@Body RequestBody body);

    @POST("payment-api/order/status")
    Call<AMResponseData<TradeDetailList>> getContinueTradeDetail(@Body RequestBody body);


    @GET("user-api/user/info")
    Call<AMResponseData<UserInfo>> getUserInfo();

    /**
     * getUserProfile, getAccountInfo and getPayUserInfo all parse into UserProfile, although they
     * read from different services.
     */
    @GET("user-api/user/profile")
    Call<AMResponseData<UserProfile>> getUserProfile();

    @POST("user-api/user/profile")
    Call<AMResponseData<Object>> upDateUserProfile(@Body RequestBody body);

    @GET("user-api/user/account/info")
    Call<AMResponseData<UserProfile>> getAccountInfo();

    @PUT("user-api/user/avatar")
    Call<AMResponseData<Object>> upDateAvatar(@Body RequestBody body);

    @PUT("user-api/user/nickname")
    Call<AMResponseData<Object>> upDateNickName(@Body RequestBody body);


    /**
     * This path has no service prefix, so it resolves directly under the base URL's own path.
     */
    @GET("list_orders")
    Call<AMResponseData<Object>> getOrderList();

    /**
     * The knowledge paths also lack a service prefix. The upload is sent as a raw body, and the
     * list uses page and page_size.
     */
    @POST("knowledge/upload_client")
    Call<AMResponseData<Object>> uploadKnowledge(@Body RequestBody body);

    @GET("knowledge/list")
    Call<AMResponseData<CloudKnowledgeData>> getKnowledgeList(@Query("page") int page, @Query("page_size") int pageSize);


    /**
     * The share methods down to getAgentContentShare each post to their own share-api short path
     * and parse into AssistantShareData.
     */
    @POST("share-api/short/assistant")
    Call<AMResponseData<AssistantShareData>> getAssistantShare(@Body RequestBody body);

    @POST("share-api/short/assistant_card")
    Call<AMResponseData<AssistantShareData>> getAssistantCardShare(@Body RequestBody body);

    @POST("share-api/short/album")
    Call<AMResponseData<AssistantShareData>> getAlbumShare(@Body RequestBody body);

    @POST("share-api/short/assistant_qy")
    Call<AMResponseData<AssistantShareData>> getQingyingAgentShare(@Body RequestBody body);

    @POST("share-api/short/video_chat")
    Call<AMResponseData<AssistantShareData>> getVideoShare(@Body RequestBody body);

    @POST("share-api/short/assistant_history")
    Call<AMResponseData<AssistantShareData>> getAgentContentShare(@Body RequestBody body);

    /**
     * Same path as getAgentContentShare, but the reply is parsed into ShareData. The method chosen
     * therefore decides which fields are read from the reply.
     */
    @POST("share-api/short/assistant_history")
    Call<AMResponseData<ShareData>> getShareContent(@Body RequestBody body);

    @POST("backend-api/assistant/stop_stream")
    Call<AMResponseData<Object>> stopStream(@Body RequestBody body);

    @POST("backend-api/v1/score")
    Call<AMResponseData<Object>> submitNegativeFeedback(@Body RequestBody body);

    /**
     * This is the only method returning an RxJava 3 Observable. It therefore needs an RxJava 3
     * call adapter factory on the Retrofit instance that creates this service. The request is sent
     * when the Observable is subscribed.
     */
    @POST("impove")
    Observable<AMResponseData<ImProveData>> search(@Body RequestBody body);

    @POST("mainchat-api/conversation/search_log_history")
    Call<AMResponseData<SearchHistoryData>> searchHistory(@Body RequestBody body);

    /**
     * Both phone-change PUTs return LoginData, and the strict_phone path takes no captcha in its
     * name. The current_phone and new_phone captcha requests below return no typed data.
     */
    @PUT("user-api/user/account/phone")
    Call<AMResponseData<LoginData>> verifyNewPhone(@Body RequestBody body);

    @PUT("user-api/user/account/strict_phone")
    Call<AMResponseData<LoginData>> verifyNoCodePhone(@Body RequestBody body);

    @POST("user-api/user/account/verify_current_phone")
    Call<AMResponseData<LoginData>> verifyCurrentPhone(@Body RequestBody body);

    @POST("user-api/user/account/current_phone_captcha")
    Call<AMResponseData<Object>> getCurrentPhoneCode(@Body RequestBody body);

    @POST("user-api/user/account/new_phone_captcha")
    Call<AMResponseData<Object>> getNewPhoneCode(@Body RequestBody body);

    @POST("edu-api/study_support/update_exam_paper")
    Call<AMResponseData<Object>> updateExamPager(@Body RequestBody body);

    @POST("edu-api/tool/image2text")
    Call<AMResponseData<ImageToTextData>> image2text(@Body RequestBody reqBody);

    /**
     * getMessageBadge reads from the notification badge path, but its reply shares the
     * NotificationData type with getNotification.
     */
    @GET("feed-api/notification/v1/badge")
    Call<AMResponseData<NotificationData>> getMessageBadge();

    @POST("feed-api/notification/v1/read_all")
    Call<AMResponseData<Object>> readAllNotification();


    /**
     * Same path as getClientConfigData. The tag chooses what the server returns, and the method
     * chosen decides whether it is parsed as OaidUpdateData or ClientConfigData.
     */
    @GET("operation-api/config/operation_data")
    Call<AMResponseData<OaidUpdateData>> getOperationData(@Query("tag") String tag);

    @GET("operation-api/config/operation_data")
    Call<AMResponseData<ClientConfigData>> getClientConfigData(@Query("tag") String tag);

    @GET("operation-api/experimental/groups")
    Call<AMResponseData<ExperimentGroupData>> getExperimenta();

    /**
     * The reply is untyped Object, so callers must interpret the task's data themselves.
     */
    @GET("operation-api/config/client_exp")
    Call<AMResponseData<Object>> getTaskGroup(@Query("task") String task);

    @POST("user-api/device/info")
    Call<AMResponseData<Object>> upDateDeviceInfo(@Body RequestBody body);

    @PUT("user-api/user/setting/sync_storage")
    Call<AMResponseData<Object>> upDateCloudKnowOpenState(@Body RequestBody body);

    @POST("payment-api/payWechat/app")
    Call<AMResponseData<WechatpayInfo>> getWechatPayInfo(@Body RequestBody body);

    /**
     * createTrade returns TradeInfo. The two pay-info methods around it each take their own body
     * and return a platform-specific info bean.
     */
    @POST("payment-api/create_trade")
    Call<AMResponseData<TradeInfo>> createTrade(@Body RequestBody body);

    @POST("payment-api/payAli/app")
    Call<AMResponseData<AlipayInfo>> getAliPayInfo(@Body RequestBody body);

    /**
     * The methods from checkDisCount to aiReWardStatus all parse into the same AlipayInfo type.
     * Each fills only whatever fields its endpoint returns.
     */
    @GET("payment-api/check_ali_discount")
    Call<AMResponseData<AlipayInfo>> checkDisCount();

    @GET("payment-api/ai_wallet/auth")
    Call<AMResponseData<AlipayInfo>> getAlipayLoginAuth();

    @POST("payment-api/ai_wallet/sign_url")
    Call<AMResponseData<AlipayInfo>> aiWalletSign(@Body RequestBody body);

    @POST("payment-api/ai_wallet/sign_status")
    Call<AMResponseData<AlipayInfo>> aiReWardSignStatus(@Body RequestBody body);

    @POST("payment-api/ai_wallet/trade_url")
    Call<AMResponseData<AlipayInfo>> aiReWardUrl(@Body RequestBody body);

    @POST("payment-api/ai_wallet/trade_status")
    Call<AMResponseData<AlipayInfo>> aiReWardStatus(@Body RequestBody body);

    @GET("payment-api/get_user_info")
    Call<AMResponseData<UserProfile>> getPayUserInfo();

    @GET("payment-api/v1/cs/me")
    Call<AMResponseData<MyOrderFeedInfo>> getMyOrderFeedInfo();

    @POST("payment-api/close_pay")
    Call<AMResponseData<Object>> closePay(@Body RequestBody body);

    @GET("payment-api/customer/type")
    Call<AMResponseData<VipTipData>> getVipTip();

    @POST("user-api/user/block/appeal")
    Call<AMResponseData<Object>> applyRemoveIllegal(@Body RequestBody body);

    @POST("payment-api/sign/cancel")
    Call<AMResponseData<Object>> cancleVip(@Body RequestBody body);

    /**
     * A PUT that returns HDImageInfo. The HD download allowance is read separately through
     * getHdDownloadTimes.
     */
    @PUT("drawing-api/v1/image/hd_img")
    Call<AMResponseData<HDImageInfo>> getHudImg(@Body RequestBody body);

    @GET("drawing-api/v1/trial/hd_download")
    Call<AMResponseData<HDDownloadInfo>> getHdDownloadTimes();

    /**
     * POST binds and DELETE unbinds on the same path. The unbind sends no body.
     */
    @POST("user-api/user/account/wechat")
    Call<AMResponseData<LoginData>> bindWeChat(@Body RequestBody body);

    @DELETE("user-api/user/account/wechat")
    Call<AMResponseData<Object>> unBindWechat();

    @PUT("user-api/user/setting/stat_disallowed")
    Call<AMResponseData<Object>> updateStatDisallowed(@Body RequestBody body);

    @GET("edu-api/profile/get")
    Call<AMResponseData<ResHaipaiGrade>> getHaiPaiGrade(@Query("assistant_id") String assistantId);

    @POST("edu-api/profile/update")
    Call<AMResponseData<Object>> updateHaiPaiGrade(@Body RequestBody body);

    @GET("feed-api/drawing/config")
    Call<AMResponseData<AIImageData>> getReferenceImageData();

    @POST("mainchat-api/conversation/modify_title")
    Call<AMResponseData<Object>> renameConversation(@Body RequestBody body);

    @POST("mainchat-api/conversation/bulk_delete")
    Call<AMResponseData<Object>> deleteHistoryRecords(@Body RequestBody reqBody);

    /**
     * openStudyMode, closeStudyMode and createSubAccount return SubAccountData.
     * getSubAccountStatus reports existence through SubAccountStatus.
     */
    @POST("user-api/teen/open")
    Call<AMResponseData<SubAccountData>> openStudyMode(@Body RequestBody body);

    @POST("user-api/teen/close")
    Call<AMResponseData<SubAccountData>> closeStudyMode(@Body RequestBody body);

    @POST("user-api/teen/verify_password")
    Call<AMResponseData<Object>> verifyStudyModePassword(@Body RequestBody body);

    /**
     * Replacing the password is a PUT, while verifying it is a POST with an untyped reply.
     */
    @PUT("user-api/teen/password")
    Call<AMResponseData<Object>> replaceStudyModePassword(@Body RequestBody body);

    @POST("user-api/teen/account")
    Call<AMResponseData<SubAccountData>> createSubAccount(@Body RequestBody body);

    @GET("user-api/teen/exist")
    Call<AMResponseData<SubAccountStatus>> getSubAccountStatus();

    @POST("user-api/teen/parent_phone_captcha")
    Call<AMResponseData<Object>> sendParentPhoneCaptcha(@Body RequestBody body);

    @POST("user-api/teen/bind_parent_phone")
    Call<AMResponseData<Object>> bindParentPhone(@Body RequestBody body);

    @POST("user-api/teen/unbind_parent_phone_captcha")
    Call<AMResponseData<Object>> sendUnbindParentPhoneCaptcha(@Body RequestBody body);

    @POST("user-api/teen/unbind_parent_phone")
    Call<AMResponseData<Object>> unbindParentPhone(@Body RequestBody body);

    /**
     * Every live-chat-api method is a POST with a body, including get_live_config, which reads the
     * configuration.
     */
    @POST("live-chat-api/question_split")
    Call<AMResponseData<QuestionPositionData>> getQuestionSplit(@Body RequestBody body);

    @POST("live-chat-api/chat")
    Call<AMResponseData<LiveChatData>> getLiveChat(@Body RequestBody body);

    @POST("live-chat-api/get_live_config")
    Call<AMResponseData<LiveConfigData>> getLiveChatConfig(@Body RequestBody body);

    @POST("live-chat-api/set_live_config")
    Call<AMResponseData<Object>> updateLiveChatConfig(@Body RequestBody body);

    @POST("live-chat-api/set_scene_config")
    Call<AMResponseData<Object>> updateLiveChatSceneConfig(@Body RequestBody body);

    @GET("digital-human-api/v1/user_tts/standard_text")
    Call<AMResponseData<TimbreCloneText>> getStandardText();

    @GET("digital-human-api/v1/user_tts/using")
    Call<AMResponseData<TimbreItem>> getUserSelectTimbre();

    /**
     * Changing the voice in use and renaming one are both PUTs with a body. The selection is read
     * back through getUserSelectTimbre.
     */
    @PUT("digital-human-api/v1/user_tts/change_using")
    Call<AMResponseData<Object>> changeTimbreUsing(@Body RequestBody body);

    @PUT("digital-human-api/v1/user_tts/change_title")
    Call<AMResponseData<Object>> changeTimbreTitle(@Body RequestBody body);

    @POST("digital-human-api/v1/user_tts/check")
    Call<AMResponseData<TimbrePreCheckInfo>> timbreCheck(@Body RequestBody body);

    @GET("digital-human-api/v1/user_tts/list")
    Call<AMResponseData<TimbreList>> getUserTTSList();

    /**
     * Timbre detail and deletion identify the voice by the model_voice_id query parameter rather
     * than by a path segment or body.
     */
    @GET("digital-human-api/v1/user_tts/detail")
    Call<AMResponseData<TimbreItem>> getTimbreDetail(@Query("model_voice_id") String modelVoiceId);

    @GET("digital-human-api/v1/user_tts/official_list")
    Call<AMResponseData<TimbreList>> getOfficialTTSList();

    @GET("digital-human-api/v1/tts/client_config")
    Call<AMResponseData<Object>> getTTSConfig();

    @DELETE("digital-human-api/v1/user_tts")
    Call<AMResponseData<Object>> deleteUserTimbre(@Query("model_voice_id") String modelVoiceId);

    /**
     * Page-based history in which both ints are always sent, for example ?page=1&page_size=10.
     */
    @GET("llj-api/v1/chat/history_list")
    Call<AMResponseData<LLJHistoryResponse>> getLLJHistory(@Query("page") int page, @Query("page_size") int pageSize);

    @GET("llj-api/v1/profile_settings/info")
    Call<AMResponseData<LLJUserInfo>> getLLJUserInfo();

    @POST("llj-api/v1/profile_settings")
    Call<AMResponseData<Object>> updateLLJUserInfo(@Body RequestBody body);

    @GET("llj-api/v1/reference/random_greeting")
    Call<AMResponseData<LLJGreetingData>> getLLJRandomGreeting();

    @POST("llj-api/v1/digital_human/exit_room")
    Call<AMResponseData<Object>> digitalHumanExitRoom(@Body RequestBody body);

    @POST("llj-api/v1/digital_human/interrupt")
    Call<AMResponseData<Object>> interruptDigitalHuman(@Body RequestBody body);

    /**
     * The data field must be a JSON array, because it is parsed directly into a List of
     * LLJCallBgmItem.
     */
    @GET("llj-api/v1/reference/bgm_list")
    Call<AMResponseData<List<LLJCallBgmItem>>> getLLJCallBgmList();

    // 助手反馈系统API接口
    
    // 满意度评价相关接口
    @POST("feed-api/assistant_feedback/create")
    Call<AMResponseData<Object>> submitAssistantEvaluate(@Body RequestBody body);
    
    /**
     * The query parameter here is named id, while every other assistant_feedback method sends
     * assistant_id.
     */
    @GET("feed-api/assistant_feedback/is_self")
    Call<AMResponseData<AssistantStatus>> assistantFeedbackIsSelf(@Query("id") String assistantId);
    
    /**
     * Returns a wrapper type rather than the info bean itself, so callers unwrap one extra level.
     */
    @GET("feed-api/assistant_feedback/info")
    Call<AMResponseData<AssistantFeedbackInfoWrapper>> assistantFeedbackInfo(@Query("assistant_id") String assistantId);
    
    // 达标条件相关接口
    @GET("feed-api/assistant_feedback/meet_condition")
    Call<AMResponseData<AssistantMeetCondition>> meetCondition(@Query("assistant_id") String assistantId);
    
    // 平均分相关接口
    @GET("feed-api/assistant_feedback/average_score")
    Call<AMResponseData<AssistantAverageScore>> averageScore(@Query("assistant_id") String assistantId);

    // MQTT接入配置接口
    @POST("operation-api/config/mqtt_access")
    Call<AMResponseData<MqttAccessConfig>> getMqttAccessConfig();

    // 获取积分消耗模式配置
    @GET("mainchat-api/points/consume_mode/config")
    Call<AMResponseData<PointsConsumeModeConfig>> getPointsConsumeModeConfig();

    // 切换积分消耗模式
    @POST("mainchat-api/points/consume_mode/switch")
    Call<AMResponseData<PointsConsumeModeConfig>> switchPointsConsumeMode(@Body RequestBody req);

    /**
     * Posts the share code in a body and parses the outcome into VerifyTaskShareCodeResult.
     */
    @POST("activity-api/task_share/verify_code")
    Call<AMResponseData<VerifyTaskShareCodeResult>> verifyTaskShareCode(@Body RequestBody body);
}
