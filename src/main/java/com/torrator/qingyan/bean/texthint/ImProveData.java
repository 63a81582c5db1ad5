package com.torrator.qingyan.bean.texthint;

import java.util.List;

/**
 * Search hints for a typed text: the matching documents and, filled in by the app, their titles.
 */
public class ImProveData {
    private List<DocBean> doc;
    private List<String> titles;

    public List<DocBean> getDoc() {
        return doc;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    @Override
    public String toString() {
        return "ImProveData{doc=" + doc + ", titles=" + titles + "}";
    }

    /**
     * A document with its conditions (condition and condition_text go together by index); the
     * app gives it an id and builds its condition list.
     */
    public static class DocBean {
        private String id;
        private String title;
        private List<String> condition;
        private List<String> condition_text;
        private List<Condition> conditionList;

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getCondition() {
            return condition;
        }

        public List<String> getCondition_text() {
            return condition_text;
        }

        public void setConditionList(List<Condition> conditionList) {
            this.conditionList = conditionList;
        }
    }
}
