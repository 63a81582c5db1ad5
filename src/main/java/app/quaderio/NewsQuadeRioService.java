/*
 * Routes the news agent page by exact routerFrom match. It sets defaultAgent to "news" without a
 * new session and resets input before any branch. Every branch reads config.getExtras() unchanged,
 * and prepareParams and applyFragmentState are empty.
 */
package app.quaderio;

import android.text.TextUtils;

import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.home.quaderio.NewsQuadeRioFragment;

import event.AiTypeEvent;

/**
 * 新闻智能体
 */
public class NewsQuadeRioService extends AbsQuadeRioService {
    @Override
    public HomeFragment createFragment() {
        return new NewsQuadeRioFragment();
    }

    @Override
    public void prepareParams() {

    }

    @Override
    public void dispatchRoute() {
        fragment.defaultAgent= "news";
        fragment.needCreateNewSession = false;
        fragment.resetInputState();
        String routerFrom = config.getRouterFrom();
        // An unmatched routerFrom still leaves the fragment reset by the three lines above.
        if (TextUtils.equals(routerFrom, "router_from_index_page_card_click")) {
            String entry = config.getExtras();
            // The card route sends an ai_news_info AiTypeEvent carrying the extras, then loads
            // agent data from the same string.
            fragment.onMoonEvent(new AiTypeEvent("ai_news_info", entry, 3));
            fragment.onAgentDataLoaded(entry);
        } else if (TextUtils.equals(routerFrom, "router_from_collect_list_details_card_click")) {
            String entryOne = config.getExtras();
            fragment.openCollectListDetails(entryOne);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_to_detail_to_bot_entry_click")) {
            String entryTwo = config.getExtras();
            fragment.openBotEntry(entryTwo);
        } else if (TextUtils.equals(routerFrom, "router_from_index_page_global_history_to_bot_details")) {
            String entryThree = config.getExtras();
            fragment.openGlobalHistoryBot(entryThree);
        }
    }

    @Override
    public void applyFragmentState() {
        // nothing
    }
}
