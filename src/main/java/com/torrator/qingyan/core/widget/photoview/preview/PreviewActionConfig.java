package com.torrator.qingyan.core.widget.photoview.preview;

/** Which buttons the image viewer offers (in the order the web page's preview_image gives them). */
public record PreviewActionConfig(boolean showPoster, boolean showShare, boolean showRecreate, boolean showBuyVip,
                                  boolean showGenerateVideo, boolean showAiEdit, boolean showDownloadHd) {
}
