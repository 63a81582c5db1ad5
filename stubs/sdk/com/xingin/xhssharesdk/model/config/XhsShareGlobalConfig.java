// Stand-in for the Xiaohongshu share SDK (not served): a note can only be handed to the Xiaohongshu app, which this stand-in cannot reach.
package com.xingin.xhssharesdk.model.config;

public class XhsShareGlobalConfig {
    private boolean clearCacheWhenShareComplete;
    private String fileProviderAuthority;
    private boolean enableLog;

    public void setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
    }

    public void setFileProviderAuthority(String authority) {
        this.fileProviderAuthority = authority;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }
}
