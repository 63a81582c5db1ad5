package com.torrator.qingyan.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.DownloadUtil;
import server.FilesApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryScratchTest {
    public static class Gallery extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();
        static File dir;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { rows.add(new ContentValues(v)); return Uri.withAppendedPath(u, String.valueOf(rows.size())); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { rows.get(rows.size() - 1).putAll(v); return 1; }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, u.getLastPathSegment() + ".jpg"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        Gallery.dir = app.getCacheDir();
        Robolectric.setupContentProvider(Gallery.class, "media");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = FilesApi.put(server, "webtest1", png.toByteArray());
        String[] got = new String[1];
        DownloadUtil.downloadImageToGallery(url, (code, uri) -> got[0] = code + " " + uri);
        for (long end = System.currentTimeMillis() + 10000; got[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("GOT " + got[0] + " rows " + Gallery.rows + " req " + server.requests());
    }
}
