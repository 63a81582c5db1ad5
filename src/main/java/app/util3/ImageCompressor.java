/*
 * Shrinks an image file for upload off the main thread. compress runs compressSync on
 * BackgroundExecutor's executor and reports either the bytes or the exception's message to the
 * callback on that worker thread. compressSync returns small files unchanged. Otherwise it decodes
 * the file, rotates it by its EXIF orientation through rotateBitmap and re-encodes it as JPEG.
 */
package app.util3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import app.logging.Logger;

/**
 * 上传前的图片压缩：小于上限的文件原样读出；否则按 EXIF 转正后以 JPEG 逐级降质量（100, 90 ... 0）
 * 直到不超过上限。compress 在后台线程完成并在该线程回调（出错时 onError，不是图片时 onCompressed(null)）。
 */
public abstract class ImageCompressor {

    public interface CompressCallback {
        void onCompressed(byte[] bytes);

        void onError(String message);
    }

    public static void compress(final File file, final long maxSize, final CompressCallback callback) {
        BackgroundExecutor.getExecutor().execute(() -> {
            byte[] bytes;
            try {
                bytes = compressSync(file, maxSize);
            } catch (Exception e) {
                Logger.error("ImageCompressor", "failed to compress image.", e);
                callback.onError(e.getMessage());
                return;
            }
            callback.onCompressed(bytes);
        });
    }

    /**
     * Null when the file is not a decodable image.
     */
    static byte[] compressSync(File file, long maxSize) throws Exception {
        // Files strictly smaller than maxSize are read as they are, without decoding, so their
        // format and quality stay unchanged.
        if (file.length() < maxSize) {
            return FileUtils.readBytes(new FileInputStream(file));
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        bitmap = rotateBitmap(bitmap, new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality drops by 10 per pass, so there are at most 11 encodes (100 down to 0); at
        // quality 0 the loop stops and returns that output even if it is still larger than
        // maxSize.
        while (baos.size() > maxSize && quality > 0) {
            // reset empties the stream so that it holds only the latest encode, not the bytes of
            // every pass.
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        bitmap.recycle();
        return baos.toByteArray();
    }

    public static byte[] fileToBytes(File file) {
        try {
            return FileUtils.readBytes(new FileInputStream(file));
        } catch (Exception e) {
            Logger.error("ImageCompressor", "failed to read file.", e);
            // A read failure is logged and gives an empty array, never null.
            return new byte[0];
        }
    }

    /**
     * 按 EXIF 方向值（ExifInterface.ORIENTATION_*）转正
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return MediaUtils.rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return MediaUtils.rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return MediaUtils.rotateBitmap(bitmap, 270);
            default:
                // Any other orientation value, including undefined and the mirrored ones, leaves
                // the bitmap as it is.
                return bitmap;
        }
    }
}
