/*
 * Opens the LLJ chat agent page. prepareParams caches routerFrom and extras, and
 * applyFragmentState switches the fragment to "xiaozhi" with a new session. dispatchRoute rewrites
 * extras from the home page_source before routing. Only
 * router_from_index_page_to_detail_to_bot_entry_click opens anything, and onPageHidden runs for
 * every route.
 */
package app.quaderio;

import android.text.TextUtils;

import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.llj.LLJChatGLMQuadeRioFragment;

import org.json.JSONObject;

import app.util3.AppConfig;

import app.logging.Logger;

public class LLJQuadeRioService extends AbsQuadeRioService {
    public String routerFrom;
    public String extras;

    @Override
    public HomeFragment createFragment() {
        return new LLJChatGLMQuadeRioFragment();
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
                // Requires page_source to equal the string "home". The key here is always
                // index_glm4, with no GLM-3 choice as in ChatGLMQuadeRioService.
                if (json.has("page_source") && "home".equals(json.get("page_source"))) {
                    json.put("key", "index_glm4");
                    String modelVersion = AppConfig.getInstance().getModelName(fragment.getActivity());
                    json.put("model_version", modelVersion);
                    extras = json.toString();
                }
            }
        } catch (Exception e) {
            Logger.error("LLJChatGLMQuadeRioService", "onCallJs construct json error", e);
        }
        if (TextUtils.equals(routerFrom, "router_from_index_page_to_detail_to_bot_entry_click")) {// 首页点击自建或者用户智能体卡片
            fragment.openBotEntry(extras);
        }
        fragment.onPageHidden();
    }

    @Override
    public void applyFragmentState() {
        fragment.defaultAgent = "xiaozhi";
        fragment.needCreateNewSession = true;
        fragment.resetInputState();
        if (TextUtils.equals(routerFrom, "router_from_index_page_to_detail_to_bot_entry_click")) {
            // Gets the raw cached extras, since applyFragmentState runs before the rewrite in
            // dispatchRoute.
            fragment.onAgentDataLoaded(extras);
        }
    }
}
