/*
 * Holds a news list that only a JSON reader can fill: there are no setters or constructors, so
 * every field stays null until parsing writes it, and NewsListBean gives read-only access to one
 * article's title, text, url, source name, source icon and image.
 */
package com.torrator.qingyan.bean;

import java.util.List;

/**
 * The news list that the news and PPT dialogs show.
 */
public class NewsData {
    private List<NewsListBean> newsList;

    /**
     * Returns the stored list itself, not a copy, and null when the key was absent.
     */
    public List<NewsListBean> getNewsList() {
        return newsList;
    }

    public static class NewsListBean {
        private String title;
        private String info;
        private String url;
        private String media;
        private String media_icon_link;
        private String ori_image_path;

        public String getTitle() {
            return title;
        }

        public String getInfo() {
            return info;
        }

        public String getUrl() {
            return url;
        }

        public String getMedia() {
            return media;
        }

        public String getMedia_icon_link() {
            return media_icon_link;
        }

        public String getOri_image_path() {
            return ori_image_path;
        }
    }
}
