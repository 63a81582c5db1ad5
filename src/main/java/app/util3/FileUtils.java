package app.util3;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.util.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileUtils {
    // 删除文件
    public static void deleteFile(String filePath) {
        // A null or empty path does nothing; the result of delete is ignored.
        if (TextUtils.isEmpty(filePath)) return;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    // 判断文件是否存在
    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
        return file.exists();
    }

    // 读出流中全部字节（读完关闭流）
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // try-with-resources closes the caller's stream on success and on exception, so it cannot
        // be reused afterwards.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns fewer bytes than the buffer holds on short reads, so only n bytes are
            // copied each time.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // Uri 对应的本地文件（content:// 先拷到缓存目录），取不到时返回 null
    public static File getFileFromUri(Context context, Uri uri) {
        String path = UriUtils.getFilePath(context, uri);
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    // 是否为本地文件 Uri（file://）
    public static boolean isLocalFile(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    // 裁剪输出文件的 Uri：应用外部文件目录 Pictures 下的新文件（带时间戳）
    public static Uri getCropOutputUri(Context context) {
        File base = context.getExternalFilesDir(null);
        // Falls back to the internal cache directory when external storage gives null.
        File dir = new File(base != null ? base : context.getCacheDir(), "Pictures");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Names come from the millisecond clock, so two calls in the same millisecond return the
        // same file.
        return Uri.fromFile(new File(dir, System.currentTimeMillis() + "_crop.jpg"));
    }
}
