/*
 * Sorts web request URLs into tracking endpoints and static files, with one method working on the
 * raw URL string and one on a WebResourceRequest.
 */
package app.util;

import android.webkit.WebResourceRequest;

public abstract class WebResourceFilter {

    /**
     * These are plain case-sensitive string checks on the whole URL. A query or fragment defeats
     * the suffix match, so "a.png?v=1" does not match. The suffixes need no dot, so any URL ending
     * in "js", such as one ending in "cjs", also matches. A null url throws.
     */
    public static boolean isTrackingOrStaticUrl(String url) {
        return url.startsWith("https://tracking-jmlink.jpush.cn/jmlink-tracking")
                || url.startsWith("https://stats.example/bdms/p.gif")
                || url.startsWith("http://stats.example/bdms/p.gif")
                || url.startsWith("https://errors-test.example/")
                || url.endsWith("icon")
                || url.endsWith("bmp")
                || url.endsWith("jpeg")
                || url.endsWith("jpg")
                || url.endsWith("png")
                || url.endsWith("svg")
                || url.endsWith("webp")
                || url.endsWith("css")
                || url.endsWith("js")
                || url.endsWith("json")
                || url.endsWith("eot")
                || url.endsWith("otf")
                || url.endsWith("ttf")
                || url.endsWith("pdf")
                || url.endsWith("woff")
                || url.endsWith("gif")
                || url.endsWith("woff2")
                || url.endsWith("mp4");
    }

    public static boolean isStaticResource(WebResourceRequest request) {
        // Relies on UrlExtensions.extractExtension to isolate the extension. This list has no gif,
        // woff2 or mp4, so the two methods can give different answers for the same URL.
        String url = request.getUrl().toString();
        String extension = UrlExtensions.extractExtension(url);
        return "ico".equals(extension) || "bmp".equals(extension) || "jpeg".equals(extension) || "jpg".equals(extension) || "png".equals(extension) || "svg".equals(extension) || "webp".equals(extension) || "css".equals(extension) || "js".equals(extension) || "json".equals(extension) || "eot".equals(extension) || "otf".equals(extension) || "ttf".equals(extension) || "pdf".equals(extension) || "woff".equals(extension);
    }

}
