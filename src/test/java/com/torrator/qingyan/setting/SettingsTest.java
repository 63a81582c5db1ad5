/*
 * Covers the Me tab fragment, the data-use switch on DataManagementActivity, and logout from
 * SettingActivity, each for a user signed in against StandInServer. Screens are built with
 * Robolectric, and network answers are waited for with await. Results are checked on AppConfig, on
 * the requests StandInServer recorded, and on the activities each screen started.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.network.mqtt.MqttManager;
import com.torrator.qingyan.setting.timbre.TimbreSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util3.AppConfig;
import server.Accounts;
import server.StandInServer;

/** The "Me" tab, the settings list, a switch sent to the server, and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void meTabShowsTheServerProfileAndOpensItsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.User user = SettingsTestSupport.signIn(app, "13900009101");
        MqttManager.init(app, "GID_TEST@@@settings", "");
        // A bare FragmentActivity hosts the tab so it is tested on its own; commitNow attaches it
        // at once, so its views can be looked up right after.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfileTabFragment tab = ProfileTabFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        TextView name = host.findViewById(R.id.tv_profile_name);
        await(() -> user.nickname.equals(name.getText().toString()));
        assertEquals(user.nickname, name.getText().toString());
        // The score line fills in after the server answers, so the membership label is read only
        // after that.
        await(() -> "积分：0".contentEquals(((TextView) host.findViewById(R.id.tv_score_value)).getText()));
        assertEquals("非会员", ((TextView) host.findViewById(R.id.tv_vip_status)).getText().toString());

        host.findViewById(R.id.ll_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Each entry starts its own page, and getNextStartedActivity takes one intent per click.
        host.findViewById(R.id.ll_voice).performClick();
        assertEquals(TimbreSettingsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataUseSwitchIsSentAndShownAfterReopening() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009102");
        // With statistics allowed the switch starts checked: checked means allowed, as the
        // assertions below show.
        AppConfig.getInstance().setStatDisallowed(false);
        DataManagementActivity screen = Robolectric.buildActivity(DataManagementActivity.class).setup().get();
        SwitchCompat optimize = screen.findViewById(R.id.switch_optimize);
        assertTrue(optimize.isChecked());
        // The switch is marked pressed before the click, as it would be during a touch.
        optimize.setPressed(true);
        optimize.performClick();
        await(() -> AppConfig.getInstance().isStatDisallowed());
        assertTrue(AppConfig.getInstance().isStatDisallowed());

        // The local flag is cleared and SettingActivity is opened; the wait only ends once the
        // flag is true again, so that screen fetches it from the server.
        AppConfig.getInstance().setStatDisallowed(false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        await(() -> AppConfig.getInstance().isStatDisallowed());
        settings.findViewById(R.id.tv_data_manager).performClick();
        Intent reopen = shadowOf(settings).getNextStartedActivity();
        assertEquals(DataManagementActivity.class.getName(), reopen.getComponent().getClassName());
        DataManagementActivity again = Robolectric.buildActivity(DataManagementActivity.class, reopen).setup().get();
        // The reopened screen shows the switch off, matching the value kept on the server.
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_optimize)).isChecked());
    }

    @Test
    public void dataUseSwitchGoesBackWhenTheServerRefuses() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009104");
        AppConfig.getInstance().setStatDisallowed(false);
        DataManagementActivity screen = Robolectric.buildActivity(DataManagementActivity.class).setup().get();
        SwitchCompat optimize = screen.findViewById(R.id.switch_optimize);
        // Expiring the tokens makes the switch request fail on the server.
        StandInServer.shared().accounts.expireAccessTokens();
        optimize.setPressed(true);
        optimize.performClick();
        optimize.setPressed(false);
        // The switch must flip back to checked, and the local flag must stay false.
        await(optimize::isChecked);
        assertTrue(optimize.isChecked());
        assertFalse(AppConfig.getInstance().isStatDisallowed());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndHere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009103");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_confirm_ok).performClick();
        // Confirming the dialog logs out, and the settings screen finishes once the server has
        // answered.
        await(settings::isFinishing);

        assertFalse(AppConfig.getInstance().isLoggedIn());
        // The stored access token must be cleared, the server must have recorded the logout call,
        // and MainActivity must be started again.
        assertEquals("", AppConfig.getInstance().getAccessToken(app));
        assertTrue(StandInServer.shared().requests().contains("POST user-api/user/logout"));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
