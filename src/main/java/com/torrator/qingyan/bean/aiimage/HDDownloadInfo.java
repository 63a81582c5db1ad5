package com.torrator.qingyan.bean.aiimage;

/**
 * How many HD image downloads the user has left.
 */
public class HDDownloadInfo {
    private int overCount;

    public int getOverCount() {
        return overCount;
    }
}
