// Stand-in for the JiGuang JVerification one-tap login SDK (not served): no carrier login is possible here.
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** How the SDK's login page looks: values by name, plus the app's own views with their click callbacks. */
public class JVerifyUIConfig {

    /** An app view placed on the login page. */
    public static final class CustomView {
        public final View view;
        public final boolean finishFlag;
        public final JVerifyUIClickCallback callback;

        CustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            this.view = view;
            this.finishFlag = finishFlag;
            this.callback = callback;
        }
    }

    private final Map<String, Object> values;
    private final List<CustomView> customViews;
    private final List<CustomView> navControlViews;

    /**
     * Settings, custom views and their callbacks are only copied into this object; nothing here
     * reads them, shows a login page or calls a JVerifyUIClickCallback or login listener, whereas
     * the real SDK lays out its one-tap login page from this config and calls each callback when
     * its view is clicked.
     */
    private JVerifyUIConfig(Builder b) {
        values = new HashMap<>(b.values);
        customViews = new ArrayList<>(b.customViews);
        navControlViews = new ArrayList<>(b.navControlViews);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();
        private final List<CustomView> customViews = new ArrayList<>();
        private final List<CustomView> navControlViews = new ArrayList<>();

        private Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setNumFieldOffsetY(int value) {
            return put("NumFieldOffsetY", value);
        }

        public Builder setSloganOffsetY(int value) {
            return put("SloganOffsetY", value);
        }

        public Builder setLogBtnOffsetY(int value) {
            return put("LogBtnOffsetY", value);
        }

        public Builder setPrivacyTopOffsetY(int value) {
            return put("PrivacyTopOffsetY", value);
        }

        public Builder setNavColor(int value) {
            return put("NavColor", value);
        }

        public Builder setNavReturnBtnWidth(int value) {
            return put("NavReturnBtnWidth", value);
        }

        public Builder setNavReturnBtnHeight(int value) {
            return put("NavReturnBtnHeight", value);
        }

        public Builder setNumberColor(int value) {
            return put("NumberColor", value);
        }

        public Builder setNumberSize(int value) {
            return put("NumberSize", value);
        }

        public Builder setSloganTextColor(int value) {
            return put("SloganTextColor", value);
        }

        public Builder setSloganTextSize(int value) {
            return put("SloganTextSize", value);
        }

        public Builder setLogBtnHeight(int value) {
            return put("LogBtnHeight", value);
        }

        public Builder setLogBtnWidth(int value) {
            return put("LogBtnWidth", value);
        }

        public Builder setLogBtnTextColor(int value) {
            return put("LogBtnTextColor", value);
        }

        public Builder setLogBtnTextSize(int value) {
            return put("LogBtnTextSize", value);
        }

        public Builder setPrivacyMarginL(int value) {
            return put("PrivacyMarginL", value);
        }

        public Builder setPrivacyMarginR(int value) {
            return put("PrivacyMarginR", value);
        }

        public Builder setPrivacyMarginB(int value) {
            return put("PrivacyMarginB", value);
        }

        public Builder setPrivacyTextSize(int value) {
            return put("PrivacyTextSize", value);
        }

        public Builder setPrivacyCheckboxSize(int value) {
            return put("PrivacyCheckboxSize", value);
        }

        public Builder setStatusBarColorWithNav(boolean value) {
            return put("StatusBarColorWithNav", value);
        }

        public Builder setNavBarDarkMode(boolean value) {
            return put("NavBarDarkMode", value);
        }

        public Builder setLogoHidden(boolean value) {
            return put("LogoHidden", value);
        }

        public Builder setNavReturnBtnHidden(boolean value) {
            return put("NavReturnBtnHidden", value);
        }

        public Builder setNumberTextBold(boolean value) {
            return put("NumberTextBold", value);
        }

        public Builder setPrivacyCheckboxInCenter(boolean value) {
            return put("PrivacyCheckboxInCenter", value);
        }

        public Builder setPrivacyWithBookTitleMark(boolean value) {
            return put("PrivacyWithBookTitleMark", value);
        }

        public Builder setPrivacyState(boolean value) {
            return put("PrivacyState", value);
        }

        public Builder setAuthBGImgPath(String value) {
            return put("AuthBGImgPath", value);
        }

        public Builder setNavText(String value) {
            return put("NavText", value);
        }

        public Builder setNavReturnImgPath(String value) {
            return put("NavReturnImgPath", value);
        }

        public Builder setLogBtnImgPath(String value) {
            return put("LogBtnImgPath", value);
        }

        public Builder setCheckedImgPath(String value) {
            return put("CheckedImgPath", value);
        }

        public Builder setUncheckedImgPath(String value) {
            return put("UncheckedImgPath", value);
        }

        public Builder setPrivacyCheckDialogTitleText(String value) {
            return put("PrivacyCheckDialogTitleText", value);
        }
        public Builder setPrivacyText(String before, String after) {
            put("PrivacyTextBefore", before);
            return put("PrivacyTextAfter", after);
        }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) {
            put("AppPrivacyBaseColor", baseColor);
            return put("AppPrivacyLinkColor", linkColor);
        }

        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> beans) {
            return put("PrivacyNameAndUrlBeanList", beans);
        }

        public Builder enablePrivacyCheckDialog(boolean enable) {
            return put("PrivacyCheckDialog", enable);
        }

        public Builder enableHintToast(boolean enable, Toast toast) {
            put("HintToast", enable);
            return put("HintToastView", toast);
        }

        public Builder setLoginActionListener(JVerifyLoginBtClickListener listener) {
            return put("LoginActionListener", listener);
        }

        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            customViews.add(new CustomView(view, finishFlag, callback));
            return this;
        }

        public Builder addNavControlView(View view, JVerifyUIClickCallback callback) {
            navControlViews.add(new CustomView(view, false, callback));
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(this);
        }
    }
}
