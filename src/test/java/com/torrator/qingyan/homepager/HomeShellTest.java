/*
 * Robolectric tests of the home as the launcher opens it and of entries that reach it through
 * RouterActivity. Before each test, the app is pointed at the shared server, privacy consent is
 * recorded, an Android ID is set, and MainProcessLauncher's beforeOnCreate and onCreate run as
 * they do at the app's start. openHome builds MainActivity, takes the activity it starts, checks
 * that it is HomePagerActivity and builds that. routed does the same for RouterActivity's forward
 * to MainActivity. The tests cover the tabs and badge, a deep link's tab, shared text becoming a
 * chat prompt, a privacy update, and the history sidebar.
 */
package com.torrator.qingyan.homepager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.common.LauncherFactory;
import com.torrator.qingyan.flutter.HomeFlutterFragment;
import com.torrator.qingyan.history.AgentMoreTabFragment;
import com.torrator.qingyan.home.RouterActivity;
import com.torrator.qingyan.process.MainProcessLauncher;
import com.torrator.qingyan.setting.ProfileTabFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.util3.AppConfig;
import loginutils.LoginUtils;
import server.Accounts;
import server.AgentApi;
import server.HomeApi;
import server.LoginApi;
import server.StandInServer;

/** The home as the launcher opens it, and entries from outside (deep link, shared text) reaching it through RouterActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {
    private StandInServer server;
    private Application app;
    /**
     * Kept as a field so a test can move its hourly task time back.
     */
    private MainProcessLauncher launcher;

    @Before
    public void consentAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        AppConfig.getInstance().setPrivacyAgreed(app, true);
        // consent given: the app restarts, and the main process's start runs its SDK steps (this
        // device's Android ID goes into every request's headers)
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "home-shell-test");
        // Cast to MainProcessLauncher because the tests reach its hourlyTaskTimeMillis field.
        launcher = (MainProcessLauncher) LauncherFactory.createLauncher(app);
        launcher.beforeOnCreate(AMApplication.getInstance());
        launcher.onCreate();
    }

    private Accounts.User signIn(String phone) throws Exception {
        // Both the access and refresh tokens are saved through LoginUtils. The server's User is
        // returned so a test can create partners or notifications for it.
        Map<String, Object> tokens = server.accounts.loginVerified(phone);
        LoginUtils.saveTokens((String) tokens.get("access_token"), (String) tokens.get("refresh_token"));
        AppConfig.getInstance().setLoggedIn(true);
        return server.accounts.userOfPhone(phone);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due; there is no
        // real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** MainActivity, started with this intent, opens the home: returns it once its pager is attached. */
    private HomePagerActivity openHome(Intent launch) {
        // MainActivity only forwards to the home. getNextStartedActivity removes that intent from
        // the queue and returns null if nothing was started, which makes the next line throw.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomePagerActivity.class.getName(), home.getComponent().getClassName());
        HomePagerActivity activity = Robolectric.buildActivity(HomePagerActivity.class, home).setup().get();
        // 100 ms of looper time lets posted work attach the pager before callers look for it.
        idle(100);
        return activity;
    }

    private static HomePagerFragment pagerOf(HomePagerActivity home) {
        // Returns null if no fragment with the "home_main_pager" tag has been added.
        return (HomePagerFragment) home.getSupportFragmentManager().findFragmentByTag("home_main_pager");
    }

    private static Intent routed(RouterActivity router) {
        // The router is idled first, so the intent it forwards has been started before it is read.
        idle(100);
        Intent main = shadowOf(router).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * Polls for up to 10 s of real time, idling 10 ms of looper time and sleeping 10 ms per round.
     * On timeout it returns without failing and, unlike ChatTestSupport.await, runs no final idle.
     */
    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(10);
            Thread.sleep(10);
        }
    }

    @Test
    public void homeOpensWithThreeTabsAndTheAgentBadgeFromTheServer() throws Exception {
        Accounts.User user = signIn("13800000601");
        AgentApi.createPartner(user, "assistant", "小助手", "");
        // One notification for the user, which the badge below should show as "1".
        HomeApi.notify(user, "任务完成", "你的文档已生成");

        HomePagerFragment pager = pagerOf(openHome(new Intent()));
        List<Class<?>> tabs = new ArrayList<>();
        // The order of fragmentList is the tab order, checked against home, agents, profile.
        for (Object f : pager.fragmentList) {
            tabs.add(f.getClass());
        }
        assertEquals(Arrays.asList(HomeFlutterFragment.class, AgentMoreTabFragment.class, ProfileTabFragment.class), tabs);
        await(() -> pager.agentBadgeText.getVisibility() == View.VISIBLE);
        assertEquals("1", pager.agentBadgeText.getText().toString());
        // Shows that the badge count came from this server request.
        assertEquals(true, server.requests().contains("GET feed-api/notification/v1/badge"));
    }

    @Test
    public void aDeepLinkToTheAgentsTabOpensTheHomeOnIt() throws Exception {
        // The router turns tab=1 into the String extra flag_homepage_tab "1", and the home opens
        // on index 1, the agents tab in the order checked above.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("torrator://qingyan/open?target=homepage&tab=1"));
        Intent main = routed(Robolectric.buildActivity(RouterActivity.class, link).setup().get());
        assertEquals("1", main.getStringExtra("flag_homepage_tab"));

        HomePagerActivity home = openHome(main);
        assertEquals(1, pagerOf(home).currentTabIndex);
    }

    @Test
    public void sharedTextOpensTheAssistantWithItAsThePrompt() throws Exception {
        AgentApi.createPartner(signIn("13800000602"), "writer", "写作搭子", "");
        // A plain-text share; the router copies EXTRA_TEXT onto the MainActivity intent unchanged.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "帮我总结这段话");
        Intent main = routed(Robolectric.buildActivity(RouterActivity.class, share).setup().get());
        assertEquals("帮我总结这段话", main.getStringExtra(Intent.EXTRA_TEXT));

        HomePagerActivity home = openHome(main);
        // 200 ms more lets the home start the chat activity for the prompt.
        idle(200);
        Intent chat;
        // Drains started activities until a ChatPagerActivity turns up; if none does, chat is null
        // and the JSON read below throws.
        do {
            chat = shadowOf(home).getNextStartedActivity();
        } while (chat != null && !ChatPagerActivity.class.getName().equals(chat.getComponent().getClassName()));
        // bot_data is a JSON string whose send_prompt carries the shared text.
        assertEquals("帮我总结这段话", new JSONObject(chat.getStringExtra("bot_data")).getString("send_prompt"));
    }

    @Test
    public void aPolicyUpdatedOnTheServerIsShownAtTheNextStartAndAcceptingRecordsIt() throws Exception {
        LoginApi.of(server).updatePrivacy("我们更新了隐私政策");
        // an hour after the last refresh the app comes to the foreground and refreshes its client config
        launcher.hourlyTaskTimeMillis -= 60 * 60 * 1000 + 1;
        openHome(new Intent());
        // The refreshed config stores the update as JSON, and the wait holds until it contains the
        // new text.
        await(() -> AppConfig.getInstance().getUpdatePrivacyJson(app).contains("我们更新了隐私政策"));

        // the next start
        HomePagerActivity home = openHome(new Intent());
        DialogFragment update = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PrivacyUpdateDialog");
        String tips = ((TextView) update.requireView().findViewById(R.id.tv_privacy_tips)).getText().toString();
        assertTrue(tips, tips.startsWith("我们更新了隐私政策"));
        // Taken before the click, so an update time at or after it shows that accepting stamped
        // the time.
        long shown = System.currentTimeMillis();
        update.requireView().findViewById(R.id.btn_enter).performClick();
        assertTrue(AppConfig.getInstance().getPrivacyUpdateTime() >= shown);
        // accepted: the start after that shows it no more
        assertNull(openHome(new Intent()).getSupportFragmentManager().findFragmentByTag("PrivacyUpdateDialog"));
    }

    @Test
    public void theHomeCoversTheScreenAtTheStartAndOpeningTheHistoryShowsTheSidebarBesideIt() throws Exception {
        AgentApi.createPartner(signIn("13800000603"), "assistant", "小助手", "");
        HomePagerActivity home = openHome(new Intent());
        ViewGroup panes = home.findViewById(R.id.spl_hp);
        // Child 0 of spl_hp is the sidebar and child 1 is the home pane.
        View sidebar = panes.getChildAt(0);
        View homePane = panes.getChildAt(1);
        int screen = panes.getWidth();
        settle(home);
        assertEquals(0f, homePane.getX(), 0f);
        int[] tabs = new int[2];
        home.findViewById(R.id.ll_bottom_tab_bar).getLocationOnScreen(tabs);
        // The bottom tab bar's left edge is on screen, so the home pane is not pushed aside.
        assertTrue(tabs[0] >= 0 && tabs[0] < screen);

        EventBus.getDefault().post(new ChatEvent("open_history_page"));
        settle(home);
        assertEquals(0f, sidebar.getX(), 0f);
        // The sidebar spans the screen less 44 dp, rounded; at density 2.0 and a width of 1080 px
        // that is 1080 - 88 = 992 px.
        assertEquals(screen - Math.round(44 * home.getResources().getDisplayMetrics().density), sidebar.getWidth());
        // The home pane starts exactly where the sidebar ends.
        assertEquals(sidebar.getWidth(), homePane.getX(), 0f);

        EventBus.getDefault().post(new ChatEvent("close_history_page"));
        settle(home);
        assertEquals(0f, homePane.getX(), 0f);
    }

    /** The panes slide only as the window is drawn: draws it until the slide ends. */
    private static void settle(HomePagerActivity home) {
        View window = home.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++) {
            idle(16);
            window.draw(new Canvas(frame));
        }
    }
}
