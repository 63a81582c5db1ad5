/*
 * Opens a media picker through launchers the caller supplies. On Android 13 and up it launches the
 * system photo picker through photoPickerLauncher. Below that, or when that launch throws, it
 * sends an ACTION_PICK intent through launcher21. Both paths only log a missing launcher or a
 * failure, and results come back to the launchers' own callbacks.
 */
package app.util3;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

import app.logging.Logger;
import androidx.activity.result.contract.ActivityResultContracts;

public abstract class GalleryPickerUtils {

    public static final String[] galleryPackages = new String[]{
            "com.miui.gallery",
            "com.huawei.photos",
            "com.coloros.gallery3d",
            "com.vivo.gallery",
            "com.sec.android.gallery3d",
            "com.google.android.apps.photos",
            "com.hihonor.gallery",
    };

    public static void openGallery(Activity activity, int requestCode,
                                   ActivityResultLauncher launcher21,
                                   ActivityResultLauncher photoPickerLauncher,
                                   boolean isAvatar) {
        if (activity == null) {
            Logger.d("GalleryPickerUtils", "openGallery: activity is null");
            return;
        }

        // TIRAMISU is API 33. A null photoPickerLauncher here returns without trying the legacy
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (photoPickerLauncher == null) {
                Logger.d("GalleryPickerUtils", "openGallery: photoPickerLauncher is null on T+");
                return;
            }
            try {
                // Avatars allow images only; otherwise both images and videos can be picked.
                PickVisualMediaRequest photoPickRequest = isAvatar
                        ? new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()
                        : new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build()
                        ;
                photoPickerLauncher.launch(photoPickRequest);
            } catch (Exception e) {
                Logger.e("GalleryPickerUtils", "PhotoPicker failed, fallback", e);
                // Only exceptions thrown while building or launching the request reach this
                // fallback.
                openLegacyGallery(launcher21);
            }
            return;
        }

        openLegacyGallery(launcher21);
    }

    public static void openLegacyGallery(ActivityResultLauncher launcher21) {
        if (launcher21 == null) {
            Logger.d("GalleryPickerUtils", "openLegacyGallery: launcher is null");
            return;
        }
        try {
            // Intent.setType clears the data URI given to the constructor, so this intent goes out
            // with its action and MIME type plus two multi-select extras: the standard one and a
            // "multi-pick" key.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra("multi-pick", true);
            launcher21.launch(intent);
        } catch (Exception e) {
            Logger.e("GalleryPickerUtils", "openLegacyGallery failed", e);
            // The fallback keeps the images URI but drops the type and both extras; if it also
            // throws, the error is only logged.
            Intent fallback = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
                launcher21.launch(fallback);
            } catch (Exception inner) {
                Logger.e("GalleryPickerUtils", "Final fallback failed", inner);
            }
        }
    }
}
