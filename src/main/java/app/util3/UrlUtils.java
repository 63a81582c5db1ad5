/*
 * String helpers for URLs: appending UTF-8 encoded query parameters, taking the last path segment
 * of a Uri, and reducing a URL to its host plus any non-default port. The append methods choose
 * "?" or "&" by whether the base already holds a "?", skip empty values, and return "" for an
 * empty base. getDomain returns "" for URLs without a host and for syntax errors.
 */
package app.util3;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import app.logging.Logger;

/**
 * URL工具类
 * 用于处理URL相关操作，如参数拼接、编码等
 */
public abstract class UrlUtils {

    /**
     * 拼接URL查询参数
     * @param baseUrl 基础URL
     * @param key 参数名
     * @param value 参数值
     * @return 拼接后的URL
     */
    public static String appendQueryParam(String baseUrl, String key, String value) {
        // A null or empty base gives "", not null.
        if (TextUtils.isEmpty(baseUrl)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(baseUrl);
        // Any "?" anywhere in the base makes the next parameter start with "&".
        boolean hasQueryParam = baseUrl.contains("?");
        try {
            // A null or empty value adds nothing. The key is not encoded; the value is, e.g.
            // ("/p", "q", "a b") gives "/p?q=a+b".
            if (!TextUtils.isEmpty(value)) {
                stringBuilder.append(hasQueryParam ? "&" : "?");
                stringBuilder.append(key + "=");
                stringBuilder.append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * 拼接图片尺寸相关查询参数
     * @param baseUrl 基础URL
     * @param imageSize 图片尺寸
     * @param imageWidth 图片宽度
     * @param imageHeight 图片高度
     * @return 拼接后的URL
     */
    public static String appendImageQueryParams(String baseUrl, String imageSize, String imageWidth, String imageHeight) {
        if (TextUtils.isEmpty(baseUrl)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(baseUrl);
        boolean hasQueryParam = baseUrl.contains("?");
        try {
            if (!TextUtils.isEmpty(imageSize)) {
                stringBuilder.append(hasQueryParam ? "&" : "?");
                stringBuilder.append("imageSize=");
                stringBuilder.append(URLEncoder.encode(imageSize, "UTF-8"));
                // After the first parameter is added, later ones use "&": base "/i", size "L",
                // empty width and height "600" give "/i?imageSize=L&imageHeight=600".
                hasQueryParam = true;
            }
            if (!TextUtils.isEmpty(imageWidth)) {
                stringBuilder.append(hasQueryParam ? "&" : "?");
                stringBuilder.append("imageWidth=");
                stringBuilder.append(URLEncoder.encode(imageWidth, "UTF-8"));
                hasQueryParam = true;
            }
            if (!TextUtils.isEmpty(imageHeight)) {
                stringBuilder.append(hasQueryParam ? "&" : "?");
                stringBuilder.append("imageHeight=");
                stringBuilder.append(URLEncoder.encode(imageHeight, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * 获取URL的最后一段路径
     * @param uri URI
     * @return 最后一段路径
     */
    public static String getLastPathSegment(Uri uri) {
        // uri must not be null. Path "/a/b.png" gives "b.png", "/dir/" gives "", and a null path
        // or one without "/" gives null.
        String path = uri.getPath();
        if (path != null && path.contains("/")) {
            return path.substring(path.lastIndexOf('/') + 1);
        }
        return null;
    }

    /**
     * 获取URL的域名
     * @param url URL
     * @return 域名
     */
    public static String getDomain(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            int port = uri.getPort();

            if (host != null) {
                // -1 means the URL has no port; 80 and 443 are dropped whatever the scheme, so
                // port 443 gives just the host while port 8443 gives "host:8443".
                if (port == -1 || port == 80 || port == 443) {
                    return host;
                } else {
                    return host + ":" + port;
                }
            } else {
                // Relative URLs and some unusual authorities parse without a host and give "".
                return "";
            }
        } catch (URISyntaxException e) {
            Logger.error("UrlUtils , failed to getDomain, e:" + e.getMessage());
            return "";
        }
    }
}
