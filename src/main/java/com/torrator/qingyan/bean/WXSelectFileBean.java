package com.torrator.qingyan.bean;

/**
 * A file that the WeChat mini program returns after the user picked it.
 */
public class WXSelectFileBean {
    public String file_name;
    public long file_size;
    public long content_length;
    public String file_type;
    public String file_url;
}
