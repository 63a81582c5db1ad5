package com.torrator.qingyan.bean;

import android.net.Uri;

/**
 * One attached file. uploadState: 100 uploaded, 101 failed, 102 uploading. uri is not kept in JSON;
 * uriStr carries it and callers rebuild uri from it.
 */
public class UpFileBean {
    public transient Uri uri;
    public String uriStr;
    public String fileName;
    public String fileType;
    public long fileSize;
    public long contentLength;
    public String onlinePath;
    public String fileIcon;
    public boolean cloudFileTag;
    public int uploadState;

    @Override
    public String toString() {
        return "UpFileBean{uri=" + uri + ", fileName='" + fileName + "', fileType='" + fileType + "', fileSize=" + fileSize
                + ", contentLength=" + contentLength + ", onlinePath='" + onlinePath + "', uploadState=" + uploadState + "}";
    }
}
