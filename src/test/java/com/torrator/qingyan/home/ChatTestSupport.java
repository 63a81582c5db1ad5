/*
 * Helpers that bring the Robolectric app to a signed-in chat page and then drive it. signIn sets
 * up the app context, creates the shared Flutter engine group if it is missing, points the H5 URL
 * at the shared StandInServer and stores a verified login's access token. openChat launches
 * ChatPagerActivity with the bot extras, waits for its HomeFragment to have a view, and then feeds
 * it the bridge's jsBridgeReady call. native_, lastJs and goOnline let a caller talk to the page,
 * read what it evaluated, and give the device internet. Docs and Gallery are content providers a
 * caller installs to serve files, and every wait goes through await.
 */
package com.torrator.qingyan.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.process.MainProcessLauncher;

import io.flutter.embedding.engine.FlutterEngineGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/** Opens an agent's chat page as the app does (ChatPagerActivity with bot_key / bot_data) against the stand-in server. */
final class ChatTestSupport {
    /**
     * Private so that the class only serves its static helpers.
     */
    private ChatTestSupport() {
    }

    /**
     * Returns the shared server after this phone's verified login, so the caller can seed data for
     * the same account; a second call keeps the engine group made by the first.
     */
    static StandInServer signIn(String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        // What the app's start (MainProcessLauncher, after privacy consent) sets up for chat pages.
        if (MainProcessLauncher.flutterEngineGroup == null) {
            // The group is static, so it is created only when missing and every later sign-in in
            // the same process reuses it.
            MainProcessLauncher.flutterEngineGroup = new FlutterEngineGroup(app);
        }
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // loginVerified hands back a token map; only access_token is read here, and its value is
        // cast to String.
        Map<String, Object> tokens = server.accounts.loginVerified(phone);
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);
        return server;
    }

    /** The chat page of the agent, its page ready (the page's jsBridgeReady). */
    static HomeFragment openChat(String botKey, String botData) throws Exception {
        // bot_key and bot_data travel as intent extras; HomeShellTest reads the same bot_data
        // extra from the chat intent the home starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatPagerActivity.class)
                .putExtra("bot_key", botKey).putExtra("bot_data", botData);
        // setup() drives the activity through create, start and resume, so its fragments are being
        // added when the wait below starts.
        ActivityController<ChatPagerActivity> controller = Robolectric.buildActivity(ChatPagerActivity.class, intent).setup();
        ChatPagerActivity activity = controller.get();
        // A one-element array, because the lambda may only capture effectively final locals but
        // has to keep the fragment it found.
        HomeFragment[] chat = new HomeFragment[1];
        // The wait needs both the fragment somewhere in the fragment tree and its inflated view
        // before the bridge is called.
        await(() -> (chat[0] = find(activity.getSupportFragmentManager())) != null && chat[0].getView() != null);
        // The bridge call is sent with an empty param, and the next line waits for the fragment's
        // flag; await returns even if the flag never turns true, so the fragment may come back not
        // ready.
        native_(chat[0], "jsBridgeReady", "");
        await(() -> chat[0].jsBridgeReady);
        return chat[0];
    }

    /**
     * A depth-first search: each fragment is tested, then its child fragments are searched before
     * the next sibling. The first HomeFragment found is returned, or null if the tree holds none.
     */
    static HomeFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
            HomeFragment inner = find(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    /** The page calls the app (window.ChatglmOpenJSBridge.callNative(action, param)). */
    static void native_(HomeFragment chat, String action, String param) {
        chat.callNative(action, param);
        // Idling the main looper runs the work the action posted, so a caller's assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device has a network with internet (the chat checks it before it sends). */
    static void goOnline() {
        // A fresh capabilities object carrying only NET_CAPABILITY_INTERNET is attached to
        // whatever network is active; call this before a send.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    static String lastJs(HomeFragment chat) {
        WebView webView = chat.webView.getWebView();
        // Returns an empty string when nothing was evaluated, so callers can use contains without
        // a null check. URL-decoding turns "%22" into a quote and "+" into a space.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js == null ? "" : java.net.URLDecoder.decode(js, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A documents app (the system file picker's provider): serves files of the cache dir with their name, size and type. */
    public static class Docs extends ContentProvider {
        /**
         * URIs under this authority carry the file name as their last segment.
         */
        static final String AUTHORITY = "com.torrator.qingyan.test.docs";

        static Uri install(File file) {
            Robolectric.setupContentProvider(Docs.class, AUTHORITY);
            return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
        }

        private File fileOf(Uri uri) {
            // Resolves the URI's last path segment against the context's cache directory.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            String u = uri.toString();
            // The type is chosen by suffix: ".pdf" gives application/pdf, ".jpg" gives image/jpeg,
            // and anything else, ".png" included, gives text/plain.
            return u.endsWith(".pdf") ? "application/pdf" : u.endsWith(".jpg") ? "image/jpeg" : "text/plain";
        }
        /**
         * The provider is read-only: insert returns null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // With a null projection the single row has the two columns display name and size.
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // The SIZE column gets the file's length as a long; every other column gets the
                // file name. For a 12-byte "a.pdf" the row is {"a.pdf", 12}, and a missing file
                // has length 0.
                row[i] = OpenableColumns.SIZE.equals(columns[i]) ? (Object) fileOf(uri).length() : fileOf(uri).getName();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode is ignored and the file is always opened read-only; a missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** The gallery (MediaStore's provider): one screenshot just taken; a new row (a camera photo) is given id 2. */
    public static class Gallery extends ContentProvider {
        /**
         * Must be assigned before the gallery is queried or opened, since query and openFile both
         * read it.
         */
        static File shot;

        static void install() {
            // Registered under MediaStore's authority, so the app's MediaStore URIs resolve to
            // this class.
            Robolectric.setupContentProvider(Gallery.class, android.provider.MediaStore.AUTHORITY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The insert answers by appending "2" to the URI it was given, so .../images/media becomes
         * .../images/media/2.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "2"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // The row is positional, so the projection must list these five columns in this order;
            // MatrixCursor.addRow throws IllegalArgumentException when the counts differ.
            MatrixCursor cursor = new MatrixCursor(projection); // _id, date_added, _display_name, is_pending, relative_path
            // date_added is in seconds and taken from the current time, so the shot always looks
            // just taken; its _id is 1 and is_pending is 0.
            cursor.addRow(new Object[]{1, System.currentTimeMillis() / 1000, shot.getName(), 0, "Pictures/Screenshots/"});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI is ignored, so row 1 and an inserted row 2 both read the same shot file.
            return ParcelFileDescriptor.open(shot, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Runs up to 1000 rounds, each idling 20 ms of looper time and sleeping 20 ms of real time so
     * that work on other threads can progress. If the condition never holds it returns without
     * failing, after about 20 s of real sleep. The final idle runs any tasks queued at the moment
     * the condition turned true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
