/*
 * Groups helpers for opening the chat page and the image previewer. openChatWithInput and
 * openImageDraw both start ChatPagerActivity with the same bot_key and a bot_data JSON string that
 * names a fixed assistant id. requireLogin gates callers and sends signed-out users to the login
 * page. createImagePreview parses a JSON parameter string into an ImagePreviewBuilder set up with
 * urls, models, prompts and action flags. It fetches each picture through loadImage and Glide, and
 * records a page view or an error event in Analytics.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import app.util3.Analytics
import app.util3.AppConfig
import com.bumptech.glide.Glide
import com.torrator.qingyan.bean.bigimage.BigImageCommonData
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder
import com.torrator.qingyan.core.widget.photoview.preview.PreviewActionConfig
import com.torrator.qingyan.homepager.ChatPagerActivity
import com.torrator.qingyan.login.LoginActivity
import app.logging.Logger
import org.json.JSONException
import org.json.JSONObject
import preview.PreviewActionListener

/**
 * 聊天页跳转与图片预览工具类。
 */
object ChatNavigator {

    /**
     * 加载图片。
     */
    fun loadImage(unused: Int, url: String?, imageView: ImageView) {
        // Glide binds the request to the view, so a new load into the same ImageView replaces the
        // previous request; the first argument is not used.
        Glide.with(imageView.context)
            .load(url)
            .into(imageView)
    }

    /**
     * 确保用户已登录。
     *
     * @return true 已登录，false 未登录并已跳转登录页
     */
    fun requireLogin(activity: Activity): Boolean {
        // Callers should stop their action on false, because the login page has already been
        // started.
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(activity)
            return false
        }
        return true
    }

    /**
     * 跳转聊天页并预填输入内容。
     */
    fun openChatWithInput(context: Context, input: String?) {
        val params = JSONObject()
        params.put("assistant_id", "65a232c082ff90a2ad2f15e2")
        params.put("navigate_from", "native")
        // JSONObject.put with a null value removes the key, so a null input leaves preInputData
        // out of bot_data.
        params.put("preInputData", input)
        val intent = Intent(context, ChatPagerActivity::class.java)
        intent.putExtra("bot_key", "from_tool_center_to_bot")
        intent.putExtra("bot_data", params.toString())
        context.startActivity(intent)
    }

    /**
     * 跳转聊天页并加载图片绘制。
     */
    fun openImageDraw(imgUrl: String, prompt: String?, context: Context) {
        val botData = JSONObject()
        botData.put("assistant_id", "668d03b2e99d661ed3c32516")
        botData.put("navigate_from", "native")

        // real_prompt is stored as a nested JSON string, not an object, so a reader parses
        // bot_data and then real_prompt a second time.
        val realPrompt = JSONObject()
        realPrompt.put("imgUrl", imgUrl)
        // A null or empty prompt leaves the key out rather than sending an empty string.
        if (prompt != null && prompt.isNotEmpty()) {
            realPrompt.put("prompt", prompt)
        }
        realPrompt.put("source", "draw")
        botData.put("real_prompt", realPrompt.toString())

        val intent = Intent(context, ChatPagerActivity::class.java)
        intent.putExtra("bot_key", "from_tool_center_to_bot")
        intent.putExtra("bot_data", botData.toString())
        context.startActivity(intent)
    }

    /**
     * 构建图片预览。
     */
    fun createImagePreview(
        activity: FragmentActivity,
        params: String,
        callback: PreviewActionListener
    ): ImagePreviewBuilder? {
        try {
            val paramsObj = JSONObject(params)
            val urls = ArrayList<String>()
            // urlList takes priority: when it is present, url is ignored even if urlList is empty,
            // which gives an empty url list.
            if (paramsObj.has("urlList")) {
                val urlList = paramsObj.getJSONArray("urlList")
                if (urlList.length() > 0) {
                    for (i in 0 until urlList.length()) {
                        urls.add(urlList.getString(i))
                    }
                }
            } else if (paramsObj.has("url")) {
                urls.add(paramsObj.getString("url"))
            }

            // models：只取传入的模型名，不做默认兜底。
            val models = ArrayList<String>()
            if (paramsObj.has("models")) {
                val modelsArray = paramsObj.getJSONArray("models")
                if (modelsArray.length() > 0) {
                    for (i in 0 until modelsArray.length()) {
                        models.add(modelsArray.getString(i))
                    }
                }
            }

            // urlIndex defaults to 0, which picks the first picture shown; it is passed to
            // setIndex as given.
            val urlIndex = if (paramsObj.has("urlIndex")) paramsObj.getInt("urlIndex") else 0
        val promptsList = ArrayList<String>()
        if (paramsObj.has("promptList")) {
            val arr = paramsObj.getJSONArray("promptList")
            if (arr.length() > 0) {
                for (i in 0 until arr.length()) {
                    val p = arr.getString(i)
                    promptsList.add(p)
                }
            }
        }
            // Missing string keys become empty strings and missing flags become false, so every
            // action button stays hidden unless the caller turns it on.
            val prompt = paramsObj.optString("prompt", "")
            val assistantId = paramsObj.optString("assistantId", "")
            val showDownloadHD =paramsObj.optBoolean("downloadHD", false)
            val showPoster = paramsObj.optBoolean("showPoster", false)
            val showShare = paramsObj.optBoolean("showShare", false)
            val showCreate = paramsObj.optBoolean("showCreate", false)
            val showWatermark = paramsObj.optBoolean("showWatermark", false)
            val showVideo = paramsObj.optBoolean("showVideo", false)
            val showImageEdit = paramsObj.optBoolean("showImageEdit", false)
            // PreviewActionConfig takes the flags by position, with downloadHD last although it is
            // read first; keep this order in step with its constructor.
            val previewBuilder = ImagePreviewBuilder.with(activity)
                .setUrls(urls) // 设置图片链接列表
                .setModels(models) // 设置图片模型列表
                .setCommonData(BigImageCommonData(assistantId = assistantId))
                .setActionConfig(
                    PreviewActionConfig(
                        showPoster,
                        showShare,
                        showCreate,
                        showWatermark,
                        showVideo,
                        showImageEdit,
                        showDownloadHD
                    )
                )
            .setPrompt(prompt)
            .setPromptList(promptsList)
            .setRealPrompt(paramsObj.optString("real_prompt"))
            .setIndex(urlIndex) // 指定初始图片下标
            .setDuration(0L)
                .setImageLoader() { position: Int, url: String?, imageView: ImageView ->
                    loadImage(position, url, imageView)
                }

            // The callback is set on the object returned by build(), which is what the caller
            // receives.
            val imagePreviewBuilder = previewBuilder.build()
            imagePreviewBuilder.setActionListener(callback)

            // The url list is logged in its toString form, e.g. [a, b] for two urls.
            Analytics.getInstance().sendPageViewWithParams(
                "detail",
                mapOf(
                    "ct" to "preview_image",
                    "ctvl" to urls.toString()
                )
            )
            return imagePreviewBuilder
        } catch (e: JSONException) {
            // Any JSONException, such as unparseable params or a urlList that is not an array, is
            // reported to Analytics and logged, and null tells the caller that no preview was
            // built.
            Analytics.getInstance().sendClickWithParams(
                "detail",
                mapOf(
                    "ct" to "preview_image_error",
                    "extra" to e.toString()
                )
            )
            Logger.e("BigImagePreviewUtil", "parseParamsAndCreatePhotoPreview json exception", e)
            return null
        }
    }
}
