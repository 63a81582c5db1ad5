package com.torrator.qingyan.setting;

/**
 * The H5 page container for pages the server marks night_mode: CWebviewActivity with its extras
 * (url, title, isdelback, req_noti_auth, forceDarkAllowed ...), under the dark theme (NightTheme, set
 * in the manifest).
 */
public class CWebviewNightModeActivity extends CWebviewActivity {
}
