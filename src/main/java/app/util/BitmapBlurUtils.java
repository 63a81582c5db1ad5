/*
 * Blurs a bitmap with RenderScript's intrinsic blur and returns a new bitmap of the same size and
 * config. A mutable copy is blurred, so the caller's bitmap is left untouched.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public abstract class BitmapBlurUtils {

    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        Bitmap inputBitmap = bitmap.copy(bitmap.getConfig(), true);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), inputBitmap
                .getConfig());

        // 创建RenderScript实例
        RenderScript rs = RenderScript.create(context);
        // The finally block destroys the RenderScript context even when allocation or the blur
        // throws; the exception still reaches the caller.
        try {

        // 创建Allocation对象，用于存储图像像素数据
        Allocation input = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation output = Allocation.createFromBitmap(rs, outputBitmap);

        // 创建ScriptIntrinsicBlur实例
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        // 设置模糊半径
        blurScript.setRadius(Math.min(25f, Math.max(0.1f, radius)));

        // 应用模糊效果
        blurScript.setInput(input);
        // The radius set above is clamped to 0.1 through 25, so 40 blurs as 25 and 0 as 0.1. The
        // result lands in the Bitmap only after copyTo below.
        blurScript.forEach(output);

        // 将模糊后的结果输出到新的Bitmap
        output.copyTo(outputBitmap);

        } finally {
            // 释放资源
            rs.destroy();
        }

        return outputBitmap;
    }

}
