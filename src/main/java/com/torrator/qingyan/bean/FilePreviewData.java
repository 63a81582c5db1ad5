package com.torrator.qingyan.bean;

/**
 * A file to preview, as the web page sends it: its url, name and type, and optionally the page and
 * the highlight data to open it at.
 */
public class FilePreviewData {
    public String url;
    public String fileName;
    public String fileType;
    public int page;
    public String data;

    @Override
    public String toString() {
        return "FilePreviewData{url='" + url + "', fileName='" + fileName + "', fileType='" + fileType
                + "', page=" + page + ", data='" + data + "'}";
    }
}
