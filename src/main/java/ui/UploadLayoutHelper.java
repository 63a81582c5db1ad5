package ui;

import android.view.View;

import adapter.ImageUploadAdapter;
import chat.upload.UploadFileManager;

/**
 * Shows the attachment row above the input bar while files or images are attached, hides it when
 * both lists are empty, and tells the page (onChanged) after the layout changed.
 */
public class UploadLayoutHelper {

    public static void updateLayout(View attachLayout, View bottomLayout, int visibility,
                                    UploadFileManager manager, ImageUploadAdapter itemAdapter, Runnable onChanged) {
        boolean hasFiles = manager != null && !manager.isAdapterEmpty();
        boolean hasImages = itemAdapter != null && itemAdapter.getItemCount() > 0;
        if (attachLayout != null) {
            attachLayout.setVisibility(hasFiles || hasImages ? View.VISIBLE : visibility);
        }
        if (bottomLayout != null && (hasFiles || hasImages)) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        if (onChanged != null) {
            onChanged.run();
        }
    }
}
