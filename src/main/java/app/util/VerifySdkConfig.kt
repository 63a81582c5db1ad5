/*
 * Turns off four device identifiers (IMEI, MAC, IMSI and cell) in the verification SDK's
 * collection control. ICCID is turned off separately, through JVerifyDevicePermissions rather than
 * the builder.
 */
package app.util

import android.content.Context
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyCollectControl
import cn.jiguang.verifysdk.api.JVerifyDevicePermissions

object VerifySdkConfig {
    /**
     * 配置 JVerificationInterface 的采集控制。
     * 关闭设备信息采集字段，如 IMEI、MAC 地址等。
     */
    fun configureVerifyCollection(context: Context) {
        // The builder's settings take effect only once the built control is passed to
        // setCollectControl below.
        val controlBuilder = JVerifyCollectControl.Builder().apply {
            imei(false)
            mac(false)
            imsi(false)
            cell(false)
        }
        JVerificationInterface.setCollectControl(context, controlBuilder.build())
        JVerifyDevicePermissions.setIccidEnable(false)
    }
}
