/*
 * Tests sign in through SettingsTestSupport, then walk screen to screen. next() takes the last
 * intent an activity started, checks its target class and builds that activity, so each flow is a
 * chain of next calls. type() fills the code input, and server.accounts gives both the codes the
 * server sent and its phone-to-user records for checking results.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.network.mqtt.MqttManager;
import com.torrator.qingyan.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util3.AppConfig;
import server.Accounts;
import server.LoginApi;
import server.StandInServer;

/** Account security (UserAcountActivity): changing the phone through its code steps, binding WeChat, deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {

    /**
     * Fails with a NullPointerException if the screen started nothing, and with an assertion if it
     * started another class.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Writes the whole code into the input's first child EditText. On the old-phone code screen,
     * entering the code alone moves on; the other code screens need a submit tap.
     */
    private static void type(Activity screen, String code) {
        CodeInputView2 input = screen.findViewById(R.id.ev_code_input_view);
        ((EditText) input.getChildAt(0)).setText(code);
    }

    @Test
    public void phoneIsChangedThroughBothCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.User user = SettingsTestSupport.signIn(app, "13900009201");
        StandInServer server = StandInServer.shared();
        UserAcountActivity account = Robolectric.buildActivity(UserAcountActivity.class).setup().get();
        // Waits for the masked number to show that user info has loaded. The mask keeps the first
        // three and last four digits, so 13900009201 shows as 139****9201.
        await(() -> "139****9201".contentEquals(((TextView) account.findViewById(R.id.tv_phone)).getText()));
        account.findViewById(R.id.ll_phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();

        CheckPhoneNumberActivity oldPhone = next(account, CheckPhoneNumberActivity.class);
        oldPhone.findViewById(R.id.tv_get_code).performClick();
        await(() -> shadowOf(oldPhone).peekNextStartedActivity() != null);
        CheckPhoneCodeActivity oldCode = next(oldPhone, CheckPhoneCodeActivity.class);
        // captchaOf reads the code the server sent to that number, so the test can type the right
        // one.
        type(oldCode, server.accounts.captchaOf("13900009201"));
        await(() -> shadowOf(oldCode).peekNextStartedActivity() != null);

        ChangeNewPhoneNumberActivity newPhone = next(oldCode, ChangeNewPhoneNumberActivity.class);
        ((EditText) newPhone.findViewById(R.id.et_login_phone)).setText("13900009299");
        newPhone.findViewById(R.id.tv_login_btn).performClick();
        await(() -> shadowOf(newPhone).peekNextStartedActivity() != null);
        ChangeNewPhoneCodeCheckActivity newCode = next(newPhone, ChangeNewPhoneCodeCheckActivity.class);
        type(newCode, server.accounts.captchaOf("13900009299"));
        newCode.findViewById(R.id.tv_signout_submit).performClick();
        await(() -> shadowOf(newCode).peekNextStartedActivity() != null);

        // Success returns to the account screen. The same User object now has the new number,
        // which maps to it, and the old number maps to no user.
        assertEquals(UserAcountActivity.class.getName(), shadowOf(newCode).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13900009299", user.phone);
        assertSame(user, server.accounts.userOfPhone("13900009299"));
        assertNull(server.accounts.userOfPhone("13900009201"));
    }

    @Test
    public void theCodeScreenGetsTheNumberTheCodeWasSentTo() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009205");
        ChangeNewPhoneNumberActivity newPhone = Robolectric.buildActivity(ChangeNewPhoneNumberActivity.class).setup().get();
        EditText number = newPhone.findViewById(R.id.et_login_phone);
        number.setText("13900009298");
        newPhone.findViewById(R.id.tv_login_btn).performClick();
        // The number is changed while the code request is in flight; the code screen must show the
        // number the code was sent to, 13900009298, not the edited one.
        number.setText("1390000929");   // edited while the code request runs
        await(() -> shadowOf(newPhone).peekNextStartedActivity() != null);

        ChangeNewPhoneCodeCheckActivity newCode = next(newPhone, ChangeNewPhoneCodeCheckActivity.class);
        assertEquals("验证码已发至13900009298", ((TextView) newCode.findViewById(R.id.tv_login_code_tip)).getText().toString());
    }

    @Test
    public void aWrongOldPhoneCodeGoesNoFurther() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009202");
        StandInServer server = StandInServer.shared();
        String sent = server.accounts.sendCaptcha("13900009202");
        CheckPhoneCodeActivity oldCode = Robolectric.buildActivity(CheckPhoneCodeActivity.class,
                new Intent().putExtra("issuccess", true)).setup().get();
        int before = server.requests().size();
        // Picks a code that is sure to differ from the one sent: 111111 if the server sent 000000,
        // otherwise 000000.
        type(oldCode, "000000".equals(sent) ? "111111" : "000000");
        await(() -> server.requests().size() > before);
        // A condition that never holds keeps the helper pumping until it gives up, so a late
        // navigation would have time to appear before the null check.
        await(() -> false);
        assertTrue(server.requests().contains("POST user-api/user/account/verify_current_phone"));
        assertNull(shadowOf(oldCode).getNextStartedActivity());
    }

    @Test
    public void accountIsDeletedWithTheCodeAndTheSessionCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.User user = SettingsTestSupport.signIn(app, "13900009203");
        StandInServer server = StandInServer.shared();
        UserAcountActivity account = Robolectric.buildActivity(UserAcountActivity.class).setup().get();
        account.findViewById(R.id.ll_sign_out).performClick();

        SignOutTipActivity tip = next(account, SignOutTipActivity.class);
        // Submit stays disabled until the checkbox is ticked.
        assertFalse(tip.findViewById(R.id.tv_signout_submit).isEnabled());
        ((CheckBox) tip.findViewById(R.id.cb_signout_checkbox)).setChecked(true);
        tip.findViewById(R.id.tv_signout_submit).performClick();
        await(() -> shadowOf(tip).peekNextStartedActivity() != null);

        SignOutCodeCheckActivity code = next(tip, SignOutCodeCheckActivity.class);
        type(code, server.accounts.captchaOf("13900009203"));
        assertTrue(code.findViewById(R.id.tv_signout_submit).isEnabled());
        code.findViewById(R.id.tv_signout_submit).performClick();
        await(() -> shadowOf(code).peekNextStartedActivity() != null);

        SignOutSuccessActivity done = next(code, SignOutSuccessActivity.class);
        assertNull(server.accounts.userOfPhone("13900009203"));
        assertEquals("", AppConfig.getInstance().getAccessToken(app));
        assertEquals("", AppConfig.getInstance().getPhone());
        // The User object keeps its old number; deleting the account removes its phone record but
        // does not rewrite the object.
        assertTrue(user.phone.equals("13900009203"));

        // signed out: the only button leads home, where the profile tab offers login
        assertFalse(AppConfig.getInstance().isLoggedIn());
        TextView onward = done.findViewById(R.id.tv_signout_success);
        assertEquals("我知道了", onward.getText().toString());
        onward.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        MqttManager.init(app, "GID_TEST@@@settings", "");   // as the app's launcher does
        // The profile tab is hosted in a bare FragmentActivity, and commitNow makes its views
        // exist before the lookup below.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ProfileTabFragment.newInstance()).commitNow();
        assertEquals("未登录", ((TextView) home.findViewById(R.id.tv_profile_name)).getText().toString());
    }

    @Test
    public void weChatIsBoundOnceAfterTheScreenPausedAndResumed() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009204");
        StandInServer server = StandInServer.shared();
        Robolectric.buildActivity(UserAcountActivity.class).setup().pause().resume();
        SendAuth.Resp auth = new SendAuth.Resp();
        // The code comes from the server's login API for union id "union-9204", so the server can
        // tie the bind request to that id.
        auth.code = LoginApi.of(server).wechatCode("union-9204");
        // WXEntryActivity is only instantiated, not created; onResp is called directly, as
        // WeChat's auth callback would reach it.
        Robolectric.buildActivity(WXEntryActivity.class).get().onResp(auth);
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests().stream().filter("POST user-api/user/account/wechat"::equals).count());
    }
}
