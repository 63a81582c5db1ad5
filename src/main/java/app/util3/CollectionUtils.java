package app.util3;

import java.util.Collection;

public abstract class CollectionUtils {
    /**
     * 判断集合是否为空（包含 null 和空集合）。
     *
     * @param collection 待判断集合
     * @return true 表示集合为 null 或没有元素
     */
    public static boolean isCollectionEmpty(Collection collection) {
        // Null and a collection with no elements both count as empty.
        return collection == null || collection.isEmpty();
    }

    /**
     * 同 isCollectionEmpty：null 或没有元素时为 true。
     */
    public static boolean isEmpty(Collection collection) {
        return isCollectionEmpty(collection);
    }
}
