package com.torrator.qingyan.history

import android.app.Activity
import android.util.Log
import app.util3.ThemeUtils

object ClawChatRoute {

    /**
     * Build the Flutter route string for ClawChat page.
     * @param assistantId the assistant ID; empty falls back to the default assistant
     * @param conversationId conversation ID
     * @param isNew whether this is a new conversation (adds is_new=1)
     * @param isTopic adds is_topic=1
     * @param systemDark Flutter 暗色模式，为 null 时不传
     * @param targetId 目标用户 ID，非空时作为 targetId 传给 Flutter 侧
     * @param isShowcase adds is_showcase=1
     * @param clawType  Flutter 侧使用的 Claw 类型，为空时不传
     * @param closeOnBack  adds close_on_back=1
     */
    @JvmStatic
    fun build(
        assistantId: String?,
        conversationId: String?,
        isNew: Boolean = false,
        isTopic: Boolean = false,
        systemDark: Boolean? = null,
        targetId: String? = null,
        isShowcase: Boolean = false,
        clawType: String? = null,
        closeOnBack: Boolean = false,
    ): String {
        // The map keeps insertion order, so assistantId and conversationId always lead the query.
        // A null or empty assistantId becomes the fixed default ID.
        val params = mutableMapOf(
            "assistantId" to (assistantId?.takeIf { it.isNotEmpty() } ?: "69a8eb8b07d52ba3d6ba0baf"),
            "conversationId" to conversationId.orEmpty(),
        )
        if (isNew) params["is_new"] = "1"
        if (isTopic) params["is_topic"] = "1"
        // Null omits the key, true sends "1" and false sends "0".
        if (systemDark != null) params["system_dark"] = if (systemDark) "1" else "0"
        // A null or empty targetId is omitted. This key is spelled targetId, while the group chat
        // route uses target_id.
        if (!targetId.isNullOrEmpty()) params["targetId"] = targetId
        if (isShowcase) params["is_showcase"] = "1"
        if (!clawType.isNullOrEmpty()) params["claw_type"] = clawType
        if (closeOnBack) params["close_on_back"] = "1"
        return FlutterPageRoute.buildRoute(FlutterPageRoute.ROUTE_CLAW_CHAT, params)
    }

    private fun isAppDark(activity: Activity): Boolean = ThemeUtils.isDarkMode(activity)

    /**
     * Open ClawChat page in Flutter via route push. Does nothing without an
     * activity or a conversation ID.
     *
     * @param isShowcase adds is_showcase=1
     * @param clawType   Flutter 侧使用的 Claw 类型，为空时不传
     * @param closeOnBack  adds close_on_back=1
     */
    @JvmStatic
    @JvmOverloads
    fun open(
        activity: Activity?,
        assistantId: String?,
        conversationId: String?,
        isNew: Boolean = false,
        isTopic: Boolean = false,
        targetId: String? = null,
        isShowcase: Boolean = false,
        clawType: String? = null,
        closeOnBack: Boolean = false,
    ) {
        if (activity == null) return
        // A conversation ID is required here, whereas build sends an empty string for it.
        if (conversationId.isNullOrEmpty()) return
        // systemDark always comes from the activity theme, so it is never omitted on this path.
        val route = build(
            assistantId, conversationId, isNew, isTopic, isAppDark(activity), targetId,
            isShowcase, clawType, closeOnBack
        )
        Log.d("ClawChatRoute", "open: route=$route, activity=$activity")
        FlutterPageRoute.open(activity, route)
    }
}
