/*
 * Hosts a full-screen web page in an AMWebview and exposes this activity to the page's scripts as
 * ChatglmOpenJSBridge. onCreate registers the result launcher, binds the views, reads the url and
 * back-button options from the intent, and then loads the page. Page scripts call callNative,
 * which acts only for pages UrlGuard accepts. It hands each accepted command to NativeCallUtil and
 * then handles a set of commands itself, such as clipboard, image save and preview, opening pages
 * or chat, logging and closing. Replies go back through callJS, which encodes the value and calls
 * ChatglmOpenNativeBridge.calljs in the page on the main thread.
 */
package com.torrator.qingyan

import app.util3.VibrateUtils
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import app.helper.AsyncViewHelper
import app.util.ChatNavigator
import app.util.StringUtils

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.torrator.qingyan.aiimage.AIEditActivity
import com.torrator.qingyan.core.webview.AMWebview
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder
import com.torrator.qingyan.home.AgentManagerDialogFragment
import com.torrator.qingyan.homepager.ChatPagerActivity
import com.torrator.qingyan.pay.ActivateMemberActivity
import com.torrator.qingyan.setting.CWebviewActivity

import app.dialog.LoadingDialogManager
import preview.PreviewActionListener
import app.util3.ActionThrottle
import app.util3.Analytics
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.DownloadUtil
import app.util3.MainThreadRunner
import app.util3.UrlGuard
import jsbridge.NativeCallUtil
import app.logging.Logger

import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements IWXAPIEventHandler so that onResp can turn an auth response into an appShareResult
 * reply to the page.
 */
class LandingPageActivity : BaseActivity(), IWXAPIEventHandler {
    private var backButton: ImageView? = null
    private var backButtonLayout: RelativeLayout? = null

    /**
     * Anchor view handed to the image preview's show call in parseAndLookBigImage.
     */
    private var bigPhotoView: ImageView? = null

