// Stand-in for the JiGuang JMLink deep-link SDK (not served): routes the link it is given; no deferred links.
package cn.jiguang.jmlinksdk.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes a link to the registered response (on the main thread): a link with query parameters
 * comes back as those parameters; without one (no link, or one without parameters) there is
 * nothing to restore and the response gets null.
 */
public class JMLinkAPI {
    private static final JMLinkAPI INSTANCE = new JMLinkAPI();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JMLinkResponse response;
    private boolean debugMode;

    public static JMLinkAPI getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** The response for the next routed link; replaces the earlier one. */
    public void register(JMLinkResponse response) {
        this.response = response;
    }

    public void routerV2(Uri uri) {
        JMLinkResponseObj obj = null;
        if (uri != null && uri.isHierarchical() && !uri.getQueryParameterNames().isEmpty()) {
            Map<String, String> params = new LinkedHashMap<>();
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
            obj = new JMLinkResponseObj(params, uri);
        }
        final JMLinkResponseObj routed = obj;
        final JMLinkResponse target = response;
        if (target != null) {
            mainHandler.post(() -> target.response(routed));
        }
    }
}
