package app.quaderio;

import android.text.TextUtils;

public abstract class QuadeRioServiceFactory {
    /**
     * Exact match only. A null or unknown menuItem gets ChatGLMQuadeRioService, the same
     * as "bot_details_xiaozhi". Each call returns a new instance, so fragment and config are never
     * shared between calls.
     */
    public static QuadeRioService createService(String menuItem) {
        if (TextUtils.equals(menuItem, "bot_details_xiaozhi")) {
            return new ChatGLMQuadeRioService();
        }
        if (TextUtils.equals(menuItem, "bot_details_qingying")) {
            return new TagItem();
        }
        if (TextUtils.equals(menuItem, "bot_details_llj")) {
            return new LLJQuadeRioService();
        }
        if (TextUtils.equals(menuItem, "bot_details_claw")) {
            return new ClawQuadeRioService();
        }
        if (TextUtils.equals(menuItem, "bot_details_aiu")) {
            return new AiuQuadeRioService();
        }

        if (TextUtils.equals(menuItem, "bot_details_news")) {
            return new NewsQuadeRioService();
        }
        if (TextUtils.equals(menuItem, "bot_details_collect_list")) {
            return new FavoriteQuadeRioService();
        }
        if (TextUtils.equals(menuItem, "bot_details_hai_pai")) {
            return new HaiPaiQuadeRioService();
        }
        return new ChatGLMQuadeRioService();
    }
}
