package app.util;

import java.util.Map;

import app.util3.Analytics;

/** Reports how a link brought the user in (JMLink / MobLink: "ct" huiliu, the link's parameters as "extra"). */
public final class JMLinkTracker {
    private JMLinkTracker() {
    }

    public static void report(Map<String, String> params) {
        Analytics.getInstance().sendPageViewWithParams("jmlink", params);
    }
}
