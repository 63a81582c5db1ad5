// Stand-in for the JiGuang JMLink deep-link SDK (not served): routes the link it is given; no deferred links.
package cn.jiguang.jmlinksdk.api;

import android.net.Uri;

import java.util.Map;

/** A routed link: its query parameters and the link itself. */
public class JMLinkResponseObj {
    public final Map<String, String> paramMap;
    public final Uri uri;

    public JMLinkResponseObj(Map<String, String> paramMap, Uri uri) {
        this.paramMap = paramMap;
        this.uri = uri;
    }
}
