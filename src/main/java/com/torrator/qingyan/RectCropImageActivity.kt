/*
 * Lets the user pick a rectangle of an image given by URI, then either returns the cropped image's
 * URI or sends it for text recognition and returns the recognized text. The image, an optional
 * starting rectangle and source strings arrive as intent extras. Once Glide delivers the image,
 * the crop view is set up from the drawable's size and that rectangle. Confirming cuts the
 * selected rectangle out of the shown bitmap, clamps it to the bitmap's right and bottom edges and
 * saves it. In text mode the view model's recognition states, collected in observeResults, drive a
 * loading dialog and set the activity result.
 */
package com.torrator.qingyan

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.camera.RectCropViewModel
import app.camera.RectCropViewModelFactory
import app.chat.state.ImageToTextState
import app.databinding.ActivityRectCropImageBinding
import app.dialog.LoadingDialogManager
import app.logging.Logger
import app.util.ScreenUtils
import app.util3.Analytics
import app.util3.ImageSaver
import app.util3.ImageUtils
import app.util3.ToastUtils
import app.util3.throttleClicks
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class RectCropImageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRectCropImageBinding

    /**
     * Starting crop rectangle edges read from the intent; -1 means not given, and only a full set
     * of four values within 0 to 1 is used.
     */
    private var topPosition = -1f
    private var leftPosition = -1f
    private var bottomPosition = -1f
    private var rightPosition = -1f
    private lateinit var cropImageViewModel: RectCropViewModel
    /**
     * eduSource goes with every recognition request. scanResultType equal to text selects
     * recognition on confirm. monitorSource, when not empty, becomes the pds analytics parameter.
     */
    private var eduSource: String = ""
    private var scanResultType: String = ""
    private var monitorSource = ""

    companion object

    private fun cropImage(uri: Uri?) {
        // A null URI is ignored, so no recognition starts and no state changes arrive.
        if (uri == null) return
        cropImageViewModel.recognizeImage(this@RectCropImageActivity, uri, eduSource)
    }

    private fun setupWindow() {
        // Lets the layout extend under the system bars; the root is then padded by the status bar
        // height so its content starts below the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

        // 设置顶部边距
        val statusHeight = ScreenUtils.getStatusBarHeight(this)
        binding.root.setPadding(0, statusHeight, 0, 0)
    }

    private fun observeResults() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Collected on the main dispatcher, so the dialog and result work here runs on the
            // main thread; a newer state cancels handling of the previous one.
            cropImageViewModel.state.collectLatest { state ->
                when (state) {
                    is ImageToTextState.ImageToTextStart -> {
                        LoadingDialogManager.getInstance()
                            .showCancelable(fragmentManager, "识别中...", true)
                    }

                    is ImageToTextState.ImageToTextSuccess -> {
                        LoadingDialogManager.getInstance().dismiss()
                        val intent = Intent()
                        // The recognized text goes back to the caller under value_image_to_text,
                        // with RESULT_OK.
                        intent.putExtra("value_image_to_text", state.data)
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                    is ImageToTextState.ImageToTextFailed -> {
                        LoadingDialogManager.getInstance().dismiss()
                        // The activity stays open after a failure, so the user can adjust the
                        // rectangle and confirm again.
                        ToastUtils.showToastAsync("识别失败，请稍后再试")
                    }

                    else -> {

                    }
                }
            }
        }
    }

    private fun loadImage(originUri: Uri?) {
        Glide.with(this).load(originUri).listener(object : RequestListener<Drawable?> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>,
                isFirstResource: Boolean
            ): Boolean {
                Logger.e("RectCropImageActivity", "load image failed", e)
                // Returning false lets Glide handle the failure on the target as usual.
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable?>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                resource?.let {
                    binding.ivImage.setImageDrawable(it)
                    val imageSize = ImageUtils.getDrawableSize(binding.ivImage)
                    // Example: the default -1 for any edge fails its range check, so null is
                    // passed and the crop view gets no starting rectangle.
                    val position = if (
                        topPosition in 0f..1f && leftPosition in 0f..1f &&
                        rightPosition in 0f..1f && bottomPosition in 0f..1f
                    ) {
                        RectF(
                            leftPosition,
                            topPosition,
                            rightPosition,
                            bottomPosition
                        )
                    } else {
                        null
                    }
                    binding.cropView.setupCropArea(
                        imageSize.first.toInt(),
                        imageSize.second.toInt(),
                        position
                    )
                    // Returning true tells Glide the drawable was already placed; it must be on
                    // ivImage before its size is measured for the crop view.
                    return true
                }
                return false
            }
        }).into(binding.ivImage)
    }

    private fun readIntentExtras(intent: Intent) {
        loadImage(intent.getParcelableExtra("image_uri"))

        topPosition = intent.getFloatExtra("top_position", -1f)
        leftPosition = intent.getFloatExtra("left_position", -1f)
        rightPosition = intent.getFloatExtra("right_position", -1f)
        bottomPosition = intent.getFloatExtra("bottom_position", -1f)
        eduSource = intent.getStringExtra("edu_source") ?: ""
        scanResultType = intent.getStringExtra("scanResultType") ?: ""
        monitorSource = intent.getStringExtra("monitor_source") ?: ""
    }

    private fun initListener() {

        // 绑定监听器
        binding.tvCancel.throttleClicks {
            finish()
        }

        binding.tvFinish.throttleClicks {
            // Every confirm click is reported, before the bitmap check, so it is counted even when
            // no crop results.
            val params = HashMap<String, String>()
            params["ct"] = "camera_select_confirm"
            if (!TextUtils.isEmpty(monitorSource)) {
                params["pds"] = monitorSource
            }
            Analytics.getInstance().sendClickWithParams("home", params)
            val currentRect = binding.cropView.currentSelectedBitmapRect
            // The crop is taken from the bitmap actually shown. A drawable that is not a
            // BitmapDrawable ends the click without setting a result.
            val originalBitmap = (binding.ivImage.drawable as? BitmapDrawable)?.bitmap
            if (originalBitmap == null) {
                Logger.d("RectCropImageActivity", "originalBitmap is not bitmapDrawable ")
                return@throttleClicks
            }
            // Clamps to the bitmap's right edge. With width 1000, left 900 and rectangle width
            // 150, the sum is 1050, so the width becomes 100; createBitmap would throw for a
            // region past the edge.
            val safeWidth = if (currentRect.left + currentRect.width() > originalBitmap.width) {
                originalBitmap.width - currentRect.left
            } else {
                currentRect.width()
            }
            // Applies the same clamp against the bottom edge, using top and height.
            val safeHeight = if (currentRect.top + currentRect.height() > originalBitmap.height) {
                originalBitmap.height - currentRect.top
            } else {
                currentRect.height()
            }

            val resultBitmap = Bitmap.createBitmap(
                originalBitmap,
                currentRect.left,
                currentRect.top,
                safeWidth,
                safeHeight
            )

            val cropBitmapUri =
                ImageSaver.saveBitmap(this@RectCropImageActivity, resultBitmap)

            // 文字模式下直接识别裁剪后的图片
            if (TextUtils.equals(scanResultType, "text")) {
                // Recognition reports through observeResults, which sets the result and finishes
                // on success.
                cropImage(cropBitmapUri)
                return@throttleClicks
            }
            val intent = Intent()
            // Outside text mode, the saved crop's URI is returned as the result intent's data.
            intent.data = cropBitmapUri
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRectCropImageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWindow()
        readIntentExtras(intent)
        initListener()
        // The view model must exist before observeResults reads its state from this lateinit
        // field. The confirm click reaches it only after onCreate returns.
        cropImageViewModel =
            ViewModelProvider(
                this,
                RectCropViewModelFactory(application)
            )[RectCropViewModel::class.java]

        observeResults()
    }
}
