/*
 * Routes the default chat agent page by routerFrom. prepareParams caches routerFrom and extras in
 * fields that applyFragmentState reads. dispatchRoute reads the configuration again into locals,
 * and for extras whose page_source is "home" it rewrites key and model_version from the app's
 * current model name. Some routes get the raw extras from config and others the rewritten copy;
 * onPageHidden runs after every route.
 */
package app.quaderio;

import android.text.TextUtils;

import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.home.quaderio.ChatGLMQuadeRioFragment;
import com.torrator.qingyan.ListItemModel;

import org.json.JSONObject;

import app.util3.AppConfig;

import event.AiTypeEvent;

public class ChatGLMQuadeRioService extends AbsQuadeRioService {
    /**
     * Filled by prepareParams, which the base class runs before applyFragmentState; the locals in
     * dispatchRoute shadow these fields.
     */
    public String routerFrom;
    public String extras;

    @Override
    public HomeFragment createFragment() {
        return new ChatGLMQuadeRioFragment();
    }

    @Override
    public void prepareParams() {
        routerFrom = config.getRouterFrom();
        extras = config.getExtras();
    }

    @Override
    public void dispatchRoute() {
        String routerFrom = config.getRouterFrom();
        String extras = config.getExtras();
        try {
            if (!TextUtils.isEmpty(extras)) {
                JSONObject json = new JSONObject(extras);
                if (json.has("page_source") && "home".equals(json.get("page_source"))) {
                    // A model name of "GLM-3" selects key index_glm3, and any other name selects
                    // index_glm4.
                    json.put("key", TextUtils.equals("GLM-3", AppConfig.getInstance().getModelName(fragment.getActivity())) ? "index_glm3" : "index_glm4");
                    json.put("model_version", AppConfig.getInstance().getModelName(fragment.getActivity()));
                    // Reassigned only after both puts succeed, so a parse failure leaves extras as
                    // the original string.
                    extras = json.toString();
                }
            }
        } catch (Exception ignored) {

        }
        // The first three routes read config.getExtras() directly, so they receive the extras
        // without the home rewrite.
        if (TextUtils.equals(routerFrom, "router_from_index_page_bottom_bar_click")) {// 首页点击底部栏跳转
            String entry = config.getExtras();
            fragment.setPendingStatus("");
            fragment.botFromSource = "zpqy";
            fragment.onMoonEvent(new AiTypeEvent("ai_type_info", "", 0, "false"));
            fragment.onMoonEvent(new ListItemModel(entry));
            fragment.refreshChatState();
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_card_click")) {// 首页h5卡片点击跳转
            String entryHome = config.getExtras();
            fragment.onMoonEvent(new AiTypeEvent("ai_type_info", "", 0, "false"));
            if (!TextUtils.isEmpty(entryHome)) {
                // Skipped when the extras are empty; the AiTypeEvent above is still sent.
                fragment.onMoonEvent(new ListItemModel("copy_from_h5", entryHome));
            }
        } else if (TextUtils.equals(routerFrom, "router_from_byd_voice_input")) {// 语音输入入口跳转
            fragment.setPendingStatus("");
            fragment.botFromSource = "zpqy";
            String entry = config.getExtras();
            fragment.onMoonEvent(new AiTypeEvent("ai_type_info", "", 0, "false"));
            fragment.handleVoiceInput(entry);
            fragment.refreshChatState();
        } else if (TextUtils.equals(routerFrom, "router_from_collect_list_details_card_click")) {// 收藏列表的详情
            fragment.openCollectListDetails(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_to_detail_to_bot_entry_click")) {// 首页点击自建或者用户智能体卡片
            fragment.openBotEntry(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_text_to_text_entry_click")) {// 文字 to 文字按钮入口
            fragment.openTextToText(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_text_to_image_entry_click")) {// 文字 to 图片入口
            fragment.openTextToImage(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_global_history_to_bot_details")) {// 首页全局历史搜索进入智能体
            fragment.onMoonEvent(new AiTypeEvent("ai_type_info", "", 0, "false"));
            fragment.openGlobalHistoryBot(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_activity_fission_chat_task")) {// 首页点击活动弹窗进入智能体聊天
            fragment.onMoonEvent(new ListItemModel("set_activity_fission", extras));
        }
        // Runs for every routerFrom, including ones that match no branch.
        fragment.onPageHidden();
    }

    @Override
    public void applyFragmentState() {
        fragment.defaultAgent = "xiaozhi";
        fragment.needCreateNewSession = true;
        fragment.resetInputState();
        // Loads agent data from the cached extras, which have not been rewritten, and only for
        // these two routes. The base class calls this before dispatchRoute.
        if (TextUtils.equals(routerFrom, "router_from_index_page_to_detail_to_bot_entry_click")) {
            fragment.onAgentDataLoaded(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_activity_fission_chat_task")) {
            fragment.onAgentDataLoaded(extras);
        }
    }
}
