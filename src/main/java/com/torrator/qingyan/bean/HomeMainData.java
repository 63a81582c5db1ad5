package com.torrator.qingyan.bean;

/**
 * The home page data that the header is bound from.
 */
public class HomeMainData {
    private MainItemLogoData mainItemLogoData;

    public MainItemLogoData getMainItemLogoData() {
        return mainItemLogoData;
    }

    public void setMainItemLogoData(MainItemLogoData mainItemLogoData) {
        this.mainItemLogoData = mainItemLogoData;
    }
}
