/*
 * Builds and wires a screen's image-upload strip. createImageUploader finds the upload layout and
 * horizontal list in a root view. It then creates an adapter whose listener handles delete,
 * preview, add and retry, and pairs that adapter with a MediaUploader. The add action goes to a
 * ViewClickListener, which createClickListener builds to open the photo menu, whose choices
 * FileOperateCallback forwards to the file layout. Callers learn of changes through SceneProvider,
 * ClearListener and ImageClickListener, while two static timestamps debounce add and preview
 * clicks.
 */
package app.media;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.torrator.qingyan.R;
import com.torrator.qingyan.VideoPlayActivity;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import adapter.ImageUploadAdapter;

import factory.ImageAdapterFactory;

import app.ui.popup.ChatPopupHelper;

import chat.upload.MediaUploader;

import file.MediaUtils;

import app.util3.DownloadUtil;
import app.util3.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片上传辅助类
 */
public abstract class ImageUploadHelper {

    /**
     * 图片上传视图持有类
     */
    public static final class UploadLayoutHolder {
        public final LinearLayout layout;
        public final HorizontalRecyclerView recyclerView;
        public final ImageUploadAdapter adapter;
        public final MediaUploader uploader;

        public UploadLayoutHolder(LinearLayout layout,
                                  HorizontalRecyclerView recyclerView,
                                  ImageUploadAdapter adapter,
                                  MediaUploader uploader) {
            this.layout = layout;
            this.recyclerView = recyclerView;
            this.adapter = adapter;
            this.uploader = uploader;
        }
    }

    /**
     * 创建点击监听器
     */
    public static ViewClickListener createClickListener(
            Fragment fragment,
            FileLayoutProvider layoutProvider) {
        // Each click shows the photo menu beside the clicked view; the provider is only asked for
        // a layout once a menu item is chosen.
        return view -> showPhotoMenu(fragment, layoutProvider, view);
    }

