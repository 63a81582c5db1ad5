/*
 * Handles the result of a single-memory delete request: success is ignored, and a failure only
 * logs the server's error message.
 */
package com.torrator.qingyan.memory

import com.torrator.qingyan.network.AMRetrofitCallback
import app.logging.Logger

class DeleteMemoryCallback : AMRetrofitCallback<Any>() {
    override fun success(data: Any?) {
    }

    override fun failed(code: Int, errMsg: String?) {
        Logger.log("---> 获取记忆 关闭后，删除单条记忆：$errMsg")
    }
}
