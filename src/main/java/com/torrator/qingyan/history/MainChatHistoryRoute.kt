/*
 * Checks and trims the arguments, then asks the home Flutter screen to open a conversation. It
 * returns true only when that screen accepts the request.
 */
package com.torrator.qingyan.history

import android.app.Activity
import com.torrator.qingyan.flutter.HomeFlutterFragment
import app.logging.Logger

object MainChatHistoryRoute {
    @JvmStatic
    @JvmOverloads
    fun open(activity: Activity?, assistantId: String?, conversationId: String?, sourceTag: String? = null): Boolean {
        val normalizedConversationId = conversationId.orEmpty().trim()
        // A null activity or a blank id returns false before any call. For example, "  abc " trims
        // to "abc" and goes on. Beyond this check the activity is not used.
        if (activity == null || normalizedConversationId.isEmpty()) {
            return false
        }
        // Fall back to the default assistant when none is given
        val normalizedAssistantId = assistantId.orEmpty().trim().ifEmpty { "65940acff94777010aa6b796" }
        val normalizedSourceTag = sourceTag.orEmpty().trim()
        val hasHomeFlutter = HomeFlutterFragment.openConversation(
            normalizedAssistantId,
            normalizedConversationId,
            normalizedSourceTag
        )
        // A false result from openConversation is logged with the id and returned as false.
        if (!hasHomeFlutter) {
            Logger.log("MainChatHistoryRoute", "open ignored: home flutter engine unavailable, conversationId=$normalizedConversationId")
            return false
        }
        return true
    }
}
