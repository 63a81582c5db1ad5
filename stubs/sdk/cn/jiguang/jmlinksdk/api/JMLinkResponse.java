// Stand-in for the JiGuang JMLink deep-link SDK (not served): routes the link it is given; no deferred links.
package cn.jiguang.jmlinksdk.api;

public interface JMLinkResponse {
    void response(JMLinkResponseObj responseObj);
}
