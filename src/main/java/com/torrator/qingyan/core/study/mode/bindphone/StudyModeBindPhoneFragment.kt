/*
 * First step of phone binding: the user picks an area code through an external selector activity
 * and enters a number. The send button is enabled only while the number passes a local format
 * check. Sending requests a bind-phone captcha; on success it navigates to code entry with the
 * phone, the area code, a sendSuccess flag of true and the exists argument passed through. The
 * selected area code controls both the format rule and the input length limit.
 */
package com.torrator.qingyan.core.study.mode.bindphone

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.fragment.findNavController
import app.util3.ToastUtils
import com.torrator.qingyan.core.study.mode.MainNavigationFragment
import com.torrator.qingyan.core.study.mode.R
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource
import app.logging.Logger
import app.studymode.NavigationUtils
import app.studymode.StudyModeStyleHelper
import studymode.FragmentStudyModeBindPhoneBinding

class StudyModeBindPhoneFragment : MainNavigationFragment() {

    lateinit var binding: FragmentStudyModeBindPhoneBinding
    private var areaCode = "+86"
    /**
     * Read from the arguments and only passed on to the code-entry step.
     */
    private var exists: Boolean = false
    private var areaPickerLauncher: ActivityResultLauncher<Intent>? = null
    private var isSending = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        StudyModeStyleHelper.applyStyle(binding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        exists = arguments?.getBoolean("exists", false) ?: false

        // Registered in onCreate because activity result launchers must be registered before the
        // fragment is started.
        areaPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onAreaSelected(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentStudyModeBindPhoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        StudyModeStyleHelper.applyStyle(binding)

        binding.ivBack.setOnClickListener {
            findNavController().popBackStack()
        }
        binding.etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Re-checks on every edit, including the clear in onAreaSelected, so the button
                // follows both the current text and the area code.
                binding.tvSendCode.isEnabled = isValidPhone(binding.etPhone.text.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        binding.layoutAreaCode.setOnClickListener {
            val intent = Intent().apply {
                setClassName(requireContext(), AREA_SELECTOR_ACTIVITY_NAME)
            }
            areaPickerLauncher?.launch(intent)
        }
        binding.tvSendCode.setOnClickListener {
            sendCaptcha()
        }
    }

    private fun onAreaSelected(result: ActivityResult) {
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val data = result.data ?: return
            // The plus sign is added here; a cancelled result or a missing extra leaves the area
            // code unchanged.
            val newAreaCode = data.getStringExtra("code") ?: return
            areaCode = "+$newAreaCode"
            binding.tvAreaCode.text = areaCode
            // The old number may not fit the new rule, so it is cleared; this also disables the
            // send button through the text watcher.
            binding.etPhone.setText("")
            binding.etPhone.filters = arrayOf(
                InputFilter.LengthFilter(if (newAreaCode == "86") 11 else 15)
            )
        }
    }

    private fun sendCaptcha() {
        val phoneNo = binding.etPhone.text.toString()

        // 前端校验手机号格式
        if (!isValidPhone(phoneNo) || isSending) return
        // Set only after validation passes and cleared in both callbacks, so a second tap while
        // waiting is ignored.
        isSending = true

        OnlineStudyModeDataSource.sendBindPhoneCaptcha(phoneNo, object : AMRetrofitCallback<Any>() {
            override fun success(data: Any?) {
                isSending = false
                // The response can arrive after the fragment is detached, when findNavController
                // would throw, so navigation is skipped then.
                if (!isAdded) return
                navigateToCodeInput(phoneNo, true)
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                isSending = false
                Logger.d(
                    TAG,
                    "failed to sendBindPhoneCaptcha, errorCode:$errorCode, errorMsg:$errorMsg"
                )
                ToastUtils.showToastAsync(errorMsg ?: "发送失败，请重试")
            }
        })
    }

    private fun isValidPhone(phone: String): Boolean {
        return if (areaCode == "+86") {
            // Mainland rule: a 1 followed by ten digits, so 12345678901 passes while 2345678901
            // and 1234567890 fail; other areas only need non-empty text.
            phone.matches(Regex("^1\\d{10}$"))
        } else {
            phone.isNotEmpty()
        }
    }

    private fun navigateToCodeInput(phone: String, sendSuccess: Boolean) {
        NavigationUtils.navigate(
            findNavController(),
            BindPhoneDirections.toBindCode(phone, areaCode, sendSuccess, exists),
            R.id.navigation_study_mode_bind_phone
        )
    }

    companion object {
        private const val TAG = "StudyModeBindPhoneFragment"
        /**
         * The selector is started by class name, so it is resolved at runtime rather than through
         * a compile-time reference.
         */
        private const val AREA_SELECTOR_ACTIVITY_NAME = "com.torrator.qingyan.login.AreaSelectActivity"
    }
}
