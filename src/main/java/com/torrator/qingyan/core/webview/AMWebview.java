/*
 * A compound view that inflates a layout holding a web view, a loading animation and a
 * network-error panel, configures the web view, and tracks loading to decide which panel to show.
 * loadUrl parses the URL, adds query and fragment parameters and records a start time. The inner
 * WebClient callbacks then write errors into shared fields (loadFailed, statusCode, errorMessage,
 * showNetworkError), and onProgressUpdate reads them to show or hide the error panel and notify
 * the reload listener. onPageFinished does its work once per load, guarded by pageFinished, which
 * loadUrl and reloadPage reset. If the render process dies, the web view is replaced by a new
 * instance, reconfigured through initWebView and reloaded at its last URL, while night-mode
 * changes push force-dark settings and a fresh location hash to the page.
 */
package com.torrator.qingyan.core.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import app.util.ChannelUtils;
import app.util.NetworkUtils;
import app.util.ScreenUtils;
import app.util.WebResourceFilter;

import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.CookieUtils;
import app.util3.DebugUtils;
import app.util3.ThemeUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.apmplus.hybrid.webview.HybridMonitorManager;
import com.torrator.qingyan.setting.GLMWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import to.WebResourceCache;

import app.logging.Logger;

/**
 * Extends LinearLayout so the inflated layout is attached directly under this view; callers reach
 * the inner web view through the public field or getWebView.
 */
public class AMWebview extends LinearLayout {
    /**
     * Replaced by a new instance in onRenderProcessGone and set to null by destroyWebView, so a
     * reference taken earlier may point at a destroyed view.
     */
    public GLMWebView webView;
    public ConstraintLayout container;
    public WebClient webViewClient;
    public NetworkErrorView networkErrorView;
    public RelativeLayout loadingLayout;
    public ProgressBar progressBar;
    public LottieAnimationView loadingAnimation;
    /**
     * Last progress value from the chrome client, 0 to 100; onLoadResource clears loadFailed only
     * while it is below 100, and onReceivedError puts it back to 0.
     */
    public long progress;
    public Context hostContext;
    /**
     * Counts every request seen by shouldInterceptRequest; cacheUrlNum counts those routed to the
     * resource cache. Both are logged and reset to zero when a page finishes.
     */
    public long totalUrlNum;
    public long cacheUrlNum;
    public FragmentManager fragmentManager;

    /**
     * The raw string given to loadUrl; url holds its parsed form, whose path and host feed the
     * analytics maps and whose path keys the resource cache.
     */
    public String currentUrl;
    public URL url;

    /**
     * The most recent HTTP and network errors; onProgressUpdate copies them into the failure
     * report.
     */
    public WebResourceResponse receivedHttpError;
    public WebResourceError receivedError;
    /**
     * Shared by both error callbacks, so it holds whichever error arrived last; onPageFinished
     * reports it only when loadFailed is set.
     */
    public int statusCode;
    public String errorMessage;
    ;
    /**
     * Guards onPageFinished so its work runs once per load; loadUrl and reloadPage set it back to
     * false.
     */
    public boolean pageFinished;
    public String webTypeName;
    public long loadStartTime;
    /**
     * Key/value pairs that callJsByHash writes into the location hash; loadUrl clears them so a
     * new page does not inherit the old page's values.
     */
    public Map extraParams;
    /**
     * Returned, wrapped in a builder, by buildUrl when the input URL is empty.
     */
    public final String defaultValue = "";
    public String errorTitle;
    public String errorSubtitle;
    /**
     * Set by the error callbacks only for errors that count as a page failure, and cleared at the
     * start of each load, on reload, after recreation, and while resources keep loading with
     * progress below 100.
     */
    public boolean loadFailed = false;
    /**
     * Handed to networkErrorView.setDefaultText; onReceivedError sets it true only for
     * file-not-found and bad-URL errors.
     */
    public boolean showNetworkError;

    public OnReloadListener reloadListener;

    /**
     * After this, webView is null: loadUrl, reloadPage and setForceDarkAllow use it without a
     * check, so they must not be called; callJsByHash returns early instead.
     */
    public void destroyWebView() {
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
    }

    public AMWebview.OnWebviewListener webViewListener;

    /**
     * Stops the looping animation started by startLoadingAnimation and hides its layout; called on
     * page finish and once progress reaches 90.
     */
    public void hideLoading() {
        loadingAnimation.cancelAnimation();
        loadingLayout.setVisibility(View.GONE);
    }

