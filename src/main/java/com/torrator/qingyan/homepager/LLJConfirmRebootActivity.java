/*
 * Shows a full-screen confirmation screen with transparent system bars over a blurred backdrop,
 * and reports the user's choice back to the caller. onCreate sets the window flags first, then
 * inflates the binding, then sets up the blur and the listeners, which read views from that
 * binding and so must come after it. The blur is either the system blur-behind effect or a
 * pre-blurred picture shown in an image view. Restart finishes with RESULT_OK; cancel finishes
 * without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.torrator.qingyan.homepager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util.BitmapBlurUtils;
import app.util.DeviceChecks;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;

import kotlin.Unit;

import app.util3.Analytics;
import app.util3.ViewExtKt;

import viewbinding.LljConfirmRebootBinding;

import app.logging.Logger;

/**
 * 确认重启Activity
 * 全屏显示，设置透明的状态栏和导航栏，并实现高斯模糊效果
 */
public class LLJConfirmRebootActivity extends BaseActivity {

    /**
     * Assigned in onCreate before setupBlur and initListener run; both dereference its views, so
     * neither may be called earlier.
     */
    public LljConfirmRebootBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏
        setupFullscreen();

        // 设置Activity布局
        this.binding = LljConfirmRebootBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());

        // 设置高斯模糊效果
        setupBlur();

        // 设置点击监听器
        initListener();
    }

    /**
     * 设置全屏显示
     * 布局延伸到系统栏区域并隐藏导航栏
     */
    public final void setupFullscreen() {
        final Window window = getWindow();

        if (window == null) {
            Logger.warn("LLJConfirmRebootActivity", "failed to setupFullscreen, window is null.");
        }

        // 设置布局不受系统栏限制
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // 设置系统UI可见性
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 设置状态栏和导航栏为透明
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * 设置高斯模糊效果
     * 针对不同Android版本和设备进行适配
     */
    public final void setupBlur() {
        final Window window = getWindow();

        if (window == null) {
            Logger.warn("LLJConfirmRebootActivity", "failed to setupBlur, window is null.");
            return;
        }

        // Android 12+ 且非特定机型时使用原生模糊效果
        final boolean shouldUseNative = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !DeviceChecks.isHuawei() && !DeviceChecks.isOppoPgfm10();

        // Both parts of the condition matter: setBlurBehindRadius and FLAG_BLUR_BEHIND exist only
        // from API 31 (S), and the two device checks send those models to the bitmap path even on
        // API 31 or later.
        if (shouldUseNative) {
            // 隐藏自定义模糊视图，使用系统原生模糊
            this.binding.blurMaskLayer.setVisibility(View.GONE);

            final WindowManager.LayoutParams wlp = window.getAttributes();

            // The radius is in pixels and takes effect only once the attributes are written back
            // with setAttributes; the flag added after it turns the effect on.
            wlp.setBlurBehindRadius(80);
            window.setAttributes(wlp);
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
        // 其余情况使用模糊处理后的图片
         else {
            // 显示自定义模糊视图
            this.binding.blurMaskLayer.setVisibility(View.VISIBLE);

            // 加载模糊后的图片
            final Bitmap blurred = BitmapBlurUtils.blurBitmap(this,
                    BitmapFactory.decodeResource(getResources(), R.drawable.pic_llj),
                    20f);

            // The drawable is decoded and blurred with radius 20 on every call, so each creation
            // of the activity repeats this work before the picture is shown.
            this.binding.blurImage.setImageBitmap(blurred);
        }
    }

    /**
     * 设置点击监听器
     */
    public final void initListener() {
        // 取消按钮点击事件：关闭Activity
        this.binding.cancelButton.setOnClickListener(this::onCancelRestartClick);

        // 重启按钮点击事件：返回成功结果并关闭
        ViewExtKt.throttleClicks(this.binding.restartButton, 1000L, this::onRestartClick);
    }

    /**
     * 取消重启按钮点击处理
     *
     * @param view 被点击的视图
     */
    private void onCancelRestartClick(View view) {
        Analytics.getInstance().sendClick("celebrity", "restart_cancel_click");

        // No setResult here, so the launching screen receives RESULT_CANCELED.
        finish();
    }

    /**
     * 重启按钮点击处理
     *
     * @param view 被点击的视图
     * @return Unit
     */
    private Unit onRestartClick(View view) {
        // Reached through throttleClicks with 1000L, unlike cancel, which uses a plain listener.
        Analytics.getInstance().sendClick("celebrity", "restart_success_click");

        // 设置结果为确认重启
        setResult(RESULT_OK);

        // The result is set before finish so that the caller receives RESULT_OK.
        finish();

        // Returns null to fit the Unit-returning callback type that throttleClicks takes.
        return null;
    }
}
