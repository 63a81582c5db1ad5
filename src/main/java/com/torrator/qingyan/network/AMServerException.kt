package com.torrator.qingyan.network

/**
 * AM 通用错误码
 * errorCode: 错误码
 * msg: 错误信息，提供继续往上抛异常时的 message
 * result: 接口异常时 response 返回的错误信息
 */
data class AMServerException(val errorCode: Int, val msg: String?, val result: String?) :
    Exception(msg)
