/*
 * Hosts a full-screen WebView page and acts as a two-way bridge with it; the page's URL and
 * back-button style come from the launching intent. onCreate first finds the views and configures
 * the WebView, which registers this activity as the ChatglmOpenJSBridge object. It then reads the
 * intent extras and finally loads the URL, so the bridge exists before the page runs. The page
 * calls callNative with an event name and a JSON string; once the page passes UrlGuard, each event
 * goes to NativeCallUtil first and is then handled here. Results go back through callJS, which
 * calls ChatglmOpenNativeBridge.calljs in the page, and page-opening events start either another
 * instance of this activity or CWebviewActivity.
 */
package com.torrator.qingyan

import app.util3.VibrateUtils
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.RelativeLayout

import app.util.StringUtils
import app.util3.ActionThrottle
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.DownloadUtil
import app.util3.MainThreadRunner
import app.util3.UrlGuard
import app.util3.Analytics
import app.dialog.LoadingDialogManager
import app.logging.Logger

import com.bumptech.glide.Glide
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.torrator.qingyan.core.webview.AMWebview
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder
import com.torrator.qingyan.homepager.ChatPagerActivity
import com.torrator.qingyan.setting.CWebviewActivity

import jsbridge.NativeCallUtil

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder

class ImageEditPageActivity : BaseActivity(), IWXAPIEventHandler {
    private val tag = "LandingPageActivity"
    private var webView: AMWebview? = null
    private var rootLayout: RelativeLayout? = null
    private var backLayout: RelativeLayout? = null
    private var backButton: ImageView? = null
    private var bigPhotoView: ImageView? = null
    /**
     * Filled from the intent extras in initIntentState: url is loaded by initData, and canBack
     * decides whether Back walks the WebView history before closing.
     */
    private var url: String? = null
    private var backColor: String? = null
    private var canBack = false
    private var hideBack = false
    /**
     * Order matters here. initView must run first so that initIntentState can style the back views
     * it finds, and initIntentState must run before initData, which loads the url it reads; in the
     * other order loadUrl would get null.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.getInstance().sendPageView("huodong", "huodong")
        setTheme(R.style.NightTheme) // 设置全黑主题样式
        setContentView(R.layout.activity_imageedit_page)
        // The status bar is made translucent and the navigation bar is hidden in sticky immersive
        // mode, so the page is laid out under the system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        initView()
        initIntentState()
        initData()
    }

    /**
     * 通知网页
     */
    fun callJS(type: String?, data: String?) {
        // WebView calls must happen on the UI thread, so the JS callback goes through
        // MainThreadRunner; download callbacks and onResp can then report results from any thread.
        MainThreadRunner(MainThreadRunner.Callback {
            evaluateJavascript(type, data)
        }).runOnMainThread()
    }

