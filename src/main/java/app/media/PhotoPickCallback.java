package app.media;

/**
 * Host-side actions a photo picker can invoke: file selection, camera, permissions and prompts.
 */
public interface PhotoPickCallback {
    void goWxSelectFile();

    void realTakePhoto();

    void requestPermission(int requestCode, String permission, String... permissions);

    void showRequestPermissionTips(String title, String message, String actionTitle);

    void showCloudKnowledgeDialog();

    boolean checkCanSelectFile();
}
