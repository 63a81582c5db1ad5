package com.torrator.qingyan.history.search

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util3.AgentTypeChecker
import app.util3.ThemeUtils
import app.util3.hide
import app.util3.throttleClicks
import app.util3.setVisible
import app.util3.show
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.history.SearchHistoryMessage
import viewbinding.ItemSearchHistoryBinding

class SearchHistoryResultHolder(
    private val binding: ItemSearchHistoryBinding,
    private val onItemLongClick: (position: Int) -> Unit,
    private val onItemClick: (position: Int) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Listeners are set once per holder. Position is read at event time, so a recycled holder
     * reports its current row.
     */
    init {
        // 长按点击事件
        binding.root.setOnLongClickListener {
            onItemLongClick.invoke(bindingAdapterPosition)
            // Returning true consumes the long press, so no click follows it.
            true
        }
        // 点击事件
        binding.root.throttleClicks {
            onItemClick.invoke(bindingAdapterPosition)
        }
    }

    // 是否包含高亮文本
    private fun String.containsHighLight(): Boolean {
        // Matches <em> tags case-insensitively and allows attributes. The lazy group keeps two
        // tags in one string separate, and DOT_MATCHES_ALL lets a tag span line breaks.
        val regex = """(?i)<em\b[^>]*>(.*?)</em>""".toRegex(RegexOption.DOT_MATCHES_ALL)
        return regex.findAll(this).toList().isNotEmpty()
    }

    // 获取需要高亮显示的字符
    private fun String.getHighlightString(context: Context): SpannableStringBuilder {
        // Runs of line breaks become one space, so "a\n\nb" becomes "a b".
        val cleanedString = replace("[\\r\\n]+".toRegex(), " ")
        val ssBuilder = SpannableStringBuilder()
        val regex = """(?i)<em\b[^>]*>(.*?)</em>""".toRegex(RegexOption.DOT_MATCHES_ALL)
        var lastEnd = 0
        val highlightColor = context.getColor(R.color.text_blue1)
        // Text between tags is copied plain and tag contents are coloured, with the tags dropped.
        // For example, "x<em>ab</em>y" gives "xaby" with a span over 1 to 3.
        for (matchResult in regex.findAll(cleanedString)) {
            if (matchResult.range.first > lastEnd) {
                val unmatchedPart = cleanedString.substring(lastEnd, matchResult.range.first)
                ssBuilder.append(unmatchedPart)
            }
            val highlightText = (matchResult.groupValues.getOrNull(1)) ?: ""

            val start = ssBuilder.length
            ssBuilder.append(highlightText)
            val end = ssBuilder.length
            // Empty tag contents add nothing and get no span.
            if (end > start) {
                ssBuilder.setSpan(
                    ForegroundColorSpan(highlightColor),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // range.last is inclusive, so adding 1 steps past the closing tag.
            lastEnd = matchResult.range.last + 1
        }
        if (lastEnd < cleanedString.length) {
            val unmatchedPart = cleanedString.substring(lastEnd, cleanedString.length)
            ssBuilder.append(unmatchedPart)
        }
        return ssBuilder
    }

    // 获取需要展示的内容
    private fun getShouldShowContent(message: SearchHistoryMessage): String? {
        val answer = message.answer
        val prompt = message.prompt

        if (answer.isNullOrEmpty() && prompt.isNullOrEmpty()) {
            return null
        }

        // The answer is preferred over the prompt. Only text containing a highlight is shown, and
        // otherwise the content line is hidden.
        if (!answer.isNullOrEmpty() && answer.containsHighLight()) {
            return answer
        }
        if (!prompt.isNullOrEmpty() && prompt.containsHighLight()) {
            return prompt
        }
        return null
    }

    fun bind(item: SearchHistoryItem.SearchResultItem) {
        val data = item.data
        val binding = this.binding
        val conversationList = data.messages
        // The title colour is reset on every bind according to the current theme.
        if (ThemeUtils.isDarkMode()) {
            binding.tvTitle.setTextColor(binding.root.context.getColor(R.color.color_search_input_text))
        } else {
            binding.tvTitle.setTextColor(binding.root.context.getColor(R.color.text_b1))
        }
        binding.tvTitle.text =
            data.title.getHighlightString(binding.root.context)
        // The avatar, content, time and count views are updated only when there is at least one
        // message.
        if (conversationList.isNotEmpty()) {
            val first = conversationList.first()
            if (!first.avatar.isNullOrEmpty() && !AgentTypeChecker.isDefaultAssistant(data.assistantId)) {
                binding.ivAvatar.show()
                Glide.with(binding.root.context)
                    .load(first.avatar)
                    .transform(CircleCrop())
                    .into(binding.ivAvatar)
            } else {
                binding.ivAvatar.hide()
            }
            val shouldShowContent = getShouldShowContent(first)
            if (shouldShowContent == null) {
                binding.tvContent.hide()
            } else {
                binding.tvContent.show()
                binding.tvContent.text = shouldShowContent.getHighlightString(binding.root.context)
            }
            // 显示时间
            if (data.status == 1) {
                binding.tvTime.text = binding.root.context.getString(R.string.answering)
            } else {
                binding.tvTime.text = first.time
            }
            // 关联会话条数
            if (conversationList.size > 1) {
                binding.tvRelativeTips.show()
                binding.tvRelativeTips.text = binding.root.context.getString(
                    R.string.relative_conversation_num,
                    conversationList.size - 1
                )
            } else {
                binding.tvRelativeTips.hide()
            }
        }
        // 4o标志
        if (data.is4o) {
            binding.ivAvatar.setImageDrawable(
                ContextCompat.getDrawable(
                    binding.root.context,
                    R.drawable.icon_history_4o_flag
                )
            )
            binding.ivAvatar.show()
        }
        // 订阅未读标记
        val metaData = data.metaData
        // The unread mark shows only when metadata exists and is not marked read.
        binding.ivUnread.setVisible(metaData != null && !metaData.subscribeIsRead)

    }
}
