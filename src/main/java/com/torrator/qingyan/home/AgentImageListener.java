/*
 * Receives share-dialog outcomes for the home fragment; only a save to the photo album acts,
 * passing "appImageResult" with "1" to HomeFragment.callWebEvent, and the other callbacks are
 * empty.
 */
package com.torrator.qingyan.home;

public class AgentImageListener implements AgentManagerDialogFragment.ShareActionListener {
    public final HomeFragment homeFragment;

    public AgentImageListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onShareSuccess() {

    }

    @Override
    public void onImageSaveToPhoto(String localPath) {
        homeFragment.callWebEvent("appImageResult", "1");
    }

    @Override
    public void onImageToChat(String filePath) {

    }

    @Override
    public void onImageToMoments(String filePath) {

    }
}
