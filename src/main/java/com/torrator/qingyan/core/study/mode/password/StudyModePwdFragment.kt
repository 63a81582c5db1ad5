/*
 * Base screen for every study-mode password step. It inflates the shared password layout, wires
 * the back button, the code input and the help link, and hands each completed code to onSubmit.
 * Subclasses override onSubmit and read code, which onPasswordEntered sets just before that call,
 * so code is valid only from onSubmit onward. The help link fetches the customer-service chat
 * address from the server and opens it in a web-page activity, falling back to a fixed address.
 */
package com.torrator.qingyan.core.study.mode.password

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torrator.qingyan.bean.MyOrderFeedInfo
import com.torrator.qingyan.core.study.mode.MainNavigationFragment
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.AMServer
import studymode.StudyModePasswordBinding
import androidx.navigation.fragment.NavHostFragment
import app.logging.Logger

open class StudyModePwdFragment : MainNavigationFragment() {
    /**
     * Reading it before the first complete entry throws, because lateinit stays unset until
     * onPasswordEntered runs.
     */
    lateinit var code: String
    lateinit var binding: StudyModePasswordBinding

    /**
     * Keeps a reference to the fragment and opens the page only while the fragment still has a
     * context, so a reply that arrives after detach opens nothing.
     */
    class OrderInfoCallback(val fragment: StudyModePwdFragment) : AMRetrofitCallback<MyOrderFeedInfo>() {

        override fun failed(errorCode: Int, errorMsg: String?) {
            Logger.d(
                "StudyModePwdFragment",
                "failed to getMyOrderFeedinfo, payment-api/v1/cs/me, errorCode:$errorCode, errorMsg:$errorMsg"
            )
            fragment.context?.run {
                fragment.openWebPage("https://support.example/chat/pc/v6/index.html?sysnum=YOUR_SYSNUM")
            }
        }

        /**
         * Falls back to the fixed address when the reply or its online_chat_url is null.
         */
        override fun success(info: MyOrderFeedInfo?) {

            val url = info?.online_chat_url
                ?: "https://support.example/chat/pc/v6/index.html?sysnum=YOUR_SYSNUM"
            fragment.context?.run {
                fragment.openWebPage(url)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = StudyModePasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.backButton.setOnClickListener {
            onBackClick(it)
        }
        binding.codeInput.setOnCompleteListener {
            onPasswordEntered(it)
        }
        binding.findBackPasswordLayout.setOnClickListener {
            onOnlineServiceClick(it)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        binding.codeInput.focus()
    }

    override fun onReset() {
        super.onReset()
    }

    private fun onPasswordEntered(password: String) {
        code = password
        onSubmit()
    }

    /**
     * Does nothing here; the overrides in this package call super first and then act on code.
     */
    open fun onSubmit() {}

    private fun onBackClick(view: View) {
        NavHostFragment.findNavController(this).popBackStack()
    }

    private fun onOnlineServiceClick(view: View) {
        AMServer.getMyOrderFeedinfo(OrderInfoCallback(this))
    }

    private fun openWebPage(url: String) {
        val intent = Intent().apply {
            setClassName(requireContext(), "com.torrator.qingyan.setting.CWebviewActivity");
            putExtra("url", url)
            putExtra("title", "在线咨询")
        }
        startActivity(intent)
        binding.codeInput.focus()
    }

    companion object
}
