/*
 * Shows a full-screen, swipeable preview of a list of image URLs, opened through start with the
 * URLs, a starting index and a camera mode string passed as intent extras. onCreate inflates the
 * layout, switches the window to full-screen, reads the extras, then builds the pager, so the
 * adapter and indicator see the URLs and index already read. selectedIndex is shared between the
 * initial setup and the page listener: it holds the page currently on screen, so that page's zoom
 * can be reset before the new position replaces it.
 */
package com.torrator.qingyan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.belvonor.CameraReporter
import app.chat.state.CameraMode
import app.chat.state.parseCameraMode
import app.databinding.ActivityQuestionPreviewBinding
import app.util.NetworkUtils
import app.util.ScreenUtils
import app.util3.AppContext
import app.util3.ToastUtils
import app.util3.WindowUtils
import app.util3.throttleClicks
import com.torrator.qingyan.core.widget.photoview.preview.PhotoView
import com.torrator.qingyan.core.widget.photoview.preview.UrlPagerAdapter

class QuestionPreviewActivity : AppCompatActivity() {

    private var selectedIndex = 0
    private var urls: List<String>? = null

    private lateinit var binding: ActivityQuestionPreviewBinding
    private var pagerAdapter: UrlPagerAdapter? = null
    /**
     * Used when the intent carries no camera_mode extra; otherwise it is replaced by the parsed
     * value before the preview-show report is sent.
     */
    private var cameraMode: CameraMode = CameraMode.ExMode

    private fun readIntent() {
        urls = intent.getStringArrayListExtra("key_urls")
        selectedIndex = intent.getIntExtra("key_selected_index", 0)
        val mode = intent.getStringExtra("camera_mode")
        if (mode != null) {
            cameraMode = parseCameraMode(mode)
        }
        CameraReporter.reportPreviewShow(cameraMode)
    }

    private fun setupPager() {
        pagerAdapter = UrlPagerAdapter(urls)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // This only warns; the page change goes ahead whether or not the network is
                // available.
                if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                    ToastUtils.showToastAsync("网络错误，请检查网络设置")
                }
                // selectedIndex still holds the page being left at this point, so that page's
                // PhotoView zoom is reset before selectedIndex takes the new position; swapping
                // the two steps would reset the newly shown page instead.
                binding.viewPager.findViewWithTag<View>(selectedIndex)
                    ?.let {
                        val photoView = it
                            .findViewById<PhotoView>(com.torrator.qingyan.core.widget.R.id.photoView)
                        photoView?.reset()
                    }
                selectedIndex = position
                // The indicator is one-based: position 2 of five URLs shows 3 and 5, and a null
                // URL list shows 0 as the total.
                binding.tvIndicator.text = getString(
                    com.torrator.qingyan.camera.R.string.camera_page_indicator,
                    (selectedIndex + 1),
                    (urls?.size ?: 0)
                )
            }
        })
        binding.viewPager.adapter = pagerAdapter
        // Set after the adapter so the pager opens on the requested page.
        binding.viewPager.currentItem = selectedIndex
        binding.tvIndicator.text = getString(
            com.torrator.qingyan.camera.R.string.camera_page_indicator,
            (selectedIndex + 1),
            (urls?.size ?: 0)
        )
    }

    private fun initListener() {
        binding.ivReturn.throttleClicks {
            finish()
        }
    }

    private fun initView() {
        val statusBarHeight = ScreenUtils.getStatusBarHeight(this)
        // Posted so the margin is applied once flTop has layout params. The status bar height is
        // added because the full-screen layout draws under the status bar. The cast requires
        // flTop's parent to give margin layout params.
        binding.flTop.post {
            val params =
                (binding.flTop.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    this.topMargin = statusBarHeight
                }
            binding.flTop.layoutParams = params
        }
        setupPager()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQuestionPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupFullscreenShow()
        readIntent()
        initView()
        initListener()
    }

    private fun setupFullscreenShow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        window.statusBarColor = Color.TRANSPARENT
        WindowUtils.setLightStatusBar(window, false)
    }

    companion object {
        fun start(context: Context, urls: List<String>, index: Int, cameraMode: String) {
            val intent = Intent(context, QuestionPreviewActivity::class.java)
            // The extra needs an ArrayList, so the list is copied; these three keys must match the
            // ones readIntent reads.
            intent.putStringArrayListExtra("key_urls", ArrayList(urls))
            intent.putExtra("key_selected_index", index)
            intent.putExtra("camera_mode", cameraMode)
            context.startActivity(intent)
        }
    }
}
