package com.torrator.qingyan.bean.chatdata;

import java.util.ArrayList;

/**
 * A multi-search step of an answer: its searches and their citations.
 */
public class ChatAlltoolsDataNew extends ChatLeftData {
    public ArrayList<ChatLeftData.PartsBean.MetaDataBeanX.CitationsBean> resultData;
    public ArrayList<MSearchData> mSearchDatas;
    public boolean isAnimation;
    public boolean isShowExpandContent;
}