    // 根view
    private var rootView: RelativeLayout? = null
    /**
     * pageUrl, backColor, canBack and hideBack are filled from intent extras in readIntentExtras,
     * and pageUrl is then loaded by initData.
     */
    private var pageUrl: String? = null
    private var backColor: String? = null
    /**
     * When canBack is true, the back action steps back through web history before leaving the
     * activity; hideBack only hides the back button when the page opens.
     */
    private var canBack = false
    private var hideBack = false
    private var webView: AMWebview? = null
    /**
     * The preview currently shown, kept so that a successful AI edit result can dismiss its
     * dialog.
     */
    private var photoPreview: ImagePreviewBuilder? = null
    /**
     * Launcher used for AIEditActivity, so that the editor's result comes back to the callback
     * registered in onCreate.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing_page)
        SoftInputResizer.attach(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is STARTED. On RESULT_OK it closes any open preview dialog and, when data came
        // back, opens chat prefilled with the "result_info" extra.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                if (this.photoPreview != null) {
                    photoPreview?.dialog?.requestDismiss(true, true)
                }
                val data = result.data
                if(data != null) {
                    val msgKey = data.getStringExtra("result_info")
                    ChatNavigator.openChatWithInput(this, msgKey)
                }
            }
        }
        // The order matters: views must be bound before readIntentExtras sets the back icon, and
        // the WebView must have the bridge before initData loads the url.
        initView()
        readIntentExtras()
        initData()
    }

    private fun initView() {
        webView = findViewById(R.id.wv_landing_amwebview)
        rootView = findViewById(R.id.ll_landing_rootview)
        backButtonLayout = findViewById(R.id.rl_back)
        backButton = findViewById(R.id.iv_back)
        bigPhotoView = findViewById(R.id.img_big_photo)
        // Sends an exit click event and then runs the normal back handling, so with canBack set
        // the button may step back in web history instead of closing.
        backButtonLayout?.setOnClickListener {
            val reporter = Analytics.getInstance()
            reporter.sendClick("activity", "event_page_exit")
            onBackPressed()
        }
        configWebView()
    }

    private fun readIntentExtras() {
        pageUrl = intent.getStringExtra("url")
        backColor = intent.getStringExtra("backColor")
        canBack = intent.getBooleanExtra("canBack", false)
        hideBack = intent.getBooleanExtra("hideBack", false)
        // Only the exact value "black" picks the dark icon; a null or any other string gives the
        // white one.
        if (backColor != null && backColor == "black") {
            backButton?.setImageResource(R.drawable.ic_leftback_black)
        } else {
            backButton?.setImageResource(R.drawable.ic_leftback_white)
        }
        // When hideBack is false the layout keeps its default visibility, and the reload listener
        // set in configWebView can still change it later.
        if (hideBack) {
            backButtonLayout?.visibility = View.GONE
        }
    }

    private fun initData() {
        webView?.loadUrl(pageUrl)
    }

    private val TAG = "LandingPageActivity"

    @SuppressLint("JavascriptInterface")
    private fun configWebView() {
        // Page script can reach only the methods of this activity marked @JavascriptInterface,
        // which here is callNative.
        webView?.webView?.addJavascriptInterface(this, "ChatglmOpenJSBridge")
        webView?.webView?.settings?.javaScriptEnabled = true
        // The back button is shown while reloading or after an error so the user can leave a
        // failed page, and it is hidden once a load succeeds, whatever hideBack was.
        webView?.setOnReloadListener(object : AMWebview.OnReloadListener {
            override fun onReload() {
                backButtonLayout?.visibility = View.VISIBLE
            }

            override fun onSuccess() {
                backButtonLayout?.visibility = View.GONE
            }

            override fun onError() {
                backButtonLayout?.visibility = View.VISIBLE
            }
        })
    }

    fun callJS(invoke: String?, value: String?) {
        // WebView calls must run on the UI thread, while reply requests can come from bridge
        // callbacks or download callbacks on other threads.
        MainThreadRunner {
            evaluateJavascript(invoke, value)
        }.runOnMainThread()
    }

    @SuppressLint("SetJavaScriptEnabled")
    @JavascriptInterface
    fun callNative(cmd: String, params: String?) {
        if (TextUtils.isEmpty(cmd)) {
            return
        }
        // The page's url can be read on the UI thread only; only the app's own pages get the bridge.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { callNative(cmd, params) }
            return
        }
        // Commands from pages that UrlGuard does not accept are dropped silently, before any
        // analytics event is sent.
        if (!UrlGuard.isAppPage(webView?.webView?.url)) {
            return
        }
        val reporter = Analytics.getInstance()
        reporter.sendEvent("pf", "jsb", cmd, "")
        // This point is already on the UI thread, so runOnUiThread runs the shared handler
        // immediately, before the local branches below; both run for the same command.
        runOnUiThread { NativeCallUtil.handleBridgeCall(cmd, params, this, webView?.webView) }
        if (cmd == "universalShare") {
            // universalShare replies "0" at once; a later auth response can still send "1" or "2"
            // through onResp.
            callJS("appShareResult", "0")
        } else if (cmd == "copy_to_clipboard") {
            try {
                // Bad JSON or a missing "value" key throws JSONException, and the clipboard is
                // left unchanged.
                val jsonObject = JSONObject(params)
                val message = jsonObject.getString("value")
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Label", message)
                clipboard.setPrimaryClip(clip)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (cmd == "save_image") {
                try {
                    val jsonObject = JSONObject(params)
                    val imageUrl = jsonObject.getString("imageUrl")
                    // The loading dialog stays up until the download callback fires, and the
                    // callback's result string is passed unchanged to appImageResult. A JSON
                    // failure replies "0" without showing the dialog.
                    LoadingDialogManager.getInstance().show(getFragmentManager(), "下载中...")
                    DownloadUtil.downloadImageToGallery(imageUrl, object : DownloadUtil.DownloadCallback {
                        override fun onResult(result: String?, uri: Uri?) {
                            callJS("appImageResult", result)
                            LoadingDialogManager.getInstance().dismiss()
                        }
                    })
                } catch (e: JSONException) {
                    callJS("appImageResult", "0")
                }
        } else if (cmd == "web_base_vibrate") {
            val context = AppContext.getInstance().context
            VibrateUtils.vibrate(context)
        } else if (cmd == "activity_go_to_chat") {
            val intent = Intent(this, ChatPagerActivity::class.java)
            intent.putExtra("bot_key", "zpqy")
            startActivityForResult(intent, 1)
        } else if (cmd == "preview_image") {
            if (!TextUtils.isEmpty(params)) {
                // The preview is posted instead of built directly, and liveness is checked when
                // the post runs, so no preview is built for an activity that finished in between.
                Handler(Looper.getMainLooper()).post {
                    if (AsyncViewHelper.isActivityAlive(this@LandingPageActivity)) {
                        parseAndLookBigImage(params)
                    }
                }
            }
        } else if (cmd == "open_new_web") {
            try {
                val jsonObject = JSONObject(params)
                val url = jsonObject.getString("url")
                // Only url is required, and a missing url lands in the catch so nothing opens.
                // backColor, canback and isHideBack are optional and default to "" and false. The
                // JSON key is "canback", while the intent extra is "canBack".
                var backColor = ""
                if (jsonObject.has("backColor")) {
                    backColor = jsonObject.getString("backColor")
                }
                val canBack = jsonObject.has("canback") && jsonObject.getBoolean("canback")
                val isHideBack = jsonObject.has("isHideBack") && jsonObject.getBoolean("isHideBack")
                val finalBackColor = backColor
                runOnUiThread {
                    // ActionThrottle.isRepeatedTap keeps repeated taps from stacking several
                    // copies of the same page.
                    if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
                        gotoLandActivity(url, finalBackColor, canBack, isHideBack)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (cmd == "openWebviewWithTitle") {
            try {
                val jsonObject = JSONObject(params)
                val url = jsonObject.getString("url")
                // Here title is also required, so a missing title ends in the catch. The isdelback
                // extra is the inverse of canback: canback true sends isdelback false.
                val title = jsonObject.getString("title")
                val canBack = jsonObject.has("canback") && jsonObject.getBoolean("canback")
                runOnUiThread {
                    if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
                        val intent = Intent(this@LandingPageActivity, CWebviewActivity::class.java)
                        intent.putExtra("url", url)
                        intent.putExtra("title", title)
                        intent.putExtra("isdelback", !canBack)
                        startActivity(intent)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (TextUtils.equals(cmd, "web_base_open_with_browser")) {
            try {
                val jsonObj = JSONObject(params)
                // optString gives "" for a missing key. The broad catch also covers a failure to
                // start a viewer for the url, which is only logged.
                val jumpUrl = jsonObj.optString("jump_url")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(jumpUrl)
                startActivity(intent)
            } catch (ex: Exception) {
                Logger.warn("$TAG failed to open to outer browser.")
            }
        } else if (TextUtils.equals(cmd, "chatglm_log")) {
            try {
                val jsonObj = JSONObject(params)
                // Each field defaults to "" when absent and is forwarded to Logger.log as it is.
                val level = jsonObj.optString("level")
                val tag = jsonObj.optString("tag")
                val msg = jsonObj.optString("msg")
                Logger.log(level, tag, msg)
            } catch (ex: Exception) {
                Logger.e(TAG, "failed to print chatglm_log.", ex)
            }
        } else if (cmd == "web_base_close") {
            finish()
        }
    }

    override fun onResp(resp: BaseResp) {
            // Only SendAuth responses are handled: ERR_OK replies "1", a user cancel replies "2",
            // and any other code replies "0". Other response types are ignored.
            if (resp is SendAuth.Resp) {
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> callJS("appShareResult", "1")
                    BaseResp.ErrCode.ERR_USER_CANCEL -> callJS("appShareResult", "2")
                    else -> callJS("appShareResult", "0")
                }
                return
            }
    }

    override fun onReq(req: BaseReq) {
    }

    private fun evaluateJavascript(invoke: String?, param: String?) {
        // An empty function name makes the call a no-op, so nothing is evaluated in the page.
        if (TextUtils.isEmpty(invoke)) {
            return
        }
        var encodeParam = param
        try {
            // URLEncoder turns spaces into "+", which are then replaced so that "a b" becomes
            // "a%20b". If encoding throws, the unencoded param is used.
            encodeParam = URLEncoder.encode(param, "UTF-8").replace("\\+".toRegex(), "%20")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The encoding turns quote characters into percent escapes (a ' becomes %27), so a value
        // cannot end the single-quoted literals early.
        val js = "javascript:ChatglmOpenNativeBridge.calljs('$invoke', '$encodeParam')"
        webView?.webView?.evaluateJavascript(js) { }
    }

    override fun onBackPressed() {
        // Web history is used only when the intent allowed it and the WebView has a previous
        // entry; otherwise the default back behaviour finishes the activity.
        if (canBack && webView != null && webView?.webView != null) {
            var canGoBack = false
            if (webView?.webView?.canGoBack() == true) {
                canGoBack = true
            }
            if (canGoBack) {
                webView?.webView?.goBack()
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * When an invite code is set it is added as a "code" query parameter, so "/p?a=1" becomes
     * "/p?a=1&code=X", where X is AppConfig.inviteCode. Each call starts a new instance of this
     * activity on top of the current one.
     */
    private fun gotoLandActivity(url: String, backColor: String?, canBack: Boolean, hideBack: Boolean) {
        var url = url
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
            val builder = Uri.parse(url).buildUpon().appendQueryParameter("code", AppConfig.inviteCode)
            url = builder.build().toString()
        }
        val intent = Intent(this@LandingPageActivity, LandingPageActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("backColor", backColor)
        intent.putExtra("canBack", canBack)
        intent.putExtra("hideBack", hideBack)
        startActivity(intent)
    }

