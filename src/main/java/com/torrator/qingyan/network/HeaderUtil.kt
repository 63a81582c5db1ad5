/*
 * Stamps each OkHttp request builder with channel, platform, version, device, experiment-group and
 * user-agent headers, plus a millisecond timestamp, a random nonce and an MD5 signature over them.
 * A bearer token is added only when one is stored. The extension adds headers to the same builder
 * and returns it, so it can be chained before build().
 */
package com.torrator.qingyan.network

import app.util.ChannelUtils
import java.util.UUID
import okhttp3.Request
import app.util3.AppVersionUtils
import app.util3.Analytics
import app.util3.Md5Utils
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.DebugUtils
import app.util3.DateTimeUtils
import app.logging.Logger

object HeaderUtil {

    fun Request.Builder.addCommonHeader(): Request.Builder {
        // 获取token
        val auth = "Bearer ${AppConfig.getInstance().getAccessToken(AppContext.getInstance().context)}"
        // 获取时间戳
        val timestamp = DateTimeUtils.appendCheckDigit(System.currentTimeMillis())
        // 获取随机数
        val nonce =  UUID.randomUUID().toString()
        // 获取sign
        val signSecrect = if(DebugUtils.isDebug() && AppConfig.getInstance().isTestEnv) "DEBUG_SIGN_SECRET_PLACEHOLDER" else "RELEASE_SIGN_SECRET_PLACEHOLDER"
        // The signature hashes timestamp, nonce and secret joined by hyphens, so any change to
        // X-Timestamp or X-Nonce changes X-Sign. The debug secret is chosen only when both the
        // debug flag and the test environment hold.
        val sign = Md5Utils.md5("$timestamp-$nonce-$signSecrect")
        val userAgent = "okhttp/4.9.1 DeviceId/${Analytics.mDeviceId}"
        addHeader("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().context))
        addHeader("X-App-Platform", "android")
        addHeader("X-App-Version","${AppVersionUtils.getVersionCode(AppContext.getInstance().context)}")
        addHeader("x-device-id", Analytics.mDeviceId)
        addHeader("X-Exp-Groups", AppConfig.getInstance().getExpGroups())
        addHeader("X-Timestamp", timestamp)
        addHeader("X-Nonce",nonce)
        addHeader("User-Agent", userAgent)
        addHeader("X-Sign", sign)
        /// auth最后添加
        if(AppConfig.getInstance().getAccessToken(AppContext.getInstance().context).isNotEmpty()){
            addHeader("authorization", auth)
        }else{
            Logger.d("HeaderUtil", "access token is empty!")
        }
        return this
    }
}
