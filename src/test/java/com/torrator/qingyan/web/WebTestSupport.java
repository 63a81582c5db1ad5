package com.torrator.qingyan.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the web tests need around the app: the gallery (MediaStore), WeChat installed, a failed page load, waiting for background work. */
public final class WebTestSupport {
    private WebTestSupport() {
    }

    /** A load of url fails as when its server can't be reached: the client's onReceivedError, then progress 100. */
    public static void failLoad(WebView webView, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> "getUrl".equals(m.getName())
                        ? Uri.parse(url) : m.getReturnType() == boolean.class ? Boolean.TRUE : null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    }

    /** The system gallery (MediaStore's "media" provider): keeps each inserted row and its file. */
    public static class Gallery extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        static void install(Context context) {
            rows.clear();
            Robolectric.setupContentProvider(Gallery.class, "media");
        }

        static File fileOf(Context context, int row) {
            return new File(context.getCacheDir(), "gallery-" + row);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).putAll(values);
            return 1;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = fileOf(getContext(), Integer.parseInt(uri.getLastPathSegment()));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** WeChat installed, signed as the open SDK checks (its own WX_APP_SIGNATURE). */
    static void installWeChat(Context context) throws ReflectiveOperationException {
        java.lang.reflect.Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(wx);
    }

    /** The Weibo SDK loads a native library when its SSO class loads; on the JVM that part is skipped. */
    @Implements(className = "com.weibo.ssosdk.WeiboSsoSdk", isInAndroidSdk = false)
    public static class ShadowWeiboSsoSdk {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    /** Runs the main looper until done (background work such as HTTP calls posts back to it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
