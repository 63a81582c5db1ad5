/*
 * Runs the screen that unbinds the guardian phone after SMS verification. On view creation it
 * styles the shared layout, wires listeners and requests a code at once. A successful send starts
 * a 60-second resend countdown. Entering a full 6-character code enables confirm, which submits
 * the stored code and pops back on success. The tip text carries a clickable span that fetches a
 * support-chat URL and opens it in a web activity. The fields code, isUnbinding and countDownTimer
 * are shared between these callbacks.
 */
package com.torrator.qingyan.core.study.mode.unbind

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import color.AppColors
import app.studymode.StudyModeStyleHelper
import app.util3.AppConfig
import app.util3.ToastUtils
import com.torrator.qingyan.bean.MyOrderFeedInfo
import com.torrator.qingyan.core.study.mode.MainNavigationFragment
import com.torrator.qingyan.core.widget.input.CodeInputView2
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.AMServer
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource
import androidx.navigation.fragment.NavHostFragment
import studymode.FragmentStudyModeBindPhoneCodeBinding
import app.logging.Logger

/**
 * 解绑监护人手机号页面
 */
class StudyModeUnbindPhoneFragment : MainNavigationFragment() {
    companion object {
    }

    /**
     * Kept so startCountdown and onDestroyView can cancel a running timer; null when none is
     * running.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Blocks repeat submissions while a request is in flight; both unbind callbacks reset it.
     */
    private var isUnbinding = false
    /**
     * Last value passed to onComplete; empty until then, and unbindPhone sends it unchanged.
     */
    private var code = ""
    /**
     * Empty when the argument is absent; sendCaptcha then falls back to the phone from AppConfig.
     */
    private var parentPhone = ""
    /**
     * Assigned in onCreateView; any earlier access, including from a late network callback, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentStudyModeBindPhoneCodeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orEmpty covers null arguments, because the default value only applies when the key is
        // missing.
        parentPhone = arguments?.getString("parent_phone", "").orEmpty()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentStudyModeBindPhoneCodeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this cancel, pending ticks would keep writing to views of the destroyed layout.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StudyModeStyleHelper.applyStyle(binding)
        // Title, tip and button text are set in code, replacing whatever the layout supplies.
        binding.tvTitle.text = "\u89E3\u7ED1\u76D1\u62A4\u4EBA\u624B\u673A\u53F7"
        binding.tvTip.visibility = View.VISIBLE
        setupServiceLink()
        binding.btnConfirm.text = "\u786E\u8BA4\u89E3\u7ED1"
        binding.ivBack.setOnClickListener {
            NavHostFragment.findNavController(this).popBackStack()
        }
        // A completed code is stored, but confirm is enabled only at exactly 6 characters; for
        // example, a 4-character completion is stored while confirm stays disabled.
        binding.codeInput.setOnCompleteListener(object : CodeInputView2.CodeInputListener {
            override fun onComplete(s: String) {
                this@StudyModeUnbindPhoneFragment.code = s
                binding.btnConfirm.isEnabled = s.length == 6
            }

            override fun onUnComplete(s: String) {
                binding.btnConfirm.isEnabled = false
            }
        })

        binding.tvResend.setOnClickListener {
            this.sendCaptcha(false)
        }

        binding.btnConfirm.setOnClickListener {
            this.unbindPhone()
        }
        // The first send uses finishOnError = true, so failing to send the initial code leaves the
        // screen; resend taps pass false and only re-enable the resend label.
        sendCaptcha(true)
    }

    /**
     * Dark mode can change here, and setupServiceLink derives the link color from it, so the span
     * is rebuilt.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        StudyModeStyleHelper.applyStyle(binding)
        setupServiceLink()
    }

    fun sendCaptcha(finishOnError: Boolean = false) {
        OnlineStudyModeDataSource.sendUnbindCaptcha(object : AMRetrofitCallback<Any>() {
            override fun success(t: Any?) {
                // Display phone is the argument, else the stored account phone; if both are empty,
                // tvSendTo keeps its layout text.
                var phone = this@StudyModeUnbindPhoneFragment.parentPhone
                if (phone.isEmpty()) {
                    phone = AppConfig.getInstance().getPhone().orEmpty()
                }
                if (phone.isNotEmpty()) {
                    binding.tvSendTo.text = "\u9a8c\u8bc1\u7801\u5df2\u53d1\u81f3 $phone"
                }
                ToastUtils.showToastAsync("\u53d1\u9001\u6210\u529f")
                // The countdown starts only after the server accepts the send.
                this@StudyModeUnbindPhoneFragment.startCountdown()
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                Logger.d("StudyModeUnbindPhoneFragment", "failed to sendUnbindCaptcha, errorCode:$errorCode, errorMsg:$errorMsg")
                ToastUtils.showToastAsync(errorMsg ?: "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
                if (finishOnError) {
                    NavHostFragment.findNavController(this@StudyModeUnbindPhoneFragment).popBackStack()
                } else {
                    this@StudyModeUnbindPhoneFragment.showResendButton()
                }
            }
        })
    }

    fun unbindPhone() {
        // A second tap while a request is pending is ignored.
        if (this.isUnbinding) {
            return
        }
        this.isUnbinding = true
        OnlineStudyModeDataSource.unbindGuardianPhone(this.code, object : AMRetrofitCallback<Any>() {
            override fun success(t: Any?) {
                this@StudyModeUnbindPhoneFragment.isUnbinding = false
                ToastUtils.showToastAsync("\u8BE5\u624B\u673A\u53F7\u5DF2\u89E3\u7ED1")
                NavHostFragment.findNavController(this@StudyModeUnbindPhoneFragment).popBackStack()
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                this@StudyModeUnbindPhoneFragment.isUnbinding = false
                Logger.d("StudyModeUnbindPhoneFragment", "failed to unbindGuardianPhone, errorCode:$errorCode, errorMsg:$errorMsg")
                ToastUtils.showToastAsync(errorMsg ?: "\u9A8C\u8BC1\u7801\u9519\u8BEF\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165")
                // The rejected code is cleared and confirm disabled, so a new full code has to be
                // entered.
                binding.codeInput.clear()
                binding.btnConfirm.isEnabled = false
            }
        })
    }

    private fun requestOnlineChat() {
        AMServer.getMyOrderFeedinfo(object : AMRetrofitCallback<MyOrderFeedInfo>() {
            override fun success(t: MyOrderFeedInfo?) {
                // Uses online_chat_url when both the response and the field are non-null,
                // otherwise a fixed URL; the failure path opens the same fixed URL, so a tap on
                // the link opens a page either way.
                this@StudyModeUnbindPhoneFragment.openWebView(t?.online_chat_url ?: "https://support.example/chat/pc/v6/index.html?sysnum=YOUR_SOBOT_SYSNUM")
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                Logger.d("StudyModeUnbindPhoneFragment", "failed to getMyOrderFeedinfo, errorCode:$errorCode, errorMsg:$errorMsg")
                this@StudyModeUnbindPhoneFragment.openWebView("https://support.example/chat/pc/v6/index.html?sysnum=YOUR_SOBOT_SYSNUM")
            }
        })
    }

    private fun openWebView(url: String) {
        val intent = Intent()
        // The target activity is named by a string, so the compiler does not check it;
        // requireContext throws if the fragment is detached when the callback arrives.
        intent.setClassName(requireContext(), "com.torrator.qingyan.setting.CWebviewActivity")
        intent.putExtra("url", url)
        intent.putExtra("title", "\u5728\u7EBF\u54A8\u8BE2")
        startActivity(intent)
    }

    fun setupServiceLink() {
        val normalText = "\u8BF7\u9A8C\u8BC1\u76D1\u62A4\u4EBA\u624B\u673A\u53F7\uff0c\u89E3\u7ED1\u540E\uff0c\u5C06\u5173\u95ED\u672A\u6210\u5E74\u4EBA\u6A21\u5F0F\n\u5982\u624B\u673A\u53F7\u4E0D\u53EF\u7528\uff0C\u8BF7 "
        val serviceLinkText = "\u8054\u7CFB\u5BA2\u670D"
        val fullText = normalText + serviceLinkText
        val spannableString = SpannableString(fullText)
        // The span covers only the appended link text: with normalText of length N it runs from N
        // to N + 4, the link text being four characters.
        val linkStart = normalText.length
        val linkEnd = fullText.length
        val isDark = StudyModeStyleHelper.isDarkMode(binding.root.context)
        // parseColor reads #AARRGGBB here, so the dark value is white at alpha 0xE6 (230 of 255),
        // and the light value is opaque.
        val linkColor = if (isDark) "#E6FFFFFF" else "#1A2029"

        spannableString.setSpan(UnderlineSpan(), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor(linkColor)),
            linkStart,
            linkEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // updateDrawState does not call super, so the default link color is not applied and the
        // ForegroundColorSpan color shows, with only the underline set.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                this@StudyModeUnbindPhoneFragment.requestOnlineChat()
            }

            override fun updateDrawState(paint: TextPaint) {
                paint.isUnderlineText = true
            }
        }, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // LinkMovementMethod is required for the ClickableSpan to receive taps; the transparent
        // highlight hides the press background.
        binding.tvTip.highlightColor = Color.TRANSPARENT
        binding.tvTip.movementMethod = LinkMovementMethod.getInstance()
        binding.tvTip.text = spannableString
    }

    private fun startCountdown() {
        // The label is not clickable during the countdown, and any earlier timer is cancelled so
        // that only one updates the label.
        binding.tvResend.isClickable = false
        this.countDownTimer?.cancel()
        binding.tvResend.text = "60s\u540E\u91CD\u65B0\u53D1\u9001"
        binding.tvResend.setTextColor(StudyModeStyleHelper.getAccentColor(binding.root.context))
        val countDownTimer = object : CountDownTimer(60000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds round up: 59 400 ms gives (59 400 + 999) / 1000 = 60, and 400 ms gives
                // 1, so 0s never shows before onFinish.
                binding.tvResend.text = "${(millisUntilFinished + 999) / 1000}s\u540E\u91CD\u65B0\u53D1\u9001"
            }

            override fun onFinish() {
                this@StudyModeUnbindPhoneFragment.showResendButton()
            }
        }
        countDownTimer.start()
        this.countDownTimer = countDownTimer
    }

    /**
     * Called when the countdown ends or a resend fails; it restores the clickable label in the
     * primary color.
     */
    private fun showResendButton() {
        binding.tvResend.text = "\u91CD\u65B0\u53D1\u9001\u9A8C\u8BC1\u7801"
        binding.tvResend.isClickable = true
        binding.tvResend.setTextColor(AppColors.primary())
    }
}
