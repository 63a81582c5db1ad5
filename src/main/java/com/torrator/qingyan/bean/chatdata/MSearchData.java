package com.torrator.qingyan.bean.chatdata;

import java.util.ArrayList;
import java.util.List;

/**
 * One multi-search of an answer: what it looks for (description and queries, parsed from the
 * msearch call), the results it opened (ids), and their citations and sources.
 */
public class MSearchData {
    private String description;
    private List<String> queries;
    private String[] ids;
    private List<ChatLeftData.PartsBean.MetaDataBeanX.CitationsBean> citations;
    private ArrayList<ChatLeftData.MetaDataList> metaDataList;

    public MSearchData() {
    }

    public MSearchData(String description, List<String> queries) {
        this.description = description;
        this.queries = queries;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getQueries() {
        return queries;
    }

    public String[] getIds() {
        return ids;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }

    public List<ChatLeftData.PartsBean.MetaDataBeanX.CitationsBean> getCitations() {
        return citations;
    }

    public void setCitations(List<ChatLeftData.PartsBean.MetaDataBeanX.CitationsBean> citations) {
        this.citations = citations;
    }

    public ArrayList<ChatLeftData.MetaDataList> getMetaDataList() {
        return metaDataList;
    }

    public void setMetaDataList(ArrayList<ChatLeftData.MetaDataList> metaDataList) {
        this.metaDataList = metaDataList;
    }
}
