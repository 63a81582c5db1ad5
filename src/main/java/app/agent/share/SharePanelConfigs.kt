/*
 * Maps an agent status code to the ordered list of share-panel entries for that status. Each entry
 * pairs a string identifier with a Chinese label and a drawable icon. A few entries are held once
 * as private values and reused across branches, while the rest are built afresh in their branch on
 * every call. Codes are matched as exact strings, and any code not listed falls back to the widest
 * list.
 */
package app.agent.share

import com.torrator.qingyan.R
import com.torrator.qingyan.bean.share.AgentSharePanelConfig

/**
 * 分享面板配置提供类
 */
object SharePanelConfigs {
    /**
     * Moments entry for link sharing; its "_image" twin below differs only in the identifier, so
     * label and icon alone cannot tell the two apart.
     */
    private val momentsConfig =
        AgentSharePanelConfig("WXOnline", "朋友圈", R.drawable.icon_moments)
    private val momentsImageConfig =
        AgentSharePanelConfig("WXOnline_image", "朋友圈", R.drawable.icon_moments)

    /**
     * WeChat friend entry; as with Moments, the image variant that follows keeps the label and
     * icon and changes only the identifier.
     */
    private val wechatConfig =
        AgentSharePanelConfig("chat", "微信好友", R.drawable.icon_wechat)
    private val wechatImageConfig =
        AgentSharePanelConfig("chat_image", "微信好友", R.drawable.icon_wechat)

    /**
     * Weibo has no image variant, so this one entry appears in both the link-style and the
     * image-style lists.
     */
    private val weiboConfig =
        AgentSharePanelConfig("weibo", "微博", R.drawable.icon_weibo)

    /**
     * Used only by status "19", the one list that offers Xiaohongshu.
     */
    private val xiaohongshuConfig =
        AgentSharePanelConfig("xhs", "小红书", R.drawable.icon_xhs)

    private val copyLinkConfig =
        AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link)

    /**
     * Returns a new list on every call, in the order written in the matching branch; inline
     * entries are new instances each time, while the private values above are shared between
     * calls.
     */
    fun getPanelConfigs(agentStatus: String): List<AgentSharePanelConfig> {
        // Codes sharing a list are grouped, e.g. "5", "6", "10" and "11" get image sharing plus
        // save-image. "1" and "12" spell out the same seven entries, "2" and "4" drop edit and
        // delete from that set, and "13" inserts remove-from-home-page before edit. "3" and "14"
        // offer only edit and delete, "17" only copy link. An unmatched code such as "18" reaches
        // else: the seven entries plus save-image, eight in all.
        return when (agentStatus) {
            "1" -> listOf(
                wechatConfig,
                weiboConfig,
                momentsConfig,
                AgentSharePanelConfig("card", "生成名片", R.drawable.icon_namecard),
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link),
                AgentSharePanelConfig("edit", "编辑", R.drawable.icon_edit),
                AgentSharePanelConfig("delete", "删除", R.drawable.icon_agent_delete)
            )

            "5", "6", "10", "11" -> listOf(
                wechatImageConfig,
                weiboConfig,
                momentsImageConfig,
                AgentSharePanelConfig("saveImage", "保存图片", R.drawable.icon_save_to_photo)
            )

            "2", "4" -> listOf(
                wechatConfig,
                weiboConfig,
                momentsConfig,
                AgentSharePanelConfig("card", "生成名片", R.drawable.icon_namecard),
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link)
            )

            "7", "9" -> listOf(
                wechatConfig,
                weiboConfig,
                momentsConfig,
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link)
            )

            "3" -> listOf(
                AgentSharePanelConfig("edit", "编辑", R.drawable.icon_edit),
                AgentSharePanelConfig("delete", "删除", R.drawable.icon_agent_delete)
            )

            "8" -> listOf(
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link),
                wechatConfig,
                weiboConfig,
                momentsConfig
            )

            "12" -> listOf(
                wechatConfig,
                weiboConfig,
                momentsConfig,
                AgentSharePanelConfig("card", "生成名片", R.drawable.icon_namecard),
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link),
                AgentSharePanelConfig("edit", "编辑", R.drawable.icon_edit),
                AgentSharePanelConfig("delete", "删除", R.drawable.icon_agent_delete)
            )

            "13" -> listOf(
                wechatConfig,
                weiboConfig,
                momentsConfig,
                AgentSharePanelConfig("card", "生成名片", R.drawable.icon_namecard),
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link),
                AgentSharePanelConfig(
                    "deleteFromHomePage",
                    "从首页移除",
                    R.drawable.icon_remove_agent_from_homepage
                ),
                AgentSharePanelConfig("edit", "编辑", R.drawable.icon_edit),
                AgentSharePanelConfig("delete", "删除", R.drawable.icon_agent_delete)
            )

            "14" -> listOf(
                AgentSharePanelConfig("edit", "编辑", R.drawable.icon_edit),
                AgentSharePanelConfig("delete", "删除", R.drawable.icon_agent_delete)
            )

            "15" -> listOf(
                AgentSharePanelConfig(
                    "deleteFromHomePage",
                    "从首页移除",
                    R.drawable.icon_remove_agent_from_homepage
                ),
                AgentSharePanelConfig("edit", "编辑", R.drawable.icon_edit),
                AgentSharePanelConfig("delete", "删除", R.drawable.icon_agent_delete)
            )

            "16" -> listOf(
                wechatImageConfig,
                weiboConfig,
                momentsImageConfig
            )

            "17" -> listOf(
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link)
            )

            "19" -> mutableListOf(
                AgentSharePanelConfig("saveImage", "保存图片", R.drawable.icon_save_to_photo),
                wechatImageConfig,
                xiaohongshuConfig,
                weiboConfig,
                momentsImageConfig
            )

            "20" -> listOf(
                copyLinkConfig,
                wechatConfig,
                momentsConfig
            )

            "21" -> listOf(
                wechatImageConfig,
                weiboConfig,
                momentsImageConfig,
                AgentSharePanelConfig("saveImage", "保存图片", R.drawable.icon_save_to_photo)
            )

            else -> listOf(
                wechatConfig,
                weiboConfig,
                momentsConfig,
                AgentSharePanelConfig("card", "生成名片", R.drawable.icon_namecard),
                AgentSharePanelConfig("copyLink", "复制链接", R.drawable.icon_link),
                AgentSharePanelConfig("edit", "编辑", R.drawable.icon_edit),
                AgentSharePanelConfig("delete", "删除", R.drawable.icon_agent_delete),
                AgentSharePanelConfig("saveImage", "保存图片", R.drawable.icon_save_to_photo),
            )
        }
    }
}
