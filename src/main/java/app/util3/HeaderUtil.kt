/*
 * Adds authentication and client-identity headers to an OkHttp request builder. Each call signs a
 * fresh timestamp and random nonce with a key that depends on the build and environment, and sends
 * the signature with both inputs.
 */
package app.util3

import app.util.ChannelUtils
import java.util.UUID
import okhttp3.Request
import app.logging.Logger

object HeaderUtil {

    fun Request.Builder.addAuthHeaders(): Request.Builder {
        // The token string is built even when empty; whether it is sent is decided further down.
        val accessToken =
            "Bearer ${
                AppConfig.getInstance().getAccessToken(AppContext.getInstance().context)
            }"
        // The timestamp is the current time in milliseconds passed through appendCheckDigit; this
        // value is both signed and sent as X-Timestamp.
        val formatedTime = DateTimeUtils.appendCheckDigit(System.currentTimeMillis())
        val randomUuid = UUID.randomUUID().toString()
        // The test key is used only when the build is debug and the config is a test environment;
        // any other combination gets the production key.
        val signKey = if (DebugUtils.isDebug() && AppConfig.getInstance().isTestEnv) {
            "YOUR_TEST_SIGN_SECRET"
        } else {
            "YOUR_SIGN_SECRET"
        }
        // 签名 = md5(时间戳-随机数-密钥)
        val originSign = Md5Utils.md5("$formatedTime-$randomUuid-$signKey")
        val userAgent = "okhttp/4.9.1 DeviceId/${Analytics.androidId}"
        val channel = ChannelUtils.getChannel(AppContext.getInstance().context)

        // addHeader appends rather than replaces, so calling this twice on one builder duplicates
        // every header.
        addHeader("X-App-Fr", channel)
        addHeader("X-App-Platform", "android")
        addHeader(
            "X-App-Version",
            "" + AppVersionUtils.getVersionCode(AppContext.getInstance().context)
        )
        addHeader("x-device-id", Analytics.androidId)
        addHeader("X-Exp-Groups", AppConfig.getInstance().getExpGroups())
        addHeader("X-Timestamp", formatedTime)
        addHeader("X-Nonce", randomUuid)
        addHeader("User-Agent", userAgent)
        addHeader("X-Sign", originSign)

        // The token is read again here; if it is empty, no authorization header is added and only
        // a debug log is written.
        if (AppConfig.getInstance().getAccessToken(AppContext.getInstance().context).isNotEmpty()) {
            addHeader("authorization", accessToken)
        } else {
            Logger.d("HeaderUtil", "access token is empty!")
        }

        return this
    }
}
