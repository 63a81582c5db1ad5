// Stand-in for the videocache library (com.danikula HttpProxyCacheServer, not served): no local caching proxy runs here.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

    public HttpProxyCacheServer(Context context) {
    }

    /** The URL to play: with no proxy running, the original URL, played straight from the network. */
    public String getProxyUrl(String url) {
        return url;
    }

    /** Stops the proxy; with none running, there is nothing to stop. */
    public void shutdown() {
    }
}
