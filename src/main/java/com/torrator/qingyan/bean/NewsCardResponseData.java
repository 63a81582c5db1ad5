package com.torrator.qingyan.bean;

/**
 * A data-helper card in the history list: product, update count and text, and whether it was read.
 */
public class NewsCardResponseData {
    public String product_name;
    public String content;
    public String update_number;
    public boolean is_read;
}