    public AMWebview.OnWebViewReCreateListener reCreateListener;

    public boolean pageLoaded;

    /**
     * Defaults to true and can be overridden by the XML attribute; it reaches the web view only
     * inside init, so setOnlyCopy afterwards changes this field alone.
     */
    public boolean onlyCopy = true;

    /**
     * Reads the boolean attribute through the theme with a default of true, logs a failed read,
     * and always recycles the TypedArray in finally.
     */
    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AMWebview, 0, 0);
        try {
            onlyCopy = typedArray.getBoolean(R.styleable.AMWebview_is_only_copy, true);
        } catch (Exception e) {
            Logger.e("", "failed to TypedArray getBoolean AMWebview_is_only_copy.", e);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * The code-only constructor reads no attributes, so onlyCopy keeps its default of true.
     */
    public AMWebview(Context context) {
        super(context);
        init(context);
    }

    public AMWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init because init passes onlyCopy to the web view.
        readAttributes(context, attrs);
        init(context);
    }

    public AMWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init(context);
    }

    /**
     * Binds the inflated child views by id, starts the loading animation, wires the error panel's
     * refresh to reloadPage, configures the web view and zeroes the request counters, timing the
     * whole set-up for the log.
     */
    public void init(Context context) {
        long startTime = System.currentTimeMillis();
        Logger.debug("");
        Analytics.getInstance().sendPerf("", "");
        LayoutInflater.from(context).inflate(R.layout.view_amwebview, this, true);
        this.hostContext = context;
        webView = (GLMWebView) findViewById(R.id.wv_amwebview_webview);
        container = (ConstraintLayout) findViewById(R.id.clContainer);
        webView.setOnlyCopy(onlyCopy);
        networkErrorView = (NetworkErrorView) findViewById(R.id.v_amwebview_network_error);
        loadingLayout = (RelativeLayout) findViewById(R.id.progress_bar_ll);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingAnimation = (LottieAnimationView) findViewById(R.id.iv_ing);

        // Started here so the loading view is already animating before any URL is loaded.
        startLoadingAnimation();
        // Tapping refresh on the error panel goes to reloadPage, which does nothing while the
        // network is unavailable.
        networkErrorView.setOnRefreshListener(this::reloadPage);
        this.initWebView();

        totalUrlNum = 0;
        cacheUrlNum = 0;
        long timeCost = System.currentTimeMillis() - startTime;
        Logger.i("", "Initialization took " + timeCost + "");
        Map params = new HashMap();
        params.put("", "");
        params.put("", "web_time_init");
        params.put("", timeCost + "");
    }

    /**
     * Returns false below Android Q whatever the theme, so buildUrl and callJsByHash send dark=0
     * on older systems.
     */
    public final boolean isDarkMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ThemeUtils.isDarkMode(getContext());
    }

    /**
     * Called from init and again after render-process recreation; the existing WebClient is kept
     * so the same client instance serves the new web view.
     */
    public final void initWebView() {
        Logger.debug("AMWebview initWebView, webViewClient is Null: " + (webViewClient == null));
        if (webViewClient == null) {
            webViewClient = new AMWebview.WebClient();
        }
        webView.setWebViewClient(webViewClient);

        // The background follows ThemeUtils directly without the SDK check used by isDarkMode.
        if (ThemeUtils.isDarkMode(this.getContext())) {
            webView.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            webView.setBackgroundColor(getResources().getColor(R.color.white));
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        // Force dark is set only on API 29 to 32; the same range check recurs in loadUrl,
        // onConfigurationChanged and setForceDarkAllow. Here it is switched on unconditionally,
        // and loadUrl later picks on or off from the theme.
        if (isForceDarkAllowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }

        // HTTPS pages will not load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends app version, device id, request id and device model to the system user agent so
        // the page and server can read them.
        String newUserAgent = webSettings.getUserAgentString();
        newUserAgent += " Platform/ChatGLM_Android; AppVersion/"
                + Analytics.getInstance().appVersionName
                + ";DeviceId/" + Analytics.getInstance().androidId
                + ";RefreshId/" + Analytics.getInstance().requestId
                + ";DeviceModel/" + Analytics.getInstance().deviceModel;
        Logger.debug("janedoe2025 UA:" + newUserAgent);
        webSettings.setUserAgentString(newUserAgent);

        // Chosen once at set-up: online uses normal caching, offline prefers the cache and falls
        // back to the network.
        webSettings.setCacheMode(NetworkUtils.isNetworkAvailable(hostContext) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public Bitmap getDefaultVideoPoster() {
                // Supplies a blank 10 by 10 bitmap in place of the default video poster.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }


            @Override
            public void onPermissionRequest(PermissionRequest request) {
                super.onPermissionRequest(request);
                Logger.d("", "" + Arrays.toString(request.getResources()));
                try {
                    // Grants the full list of resources the page asked for.
                    request.grant(request.getResources());
                } catch (IllegalStateException e) {
                    Logger.w("", "Permission request already handled: " + e.getMessage());
                    // Permission is already granted or denied, no need to request again
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Every progress step is handled by onProgressUpdate, which drives the loading and
                // error panels.
                onProgressUpdate(view, newProgress);
            }
        });
    }

    public class WebClient extends WebViewClient {
        /**
         * Image extensions whose 404 responses do not count as a page failure; the extension is
         * lowercased before the lookup.
         */
        private final List fileExtensions = Arrays.asList(
                "jpg", "png", "gif", "", "ico", "jpeg"
        );


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Logs and reports the time elapsed since loadUrl or reloadPage set loadStartTime.
            Logger.d("", "" + url + "" + (System.currentTimeMillis() - loadStartTime));
            Analytics.getInstance().sendPerfWithValue("", "onPageStarted", "" + (System.currentTimeMillis() - loadStartTime));
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.debug("" + url);
            // While the load is still under 100, any further resource load clears an earlier
            // failure; once progress has reached 100 a failure stays set until the next load.
            if (progress < 100) {
                loadFailed = false;
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Analytics.getInstance().sendErrorWithExtra("", "onReceivedHttpError", errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            Logger.error("AMWebview  onReceivedHttpError called. url: " + request.getUrl());
            Logger.error("AMWebview  onReceivedHttpError called. code: " + errorResponse.getStatusCode() + ", msg: " + errorResponse.getReasonPhrase());
            AMWebview.this.receivedHttpError = errorResponse;
            AMWebview.this.statusCode = errorResponse.getStatusCode();
            AMWebview.this.errorMessage = errorResponse.getReasonPhrase() + "";
            // Starts by assuming the error is shown, then rules it out for image 404s, tracking or
            // static URLs, or when showError is false. Example: a 404 for /img/a.PNG gives ext
            // "png" and is ignored; a 500 for the same path is not.
            boolean shouldShowError = true;
            // 图片资源的404不视为页面加载失败
            if (errorResponse.getStatusCode() == 404 && request.getUrl() != null && !TextUtils.isEmpty(request.getUrl().getPath())) {
                String ext = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().getPath());
                if (!TextUtils.isEmpty(ext)) {
                    ext = ext.toLowerCase();
                    if (fileExtensions.contains(ext)) {
                        shouldShowError = false;
                    }
                }
                Logger.debug("onReceivedHttpError ext: " + ext + ", showErr: " + shouldShowError);
            }
            // With showError left at its default of false, no HTTP error ever sets loadFailed.
            if (request.getUrl() != null && (WebResourceFilter.isTrackingOrStaticUrl(request.getUrl().toString()) || !AMWebview.this.showError)) {
                shouldShowError = false;
            }
            // This callback only ever sets the flag; clearing it is left to onLoadResource and the
            // load entry points.
            if (shouldShowError) {
                loadFailed = true;
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Analytics.getInstance().sendErrorWithExtra("", "onReceivedError", error.getErrorCode(), error.getDescription() + "", request.getUrl().toString());
            Logger.error("AMWebview  onReceivedError called. request url:" + request.getUrl());
            Logger.error("AMWebview  onReceivedError called.  code: " + error.getErrorCode() + ", msg: " + error.getDescription());

            AMWebview.this.receivedError = error;
            AMWebview.this.statusCode = error.getErrorCode();
            AMWebview.this.errorMessage = error.getDescription() + "";
            // A cache-miss description is excluded so it does not mark the page failed; real
            // failures also clear the cache so a reload fetches fresh content.
            if (!WebResourceFilter.isTrackingOrStaticUrl(request.getUrl().toString())
                    && !AMWebview.this.errorMessage.equals("net::ERR_CACHE_MISS")) {
                loadFailed = true;
                if (webView != null) {
                    webView.clearCache(true);
                }
            }
            // Resetting progress lets onLoadResource clear loadFailed again if later resources of
            // the same load succeed.
            progress = 0;
            if (error.getErrorCode() == WebViewClient.ERROR_FILE_NOT_FOUND || error.getErrorCode() == WebViewClient.ERROR_BAD_URL) {
                AMWebview.this.showNetworkError = true;
            } else {
                AMWebview.this.showNetworkError = false;
            }

            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling is kept, which cancels the request on a certificate error; only
            // the URL and error are logged.
            Logger.debug("" + view.getUrl() + ", " + error.toString());
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Web links stay in the view except PDFs, which open externally; the WeChat scheme
            // opens its app; every other link is consumed and offered to the system.
            String requestUrl = request.getUrl().toString();
            Logger.debug("AMWebview shouldOverrideUrlLoading: " + requestUrl);

            if (!requestUrl.isEmpty() && (requestUrl.startsWith("http://") || requestUrl.startsWith("https://"))) {
                // The check is case-sensitive and looks at the end of the whole URL, so "a.pdf"
                // matches but "a.PDF" or "a.pdf?x=1" loads in the web view.
                if (requestUrl.endsWith(".pdf")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加此行以允许从非Activity Context启动
                    view.getContext().startActivity(browserIntent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, requestUrl); // http和https由WebView自行加载

            } else if (requestUrl.startsWith("weixin://")) {
                // A missing handler app is ignored; the link is consumed either way so the view
                // never tries to load the scheme itself.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
                return true;
            }
            if (TextUtils.isEmpty(requestUrl)) {
                return true;
            }
            if (!requestUrl.startsWith("")) {
                return true;
            }
            // URLs that reach here are offered to the system through hostContext; a failure to
            // start an activity is printed and the URL is still consumed.
            try {
                hostContext.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            long endLoadingTime = System.currentTimeMillis();
            // The callback can fire more than once per load; only the first call after loadUrl or
            // reloadPage does the work below.
            if (!AMWebview.this.pageFinished) {
                AMWebview.this.pageFinished = true;

                hideLoading();
                // Run after the page has finished so the script executes in the loaded document.
                injectVolcanoParams();
                loadingLayout.setVisibility(GONE);
                Analytics.getInstance().sendPerf("", "onPageFinished");
                String cookies = CookieManager.getInstance().getCookie(url);
                Logger.debug("" + url + "。。。mTotalUrlNum" + AMWebview.this.totalUrlNum + "mCacheUrlNum" + AMWebview.this.cacheUrlNum);
                AMWebview.this.totalUrlNum = 0;
                AMWebview.this.cacheUrlNum = 0;

                Logger.debug("Cookie: " + (TextUtils.isEmpty(cookies) ? "empty" : "<redacted>"));
                AMWebview.OnWebviewListener listener;
                if ((listener = AMWebview.this.webViewListener) != null) {
                    listener.onPageFinished(view, url);
                }

                // Reports time since loadStartTime plus path and host; erdt and extra carry the
                // status code and message only when loadFailed, else "0" and empty. Example: a
                // failed load after a 500 "Internal Server Error" reports erdt "500".
                long loadDuration = System.currentTimeMillis() - loadStartTime;
                Map params = new HashMap();
                params.put("", "");
                params.put("", "web_time_sf");
                if (null != AMWebview.this.url) {
                    params.put("", AMWebview.this.url.getPath());
                    params.put("ctid", AMWebview.this.url.getHost());
                }
                params.put("", loadDuration + "");
                String erdt = "0";
                String extra = "";
                if (loadFailed) {
                    erdt = AMWebview.this.statusCode + "";
                    extra = AMWebview.this.errorMessage;
                }
                params.put("erdt", erdt);
                params.put("extra", extra);
                Logger.d("", "" + params);
                Analytics.getInstance().sendCustomWithParams("", params);
                super.onPageFinished(view, url);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Logger.debug("AMWebview onRenderProcessGone process gone");
            // Only the current web view is recreated; for any other view the default result is
            // returned. Returning true below tells the system the crash was handled.
            if (view != webView || webView == null) {
                return super.onRenderProcessGone(view, detail);
            }
            Analytics.getInstance().sendPerf("", "webview_terminate_reload");
            // 获取WebView的父容器
            ViewGroup parent = (ViewGroup) webView.getParent();
            // 保存WebView的布局参数
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            // 从父容器中移除WebView
            parent.removeView(webView);

            // 保存当前页面的URL
            String reloadUrl = webView.getUrl();

            // 释放旧的WebView资源
            webView.stopLoading();
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
            webView = null;

            // The configured access token is written back as a cookie before the new view loads,
            // so the reloaded page sends it.
            String cookieName = AppConfig.getInstance().getCookieName(AppContext.getInstance().getContext());
            String cookieValue = AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
            if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
                CookieUtils.setCookie(cookieName, cookieValue);
            }

            // 创建新的WebView
            webView = new GLMWebView(getRootView().getContext());
            // Reuses the old id so lookups by id still find the view; index 0 puts it first in
            // drawing order, beneath its siblings, with the saved layout params.
            webView.setId(R.id.wv_amwebview_webview);
            parent.addView(webView, 0, params);
            // Reattaches the kept WebClient and applies a new chrome client and settings to the
            // fresh view.
            AMWebview.this.initWebView();

            networkErrorView.setVisibility(View.GONE);

            // The saved URL is loaded as is, without passing through buildUrl again.
            webView.loadUrl(reloadUrl);
            loadFailed = false;
            // Listeners are told because getWebView now returns a different instance.
            if (AMWebview.this.reCreateListener != null) {
                AMWebview.this.reCreateListener.onWebViewReCreated();
            }

            Logger.debug("AMWebview onRenderProcessGone reload");
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Static resources are served from WebResourceCache only when a page URL is known,
            // caching is enabled and the type is one of isChatType's; the page path is passed to
            // the cache. A null cache result falls back to the default network handling.
            totalUrlNum++;
            WebResourceResponse response = null;
            if (WebResourceFilter.isStaticResource(request) && AMWebview.this.url != null && AppConfig.getInstance().isWebviewCacheEnabled(AMWebview.this.hostContext) && AMWebview.this.isChatType()) {
                cacheUrlNum++;
                response = WebResourceCache.INSTANCE.interceptRequest(view.getContext(), request, AMWebview.this.url.getPath());
                Logger.d("", "" + request.getUrl());
            } else {
                Logger.d("", "" + request.getUrl());
            }
            return (response == null) ? super.shouldInterceptRequest(view, request) : response;
        }
    }

    /**
     * On every progress step: if loadFailed, shows the error panel and reports the failure. Below
     * 90 and not yet finished, the loading layout stays visible; otherwise the panel text is
     * updated, the panel is hidden on success, the reload listener hears onSuccess or onError, and
     * loading is hidden. Example: 45 shows loading; 95 with no failure hides the panel and calls
     * onSuccess.
     */
    public void onProgressUpdate(WebView view, int newProgress) {
        HybridMonitorManager.getInstance().onProgressChanged(view, newProgress);
        progress = newProgress;

        // Set on the first progress callback and never cleared in this view.
        pageLoaded = true;

        // The failure report is sent again on every progress step while the flag stays set.
        if (loadFailed == true) {
            networkErrorView.setVisibility(View.VISIBLE);
            Map params = new HashMap();
            params.put("", "");
            if (null != this.url) {
                params.put("", this.url.getPath());
                params.put("ctid", this.url.getHost());
            }
            if (null != receivedError) {
                params.put("extra", "onReceivedError: " + receivedError.getErrorCode() + receivedError.getDescription());
            }
            if (null != receivedHttpError) {
                params.put("erdt", "onReceivedHttpError: " + receivedHttpError.getStatusCode() + ", " + receivedHttpError.getReasonPhrase());
            }
            // Doc pages report to the "detail" page with detailParams; every other type reports
            // params.
            if (!TextUtils.isEmpty(webTypeName) && webTypeName.equals("doc")) {
                Map detailParams = new HashMap();
                detailParams.put("", "preview_file_error");
                if (null != this.url) {
                    params.put("", this.url.getPath());
                    params.put("ctid", this.url.getHost());
                }
                Analytics.getInstance().sendPageViewWithParams("detail", detailParams);
            } else {
                Analytics.getInstance().sendPageViewWithParams("", params);
            }
        }
        // At 90 or above, or once finished, the listener callbacks below fire on each further
        // step, so they can run several times per load.
        if (newProgress < 90 && this.pageFinished == false) {
            loadingLayout.setVisibility(VISIBLE);
        } else {
            // The text is set before the visibility decision so a shown panel carries the current
            // title, subtitle and network-error mode.
            networkErrorView.setDefaultText(showNetworkError, errorTitle, errorSubtitle);
            if (loadFailed == false) {
                networkErrorView.setVisibility(View.GONE);
                if (reloadListener != null) {
                    reloadListener.onSuccess();
                }
            } else {
                if (reloadListener != null) {
                    reloadListener.onError();
                }
            }
            hideLoading();
            loadingLayout.setVisibility(GONE);
        }
    }

    /**
     * pageFinished is reset even for an empty URL. The force-dark setting is refreshed from the
     * current theme and stale hash parameters are dropped before the URL is parsed, decorated by
     * buildUrl and loaded; loadStartTime is taken after the load call.
     */
    public void loadUrl(String url) {
        pageFinished = false;
        if (TextUtils.isEmpty(url)) {
            Logger.error("AMWebview  failed to loadUrl, because url is empty.");
            return;
        }
        if (isForceDarkAllowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                webView.getSettings().setForceDark(ThemeUtils.isDarkMode(AMWebview.this.getContext()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
            }
        }
        if (extraParams != null) {
            extraParams.clear();
        }
        loadFailed = false;

        this.currentUrl = url;
        try {
            // A string with no protocol, such as a bare host name, throws here and is only logged.
            this.url = new URL(url);
        } catch (MalformedURLException exception) {
            Logger.error("" + this.currentUrl);
        }
        // Stops without loading when no parsed URL is available, reporting the raw string.
        if (this.url == null) {
            Analytics.getInstance().sendPerfWithValue("", "illegalUrlError", url);
            return;
        }

        StringBuilder urlBuilder = buildUrl(url);
        Logger.debug("" + urlBuilder.toString());


        // Enables remote debugging of web contents process-wide, only in debug builds.
        if (DebugUtils.isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        String fullUrl = urlBuilder.toString();
        HybridMonitorManager.getInstance().onLoadUrl(webView, fullUrl);
        webView.loadUrl(fullUrl);

        loadStartTime = System.currentTimeMillis();
    }

    /**
     * Places the two configured ids in a JSON object and runs a script built around its text in
     * the page, without waiting for a result.
     */
    public void injectVolcanoParams() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_s_ssid", AppConfig.volcanoSsid);
            jsonObject.put("_s_byte_id", AppConfig.volcanoByteId);

            String javascript = "" + jsonObject + "');";
            webView.evaluateJavascript(javascript, null);
        } catch (JSONException e) {
            Logger.e("", "saveVolcanoParamsToLocalStorage construct json error", e);
        }
    }

    /**
     * Does nothing while offline, leaving the error panel as it is. Otherwise clears the cache,
     * restarts the animation, reports by page type, notifies the listener and reloads; url is
     * dereferenced, so a successful loadUrl must come first.
     */
    private void reloadPage() {
        if (!NetworkUtils.isNetworkAvailable(hostContext)) {
            return;
        }
        webView.clearCache(true);
        startLoadingAnimation();
        Map params = new HashMap();
        params.put("", "chatbox_reload");
        params.put("", url.getPath());
        params.put("ctid", url.getHost());
        if (!TextUtils.isEmpty(webTypeName) && webTypeName.equals("chat")) {
            Analytics.getInstance().sendPageViewWithParams("chatbox", params);
        } else if (!TextUtils.isEmpty(webTypeName) && webTypeName.equals("doc")) {
            Map detailParams = new HashMap();
            detailParams.put("", "preview_file_reload");
            params.put("", url.getPath());
            params.put("ctid", url.getHost());
            Analytics.getInstance().sendClickWithParams("detail", detailParams);
            webView.clearCache(true);
        } else if (!TextUtils.isEmpty(webTypeName)) {
            Analytics.getInstance().sendPageViewWithParams(webTypeName, params);
        }

        loadStartTime = System.currentTimeMillis();
        if (reloadListener != null) {
            reloadListener.onReload();
        }
        // reload runs asynchronously, so the flags cleared after it are already reset when the new
        // load's callbacks arrive.
        webView.reload();
        pageFinished = false;
        loadFailed = false;

    }

    /**
     * Stored only; the text reaches the panel the next time onProgressUpdate passes 90 or the page
     * is finished.
     */
    public void setErrorText(String title, String subtitle) {
        this.errorTitle = title;
        this.errorSubtitle = subtitle;
    }

    /**
     * Defaults to true and gates every automatic force-dark change; setForceDarkAllow(false) also
     * turns force dark off at once.
     */
    public boolean isForceDarkAllowed = true;

    /**
     * Applies a fixed dark colour to the web view and error panel whatever the current theme.
     */
    public void applyDarkTheme() {
        webView.setBackgroundColor(getContext().getColor(R.color.qingying_black));
        networkErrorView.setBackgroundColor(getContext().getColor(R.color.qingying_black));
        networkErrorView.setDarkBackground();
    }

    /**
     * Changes only the panel background; its visibility is left to onProgressUpdate.
     */
    public void clearNetworkError() {
        networkErrorView.setTranslucentBackground();
    }

    /**
     * Acts on the web view of the given instance, not necessarily this one; posting runs the touch
     * on the UI thread after pending work.
     */
    public void simulateTouchOn(AMWebview amWebview) {
        if (amWebview != null && amWebview.getWebView() != null) {
            WebView webView = amWebview.getWebView();
            webView.post(() -> simulateTouch(webView));
        }
    }

    /**
     * Dispatches a short drag in view coordinates: down at (5,5), move to (8,5) 10 ms later, up 20
     * ms after down. If that throws, a plain tap at (1,1) is tried, and as a last step the view is
     * invalidated and relaid out.
     */
    private void simulateTouch(WebView webView) {
        try {
            // 创建模拟触摸事件
            long downTime = System.currentTimeMillis();
            float startX = 5;
            float endX = 8;
            float y = 5;

            // 创建按下事件
            MotionEvent downEvent = MotionEvent.obtain(
                    downTime,
                    downTime,
                    MotionEvent.ACTION_DOWN,
                    startX,
                    y,
                    0
            );

            // 创建移动事件
            MotionEvent moveEvent = MotionEvent.obtain(
                    downTime,
                    downTime + 10,
                    MotionEvent.ACTION_MOVE,
                    endX,
                    y,
                    0
            );

            // 创建抬起事件
            MotionEvent upEvent = MotionEvent.obtain(
                    downTime,
                    downTime + 20,
                    MotionEvent.ACTION_UP,
                    endX,
                    y,
                    0
            );

            boolean downResult = webView.dispatchTouchEvent(downEvent);
            boolean moveResult = webView.dispatchTouchEvent(moveEvent);
            boolean upResult = webView.dispatchTouchEvent(upEvent);

            // Events from obtain come from a pool and are recycled once dispatched.
            downEvent.recycle();
            moveEvent.recycle();
            upEvent.recycle();

            Logger.d("", "" + downResult + "" + moveResult + "" + upResult);

        } catch (Exception e) {
            Logger.e("", "模拟WebView触摸事件失败", e);
            try {
                long downTime = System.currentTimeMillis();
                MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1, 1, 0);
                MotionEvent upEvent = MotionEvent.obtain(downTime, downTime + 5, MotionEvent.ACTION_UP, 1, 1, 0);

                webView.dispatchTouchEvent(downEvent);
                webView.dispatchTouchEvent(upEvent);

                downEvent.recycle();
                upEvent.recycle();

                Logger.d("", "");
            } catch (Exception e2) {
                Logger.e("", "备用触摸方案也失败，使用最终方案", e2);
                try {
                    webView.invalidate();
                    webView.requestLayout();
                    webView.forceLayout();

                    Logger.d("", "");
                } catch (Exception e3) {
                    Logger.e("", "所有激活方案都失败了", e3);
                }
            }
        }
    }


    /**
     * Loads the animation asset and loops it without end; hideLoading cancels it.
     */
    public final void startLoadingAnimation() {
        loadingAnimation.clearAnimation();
        loadingAnimation.setAnimation("zp_loading.json");
        loadingAnimation.setRepeatMode(LottieDrawable.RESTART);
        loadingAnimation.setRepeatCount(LottieDrawable.INFINITE);
        loadingAnimation.playAnimation();
    }


    /**
     * Masks uiMode to the night bits; an undefined night mode changes nothing. After the system
     * handling, callJsByHash(null) resends the stored hash parameters with the current dark and
     * landscape flags, e.g. stored {tab=2} in dark mode runs "window.location.hash =
     * '#tab=2&dark=1';".
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Logger.debug("AMWebview onConfigurationChanged: " + newConfig.uiMode + ", is dark: " + (currentNightMode == Configuration.UI_MODE_NIGHT_YES));
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            if (isForceDarkAllowed) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
                }
            }
        } else if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
            if (isForceDarkAllowed) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                }
            }
        }
        super.onConfigurationChanged(newConfig);
        callJsByHash(null);
    }

    /**
     * Unlike the other force-dark paths, this applies immediately: allowed follows the theme,
     * disallowed forces it off, again only on API 29 to 32.
     */
    public void setForceDarkAllow(boolean allow) {
        isForceDarkAllowed = allow;
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (allow) {
                settings.setForceDark(ThemeUtils.isDarkMode(getContext()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
            } else {
                settings.setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        }
    }

    public void setFragmenManager(FragmentManager fragmenManager) {
        this.fragmentManager = fragmenManager;
    }

    /**
     * onReload comes from reloadPage; onSuccess and onError come from onProgressUpdate and may
     * arrive several times per load.
     */
    public interface OnReloadListener {
        void onReload();

        void onSuccess();

        void onError();
    }

    public void setOnReloadListener(AMWebview.OnReloadListener onReloadListener) {
        this.reloadListener = onReloadListener;
    }


    /**
     * Fired after onRenderProcessGone has swapped in and reloaded a new web view.
     */
    public interface OnWebViewReCreateListener {
        void onWebViewReCreated();
    }


    public void setOnWebViewReCreateListener(AMWebview.OnWebViewReCreateListener onWebViewReCreateListener) {
        this.reCreateListener = onWebViewReCreateListener;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    /**
     * Defaults to false, in which case HTTP errors never mark the page failed.
     */
    public boolean showError;

    /**
     * Called once per load, from the guarded part of onPageFinished.
     */
    public interface OnWebviewListener {
        void onPageFinished(WebView view, String url);
    }

    /**
     * Chooses the analytics page names and, through isChatType, whether the resource cache is
     * used.
     */
    public void setWebTypeName(String webTypeName) {
        this.webTypeName = webTypeName;
    }

    public void setOnWebviewListener(AMWebview.OnWebviewListener onWebviewListener) {
        this.webViewListener = onWebviewListener;
    }

    public final StringBuilder buildUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return new StringBuilder(defaultValue);
        }

        String hash = "";

        int index = url.indexOf("#");
        if (index != -1) {
            // A URL ending in "#" leaves an empty fragment, which is dropped later.
            hash = url.substring(index + 1);
            url = url.substring(0, index);
        }
        StringBuilder buffer = new StringBuilder(url);

        // Only the part before the fragment is checked, so a "?" inside the old fragment does not
        // count.
        if (!url.contains("?")) {
            buffer.append("?");
        } else {
            buffer.append("&");
        }

        buffer.append("");
        buffer.append("=");
        buffer.append(ChannelUtils.getChannel(getContext()));
        buffer.append("&");


        buffer.append("");
        buffer.append("=");
        buffer.append(AppConfig.getInstance().getFfrCode(getContext()));

        buffer.append("#dark=").append(isDarkMode() ? "1" : "0");
        if (getContext() instanceof Activity && ScreenUtils.isLandscape((Activity) getContext())) {
            buffer.append("&landscape=1");
        }

        if (!TextUtils.isEmpty(hash)) {
            // The buffer always contains "#" after the dark flag, so the old fragment is always
            // joined with "&".
            if (!buffer.toString().contains("#")) {
                buffer.append("#");
            } else {
                buffer.append("&");
            }
            buffer.append(hash);
        }
        return buffer;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * A non-null params replaces the stored extraParams; null reuses them. Each entry becomes
     * key=value& in HashMap iteration order, followed by dark and optional landscape, and the
     * result is run as a location.hash assignment.
     */
    public void callJsByHash(Map params) {
        StringBuilder hashBuilder = new StringBuilder();
        hashBuilder.append("window.location.hash = ").append("'#");
        if (params != null) {
            if (extraParams == null) {
                extraParams = new HashMap();
            }
            extraParams.clear();
            extraParams.putAll(params);
        }

        if (extraParams != null) {
            Iterator<Map.Entry<String, String>> iterator = extraParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                hashBuilder.append(key).append("=").append(value).append("&");
            }
        }
        hashBuilder.append("dark=").append(isDarkMode() ? "1" : "0");
        if (getContext() instanceof Activity && ScreenUtils.isLandscape((Activity) getContext())) {
            hashBuilder.append("&landscape=1");
        }
        hashBuilder.append("';");

        String hashStr = hashBuilder.toString();
        Logger.debug(webTypeName + " janedoe2023 callJsByHash called. hashContent:" + hashStr);
        // Checked after the string is built, so the log line is still written when the view has
        // been destroyed.
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(hashStr, null);
    }

    /**
     * The three type names for which shouldInterceptRequest may use the resource cache.
     */
    public boolean isChatType() {
        return "homebot".equals(webTypeName) || "homecommunity".equals(webTypeName) || "chat".equals(webTypeName);
    }

    /**
     * Updates only this field; the web view received its value in init.
     */
    public void setOnlyCopy(boolean onlyCopy) {
        this.onlyCopy = onlyCopy;
    }
}
