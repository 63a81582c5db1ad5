/*
 * Turns an AMResponseData Retrofit Call into a suspend call that returns the payload or throws
 * AMServerException. When the coroutine is cancelled, the request is cancelled too. A
 * network-unreachable failure whose message looks like a connection problem cancels the coroutine
 * instead of throwing.
 */
package com.torrator.qingyan.network

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call

/**
 * 超时
 */
const val ERROR_CODE_TIME_OUT = -666
/**
 * 未知异常
 */
const val ERROR_CODE_UNKNOWN = -777
/**
 * 网络不可达
 */
const val ERROR_CODE_NETWORK_UNREACHABLE = -999

/**
 * 直接将响应结果转换为协程中的内容
 */
suspend fun <T> Call<AMResponseData<T?>>.awaitWithAMCallback(): T? {
    // Suspends until one of the callbacks below resumes or cancels the continuation.
    return suspendCancellableCoroutine {
        enqueue(
            object : AMRetrofitCallback<T?>() {
                override fun failed(errorCode: Int, errorMsg: String) {
                    // Both checks must hold. A -999 code whose message is not a connection message
                    // still throws AMServerException.
                    if (errorCode == ERROR_CODE_NETWORK_UNREACHABLE && isNetworkError(errorMsg)) {
                        // Cancelling means the caller gets a CancellationException, not
                        // AMServerException.
                        it.cancel(null)
                    } else it.resumeWithException(AMServerException(errorCode, errorMsg, ""))
                }

                override fun success(t: T?) {
                    it.resume(t)
                }

                // This overload keeps the server's result text, while the other one passes "".
                override fun failed(errorCode: Int, msg: String?, result: String?) {
                    if (errorCode == ERROR_CODE_NETWORK_UNREACHABLE && isNetworkError(msg)) {
                        it.cancel(null)
                    } else it.resumeWithException(AMServerException(errorCode, msg, result))
                }
            }
        )
        // Here cancel() is the Call's own cancel, so cancelling the coroutine aborts the HTTP
        // request.
        it.invokeOnCancellation { cancel() }
    }
}

/**
 * 判断是否是网络异常
 */
private fun isNetworkError(msg: String?): Boolean {
    // A null or empty message never counts as a network error.
    if (msg.isNullOrEmpty()) return false
    // Lowercasing lets "Failed to connect to host" match "failed to connect".
    val message = msg.lowercase()
    return message.contains("unable to resolve host") ||
            message.contains("no address associated with hostname") ||
            message.contains("network is unreachable") ||
            message.contains("failed to connect") ||
            message.contains("unable to connect")
}
