// Stand-in for the JiGuang JVerification one-tap login SDK (not served): no carrier login is possible here.
package cn.jiguang.verifysdk.api;

/** One agreement shown on the login page: its name (the text shown), its page and the separator before it. */
public class PrivacyBean {
    private final String name;
    private final String url;
    private final String separator;

    public PrivacyBean(String name, String url, String separator) {
        this.name = name;
        this.url = url;
        this.separator = separator;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return name;
    }
}
