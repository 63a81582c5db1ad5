package com.torrator.qingyan.home;

import sq.UploadManager;

// 回调：保存返回的文件地址
public class MainFragment$TextResultCallback implements UploadManager.UploadCallback {
    public final MainFragment mainFragment;

    public MainFragment$TextResultCallback(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void onUploadResult(boolean result, String fileUrl) {
        // As in the listener: fileUrl is stored without looking at result, replacing any earlier
        // value.
        mainFragment.uploadedFileUrl = fileUrl;
    }
}
