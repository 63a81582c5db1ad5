/*
 * Hosts a chat-style input panel: a text field capped at 150 characters, an image upload preview
 * with progress and error overlays, and a send button. User actions are forwarded to depends, and
 * while it is null the safe calls drop them. The host drives the image through showImage, then
 * showReadyState or showUploadError, and imageReady is shared between these and
 * updateSendButtonState. Send is enabled when the field has text or an image is ready. A text
 * watcher keeps that state, the length cap and the extra buttons in step with each edit.
 */
package com.torrator.qingyan.view.input

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.torrator.qingyan.R
import com.torrator.qingyan.common.AMApplication
import app.input.ChatInputListener
import app.ui.popup.RoundedBorderTransformation
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.throttleClicks
import viewbinding.AgentCommunityInputPanelBinding
import kotlin.math.min

class AgentCommunityInputView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {


    private val binding = AgentCommunityInputPanelBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Set by the host; it also supplies the input method manager used on focus changes.
     */
    var depends: ChatInputListener? = null

    /**
     * Set true by showReadyState, while the other upload and removal methods reset it.
     */
    var imageReady: Boolean = false

    private val maxLength = 150


    init {
        binding.ivSelectPhoto.throttleClicks {
            depends?.onSelectImageClick()
        }

        binding.ivUnfold.throttleClicks {
            depends?.onClickUnfold(binding.etSearch.text.toString(),binding.etSearch.selectionEnd)
        }

        binding.ivDel.throttleClicks {
            this.clearInput()

        }

        binding.rlUploadError.throttleClicks {
            this.retryUpload()
        }

        binding.ivUploadDel.throttleClicks {
            this.removeImage()
        }

        binding.tvSendBtn.throttleClicks {
            depends?.onSendClick(binding.etSearch.text.toString())
        }
        // The field starts empty and no image is ready, so send starts disabled and dimmed.
        binding.tvSendBtn.isEnabled = false
        binding.tvSendBtn.alpha = 0.5f
        addTextWatcher()
        binding.etSearch.requestFocus()
        // Registered after requestFocus, so the focus taken in init does not reach it. Gaining
        // focus shows the keyboard and hides the host's file options, while losing it hides the
        // keyboard; both need an active manager from depends.
        binding.etSearch.setOnFocusChangeListener {view, hasFocus ->
            if (hasFocus) { // 获取焦点
                    val inputMethodManager =
                        depends?.inputManager
                    if (inputMethodManager != null && inputMethodManager.isActive) {
                        inputMethodManager.showSoftInput(
                            binding.etSearch,
                            InputMethodManager.SHOW_IMPLICIT
                        )

                    }
                    depends?.hideFileOptLayout()
            } else { // 失去焦点，我们可以隐藏键盘
                    val inputMethodManager =
                        depends?.inputManager
                    if (inputMethodManager != null && inputMethodManager.isActive) {
                        inputMethodManager.hideSoftInputFromWindow(
                            binding.etSearch.windowToken,
                            0
                        )
                    }
            }

        }
        applyTextColor()
    }

    /**
     * Marks the image not ready while it uploads, so sending meanwhile depends on text alone, and
     * shows the progress overlay.
     */
    fun showImage(url: String) {
            imageReady = false
            updateSendButtonState()
            binding.rlImgUpload.visibility = View.VISIBLE
            binding.rlUploadProgress.visibility = View.VISIBLE
            binding.rlUploadError.visibility = View.GONE

            val cornersInDp = 8f // 四个角的圆角大小为8dp
            // 8 dp converted to pixels by the system display density, for example 24 px at density
            // 3.
            val cornersInPx =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornersInDp, Resources.getSystem().displayMetrics)
                    .toInt()

            val transformation = MultiTransformation(
                CenterCrop(),
                RoundedBorderTransformation(
                    cornersInPx,
                    0,
                    Color.parseColor("#33000000"),
                    1.0f
                )
            )

