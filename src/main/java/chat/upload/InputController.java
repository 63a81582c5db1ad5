/*
 * Lets the chat page pick documents or a gallery image and uploads each picked item. init()
 * registers three launchers on the fragment. openFilePicker or openGallery stores the tag (and,
 * for files, the count limit) in fields and launches one of them. Every launcher's result lands in
 * onPicked, which builds UpFileBean items, announces the batch, copies each item into the cache
 * and hands the copy to UploadUtil, whose callback reports that item. pendingTag and pendingMax
 * link a launch to its result, so a new pick overwrites them.
 */
package chat.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.torrator.qingyan.bean.UpFileBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util3.UploadUtil;

/**
 * Picks files or images for the chat page (the page's "openSelectFile" / "openSelectImage"
 * commands) and uploads each to productivity-api/file/chat_upload. The callback hears the start
 * of a batch and each item's success (UpFileBean with its online URL) or failure, with the tag the
 * pick was started with. init() registers the pickers, so it runs in the fragment's onCreate.
 */
public class InputController {

    /**
     * Every method gets the tag of the pick that produced the item, so the page can tell results
     * of different picks apart.
     */
    public interface InputCallback {
        /**
         * errorMsg is "file unreadable" when the cache copy failed, otherwise the upload's own
         * failure message.
         */
        void onItemUploadFailure(String tag, UpFileBean item, String errorMsg);

        void onItemUploadSuccess(String tag, UpFileBean bean);

        /**
         * Called once per batch, before any copy or upload, with every item of the batch.
         */
        void onStartUploadFile(String tag, List<UpFileBean> list);
    }

    private final Fragment fragment;
    private InputCallback callback;
    /**
     * Sent with every upload; it stays empty until updateAssistantId gives a non-null value.
     */
    private String assistantId = "";
    private String pendingTag = "";
    private ActivityResultLauncher<String[]> fileLauncher;
    private ActivityResultLauncher<String[]> multiFileLauncher;
    private int pendingMax = 0;
    private ActivityResultLauncher<PickVisualMediaRequest> imageLauncher;

    public InputController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void init() {
        fileLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> onPicked(uri == null ? null : Collections.singletonList(uri)));
        // Cuts a multi pick to the first pendingMax URIs when the limit is above zero: with a
        // limit of 3 and five files chosen, only the first three are uploaded.
        multiFileLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> onPicked(uris != null && pendingMax > 0 && uris.size() > pendingMax
                        ? new ArrayList<>(uris.subList(0, pendingMax)) : uris));
        imageLauncher = fragment.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> onPicked(uri == null ? null : Collections.singletonList(uri)));
    }

    public void setCallback(InputCallback callback) {
        this.callback = callback;
    }

    public void updateAssistantId(String assistantId) {
        this.assistantId = assistantId == null ? "" : assistantId;
    }

    /** typeList: the file types (extensions or MIME types) the page accepts; empty = any. */
    public void openFilePicker(String tag, int maxCount, List<String> typeList, boolean multiple) {
        pendingTag = tag;
        pendingMax = maxCount;
        List<String> mimes = new ArrayList<>();
        if (typeList != null) {
            for (String type : typeList) {
                if (TextUtils.isEmpty(type)) continue;
                // A value with a slash is taken as a MIME type. Anything else is read as an
                // extension, so ".PDF" becomes "pdf" and MimeTypeMap gives "application/pdf". An
                // extension that MimeTypeMap does not know is dropped.
                if (type.contains("/")) {
                    mimes.add(type);
                } else {
                    String mime = android.webkit.MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(type.replace(".", "").toLowerCase());
                    if (mime != null) mimes.add(mime);
                }
            }
        }
        // When no type is left, the picker offers any type.
        if (mimes.isEmpty()) mimes.add("*/*");
        // Without the multi launcher (init not yet run), a multiple request falls back to the
        // single picker; with neither launcher, the call does nothing.
        if (multiple && multiFileLauncher != null) {
            multiFileLauncher.launch(mimes.toArray(new String[0]));
        } else if (fileLauncher != null) {
            fileLauncher.launch(mimes.toArray(new String[0]));
        }
    }

    public void openGallery(String tag) {
        pendingTag = tag;
        if (imageLauncher != null) {
            imageLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        }
    }

    /** Uploads the picked files one by one and reports each to the callback. */
    public void onPicked(List<Uri> uris) {
        Context context = fragment.getContext();
        if (uris == null || uris.isEmpty() || context == null) {
            return;
        }
        // The tag is read now because the upload callbacks run later, when pendingTag may already
        // belong to another pick.
        String tag = pendingTag;
        // All items are built before any upload, so onStartUploadFile sees the complete batch.
        List<UpFileBean> beans = new ArrayList<>();
        for (Uri uri : uris) {
            UpFileBean bean = new UpFileBean();
            bean.uri = uri;
            bean.uriStr = uri.toString();
            bean.fileName = UploadUtil.getDisplayName(uri, context);
            String ext = UploadUtil.getFileExtension(bean.fileName);
            bean.fileType = ext == null ? "" : ext;
            beans.add(bean);
        }
        if (callback != null) callback.onStartUploadFile(tag, beans);
        for (UpFileBean bean : beans) {
            // A failed copy reports only that item; the loop goes on with the rest.
            File file = copyToCache(context, bean.uri, bean.fileName);
            if (file == null) {
                if (callback != null) callback.onItemUploadFailure(tag, bean, "file unreadable");
                continue;
            }
            bean.fileSize = file.length();
            UploadUtil.uploadFileToServer(context, new UploadUtil.UploadCallback() {
                @Override
                public void onSuccess(String result, String fileId, long fileSize) {
                    bean.onlinePath = result;
                    bean.uploadState = 100;
                    // A size of zero or less from the server leaves contentLength as it was.
                    if (fileSize > 0) bean.contentLength = fileSize;
                    if (callback != null) callback.onItemUploadSuccess(tag, bean);
                }

                @Override
                public void onFailure(String message, int code) {
                    if (callback != null) callback.onItemUploadFailure(tag, bean, message);
                }
            }, file, bean.uri, false, assistantId, "chat");
        }
    }

    private static File copyToCache(Context context, Uri uri, String name) {
        // The nanoTime prefix keeps two picks with the same display name apart. Slashes and
        // backslashes in the name become underscores, so the name stays a single file inside the
        // cache directory.
        File out = new File(context.getCacheDir(), "pick_" + System.nanoTime() + "_"
                + (TextUtils.isEmpty(name) ? "file" : name.replaceAll("[/\\\\]", "_")));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // A provider that gives no stream, or any exception while copying, yields null instead
            // of a file.
            if (in == null) return null;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
