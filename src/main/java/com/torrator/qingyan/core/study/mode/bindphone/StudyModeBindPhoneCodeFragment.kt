/*
 * Second step of phone binding: shows where the code was sent, collects a six-digit code and
 * submits it with the phone number to bind the guardian phone. On success it opens study mode
 * through StudyModeOpener when the exists argument is true, or moves on to password setup
 * otherwise; failures only show a toast. A 60-second CountDownTimer locks the resend button after
 * each successful send. It starts right away when the previous screen reports sendSuccess and is
 * cancelled when the view is destroyed.
 */
package com.torrator.qingyan.core.study.mode.bindphone

import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import app.util3.ToastUtils
import com.torrator.qingyan.core.study.mode.MainNavigationFragment
import com.torrator.qingyan.core.study.mode.R
import com.torrator.qingyan.core.widget.input.CodeInputView2.CodeInputListener
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource
import app.logging.Logger
import app.studymode.NavigationUtils
import app.studymode.StudyModeOpener
import app.studymode.StudyModeStyleHelper
import studymode.FragmentStudyModeBindPhoneCodeBinding
import color.AppColors

class StudyModeBindPhoneCodeFragment : MainNavigationFragment() {

    companion object {
        private const val TAG = "StudyModeBindPhoneCodeFragment"
    }

    lateinit var binding: FragmentStudyModeBindPhoneCodeBinding

    private var phone: String = ""
    private var phoneCode: String = "+86"
    /**
     * Chooses the path after binding: true opens study mode directly, false navigates to password
     * setup.
     */
    private var exists: Boolean = false
    private var verificationCode = ""
    private var countDownTimer: CountDownTimer? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        StudyModeStyleHelper.applyStyle(binding)
    }

    /**
     * 流程：1.输入手机号，2.输入验证码，3.设置密码
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phone = arguments?.getString("phone", "") ?: ""
        phoneCode = arguments?.getString("phoneCode", "+86") ?: "+86"
        exists = arguments?.getBoolean("exists", false) ?: false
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
        // Cancels pending ticks and onFinish so they never write to the binding of a destroyed
        // view.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        StudyModeStyleHelper.applyStyle(binding)

        binding.tvCodeTip.text = "验证码已发至 $phone"
        binding.ivBack.setOnClickListener {
            findNavController().popBackStack()
        }

        binding.codeInput.setOnCompleteListener(object : CodeInputListener {
            override fun onComplete(content: String) {
                verificationCode = content
                // 验证码输入完毕，按钮可点击
                binding.tvConfirm.isEnabled = content.length == 6
            }

            override fun onUnComplete(content: String) {
                // 验证码未输入完全，按钮不可点击
                binding.tvConfirm.isEnabled = false
            }
        })
        binding.tvResend.apply {
            setOnClickListener {
                resendCaptcha()
            }
        }
        binding.tvConfirm.apply {
            setOnClickListener {
                bindPhone()
            }
        }

        // True when the previous screen already sent a code, so the resend button starts locked;
        // otherwise it is usable immediately.
        val sendSuccess = arguments?.getBoolean("sendSuccess", false) ?: false
        if (sendSuccess) {
            startCountdownTimer()
        } else {
            resetResendButton()
        }
    }

    private var isSubmitting = false

    private fun bindPhone() {
        // Ignores repeated taps while a request is in flight; both callbacks clear the flag.
        if (isSubmitting) return
        isSubmitting = true
        OnlineStudyModeDataSource.bindGuardianPhone(
            phone,
            verificationCode,
            object : AMRetrofitCallback<Any>() {
                override fun success(data: Any?) {
                    isSubmitting = false
                    // The toast comes before the isAdded check, so the user sees it even if the
                    // fragment was detached in the meantime; navigation is skipped in that case.
                    ToastUtils.showToastAsync("手机号绑定成功")
                    if (!isAdded) return
                    if (exists) {
                        StudyModeOpener.instance.open(activity)
                    } else {
                        NavigationUtils.navigate(
                            findNavController(),
                            BindPhoneNavActions.toSetupPwd(),
                            R.id.navigation_study_mode_bind_code
                        )
                    }
                }

                override fun failed(errorCode: Int, errorMsg: String?) {
                    isSubmitting = false
                    Logger.d(
                        TAG,
                        "failed to bindGuardianPhone, errorCode:$errorCode, errorMsg:$errorMsg"
                    )
                    ToastUtils.showToastAsync(errorMsg ?: "绑定失败，请重试")
                }
            }
        )
    }

    private fun resendCaptcha() {
        // Taps are blocked only while the countdown runs, because tvResend is unclickable then; a
        // successful send restarts the countdown.
        OnlineStudyModeDataSource.sendBindPhoneCaptcha(phone, object : AMRetrofitCallback<Any>() {
            override fun success(data: Any?) {
                ToastUtils.showToastAsync("发送成功")
                startCountdownTimer()
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                Logger.d(
                    TAG,
                    "failed to resend captcha, errorCode:$errorCode, errorMsg:$errorMsg"
                )
                ToastUtils.showToastAsync(errorMsg ?: "发送失败，请重试")
            }
        })
    }

    private fun resetResendButton() {
        with(binding.tvResend) {
            text = "重新发送验证码"
            // Restores the clickability removed by startCountdownTimer and the primary highlight
            // color.
            isClickable = true
            setTextColor(AppColors.primary())
        }
    }

    private fun startCountdownTimer() {
        binding.tvResend.isClickable = false
        // Cancelling first keeps only one timer running, so a resend during a countdown restarts
        // it at 60 rather than leaving two timers writing the text.
        countDownTimer?.cancel()
        binding.tvResend.text = "60s后重新发送"
        binding.tvResend.setTextColor(StudyModeStyleHelper.textColor(binding.root.context))
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 59980 ms left gives (59980 + 999) / 1000 = 60, and
                // 1500 ms gives 2, so the label never shows 0s before onFinish.
                val remaining = ((millisUntilFinished + 999) / 1000)
                binding.tvResend.text = "${remaining}s后重新发送"
            }

            override fun onFinish() {
                resetResendButton()
            }
        }.start()
    }
}
