package com.torrator.qingyan.bean.agent;

/**
 * One generated image of the user.
 */
public class itemData {
    private String id;
    private String image_url;

    public String getId() {
        return id;
    }

    public String getImage_url() {
        return image_url;
    }
}
