/*
 * Starts the app under Robolectric the way a launch from the home screen would. startApp takes the
 * package's launch intent and builds that activity. While the current activity is finishing, it
 * follows the next activity that one started, printing each hop. At the end it prints the view
 * tree of the screen that stayed, plus any showing dialog fragments. The first test has nothing
 * stored and expects the consent screen; the second stores consent and a server URL and runs the
 * main process's start steps by hand before launching.
 */
package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.common.LauncherFactory;
import com.torrator.qingyan.homepager.HomePagerFragment;
import com.torrator.qingyan.privacy.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.ApplicationLifecycle;
import server.StandInServer;

/**
 * The start command (README): the Application from the manifest, then the manifest's launcher
 * activity launched and resumed, following the screens it hands on to; the shown screen's views
 * (class, id name, text, visibility) are printed to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunStartsAndShowsTheConsent() throws Exception {
        Activity shown = startApp();
        // The manifest's AMApplication must be the application Robolectric created, and AppContext
        // must hold that same object.
        assertNotNull(AMApplication.getInstance());
        assertSame(AMApplication.getInstance(), RuntimeEnvironment.getApplication());
        assertSame(AMApplication.getInstance(), AppContext.getInstance().getApplication());
        // With nothing stored, the chain of screens ends on the consent screen.
        assertTrue(shown instanceof PrivacyActivity);
    }

    @Test
    public void withConsentStoredTheHomeOpensWithItsThreeTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Requests made during start go to the shared server's URL.
        AppConfig.getInstance().setH5Url(StandInServer.shared().baseUrl());
        AppConfig.getInstance().setPrivacyAgreed(app, true);
        // the app restarted after consent: the main process's start runs its SDK steps
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "app-start-test");
        // LauncherFactory picks the start steps for this application; beforeOnCreate runs before
        // onCreate, the order their names give.
        ApplicationLifecycle start = LauncherFactory.createLauncher(app);
        start.beforeOnCreate(AMApplication.getInstance());
        start.onCreate();

        Activity shown = startApp();
        // Compared by class name, in line with how startApp resolves classes from the intent's
        // component name.
        assertEquals(HomePagerActivity.class.getName(), shown.getClass().getName());
        // The home's pager fragment is found by its tag; fragmentList holds one fragment per tab,
        // so three tabs means three entries.
        HomePagerFragment pager = (HomePagerFragment) ((FragmentActivity) shown).getSupportFragmentManager()
                .findFragmentByTag("home_main_pager");
        assertEquals(3, pager.fragmentList.size());
    }

    /** Launches the launcher activity and follows each screen it starts and finishes for; returns the one shown. */
    static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the intent a launcher sends, so the start begins at the manifest's launcher
        // activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== application " + app.getClass().getName());
        Activity activity = null;
        // The loop stops when no intent is left or the intent names no component, since only an
        // explicit component can be built here.
        while (intent != null && intent.getComponent() != null) {
            System.out.println("== start " + intent.getComponent().getClassName() + " " + intent.getExtras());
            // asSubclass throws at once if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent carries the extras the previous screen put in, so each hop sees what the
            // real hand-off would pass.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // 100 ms of main-looper time lets posted work run, such as a finish and the start of
            // the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only a finishing activity hands on; one that stays is the shown screen even if it
            // also started something. getNextStartedActivity also removes that intent from the
            // queue.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        printScreen(activity);
        return activity;
    }

    /**
     * Dialog fragments have their own windows outside the activity's decor view, so each showing
     * dialog is printed as a separate tree.
     */
    static void printScreen(Activity activity) {
        System.out.println("== shown " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("== dialog " + f.getClass().getName());
                    print(dialog.getWindow().getDecorView(), "");
                }
            }
        }
    }

    /**
     * Prints one line per view and indents children two spaces deeper. For example, a visible
     * TextView with id title showing Hi prints TextView #title "Hi" visible.
     */
    static void print(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            // Ids created at runtime have no resource entry, so the raw number is printed instead
            // of a name.
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Any value other than VISIBLE or INVISIBLE is printed as gone.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