    /**
     * js调用原生
     *
     * @param event  value1: 方法名
     * @param param value2: json字符串
     */
    @JavascriptInterface
    fun callNative(event: String, param: String?) {
        // An empty event name is dropped before any thread hop or URL check.
        if (TextUtils.isEmpty(event)) {
            return
        }
        // The page's url can be read on the UI thread only; only the app's own pages get the bridge.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The call is re-entered on the UI thread, where the empty check repeats and the URL
            // check runs.
            runOnUiThread { callNative(event, param) }
            return
        }
        if (!UrlGuard.isAppPage(webView?.webView?.url)) {
            return
        }
        Logger.debug(tag, " jsBridgeParma... $event...$param")
        Analytics.getInstance().sendEvent("pf", "jsb", event, "")
        // Because this line runs on the UI thread, runOnUiThread runs NativeCallUtil at once, so
        // the shared handler sees each event before the branches below also act on it.
        runOnUiThread { NativeCallUtil.handleBridgeCall(event, param, this, webView?.webView) }
        // universalShare immediately reports 0 through appShareResult; onResp can send a further
        // appShareResult of 1, 2 or 0 later.
        if ("universalShare" == event) {
            // 返回分享结果
            callJS("appShareResult", "0")
        } else if ("copy_to_clipboard" == event) {
            //文本复制
            try {
                // Expects {"value": text}; malformed JSON or a missing key throws JSONException,
                // and then nothing is copied.
                val jsonObject = JSONObject(param)
                val text = jsonObject.getString("value")
                val clipboard =
                    this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Label", text)
                clipboard.setPrimaryClip(clip)
            } catch (ignored: JSONException) {
            }
        } else if ("save_image" == event) {
            //图片保存
            try {
                // If parsing fails, it fails before the loading dialog is shown, so the catch only
                // reports 0 and has no dialog to dismiss. On success the dialog stays up until the
                // download callback forwards its status to appImageResult.
                val jsonObject = JSONObject(param)
                val imageUrl = jsonObject.getString("imageUrl")
                LoadingDialogManager.getInstance().show(fragmentManager, "下载中...")
                DownloadUtil.downloadImageToGallery(
                    imageUrl,
                    object : DownloadUtil.DownloadCallback {
                        override fun onResult(status: String?, uri: Uri?) {
                            callJS("appImageResult", status)
                            LoadingDialogManager.getInstance().dismiss()
                        }
                    })
            } catch (ignored: JSONException) {
                callJS("appImageResult", "0")
            }
        } else if ("web_base_vibrate" == event) {
            VibrateUtils.vibrate(AppContext.getInstance().applicationContext)
        } else if ("activity_go_to_chat" == event) {
            // 跳到聊天页面
            val intent = Intent(this, ChatPagerActivity::class.java)
            // Opens the chat page with a fixed bot_key and request code 1.
            intent.putExtra("bot_key", "zpqy")
            startActivityForResult(intent, 1)
        } else if ("preview_image" == event) {
            //预览图片
            if (!TextUtils.isEmpty(param)) {
                // Posted to the main looper instead of run inline, so the preview opens after the
                // current message finishes.
                val handler = Handler(Looper.getMainLooper())
                handler.post(Runnable { showImagePreview(param!!, this) })
            }
        } else if ("open_new_web" == event) {
            // The one-element arrays are filled while parsing and read at index 0 by openLandPage.
            // For example, {"url":"page","canback":true} gives canBack true, isHideBack false and
            // no backColor, which initIntentState treats like any non-black value (white arrow).
            val finalCanback = booleanArrayOf(false)
            val finalIsHideBack = booleanArrayOf(false)
            var backColor = ""
            //跳转落地页
            try {
                val jsonObject = JSONObject(param)
                // url is required: without it getString throws and the event is silently ignored.
                // The other keys are optional and keep the defaults set above.
                val url = jsonObject.getString("url")
                if (jsonObject.has("backColor")) {
                    backColor = jsonObject.getString("backColor")
                }
                if (jsonObject.has("canback")) {
                    finalCanback[0] = jsonObject.getBoolean("canback")
                }
                if (jsonObject.has("isHideBack")) {
                    finalIsHideBack[0] = jsonObject.getBoolean("isHideBack")
                }
                val finalBackColor = backColor
                runOnUiThread { openLandPage(url, finalBackColor, finalCanback, finalIsHideBack) }
            } catch (ignored: JSONException) {
            }
        } else if ("openWebviewWithTitle" == event) {
            //跳转网页
            try {
                val jsonObject = JSONObject(param)
                val canback = booleanArrayOf(false)
                // Both url and title are required; if either is missing the event is dropped
                // without feedback to the page.
                val url = jsonObject.getString("url")
                val title = jsonObject.getString("title")
                if (jsonObject.has("canback")) {
                    canback[0] = jsonObject.getBoolean("canback")
                }
                runOnUiThread { openWebPage(url, title, canback) }
            } catch (ignored: JSONException) {
            }
        } else if (TextUtils.equals(event, "web_base_open_with_browser")) {
            try {
                val jsonObject = JSONObject(param)
                // optString does not throw on a missing key. The broad catch covers parse errors
                // and startActivity failures such as no app handling the link.
                val url = jsonObject.optString("jump_url")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                Logger.warn(tag + " failed to open to outer browser.")
            }
        } else if (TextUtils.equals(event, "chatglm_log")) {
            try {
                val jsonObject = JSONObject(param)
                // Forwards the page's level, tag and msg to Logger; optString means missing keys
                // do not throw.
                Logger.log(
                    jsonObject.optString("level"),
                    jsonObject.optString("tag"),
                    jsonObject.optString("msg")
                )
            } catch (e: Exception) {
                Logger.error(tag, "failed to print chatglm_log.", e)
            }
        } else if (event == "web_base_close") {
            // Closes this page outright, whatever canBack or the web history say.
            finish()
        }
    }

    /**
     * Builds the list from urlList when present and otherwise from a single url, so urlList wins
     * if both are given; urlIndex defaults to 0. For example, {"url":"a.png"} gives ["a.png"]
     * shown at index 0.
     */
    private fun showImagePreview(data: String, activity: ImageEditPageActivity) {
        try {
            Analytics.getInstance().sendClick("chatbox", "img_click")
            val jsonObject = JSONObject(data)
            val urlList = ArrayList<String>()
            if (jsonObject.has("urlList")) {
                val jsonArray = jsonObject.getJSONArray("urlList")
                if (jsonArray != null && jsonArray.length() > 0) {
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        urlList.add(jsonArray.getString(i))
                    }
                }
            } else if (jsonObject.has("url")) {
                urlList.add(jsonObject.getString("url"))
            }
            val urlIndex = if (jsonObject.has("urlIndex")) jsonObject.getInt("urlIndex") else 0
            val params = HashMap<String, String>()
            params["ct"] = "preview_image"
            // The whole list's toString, e.g. [a.png, b.png], is sent as the analytics value.
            params["ctvl"] = urlList.toString()
            Analytics.getInstance().sendPerfWithParams("detail", params)
            val preview = ImagePreviewBuilder.with(activity)
                .setUrls(urlList)
                .setIndex(urlIndex)
                .setType(0)
                .setImageLoader { _, imageUrl, imageView ->
                    Glide.with(imageView.context).load(imageUrl).into(imageView)
                }
                .build()
            // Dismissing the preview logs preview_image_close; the preview is shown from the
            // img_big_photo view.
            preview.setActionListener(ImageEditPageDismissListener())
            preview.show(activity.bigPhotoView)
        } catch (e: JSONException) {
            // Any JSON error, such as invalid JSON or a urlList that is not an array, is reported
            // as preview_image_error with the exception text, and no preview opens.
            val params = HashMap<String, String>()
            params["ct"] = "preview_image_error"
            params["extra"] = e.toString()
            Analytics.getInstance().sendClickWithParams("detail", params)
        }
    }

    private fun openLandPage(
        url: String?,
        backColor: String,
        canBack: BooleanArray,
        isHideBack: BooleanArray
    ) {
        // Skipped when the URL is empty or when ActionThrottle.isRepeatedTap() returns true.
        if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
            gotoLandActivity(url!!, backColor, canBack[0], isHideBack[0])
        }
    }

    private fun openWebPage(url: String?, title: String?, canBack: BooleanArray) {
        if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
            val intent = Intent(this, CWebviewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            // CWebviewActivity takes the inverse flag: canback true sends isdelback false.
            intent.putExtra("isdelback", !canBack[0])
            startActivity(intent)
        }
    }

    /**
     * Called from initView, so the bridge is registered before initData calls loadUrl; an
     * interface added with addJavascriptInterface is visible only to pages loaded after it is
     * added.
     */
    fun configWebView() {
        if (webView != null) {
            if (webView!!.getWebView() != null) {
                webView!!.getWebView()!!.addJavascriptInterface(this, "ChatglmOpenJSBridge")
            }
        }
        if (webView != null) {
            if (webView!!.webView != null) {
                webView!!.webView!!.getSettings()?.javaScriptEnabled = true
            }
        }
        if (webView != null) {
            if (webView!!.webView != null) {
                webView!!.webView!!.getSettings()?.setSupportZoom(false)
            }
        }


        if (webView != null) {
            if (webView!!.webView != null) {
                webView!!.webView!!.setBackgroundColor(resources.getColor(R.color.black))
            }
        }

        // textZoom 100 keeps the page at its own font size whatever the system text scale.
        webView?.webView?.getSettings()?.textZoom = 100
        // The back bar is shown while reloading or after an error, so the user can leave, and
        // hidden once the page loads.
        webView?.setOnReloadListener(object : AMWebview.OnReloadListener {
            override fun onReload() {
                if (backLayout != null) {
                    backLayout!!.visibility = View.VISIBLE
                }
            }


            override fun onSuccess() {
                if (backLayout != null) {
                    backLayout!!.visibility = View.GONE
                }
                // On Android 10 and later, force dark is turned off on the view after each
                // successful load, so the page keeps its own colors.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //禁用webView自适配
                    if (webView != null) {
                        webView!!.isForceDarkAllowed = false
                    }
                }
            }

            override fun onError() {
                if (backLayout != null) {
                    backLayout!!.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Only the exact value black picks the dark arrow; any other or missing backColor gets the
     * white one. hideBack hides the back bar here, but the reload listener shows it again on a
     * reload or an error.
     */
    private fun initIntentState() {
        url = intent.getStringExtra("url")
        backColor = intent.getStringExtra("backColor")
        canBack = intent.getBooleanExtra("canBack", false)
        hideBack = intent.getBooleanExtra("hideBack", false)
        //设置返回键
        if (backColor != null && backColor == "black") {
            if (backButton != null) {
                backButton!!.setImageResource(R.drawable.ic_leftback_black)
            }
        } else {
            if (backButton != null) {
                backButton!!.setImageResource(R.drawable.ic_leftback_white)
            }
        }
        if (hideBack) {
            if (backLayout != null) {
                backLayout!!.setVisibility(View.GONE)
            }
        }
    }

    /**
     * data is URL-encoded so quotes cannot break the single-quoted JS string, and '+' is turned
     * back into %20 because URLEncoder writes spaces as '+'. For example, "a b" becomes a+b and
     * then a%20b. If data is null, encode throws, the error is printed and the word null is
     * inserted.
     */
    fun evaluateJavascript(type: String?, data: String?) {
        if (TextUtils.isEmpty(type)) {
            return
        }
        var newData = data
        try {
            newData = URLEncoder.encode(data, "UTF-8")
            newData = newData!!.replace("\\+".toRegex(), "%20")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val format = "javascript:ChatglmOpenNativeBridge.calljs('%s', '%s')"
        val url = String.format(format, type, newData)
        if (webView != null) {
            if (webView!!.getWebView() != null) {
                // The value the script returns is ignored.
                webView!!.getWebView()!!.evaluateJavascript(url) { s: String? -> }
            }
        }
    }

    /**
     * When AppConfig.inviteCode is set it is appended as a code query parameter, so page?a=1
     * becomes page?a=1&code= followed by the invite code. The new instance of this activity reads
     * the four extras in initIntentState.
     */
    private fun gotoLandActivity(
        url: String,
        backColor: String,
        canBack: Boolean,
        isHideBack: Boolean
    ) {
        // h5链接拼接code参数
        var newUrl = url
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
            val uri = Uri.parse(url)
            val uriBuilder = uri.buildUpon()
            uriBuilder.appendQueryParameter("code", AppConfig.inviteCode)
            val newUri = uriBuilder.build()
            newUrl = newUri.toString()
        }
        val intent = Intent(this, ImageEditPageActivity::class.java)
        intent.putExtra("url", newUrl)
        intent.putExtra("backColor", backColor)
        intent.putExtra("canBack", canBack)
        intent.putExtra("hideBack", isHideBack)
        startActivity(intent)
    }

    private fun initData() {
        if (webView != null) {
            webView!!.loadUrl(url)
        }
    }


    private fun initView() {
        webView = findViewById<AMWebview>(R.id.wv_landing_amwebview)

        rootLayout = findViewById<RelativeLayout>(R.id.ll_landing_rootview)
        backLayout = findViewById<RelativeLayout>(R.id.rl_back)
        backButton =
            findViewById<ImageView>(R.id.iv_back)
        bigPhotoView = findViewById<ImageView>(R.id.img_big_photo)
        // Tapping the back bar logs event_page_exit and goes through onBackPressed, so it follows
        // the same history rule as the system Back key.
        if (backLayout != null) {
            backLayout!!.setOnClickListener(View.OnClickListener { v: View? ->
                Analytics.getInstance().sendClick("activity", "event_page_exit")
                onBackPressed()
            })
        }
        configWebView()
    }

    override fun onBackPressed() {
        // Goes back in web history only when the intent allowed it; otherwise, or on the first
        // page, Back closes the activity.
        if (canBack && webView != null && webView!!.getWebView() != null && webView!!.getWebView()!!.canGoBack()) {
            webView!!.getWebView()!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onReq(baseReq: BaseReq?) {}
    /**
     * Maps the SDK result to appShareResult: 1 for success, 2 for user cancel and 0 for any other
     * code. Responses that are not SendAuth.Resp are ignored.
     */
    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> callJS("appShareResult", "1")
                BaseResp.ErrCode.ERR_USER_CANCEL -> callJS("appShareResult", "2")
                else -> callJS("appShareResult", "0")
            }
        }
    }

    companion object
}
