/*
 * Drives the study-mode flow through StudyModeMainActivity's navigation graph, alongside direct
 * OnlineStudyModeDataSource calls against the shared server. Account helpers sign in a phone's
 * account, bind a guardian, and create the sub account and store its tokens. They then reread user
 * info into AppConfig, as the app does after a restart. UI helpers reach the current nav
 * fragment's view to click, type, and wait for destinations and toasts. The tests cover binding
 * with a wrong and then the right code, and leaving while the code request is held. They also
 * cover setting and confirming a password, changing it, closing with a password or on logout, and
 * unbinding.
 */
package com.torrator.qingyan.core.study.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torrator.qingyan.bean.studymode.SubAccountData;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/** Study (minor) mode from the settings row: StudyModeMainActivity and its graph against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StudyModeTest {
    private Application app;
    private StandInServer server;

    /**
     * Records the outcome of one call. failure stays null until an answer arrives, becomes "" on
     * success, and becomes "code info" on failure, so await can tell pending, success and failure
     * apart.
     */
    static class Probe<T> extends AMRetrofitCallback<T> {
        T data;
        String failure;

        @Override
        public void success(T data) {
            this.data = data;
            failure = "";
        }

        @Override
        public void failed(int errorCode, String errorInfo) {
            failure = errorCode + " " + errorInfo;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
    }

    /**
     * Polls up to ten seconds, fully idling the main looper each round and sleeping 10 ms so
     * network threads can post their answers. A final idle runs anything posted at the very end.
     * It times out silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for any answer, then fails the test unless it was a success, and returns the success
     * data.
     */
    private static <T> T await(Probe<T> probe) throws InterruptedException {
        await(() -> probe.failure != null);
        assertEquals("", probe.failure);
        return probe.data;
    }

    /** Signed in as the phone's own account (SMS login), study mode off. */
    private String signIn(String phone) {
        // The captcha sent to the phone is used straight away to log in.
        Map<String, Object> tokens = server.accounts.login(phone, server.accounts.sendCaptcha(phone));
        store((String) tokens.get("access_token"), (String) tokens.get("refresh_token"));
        AppConfig.getInstance().setLoggedIn(true);
        // Clearing the sub account starts the app from the main account with study mode off.
        AppConfig.getInstance().setSubAccount(null);
        return server.accounts.userOfPhone(phone).id;
    }

    private void store(String access, String refresh) {
        AppConfig.getInstance().setAccessToken(app, access);
        AppConfig.getInstance().setRefreshToken(app, refresh);
    }

    /**
     * The code must be sent before it can be read back from the server's accounts and used to
     * bind.
     */
    private void bindGuardian(String guardian) throws InterruptedException {
        Probe<Object> sent = new Probe<>();
        OnlineStudyModeDataSource.INSTANCE.sendBindPhoneCaptcha(guardian, sent);
        await(sent);
        Probe<Object> bound = new Probe<>();
        OnlineStudyModeDataSource.INSTANCE.bindGuardianPhone(guardian, server.accounts.captchaOf(guardian), bound);
        await(bound);
    }

    /** The user info the app reads after its restart, saved as the app saves it (sub_account). */
    private UserInfo restartedUserInfo() throws InterruptedException {
        Probe<UserInfo> info = new Probe<>();
        AMServer.getUserinfo(info);
        UserInfo userInfo = await(info);
        // AppConfig is updated from the fresh user info, so later isTeenMode and isGuardianBound
        // checks see the server's state.
        AppConfig.getInstance().setSubAccount(userInfo.mSubAccount);
        return userInfo;
    }

    /** Study mode on for the signed-in account: guardian bound, password set, teen tokens stored. */
    private void turnOn(String guardian, String password) throws InterruptedException {
        bindGuardian(guardian);
        Probe<SubAccountData> created = new Probe<>();
        OnlineStudyModeDataSource.INSTANCE.createSubAccount(password, created);
        SubAccountData teen = await(created);
        // From here on, requests go out with the teen account's tokens.
        store(teen.getAccess_token(), teen.getRefresh_token());
        restartedUserInfo();
        assertTrue(AppConfig.getInstance().isTeenMode());
    }

    /** Started as SettingFragment starts it from the study-mode row. */
    private StudyModeMainActivity openFromSettings() {
        // The host only records the start. The recorded intent builds the page, and idling lets
        // the graph settle on its start destination, which follows the current mode.
        Activity host = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        StudyModeMainActivity.Launcher.INSTANCE.start(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        StudyModeMainActivity activity = Robolectric.buildActivity(StudyModeMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int at(StudyModeMainActivity a) {
        return a.getNavController().getCurrentDestination().getId();
    }

    private static void awaitAt(StudyModeMainActivity a, int destination) throws InterruptedException {
        await(() -> at(a) == destination);
        // Comparing entry names makes a wrong or timed-out destination readable in the failure
        // message.
        assertEquals(a.getResources().getResourceEntryName(destination), a.getResources().getResourceEntryName(at(a)));
    }

    private static View screen(StudyModeMainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets pending navigation finish, so the primary navigation fragment is the
        // screen now on top.
        return a.getNavHostFragment().getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    private static void click(StudyModeMainActivity a, int id) {
        screen(a).findViewById(id).performClick();
    }

    /** Types into a text field, or into a row of code / password boxes (as a paste). */
    private static void type(StudyModeMainActivity a, int id, String text) {
        View view = screen(a).findViewById(id);
        // For a row of boxes, the whole string goes into its first child EditText.
        EditText field = view instanceof EditText ? (EditText) view : (EditText) ((ViewGroup) view).getChildAt(0);
        field.setText(text);
        // Idling runs whatever the text change posted, such as a request or a navigation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Waits for this exact text to be the latest toast. On timeout the assertion reports the
        // text actually shown.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static void assertMainActivityRestarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.torrator.qingyan.MainActivity", next.getComponent().getClassName());
        // Exactly these two flags, so the old task is cleared and MainActivity starts fresh.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bindGuardianPhoneWithItsCode() throws Exception {
        signIn("13800001101");
        StudyModeMainActivity a = openFromSettings();
        // With study mode off, the graph starts on the off guide.
        assertEquals(R.id.navigation_study_mode_off_guide, at(a));

        click(a, R.id.tv_submit);
        awaitAt(a, R.id.navigation_study_mode_bind_phone);
        type(a, R.id.et_login_phone, "13900001101");
        click(a, R.id.tv_login_btn);
        awaitAt(a, R.id.navigation_study_mode_bind_code);
        String code = server.accounts.captchaOf("13900001101");
        assertEquals("验证码已发至 13900001101", ((TextView) screen(a).findViewById(R.id.tv_login_code_tip)).getText().toString());

        // A code sure to differ from the real one: 111111 if the real code is 000000, otherwise
        // 000000.
        type(a, R.id.ev_code_input_view, code.equals("000000") ? "111111" : "000000");
        click(a, R.id.tv_signout_submit);
        awaitToast("验证码错误");
        // A wrong code keeps the page on the code step.
        assertEquals(R.id.navigation_study_mode_bind_code, at(a));

        type(a, R.id.ev_code_input_view, code);
        click(a, R.id.tv_signout_submit);
        // bound; no password yet, so the next step is setting one
        awaitAt(a, R.id.navigation_study_mode_setup_pwd);
        // Checked on the server: the bound guardian phone is now listed in the status.
        Probe<com.torrator.qingyan.bean.studymode.SubAccountStatus> status = new Probe<>();
        OnlineStudyModeDataSource.INSTANCE.getSubAccountStatus(status);
        assertEquals("13900001101", await(status).getParent_phone());
    }

    @Test
    public void backWhileTheCodeIsBeingSent() throws Exception {
        signIn("13800001107");
        CountDownLatch answer = new CountDownLatch(1);
        // This handler holds the captcha request on the latch for up to 10 s, so the answer comes
        // only after back has been pressed. It still sends the code, so the test can see the
        // request finished.
        server.post("user-api/teen/parent_phone_captcha", call -> { // answers once the user has left
            call.user();
            answer.await(10, TimeUnit.SECONDS);
            server.accounts.sendCaptcha(call.field("phone"));
            return null;
        });
        StudyModeMainActivity a = openFromSettings();
        click(a, R.id.tv_submit);
        awaitAt(a, R.id.navigation_study_mode_bind_phone);
        type(a, R.id.et_login_phone, "13900001107");

        click(a, R.id.tv_login_btn);
        // Back is pressed while the code request is still held.
        click(a, R.id.iv_back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answer.countDown();
        // Once the server has answered, one more second passes so a late callback would have time
        // to navigate. The page must still be on the off guide.
        await(() -> server.accounts.captchaOf("13900001107") != null);
        long answered = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > answered);
        assertEquals(R.id.navigation_study_mode_off_guide, at(a));
    }

    @Test
    public void setPasswordAndTurnOn() throws Exception {
        String mainId = signIn("13800001102");
        bindGuardian("13900001102");
        StudyModeMainActivity a = openFromSettings();

        click(a, R.id.tv_submit);
        awaitAt(a, R.id.navigation_study_mode_setup_pwd);
        type(a, R.id.piv_code, "246810");
        awaitAt(a, R.id.navigation_study_mode_confirm_pwd);
        // A different second password must be refused and send the user back to set one.
        type(a, R.id.piv_code, "135790");
        awaitToast("两次密码输入不一致，请重新输入");
        awaitAt(a, R.id.navigation_study_mode_setup_pwd);

        type(a, R.id.piv_code, "246810");
        awaitAt(a, R.id.navigation_study_mode_confirm_pwd);
        type(a, R.id.piv_code, "246810");
        await(a::isFinishing);
        awaitToast("未成年人模式已开启");
        assertMainActivityRestarted(a);

        // after the restart the app works as the teen account of this user
        assertNotEquals(mainId, AppConfig.getInstance().getUserId());
        UserInfo info = restartedUserInfo();
        assertTrue(info.isStudyMode());
        assertTrue(AppConfig.getInstance().isTeenMode());
        assertTrue(AppConfig.getInstance().isGuardianBound());
    }

    @Test
    public void changePassword() throws Exception {
        signIn("13800001103");
        turnOn("13900001103", "111111");
        StudyModeMainActivity a = openFromSettings();
        // Study mode was turned on beforehand, so the graph opens on the on guide.
        assertEquals(R.id.navigation_study_mode_on_guide, at(a));

        click(a, R.id.tv_edit);
        awaitAt(a, R.id.navigation_study_mode_change_pwd);
        type(a, R.id.piv_code, "999999");
        // A wrong current password is refused with a toast before the new-password steps.
        awaitToast("密码错误，请重新输入");
        type(a, R.id.piv_code, "111111");
        awaitAt(a, R.id.navigation_study_mode_update_new_pwd);
        type(a, R.id.piv_code, "111111");
        // Reusing the current password as the new one is refused.
        awaitToast("跟上次密码相同，请重新设置");
        type(a, R.id.piv_code, "222222");
        awaitAt(a, R.id.navigation_study_mode_confirm_new_pwd);
        type(a, R.id.piv_code, "222222");
        await(a::isFinishing);
        awaitToast("修改成功");

        // On the server, the old password must now fail with the wrong-password answer, and the
        // new one must pass.
        Probe<Object> oldPwd = new Probe<>();
        OnlineStudyModeDataSource.INSTANCE.verifyStudyModePassword("111111", oldPwd);
        await(() -> oldPwd.failure != null);
        assertEquals("10011 密码错误", oldPwd.failure);
        Probe<Object> newPwd = new Probe<>();
        OnlineStudyModeDataSource.INSTANCE.verifyStudyModePassword("222222", newPwd);
        await(newPwd);
    }

    @Test
    public void closeWithPasswordWrongOneRefused() throws Exception {
        String mainId = signIn("13800001104");
        turnOn("13900001104", "333333");
        StudyModeMainActivity a = openFromSettings();

        click(a, R.id.tv_submit);
        awaitAt(a, R.id.navigation_study_mode_close);
        type(a, R.id.piv_code, "000000");
        awaitToast("密码错误，请重试");
        assertEquals(R.id.navigation_study_mode_close, at(a));
        // After the wrong password, teen mode is still on.
        assertTrue(AppConfig.getInstance().isTeenMode());

        type(a, R.id.piv_code, "333333");
        await(a::isFinishing);
        awaitToast("未成年人模式已关闭");
        assertMainActivityRestarted(a);
        // Closing restores the main account's user id.
        assertEquals(mainId, AppConfig.getInstance().getUserId());
        assertFalse(restartedUserInfo().isStudyMode());
        assertFalse(AppConfig.getInstance().isTeenMode());
    }

    @Test
    public void closeOnLogout() throws Exception {
        String mainId = signIn("13800001105");
        turnOn("13900001105", "444444");
        // SettingFragment's logout while the mode is on
        ComponentActivity host = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        ActivityResult[] result = new ActivityResult[1];
        ActivityResultLauncher<Intent> launcher = host.getActivityResultRegistry()
                .register("close", new ActivityResultContracts.StartActivityForResult(), r -> result[0] = r);
        // Passing true makes the graph open on the logout-close step. The host records the intent
        // as a started-for-result activity.
        StudyModeMainActivity.Launcher.INSTANCE.startForResult(host, true, launcher);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        StudyModeMainActivity a = Robolectric.buildActivity(StudyModeMainActivity.class, intent).setup().get();
        assertEquals(R.id.navigation_study_mode_close_by_logout, at(a));

        type(a, R.id.piv_code, "444444");
        await(a::isFinishing);
        // From the logout path, the page finishes with RESULT_OK for the launcher.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(mainId, AppConfig.getInstance().getUserId());
        assertFalse(restartedUserInfo().isStudyMode());
    }

    @Test
    public void unbindGuardianPhoneWithItsCode() throws Exception {
        signIn("13800001106");
        turnOn("13900001106", "555555");
        StudyModeMainActivity a = openFromSettings();
        // The test waits until the unbind entry has become visible before clicking it.
        await(() -> screen(a).findViewById(R.id.tv_unbind).getVisibility() == View.VISIBLE);

        click(a, R.id.tv_unbind);
        awaitAt(a, R.id.navigation_study_mode_unbind_phone);
        // Entering the unbind step sends a code to the guardian phone by itself. The test waits
        // for both that code on the server and the tip ending with the phone.
        await(() -> server.accounts.captchaOf("13900001106") != null
                && ((TextView) screen(a).findViewById(R.id.tv_login_code_tip)).getText().toString().endsWith("13900001106"));
        type(a, R.id.ev_code_input_view, server.accounts.captchaOf("13900001106"));
        click(a, R.id.tv_signout_submit);
        awaitToast("该手机号已解绑");
        awaitAt(a, R.id.navigation_study_mode_on_guide);
        Probe<com.torrator.qingyan.bean.studymode.SubAccountStatus> status = new Probe<>();
        OnlineStudyModeDataSource.INSTANCE.getSubAccountStatus(status);
        // After unbinding, the server reports an empty guardian phone.
        assertEquals("", await(status).getParent_phone());
    }
}
