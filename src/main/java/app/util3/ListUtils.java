package app.util3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListUtils {

    /**
     * 从List中随机取最多count个元素并返回
     * @param list       原始数据列表
     * @param count      需要返回的数据数量
     * @param <T>        数据类型，允许为任意类型
     * @return           随机取的元素列表
     */
    public static <T> List<T> takeRandomSubset(List<T> list, int count) {
        // Null or empty input returns an immutable empty list.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        // 确保取的元素不超过list的大小
        int subsetSize = Math.min(count, list.size());

        // 创建一个列表的副本
        List<T> shuffledList = new ArrayList<>(list);
        Collections.shuffle(shuffledList);

        // 返回随机选择的前subsetSize个元素
        return shuffledList.subList(0, subsetSize);
    }
}
