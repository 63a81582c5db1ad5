/*
 * Supplies fixed lists of Chinese labels as Tag or RatingCategoryBean objects through companion
 * functions, so callers need no TagsData instance. No function takes arguments or keeps state, and
 * each builds a new list of new objects on every call, so call order does not matter and one
 * caller's changes never reach another's. Several functions repeat the same label text in both
 * types, so a label change has to be made in each copy.
 */
package com.torrator.qingyan.bean.news

import com.torrator.qingyan.bean.RatingCategoryBean

class TagsData {
    companion object {
        /**
         * Returns fifteen tags in the listed order, built with the one-argument Tag constructor,
         * so any other Tag fields take whatever defaults Tag declares.
         */
        fun generateDefaultNewsTags(): List<Tag> {
            return listOf(
                Tag("互联网"),
                Tag("大模型"),
                Tag("AIGC"),
                Tag("ChatGLM"),
                Tag("示例科技"),
                Tag("人工智能"),
                Tag("ChatGPT"),
                Tag("OpenAI"),
                Tag("数字人"),
                Tag("自动驾驶"),
                Tag("人脸识别"),
                Tag("信息安全"),
                Tag("物联网"),
                Tag("新能源"),
                Tag("智慧医疗"),
            )
        }

        /**
         * Ten entries: two pass 0 as the second argument and the other eight pass 1, and each 0
         * entry is followed by the 1 entries listed before the next 0, so list order keeps them
         * grouped.
         */
        fun generateFeedbacks():List<RatingCategoryBean>{
            return listOf(
                RatingCategoryBean("需求理解", 0),
                RatingCategoryBean("没理解问题", 1),
                RatingCategoryBean("没完成要求", 1),
                RatingCategoryBean("回复质量", 0),
                RatingCategoryBean("有事实性错误", 1),
                RatingCategoryBean("内容太啰嗦", 1),
                RatingCategoryBean("逻辑不清晰", 1),
                RatingCategoryBean("重复输出/截断", 1),
                RatingCategoryBean("遗忘上文信息", 1),
                RatingCategoryBean("语言风格不喜欢", 1),
            )
        }

        /**
         * Built with mutableListOf but returned as List, so callers see it as read-only unless
         * they cast it.
         */
        fun generateNegativeFeedbacks(): List<Tag> {
            return mutableListOf(
                Tag("还不够好"),
                Tag("与问题无关"),
                Tag("内容不准确"),
                Tag("有不实信息"),
                Tag("错误的价值观导向"),
                Tag("存在偏见歧视"),
                Tag("侵犯他人权益"),
            )
        }

        /**
         * Same labels as generateHaiPaiPhotoMistake but as Tag objects; the first label is the
         * only one missing from generateHaiPaiJieTiTags.
         */
        fun generateHaiPaiCuoTiJieXiTags(): List<Tag> {
            return listOf(
                Tag("纠错失败"),
                Tag("解析不对"),
                Tag("解析难懂"),
                Tag("解析冗余"),
                Tag("答案错误"),
            )
        }

        /**
         * The labels of generateHaiPaiCuoTiJieXiTags after its first, in the same order;
         * generateHaiPaiPhotoQuestion repeats them as RatingCategoryBean.
         */
        fun generateHaiPaiJieTiTags(): List<Tag> {
            return listOf(
                Tag("解析不对"),
                Tag("解析难懂"),
                Tag("解析冗余"),
                Tag("答案错误"),
            )
        }

        /**
         * Labels match generateHaiPaiEnglish one for one, so an edit to either list must be copied
         * to the other.
         */
        fun generateHaiPaiEnglishTags(): List<Tag> {
            return listOf(
                Tag("词汇句型太难"),
                Tag("词汇句型太简单"),
                Tag("词数不够"),
                Tag("词数太多"),
                Tag("内容要点不符合需求"),
            )
        }

        fun generateHaiPaiEnglish(): List<RatingCategoryBean> {
            return listOf(
                RatingCategoryBean("词汇句型太难", 1),
                RatingCategoryBean("词汇句型太简单", 1),
                RatingCategoryBean("词数不够", 1),
                RatingCategoryBean("词数太多", 1),
                RatingCategoryBean("内容要点不符合需求", 1),
            )
        }

        fun generateHaiPaiPhotoMistake(): List<RatingCategoryBean> {
            return listOf(
                RatingCategoryBean("纠错失败", 1),
                RatingCategoryBean("解析不对", 1),
                RatingCategoryBean("解析难懂", 1),
                RatingCategoryBean("解析冗余", 1),
                RatingCategoryBean("答案错误", 1),
            )
        }

        fun generateHaiPaiPhotoQuestion(): List<RatingCategoryBean> {
            return listOf(
                RatingCategoryBean("解析不对", 1),
                RatingCategoryBean("解析难懂", 1),
                RatingCategoryBean("解析冗余", 1),
                RatingCategoryBean("答案错误", 1),
            )
        }

        /**
         * Four entries, each passing 1 as the second argument.
         */
        fun generateMemory(): List<RatingCategoryBean> {
            return listOf(
                RatingCategoryBean("记录有误", 1),
                RatingCategoryBean("信息过多", 1),
                RatingCategoryBean("遗漏重要信息", 1),
                RatingCategoryBean("隐私担忧", 1),
            )
        }

        /**
         * Sample data: four tags each built with 1 and true; the second label is one phrase
         * repeated many times.
         */
        fun mockUserTagGroupData(): List<Tag> {
            val list = mutableListOf<Tag>()
            list.add(Tag("ChatGPT", 1, true))
            list.add(Tag("大模型大模型大模型大模型大模型大模型大模型大模型", 1, true))
            list.add(Tag("AIGC", 1, true))
            list.add(Tag("人工智能", 1, true))
            return list
        }

        /**
         * Starts with the same four true tags as mockUserTagGroupData, then adds four with false;
         * the lists are built separately, so changing one leaves the other as is.
         */
        fun mockAllTagGroupData(): List<Tag> {
            val list = mutableListOf<Tag>()
            list.add(Tag("ChatGPT", 1, true))
            list.add(Tag("大模型大模型大模型大模型大模型大模型大模型大模型", 1, true))
            list.add(Tag("AIGC", 1, true))
            list.add(Tag("人工智能", 1, true))
            list.add(Tag("广告创意", 1, false))
            list.add(Tag("机器人", 1, false))
            list.add(Tag("互联网", 1, false))
            list.add(Tag("自媒体人", 1, false))
            return list
        }
    }
}
