/*
 * Reads image size and EXIF orientation, sorts images into string type codes by size and aspect
 * ratio, maps an ImageView drawable to its on-screen size, and decodes, rotates, saves,
 * base64-encodes and stacks bitmaps. getImageEditType relies on getImageSize, which swaps width
 * and height when getExifRotation reports 90 or 270, so the checks see the upright shape. The
 * Uri-based decoder opens the content stream up to three times: to decode, through
 * isOrientationFixed, and again to read the angle for MediaUtils.rotateBitmap.
 * encodeBitmapFromUriToBase64 and mergeBitmaps both build on that decoder.
 */
package app.util3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.util.Pair;
import app.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具类
 * 提供图片尺寸获取、EXIF旋转信息读取、尺寸比较等功能
 */
public abstract class ImageUtils {
    /**
     * 根据图片尺寸判断图片类型
     *
     * @return 类型：
     *         "999" - 宽或高小于300
     *         "2" - 宽高比超过2且宽大于高
     *         "1" - 宽高比超过2且高大于宽
     *         "0" - 其他情况
     */
    public static String getImageEditType(String imagePath) {
        // Uses 300 px as the smallest side allowed.
        return getImageEditType(imagePath, 300);
    }

    /** Same rule with the smallest side allowed given (AI erase takes 500). */
    public static String getImageEditType(String imagePath, int minSide) {
        // Width and height here are already swapped for 90 or 270 degree EXIF rotation.
        Pair<Integer, Integer> imageSize = getImageSize(imagePath);
        if (imageSize == null) {
            return "0";  // 错误返回
        }

        float imageWidth = imageSize.first;
        float imageHeight = imageSize.second;

        // 条件1：判断是否是太小的图片
        boolean isSmallImage = isLessThan(imageWidth, minSide) || isLessThan(imageHeight, minSide);
        // The size test comes first: a 299x2000 image returns "999" before its ratio is looked at.
        if (isSmallImage) {
            return "999";
        }

        // 条件2：判断宽高比是否都不超过2
        float widthHeightRatio = imageWidth / imageHeight;
        float heightWidthRatio = imageHeight / imageWidth;
        boolean isNormalImage = widthHeightRatio <= 2.0f && heightWidthRatio <= 2.0f;
        if (isNormalImage) {
            return "0";
        }

        // 条件3：判断宽高哪个更大
        if (isGreaterThan(imageWidth, imageHeight)) {
            return "2";  // 宽大于高
        } else if (isLessThan(imageWidth, imageHeight)) {
            return "1";  // 高大于宽
        }
        return "0";
    }


    /**
     * 获取图片的EXIF旋转信息
     */
    public static int getExifRotation(String imagePath) {
        // Stays 0 when the tag is absent, holds a value not in the switch, or reading fails.
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            Logger.debug("ImageUtils", "getExifRotation image's orientation: " + orientation);

            // Only the three pure rotations are mapped; mirrored or transposed values leave 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            Logger.error("ImageUtils", "failed to getExifRotation.", e);
        }