    private fun parseAndLookBigImage(extraParams: String?) {
        val reporter = Analytics.getInstance()
        reporter.sendClick("chatbox", "img_click")
        // A null params string is passed as "".
        var imagePreview = ChatNavigator.createImagePreview(this, extraParams ?: "",
                object : PreviewActionListener {
                    // Opens the membership screen, tagged with the big-image source extras.
                    override fun onBuyVipClick() {
                        val intent = Intent(this@LandingPageActivity, ActivateMemberActivity::class.java)
                        intent.putExtra("from", "bigImage")
                        intent.putExtra("param_pay_source", "vip_app_image_big_picture")
                        startActivity(intent)
                    }

                    // Closing the preview is reported as a click event with ct
                    // "preview_image_close".
                    override fun onDismiss() {
                        val params = mapOf("ct" to "preview_image_close")
                        val reporter = Analytics.getInstance()
                        reporter.sendClickWithParams("detail", params)
                    }

                    override fun onShareClick(imageUrl: String?) {
                        AgentManagerDialogFragment.showShareFragment(supportFragmentManager, "",
                                "16", "bigImage", imageUrl)
                    }

                    override fun onClickGenerateVideo(imageUrl: String, content: String?) {
                        ChatNavigator.openImageDraw(imageUrl, content,
                                this@LandingPageActivity)
                    }

                    // Launched through resultLauncher so that a RESULT_OK from the editor reaches
                    // the callback in onCreate, which dismisses this preview and opens chat.
                    override fun onClickAIEdit(url: String?) {
                        val intent = Intent(this@LandingPageActivity, AIEditActivity::class.java)
                        intent.putExtra("image_uri", url)
                        val launcher = this@LandingPageActivity.resultLauncher
                        launcher?.launch(intent)
                    }
                })
        // Stored before show so that the result callback can reach this preview's dialog.
        photoPreview = imagePreview
        imagePreview?.show(bigPhotoView)
    }

    companion object
}
