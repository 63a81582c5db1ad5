/*
 * Opens a file picker for a WebView file chooser request and hands picked files back to the
 * WebView. registerChooser must register the launcher first; handleFileChooser then derives a MIME
 * type and tries pickers in order until one launches: the photo picker, ACTION_PICK, the request's
 * own intent, ACTION_GET_CONTENT. The registered callback turns the result into a Uri array and
 * passes it to the ValueCallback supplied by FileChooserCallback.
 */
package app.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public abstract class FileChooserHelper {
    /**
     * 若加载图片/视频,则尝试使用 ACTION_PICK
     * 若加载其他文件,则使用 GET_CONTENT
     * 若尝试前两种方式失败,则尝试直接跳转默认选择器
     */
    public static boolean handleFileChooser(Activity activity, WebView webview, android.webkit.WebChromeClient.FileChooserParams fileChooserParams, ActivityResultLauncher launchFileChooser, String acceptTypes) {
        // Returns false with nothing launched when any required argument is null; webview is only
        // null-checked.
        if (activity == null || webview == null || launchFileChooser == null) {
            return false;
        }

        // 获取请求对象
        String mimeType = "*/*";
        if (acceptTypes != null) {
            mimeType = acceptTypes;
        }

        Intent fallbackIntent = null;
        try {
            Intent intent = null;
            if (fileChooserParams != null) {
                intent = fileChooserParams.createIntent();
            }

            if (intent != null && intent.getType() != null) {
                mimeType = intent.getType();
            } else {
                String[] acceptedMimeTypes = null;
                if (fileChooserParams != null) {
                    acceptedMimeTypes = fileChooserParams.getAcceptTypes();
                }

                if (acceptedMimeTypes != null && acceptedMimeTypes.length > 0 &&
                        acceptedMimeTypes[0] != null && !acceptedMimeTypes[0].isEmpty()) {
                    mimeType = acceptedMimeTypes[0];
                }
            }
            fallbackIntent = intent;
        } catch (Exception ignored) {
        }

        boolean isVisualMedia = mimeType != null && (mimeType.contains("image") || mimeType.contains("video"));
        boolean isOtherFileType = (mimeType == null || mimeType.equals("*/*") || mimeType.contains("application") || mimeType.contains("text"));

        // 如果是加载媒体文件,则尝试使用 ACTION_PICK
        if (isVisualMedia) {
            // API 33+ 使用 Photo Picker
            if (Build.VERSION.SDK_INT >= 33 && mimeType.contains("image")) {
                try {
                    Intent pickIntent = new Intent("android.provider.action.PICK_IMAGES");
                    launchFileChooser.launch(pickIntent);
                    return true;
                } catch (Exception ignored) {
                }
            }

            try {
                Intent pickIntent = null;
                // A type containing "video" opens the video collection; every other visual type
                // opens images.
                if (mimeType.contains("video")) {
                    pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setType("video/*");
                } else {
                    pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setType("image/*");
                }

                launchFileChooser.launch(pickIntent);
                return true;
            } catch (Exception ignored) {
            }

            // ACTION_PICK 失败,尝试默认选择器
            if (fallbackIntent != null) {
                try {
                    launchFileChooser.launch(fallbackIntent);
                    return true;
                } catch (Exception ignored) {
                }
            }
        }

        // 如果是加载其他文件,则尝试使用 GET_CONTENT
        if (isOtherFileType) {
            try {
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.setType(mimeType.isEmpty() ? "*/*" : mimeType);

                launchFileChooser.launch(getContentIntent);
                return true;
            } catch (Exception ignored) {
            }
            // ACTION_GET_CONTENT 也失败,直接触发默认选择器
        }

        // 最后尝试,如果其他方法都失败且存在,则直接跳转默认选择器
        if (fallbackIntent != null) {
            try {
                launchFileChooser.launch(fallbackIntent);
                return true;
            } catch (Exception e) {
                // 失败,交给系统默认处理函数
            }
        }

        // 所有方法都失败,返回 false 交给系统默认处理
        return false;
    }

    /**
     * 向系统注册文件选择器
     */
    public static ActivityResultLauncher registerChooser(ComponentActivity activity, FileChooserCallback chooserCallback) {
        // Must run before the activity is started, as registerForActivityResult requires; returns
        // null on null arguments.
        if (activity == null || chooserCallback == null) {
            return null;
        }

        // Results stay null on cancel, a non-OK code, missing data or an exception while reading,
        // and null still reaches the ValueCallback so the WebView request ends.
        return activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
            public void handleResult(ActivityResult result) {
                Uri[] results = null;
                try {
                    if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // ClipData is read first so a multiple selection returns every picked
                            // Uri.
                            if (data.getClipData() != null) {
                                int count = data.getClipData().getItemCount();
                                results = new Uri[count];
                                for (int i = 0; i < count; i++) {
                                    results[i] = data.getClipData().getItemAt(i).getUri();
                                }
                            } else if (data.getData() != null) {
                                results = new Uri[]{data.getData()};
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                ValueCallback callback = chooserCallback.getCallback();
                if (callback != null) {
                    callback.onReceiveValue(results);
                }
                // Cleared after delivery so the same ValueCallback is never invoked twice.
                chooserCallback.clearCallback();
            }

            @Override
            public void onActivityResult(Object o) {
                handleResult((ActivityResult) o);
            }
        });
    }

    /**
     * Supplies the WebView's pending ValueCallback and discards it once the result has been sent.
     */
    public interface FileChooserCallback {
        ValueCallback getCallback();

        void clearCallback();
    }
}
