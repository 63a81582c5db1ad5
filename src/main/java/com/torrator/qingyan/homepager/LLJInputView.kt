/*
 * Builds a chat input bar that switches between a text field and a hold-to-talk area, and reports
 * what the user does to the PanelActionListener held in depends. At construction it reads the
 * saved input mode and a JSON config that supplies the call flag and two colors. It then paints
 * the backgrounds and wires the buttons. Typing swaps the send button for the voice and call
 * buttons, and typed text or a fetched random greeting goes out through onSubmit. The hold area
 * turns press timing and vertical drag into onStop and onStart calls on depends.
 */
package com.torrator.qingyan.homepager

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ui.widget.PanelActionListener
import app.util3.AppConfig
import app.util3.JsonUtils
import app.util3.ToastUtils
import app.util3.Analytics
import app.util3.expandTouchAreaSides
import app.util3.hide
import app.util3.setVisible
import app.util3.show
import app.util3.throttleClicks
import app.voice.VoiceGlideHelper
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.agent.LLJGreetingData
import com.torrator.qingyan.bean.oaid.LLJConfig
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.randomGreetingData
import viewbinding.LljInputPanelBinding
import app.logging.Logger

class LLJInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // 1-语音输入 0-键盘输入
    private var inputMode = 0
    /**
     * Inflating with this as the parent attaches the panel layout directly under the frame, so the
     * binding views exist before init runs.
     */
    private val binding: LljInputPanelBinding =
        LljInputPanelBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Every callback goes through this nullable listener, so if no listener is set, clicks and
     * presses change only local view state.
     */
    var depends: PanelActionListener? = null
    private var gradientEndColor: Int
    private var inputBgColor: Int
    private var callEnable: Boolean = false

    /**
     * The order matters: the default colors are set first so readLljConfig can override them, and
     * both backgrounds are built only after the config is read.
     */
    init {
        inputMode = AppConfig.getInstance().getInputMode(context)
        gradientEndColor = Color.parseColor("#B2B7C0")
        inputBgColor = Color.parseColor("#CBCFD5")

        // The 12 dp bottom padding here is the same amount that setMaskVisible subtracts from the
        // view height.
        val paddingHorizontal =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                Resources.getSystem().displayMetrics
            )
                .toInt()
        val paddingTop =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f,
                Resources.getSystem().displayMetrics
            )
                .toInt()
        val paddingBottom =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                Resources.getSystem().displayMetrics
            )
                .toInt()
        setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom)

        readLljConfig()

        // 创建渐变的GradientDrawable
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Color.TRANSPARENT,
                gradientEndColor
            ) // 定义渐变的开始和结束颜色
        )
        // 设置背景
        setBackground(gradientDrawable)

        // 创建一个GradientDrawable作为圆角背景
        val backgroundDrawable = GradientDrawable().apply {
            setColor(inputBgColor) // 设置背景颜色
            cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics
            )
        }
        binding.clRoot.setBackground(backgroundDrawable)

        refreshInputMode()

        initViews()
    }

    /**
     * Color.parseColor throws on a null or malformed string, so any missing config field falls
     * back to both default colors through the catch.
     */
    private fun readLljConfig() {
        try {
            val lljConfig = JsonUtils.fromJson<LLJConfig>(AppConfig.getInstance().getLljConfig(), LLJConfig::class.java)
            // callEnable is assigned before the color parsing, so it keeps the parsed flag even
            // when a color later fails.
            callEnable = lljConfig?.call_enable ?: false
            // 解析颜色值，如果解析失败则使用默认颜色
            gradientEndColor = Color.parseColor(lljConfig?.bottom_gradient_end_color)
            inputBgColor = Color.parseColor(lljConfig?.input_bg_color)
            // This runs only when both colors parse; if either fails, the call button is not
            // adjusted here.
            adjustCallButton()
        } catch (e: Exception) {
            gradientEndColor = Color.parseColor("#B2B7C0")
            inputBgColor = Color.parseColor("#CBCFD5")
            Logger.e(TAG, "readLLJConfig failed", e)
        }
    }


    private fun initViews() {
        // The four dp amounts are converted with the system display metrics and passed in order to
        // widen the edit field's touch area beyond its bounds.
        binding.etInput.expandTouchAreaSides(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 46f, Resources.getSystem().displayMetrics
            ), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, Resources.getSystem().displayMetrics
            ), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 46f, Resources.getSystem().displayMetrics
            ), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, Resources.getSystem().displayMetrics
            )
        )
        binding.etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // An empty field shows voice and, if callEnable is set, the call button; any text
            // hides both and shows send, so send and voice are never visible together.
            override fun afterTextChanged(s: Editable?) {
                val content = s?.toString() ?: ""
                if (content.isEmpty()) {
                    adjustCallButton()
                    binding.ivSend.hide()
                    binding.ivVoice.show()
                } else {
                    binding.ivCall.hide()
                    binding.ivSend.show()
                    binding.ivVoice.hide()
                }
            }
        })
        setupVoiceTouch()
        binding.ivSend.throttleClicks {
            sendText()
        }
        binding.ivVoice.throttleClicks {
            setInputMode(1)
        }
        binding.ivKeyboard.throttleClicks {
            setInputMode(0)
        }
        // The 2000 ms throttle limits how often the reset, animation, analytics event and greeting
        // request can fire.
        binding.ivSieve.throttleClicks(2000) {
            depends?.onReset()
            binding.ivSieve.playAnimation()
            Analytics.getInstance().sendClick("celebrity", "llj_recommend_click")
            // 获取神奇文案
            fetchRandomGreeting()

        }
        binding.ivCall.throttleClicks {
            depends?.onCancel()
        }
    }

    /**
     * On success the greeting is submitted with true as the second argument, while typed text in
     * sendText passes false.
     */
    private fun fetchRandomGreeting() {
        randomGreetingData.enqueue(object : AMRetrofitCallback<LLJGreetingData>() {
            override fun success(data: LLJGreetingData) {
                // 直接用生成的文案发聊天
                depends?.onSubmit(data.text, true)
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                // Only error code 10001 with a non-empty message is shown to the user; every
                // failure is logged.
                if (errorCode == 10001) {
                    if (!errorMsg.isNullOrEmpty()) {
                        // 显示对应的toast提示
                        ToastUtils.showToastAsync(errorMsg)
                    }
                }
                Logger.d(TAG, "fetchRandomGreeting failed errorCode: $errorCode, errorMsg: $errorMsg")
            }
        })

    }

    fun refreshInputMode() {
        updateInputVisibility()
    }

    /**
     * The press state lives in local variables that the touch listener and the delayed runnable
     * capture, so each call makes a separate set of state.
     */
    fun setupVoiceTouch() {
        var longPressed = false
        var startY = 0f
        var cancelSendVoice = false // 是否取消录音发送
        val ANIM_UP_DELTA = -50
        var handler = Handler()
        // 按住超过400ms视为长按
        var runnable = Runnable {
            longPressed = true
            depends?.onStop()
        }
        binding.tvPressInputArea.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                cancelSendVoice = false // 每次按下重置
                longPressed = false
                startY = event.y
                handler.postDelayed(runnable, 400)
                binding.tvPressInputArea.setTextColor(resources.getColor(R.color.white_alpha60))
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                cancelSendVoice = false
                // Removing the runnable on lift or cancel means a press shorter than 400 ms never
                // sets longPressed and only shows the too-short toast.
                handler.removeCallbacks(runnable)
                if (!longPressed) {
                    ToastUtils.showToastAsync("长按时间太短")
                } else {
                    // event.y minus startY is negative when the finger has moved up. For example,
                    // down at 300 and up at 220 gives -80, which is checked against -50, and
                    // onStart is called only when the helper returns false.
                    if (!VoiceGlideHelper.checkGlideAndStop(
                            event.y - startY, ANIM_UP_DELTA
                        )
                    ) {
                        depends?.onStart()
                    }
                }
                binding.tvPressInputArea.setTextColor(resources.getColor(R.color.white))
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val y = event.y - startY
                if (!cancelSendVoice) {
                    // Once the drag check against -200 returns true, it stays true for the rest of
                    // this press, until the next ACTION_DOWN resets it.
                    cancelSendVoice = VoiceGlideHelper.checkGlideAndStop(y, -200)
                }
            }
            // Returning true consumes every event, so this view keeps receiving the MOVE and UP
            // events for the press.
            true
        }
    }

    private fun sendText() {
        // The text is trimmed and submitted even when empty. Clearing the field afterwards
        // triggers afterTextChanged with empty content, which restores the voice and call buttons.
        val text = binding.etInput.text?.toString()?.trim()?.toString() ?: ""
        depends?.onSubmit(text, false)
        binding.etInput.setText("")
    }


    /**
     * This only ever shows the call button and never hides it. The 74 dp end margin keeps the
     * hold-to-talk area from running under it.
     */
    private fun adjustCallButton() {
        if (callEnable) {
            binding.ivCall.show()
            val marginLayoutParams = binding.tvPressInputArea.layoutParams as ViewGroup.MarginLayoutParams
            val marginEnd =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74f, Resources.getSystem().displayMetrics)
                    .toInt()
            marginLayoutParams.marginEnd = marginEnd
            binding.tvPressInputArea.layoutParams = marginLayoutParams
        }
    }

    /**
     * The mode is saved to AppConfig before the views update, so the next construction starts in
     * the same mode through init.
     */
    fun setInputMode(inputMode: Int) {
        this.inputMode = inputMode
        AppConfig.getInstance().setInputMode(context, inputMode)
        updateInputVisibility()
    }

    /**
     * Both branches hide send, and neither touches the call button, which keeps whatever
     * visibility the text watcher or adjustCallButton last gave it.
     */
    private fun updateInputVisibility() {
        if (inputMode == 0) {
            // 键盘输入模式
            binding.etInput.show()
            binding.tvPressInputArea.hide()
            // 显示语音图标，隐藏键盘图标，隐藏发送图标
            binding.ivVoice.show()
            binding.ivKeyboard.hide()
            binding.ivSend.hide()
        } else {
            // 按住说话模式
            binding.etInput.hide()
            binding.tvPressInputArea.show()
            // 隐藏语音图标，显示键盘图标，隐藏发送图标
            binding.ivVoice.hide()
            binding.ivKeyboard.show()
            binding.ivSend.hide()
        }
    }

    /**
     * 设置遮罩层
     */
    fun setMaskVisible(visible: Boolean) {
        if (visible) {
            val maskLayoutParams = binding.viewMask.getLayoutParams()
            val paddingBottom =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12f,
                    Resources.getSystem().getDisplayMetrics()
                )
                    .toInt()
            // The mask height is the current laid-out height minus the same 12 dp bottom padding
            // set in init, so the mask stops at the padding.
            maskLayoutParams.height = height - paddingBottom
            binding.viewMask.setLayoutParams(maskLayoutParams)
        }
        binding.viewMask.setVisible(visible)
    }

    companion object {
        private const val TAG = "LLJInputView"
    }
}
