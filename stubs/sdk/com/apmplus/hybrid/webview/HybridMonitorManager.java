// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.apmplus.hybrid.webview;

import android.webkit.WebView;

public final class HybridMonitorManager {
    private static final HybridMonitorManager INSTANCE = new HybridMonitorManager();

    private HybridMonitorManager() {
    }

    public static HybridMonitorManager getInstance() {
        return INSTANCE;
    }

    public void onLoadUrl(WebView webView, String url) {
    }

    public void onProgressChanged(WebView webView, int newProgress) {
    }
}
