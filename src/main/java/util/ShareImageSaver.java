package util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.logging.Logger;

/**
 * Keeps a picture to be shared (the share card's screenshot) as a JPEG in the cache folder "share",
 * which the app's FileProvider serves; null when it cannot be written.
 */
public final class ShareImageSaver {
    private ShareImageSaver() {
    }

    public static File saveBitmap(Context context, Bitmap bitmap) {
        File dir = new File(context.getCacheDir(), "share");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (IOException e) {
            Logger.error("ShareImageSaver", "failed to save share image", e);
            return null;
        }
    }
}
