/*
 * Shows a settings screen where the user picks which plan points are taken from, and sends the
 * choice to the server. onCreate fills the screen from a built-in default config and then
 * loadConfig asks the server for its config, redrawing only when the reply has options. render
 * rebuilds every view from the shared config field and picks day or night colors on each call. A
 * tap on an option goes through onOptionClick, which uses the switching flag to drop extra taps,
 * replaces config with the server reply or a locally marked copy, and redraws in its finally
 * block.
 */
package com.torrator.qingyan.setting

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.util.ScreenUtils
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.WindowUtils
import app.util3.throttleClicks
import com.bumptech.glide.Glide
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.FullScreenWebViewContainerActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.points.PointsConsumeModeConfig
import com.torrator.qingyan.bean.points.PointsConsumeModeOption
import com.torrator.qingyan.network.AMServerException
import com.torrator.qingyan.network.awaitWithAMCallback
import com.torrator.qingyan.network.getPointsConsumeModeConfig
import com.torrator.qingyan.network.switchPointsConsumeMode
import viewbinding.PointsConsumeModeBinding
import viewbinding.PointsConsumeModeOptionBinding
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import app.logging.Logger

class PointsConsumeModeActivity : BaseActivity() {

    companion object {
        private const val TAG = "PointsConsumeModeActivity"

        /**
         * Colors come in day/night pairs chosen by isNightMode on each render; eight-digit values
         * are parsed as ARGB, so the notice and divider colors are the primary text colors with a
         * small alpha in front.
         */
        private val COLOR_PAGE_BG_DAY = Color.parseColor("#F6F7F9")
        private val COLOR_PAGE_BG_NIGHT = Color.parseColor("#111111")
        private val COLOR_CARD_BG_DAY = Color.parseColor("#FFFFFF")
        private val COLOR_CARD_BG_NIGHT = Color.parseColor("#222222")
        private val COLOR_TEXT_PRIMARY_DAY = Color.parseColor("#1A2029")
        private val COLOR_TEXT_PRIMARY_NIGHT = Color.parseColor("#E7E8E9")
        private val COLOR_NOTICE_BG_DAY = Color.parseColor("#081A2029")
        private val COLOR_NOTICE_BG_NIGHT = Color.parseColor("#14E7E8E9")
        private val COLOR_NOTICE_TEXT_DAY = Color.parseColor("#4F5866")
        private val COLOR_NOTICE_TEXT_NIGHT = Color.parseColor("#BFE8EDF4")
        private val COLOR_LINK_DAY = Color.parseColor("#0B58CF")
        private val COLOR_LINK_NIGHT = Color.parseColor("#6D9EFF")
        private val COLOR_DIVIDER_DAY = Color.parseColor("#0D1A2029")
        private val COLOR_DIVIDER_NIGHT = Color.parseColor("#1FE7E8E9")

        /**
         * JvmStatic so Java callers can call it as a plain static method; it starts the screen
         * with no extras.
         */
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, PointsConsumeModeActivity::class.java))
        }
    }

    private lateinit var binding: PointsConsumeModeBinding
    /**
     * Assigned in onCreate before the first render, then replaced by loadConfig and onOptionClick;
     * every render reads only this field.
     */
    private lateinit var config: PointsConsumeModeConfig
    /**
     * True while a switch request is running, so taps on other options are ignored until it ends.
     */
    private var switching = false

    /**
     * Used until the server answers, and kept when the request fails or returns no options. Only
     * the first option is available, so tapping the second just shows its tip; noticeLinkUrl is
     * null, so the link text shows but tapping it opens nothing.
     */
    private fun defaultConfig(): PointsConsumeModeConfig {
        return PointsConsumeModeConfig(
            title = getString(R.string.points_consume_mode_title),
            notice = getString(R.string.points_consume_mode_default_notice),
            noticeLinkText = getString(R.string.points_consume_mode_default_notice_link),
            noticeLinkUrl = null,
            options = listOf(
                PointsConsumeModeOption(
                    mode = "qingyan_subscribe",
                    name = getString(R.string.points_consume_mode_option_qingyan),
                    selected = true,
                    available = true,
                ),
                PointsConsumeModeOption(
                    mode = "glm_coding_plan",
                    name = getString(R.string.points_consume_mode_option_coding_plan),
                    unavailableTip = getString(R.string.points_consume_mode_unavailable_tip),
                    selected = false,
                    available = false,
                ),
            ),
        )
    }

    /**
     * Only the UI_MODE_NIGHT_YES bit counts as night; an undefined night mode is drawn with day
     * colors.
     */
    private fun isNightMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private fun loadConfig() {
        // Runs in lifecycleScope, so the request is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val remote = getPointsConsumeModeConfig().awaitWithAMCallback()
                // A null reply or an empty option list keeps the current config, and no redraw is
                // needed because the defaults are already on screen.
                if (remote != null && !remote.options.isNullOrEmpty()) {
                    config = remote
                    render()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.warn(TAG, "consume mode config fallback to default: ${e.message}")
            }
        }
    }

    // Marks only the option whose mode matches the given one as selected
    private fun markSelected(rawConfig: PointsConsumeModeConfig, selected: PointsConsumeModeOption): PointsConsumeModeConfig {
        // Null options become an empty list, and every option whose mode equals the chosen one is
        // marked, e.g. options [a selected, b] with b chosen gives [a not selected, b selected].
        return rawConfig.copy(
            options = rawConfig.options.orEmpty().map { option ->
                option.copy(
                    selected = option.mode == selected.mode,
                )
            },
        )
    }

    private fun onOptionClick(option: PointsConsumeModeOption) {
        // Taps on the current option, or any tap during a running switch, do nothing.
        if (switching || option.selected) return
        if (!option.available) {
            ToastUtils.showToastOnMain(
                this,
                option.unavailableTip ?: getString(R.string.points_consume_mode_unavailable_tip),
            )
            return
        }

        // Set before the coroutine starts, so a second tap that comes while the request is running
        // is dropped at the check above.
        switching = true
        lifecycleScope.launch {
            try {
                val result = switchPointsConsumeMode(option.mode).awaitWithAMCallback()
                // If the reply has no options, the switch is taken as done and the selection is
                // moved locally; otherwise the server's config replaces the whole local one.
                config = if (result == null || result.options.isNullOrEmpty()) {
                    markSelected(config, option)
                } else {
                    result
                }
                // The success toast shows in both branches.
                ToastUtils.showToastOnMain(
                    this@PointsConsumeModeActivity,
                    getString(R.string.points_consume_mode_switch_success),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.warn(TAG, "switch consume mode failed: ${e.message}")
                ToastUtils.showToastOnMain(
                    this@PointsConsumeModeActivity,
                    (e as? AMServerException)?.msg?.takeIf { it.isNotBlank() } ?: "切换失败，请稍后重试",
                )
            } finally {
                // Reset in finally so a failed request does not block later taps; after a failure
                // config is unchanged, so the redraw shows the old selection again.
                switching = false
                // Skips redrawing a screen that is already closing.
                if (!isFinishing && !isDestroyed) {
                    render()
                }
            }
        }
    }

    /**
     * Can be called any number of times, because renderOptions removes the old rows before it adds
     * new ones.
     */
    private fun render() {
        val isNight = isNightMode()
        val primary = if (isNight) COLOR_TEXT_PRIMARY_NIGHT else COLOR_TEXT_PRIMARY_DAY
        val pageBg = if (isNight) COLOR_PAGE_BG_NIGHT else COLOR_PAGE_BG_DAY
        binding.root.setBackgroundColor(pageBg)
        binding.pageContainer.setBackgroundColor(pageBg)

        binding.titleText.text = config.title?.takeIf { it.isNotBlank() }
            ?: getString(R.string.points_consume_mode_title)
        binding.titleText.setTextColor(primary)
        binding.titleIcon.imageTintList = ColorStateList.valueOf(primary)

        binding.noticeContainer.background = GradientDrawable().apply {
            // Converts dp to pixels with the system display metrics and drops the fraction, e.g.
            // 20dp at density 2.75 gives 55px.
            cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                Resources.getSystem().displayMetrics,
            ).toInt().toFloat()
            setColor(if (isNight) COLOR_NOTICE_BG_NIGHT else COLOR_NOTICE_BG_DAY)
        }
        binding.noticeIcon.imageTintList = ColorStateList.valueOf(
            if (isNight) COLOR_NOTICE_TEXT_NIGHT else COLOR_NOTICE_TEXT_DAY,
        )
        renderNotice(
            textColor = if (isNight) COLOR_NOTICE_TEXT_NIGHT else COLOR_NOTICE_TEXT_DAY,
            linkColor = if (isNight) COLOR_LINK_NIGHT else COLOR_LINK_DAY,
        )

        binding.cardContainer.background = GradientDrawable().apply {
            cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                Resources.getSystem().displayMetrics,
            ).toInt().toFloat()
            setColor(if (isNight) COLOR_CARD_BG_NIGHT else COLOR_CARD_BG_DAY)
        }

        renderOptions(
            primary = primary,
            divider = if (isNight) COLOR_DIVIDER_NIGHT else COLOR_DIVIDER_DAY,
        )
    }

    private fun renderNotice(textColor: Int, linkColor: Int) {
        // A null or blank notice hides the whole notice box.
        val notice = config.notice?.takeIf { it.isNotBlank() }
        if (notice == null) {
            binding.noticeContainer.visibility = View.GONE
            return
        }
        binding.noticeContainer.visibility = View.VISIBLE
        val text = SpannableStringBuilder(notice)
        val linkText = config.noticeLinkText?.takeIf { it.isNotBlank() }
        // The link is added after a space and the span covers only the link text, e.g. notice
        // "Read" and link "terms" give "Read terms" with the span over characters 5 to 10.
        if (linkText != null) {
            text.append(" ")
            val start = text.length
            text.append(linkText)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The URL is read from config at tap time, so a config loaded later takes
                    // effect without rebuilding the span; a null or empty URL makes the tap do
                    // nothing.
                    val url = config.noticeLinkUrl
                    if (!TextUtils.isEmpty(url)) {
                        val intent = Intent(
                            this@PointsConsumeModeActivity,
                            FullScreenWebViewContainerActivity::class.java,
                        )
                        intent.putExtra("url", url)
                        startActivity(intent)
                    }
                }
            }, start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        binding.noticeText.text = text
        binding.noticeText.setTextColor(textColor)
        binding.noticeText.setLinkTextColor(linkColor)
        // A zero (transparent) highlight hides the press highlight, and LinkMovementMethod is what
        // lets the ClickableSpan get taps at all.
        binding.noticeText.highlightColor = 0
        binding.noticeText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun renderOptionIcon(option: PointsConsumeModeOption, iconView: ImageView, primary: Int) {
        val iconUrl = option.icon
        // A remote icon URL wins over the built-in icons; the view's current drawable is the
        // placeholder, so a redraw does not blank the icon while Glide loads.
        if (!TextUtils.isEmpty(iconUrl)) {
            Glide.with(this)
                .load(iconUrl)
                .placeholder(iconView.drawable)
                .into(iconView)
            return
        }

        when (option.mode) {
            "qingyan_subscribe" -> {
                iconView.setImageResource(R.drawable.ic_points_mode_qingyan)
                // Tinted only at night; in day mode the tint is cleared so the icon keeps its own
                // colors.
                iconView.imageTintList = if (isNightMode()) ColorStateList.valueOf(primary) else null
            }
            "glm_coding_plan" -> {
                iconView.setImageResource(R.drawable.ic_points_mode_flag)
                iconView.imageTintList = ColorStateList.valueOf(primary)
            }
            else -> iconView.setImageDrawable(null)
        }
    }

    private fun renderOptions(primary: Int, divider: Int) {
        // Old rows are removed first so each render rebuilds the list from the current config.
        binding.optionsLayout.removeAllViews()
        val options = config.options.orEmpty()
        options.forEachIndexed { index, option ->
            if (index > 0) {
                binding.optionsLayout.addView(
                    View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                1f,
                                Resources.getSystem().displayMetrics,
                            ).toInt(),
                        )
                        setBackgroundColor(divider)
                    },
                )
            }

            // The parent is passed so the row gets the right layout params, but it is not attached
            // until addView below.
            val row = PointsConsumeModeOptionBinding.inflate(
                layoutInflater,
                binding.optionsLayout,
                false,
            )
            row.nameText.text = option.name
            row.nameText.setTextColor(primary)
            row.checkIcon.visibility = if (option.selected) View.VISIBLE else View.GONE
            row.checkIcon.imageTintList = ColorStateList.valueOf(primary)
            renderOptionIcon(option, row.optionIcon, primary)
            // Each row captures the option as it stood in this render; after a config change
            // render rebuilds the rows, so clicks use the new options.
            row.optionLayout.throttleClicks {
                onOptionClick(option)
            }
            binding.optionsLayout.addView(row.root)
        }
    }

    private fun setupStatusBar() {
        // Content is laid out under a transparent status bar; the top padding set in onCreate
        // keeps it clear of the bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        // Icon color follows ThemeUtils.isDarkMode, which is a separate check from isNightMode
        // used for the page colors.
        WindowUtils.setLightStatusBar(window, !ThemeUtils.isDarkMode(this))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // binding is lateinit, so a configuration change before inflation must not call render.
        if (::binding.isInitialized) {
            render()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before render, which reads config and would fail on an unset lateinit.
        config = defaultConfig()
        binding = PointsConsumeModeBinding.inflate(layoutInflater)
        // Top padding equals the status bar height because setupStatusBar lets the content draw
        // under it.
        binding.root.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0)
        setContentView(binding.root)
        setupStatusBar()

        binding.backButton.throttleClicks {
            finish()
        }

        // The defaults are drawn at once; loadConfig may replace them when the server answers.
        render()
        loadConfig()
    }
}
