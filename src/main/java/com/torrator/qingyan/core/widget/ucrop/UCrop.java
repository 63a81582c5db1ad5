package com.torrator.qingyan.core.widget.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

/**
 * The app's image crop page (a trimmed uCrop): UCrop.of(source, destination) with the options and
 * the crop frame's aspect ratio, then start(launcher, activity). The page answers with result code
 * RESULT_CROP (99) and the output (getOutput, getOutputImageWidth/Height,
 * getOutputCropAspectRatioType), or RESULT_ERROR (96) when the image cannot be read or written;
 * a back press cancels.
 */
public class UCrop {
    public static final int RESULT_CROP = 99;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.torrator.qingyan.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.torrator.qingyan.ucrop.OutputUri";
    static final String EXTRA_ASPECT_RATIO_X = "com.torrator.qingyan.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.torrator.qingyan.ucrop.AspectRatioY";
    static final String EXTRA_ASPECT_RATIO_TYPE = "com.torrator.qingyan.ucrop.AspectRatioType";
    static final String EXTRA_ORIGIN_WIDTH = "com.torrator.qingyan.ucrop.OriginWidth";
    static final String EXTRA_ORIGIN_HEIGHT = "com.torrator.qingyan.ucrop.OriginHeight";
    static final String EXTRA_SUPPORT_ORIGIN_UNUSED = "com.torrator.qingyan.ucrop.SupportOriginUnUsed";
    static final String EXTRA_FROM = "com.torrator.qingyan.ucrop.From";
    static final String EXTRA_OUTPUT_IMAGE_WIDTH = "com.torrator.qingyan.ucrop.ImageWidth";
    static final String EXTRA_OUTPUT_IMAGE_HEIGHT = "com.torrator.qingyan.ucrop.ImageHeight";
    static final String EXTRA_ERROR = "com.torrator.qingyan.ucrop.Error";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    /** Aspect ratio of the crop frame; 0 on either side leaves the frame at the picture's ratio. */
    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    /** The ratio type (ImageUtils.getImageEditType) the crop is made for; handed back with the output. */
    public UCrop withAspectRatioType(String type) {
        extras.putString(EXTRA_ASPECT_RATIO_TYPE, type);
        return this;
    }

    public UCrop withUCropwithOriginImageWidthAndHeight(int width, int height) {
        extras.putInt(EXTRA_ORIGIN_WIDTH, width);
        extras.putInt(EXTRA_ORIGIN_HEIGHT, height);
        return this;
    }

    /** true: the picture's own ratio is not allowed (one side over twice the other), so it must be cropped. */
    public UCrop withIsSupportOriginUnUsed(boolean unused) {
        extras.putBoolean(EXTRA_SUPPORT_ORIGIN_UNUSED, unused);
        return this;
    }

    public UCrop withFrom(String from) {
        extras.putString(EXTRA_FROM, from);
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, UCropActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    public void start(ActivityResultLauncher<Intent> launcher, Activity activity) {
        launcher.launch(getIntent(activity));
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static int getOutputImageWidth(Intent intent) {
        return intent.getIntExtra(EXTRA_OUTPUT_IMAGE_WIDTH, -1);
    }

    public static int getOutputImageHeight(Intent intent) {
        return intent.getIntExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, -1);
    }

    public static String getOutputCropAspectRatioType(Intent intent) {
        return intent.getStringExtra(EXTRA_ASPECT_RATIO_TYPE);
    }

    /** Look of the crop page. */
    public static class Options {
        static final String EXTRA_HIDE_BOTTOM_CONTROLS = "com.torrator.qingyan.ucrop.HideBottomControls";
        static final String EXTRA_CIRCLE_DIMMED_LAYER = "com.torrator.qingyan.ucrop.CircleDimmedLayer";
        static final String EXTRA_SHOW_CROP_GRID = "com.torrator.qingyan.ucrop.ShowCropGrid";
        static final String EXTRA_CROP_FRAME_COLOR = "com.torrator.qingyan.ucrop.CropFrameColor";
        static final String EXTRA_STATUS_BAR_COLOR = "com.torrator.qingyan.ucrop.StatusBarColor";

        final Bundle bundle = new Bundle();

        /** true: no ratio/rotate bar under the picture (only cancel and confirm). */
        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean(EXTRA_HIDE_BOTTOM_CONTROLS, hide);
        }

        /** true: a round frame (avatars); the area outside it is dimmed. */
        public void setCircleDimmedLayer(boolean circle) {
            bundle.putBoolean(EXTRA_CIRCLE_DIMMED_LAYER, circle);
        }

        public void setShowCropGrid(boolean show) {
            bundle.putBoolean(EXTRA_SHOW_CROP_GRID, show);
        }

        public void setCropFrameColor(int color) {
            bundle.putInt(EXTRA_CROP_FRAME_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            bundle.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }
    }
}
