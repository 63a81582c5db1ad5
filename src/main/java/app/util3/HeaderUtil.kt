package app.util3

import app.util.ChannelUtils
import java.util.UUID
import us.Request
import logging.Logger

object HeaderUtil {

    fun Request.a_2.addAuthHeaders(): Request.a_2 {
        val accessToken =
            "Bearer ${
                AppConfig.get().getAccessToken(AppContext.getInstance().context)
            }"
        // This one value goes into both X-Timestamp and the sign; they must match.
        val formatedTime = DateTimeUtils.appendCheckDigit(System.currentTimeMillis())
        val randomUuid = UUID.randomUUID().toString()
        // The test secret is used only when the build is debug and the test environment is on.
        val signKey = if (DebugUtils.isDebug() && AppConfig.get().isTestEnv) {
            "YOUR_TEST_SIGN_SECRET"
        } else {
            "YOUR_SIGN_SECRET"
        }
        // 签名 = md5(时间戳-随机数-密钥)
        val originSign = Md5Utils.md5("$formatedTime-$randomUuid-$signKey")
        val userAgent = "okhttp/4.9.1 DeviceId/${UtReporter.mDeviceId}"
        val channel = ChannelUtils.getChannel(AppContext.getInstance().context)

        a("X-App-Fr", channel)
        a("X-App-Platform", "android")
        a(
            "X-App-Version",
            "" + AppVersionUtils.getVersionCode(AppContext.getInstance().context)
        )
        a("x-device-id", UtReporter.mDeviceId)
        a("X-Exp-Groups", AppConfig.get().getExperiment())
        a("X-Timestamp", formatedTime)
        a("X-Nonce", randomUuid)
        a("User-Agent", userAgent)
        a("X-Sign", originSign)

        // Authorization is sent only with a non-empty token, never as a bare "Bearer ".
        if (AppConfig.get().getAccessToken(AppContext.getInstance().context).isNotEmpty()) {
            a("authorization", accessToken)
        } else {
            Logger.d("HeaderUtil", "access token is empty!")
        }

        return this
    }
}
