/*
 * Prepares and launches the crop screen for an image chosen by URI. It resolves the file path,
 * classifies the image with ImageUtils.getImageEditType, and rejects some inputs with a toast. It
 * then builds the crop options, derives the aspect ratio from the type and the original size, and
 * starts the crop with an output file in the app's external Pictures folder. The cropped result
 * comes back through the given ActivityResultLauncher, not from this method.
 */
package app.util;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.ucrop.UCrop;
import com.torrator.qingyan.core.widget.ucrop.UcropRatioTypeDataSource;

import java.io.File;

import app.util3.ImageUtils;
import app.util3.ToastUtils;
import app.util3.AppContext;

import kotlin.Pair;

import androidx.activity.result.ActivityResultLauncher;

import app.logging.Logger;

public abstract class ImageCropper {

    // 打开 UCrop 裁剪图片；showError 为 true 时拦截过小的图片
    public static void startCrop(Activity activity, Uri uri,
                                 ActivityResultLauncher actionLauncher, boolean isSupportOriginUnUsed, boolean showError) {
        String path = UriUtils.getFilePath(activity, uri);
        String typeStr = ImageUtils.getImageEditType(path);
        // The type marker blocks only when showError is true; otherwise the image goes on to the
        // GIF check. That check rejects any path ending in ".gif" in any letter case, and a path
        // shorter than four characters makes regionMatches return false rather than throw.
        if (TextUtils.equals(typeStr, "999") && showError) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "图片上传失败，图片最短边不得小于300px");
            return;
        } else if (!TextUtils.isEmpty(path) && path.regionMatches(true, path.length() - 4, ".gif", 0, 4)) {
            // show not support
            ToastUtils.showToastOnMain(activity, "不支持该格式文件，请尝试其他格式");
            return;
        }
        // Anything thrown after this point, including a failed size or ratio lookup, is caught and
        // shown as a generic load-failure toast.
        try {
            /*
            创建一个路径
             */
            File fileTemp = new File(activity.getExternalFilesDir(null), "Pictures");
            if (!fileTemp.exists()) {
                fileTemp.mkdir();
            }
            // 创建一个临时拷贝文件
            String fileName = MimeTypeMap.getFileExtensionFromUrl(path);
            // The millisecond prefix gives each crop its own output file, so earlier results are
            // not overwritten. The output is always named .jpg, whatever the input format.
            File destinationFile = new File(fileTemp, System.currentTimeMillis() + "_qingying.jpg");
            String string = destinationFile.getAbsolutePath();
            Uri destinationUri = Uri.fromFile(destinationFile);
            /*
            配置ucrop的options
             */
            UCrop.Options options = new UCrop.Options();
            // 隐藏底部控制栏
            options.setHideBottomControls(true);
            // 整个图片是否变成圆
            options.setCircleDimmedLayer(false);
            // 是否显示 九宫格
            options.setShowCropGrid(false);
            // 裁剪框颜色设为 0（透明）
            options.setCropFrameColor(0);
            // 状态栏颜色
            options.setStatusBarColor(activity.getResources().getColor(R.color.qingying_black));
            // 原始图片的宽高
            androidx.core.util.Pair<Integer, Integer> imageSize = ImageUtils.getImageSize(path);
            // Unboxing throws if the pair or either of its values is null, and the catch below
            // turns that into the failure toast.
            int width = imageSize.first;
            int height = imageSize.second;
            // aspect
            Pair ucropOptions = UcropRatioTypeDataSource.INSTANCE.aspectRatioXY(typeStr, width
                    , height);
            // The ratio pair is untyped, so these casts assume Float components; any other type
            // ends in the catch.
            float ratioX = (Float) ucropOptions.getFirst();
            float ratioY = (Float) ucropOptions.getSecond();
            Logger.log( "qingying_log,origin input path:" + uri.getPath() + ", output path:" + destinationUri.getPath());
            // build ucrop
            UCrop.of(uri, destinationUri).withOptions(options)
                    .withAspectRatioType(typeStr)
                    .withUCropwithOriginImageWidthAndHeight(width, height)
                    .withIsSupportOriginUnUsed(isSupportOriginUnUsed)
                    .withFrom("upload")
                    .withAspectRatio(ratioX, ratioY)
                    .start(actionLauncher, activity);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToastOnMain(activity, "图片加载失败");
        }
    }

}
