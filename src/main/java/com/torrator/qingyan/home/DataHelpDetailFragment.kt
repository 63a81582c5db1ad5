/*
 * A fragment that shows one web page in a ScrollWebView and bridges it to native code. newInstance
 * stores the URL and the page position in the arguments, which onCreate reads back. onCreateView
 * then loads the URL and exposes this fragment to page scripts as "ChatglmOpenJSBridge". The page
 * calls callNative with an event name and a JSON message, and native code calls into the page
 * through callJs. While the fragment is resumed, a "copy_abstract_text" bus event makes the
 * position-0 page send back its content, and callNative copies that content to the clipboard.
 */
package com.torrator.qingyan.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import app.util3.ToastUtils
import com.torrator.qingyan.ChatEvent
import com.torrator.qingyan.R
import java.net.URLEncoder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import app.logging.Logger

/**
 * A simple [Fragment] subclass.
 * Use the [DataHelpDetailFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DataHelpDetailFragment : Fragment() {

    companion object Factory {
        private val TAG = "DataHelpDetailFragment"
        private val url_key = "url"
        private val postion_key = "postion"
        fun newInstance(
            param: String, postion: Int
        ): DataHelpDetailFragment {
            val fragment = DataHelpDetailFragment()
            val args = Bundle()
            args.putString(url_key, param)
            args.putInt(postion_key, postion)
            fragment.arguments = args
            return fragment
        }
    }
    var webViewHolder: ScrollWebView? = null
    var url: String? = null
    /**
     * The value stays -1 until onCreate reads the arguments.
     */
    var position: Int = -1

    /**
     * The WebView calls this on its own background thread, not the main thread, which is why the
     * UI work below is posted with runOnUiThread.
     */
    @JavascriptInterface
    fun callNative(event: String, msg: String?) {
        if (TextUtils.isEmpty(event)) {
            return
        }
        // This is the page's reply to callJs("pasteWebContent"). It carries the text to copy in
        // the "content" field.
        if (TextUtils.equals(event, "pasteWebContentCallBack")) {
            if (TextUtils.isEmpty(msg)) {
                return
            }
            try {
                val json = JSONObject(msg)
                // getString throws if "content" is missing; the catch below swallows it, so
                // nothing is copied and no toast appears.
                val content = json.getString("content")
                (activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText(
                        "Label",
                        content
                    )
                )
                // The toast is posted only if the fragment is still attached to an activity.
                activity?.let { _ ->
                    activity?.runOnUiThread {
                        ToastUtils.showToastOnMain(
                            activity,
                            "复制成功"
                        )
                    }
                }
            } catch (e: JSONException) {
            }
        } else if (TextUtils.equals(event, "navBarPasteButtonOpen")) {
            if (TextUtils.isEmpty(msg)) {
                return
            }
            try {
                val json = JSONObject(msg)
                val open = json.getString("open")
                // The host activity must be a DataHelperDetailActivity. An "open" value of
                // "success" shows its copy button, and any other value hides it.
                val helperActivity: DataHelperDetailActivity =
                    activity as DataHelperDetailActivity

                if (open == "success") {
                    helperActivity.copyButton?.visibility = View.VISIBLE
                } else {
                    helperActivity.copyButton?.visibility = View.GONE
                }
            } catch (e: JSONException) {
            }
        } else if (TextUtils.equals(event, "chatglm_log")) {
            try {
                val json = JSONObject(msg)
                // optString turns missing fields into empty strings. Only a null or unparsable msg
                // reaches the catch.
                val level = json.optString("level")
                val tag = json.optString("tag")
                val message = json.optString("msg")
                Logger.i(level, tag, message)
            } catch (e: Exception) {
                Logger.e(TAG, "failed to print chatglm_log.", e)
            }
        } else if (TextUtils.equals(event, "web_base_open_with_browser")) {
            // requireActivity needs the fragment to be attached when the page calls in.
            requireActivity().runOnUiThread {
                try {
                    val json = JSONObject(msg)
                    val urlStr = json.optString("jump_url")
                    // The context is checked again inside the posted block, since the fragment can
                    // detach before it runs.
                    if (context == null) {
                        return@runOnUiThread
                    }
                    val openBrowse = Intent(Intent.ACTION_VIEW)
                    openBrowse.data = Uri.parse(urlStr)
                    startActivity(openBrowse)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Native-to-page call. param is URL-encoded so it fits inside the single-quoted JS string, and
     * if encoding fails the raw value is used.
     */
    fun callJs(event: String, param: String) {
        if (TextUtils.isEmpty(event)) {
            return
        }
        var params = param
        try {
            params = URLEncoder.encode(param, "UTF-8")
            // URLEncoder turns spaces into '+', so they are changed to %20 to match
            // percent-decoding. For example, "a b" becomes "a+b", then "a%20b".
            params = params.replace("\\+".toRegex(), "%20")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val action = """javascript:ChatglmOpenNativeBridge.calljs('$event', '$params')"""
        // The script's return value is ignored.
        webViewHolder?.getWebView()?.evaluateJavascript(action) {
        }
    }

    fun registerJsBridge() {
        webViewHolder?.getWebView()?.addJavascriptInterface(this, "ChatglmOpenJSBridge")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(url_key)
            position = it.getInt(postion_key)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragement_datahelper_detail, container, false)
        webViewHolder = view.findViewById<ScrollWebView>(R.id.datahelper_webview)
        // Two error texts are given to the holder, shown in its own error states.
        webViewHolder?.let {
            it.loadUrl(url)
            it.setErrorText(
                "小助手的网络迷路了，支持手动重新加载",
                "唉呀！小助手找不到原文了"
            )
        }
        registerJsBridge()
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMoonEvent(event: ChatEvent) {
        if (TextUtils.isEmpty(event.title)) {
            return
        }
        if (event.title == "copy_abstract_text") {
            // 仅第一个页面响应复制
            if (position == 0) {
                // An empty param encodes to an empty string.
                callJs("pasteWebContent", "");
            }
        }
    }

    override fun onPause() {
        // Unregistering here pairs with registering in onResume, so bus events only reach a
        // resumed fragment. EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().unregister(this)
        webViewHolder?.getWebView()?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webViewHolder?.getWebView()?.onResume()
        EventBus.getDefault().register(this)
    }
}
