package com.torrator.qingyan.network

import bq.e_2
import java.util.UUID
import lt.Request
import qm.c_2
import qm.g3_2
import qm.j1_2
import qm.o0_2
import qm.p0_2
import qm.r1_2
import qm.w2_2
import wm.a_2

object HeaderUtil {

    fun Request.a_2.addCommonHeader(): Request.a_2 {
        // 获取token
        val auth = "Bearer ${o0_2.B().h(p0_2.c().b())}"
        // 获取时间戳
        val timestamp = w2_2.b(System.currentTimeMillis())
        // 获取随机数
        val nonce =  UUID.randomUUID().toString()
        // 获取sign
        val signSecrect = if(r1_2.a() && o0_2.B().M2()) "DEBUG_SIGN_SECRET_PLACEHOLDER" else "RELEASE_SIGN_SECRET_PLACEHOLDER"
        // Joins timestamp, nonce and secret with hyphens; the same timestamp and nonce go out as
        // X-Timestamp and X-Nonce.
        val sign = j1_2.d("$timestamp-$nonce-$signSecrect")
        val userAgent = "okhttp/4.9.1 DeviceId/${g3_2.l}"
        a("X-App-Fr", e_2.a(p0_2.c().b()))
        a("X-App-Platform", "android")
        a("X-App-Version","${c_2.a(p0_2.c().b())}")
        a("x-device-id", g3_2.l)
        a("X-Exp-Groups", o0_2.B().t())
        a("X-Timestamp", timestamp)
        a("X-Nonce",nonce)
        a("User-Agent", userAgent)
        a("X-Sign", sign)
        /// auth最后添加
        if(o0_2.B().h(p0_2.c().b()).isNotEmpty()){
            // Only sent for a non-empty token; otherwise the request leaves without it and the gap
            // is logged.
            a("authorization", auth)
        }else{
            a_2.d("HeaderUtil", "access token is empty!")
        }
        return this
    }
}
