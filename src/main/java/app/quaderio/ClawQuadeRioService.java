/*
 * Opens the Claw agent page. prepareParams caches the config values, and applyFragmentState resets
 * input and loads agent data from the cached extras. dispatchRoute rewrites extras from the home
 * page_source to key index_glm4 with the current model name, then opens the bot entry and the
 * global-history view. No step in dispatchRoute depends on routerFrom.
 */
package app.quaderio;

import android.text.TextUtils;

import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.home.quaderio.ClawAgentFragment;

import org.json.JSONObject;

import app.util3.AppConfig;

import app.logging.Logger;

public class ClawQuadeRioService extends AbsQuadeRioService {
    public String routerFrom;
    public String extras;

    @Override
    public HomeFragment createFragment() {
        return new ClawAgentFragment();
    }

    @Override
    public void prepareParams() {
        routerFrom = config.getRouterFrom();
        extras = config.getExtras();
    }

    @Override
    public void dispatchRoute() {
        String extras = config.getExtras();
        try {
            if (!TextUtils.isEmpty(extras)) {
                JSONObject json = new JSONObject(extras);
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
        // Both calls run for every route, in this order, followed by onPageHidden.
        fragment.openBotEntry(extras);
        fragment.openGlobalHistoryBot(extras);
        fragment.onPageHidden();
    }

    @Override
    public void applyFragmentState() {
        fragment.resetInputState();
        fragment.onAgentDataLoaded(extras);
    }
}
