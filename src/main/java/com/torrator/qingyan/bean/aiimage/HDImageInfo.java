package com.torrator.qingyan.bean.aiimage;

/**
 * The HD version of a generated image.
 */
public class HDImageInfo {
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
