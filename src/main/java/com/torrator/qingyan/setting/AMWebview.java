/*
 * Wraps a WebView in a LinearLayout along with a looping loading animation, a progress bar and a
 * network error view, and sets up the WebView's settings, user agent, dark mode and clients. Pages
 * are opened through loadUrl, which adds device, config, dark and landscape parameters to the
 * address; callJsByHash later rewrites the page hash without reloading. The inner
 * ChatWebViewClient and the chrome client write shared fields such as loadFailed, pageFinished,
 * progress and the error details. onProgress turns those fields into the visible state and the
 * ReloadListener callbacks. The client also serves some requests from an offline resource cache,
 * keeps http and https navigation inside the view, and rebuilds the WebView when its render
 * process dies.
 */
package com.torrator.qingyan.setting;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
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

import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.apmplus.hybrid.webview.HybridMonitorManager;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;
import com.torrator.qingyan.R;
import com.torrator.qingyan.setting.GLMWebView;
import com.torrator.qingyan.home.NetworkErrorView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import offline.OfflineResourceLoader;
import util.ActivityUtils;
import util.DeviceUtils;
import app.util.NetworkUtils;
import app.util3.UrlUtils;

import app.util3.AppContext;
import common.ConfigManager;
import app.util3.ThemeUtils;
import app.util3.DebugUtils;
import common.StatsTracker;
import common.WebCacheUtils;

import app.logging.Logger;

public class AMWebview extends LinearLayout {

    /**
     * Parsed from the raw target given to loadUrl, not from the address actually loaded. Its path
     * and host go into stats tags, and its path is passed to the offline loader.
     */
    public URL url;
    /**
     * errorCode and errorMessage hold the most recent resource or HTTP error, whichever arrived
     * last. onPageFinished reports them only when loadFailed is set.
     */
    public int errorCode;
    public String errorMessage;
    public ReloadListener reloadListener;
    public GLMWebView webView;
    public ChatWebViewClient webViewClient;
    public NetworkErrorView networkErrorView;
    public FragmentManager fragmentManager;
    public WebViewListener webViewListener;
    public ReCreateListener reCreateListener;
    public Context context;
    public String webTypeName;
    public RelativeLayout progressBarLayout;
    public ProgressBar progressBar;
    public boolean hasProgress;
    /**
     * Lets onPageFinished run its work once per load. loadUrl and reloadPage clear it; once it is
     * set, onProgress treats the page as finished even below 90 percent.
     */
    public boolean pageFinished;
    /**
     * Last progress value from the chrome client. onReceivedError resets it to 0, and
     * onLoadResource compares it with 100.
     */
    public long progress;
    /**
     * Passed to the error view. onReceivedError sets it to true only for error codes -14 and -12.
     */
    public boolean retryable;
    public String errorTitle;
    public String errorSubtitle;
    public long pageStartTime;
    public String loadedUrl;
    public WebResourceError lastError;
    public WebResourceResponse lastHttpResponse;
    public LottieAnimationView loadingAnimation;
    /**
     * Hash parameters from the last callJsByHash call that passed a map. They are sent again on
     * configuration changes and cleared by each loadUrl.
     */
    public Map<String, String> hashParams;
    /**
     * totalUrlNum and cacheUrlNum count requests and offline-cache attempts seen by
     * shouldInterceptRequest. Both are logged and zeroed in onPageFinished.
     */
    public long totalUrlNum;
    public long cacheUrlNum;
    public final String emptyString = "";
    /**
     * Set by the error callbacks, cleared by loadUrl, reloadPage, render-process recovery and
     * resource loads before progress reaches 100. onProgress and onPageFinished read it to choose
     * between success and failure.
     */
    public boolean loadFailed = false;
    /**
     * Defaults to true. The attribute constructors overwrite it before init, and init copies it
     * into webView once.
     */
    public boolean onlyCopy = true;

    /**
     * This constructor has no attributes to read, so onlyCopy keeps its default of true.
     */
    public AMWebview(Context context) {
        super(context);
        init(context);
    }

