/*
 * Checks URL hosts and joins relative paths onto a base URL. safeJoin decodes the path with
 * decodeRepeatedly, screens it with hasDangerousChars, joins it, then compares hosts through
 * extractHost. Any rejection logs and returns null.
 */
package app.util3;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;

import app.logging.Logger;

public abstract class UrlGuard {

  private static final String TAG = "H5UrlGuard";

  public static boolean isTrustedHost(String url) {
    String host = extractHost(url);
    if (TextUtils.isEmpty(host)) {
      return false;
    }
    // Exact host or a subdomain: "m.app.example" passes, but "notapp.example" does not, because
    // the suffix check needs the leading dot.
    return host.equals("app.example") || host.endsWith(".app.example");
  }

  /** A page of the app's own: a trusted host, or the host of the app's H5 base URL (AppConfig.baseUrl). */
  public static boolean isAppPage(String url) {
    String host = extractHost(url);
    // A URL without a host is never an app page.
    return isTrustedHost(url) || (host != null && host.equals(extractHost(AppConfig.getInstance().baseUrl)));
  }

  public static String safeJoin(String base, String rawPath) {
    if (TextUtils.isEmpty(base) || TextUtils.isEmpty(rawPath)) {
      Logger.l(TAG, "safeJoin rejected: base or path empty");
      return null;
    }
    String decoded = decodeRepeatedly(rawPath);
    if (decoded == null || hasDangerousChars(decoded)) {
      Logger.l(TAG, "safeJoin rejected: dangerous path=" + rawPath + ", decoded=" + decoded);
      return null;
    }
    String appended;
    if (!base.endsWith("/") && !decoded.startsWith("/")) {
      appended = base + "/" + decoded;
    } else {
      String suffix = decoded;
      if (decoded.startsWith("/") && base.endsWith("/")) {
        suffix = decoded.substring(1);
      }
      appended = base + suffix;
    }
    String baseHost = extractHost(base);
    String finalHost = extractHost(appended);
    // Rejects a joined URL whose host is missing or differs from the base's host.
    if (TextUtils.isEmpty(finalHost) || !TextUtils.equals(baseHost, finalHost)) {
      Logger.l(TAG, "safeJoin rejected: host escaped, baseHost=" + baseHost + ", finalHost=" + finalHost + ", url=" + appended);
      return null;
    }
    return appended;
  }

  public static boolean hasDangerousChars(String s) {
    // Lowercasing makes the prefix checks case-insensitive; "@", backslash and line breaks are
    // checked on the original text.
    String lower = s.toLowerCase();
    return lower.startsWith("//")
        || lower.startsWith("http://")
        || lower.startsWith("https://")
        || lower.startsWith("javascript:")
        || lower.startsWith("data:")
        || lower.startsWith("file:")
        || lower.contains("://")
        || s.contains("@")
        || s.contains("\\")
        || s.contains("\n")
        || s.contains("\r");
  }

  public static String decodeRepeatedly(String path) {
    String current = path;
    // Stops early once a decode changes nothing. For example, "a%252F" becomes "a%2F", then "a/",
    // and the third round returns it. URLDecoder also turns "+" into a space, and a malformed
    // escape such as a lone "%" throws and yields null.
    for (int i = 0; i < 3; i++) {
      String decoded;
      try {
        decoded = URLDecoder.decode(current, "UTF-8");
      } catch (Exception e) {
        Logger.l(TAG, "decode failed: " + e.getMessage());
        return null;
      }
      if (TextUtils.equals(decoded, current)) {
        return decoded;
      }
      current = decoded;
    }
    // The result is accepted only if one more decode leaves it unchanged.
    try {
      if (TextUtils.equals(URLDecoder.decode(current, "UTF-8"), current)) {
        return current;
      }
    } catch (Exception e) {
      return null;
    }
    Logger.l(TAG, "decode not stable after 3 rounds");
    return null;
  }

  public static String extractHost(String url) {
    if (TextUtils.isEmpty(url)) {
      return null;
    }
    try {
      String host = Uri.parse(url).getHost();
      return host == null ? null : host.toLowerCase();
    } catch (Throwable t) {
      return null;
    }
  }
}
