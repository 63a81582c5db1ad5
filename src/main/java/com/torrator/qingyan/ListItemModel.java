/*
 * Holds one list row's title, subtitle, count, optional link and optional nested list, plus a
 * selected flag, and can copy itself. Each constructor sets only the fields it takes, so the rest
 * keep their defaults: subtitle "", count 0, selected false, url and items null.
 */
package com.torrator.qingyan;

import java.util.ArrayList;

public class ListItemModel implements Cloneable {
        public boolean selected;
        public String subtitle = "";
        public String title;
        public int count;

        public String getUrl() {
                return url;
        }

        public String url;

        public ArrayList getItems() {
                return items;
        }
        public ArrayList items;

        public ListItemModel(String title) {
                this.title = title;
        }

        public ListItemModel(String title, ArrayList items){
                this.title = title;
                this.items = items;
        }

        public ListItemModel(String title, String subtitle) {
                this.title = title;
                this.subtitle = subtitle;
        }

        public ListItemModel(String title, String subtitle, int count) {
                this.title = title;
                this.subtitle = subtitle;
                this.count = count;
        }

        public ListItemModel(String title, String subtitle, int count, String url) {
                this.title = title;
                this.subtitle = subtitle;
                this.count = count;
                this.url = url;
        }

        public String getSubtitle() {
                return this.subtitle;
        }

        public int getCount() {
                return this.count;
        }

        public String getTitle(){
                return this.title;
        }

        public boolean isSelected() {
                return this.selected;
        }

        @Override
        public ListItemModel clone()  {
                try {
                        ListItemModel cloned = (ListItemModel) super.clone();
                        return cloned;
                } catch (CloneNotSupportedException e) {
                        return this;
                }
        }
}
