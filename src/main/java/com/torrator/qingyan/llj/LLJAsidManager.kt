package com.torrator.qingyan.llj

import chat.ChatRequestFactory

/** The LLJ pages (the analytics' "asid" of each). */
enum class LLJPage {
    Chat,
    Call
}

/** The "asid" (assistant id) the LLJ pages report with their analytics: the LLJ digital human's. */
object LLJAsidManager {
    @JvmStatic
    fun getAsid(page: LLJPage): String = ChatRequestFactory.LLJ_ASSISTANT_ID
}
