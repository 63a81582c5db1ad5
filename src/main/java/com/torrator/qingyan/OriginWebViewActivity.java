package com.torrator.qingyan;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A page in a plain WebView (extras "url" and "title"): the user agreement and privacy policy of the
 * consent dialogs (setting/PrivacyDialog, PrivacyUpdateDialog; before consent, so no login, bridge or
 * SDK) and the "external_link" pages the web containers open.
 */
public class OriginWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_webview);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
