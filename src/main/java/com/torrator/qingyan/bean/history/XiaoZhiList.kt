package com.torrator.qingyan.bean.history

/**
 * Answer type of the xiaozhi history list; no caller reads a field of it.
 */
class XiaoZhiList
