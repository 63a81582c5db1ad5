package com.torrator.qingyan.llj

/** The LLJ call's conversation ends (the stream or room failed) or starts over (LLJCallViewModel.event). */
sealed class ConversationEvent {
    object ConversationEndEvent : ConversationEvent()

    object ConversationResetEvent : ConversationEvent()
}
