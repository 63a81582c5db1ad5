/*
 * Routes the photo popup's choices to the current file layout: taking a photo opens its camera and
 * the album choice opens its album.
 */
package app.media;

import com.torrator.qingyan.home.component.FileOperateLayout;

import app.ui.popup.ChatPopupHelper;

/**
 * 文件操作回调
 */
public class FileOperateCallback implements ChatPopupHelper.PopupActionCallback {
    public final ImageUploadHelper.FileLayoutProvider layoutProvider;

    public FileOperateCallback(ImageUploadHelper.FileLayoutProvider layoutProvider) {
        this.layoutProvider = layoutProvider;
    }

    @Override
    public void onTakePhoto() {
        // The layout is fetched again on each click rather than held, and a null layout makes the
        // click do nothing.
        FileOperateLayout layout = layoutProvider.getFileLayout();
        if (layout != null) {
            layout.openCamera();
        }
    }

    @Override
    public void OpenAblum() {
        FileOperateLayout layout = layoutProvider.getFileLayout();
        if (layout != null) {
            layout.openAlbum();
        }
    }
}
