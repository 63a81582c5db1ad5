/*
 * Shows a two-page detail screen. A ViewPager is fed by DataHelperPagerAdapter, built from the
 * "urls" string-list extra, with a digest page at index 0 and an original-text page at index 1.
 * Tab taps come in through onClick and swipes through the page-change listener. Both paths end in
 * selectDigestTab or selectOriginTextTab, which set the pager page and restyle both headers, so
 * the headers follow whichever path changed the page. The copy button shows only on the digest
 * page and posts a ChatEvent on the default EventBus rather than copying anything itself.
 */
package com.torrator.qingyan.home

import adapter.DataHelperPagerAdapter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.ChatEvent
import com.torrator.qingyan.R
import org.greenrobot.eventbus.EventBus

class DataHelperDetailActivity : BaseActivity(),View.OnClickListener {
    private var viewPager: ViewPager? = null
    private var llDigest: LinearLayout? = null
    private var llOriginText: LinearLayout? = null
    private var digestTab: TextView? = null
    private var originTextTab: TextView? = null
    private var digestLine: View? = null
    private var originTextLine: View? = null
    /**
     * Readable from outside but assigned only in initView, so it stays null until onCreate has
     * run.
     */
    var copyButton: ImageView? = null
        private set
    private var closeButton: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_datahelper_detail)
        initView()
    }

    private fun initView() {
        val intent = intent
        val urls = intent?.getStringArrayListExtra("urls")

        viewPager = findViewById(R.id.vp_datahelper_detail)

        // 设置适配器
        val adapter = urls?.let { DataHelperPagerAdapter(supportFragmentManager, it) }
        viewPager?.adapter = adapter

        // 获取 tab 容器
        llDigest = findViewById(R.id.ll_digest)
        llOriginText = findViewById(R.id.ll_origin_text)

        llDigest?.setOnClickListener(this)
        llOriginText?.setOnClickListener(this)

        // 获取 tab 文本和下划线视图
        digestTab = findViewById(R.id.tv_digest)
        originTextTab = findViewById(R.id.tv_origin_text)
        digestLine = findViewById(R.id.digest_line)
        originTextLine = findViewById(R.id.origin_text_line)

        // 获取关闭按钮
        closeButton = findViewById(R.id.iv_close)
        closeButton?.setOnClickListener {
            finish()
        }

        // 获取复制按钮
        copyButton = findViewById(R.id.iv_copy)
        copyButton?.setOnClickListener {
            // Copying is handed off to whatever subscribes to ChatEvent on the default bus;
            // nothing here reads the page content.
            EventBus.getDefault().post(ChatEvent("copy_abstract_text"))
        }

        // 默认选中摘要选项卡
        selectDigestTab()

        // 设置初始页面为第一个
        viewPager?.currentItem = 0
        // 设置 ViewPager 预加载页面数
        viewPager?.offscreenPageLimit = 1

        // Registered last so that the setup calls above do not route through the listener.
        registerPageListener()
    }

    /**
     * Only the two tab containers use this listener; any other id falls through the when and does
     * nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_digest -> {
                selectDigestTab()
            }
            R.id.ll_origin_text -> {
                selectOriginTextTab()
            }
        }
    }

    /**
     * When the page actually changes, setting currentItem can trigger onPageSelected, which calls
     * back into this method; the re-entry only reapplies the same styling, since the page is
     * already 0.
     */
    private fun selectDigestTab() {
        viewPager?.currentItem = 0
        digestTab?.setTypeface(null, Typeface.BOLD)
        digestTab?.setTextColor(Color.parseColor("#1A2029"))
        originTextTab?.setTypeface(null, Typeface.NORMAL)
        originTextTab?.setTextColor(Color.parseColor("#5E5E66"))
        digestLine?.visibility = View.VISIBLE
        originTextLine?.visibility = View.GONE
        // 显示复制按钮
        copyButton?.visibility = View.VISIBLE
    }

    /**
     * Mirror of selectDigestTab for page 1, except that the copy button is hidden because copying
     * applies only to the digest.
     */
    private fun selectOriginTextTab() {
        viewPager?.currentItem = 1
        originTextTab?.setTypeface(null, Typeface.BOLD)
        originTextTab?.setTextColor(Color.parseColor("#1A2029"))
        digestTab?.setTypeface(null, Typeface.NORMAL)
        digestTab?.setTextColor(Color.parseColor("#5E5E66"))
        originTextLine?.visibility = View.VISIBLE
        digestLine?.visibility = View.GONE
        // 隐藏复制按钮
        copyButton?.visibility = View.GONE
    }

    private fun registerPageListener() {
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Only positions 0 and 1 are handled; any other position leaves the headers as they
            // were.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> selectDigestTab()
                    1 -> selectOriginTextTab()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }
}
