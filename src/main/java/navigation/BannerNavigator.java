package navigation;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.torrator.qingyan.bean.HomeWelcomeData;

import listener.BottomItemClickListener;

/**
 * Opens what a banner or chip links to: a web link in the in-app web page (setting/CWebviewActivity,
 * extras url/title); without a link its prompt (else its title) goes to the chat as text.
 */
public class BannerNavigator {

    public static void navigate(HomeWelcomeData.BannerBean banner, Activity activity, BottomItemClickListener listener) {
        if (banner == null || activity == null) {
            return;
        }
        String link = banner.getLink();
        if (!TextUtils.isEmpty(link) && link.startsWith("http")) {
            Intent intent = new Intent();
            intent.setClassName(activity, "com.torrator.qingyan.setting.CWebviewActivity");
            intent.putExtra("url", link);
            intent.putExtra("title", banner.getTitle());
            activity.startActivity(intent);
            return;
        }
        if (listener != null) {
            String text = !TextUtils.isEmpty(banner.getPrompt()) ? banner.getPrompt() : banner.getTitle();
            if (text != null) {
                listener.onTextClick(text);
            }
        }
    }
}
