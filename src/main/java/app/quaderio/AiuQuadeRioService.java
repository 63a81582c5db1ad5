/*
 * Routes the AIU agent page by exact routerFrom match and passes the configuration's extras to the
 * fragment unchanged. All setup happens in dispatchRoute; prepareParams and applyFragmentState do
 * nothing.
 */
package app.quaderio;

import android.text.TextUtils;

import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.home.quaderio.AIUQuadeRioFragment;

import event.AiTypeEvent;

public class AiuQuadeRioService extends AbsQuadeRioService {
    @Override
    public HomeFragment createFragment() {
        return new AIUQuadeRioFragment();
    }

    @Override
    public void prepareParams() {
    }

    @Override
    public void dispatchRoute() {
        // These three steps run on every route, including a routerFrom that matches no branch
        // below.
        fragment.defaultAgent= "aiu";
        fragment.needCreateNewSession = false;
        fragment.resetInputState();
        String routerFrom = config.getRouterFrom();
        String extras = config.getExtras();
        if (TextUtils.equals(routerFrom, "router_from_index_page_card_click")) {
            // The card route both sends an AiTypeEvent carrying the extras and loads agent data
            // from the same string.
            fragment.onMoonEvent(new AiTypeEvent("ai_type_info", extras, 2));
            fragment.onAgentDataLoaded(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_collect_list_details_card_click")) {
            fragment.openCollectListDetails(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_to_detail_to_bot_entry_click")) {
            fragment.openBotEntry(extras);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_global_history_to_bot_details")) {
            fragment.openGlobalHistoryBot(extras);
        }
    }

    @Override
    public void applyFragmentState() {
        //nothing
    }
}
