package com.torrator.qingyan.home;

import sq.UploadManager;

// 回调：保存返回的文件地址
public class MainFragment$TextResultListener implements UploadManager.UploadCallback {
    public final MainFragment mainFragment;

    public MainFragment$TextResultListener(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void onUploadResult(boolean result, String fileUrl) {
        // The result flag is not checked. uploadedFileUrl takes fileUrl whatever the outcome.
        mainFragment.uploadedFileUrl = fileUrl;
    }
}
