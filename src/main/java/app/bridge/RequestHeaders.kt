/*
 * Builds a new JSON object of request headers on each call. A check-digit timestamp and a random
 * UUID nonce are joined with one of two constants and MD5-hashed into X-Sign. The debug build and
 * test environment settings decide which constant is used. These go out with the bearer token,
 * channel, version code, device id, experiment groups and a User-Agent that carries the device id.
 * Common analytics parameters are appended last.
 */
package app.bridge

import app.util.ChannelUtils
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.AppVersionUtils
import app.util3.Analytics
import app.util3.DateTimeUtils
import app.util3.DebugUtils
import app.util3.Md5Utils
import org.json.JSONObject
import java.util.UUID

/**
 * Flutter 网络请求头构建工具类。
 * 构建包含认证信息、签名、设备信息的请求头。
 */
object RequestHeaders {

    /**
     * 构建请求头 JSON。
     */
    fun buildHeaders(): JSONObject {
        val headerJson = JSONObject()
        val ts = DateTimeUtils.appendCheckDigit(System.currentTimeMillis())
        val nonce = UUID.randomUUID().toString()
        // The first constant is used only when the debug flag and the test environment are both
        // on; either one alone selects the second.
        val debugSign = if (DebugUtils.isDebug() && AppConfig.getInstance().isTestEnv()) "YOUR_TEST_SIGN_SECRET" else "YOUR_SIGN_SECRET"
        // The signature covers the hyphen-joined string ts-nonce-constant, so changing the order
        // or the separator changes every X-Sign.
        val sign = Md5Utils.md5("$ts-$nonce-$debugSign")
        val ua = "okhttp/4.9.1 DeviceId/${Analytics.androidId}"

        // ===== 请求头 =====
        headerJson.put("authorization", "Bearer ${AppConfig.getInstance().getAccessToken(AppContext.getInstance().context)}")
        headerJson.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().context))
        headerJson.put("X-App-Version", "${AppVersionUtils.getVersionCode(AppContext.getInstance().context)}")
        headerJson.put("x-device-id", Analytics.androidId)
        headerJson.put("X-Exp-Groups", AppConfig.getInstance().getExpGroups())
        headerJson.put("X-App-Platform", "android")
        headerJson.put("X-Timestamp", ts)
        headerJson.put("X-Nonce", nonce)
        headerJson.put("X-Sign", sign)
        headerJson.put("User-Agent", ua)
        // Common params are put after the fixed headers, so a key equal to one of them overwrites
        // that header.
        for ((key, value) in Analytics.getInstance().commonParams) {
            headerJson.put(key, value)
        }
        return headerJson
    }
}