    /**
     * 创建图片上传布局
     */
    public static UploadLayoutHolder createImageUploader(
            Fragment fragment,
            View rootView,
            String tag,
            String filePreTag,
            SceneProvider sceneProvider,
            ClearListener clearListener,
            ImageClickListener imageClickListener,
            ViewClickListener viewClickListener) {
        LinearLayout layoutImgUpload = rootView.findViewById(R.id.rl_img_upload);
        HorizontalRecyclerView rlImgScenes = rootView.findViewById(R.id.rl_image_scenes);
        // Single-element arrays let the anonymous listener reach the adapter and uploader, which
        // exist only after the factory call returns; until they are set at the end of this method,
        // delete and retry return early.
        final ImageUploadAdapter[] holder = new ImageUploadAdapter[1];
        final MediaUploader[] uploaderHolder =  new MediaUploader[1];

        // 创建适配器
        ImageUploadAdapter adapter = ImageAdapterFactory.createAdapter(layoutImgUpload, tag, new ImageUploadAdapter.UploadActionListener() {

            @Override
            public void onDelete(int position, ImageUploadAdapter.UploadItem item) {
                Map<String, Object> params = new HashMap<>();
                params.put("ct", "input_img_delete");
                params.put("ctvl", sceneProvider.getSceneName());
                if (holder[0] == null) {
                    return;
                }
                // After removal, the remaining uploaded URLs are serialised to JSON and reported
                // to the scene provider as the new scene value.
                holder[0].removeAt(position);
                String sceneStr = JsonUtils.toJson(holder[0].getUploadedUrls());
                sceneProvider.onSceneSelected(sceneStr);
                // The clear listener fires when exactly one item remains after the removal, for
                // example when deleting from two items down to one.
                if (holder[0].getItemCount() == 1) {
                    clearListener.onClear();
                }
            }

            @Override
            public void onPreview(int position, ImageUploadAdapter.UploadItem item) {
                long now = System.currentTimeMillis();
                // A preview within 500 ms of the last accepted one is dropped without updating the
                // timestamp: a click at 1000 after one at 700 is ignored.
                if (now - ImageUploadHelper.getLastImageClickTime() < 500) {
                    return;
                }
                ImageUploadHelper.setLastImageClickTime(now);
                Log.d(filePreTag, "onClickImage: " + MediaUtils.isVideo(fragment.getActivity(), item.url) + item.uri);
                // A video starts VideoPlayActivity with its URL under "param_video_url" and never
                // reaches the image listener.
                if (MediaUtils.isVideo(fragment.getActivity(), item.url)) {
                    Intent intent = new Intent(fragment.getActivity(), VideoPlayActivity.class);
                    intent.putExtra("param_video_url", item.url);
                    fragment.startActivity(intent);
                    return;
                }

                // A local uri is passed straight on. Without one, a non-empty url is first
                // downloaded to the gallery and the listener gets the resulting uri in the
                // download callback. With neither, nothing happens.
                if (item.uri != null) {
                    imageClickListener.onImageClick(position, item.uri);
                } else if (!TextUtils.isEmpty(item.url)) {
                    DownloadUtil.downloadImageToGallery(item.url, (filePath, uri) -> {
                        imageClickListener.onImageClick(position, uri);
                    });
                }
            }

            @Override
            public void onAddClick(View view) {
                long now = System.currentTimeMillis();
                // Add clicks are throttled on their own timestamp, separately from previews, with
                // the same 500 ms window.
                if (now - ImageUploadHelper.getLastAddClickTime() < 500) {
                    return;
                }
                ImageUploadHelper.setLastAddClickTime(now);
                viewClickListener.onViewClick(view);
            }

            @Override
            public void onRetry(int position, ImageUploadAdapter.UploadItem item) {
                final MediaUploader uploader = uploaderHolder[0];
                // Retry re-uploads from the item's local uri at the same position, so it needs
                // both the uploader and that uri; otherwise it does nothing.
                if (uploader == null || item == null || item.uri == null) return;
                uploader.replaceItem(position, item.uri, new MediaUploader.UploadCallback() {
                    @Override
                    public void onUploadFinished(boolean success, String fileId) {
                        // The returned fileId is passed to the scene provider on every finish,
                        // whatever the success flag says.
                        sceneProvider.onSceneSelected(fileId);
                    }
                });
            }
        });
        // 初始化媒体上传器
        MediaUploader uploader = new MediaUploader(fragment, adapter);
        // These are set only here, so listener callbacks arriving before this point see null and
        // return.
        holder[0] = adapter;
        uploaderHolder[0] = uploader;
        return new UploadLayoutHolder(layoutImgUpload, rlImgScenes, adapter, uploader);
    }

    /**
     * 显示照片选择菜单
     */
    public static void showPhotoMenu(Fragment fragment,
                                     FileLayoutProvider layoutProvider,
                                     View view) {
        // The popup needs the hosting activity, so a fragment without one makes this a no-op.
        if (fragment.getActivity() == null) return;
        ChatPopupHelper.showPhotoSelectMenu(
                fragment.getActivity(),
                view,
                new FileOperateCallback(layoutProvider)
        );
    }

    // ========== 接口定义 ==========

    public interface FileLayoutProvider {
        FileOperateLayout getFileLayout();
    }

    /**
     * Supplies the scene name and receives either the JSON list of uploaded URLs after a delete or
     * a retry's fileId.
     */
    public interface SceneProvider {
        String getSceneName();
        void onSceneSelected(String scene);
    }

    /**
     * Called when a delete leaves exactly one item in the adapter.
     */
    public interface ClearListener {
        void onClear();
    }

    /**
     * Receives the previewed position and a uri, either the item's own or that of a downloaded
     * copy.
     */
    public interface ImageClickListener {
        void onImageClick(int position, Uri uri);
    }

    public interface ViewClickListener {
        void onViewClick(View view);
    }

    /**
     * 防止快速点击
     */
    public static long lastAddClickTime;
    /**
     * Both timestamps are static, so the 500 ms windows are shared by every uploader created in
     * the process.
     */
    public static long lastImageClickTime;

    /**
     * Times are System.currentTimeMillis values starting at 0, so the first add or preview click
     * always passes the 500 ms check.
     */
    public static long getLastAddClickTime() {
        return lastAddClickTime;
    }

    public static long getLastImageClickTime() {
        return lastImageClickTime;
    }

    public static void setLastAddClickTime(long time) {
        lastAddClickTime = time;
    }

    public static void setLastImageClickTime(long time) {
        lastImageClickTime = time;
    }

}
