package com.torrator.qingyan.network.datasource;

import android.net.Uri;

import java.io.Serializable;

/**
 * What a share panel (AgentManagerDialogFragment.showShareFragment) shares: the agent, the share
 * status ("16" poster image, "19" chat screenshot, "20" ppt ...), the page tag (pds), image/cover/video
 * urls and the texts for moments, Weibo, Xiaohongshu and "more". Handed over as a Serializable
 * fragment argument.
 */
public class ShareParams implements Serializable {
    private String assistantId;
    private String status;
    private String pds;
    private String imageUr;
    private String coverUrl;
    private String videoUrl;
    private String title;
    private String text;
    private String momentContent;
    private String moreText;
    private String weiboText;
    private String xiaohsText;
    private String qrCode;
    // A Uri is not Serializable: it stays with the in-memory arguments only.
    private transient Uri screenshotUri;

    public String getAssistantId() { return assistantId; }
    public void setAssistantId(String assistantId) { this.assistantId = assistantId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getPds() { return pds; }
    public void setPds(String pds) { this.pds = pds; }
    public String getImageUr() { return imageUr; }
    public void setImageUr(String imageUr) { this.imageUr = imageUr; }
    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getMomentContent() { return momentContent; }
    public void setMomentContent(String momentContent) { this.momentContent = momentContent; }
    public String getMoreText() { return moreText; }
    public void setMoreText(String moreText) { this.moreText = moreText; }
    public String getWeiboText() { return weiboText; }
    public void setWeiboText(String weiboText) { this.weiboText = weiboText; }
    public String getXiaohsText() { return xiaohsText; }
    public void setXiaohsText(String xiaohsText) { this.xiaohsText = xiaohsText; }
    public String getQrCode() { return qrCode; }
    public void setQrCode(String qrCode) { this.qrCode = qrCode; }
    public Uri getScreenshotUri() { return screenshotUri; }
    public void setScreenshotUri(Uri screenshotUri) { this.screenshotUri = screenshotUri; }
}
