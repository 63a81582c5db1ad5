package chat

import com.torrator.qingyan.bean.chatdata.ChatRequestParam

/** Builds the LLJ digital human's chat stream request (llj-api/v1/stream). */
object ChatRequestFactory {
    /** The LLJ digital human's assistant. */
    const val LLJ_ASSISTANT_ID = "67cabed6fce0ae01cd721733"

    /**
     * ask: the user's question (empty: no question, the stream only (re)opens the conversation);
     * isAsr: the question was spoken; refresh: a fresh stream, not served from the cache.
     */
    @JvmStatic
    fun create(ask: String, conversationId: String, isAsr: Boolean, refresh: Boolean): ChatRequestParam {
        val param = ChatRequestParam()
        param.setAssistant_id(LLJ_ASSISTANT_ID)
        param.setConversation_id(conversationId)
        param.setIs_cache(if (refresh) 0 else 1)
        val meta = ChatRequestParam.MetaDataBean()
        meta.setTm("android")
        meta.setPlatform("android")
        if (isAsr) {
            meta.setQuestion_type("voice_chat")
        }
        param.setMeta_data(meta)
        val message = ChatRequestParam.MessagesBean()
        message.setRole("user")
        val content = ArrayList<ChatRequestParam.MessagesBean.ContentBean>()
        if (ask.isNotEmpty()) {
            val text = ChatRequestParam.MessagesBean.ContentBean()
            text.setType("text")
            text.setText(ask)
            content.add(text)
        }
        message.setContent(content)
        param.setMessages(listOf(message))
        return param
    }
}
