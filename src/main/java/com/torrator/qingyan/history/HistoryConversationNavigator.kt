/*
 * Decides whether a history conversation opens through MainChatHistoryRoute or through the
 * caller's legacy Runnable. open falls back to legacy when shouldUseLegacy says so, the activity
 * is invalid, the conversation ID is empty, or MainChatHistoryRoute.open returns false. It returns
 * true only when the Flutter route handled the conversation.
 */
package com.torrator.qingyan.history

import android.app.Activity
import android.text.TextUtils
import com.torrator.qingyan.home.ChatModeViews
import app.util3.ActivityStateHelper
import app.util3.AgentTypeChecker
import app.util3.AppConfig

object HistoryConversationNavigator {

    private const val CHAT_AGENT_MODE = "chat_agent"

    private fun isMainChatAssistant(assistantId: String?): Boolean {
        // A null or whitespace-only assistant ID counts as the main assistant.
        val safeAssistantId = assistantId.orEmpty().trim()
        return safeAssistantId.isEmpty() || AgentTypeChecker.isMainAssistant(safeAssistantId)
    }

    @JvmStatic
    fun open(
        activity: Activity?,
        assistantId: String?,
        conversationId: String?,
        mode: String?,
        legacyNavigator: Runnable,
    ): Boolean {
        if (shouldUseLegacy(assistantId, mode) || ActivityStateHelper.isInvalid(activity)
            || TextUtils.isEmpty(conversationId)
        ) {
            legacyNavigator.run()
            return false
        }

        // The current conversation ID is set before the route attempt, so it stays set even if the
        // route fails and legacy runs.
        AppConfig.getInstance().currentConversationId = conversationId
        if (MainChatHistoryRoute.open(activity, assistantId, conversationId, mode)) {
            return true
        }

        legacyNavigator.run()
        return false
    }

    @JvmStatic
    fun shouldUseLegacy(mode: String?): Boolean {
        // "chat_agent" is decided here, before ChatModeViews.isLegacyMode is consulted.
        if (TextUtils.equals(CHAT_AGENT_MODE, mode)) {
            return false
        }
        return ChatModeViews.isLegacyMode(mode)
    }

    @JvmStatic
    fun shouldUseLegacy(assistantId: String?, mode: String?): Boolean {
        // A non-main assistant always goes legacy, whatever the mode.
        if (!isMainChatAssistant(assistantId)) {
            return true
        }
        return shouldUseLegacy(mode)
    }
}
