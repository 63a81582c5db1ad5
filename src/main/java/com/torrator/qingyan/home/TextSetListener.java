/*
 * Upload callback that stores the returned file id in HomeFragment.inputText whatever the success
 * flag says.
 */
package com.torrator.qingyan.home;

import chat.upload.MediaUploader;

public class TextSetListener implements MediaUploader.UploadCallback {
    public final HomeFragment homeFragment;

    public TextSetListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onUploadFinished(boolean success, String fileId) {
        homeFragment.inputText = fileId;
    }
}
