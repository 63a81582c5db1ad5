/*
 * Declares paged lookups of image and video URL strings. Provider holds one replaceable static
 * instance, which starts as Default. Default builds placeholder URLs from the page number and item
 * index and makes no network call.
 */
package com.torrator.qingyan.history;

import java.util.ArrayList;
import java.util.List;

public interface MyWorksRepository {
    List<String> fetchImages(int page, int pageSize);
    List<String> fetchVideos(String type,int page, int pageSize);

    /** 单例入口：默认走 Default 实现，需要时可 set 替换 */
    class Provider {
        private static MyWorksRepository instance = new Default();

        public static MyWorksRepository get() {
            return instance;
        }

        /**
         * Replaces the instance for all later get() callers. Callers that already got the old
         * instance keep it.
         */
        public static void set(MyWorksRepository repo) {
            instance = repo;
        }
    }

    /** 默认实现（占位数据） */
    class Default implements MyWorksRepository {
        @Override
        public List<String> fetchImages(int page, int pageSize) {
            List<String> data = new ArrayList<>();
            for (int i = 0; i < pageSize; i++) {
                // The id is page*100+i. For example, page 2 with pageSize 3 gives 200, 201 and
                // 202. Pages stay apart only while pageSize is at most 100, and a pageSize of 0 or
                // less returns an empty list.
                data.add("https://picsum.photos/300/300?image=" + (page * 100 + i));
            }
            return data;
        }

        @Override
        public List<String> fetchVideos(String type, int page, int pageSize) {
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < pageSize; i++) {
                // The type argument does not affect the result. It uses the same id scheme as
                // fetchImages at a larger image size.
                urls.add("https://picsum.photos/400/400?image=" + (page * 100 + i));
            }
            return urls;
        }
    }
}
