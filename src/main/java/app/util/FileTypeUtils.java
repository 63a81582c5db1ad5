package app.util;

import android.text.TextUtils;

/** File kinds by type/extension (cloud knowledge files carry their extension as "type"). */
public class FileTypeUtils {

    public static boolean isImageType(String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        String t = type.toLowerCase().replace(".", "");
        return t.startsWith("image/") || t.equals("jpg") || t.equals("jpeg") || t.equals("png")
                || t.equals("gif") || t.equals("webp") || t.equals("bmp") || t.equals("heic");
    }
}
