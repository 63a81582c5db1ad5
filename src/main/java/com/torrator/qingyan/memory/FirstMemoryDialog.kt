/*
 * Shows a full-screen, non-cancelable dialog that introduces the memory feature. The dialog is
 * built once in onCreateDialog, and initView wires up its buttons. The caller passes a
 * conversation id and a memory id through newInstance's arguments, and may register a
 * MemoryDeleteCallback through setCallback. One button just closes the dialog, and another opens
 * the introduction web page before closing. The third switches memory saving off, only when both
 * ids are non-empty; on success it shows a toast, notifies the callback, starts deleting that one
 * memory (a failure there is only logged) and closes the dialog.
 */
package com.torrator.qingyan.memory

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.util.ScreenUtils
import app.util3.Analytics
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.WebUrls
import com.torrator.qingyan.FullScreenWebViewContainerActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.ReqDeleteMemory
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.AMServer
import app.logging.Logger

class FirstMemoryDialog : DialogFragment() {

    companion object {
        /**
         * Argument keys: newInstance writes them and onCloseMemoryClick reads them back.
         */
        val HISTORY_ID_KEY = "key_history_id"
        val MEMORY_ID_KEY = "key_memory_id"

        /**
         * 创建实例
         * @param historyId 会话id
         * @param memoryId 某条记忆的id
         */
        fun newInstance(historyId: String, memoryId: String): FirstMemoryDialog =
            FirstMemoryDialog().apply {
                // Kept in the fragment arguments rather than fields, so the framework restores
                // them if it recreates the fragment.
                arguments = Bundle().apply {
                    putString(HISTORY_ID_KEY, historyId)
                    putString(MEMORY_ID_KEY, memoryId)
                }
            }
    }

    /**
     * Cached so that the window setup and the layout inflation happen only on the first
     * onCreateDialog call.
     */
    private var dialog: Dialog? = null
    private lateinit var ivBg: LinearLayout
    private lateinit var ivTip: TextView
    /**
     * Stays null unless setCallback is called, in which case a successful turn-off notifies no
     * one.
     */
    private var callback: MemoryDeleteCallback? = null

    fun initView(contentView: View) {
        contentView.let {
            ivBg = it.findViewById(R.id.ll)
            ivTip = it.findViewById(R.id.first_tip)
            // The colors are chosen from the theme once, at inflate time; they are not reapplied
            // because the dialog closes on any configuration change.
            if (!ThemeUtils.isDarkMode(activity)) { // 白天
                ivBg.setBackgroundResource(R.drawable.bg_20_fff)
                ivTip.setTextColor(resources.getColor(R.color.text_b1))
            } else { // 夜晚
                ivBg.setBackgroundResource(R.drawable.bg_20_222)
                ivTip.setTextColor(resources.getColor(R.color.white_alpha90))
            }
            // Each button handler sends its own analytics event before acting.
            it.findViewById<TextView>(R.id.tv_know).setOnClickListener { view -> onKnowClick(view) }
            it.findViewById<TextView>(R.id.tv_close_memory).setOnClickListener { view ->
                onCloseMemoryClick(
                    view
                )
            }
            it.findViewById<TextView>(R.id.tv_go).setOnClickListener { view ->
                onGoClick(
                    contentView,
                    view
                )
            }
            // 记忆弹窗曝光
            Analytics.getInstance().sendClickWithParams("", HashMap<String, String>().apply {
                // The "pv" value marks a display event, unlike the "cl" used by the click events.
                this["ct"] = "memory_trigger_pop"
                this["bt"] = "pv"
            })
        }
    }

    private fun onKnowClick(view: View) {
        Analytics.getInstance().sendClickWithParams("", HashMap<String, String>().apply {
            this["ct"] = "memory_trigger_click"
            // ctvl separates this button (1) from the go-to-introduction button (2), which shares
            // the same ct.
            this["ctvl"] = "1"
            this["bt"] = "cl"
        })
        dismiss()
    }

