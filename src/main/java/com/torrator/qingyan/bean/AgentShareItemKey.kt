/*
 * String constants used as keys for agent share and action items. Because they are compile-time
 * constants, any code that checks an item compares these exact string values, so each new key
 * needs its own distinct string.
 */
package com.torrator.qingyan.bean

class AgentShareItemKey {
    companion object {
        const val AGENT_SHARE_WEIBO = "weibo"
        const val AGENT_SHARE_XHS = "xhs"
        const val AGENT_SHARE_WX_ONLINE = "WXOnline"
        const val AGENT_SHARE_COPY_LINK = "copyLink"
        const val AGENT_SHARE_CHAT = "chat"
        const val AGENT_SHARE_SAVE_IMAGE = "saveImage"
        const val AGENT_SHARE_MORE = "more"

        const val AGENT_SHARE_ADD_HOME = "addHome"
        const val AGENT_SHARE_DELETE_FROM_HOME_PAGE = "deleteFromHomePage"

        const val AGENT_SHARE_EDIT = "edit"
        const val AGENT_SHARE_DELETE = "delete"



        /**
         * The image keys add an "_image" suffix to a base key, so they never match the plain chat
         * or WXOnline keys.
         */
        const val AGENT_IMAGE_SHARE_CHAT = "chat_image"
        const val AGENT_IMAGE_SHARE_WX_ONLINE = "WXOnline_image"
        const val AGENT_SHARE_CARD = "card"
    }
}