        return rotation;
    }

    /**
     * 获取图片尺寸（考虑旋转角度）
     */
    public static Pair<Integer, Integer> getImageSize(String filePath) {
        int rotation = getExifRotation(filePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight from the header without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // Example: a 4000x3000 file tagged 90 degrees is reported as 3000x4000.
        if (rotation == 90 || rotation == 270) {
            int temp = imageWidth;
            imageWidth = imageHeight;
            imageHeight = temp;
        }
        Logger.debug("ImageUtils", "gotoEditPage image's Width: " + imageWidth + ", Height: " + imageHeight + ", rotation:" + rotation);

        return new Pair<>(imageWidth, imageHeight);
    }

    /**
     * 使用 RectF + mapRect()
     * 计算 ImageView 中已加载 Drawable 的真实显示尺寸
     * @param imageView 图片展示控件
     * @return 显示宽度和高度，失败时返回 null
     */
    public static Pair<Float, Float> getDrawableSize(ImageView imageView) {
        // Returns null when there is no view or no drawable to measure.
        if (imageView == null || imageView.getDrawable() == null) return null;

        // 获取 Drawable 的原始尺寸
        Drawable drawable = imageView.getDrawable();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        // 定义原始 Drawable 的矩形区域
        RectF rectDrawable = new RectF(0, 0, drawableWidth, drawableHeight);

        // 获取 ImageMatrix（包含 scaleType 的变换）
        Matrix imageMatrix = imageView.getImageMatrix();

        // 使用 mapRect() 将原始矩形区域映射到屏幕上
        RectF rectDisplayed = new RectF();
        // The image matrix holds the scale and offset from scaleType, so a 200x100 drawable under
        // a 1.5 scale maps to 300x150.
        imageMatrix.mapRect(rectDisplayed, rectDrawable);

        // 计算真实显示尺寸
        float widthInPx = rectDisplayed.width();
        float heightInPx = rectDisplayed.height();
        return new Pair<>(widthInPx, heightInPx);
    }

    /**
     * 判断浮点数a是否大于浮点数b
     */
    public static boolean isGreaterThan(float a, float b) {
        return a > b;
    }

    /**
     * 判断浮点数a是否小于浮点数b
     */
    public static boolean isLessThan(float a, float b) {
        return a < b;
    }

    /**
     * EXIF 方向为正（无需旋转）时返回 true；读不到 EXIF 时也视为无需旋转
     */
    public static boolean isOrientationFixed(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream counts as upright, and the catch below also returns true, so callers
            // skip rotation whenever orientation cannot be read.
            return in == null || MediaUtils.getExifRotation(in) == 0;
        } catch (Exception e) {
            Logger.error("ImageUtils", "failed to read orientation.", e);
            return true;
        }
    }

    /**
     * 解码图片并按 EXIF 方向转正，失败返回 null
     */
    public static Bitmap decodeBitmapWithCorrectOrientation(Context context, Uri uri) {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The first stream is consumed and closed here, so orientation is read from new
            // streams below.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.error("ImageUtils", "failed to decode bitmap.", e);
            return null;
        }
        // A failed decode (null) or an upright image is returned without rotation.
        if (bitmap == null || isOrientationFixed(context, uri)) {
            return bitmap;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // If reading the angle or rotating throws, the unrotated bitmap is returned instead of
            // null.
            return MediaUtils.rotateBitmap(bitmap, MediaUtils.getExifRotation(in));
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * 以 JPEG 保存到文件
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the result is compress's own return value, or false if opening
            // or writing the file throws.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.error("ImageUtils", "failed to save bitmap.", e);
            return false;
        }
    }

    /**
     * base64 图片写入缓存文件，返回其 Uri；失败返回 null
     */
    public static Uri base64ToUri(Context context, String base64) {
        try {
            // Strips a data-URL header, so "data:image/png;base64,AAAA" becomes "AAAA"; a string
            // without a comma is decoded whole.
            String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
            File file = new File(context.getCacheDir(), System.currentTimeMillis() + "_base64.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                // Invalid base64 makes decode throw, which the outer catch turns into null.
                out.write(Base64.decode(data, Base64.DEFAULT));
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            Logger.error("ImageUtils", "failed to write base64 image.", e);
            return null;
        }
    }

    /**
     * 图片（转正后）编码为 JPEG base64，不带前缀；失败返回 null
     */
    public static String encodeBitmapFromUriToBase64(Context context, Uri uri) {
        Bitmap bitmap = decodeBitmapWithCorrectOrientation(context, uri);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        // NO_WRAP keeps the output on one line, with no data: prefix added.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 两张图上下拼接为一张（转正后，水平居中，白底）
     */
    public static Bitmap mergeBitmaps(Context context, Uri first, Uri second) {
        Bitmap top = decodeBitmapWithCorrectOrientation(context, first);
        Bitmap bottom = decodeBitmapWithCorrectOrientation(context, second);
        if (top == null || bottom == null) {
            return null;
        }
        // Example: top 800x600 and bottom 600x400 give an 800x1000 canvas; the bottom is drawn at
        // x=100, y=600 and the 100 px margins on each side stay white.
        int width = Math.max(top.getWidth(), bottom.getWidth());
        Bitmap merged = Bitmap.createBitmap(width, top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, 0, null);
        canvas.drawBitmap(bottom, (width - bottom.getWidth()) / 2f, top.getHeight(), null);
        return merged;
    }
}
