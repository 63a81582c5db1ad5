// Stand-in for the Xiaohongshu share SDK (not served): a note can only be handed to the Xiaohongshu app, which this stand-in cannot reach.
package com.xingin.xhssharesdk.model.sharedata;

public class XhsImageResourceBean {
    private final String url;

    private XhsImageResourceBean(String url) {
        this.url = url;
    }

    public static XhsImageResourceBean fromUrl(String url) {
        return new XhsImageResourceBean(url);
    }
}
