/*
 * Opens the favorites page; only router_from_index_page_collect_tab_entry_click does anything,
 * passing the extras unchanged to openCollectTab, and the other hooks are empty.
 */
package app.quaderio;

import android.text.TextUtils;

import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.home.quaderio.FavoriteQuadeRioFragment;

public class FavoriteQuadeRioService extends AbsQuadeRioService {
    @Override
    public HomeFragment createFragment() {
        return new FavoriteQuadeRioFragment();
    }

    @Override
    public void prepareParams() {//nothing
    }

    @Override
    public void dispatchRoute() {
        // Any other routerFrom leaves the fragment untouched.
        if (TextUtils.equals(config.getRouterFrom(), "router_from_index_page_collect_tab_entry_click")) {// 首页收藏tab入口
            String entryTwo = config.getExtras();
            fragment.openCollectTab(entryTwo);
        }
    }

    @Override
    public void applyFragmentState() {//nothing
    }
}
