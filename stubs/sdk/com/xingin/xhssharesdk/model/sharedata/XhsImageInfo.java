// Stand-in for the Xiaohongshu share SDK (not served): a note can only be handed to the Xiaohongshu app, which this stand-in cannot reach.
package com.xingin.xhssharesdk.model.sharedata;

import java.util.List;

public class XhsImageInfo {
    private final List<XhsImageResourceBean> images;

    public XhsImageInfo(List<XhsImageResourceBean> images) {
        this.images = images;
    }
}