    private fun onCloseMemoryClick(view: View) {
        Analytics.getInstance().sendClickWithParams("", HashMap<String, String>().apply {
            this["ct"] = "memory_close_click"
            this["bt"] = "cl"
        })
        // Missing arguments become empty strings, so the check below skips the request and the
        // dialog stays open with no feedback.
        val historyId = arguments?.getString(HISTORY_ID_KEY) ?: ""
        val memoryId = arguments?.getString(MEMORY_ID_KEY) ?: ""
        if (!TextUtils.isEmpty(historyId) && !TextUtils.isEmpty(memoryId)) {
            turnOffMemory(historyId, memoryId)
        }
    }

    private fun onGoClick(contentView: View, view: View) {
        Analytics.getInstance().sendClickWithParams("", HashMap<String, String>().apply {
            this["ct"] = "memory_trigger_click"
            this["ctvl"] = "2"
            this["bt"] = "cl"
        })
        startActivity(Intent(contentView.context, FullScreenWebViewContainerActivity::class.java).apply {
            putExtra("url", WebUrls.memoryIntroductionUrl())
        })
        dismiss()
    }

    /**
     * 清言记忆总开关关闭
     * @param historyId 当前会话id
     */
    fun turnOffMemory(historyId: String?, memoryId: String?) {
        // Sends false to switch saving off. The delete of this memory is started only after that
        // call succeeds, so a failure leaves both the switch and the memory unchanged and the
        // dialog open.
        AMServer.updateMemorySaveState(false, object : AMRetrofitCallback<Any>() {
            override fun success(data: Any?) {
                ToastUtils.showToastAsync("后续可在“个人中心-清言记忆”中开启")
                // Runs before the delete request is even sent, so it reports the switch change,
                // not a confirmed deletion.
                callback?.onDeleted()
                AMServer.deleteMemory(
                    ReqDeleteMemory("main_chat", memoryId, historyId),
                    DeleteMemoryCallback()
                )
                // The network result may arrive after the fragment's state is saved, where a plain
                // dismiss would throw.
                this@FirstMemoryDialog.dismissAllowingStateLoss()
            }

            override fun failed(code: Int, errMsg: String?) {
                ToastUtils.showToastAsync("清言繁忙，请稍后重试")
                Logger.log("---> 获取记忆 关闭：$errMsg")
            }
        })
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    fun setCallback(callback: MemoryDeleteCallback): FirstMemoryDialog {
        this.callback = callback
        return this
    }

    /**
     * Any change, such as rotation or a theme switch, closes the dialog instead of rebuilding its
     * layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 配置变化时直接关闭
        this.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is built only once, and only while the fragment is attached to an activity.
        if (null == dialog && null != activity) {
            val activity = activity as Activity
            dialog = Dialog(activity, R.style.FullScreenDialogTheme)
            dialog?.let { dialog ->
                dialog.window!!.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val window = dialog.window as Window
                @SuppressLint("InflateParams")
                val contentView = activity.layoutInflater.inflate(
                    R.layout.dialog_memory_first,
                    null
                )
                dialog.setContentView(contentView)
                // Neither an outside touch nor back cancels it, so only the buttons or a
                // configuration change close it.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setWindowAnimations(R.style.animate_dialog)
                val params = window.attributes
                // Centered at full screen width, with the area behind it dimmed by half.
                params.gravity = Gravity.CENTER
                params.width = ScreenUtils.getScreenWidth(getActivity())
                params.alpha = 1f
                params.dimAmount = 0.5f
                window.attributes = params
                initView(contentView)
            }
        }
        // Set on every call, outside the one-time build, so immersive mode with a hidden
        // navigation bar is reapplied each time.
        dialog!!.window!!.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        return dialog!!
    }

    /**
     * Implemented by the caller to learn that memory saving was switched off.
     */
    interface MemoryDeleteCallback {
        fun onDeleted()
    }
}
