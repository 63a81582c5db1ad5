package com.torrator.qingyan.bean;

import java.util.List;

/**
 * Parameter of the web page's "openSelectFile" call: the file types the picker may offer.
 */
public class AgentOpenSelectFileTypeBean {
    private List<String> list;

    public List<String> getList() {
        return list;
    }
}
