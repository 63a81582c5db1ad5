/*
 * Starts camera capture and photo picking through ActivityResultLaunchers. openCamera first checks
 * that external storage is mounted, then launchCameraIntent picks an output Uri. On Android Q and
 * later that Uri is a MediaStore entry from createImageUri; below Q it is a FileProvider Uri for a
 * timestamped file from createImageFile. The Uri is returned so the caller can read the photo once
 * the result arrives, and null means no camera was launched. openPhotoAlbum uses the system Photo
 * Picker on Android 13+ and ACTION_PICK for images otherwise.
 */
package app.util3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.os.EnvironmentCompat;
import app.logging.Logger;

public abstract class CameraUtils {
    private static final String TAG = "CameraUtil";

    /**
     * 检查设备是否支持新版 Photo Picker（Android 13+）。
     */
    public static boolean isPhotoPickerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static File createImageFile(Activity activity) {
        if (activity == null) {
            Logger.warn(TAG, "createImageFile: activity is null");
            return null;
        }
        // Names the file by the time in whole seconds, so two calls in the same second produce the
        // same File.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File storageDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDirectory == null) {
            return null;
        }
        if (!storageDirectory.exists()) {
            storageDirectory.mkdir();
        }
        File originCamera = new File(storageDirectory, timeStamp);
        // The File is only named here, not created on disk. It is returned only when its storage
        // reports the mounted state.
        boolean isValid = "mounted".equals(EnvironmentCompat.getStorageState(originCamera));
        return isValid ? originCamera : null;
    }

    public static Uri createImageUri(Activity activity) {
        if (activity == null) {
            Logger.warn(TAG, "createImageUri: activity is null");
            return null;
        }
        Uri imageFileUri;
        // Inserts an empty MediaStore image row and returns its content Uri, on external storage
        // when it is mounted and internal storage otherwise. The Uri is null if the insert fails.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            imageFileUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            imageFileUri = activity.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        }
        return imageFileUri;
    }

    public static Uri openCamera(Activity activity, ActivityResultLauncher launcher) {
        if (activity == null || launcher == null) {
            Logger.warn(TAG, "openCamera: activity or launcher is null");
            return null;
        }
        // When external storage is not mounted, shows a toast asking for an SD card and returns
        // null without reaching launchCameraIntent.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtils.showToastOnMain(activity, "请插入SD后，再试一下");
            return null;
        }
        return launchCameraIntent(activity, launcher);
    }

    public static Uri launchCameraIntent(Activity activity, ActivityResultLauncher launcher) {
        if (activity == null || launcher == null) {
            Logger.warn(TAG, "openCamera2: activity or launcher is null");
            return null;
        }
        Uri cameraFileUri = null;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Goes on only when some activity can handle ACTION_IMAGE_CAPTURE; otherwise the method
        // returns null without launching.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            boolean isOnOrAboveAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            try {
                if (isOnOrAboveAndroidQ) {
                    cameraFileUri = createImageUri(activity);
                } else {
                    File photoFile = createImageFile(activity);
                    if (photoFile != null) {
                        photoFile.getAbsolutePath();
                        // The authority is the package name plus ".fileprovider". If no matching
                        // FileProvider is declared, getUriForFile throws, the catch logs it and
                        // the Uri stays null.
                        cameraFileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
                    }
                }
            } catch (Exception e) {
                Logger.log("CameraUtil failed to openCamera2, occur a exception: " + e.getMessage());
            }
            if (cameraFileUri != null) {
                // EXTRA_OUTPUT tells the camera app where to write the full-size image, and the
                // write flag grants it permission to write to that Uri.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                launcher.launch(cameraIntent);
            }
        }
        return cameraFileUri;
    }

    /**
     * 启动系统相册选择器。
     * Android 13+ 使用 Photo Picker；低版本使用 ACTION_PICK。
     */
    public static void openPhotoAlbum(ActivityResultLauncher launcher) {
        if (launcher == null) {
            Logger.warn(TAG, "openPhotoAlbum: launcher is null");
            return;
        }
        Intent photoIntent = null;
        try {
            boolean usePhotoPicker = isPhotoPickerSupported();
            if (usePhotoPicker) {
                // ACTION_PICK_IMAGES opens the system Photo Picker, which isPhotoPickerSupported
                // limits to API 33 and above.
                photoIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            } else {
                photoIntent = new Intent(Intent.ACTION_PICK);
                photoIntent.setType("image/*");
            }
        } catch (Exception e) {
            Logger.error(TAG, "failed to openPhotoAlbum.", e);
        }
        launcher.launch(photoIntent);
    }

}
