/*
 * Hosts a web page in a WebView and connects it to native features through a JavaScript bridge.
 * The page calls callNative, which hops to the UI thread and checks the WebView's URL. It then
 * hands every event to NativeCallUtil and also dispatches it by name to local handlers, which
 * answer through callJS. The reply is URL-encoded and passed to a JavaScript function. An
 * activity-scoped ViewModel links the comment input dialog to this page: openAgentCommunityInput
 * stores the context, and the inputContent observer sends the typed text back. Three result
 * launchers registered in onCreate handle album picks, child pages that ask for a refresh, and AI
 * edit results.
 */
package com.torrator.qingyan.community

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import app.dialog.CustomAlertDialog

import app.util.ChatNavigator
import app.util.ScreenUtils
import app.util.StringUtils
import app.util.UriUtils

import app.util3.ActionThrottle
import app.util3.AgentIdChecker
import app.util3.AppContext
import app.util3.BottomSheetMenu
import app.util3.CameraUtils
import app.util3.DebugUtils
import app.util3.HttpUtils
import app.util3.MediaUtils
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.UploadUtil
import app.util3.UrlGuard
import app.util3.Analytics
import app.util3.WindowUtils

import com.torrator.qingyan.AgentUtils
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.FullScreenWebViewContainerActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.aiimage.AIEditActivity
import com.torrator.qingyan.common.AMApplication
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder
import com.torrator.qingyan.home.AgentManagerDialogFragment
import com.torrator.qingyan.login.LoginActivity
import com.torrator.qingyan.pay.ActivateMemberActivity
import com.torrator.qingyan.setting.CWebviewActivity

import jsbridge.NativeCallUtil

import preview.PreviewActionListener

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

import viewbinding.AgentCommunityBinding

import app.logging.Logger

import loginutils.LoginUtils

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder

class AgentCommunityActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * setResultWithParams writes KEY_REFRESH and KEY_REFRESH_PARAMS, and the openPublishPage
     * callback reads them, so a child instance of this activity can ask its parent page to
     * refresh. OPEN_IMAGE_ALBUM is the request code shared by the permission request,
     * onPermissionsDenied and the annotated openImageAlbum.
     */
    companion object {
        const val TAG = "AgentCommunityActivity"
        const val KEY_REFRESH = "refresh"
        const val KEY_REFRESH_PARAMS = "refresh_params"
        const val OPEN_IMAGE_ALBUM = 1000
    }

    private var url: String? = null
    private var params: String? = null
    private var topicId: String? = null
    private var title: String? = null
    private var imageList: String? = null
    private var likeCount: Int? = null
    /**
     * Holds the raw JSON from the last should_refresh_posts event. It is returned to the caller as
     * KEY_REFRESH_PARAMS when the page sends web_base_close, and stays null if that event never
     * arrived.
     */
    private var refreshParamsJson: String? = null
    private var shouldTriggerH5Refresh = false
    private lateinit var viewModel: AgentCommunityShareViewModel
    /**
     * Holds the last measured gap between the root view's height and the bottom of the visible
     * frame. The layout listener compares against it so it reacts only to changes, starting from
     * 0.
     */
    private var keypadHeight = 0
    /**
     * Set in onStart and reset to 0 in onStop, so each start-to-stop span is reported exactly
     * once.
     */
    private var lastStartTime = 0L
    /**
     * Stays true until the first onStop report, which lets the duration metric tell the first
     * visible session from later ones.
     */
    private var newCreate = true
    private lateinit var binding: AgentCommunityBinding
    private var agentId: String? = null
    /**
     * Read from the intent with a default of true. It is applied to the root view only when the
     * page sends jsBridgeReady on API 29 and above.
     */
    private var forceDarkAllowed = true
    private var aiEditLauncher: ActivityResultLauncher<Intent>? = null
    private var openImageAlbum: ActivityResultLauncher<Intent>? = null
    /**
     * Holds the permission set chosen by the last uploadPhotoAlbum call. openImageAlbum re-checks
     * this same set after a grant. It is empty until the first call.
     */
    private var openImageAlbumParams = arrayOf<String>()
    /**
     * Kept so onRequestPermissionsResult can dismiss the description dialog once the system prompt
     * returns.
     */
    private var permissionsDescriptionDialogFragment: PermissionsDescriptionDialogFragment? = null
    private var openPublishPage: ActivityResultLauncher<Intent>? = null
    /**
     * Holds the currently shown image preview. The AI edit result closes it before opening chat.
     */
    private var photoView: ImagePreviewBuilder? = null

    /**
     * Exposed to page scripts under the name ChatglmOpenJSBridge. WebView invokes it on its own
     * background thread, so only logging and analytics run here; the real handling is posted to
     * the UI thread. An empty event name is logged and dropped.
     */
    @JavascriptInterface
    fun callNative(event: String, param: String) {
        Logger.info(TAG, " jsBridgeParma... $event...$param")
        Analytics.getInstance().sendEvent("pf", "jsb", event, "full_screen_webview_container")
        if (TextUtils.isEmpty(event)) {
            Logger.error(TAG, " callNative called, event:$event")
            return
        }

        runOnUiThread {
            internalCallNative(
                event,
                param
            )
        }
    }

    /**
     * Posts to the UI thread because the WebView must be used there. This lets upload callbacks
     * and other non-UI code reply to the page.
     */
    private fun callJS(event: String, param: String) {
        runOnUiThread {
            evaluateJavascript(
                event,
                param
            )
        }
    }

    private fun dismissCameraPermissionInfoDialog() {
        permissionsDescriptionDialogFragment?.dismiss()
        permissionsDescriptionDialogFragment = null
    }

    /**
     * Builds a javascript: command that calls ChatglmOpenNativeBridge.calljs with the event and
     * the encoded payload. The payload is URL-encoded, which also turns quotes into escapes that
     * cannot end the single-quoted literal; for example "it's a b" becomes "it%27s%20a%20b". A
     * null param makes URLEncoder throw, so result stays null and the literal becomes 'null'. An
     * empty event is ignored.
     */
    private fun evaluateJavascript(event: String?, param: String?) {
        //UT, h5Jsb埋点
        if (TextUtils.isEmpty(event)) {
            return
        }
        Analytics.getInstance().sendEvent("pf", "jsb", event, "")
        var result = param
        try {
            result = URLEncoder.encode(param, "UTF-8")
            // URLEncoder encodes spaces as '+', so this rewrites them as %20, giving a
            // percent-encoded form throughout.
            result = result.replace("\\+".toRegex(), "%20")
        } catch (e: Exception) {
            Logger.error(
                TAG,
                " failed to evaluateJavascript, because occur e:$e"
            )
        }

        val cmd = "javascript:ChatglmOpenNativeBridge.calljs('$event', '$result')"
        Logger.info(TAG, "$event" + "callJs: $cmd")
        // The value returned by the script is ignored.
        binding.root.webView.evaluateJavascript(cmd) { s: String? -> }
    }

    /**
     * Registers the three launchers. This has to happen during onCreate, before the activity
     * starts, which is why onCreate calls it.
     */
    private fun initLauncher() {
        openImageAlbum = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK && result.data != null && result.data!!.data != null) {
                // Only an OK result that carries a URI is handled, and non-image URIs get a toast
                // instead of an upload.
                val sourceUri = result.data!!.data
                if (MediaUtils.isImageUri(
                        this@AgentCommunityActivity,
                        sourceUri
                    )
                ) {
                    uploadImg(sourceUri!!)
                } else {
                    ToastUtils.showToastAsync("请选择图片")
                }
            }
        }
        // Used for both the child AgentCommunityActivity and CWebviewActivity. The callback checks
        // only the KEY_REFRESH extra, not the result code. When the flag is set it forwards the
        // params, or "" if there are none, to the page as refresh_community.
        openPublishPage =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                val intent = result.data
                if (intent?.getBooleanExtra(KEY_REFRESH, false) == true) {
                    val refreshParams = intent.getStringExtra(KEY_REFRESH_PARAMS) ?: ""
                    callJS("refresh_community", refreshParams)
                }
            }
        // On an OK result, closes the open image preview first and then opens chat prefilled with
        // the result_info extra. Any other result is ignored.
        aiEditLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode != RESULT_OK) {
                    return@registerForActivityResult
                }
                photoView?.dialog?.requestDismiss(true, true)
                val intent = result.data
                if (intent != null) {
                    val resultInfo = intent.getStringExtra("result_info")
                    ChatNavigator.openChatWithInput(this, resultInfo)
                }
            }
    }

    /**
     * The bridge object is registered before loadUrl so the page's first scripts can already reach
     * it. The layout listener resizes the WebView for the soft keyboard. For example, with a root
     * height of 2400 and a visible bottom of 1500, the gap of 900 is above 360 (15%), so the
     * WebView height becomes 1500. A gap no larger than the navigation bar height restores the
     * full height. Gaps between those two limits leave the height unchanged.
     */
    private fun initWebView() {
        binding.root.webView.addJavascriptInterface(this, "ChatglmOpenJSBridge")
        binding.root.loadUrl(url)
        val navigationBarHeight = ScreenUtils.getNavigationBarHeight(this)
        val rootView = this.findViewById<View>(android.R.id.content)
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            // 获取屏幕的高度
            val screenHeight = rootView.height

            // 计算键盘的高度
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val stateKeyboardHeight = screenHeight - rect.bottom

            // requestLayout below triggers another global layout pass, and this equality check
            // stops the listener from resizing again for the same gap.
            if (stateKeyboardHeight == keypadHeight) {
                return@addOnGlobalLayoutListener
            }
            keypadHeight = stateKeyboardHeight
            if (stateKeyboardHeight > screenHeight * 0.15) {
                // 键盘弹起
                binding.root.webView.layoutParams.height =
                    screenHeight - stateKeyboardHeight
                binding.root.webView.requestLayout()
                Logger.error(
                    TAG,
                    "onGlobalLayout called, 软键盘弹起, screenHeight:$screenHeight, keypadHeight:$stateKeyboardHeight"
                )
            } else {
                if (stateKeyboardHeight <= navigationBarHeight) {
                    binding.root.webView.layoutParams.height = screenHeight
                    binding.root.webView.requestLayout()
                    Logger.error(
                        TAG,
                        "onGlobalLayout called, 软键盘收回, screenHeight:"
                                + screenHeight
                                + ", keypadHeight:"
                                + stateKeyboardHeight
                    )
                }
            }
        }
    }


    /**
     * Lets content extend behind the status bar, hides the navigation bar in sticky immersive
     * mode, and makes the status bar transparent. After the flags are set,
     * WindowUtils.setLightStatusBar is called with !isNight, where isNight is the app's dark mode,
     * as the last step for the icon style.
     */
    private fun initWindow() {
        val window = getWindow()
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        decorView.systemUiVisibility = option
        window.setStatusBarColor(Color.TRANSPARENT)
        val isNight = ThemeUtils.isDarkMode(AMApplication.getInstance())
        WindowUtils.setLightStatusBar(getWindow(), !isNight)
    }

    /**
     * Events are dropped unless UrlGuard.isAppPage accepts the WebView's current URL. This method
     * already runs on the UI thread, so runOnUiThread runs NativeCallUtil.handleBridgeCall
     * immediately, before the local when. Every accepted event goes to both. An event the when
     * does not list is logged as an error even if the shared handler dealt with it.
     */
    private fun internalCallNative(event: String, param: String) {
        // Only the app's own pages get the bridge.
        if (!UrlGuard.isAppPage(binding.root.webView.url)) {
            return
        }
        runOnUiThread {
            NativeCallUtil.handleBridgeCall(
                event,
                param,
                this@AgentCommunityActivity,
                binding.root.webView
            )
        }
        when (event) {
            "preview_image" -> if (ChatNavigator.requireLogin(this)) {
                previewImage(param)
            }

            "openWebviewWithTitle" -> openNewWebWithTitle(param)
            "openAgentCommunityInput" -> openAgentCommunityInput(param)
            "should_refresh_posts" -> {
                // Only recorded here. The refresh request reaches the caller when the page later
                // sends web_base_close.
                shouldTriggerH5Refresh = true
                refreshParamsJson = param
            }

            "homepage_to_detail_bot" -> navigateToQuadeRioDetails(event, param)
            "web_base_close" -> {
                setResultWithParams()
                finish()
            }

            "web_base_open_full_screen_web" -> openFullScreenWeb(param)
            "isInstallApp" -> try {
                val jsonObject = JSONObject(param)
                val type = jsonObject.optString("type")
                val result = JSONObject()
                result.put("type", type)
                if (TextUtils.equals("xiaohs", type)) {
                    result.put(
                        "value",
                        if (DebugUtils.isXhsInstalled(AppContext.getInstance().getContext())) "1" else "0"
                    )
                    callJS(event, result.toString())
                } else if (TextUtils.equals("weibo", type)) {
                    result.put(
                        "value",
                        if (DebugUtils.isWeiboInstalled(AppContext.getInstance().getContext())) "1" else "0"
                    )
                    callJS(event, result.toString())
                }
            } catch (_: JSONException) {
            }

            "upload_image_pick" -> uploadPhotoAlbum()
            "jsBridgeReady" -> {
                // The page must send jsBridgeReady before it receives its start params, so
                // onH5ParamsCallback runs only here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    binding.root.setForceDarkAllowed(forceDarkAllowed)
                }
                onH5ParamsCallback()
            }

            "user_not_login" -> if (HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                LoginActivity.gotoLoginActivity(this)
            } else {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络异常，请检查网络")
            }

            "openAgentCommunityFullWebPage" -> {
                openNewAgentCommunityPage(param)
            }
            else -> Logger.error(
                TAG,
                " failed to deal event: + $event"
            )
        }
    }

    /**
     * Starts the agent screen with assistant_id, or "" when it is absent, plus the whole parsed
     * JSON. Parse failures are logged with the event name.
     */
    private fun navigateToQuadeRioDetails(event: String, param: String) {
        try {
            val json = JSONObject(param)
            AgentUtils.startAgentActivity(
                this,
                json.optString("assistant_id", ""),
                json
            )
        } catch (e: Exception) {
            Logger.error(
                TAG,
                " failed to deal event: + $event, e:$e"
            )
        }
    }

    /**
     * The pair holds the typed content first and an optional image URL second. It is combined with
     * type, id and mentionName, which openAgentCommunityInput stored, so the page gets back the
     * context it opened the dialog with. Android's JSONObject.put with a null value adds no key,
     * so null content is simply omitted.
     */
    private fun notifyInputContent(inputContent: Pair<String?, String?>) {
        val result = JSONObject()
        try {
            result.put("content", inputContent.first)
            if (inputContent.second != null) {
                result.put("imgUrl", inputContent.second)
            }
            result.put("type", viewModel.type)
            result.put("id", viewModel.id)
            result.put("mentionName", viewModel.mentionName)
            callJS(
                "closeAgentCommunityInput",
                result.toString()
            )
            Logger.info(TAG, " closeAgentCommunity:$result")
        } catch (e: JSONException) {
            Logger.error(
                TAG,
                " failed to closeAgentCommunity, e:$e"
            )
        }
    }

    /**
     * Sends the intent's params to the page, nested under "params" as a parsed object; for example
     * {"a":1} gives {"params":{"a":1}}. Null or empty params send {}. Params that are not valid
     * JSON throw, so only an error is logged and nothing reaches the page.
     */
    private fun onH5ParamsCallback() {
        val result = JSONObject()
        try {
            val length = params?.length
            if (length != null && length > 0) {
                result.put("params", JSONObject(params!!))
            }
            callJS(
                "webBaseOpenFullScreenWeb",
                result.toString()
            )
            Logger.info(
                TAG,
                " onH5ParamsCallback:$result"
            )
        } catch (e: JSONException) {
            Logger.error(
                TAG,
                " failed to onH5ParamsCallback, e:$e"
            )
        }
    }

    /**
     * Stores the dialog context in the activity-scoped ViewModel before the dialog is shown; type
     * defaults to COMMENT. The send analytics in onCreate treat COMMENT as a comment and anything
     * else as a reply. Malformed JSON logs an error and shows no dialog.
     */
    private fun openAgentCommunityInput(param: String) {
        try {
            val json = JSONObject(param)
            viewModel.hint = json.optString("hint", "")
            val type = json.optString("type", "COMMENT")
            viewModel.type = type
            viewModel.id = json.optString("id", "")
            viewModel.mentionName = json.optString("mentionName", "")
            viewModel.agentId = this@AgentCommunityActivity.agentId
        } catch (e: JSONException) {
            Logger.error(
                TAG,
                " failed to parse openAgentCommunityInput, e:$e"
            )
            return
        }
        AgentCommunityInputDialog.newInstance().showNow(
            supportFragmentManager,
            "AgentCommunityInputDialog"
        )
    }

    /**
     * Needs a non-empty url. isClose defaults to false, and keyboardChange is passed only when
     * present. It uses plain startActivity, so no result comes back, unlike pages opened through
     * openPublishPage.
     */
    private fun openFullScreenWeb(param: String?) {
        try {
            if (TextUtils.isEmpty(param)) {
                Logger.warn("AgentCommunityActivity failed to open h5 page, param = null")
                return
            }
            val json = JSONObject(param)
            val url = json.optString("url")
            if (TextUtils.isEmpty(url)) {
                Logger.warn("AgentCommunityActivity failed to open h5 page, create agent failed.")
                return
            }
            val isClose = json.optBoolean("isClose", false)
            val keyboardMode = json.optString("keyboardChange")
            val intent = Intent(this, FullScreenWebViewContainerActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("isClose", isClose)
            if (!TextUtils.isEmpty(keyboardMode)) {
                intent.putExtra("keyboardChange", keyboardMode)
            }
            startActivity(intent)
        } catch (e: JSONException) {
            Logger.warn("AgentCommunityActivity failed to open h5 page, create agent failed.")
        }
    }

    /**
     * Opens another instance of this activity with the same agent_id, launched through
     * openPublishPage so its refresh request returns here. optString gives "" for a missing params
     * field and the JSON text for an object value, and the child later parses that text in
     * onH5ParamsCallback.
     */
    private fun openNewAgentCommunityPage(param: String?) {
        try {
            val json = JSONObject(param)
            val url = json.optString("url")
            if (TextUtils.isEmpty(url)) {
                Logger.error(
                    TAG,
                    " failed to open h5 page."
                )
                return
            }
            val params = json.optString("params")
            val forceDarkAllowed = json.optBoolean("forceDarkAllowed", true)
            val intent = Intent(this, AgentCommunityActivity::class.java)
            intent.putExtra("agent_id", this.agentId)
            intent.putExtra("url", url)
            intent.putExtra("params", params)
            intent.putExtra("forceDarkAllowed", forceDarkAllowed)
            openPublishPage?.launch(intent)
        } catch (e: JSONException) {
            Logger.error(
                TAG,
                " failed to open h5 pag."
            )
        }
    }

    /**
     * A missing url makes getString throw, which is caught and logged. canback is inverted into
     * isdelback, so canback true is sent as isdelback false and an absent canback is sent as true.
     * An empty url, or a tap ActionThrottle treats as repeated, opens nothing.
     */
    private fun openNewWebWithTitle(param: String) {
        try {
            val json = JSONObject(param)
            val gotoUrl = json.getString("url")
            var title: String? = null
            if (json.has("title")) {
                title = json.getString("title")
            }
            var isDelBack = false
            if (json.has("canback")) {
                isDelBack = json.getBoolean("canback")
            }
            if (!StringUtils.isEmptyOrNull(gotoUrl)) {
                if (ActionThrottle.isRepeatedTap()) {
                    return
                }
                val intent = Intent(this, CWebviewActivity::class.java)
                intent.putExtra("url", gotoUrl)
                intent.putExtra("title", title)
                intent.putExtra("isdelback", !isDelBack)
                openPublishPage?.launch(intent)
            }
        } catch (e: JSONException) {
            Logger.error(
                TAG,
                " failed to openNewWebWithTitle, e:$e"
            )
        }
    }

    /**
     * Must run before initWebView because loadUrl uses url. forceDarkAllowed defaults to true when
     * the extra is missing.
     */
    private fun parseArguments(intent: Intent) {
        url = intent.getStringExtra("url")
        params = intent.getStringExtra("params")
        forceDarkAllowed = intent.getBooleanExtra("forceDarkAllowed", true)
        agentId = intent.getStringExtra("agent_id")
    }

    /**
     * The JSON string of images is handed to ChatNavigator.createImagePreview, and the listener
     * routes the preview's buttons to native screens. If the builder comes back null, nothing is
     * shown and photoView becomes null.
     */
    private fun previewImage(urlsJson: String?) {
        if (TextUtils.isEmpty(urlsJson)) {
            return
        }

        Analytics.getInstance().sendClick("chatbox", "img_click")

        val previewBuild = ChatNavigator.createImagePreview(
            this,
            urlsJson ?: "",
            object : PreviewActionListener {
                override fun onBuyVipClick() {
                    val intent = Intent(
                        this@AgentCommunityActivity,
                        ActivateMemberActivity::class.java
                    )
                    intent.putExtra("from", "bigImage")
                    intent.putExtra(
                        "param_pay_source",
                        "vip_app_image_big_picture"
                    )
                    startActivity(intent)
                }

                // Launched through aiEditLauncher so its result can close this preview. The
                // from_ai_image flag comes from AgentIdChecker on agentId, using "" when agentId
                // is null.
                override fun onClickAIEdit(imageUri: String?) {
                    val intent = Intent(
                        this@AgentCommunityActivity,
                        AIEditActivity::class.java
                    )
                    intent.putExtra("image_uri", imageUri)
                    intent.putExtra(
                        "from_ai_image",
                        AgentIdChecker.isSpecialAgent(agentId ?: "")
                    )
                    aiEditLauncher?.launch(intent)
                }

                override fun onDismiss() {
                    Analytics.getInstance().sendClickWithParams(
                        "detail",
                        mapOf("ct" to "preview_image_close")
                    )
                }

                override fun onShareClick(imageUrl: String?) {
                    AgentManagerDialogFragment.showShareFragment(
                        supportFragmentManager,
                        "",
                        "16",
                        "bigImage",
                        imageUrl
                    )
                }

                override fun onClickGenerateVideo(imageUrl: String, videoPrompt: String?) {
                    ChatNavigator.openImageDraw(
                        imageUrl,
                        videoPrompt,
                        this@AgentCommunityActivity
                    )
                }
            }
        )
        photoView = previewBuild?.apply {
            show(null)
        }
    }

    /**
     * Sets RESULT_OK with the refresh extras only after should_refresh_posts; otherwise the
     * activity result is left as it was. The cached post fields are cleared either way.
     */
    private fun setResultWithParams() {
        if (shouldTriggerH5Refresh) {
            val intent = Intent()
            intent.putExtra(KEY_REFRESH, true)
            intent.putExtra(KEY_REFRESH_PARAMS, refreshParamsJson)
            setResult(RESULT_OK, intent)
        }
        topicId = null
        title = null
        imageList = null
        likeCount = null
    }

    //uri转文件
    private fun uploadImg(uri: Uri) {
        // The resolved path is used only to check that the image is reachable; the upload itself
        // uses the URI and its size. The page first gets status start on
        // upload_image_pick_callback, then either success with source_url or fail.
        val path = UriUtils.getFilePath(AMApplication.getInstance(), uri)
        if (TextUtils.isEmpty(path)) {
            ToastUtils.showToastAsync("找不到原图片")
            return
        }
        val result = JSONObject()
        result.put("status", "start")
        callJS("upload_image_pick_callback", result.toString())
        UploadUtil.uploadCommunityImage(
            UriUtils.getFileSize(AMApplication.getInstance().getContentResolver(), uri),
            uri,
            object : UploadUtil.UploadCallback {
                // These callbacks reply through callJS, which posts to the UI thread, so they work
                // from whatever thread UploadUtil uses.
                override fun onSuccess(url: String, fileId: String, fileSize: Long) {
                    val result = JSONObject()
                    result.put("status", "success")
                    result.put("source_url", url)
                    callJS("upload_image_pick_callback", result.toString())
                    Logger.info(
                        TAG,
                        "图片上传成功$url"
                    )
                }

                override fun onFailure(error: String, errorCode: Int) {
                    if (!TextUtils.isEmpty(error)) {
                        ToastUtils.showToastAsync(error)
                    }
                    val result = JSONObject()
                    result.put("status", "fail")
                    callJS("upload_image_pick_callback", result.toString())
                    Logger.info(
                        TAG,
                        "图片上传失败$error"
                    )
                    // A 401 error code also starts a re-login after the failure is reported to the
                    // page.
                    if (errorCode == 401) {
                        LoginUtils.reLogin(null)
                    }
                }
            },
            this@AgentCommunityActivity.agentId
        )
    }

    /**
     * Chooses READ_MEDIA_IMAGES when CameraUtils.isPhotoPickerSupported is true, and the two
     * storage permissions otherwise. The chosen set is saved so openImageAlbum checks the same one
     * after a grant. The description dialog appears only when somePermissionDenied is false. The
     * permission request is made in both cases, and onRequestPermissionsResult dismisses the
     * dialog.
     */
    private fun uploadPhotoAlbum() {
        val rationale: String
        val perms: Array<String>
        val tag: String
        if (CameraUtils.isPhotoPickerSupported()) {
            perms = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            rationale = "相册权限使用说明"
            tag = "tag_album_permission_info"
        } else {
            perms = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            rationale = "媒体权限使用说明"
            tag = "tag_write_storage_permission_info"
        }
        openImageAlbumParams = perms
        if (EasyPermissions.hasPermissions(
                this,
                *openImageAlbumParams
            )
        ) {
            CameraUtils.openPhotoAlbum(openImageAlbum)
        } else {
            if (!EasyPermissions.somePermissionDenied(
                    this,
                    *openImageAlbumParams
                )
            ) {
                permissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment.showInManager(
                    supportFragmentManager, rationale, "请授权相册权限，以便上传图片", tag
                )
            }
            val request =
                PermissionRequest.Builder(
                    this,
                    OPEN_IMAGE_ALBUM,
                    *openImageAlbumParams
                )
                    .setRationale("请授权相册权限，以便上传图片")
                    .build()
            EasyPermissions.requestPermissions(request)
        }
    }

    /**
     * The order matters. The night theme is set before inflation so the layout uses it. The
     * ViewModel exists before its observer. parseArguments runs before initWebView, which loads
     * url. The launchers are registered within onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        newCreate = true
        if (ThemeUtils.isDarkMode(this)) {
            setTheme(R.style.NightTheme)
        }
        binding = AgentCommunityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this).get(AgentCommunityShareViewModel::class.java)
        viewModel.inputContent.observe(this) { inputContent ->
            Analytics.getInstance().sendClickWithParams(
                "community",
                mapOf(
                    "ct" to "community_send_click",
                    "asid" to viewModel.agentId,
                    "extra" to if (viewModel.type == "COMMENT") "评论" else "回复"
                )
            )
            // Each value the dialog posts is sent to the page as closeAgentCommunityInput, after
            // the send click is recorded.
            this.notifyInputContent(inputContent!!)
        }
        initWindow()
        val intent = getIntent()
        parseArguments(intent)
        initWebView()
        initLauncher()
    }

    /**
     * Tells the page it is hidden before the activity pauses; onResume sends visible.
     */
    override fun onPause() {
        callJS("visibilityState", "hidden")
        super.onPause()
    }

    /**
     * Only a permanent denial of the album request shows the alert, whose positive button opens
     * BottomSheetMenu. Ordinary denials do nothing.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String?>) {
        if (requestCode == OPEN_IMAGE_ALBUM) {
            if (EasyPermissions.somePermissionPermanentlyDenied(
                    this,
                    perms
                )
            ) {
                CustomAlertDialog(this)
                    .build()
                    .reset()
                    .setTitle("相册权限未开启")
                    .setMessage("请授权相册权限，以便上传图片")
                    .setNegativeButton("取消", R.color.phone_code_resend, null)
                    .setPositiveButton(
                        "去打开",
                        R.color.phone_code_resend
                    ) { v: View? -> BottomSheetMenu(this).open() }.show()
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String?>) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The description dialog is closed whatever the outcome, and the result is then handed to
        // EasyPermissions, which dispatches to the callbacks and the annotated method.
        dismissCameraPermissionInfoDialog()
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onResume() {
        super.onResume()
        callJS("visibilityState", "visible")
    }

    override fun onStart() {
        super.onStart()
        // Marks the start of a visible span for the duration reported in onStop.
        lastStartTime = System.currentTimeMillis()
    }

    override fun onStop() {
        if (lastStartTime != 0L) {
            // Reports the span in milliseconds. A start at 10000 and a stop at 25500 sends
            // "15500". The first report carries 冷启 and later ones 热启.
            val duration = System.currentTimeMillis() - lastStartTime
            val map = mapOf(
                "ct" to "community_duration_time",
                "asid" to agentId,
                "ctnm" to duration.toString(),
                "extra" to if (newCreate) "冷启" else "热启"
            )
            Analytics.getInstance().sendPerfWithParams("community", map)
            newCreate = false
            lastStartTime = 0
        }
        super.onStop()
    }

    /**
     * Called by EasyPermissions after a full grant of OPEN_IMAGE_ALBUM. It re-checks the saved
     * permission set before opening the album through the openImageAlbum launcher.
     */
    @AfterPermissionGranted(OPEN_IMAGE_ALBUM)
    fun openImageAlbum() {
        if (EasyPermissions.hasPermissions(
                this,
                *openImageAlbumParams
            )
        ) {
            CameraUtils.openPhotoAlbum(openImageAlbum)
        }
    }
}
