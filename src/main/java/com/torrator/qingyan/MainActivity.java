package com.torrator.qingyan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.privacy.PrivacyActivity;

import app.util3.AppConfig;
import app.util3.IntentTrustGuard;

/**
 * The launcher activity. Before privacy consent it opens the consent screen (PrivacyActivity);
 * with consent it opens the home (HomePagerActivity) with the extras its intent carries
 * (RouterActivity's deep-link, push, share and file extras), and finishes either way. Extras are
 * handed on only for a launch IntentTrustGuard trusts (this app's own launch token or package);
 * any other launch opens the bare home.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = new Intent();
        if (!AppConfig.getInstance().hasAgreedPrivacy(this)) {
            next.setClass(this, PrivacyActivity.class);
        } else {
            next.setClass(this, HomePagerActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null && IntentTrustGuard.isLaunchTrusted(this)) {
                next.putExtras(extras);
            }
        }
        startActivity(next);
        finish();
    }

    /**
     * Starts the app again from the launcher in a new task (after logout or account cancellation),
     * dropping every screen of the old one.
     */
    public static void restartMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
