/*
 * Shows a bottom-sheet dialog for editing a title and sends the new title to one of four rename
 * requests. The request is picked by renameTarget, which also sets the heading. onCreateDialog
 * builds the window and binds the views. A tap on finish swaps the button for a loading view and
 * launches the request in lifecycleScope. On success it shows a toast, passes (title,
 * conversationId) to finishCallback and closes. On failure it only brings the finish button back,
 * so the user can retry.
 */
package com.torrator.qingyan.history

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.util3.ToastUtils
import app.util3.hide
import app.util3.show
import app.util3.throttleClicks
import com.torrator.qingyan.R
import com.torrator.qingyan.network.AMServerException
import com.torrator.qingyan.network.awaitWithAMCallback
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource
import kotlinx.coroutines.launch
import viewbinding.DialogRenameBinding
import app.logging.Logger

class HistoryRenameDialog(
    private var originTitle: String,
    private var conversationId: String,
    private val finishCallback: (String, String) -> Unit,
    private val renameTarget: RenameTarget = RenameTarget.CONVERSATION
) : DialogFragment() {

    // The fragment manager recreates the sheet through this constructor; the caller's callback is
    // lost then, so onCreate closes the recreated sheet.
    constructor() : this("", "", { _, _ -> })

    enum class RenameTarget {
        CONVERSATION,
        CLAW_AGENT,
        AGENT_MORE_CONVERSATION,
        GROUP
    }

    companion object {
        private const val TAG = "HistoryRenameDialog"
    }

    private lateinit var binding: DialogRenameBinding

    /**
     * Only a restored instance (non-null saved state) is closed here. showsDialog is cleared first
     * so no dialog window is built for it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // binding is assigned only on the path with an attached activity. Without one, a plain
        // Dialog is returned, and initView and updateInput must not touch binding.
        val host = activity ?: return super.onCreateDialog(savedInstanceState)
        val dialog = Dialog(host, R.style.BottomDialog)
        binding = DialogRenameBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        initWindow(dialog)
        initView()
        return dialog
    }

    private fun initWindow(dialog: Dialog) {
        dialog.window?.apply {
            // 背景透明
            setBackgroundDrawableResource(android.R.color.transparent)
            // 弹窗在底部
            setGravity(Gravity.BOTTOM)
            // 默认填满屏幕宽度
            val params = attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // 背景60%黑色
            setDimAmount(0.6f)
            // 底部弹窗（升起软键盘）
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            //隐藏虚拟按键
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    private fun initView() {
        binding.tvTitle.text = when (renameTarget) {
            RenameTarget.CONVERSATION -> "重命名对话"
            RenameTarget.CLAW_AGENT -> "编辑名称"
            RenameTarget.AGENT_MORE_CONVERSATION -> "编辑名称"
            RenameTarget.GROUP -> "编辑群聊名称"
        }
        // The title is set and fully selected so typing replaces it at once. The watcher is added
        // after setText, so the preset title does not call switchFinishBtnState and the button
        // keeps its layout state until the first edit.
        binding.etTitle.requestFocus()
        binding.etTitle.setText(originTitle)
        binding.etTitle.selectAll()
        binding.etTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only emptiness is tested, so a title of a single space (length 1) still enables
                // finish.
                switchFinishBtnState(s?.toString().orEmpty().isNotEmpty())
            }
        })

        binding.ivClose.throttleClicks {
            dismiss()
        }

        // Hiding the finish button while the request runs blocks a second submit. whenSubmitFailed
        // shows it again, and success closes the dialog instead.
        binding.tvFinish.throttleClicks {
            binding.tvFinish.hide()
            binding.llLoading.show()
            renameConversation()
        }
    }

    private fun renameConversation() {
        lifecycleScope.launch {
            try {
                // The title is read untrimmed at submit time, so later edits in the field are not
                // sent.
                val title = binding.etTitle.text?.toString().orEmpty()
                when (renameTarget) {
                    RenameTarget.CONVERSATION -> HistoryRecordDataSource.renameConversation(title, conversationId).awaitWithAMCallback()
                    RenameTarget.CLAW_AGENT -> HistoryRecordDataSource.renameClawAgentTitle(title, conversationId).awaitWithAMCallback()
                    RenameTarget.AGENT_MORE_CONVERSATION -> HistoryRecordDataSource.renameAgentMoreConversationTitle(title, conversationId).awaitWithAMCallback()
                    RenameTarget.GROUP -> HistoryRecordDataSource.renameGroupTitle(title, conversationId).awaitWithAMCallback()
                }
                // The toast and callback come before dismissal, so the caller gets the new title
                // even though the dialog then closes.
                ToastUtils.showToastResAsync(R.string.modify_success)
                finishCallback(title, conversationId)
                dismissAllowingStateLoss()
            } catch (e: AMServerException) {
                Logger.e(TAG, "renameConversation failed", e)
                val message = e.message
                if (message != null && message.isNotBlank()) {
                    ToastUtils.showToastAsync(message)
                } else {
                    ToastUtils.showToastAsync("修改失败，请稍后再试")
                }
                whenSubmitFailed()
            } catch (e: Exception) {
                Logger.e(TAG, "renameConversation failed with one exception", e)
                whenSubmitFailed()
            }
        }
    }

    /**
     * A disabled state dims the background to 40% opacity and also blocks clicks through
     * isEnabled.
     */
    private fun switchFinishBtnState(enable: Boolean) {
        if (enable) {
            binding.finishBackground.alpha = 1f
            binding.tvFinish.isEnabled = true
        } else {
            binding.finishBackground.alpha = 0.4f
            binding.tvFinish.isEnabled = false
        }
    }

    private fun whenSubmitFailed() {
        binding.tvFinish.show()
        binding.llLoading.hide()
    }

    /**
     * Reuses a showing dialog for another item. It needs binding, so it is only valid after
     * onCreateDialog. Unlike initView, this setText fires the watcher, so the finish button state
     * follows the new title.
     */
    fun updateInput(originTitle: String, conversationId: String) {
        this.originTitle = originTitle
        this.conversationId = conversationId
        binding.etTitle.setText(originTitle)
        binding.etTitle.selectAll()
    }
}