            Glide.with(context)
                .load(url)
                .transform(transformation)
                .into(binding.ivImgUpload)

    }

    private fun addTextWatcher() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Order matters: truncation calls setText, which runs this callback again on the cut
            // text, so the send state is refreshed for the final text before line visibility is
            // checked.
            override fun afterTextChanged(editable: Editable?) {
                updateSendButtonState()

                truncateToMaxLength()
                updateLineVisibility()
            }

        })
    }


    private fun truncateToMaxLength() {
        val editable: Editable? = binding.etSearch.text
        val currentLength = editable?.length ?: 0

        // Example: pasting up to 160 characters cuts the text to the first 150, shows a toast and
        // puts the cursor at the end; the nested callback then finds 150 and does nothing more.
        if (currentLength > maxLength) {
            binding.etSearch.setText(editable?.subSequence(0, maxLength).toString())
            ToastUtils.showToastOnMain(context,"最多可以输入150字")
            binding.etSearch.setSelection(maxLength)// 设置光标位置
        }
    }


    fun updateLineVisibility() {
        // Delete and unfold are offered only once the text spans three or more lines.
        if (binding.etSearch.lineCount >= 3) {
            binding.ivDel.visibility = View.VISIBLE
            binding.ivUnfold.visibility = View.VISIBLE
        } else {
            binding.ivDel.visibility = View.GONE
            binding.ivUnfold.visibility = View.GONE
        }
    }

    /**
     * Also drops the image and tells the host, even when no image was shown.
     */
    private fun clearInput() {
        binding.etSearch.setText("")
        binding.rlImgUpload.visibility = View.GONE
        imageReady = false
        updateSendButtonState()
        depends?.onImageDelete()
    }


    private fun removeImage() {
        binding.rlImgUpload.visibility = View.GONE
        imageReady = false
        updateSendButtonState()
        depends?.onImageDelete()
    }


    /**
     * Leaves imageReady false, so the host must report the outcome through showReadyState or
     * showUploadError.
     */
    private fun retryUpload() {
        binding.rlImgUpload.visibility = View.VISIBLE
        binding.rlUploadProgress.visibility = View.VISIBLE
        binding.rlUploadError.visibility = View.GONE
        depends?.reUploadImage()
    }

    fun applyTextColor() {
        // Dark mode is read from the application instance, not from this view's context.
        if (ThemeUtils.isDarkMode(AMApplication.getInstance())) {
            binding.etSearch.setTextColor(context.getColor(com.torrator.qingyan.R.color.white))
        } else {
            binding.etSearch.setTextColor(context.getColor(com.torrator.qingyan.R.color.engine_text))
        }
    }

     fun updateSendButtonState() {
        // Empty text enables send only with a ready image, while any text enables it.
        if (binding.etSearch.text.isNullOrEmpty()) {
            if (imageReady) {
                binding.tvSendBtn.alpha = 1f
                binding.tvSendBtn.isEnabled = true
            } else {
                binding.tvSendBtn.alpha = 0.5f
                binding.tvSendBtn.isEnabled = false
            }
        } else {
            binding.tvSendBtn.alpha = 1f
            binding.tvSendBtn.isEnabled = true
        }

    }

    fun showUploadError() {
        imageReady = false
        updateSendButtonState()
        binding.rlImgUpload.visibility = View.VISIBLE
        binding.rlUploadProgress.visibility = View.GONE
        binding.rlUploadError.visibility = View.VISIBLE
    }

    /**
     * Sets the button directly to the state updateSendButtonState gives once an image is ready.
     */
    fun showReadyState() {
        imageReady = true
        binding.rlImgUpload.visibility = View.VISIBLE
        binding.rlUploadProgress.visibility = View.GONE
        binding.rlUploadError.visibility = View.GONE
        binding.tvSendBtn.alpha = 1f
        binding.tvSendBtn.isEnabled = true
    }

    fun setHint(hint: String?) {
        // A null or empty hint keeps the current one.
        if (hint.isNullOrEmpty()) {
            return
        }
        binding.etSearch.hint = hint
    }

    fun setInputContent(content: String) {
        binding.etSearch.setText(content)
        val len = content.length
        // setText runs the watcher, which cuts over-long content to maxLength, so the cursor is
        // clamped too: 200 characters end as 150, with the cursor at 150.
        val selection = min(len,maxLength)
        binding.etSearch.setSelection(selection)
    }
}