    public AMWebview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Attributes are read before init, so that init can forward onlyCopy to the inner web
        // view.
        readAttributes(context, attributeSet);
        init(context);
    }

    public AMWebview(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        readAttributes(context, attributeSet);
        init(context);
    }

    /**
     * Reads the is_only_copy boolean from the theme-resolved attributes, using true when it is
     * absent. An exception is logged and the current value kept. The finally block recycles the
     * TypedArray on both paths.
     */
    public void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.AMWebview,
                0, 0);
        try {
            onlyCopy = typedArray.getBoolean(R.styleable.AMWebview_is_only_copy, true);
        } catch (Exception e) {
            Logger.errorWithCause("", "failed to TypedArray getBoolean AMWebview_is_only_copy.", e);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Notified after onRenderProcessGone has swapped in a new web view, so holders of the old
     * instance can refresh their reference.
     */
    public interface ReCreateListener {
        void onReCreate();
    }

    /**
     * onReload fires just before webView.reload. onSuccess and onLoadFailed fire from onProgress
     * when progress reaches 90 or the page has finished, which can happen more than once per load.
     */
    public interface ReloadListener {
        void onLoadFailed();

        void onReload();

        void onSuccess();
    }

    /**
     * Called from onPageFinished at most once per load, because of the pageFinished guard.
     */
    public interface WebViewListener {
        void onPageFinished(WebView view, String url);
    }

    /**
     * Inflates the layout into this view, looks up the child views, starts the loading animation,
     * wires the error view's refresh action to reloadPage and configures the web view. The elapsed
     * setup time is logged in milliseconds.
     */
    public void init(Context hostContext) {
        long startTime = System.currentTimeMillis();
        Logger.debug("");
        StatsTracker.getInstance().logEvent("", "");
        LayoutInflater.from(hostContext).inflate(R.layout.view_amwebview, this, true);
        this.context = hostContext;
        webView = findViewById(R.id.wv_amwebview_webview);
        webView.setOnlyCopy(onlyCopy);
        networkErrorView = findViewById(R.id.v_amwebview_network_error);
        progressBarLayout = findViewById(R.id.progress_bar_ll);
        progressBar = findViewById(R.id.progress_bar);
        loadingAnimation = findViewById(R.id.iv_ing);
        startLoadingAnimation();
        networkErrorView.setOnRefreshListener(this::reloadPage);
        // Must run after webView has been looked up, since initWebView configures it directly.
        initWebView();
        totalUrlNum = 0L;
        cacheUrlNum = 0L;
        long endTime = System.currentTimeMillis();
        Logger.log("", "Initialization took " + (endTime - startTime) + "");
        Map<String, String> tag = new HashMap<>();
        tag.put("", "");
        tag.put("", "web_time_init");
        tag.put("", "" + (endTime - startTime));
    }

    /**
     * Does nothing while offline, so the error view stays as it is. Otherwise it clears the cache,
     * restarts the animation and reports a stats event chosen by webTypeName. "chat" gives a
     * chatbox event, "doc" gives a detail event and clears the cache again, and any other
     * non-empty name gives an event under that name. An empty name reports nothing.
     */
    private void reloadPage() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        webView.clearCache(true);
        startLoadingAnimation();
        Map<String, String> tag = new HashMap<>();
        tag.put("", "chatbox_reload");
        tag.put("", url.getPath());
        tag.put("ctid", url.getHost());
        if (!TextUtils.isEmpty(webTypeName) && webTypeName.equals("chat")) {
            StatsTracker.getInstance().trackEvent("chatbox", tag);
        } else if (!TextUtils.isEmpty(webTypeName) && webTypeName.equals("doc")) {
            Map<String, String> tagPreview = new HashMap<>();
            tagPreview.put("", "preview_file_reload");
            tagPreview.put("", url.getPath());
            tagPreview.put("ctid", url.getHost());
            StatsTracker.getInstance().reportEvent("detail", tagPreview);
            webView.clearCache(true);
        } else if (!TextUtils.isEmpty(webTypeName)) {
            StatsTracker.getInstance().trackEvent(webTypeName, tag);
        }
        // Restarts the timer that onPageStarted and onPageFinished measure against. The flags are
        // cleared after reload so the new load's progress callbacks start from "not finished, not
        // failed".
        pageStartTime = System.currentTimeMillis();
        if (reloadListener != null) {
            reloadListener.onReload();
        }

        webView.reload();
        pageFinished = false;
        loadFailed = false;
    }

    /**
     * Creates the client only when none exists, so a call after render-process recovery reuses the
     * same ChatWebViewClient and its counters. It sets the background from the theme, enables
     * JavaScript and storage, blocks mixed content and extends the user agent. The user agent gets
     * a platform tag, the app version, device id, refresh id and device model.
     */
    public final void initWebView() {
        Logger.debug("AMWebview initWebView, webViewClient is Null: " + (webViewClient == null));
        if (webViewClient == null) {
            webViewClient = new ChatWebViewClient();
        }
        webView.setWebViewClient(webViewClient);
        if (ThemeUtils.isDarkMode(getContext())) {
            webView.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            webView.setBackgroundColor(getResources().getColor(R.color.white));
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // setForceDark exists from API 29. From API 33 it no longer darkens content, so it is only
        // applied on API 29 to 32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
        }
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String oldua = webSettings.getUserAgentString();
        String version = StatsTracker.getInstance().appVersion;
        StatsTracker.getInstance();
        String s = oldua + " Platform/ChatGLM_Android; AppVersion/" + version + ";DeviceId/"
                + StatsTracker.deviceId + ";RefreshId/" + StatsTracker.getInstance().refreshId
                + ";DeviceModel/" + StatsTracker.getInstance().deviceModel;
        Logger.debug("devuser2025 UA:" + s);
        webSettings.setUserAgentString(s);
        // The cache mode is chosen once here from the network state at setup time. When offline,
        // LOAD_CACHE_ELSE_NETWORK lets cached copies be used even if they are stale.
        webSettings.setCacheMode(NetworkUtils.isNetworkAvailable(this.context) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
                  @Override
                  public void onProgressChanged(WebView webView, int newProgress) {
                      super.onProgressChanged(webView, newProgress);
                      onProgress(webView, newProgress);
                  }

                  @Override
                  public Bitmap getDefaultVideoPoster() {
                      // Returns a 10x10 ARGB_8888 bitmap, which starts fully transparent, in place
                      // of the default video poster.
                      return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                  }
              }
        );
    }

    // Pages of these types may be served from the offline resource cache
    public boolean isChatType() {
        // Uses constant-first equals, so a null webTypeName gives false rather than throwing. Only
        // these three names enable the offline cache in shouldInterceptRequest.
        return "homebot".equals(webTypeName) || "homecommunity".equals(webTypeName) || "chat".equals(webTypeName);
    }

    /**
     * pageFinished is cleared before the empty check, so even a rejected call leaves the page
     * marked unfinished. Force dark is applied again from the current theme, because the theme may
     * have changed since initWebView.
     */
    public void loadUrl(String targetUrl) {
        pageFinished = false;
        if (TextUtils.isEmpty(targetUrl)) {
            Logger.error("AMWebview  failed to loadUrl, because url is empty.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            webView.getSettings().setForceDark(ThemeUtils.isDarkMode(getContext()) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
        // Old hash parameters are dropped so a later configuration change does not replay them
        // onto the new page.
        if (hashParams != null) {
            hashParams.clear();
        }
        loadFailed = false;
        loadedUrl = targetUrl;
        try {
            url = new URL(targetUrl);
        } catch (MalformedURLException e) {
            Logger.error("" + loadedUrl);
        }
        // Reached when url was never set by a successful parse. The load is abandoned and only a
        // stats event is logged.
        if (url == null) {
            StatsTracker.getInstance().logEventDetail("", "illegalUrlError", targetUrl);
            return;
        }
        StringBuilder builder = buildUrl(targetUrl);
        Logger.debug("" + builder.toString());
        if (DebugUtils.isDebug()) {
            // A static switch that applies to every WebView in the process, not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        String finalUrl = builder.toString();
        HybridMonitorManager.getInstance().onLoadUrl(webView, finalUrl);
        webView.loadUrl(finalUrl);
        JSHookAop.loadUrl(webView, finalUrl);
        // Stamped after the load call. The later timing logs measure from this point.
        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Only stored here. The values reach the error view on the next onProgress call that takes the
     * finished branch.
     */
    public void setErrorText(String title, String subtitle) {
        this.errorTitle = title;
        this.errorSubtitle = subtitle;
    }

    public void setBlackBackground() {
        webView.setBackgroundColor(getContext().getColor(R.color.qingying_black));
        networkErrorView.setBackgroundColor(getContext().getColor(R.color.qingying_black));
        networkErrorView.applyDarkStyle();
    }

    /**
     * Loads the zp_loading.json asset and loops it with repeat mode 1 and repeat count -1, until
     * hideLoading cancels it.
     */
    public final void startLoadingAnimation() {
        loadingAnimation.clearAnimation();
        loadingAnimation.setAnimation("zp_loading.json");
        loadingAnimation.setRepeatMode(1);
        loadingAnimation.setRepeatCount(-1);
        loadingAnimation.playAnimation();
    }

    /**
     * While loadFailed is set, each progress callback shows the error view and sends a failure
     * stats event, with doc pages reported under their own event. Progress below 90 on an
     * unfinished page only shows the bar. Otherwise the error info is pushed and the listener is
     * told success or failure. For example, 50 while unfinished shows the bar; 95 with no failure
     * hides the error view and calls onSuccess.
     */
    public void onProgress(WebView view, int newProgress) {
        HybridMonitorManager.getInstance().onProgressChanged(view, newProgress);
        progress = newProgress;
        hasProgress = true;
        if (loadFailed) {
            networkErrorView.setVisibility(VISIBLE);
            Map<String, String> tag = new HashMap<>();
            tag.put("", "");
            if (url != null) {
                tag.put("", url.getPath());
                tag.put("ctid", url.getHost());
            }
            if (lastError != null) {
                tag.put("extra", "onReceivedError: " + lastError.getErrorCode() + lastError.getDescription());
            }
            if (lastHttpResponse != null) {
                tag.put("erdt", "onReceivedHttpError: " + lastHttpResponse.getStatusCode() + ", " + lastHttpResponse.getReasonPhrase());
            }
            if (!TextUtils.isEmpty(webTypeName) && webTypeName.equals("doc")) {
                Map<String, String> tagPreview = new HashMap<>();
                tagPreview.put("", "preview_file_error");
                if (url != null) {
                    tagPreview.put("", url.getPath());
                    tagPreview.put("ctid", url.getHost());
                }
                StatsTracker.getInstance().trackEvent("detail", tagPreview);
            } else {
                StatsTracker.getInstance().trackEvent("", tag);
            }
        }
        if (newProgress < 90 && !pageFinished) {
            progressBarLayout.setVisibility(VISIBLE);
        } else {
            // Pushed on success too, so the error view always holds the latest retryable flag and
            // texts before it is shown.
            networkErrorView.setErrorInfo(retryable, errorTitle, errorSubtitle);
            if (!loadFailed) {
                networkErrorView.setVisibility(GONE);
                if (reloadListener != null) {
                    reloadListener.onSuccess();
                }
            } else {
                if (reloadListener != null) {
                    reloadListener.onLoadFailed();
                }
            }
            hideLoading();
            progressBarLayout.setVisibility(GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Logger.debug("AMWebview onConfigurationChanged: " + configuration.uiMode + ", is dark: "
                + (nightMode == Configuration.UI_MODE_NIGHT_YES));
        if (nightMode == Configuration.UI_MODE_NIGHT_NO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        } else if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }
        super.onConfigurationChanged(configuration);
        callJsByHash(null);
    }

    // Appends the query parameters and the dark/landscape flags, keeping any original fragment
    public final StringBuilder buildUrl(String s) {
        boolean empty = TextUtils.isEmpty(s);
        String fragment = "";
        if (empty) {
            return new StringBuilder("");
        }
        int indexOf = s.indexOf("#");
        if (indexOf != -1) {
            String base = s.substring(0, indexOf);
            fragment = s.substring(indexOf + 1);
            s = base;
        }
        StringBuilder builder = new StringBuilder(s);
        if (!s.contains("?")) {
            builder.append("?");
        } else {
            builder.append("&");
        }
        builder.append("");
        builder.append("=");
        builder.append(DeviceUtils.getDeviceParam(getContext()));
        builder.append("&");
        builder.append("");
        builder.append("=");
        builder.append(ConfigManager.getInstance().getQueryParam(getContext()));
        builder.append("#dark=");
        builder.append(isDarkMode() ? "1" : "0");
        if (getContext() instanceof Activity && ActivityUtils.isLandscape((Activity) getContext())) {
            builder.append("&landscape=1");
        }
        if (!TextUtils.isEmpty(fragment)) {
            if (!builder.toString().contains("#")) {
                builder.append("#");
            } else {
                builder.append("&");
            }
            builder.append(fragment);
        }
        return builder;
    }

    /**
     * A non-null map replaces the stored parameters, and null reuses them. For example, {tab:
     * "a'b"} in dark mode gives the statement "window.location.hash = '#tab=a\'b&dark=1';". Entry
     * order follows HashMap iteration and is unspecified. Setting location.hash changes the page
     * fragment without reloading the page.
     */
    public void callJsByHash(Map<String, String> params) {
        StringBuilder builder = new StringBuilder("window.location.hash = ");
        builder.append("'#");
        if (params != null) {
            if (hashParams == null) {
                hashParams = new HashMap<>();
            }
            hashParams.clear();
            hashParams.putAll(params);
        }
        if (hashParams != null) {
            for (Map.Entry<String, String> entry : hashParams.entrySet()) {
                builder.append(escapeForJs(entry.getKey()));
                builder.append("=");
                builder.append(escapeForJs(entry.getValue()));
                builder.append("&");
            }
        }
        builder.append("dark=");
        builder.append(isDarkMode() ? "1" : "0");
        if (getContext() instanceof Activity && ActivityUtils.isLandscape((Activity) getContext())) {
            builder.append("&landscape=1");
        }
        String s = builder.append("';").toString();
        Logger.debug("" + webTypeName + " devuser2023 callJsByHash called. hashContent:" + s);
        // The statement is built and logged first; after destroyWebView, the method stops here
        // without evaluating it.
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(s, null);
    }

    // Keeps values inside the single-quoted JavaScript string literal
    private static String escapeForJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, a\b'c becomes a\\b\'c, and a newline becomes the two
        // characters \n.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Nulling the field makes callJsByHash skip evaluation after destruction.
     */
    public void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    public void hideLoading() {
        loadingAnimation.cancelAnimation();
        progressBarLayout.setVisibility(GONE);
    }

    /**
     * Below API 29 this reports false whatever the theme, so the dark flag sent to the page there
     * is 0.
     */
    public final boolean isDarkMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ThemeUtils.isDarkMode(getContext());
    }

    public WebView getWebView() {
        return webView;
    }

    public void setFragmenManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setOnReloadListener(ReloadListener listener) {
        reloadListener = listener;
    }

    public void setOnWebViewReCreateListener(ReCreateListener listener) {
        reCreateListener = listener;
    }

    public void setOnWebviewListener(WebViewListener listener) {
        webViewListener = listener;
    }

    public void setOnlyCopy(boolean onlyCopy) {
        this.onlyCopy = onlyCopy;
    }

    public void setWebTypeName(String webTypeName) {
        this.webTypeName = webTypeName;
    }

    /**
     * An inner class, so each callback reads and writes the enclosing view's fields directly.
     */
    public class ChatWebViewClient extends WebViewClient {
        /**
         * A 404 for a path with one of these extensions, compared in lower case, does not mark the
         * load as failed.
         */
        public final List<String> allowedImageExtensions = Arrays.asList("jpg", "png", "gif", "", "ico", "jpeg");

        /**
         * Any resource loaded before progress reaches 100 clears loadFailed. A failure recorded
         * earlier therefore only lasts if no further resource loads while progress is below 100.
         * onReceivedError sets progress to 0 to keep this test true afterwards.
         */
        @Override
        public void onLoadResource(WebView view, String resourceUrl) {
            Logger.debug("" + resourceUrl);
            if (progress < 100L) {
                loadFailed = false;
            }
            super.onLoadResource(view, resourceUrl);
        }

        /**
         * Runs its work once per load; later calls return early until loadUrl or reloadPage clear
         * pageFinished. The load time is the gap from pageStartTime; a start at 1000 ms and a
         * finish at 1800 ms give 800. erdt and extra carry the error code and message only when
         * loadFailed is set, and "0" and "" otherwise.
         */
        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            System.currentTimeMillis();
            if (pageFinished) {
                return;
            }
            pageFinished = true;
            hideLoading();
            progressBarLayout.setVisibility(GONE);
            StatsTracker.getInstance().logEvent("", "onPageFinished");
            // The cookie string is read only to log whether any cookies are present.
            String cookies = CookieManager.getInstance().getCookie(pageUrl);
            Logger.debug("" + pageUrl + "。。。mTotalUrlNum" + totalUrlNum + "mCacheUrlNum" + cacheUrlNum);
            totalUrlNum = 0L;
            cacheUrlNum = 0L;
            Logger.debug("Cookie: " + (TextUtils.isEmpty(cookies) ? "none" : "present"));
            if (webViewListener != null) {
                webViewListener.onPageFinished(view, pageUrl);
            }
            long loadTime = System.currentTimeMillis() - pageStartTime;
            Map<String, String> tag = new HashMap<>();
            tag.put("", "");
            tag.put("", "web_time_sf");
            if (url != null) {
                tag.put("", url.getPath());
                tag.put("ctid", url.getHost());
            }
            tag.put("", loadTime + "");
            tag.put("erdt", loadFailed ? (errorCode + "") : "0");
            tag.put("extra", loadFailed ? errorMessage : "");
            Logger.info("", tag + "");
            StatsTracker.getInstance().trackTiming("", tag);
            super.onPageFinished(view, pageUrl);
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            Logger.info("", pageUrl + "" + (System.currentTimeMillis() - pageStartTime));
            StatsTracker.getInstance().logEventDetail("", "onPageStarted", (System.currentTimeMillis() - pageStartTime) + "");
            if (context != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(info);
                StatsTracker.getInstance().logEventDetail("", "mobileInfo", "TotalMemory: " + info.totalMem / (1024 * 1024) + ", " + "Available Memory: " + info.availMem / (1024 * 1024) + "network:" + NetworkUtils.getNetworkType(AMWebview.this.getContext()) + "signal:" + NetworkUtils.getSignalStrength(AMWebview.this.getContext()));
            }
            super.onPageStarted(view, pageUrl, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            StatsTracker.getInstance().logError("", "onReceivedError", error.getErrorCode(), error.getDescription() + "", request.getUrl().toString());
            Logger.error("AMWebview  onReceivedError called. request url:" + request.getUrl());
            Logger.error("AMWebview  onReceivedError called.  code: " + error.getErrorCode() + ", msg: " + error.getDescription());
            lastError = error;
            errorCode = error.getErrorCode();
            errorMessage = error.getDescription() + "";
            if (!UrlUtils.isIgnorableErrorUrl(request.getUrl().toString())) {
                loadFailed = true;
                if (AMWebview.this.webView != null) {
                    AMWebview.this.webView.clearCache(true);
                }
            }
            progress = 0L;
            if (error.getErrorCode() == -14 || error.getErrorCode() == -12) {
                retryable = true;
            } else {
                retryable = false;
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            StatsTracker.getInstance().logError("", "onReceivedHttpError", response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString());
            Logger.error("AMWebview  onReceivedHttpError called. url: " + request.getUrl());
            Logger.error("AMWebview  onReceivedHttpError called. code: " + response.getStatusCode() + ", msg: " + response.getReasonPhrase());
            lastHttpResponse = response;
            errorCode = response.getStatusCode();
            errorMessage = response.getReasonPhrase() + "";
            boolean showErr = true;
            if (response.getStatusCode() == 404 && request.getUrl() != null && !TextUtils.isEmpty(request.getUrl().getPath())) {
                String ext = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().getPath());
                if (!TextUtils.isEmpty(ext)) {
                    ext = ext.toLowerCase();
                    if (allowedImageExtensions.contains(ext)) {
                        showErr = false;
                    }
                }
                Logger.debug("onReceivedHttpError ext: " + ext + ", showErr: " + showErr);
            }
            if (request.getUrl() != null && UrlUtils.isIgnorableErrorUrl(request.getUrl().toString())) {
                showErr = false;
            }
            if (showErr) {
                loadFailed = true;
            }
            super.onReceivedHttpError(view, request, response);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.debug("" + view.getUrl() + ", " + error.toString());
            handler.cancel();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Logger.debug("AMWebview onRenderProcessGone process gone");
            // try to reload
            if (view == AMWebview.this.webView && AMWebview.this.webView != null) {
                StatsTracker.getInstance().logEvent("", "webview_terminate_reload");
                ViewGroup parent = (ViewGroup) webView.getParent();
                ViewGroup.LayoutParams lp = webView.getLayoutParams();
                parent.removeView(webView);
                String historyUrl = webView.getUrl();
                webView.stopLoading();
                webView.clearCache(true);
                webView.clearHistory();
                webView.destroy();
                webView = null;
                String cacheVersion = ConfigManager.getInstance().getCacheVersion(AppContext.getInstance().getContext());
                String cacheIdentifier = ConfigManager.getInstance().getCacheKey(AppContext.getInstance().getContext());
                if (!TextUtils.isEmpty(cacheVersion) && !TextUtils.isEmpty(cacheIdentifier)) {
                    WebCacheUtils.updateCache(cacheVersion, cacheIdentifier);
                }
                // The new view is created from the root view's context. The saved URL is loaded as
                // is, without buildUrl and without resetting pageStartTime.
                webView = new GLMWebView(getRootView().getContext());
                webView.setId(R.id.wv_amwebview_webview);
                parent.addView(webView, 0, lp);
                initWebView();
                networkErrorView.setVisibility(GONE);
                webView.loadUrl(historyUrl);
                JSHookAop.loadUrl(webView, historyUrl);
                loadFailed = false;
                if (reCreateListener != null) {
                    reCreateListener.onReCreate();
                }
                Logger.debug("AMWebview onRenderProcessGone reload");
                return true;
            }
            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            totalUrlNum = totalUrlNum + 1L;
            WebResourceResponse localWebResourceResponse = null;
            if (UrlUtils.isCacheableRequest(request) && url != null && ConfigManager.getInstance().isOfflineCacheEnabled(context) && isChatType()) {
                cacheUrlNum = cacheUrlNum + 1L;
                localWebResourceResponse = OfflineResourceLoader.INSTANCE.loadResource(view.getContext(), request, url.getPath());
                Logger.info("", request.getUrl() + "");
            } else {
                Logger.info("", request.getUrl() + "");
            }
            if (localWebResourceResponse == null) {
                localWebResourceResponse = super.shouldInterceptRequest(view, request);
            }
            return localWebResourceResponse;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Logger.debug("AMWebview shouldOverrideUrlLoading: " + url);
            if (!url.isEmpty() && (url.startsWith("http://") || url.startsWith("https://"))) {
                String urlString = request.getUrl().toString();
                webView.loadUrl(urlString);
                JSHookAop.loadUrl(webView, urlString);
                return true;
            } else {
                if (TextUtils.isEmpty(url)) {
                    return true;
                } else if (url.startsWith("")) {
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        viewIntent.setComponent(null);
                        viewIntent.setSelector(null);
                        context.startActivity(viewIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    return true;
                }
            }
        }
    }

}
