package com.torrator.qingyan.bean.agent;

import java.util.List;

/**
 * A page of the user's generated images; has_more is null when the server does not say.
 */
public class MyWorkDataResponse {
    private List<itemData> list;
    private Boolean has_more;

    public List<itemData> getList() {
        return list;
    }

    public Boolean getHas_more() {
        return has_more;
    }
}
