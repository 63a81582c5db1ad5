/*
 * The about screen shows the version text, a manual update check and a link to the licence page.
 * Tapping the update row runs fetchUpdateInfo on a background executor, which builds the update
 * URL with the common analytics parameters and does a blocking GET. A non-empty reply returns to
 * the UI thread, where parseUpdateResult reads the JSON "result" list. It then shows an update
 * dialog for the first entry that needs an update, or a toast if no entry does.
 */
package com.torrator.qingyan.home

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.ChannelUtils
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.AppVersionUtils
import app.util3.BackgroundExecutor
import common.CoroutineJob
import app.util3.HttpUtils
import app.util3.ToastUtils
import app.util3.Analytics
import app.util3.WebUrls
import app.util3.WindowUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.setting.CWebviewActivity
import com.torrator.qingyan.setting.UpdateDialog
import com.torrator.qingyan.update.UpdateInfo
import com.torrator.qingyan.update.UpdateUtils
import org.json.JSONException
import org.json.JSONObject

class AboutUsActivity : BaseActivity(), View.OnClickListener {
    lateinit var mIvAboutBack: ImageView
    lateinit var titleTv: TextView
    lateinit var mTvAboutVersion: TextView
    lateinit var mLlAboutUpdate: RelativeLayout
    lateinit var mLlLicenseInfo: RelativeLayout
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        mIvAboutBack = findViewById<View>(R.id.iv_about_back) as ImageView
        titleTv = findViewById<View>(R.id.tv_about_title) as TextView
        mTvAboutVersion = findViewById<View>(R.id.tv_about_version) as TextView
        mLlAboutUpdate =
            findViewById<View>(R.id.ll_about_update) as RelativeLayout

        mIvAboutBack.setOnClickListener (this)
        // The version text is computed once, when the screen is created.
        mTvAboutVersion.text = versionText
        mLlAboutUpdate.setOnClickListener(this)
        mLlLicenseInfo = findViewById<RelativeLayout>(R.id.ll_license_info)
        mLlLicenseInfo.setOnClickListener(this)
        WindowUtils.setStatusBarColor(this, R.color.background)
    }

    fun startUpdateCheck() {
        // The network request must stay off the main thread. The lambda keeps a reference to the
        // activity until the request finishes.
        BackgroundExecutor.getExecutor().execute { fetchUpdateInfo(this) }
    }

    val versionText: String
        // 版本信息，渠道为 samsung_pre 时在后面附加渠道名
        get() {
            // For example, version name "2.0" on the samsung_pre channel gives "Version 2.0
            // (samsung_pre)".
            var text = "Version " + AppVersionUtils.getVersionName(this)
            val global: String? = ChannelUtils.getChannel(AppContext.getInstance().context)
            if (TextUtils.equals(
                    global,
                    "samsung_pre"
                )
            ) {
                text += String.format(" (%s)", global)
                // Returning here keeps the AppConfig channel from being appended as well, so at
                // most one suffix is added.
                return text
            }
            // This second channel source is read only when the ChannelUtils channel did not match.
            val control: String? = AppConfig.getInstance().getChannel(AppContext.getInstance().context)
            if (TextUtils.equals(
                    control,
                    "samsung_pre"
                )
            ) {
                text += String.format(" (%s)", control)
            }
            return text
        }

    fun showUpdateDialog(updateInfo: UpdateInfo?) {
        // The dialog can be cancelled, and its description may be null when updateInfo is null.
        val mDialog: UpdateDialog =
            UpdateDialog(this, this).setCancel(true).setTitle("发现新版本啦！")
                .setDescription(updateInfo?.description)
                .setDescriptionGravity(Gravity.LEFT or Gravity.CENTER_VERTICAL)
                .setOkText("立即更新")
                .setOnClickListener(object : UpdateDialog.Listener {
                    override fun onOkClick() {
                        // The download starts only when usableActivity returns non-null for this
                        // activity; the returned value itself is not used.
                        val cxt = CoroutineJob.usableActivity(this@AboutUsActivity)
                        if (cxt != null) {
                            UpdateUtils.getInstance().downloadUpdate(false)
                        }
                    }

                    override fun onCancelClick() {}
                })
        mDialog.show()
    }

    override fun onClick(v: View?) {
        // A null view matches none of the ids, so the click is ignored.
        if (v?.id == R.id.ll_about_update) {
            startUpdateCheck()
        } else if(v?.id == R.id.iv_about_back){
            finish()//返回
        } else if(v?.id == R.id.ll_license_info){
            // 跳转到证照信息
            val intent = Intent(this, CWebviewActivity::class.java)
            val licenseInfoUrl = WebUrls.licenseInformationUrl()
            intent.putExtra("url", licenseInfoUrl)
            intent.putExtra("title", "证照信息")
            startActivity(intent)
        }
    }

    /**
     * 版本更新相关
     */
    fun parseUpdateResult(info: String?) {
        try {
            // Malformed JSON or a missing "result" key throws and is caught below, in which case
            // neither a dialog nor a toast appears.
            val result: JSONObject = JSONObject(info)
            val updateInfoStr: String = result.getString("result")
            // An empty "result" string also ends silently, with no toast.
            if (!TextUtils.isEmpty(updateInfoStr)) {
                val updateInfoList: List<UpdateInfo?> =
                    Gson().fromJson<List<UpdateInfo?>>(updateInfoStr, object : TypeToken<List<UpdateInfo>>() {}.type)
                var isShowUpdateDialog: Boolean = false
                // List order decides which update is offered: the first entry that passes
                // isUpdateNeeded(…, 1) wins, and the rest are not checked.
                for (i in updateInfoList.indices) {
                    val updateInfo: UpdateInfo? = updateInfoList.get(i)
                    if (UpdateUtils.isUpdateNeeded(updateInfo, 1)) {
                        showUpdateDialog(updateInfo)
                        isShowUpdateDialog = true
                        break
                    }
                }
                // The toast also shows for an empty list such as "[]".
                if (!isShowUpdateDialog) {
                    ToastUtils.showToastOnMain(this@AboutUsActivity, "已是最新版本~")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private fun fetchUpdateInfo(activity: AboutUsActivity) {
            // For example, params {a=1, b=2} give UPDATE_URL?a=1&b=2. Only the values are encoded,
            // and the order follows the map's iteration.
            val url: StringBuffer = StringBuffer(UpdateUtils.UPDATE_URL)
            val commonParams: MutableMap<String, String> = Analytics.getInstance().commonParams
            var first: Boolean = true
            for (en in commonParams.entries) {
                val paramKey: String = en.key
                val paramVal: String? = HttpUtils.encode(en.value)
                url.append(if (first) '?' else '&').append(paramKey).append('=').append(paramVal)
                first = false
            }
            // The perf event is sent before the request, whatever its outcome.
            Analytics.getInstance().sendPerf("gengxin", "check_start")
            // This blocking GET runs on the executor thread.
            val result: String? = HttpUtils.get(url.toString(), HashMap<String, String>())
            // A null or empty reply ends the check with no feedback to the user.
            if (!TextUtils.isEmpty(result)) {
                // The result is handed back to the UI thread, because parsing can show a dialog or
                // a toast.
                activity.runOnUiThread {
                    onUpdateFetched(
                        activity,
                        result
                    )
                }
            }
        }

        private fun onUpdateFetched(activity: AboutUsActivity?, result: String?) {
            // fetchUpdateInfo always passes a non-null activity, so the assertion holds on that
            // path.
            activity!!.parseUpdateResult(result)
        }
    }
}
