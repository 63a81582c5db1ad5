/*
 * Gets a file extension from a URL string by dropping the fragment and the query, keeping the part
 * after the last slash and returning whatever follows its last dot.
 */
package app.util;

public abstract class UrlExtensions {

    /**
     * 提取 URL 的扩展名
     */
    public static String extractExtension(String url) {
        if (url == null || url.length() <= 0) return "";
        String urlExceptTag = url;
        int fragmentIndex = urlExceptTag.lastIndexOf('#');
        // A '#' or '?' is stripped only when it sits past index 0. For example,
        // "/a/file.tar.gz?v=1#top" gives "gz", while "/a/dir/" and "/a/readme" give "".
        if (fragmentIndex > 0) {
            urlExceptTag = urlExceptTag.substring(0, fragmentIndex);
        }
        int queryIndex = urlExceptTag.lastIndexOf('?');
        if (queryIndex > 0) {
            urlExceptTag = urlExceptTag.substring(0, queryIndex);
        }
        int lastSlashIndex = urlExceptTag.lastIndexOf('/');
        if (lastSlashIndex >= 0) {
            urlExceptTag = urlExceptTag.substring(lastSlashIndex + 1);
        }
        if (urlExceptTag.isEmpty()) return "";

        int lastDotIndex = urlExceptTag.lastIndexOf('.');
        if (lastDotIndex < 0) return "";
        return urlExceptTag.substring(lastDotIndex + 1);
    }

}
