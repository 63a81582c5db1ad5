package app.quaderio;

import android.text.TextUtils;

import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.home.quaderio.QingYingQuadeRioFragment;

/**
 * The service of the "qingying" video-generation agent (key bot_details_qingying): it shows
 * QingYingQuadeRioFragment. Like the other single-agent services, only the bot-entry route opens
 * anything; the agent data goes to the page before the route.
 */
public class TagItem extends AbsQuadeRioService {
    public String routerFrom;
    public String extras;

    @Override
    public HomeFragment createFragment() {
        return new QingYingQuadeRioFragment();
    }

    @Override
    public void prepareParams() {
        routerFrom = config.getRouterFrom();
        extras = config.getExtras();
    }

    @Override
    public void dispatchRoute() {
        if (TextUtils.equals(config.getRouterFrom(), "router_from_index_page_to_detail_to_bot_entry_click")) {
            fragment.openBotEntry(config.getExtras());
        }
        fragment.onPageHidden();
    }

    @Override
    public void applyFragmentState() {
        fragment.defaultAgent = "qingying";
        fragment.needCreateNewSession = true;
        fragment.resetInputState();
        if (TextUtils.equals(routerFrom, "router_from_index_page_to_detail_to_bot_entry_click")) {
            fragment.onAgentDataLoaded(extras);
        }
    }
}
