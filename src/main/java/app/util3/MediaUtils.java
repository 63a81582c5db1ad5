/*
 * Bitmap and media-Uri helpers. compressAndScale re-encodes a bitmap as JPEG, reads the encoded
 * bounds, then decodes it downsampled with calculateInSampleSize. isImageUri and isVideoUri
 * classify Uris by MIME type, with isImageUri also trying file extensions and a bounds-only
 * decode, and filterImageUris and isSameMediaType build on them. getExifRotation and
 * fixOrientation read the EXIF orientation tag, and fixOrientation applies it through
 * rotateBitmap.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 媒体文件处理工具类
 */
public abstract class MediaUtils {

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                     float reqWidth, float reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Downsamples only when the image is larger than the request, taking the smaller of the
        // two rounded ratios. For example, 4000x3000 against 1000x1000 gives round(4.0)=4 and
        // round(3.0)=3, so 3, which BitmapFactory rounds down to the power of two 2. A ratio under
        // 1.5 rounds to 1, meaning no downsampling.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    public static Bitmap compressAndScale(Bitmap source, float maxWidth, float maxHeight) {
        if (source == null) {
            return null;
        }

        // Starts at full quality. The size check uses whole kilobytes, so output stays at quality
        // 100 unless it exceeds 1024 KB. It then retries once at quality 50.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        // In bytes, the retry starts at 1,049,600 (1025 × 1024), and the quality-50 output is used
        // whatever its size.
        if (outputStream.toByteArray().length / 1024 > 1024) {
            outputStream.reset();
            source.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs. It consumes the stream, so the final decode reads a fresh
        // stream over the same bytes.
        BitmapFactory.decodeStream(inputStream, null, options);

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        return BitmapFactory.decodeStream(
                new ByteArrayInputStream(outputStream.toByteArray()),
                null,
                options
        );
    }
    
    /**
     * 格式化时间为分:秒格式（mm:ss）
     *
     * @param timeInMillis 时间（毫秒）
     * @return 格式化后的时间字符串（mm:ss）
     */
    public static String formatMinutesSeconds(long timeInMillis) {
        // For example, 125,000 ms is 125 s, shown as "02:05". Minutes do not wrap at 60, so
        // 3,600,000 ms gives "60:00".
        long seconds = timeInMillis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    public static ArrayList<Uri> filterImageUris(Context context, ArrayList<Uri> uris) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        // Always returns a new list, which is empty when the context or uris are missing. Matching
        // Uris keep their order and any duplicates.
        if (context == null || CollectionUtils.isCollectionEmpty(uris)) {
            return imageUris;
        }
        for (Uri uri : uris) {
            if (isImageUri(context, uri)) {
                imageUris.add(uri);
            }
        }
        return imageUris;
    }

    /**
     * 读取图片EXIF旋转角度
     * @param inputStream 图片输入流
     */
    public static int getExifRotation(InputStream inputStream) throws IOException {
        // Reads from the stream as given, and the caller still owns it and must close it.
        // Orientations other than the three plain rotations, such as flips, give 0.
        ExifInterface exifInterface = new ExifInterface(inputStream);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static Bitmap loadBitmapFromUri(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return null;
        }
        // A loader is built only for a Uri with a non-empty path. It gets the global AppContext,
        // while loading uses the passed activity.
        UriBitmapLoader fileBitmapLoader = !TextUtils.isEmpty(uri.getPath()) ? new UriBitmapLoader(uri, AppContext.getInstance().getContext()) : null;
        if (fileBitmapLoader == null) {
            return null;
        }
        return fileBitmapLoader.loadBitmap(activity);
    }

    /**
     * 判断 Uri 是否为图片
     */
    public static boolean isImageUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        // The checks run from cheapest to most costly: the resolver's MIME type, then the path
        // extension (lower-cased), then a bounds-only decode.
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType != null && mimeType.startsWith("image/")) {
            return true;
        }
        String path = uri.getPath();
        if (path != null) {
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".jpg")
                    || lowerPath.endsWith(".jpeg")
                    || lowerPath.endsWith(".png")
                    || lowerPath.endsWith(".webp")
                    || lowerPath.endsWith(".gif")
                    || lowerPath.endsWith(".heic")
                    || lowerPath.endsWith(".heif")
                    || lowerPath.endsWith(".bmp")) {
                return true;
            }
        }
        // The decode is tried only when the resolver reports no MIME type. A Uri with a known
        // non-image type and no image extension returns false without opening it.
        if (mimeType == null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // 只解析图片尺寸，避免生成Bitmap，降低内存与时间开销
                    BitmapFactory.decodeStream(inputStream, null, options);
                    // A positive width and height means the decoder recognised an image format.
                    // Open or decode failures are swallowed and end in false.
                    return options.outWidth > 0 && options.outHeight > 0;
                }
            } catch (Exception ignored) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断选择的列表是否都是同一种类型(图片/视频)
     */
    public static boolean isSameMediaType(Context context, ArrayList<Uri> uris) {
        if (context == null || uris == null || uris.isEmpty()) {
            return false;
        }
        Uri firstUri = uris.get(0);
        if (firstUri == null) {
            return false;
        }
        // The first Uri sets the expected kind. If it is neither image nor video, or any entry is
        // null, the list fails. For example, [photo, photo] gives true and [photo, clip] gives
        // false, while a single image gives true.
        boolean isImage = isImageUri(context, firstUri);
        boolean isVideo = isVideoUri(context, firstUri);
        if (!isImage && !isVideo) {
            return false;
        }
        for (int i = 1; i < uris.size(); i++) {
            Uri currentUri = uris.get(i);
            if (currentUri == null) {
                return false;
            }
            if (isImage != isImageUri(context, currentUri)) {
                return false;
            }
            if (isVideo != isVideoUri(context, currentUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断 Uri 是否为视频
     */
    public static boolean isVideoUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        // Unlike isImageUri, only the resolver's MIME type counts here, so a path ending in .mp4
        // with no type is not treated as a video.
        String mimeType = context.getContentResolver().getType(uri);
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);
        // Builds a new bitmap through the rotation matrix with filtering on. For 90 or 270
        // degrees, width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) throws IOException {
        if (bitmap == null) {
            return null;
        }
        if (context == null || uri == null) {
            return bitmap;
        }

        InputStream inputStream = null;
        try {
            // Open failures are swallowed so the code can fall back to reading EXIF from the Uri
            // path as a file path. The stream is closed right after ExifInterface has read it, and
            // EXIF read failures are thrown as IOException.
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
        }
        ExifInterface exifInterface;
        if (inputStream != null) {
            try {
                exifInterface = new ExifInterface(inputStream);
            } finally {
                inputStream.close();
            }
        } else {
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return bitmap;
            }
            exifInterface = new ExifInterface(path);
        }
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }
}
