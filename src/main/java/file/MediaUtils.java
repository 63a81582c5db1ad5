/*
 * Static helpers read facts about media referenced by Uris or Uri strings: display name, file
 * name, byte size, duration, pixel size and whether the MIME type is video. Content Uris are
 * answered through the ContentResolver, either by querying columns or by opening an asset file
 * descriptor that MediaMetadataRetriever reads. File Uris use java.io.File, and http(s) Uris use
 * the path or a HEAD request. getFileName delegates content Uris to queryDisplayName. Most
 * failures are caught and printed, and the methods fall back to null, 0, {0, 0} or false instead
 * of throwing.
 */
package file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class MediaUtils {

    /**
     * 从 Content-Uri 中查询文件名
     */
    public static String queryDisplayName(Context context, Uri uri) {
        if (uri == null) return null;

        ContentResolver contentResolver = context.getContentResolver();
        // Only the first row is read. A null cursor, a missing column or an empty cursor all give
        // null, and the cursor is closed on each of these paths.
        Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns
                .DISPLAY_NAME}, null, null, null);

        if (cursor != null) {
            int columnIndex;
            if ((columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)) != -1) {
                if (cursor.moveToFirst()) {
                    String displayName = cursor.getString(columnIndex);
                    cursor.close();
                    return displayName;
                }
            }
            cursor.close();
        }
        return null;
    }

    /**
     * 获取 Uri 指向的视频文件的时长（单位：毫秒）
     *
     * @param context  Context 对象
     * @param videoUri 视频文件的 Uri
     * @return 视频时长（毫秒）。如失败则返回 0。
     */
    public static long getDuration(Context context, String videoUri) {
        // Returns 0 for a blank string, an unparsable Uri, a descriptor the resolver cannot open
        // (its exception is caught below), or a duration entry that is missing or not a number.
        // For example, an entry of "5230" yields 5230.
        if (context == null || videoUri == null || videoUri.trim().isEmpty()) {
            return 0;
        }

        Uri uri;
        try {
            uri = Uri.parse(videoUri);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return 0;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor afd = null;
        long durationMillis = 0;

        try {
            // 打开文件描述符
            afd = resolver.openAssetFileDescriptor(uri, "r");
            // Returning here still runs the finally block, so the retriever is released.
            if (afd == null) return 0;

            retriever.setDataSource(afd.getFileDescriptor());
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                try {
                    durationMillis = Long.parseLong(durationStr);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 安全释放资源
            try {
                // The retriever and descriptor are released whether extraction succeeded, failed
                // or returned early. Errors while closing are ignored.
                retriever.release();
            } catch (Exception ignored) {
            }

            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }

        return durationMillis;
    }

    /**
     * 获取指定文件的大小
     *
     * @param context 应用上下文
     * @param uri     文件 Uri
     * @return 文件大小（单位：字节）
     */
    public static long getFileSize(Context context, Uri uri) {
        // The strategy is chosen by scheme: content Uris query OpenableColumns.SIZE of the first
        // row, file Uris use File.length, and any string starting with "http" (https included) is
        // measured by a HEAD request. Any other scheme, a missing file or any exception leaves the
        // result at 0.
        long size = 0;
        if (uri == null || context == null) {
            return size;
        }

        try {
            String scheme = uri.getScheme();

            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                ContentResolver resolver = context.getContentResolver();

                Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
                if (cursor != null) {
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (cursor.moveToFirst() && sizeIndex != -1) {
                        size = cursor.getLong(sizeIndex);
                    }
                    cursor.close();
                }

            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    size = file.length();
                }

            } else if (uri.toString().startsWith("http")) {
                URL url = new URL(uri.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // HEAD fetches headers only. getContentLengthLong gives -1 when the server sends
                // no Content-Length, and that -1 is returned as is. Android throws on network
                // access from the main thread, and the catch below turns that into 0, so http Uris
                // need a background thread.
                conn.setRequestMethod("HEAD");
                conn.connect();

                size = conn.getContentLengthLong();

                conn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Returns null for null arguments, unknown schemes or any exception.
     */
    public static String getFileName(Context context, Uri uri) {
        try {
            if (context == null || uri == null) {
                return null;
            }

            String scheme = uri.getScheme();
            String result = null;

            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                result = MediaUtils.queryDisplayName(context, uri);
            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                result = new File(uri.getPath()).getName();
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The name is the text after the last slash of the path, so "/media/clips/a.mp4"
                // gives "a.mp4" and a path ending in "/" gives an empty string. The query string
                // is not part of getPath.
                String path = uri.getPath();
                if (path != null) {
                    int lastSlashIndex = path.lastIndexOf('/');
                    if (lastSlashIndex != -1) {
                        result = path.substring(lastSlashIndex + 1);
                    } else {
                        result = path;
                    }
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns {width, height} in display orientation, reading metadata through the ContentResolver
     * as getDuration does. Each early failure returns {0, 0}.
     */
    public static int[] getVideoSize(Context context, String videoUri) {
        int width = 0;
        int height = 0;

        if (context == null || videoUri == null || videoUri.trim().isEmpty()) {
            return new int[]{0, 0};
        }

        Uri uri;
        try {
            uri = Uri.parse(videoUri);
        } catch (Exception e) {
            e.printStackTrace();
            return new int[]{0, 0};
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor afd = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return new int[]{0, 0};
            }

            afd = contentResolver.openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                return new int[]{0, 0};
            }

            retriever.setDataSource(afd.getFileDescriptor());
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            if (widthStr != null && heightStr != null) {
                // Both values are parsed only when both entries exist. If the height entry is not
                // a number, width is already set, and the catch returns {width, 0}.
                width = Integer.parseInt(widthStr);
                height = Integer.parseInt(heightStr);
            }

            if (rotationStr != null) {
                try {
                    int rotation = Integer.parseInt(rotationStr);
                    // A rotation of 90 or 270 swaps the axes, so a 1920x1080 stream with rotation
                    // 90 reports {1080, 1920}. Other rotation values, and unparsable ones, leave
                    // the order unchanged.
                    if (rotation == 90 || rotation == 270) {
                        int temp = width;
                        width = height;
                        height = temp;
                    }
                } catch (NumberFormatException ignored) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // 返回出错前已解析出的值
            return new int[]{width, height};
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }

            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }

        return new int[]{width, height};
    }

    public static boolean isVideo(Context context, Object uriObject) {
        String mimeType = null;
        if (uriObject == null || context == null) {
            return false;
        }
        try {
            if (uriObject instanceof String) {
                String path = ((String) uriObject).trim();
                if (path.isEmpty()) {
                    return false;
                }

                if (path.startsWith("content://")) {
                    Uri uri = Uri.parse(path);
                    mimeType = context.getContentResolver().getType(uri);
                } else {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }
            } else if (uriObject instanceof Uri) {
                Uri uri = (Uri) uriObject;
                mimeType = context.getContentResolver().getType(uri);
                // 回退：根据扩展名推断 MIME 类型
                if (mimeType == null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any MIME type beginning with "video", such as "video/mp4", counts. A type that was never
        // found counts as not a video.
        return mimeType != null && mimeType.startsWith("video");
    }
}
