package com.torrator.qingyan.core.widget.photoview.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import com.torrator.qingyan.CustomCameraActivityTest;

import app.util.ChatNavigator;
import app.util3.AppConfig;
import app.util3.AppContext;
import preview.PreviewActionListener;
import server.FilesApi;
import server.StandInServer;

/** The image viewer as a chat message opens it (ChatNavigator.createImagePreview): pages through the list, saves one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    /** The gallery (MediaStore) of the test device: keeps what is inserted in one file. */
    public static class Gallery extends ContentProvider {
        /**
         * Values of the latest insert only; each insert overwrites them. The field is static
         * because Robolectric creates the provider instance, so the tests can only reach it
         * through the class.
         */
        static ContentValues inserted;
        /**
         * Temp file made by the latest openFile. A save opens one file, so after a save this holds
         * the bytes the viewer wrote.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Hands back a non-null row uri ("…/1") so the caller has an entry to open for
            // writing.
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // A new temp file on every open, so an earlier test's file is never reused.
                file = File.createTempFile("gallery", ".jpg");
            } catch (java.io.IOException e) {
                // openFile may only throw FileNotFoundException, so the IOException is rewrapped
                // with its message.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            // parseMode turns the caller's mode string, such as "w", into ParcelFileDescriptor
            // flags.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A 60x40 image filled with one colour, compressed as PNG. Different colours give different
     * byte arrays, so a saved file can be matched to its source page exactly.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves two images and opens the chat's image viewer on the second, as the page's preview call does. */
    private static PreviewDialogFragment openOnTheSecond(String name, byte[] first, byte[] second) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AppContext needs the application before the viewer or the server helpers read it.
        AppContext.getInstance().init(app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // Registers Gallery under MediaStore.AUTHORITY, so the app's MediaStore writes land in
        // Gallery instead of a real gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Each upload returns the string used as that image's entry in urlList. The name prefix
        // keeps each test's files apart on the shared server.
        String a = FilesApi.put(server, name + "-a", first);
        String b = FilesApi.put(server, name + "-b", second);
        AppCompatActivity chat = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // urlIndex is zero-based, so with two urls the value 1 opens the second image, b.
        ImagePreviewBuilder preview = ChatNavigator.INSTANCE.createImagePreview(chat,
                "{\"urlList\":[\"" + a + "\",\"" + b + "\"],\"urlIndex\":1}", new PreviewActionListener() {});
        preview.show(null);
        // viewPager is only set once the dialog's view exists, so this waits for the viewer to be
        // built.
        CustomCameraActivityTest.await(() -> preview.getDialog().viewPager != null);
        return preview.getDialog();
    }

    /** Taps the viewer's save button and waits for its toast. */
    private static void save(PreviewDialogFragment viewer) throws Exception {
        viewer.downloadIcon.performClick();
        // Waits for the success toast text. The assertEquals below reports the actual toast if the
        // wait gave up.
        CustomCameraActivityTest.await(() -> "下载成功，已保存至本地相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("下载成功，已保存至本地相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheListAndSavesTheShownImage() throws Exception {
        byte[] second = png(Color.BLUE);
        PreviewDialogFragment viewer = openOnTheSecond("viewer", png(Color.RED), second);

        // Two pages match the two urls, and page 1 matches urlIndex.
        assertEquals(2, viewer.viewPager.getAdapter().getCount());
        assertEquals(1, viewer.viewPager.getCurrentItem());

        save(viewer);
        assertNotNull(Gallery.inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The gallery file equals the blue PNG byte for byte, so the saved image is the page on
        // screen, written unchanged.
        assertArrayEquals(second, Files.readAllBytes(Gallery.file.toPath()));
    }

    @Test
    public void thePageSwipedToWhileOfflineIsTheOneSaved() throws Exception {
        byte[] first = png(Color.GREEN);
        PreviewDialogFragment viewer = openOnTheSecond("offline", first, png(Color.YELLOW));

        // the network drops while the user swipes back to the first image, then returns
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the swipe.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline while the page changes.
        shadowOf(cm).setActiveNetworkInfo(null);
        viewer.viewPager.setCurrentItem(0);
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals(0, viewer.viewPager.getCurrentItem());

        save(viewer);
        // The green first image is saved, not the second one the viewer opened on.
        assertArrayEquals(first, Files.readAllBytes(Gallery.file.toPath()));
    }
}
