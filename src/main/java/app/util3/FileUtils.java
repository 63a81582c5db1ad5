package app.util3;

import android.text.TextUtils;

import java.io.File;

public abstract class FileUtils {
    // 删除文件
    public static void deleteFile(String filePath) {
        // A null or empty path is ignored. The result of delete is discarded, so a failed removal
        // is silent.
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
}
