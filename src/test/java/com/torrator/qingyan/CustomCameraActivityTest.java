/*
 * Drives CustomCameraActivity under Robolectric with native graphics, so real bitmaps can be drawn
 * and encoded, against the shared server with a signed-in token. Each test opens the camera
 * through CameraIntentFactory in a capture mode and clicks the album button. It then answers the
 * album request with a file URI and waits until the camera starts its next screen or finishes.
 * Question mode leads to HandleCaptureImageActivity with the regions the server found, and its
 * confirmed cut returns to the camera as JSON. Full mode returns the photo's URI unchanged, and a
 * GIF leaves the camera open with nothing started.
 */
package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.torrator.qingyan.bean.CaptureQuestionOutputData;
import com.torrator.qingyan.bean.HandleCaptureInputPageData;
import com.torrator.qingyan.bean.OneQuestionOutputData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.chat.state.CameraMode;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;
import server.StandInServer;

/** The question camera as HomeFragment opens it: an album photo is split into questions by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCameraActivityTest {
    private Application app;

    @Before
    public void pointAppAtServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url(StandInServer.shared().baseUrl());
        // Image read permission is granted ahead, so the album click does not stop at a permission
        // request.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // A verified login gives the access token that the split and upload requests carry.
        Map<String, Object> tokens = StandInServer.shared().accounts.loginVerified("13900000712");
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
    }

    /**
     * Writes a one-colour PNG of the given size to the cache dir. The size is in the name, so
     * different sizes never share a file and the same size overwrites it.
     */
    public static File photo(Application app, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 220, 240));
        File file = new File(app.getCacheDir(), "photo" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Polls done for up to 10 seconds, idling the main looper before each check so callbacks from
     * background work can run. A timeout does not fail here; the assertions that follow decide.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The capture mode is set on the shared factory before createIntent, so the intent it builds
     * carries it. The pds-cam argument comes back as the result's pds.
     */
    private CustomCameraActivity open(String captureMode) {
        CameraIntentFactory.INSTANCE.setCaptureMode(captureMode);
        Intent intent = CameraIntentFactory.INSTANCE.createIntent(app, "agent-cam", "pds-cam", "edu-cam",
                null, null, "album use", CameraMode.Default.INSTANCE);
        return Robolectric.buildActivity(CustomCameraActivity.class, intent).setup().get();
    }

    /** Picks photo in the album the camera opened; returns the intent the camera starts next. */
    private Intent pickFromAlbum(CustomCameraActivity camera, File photo) throws Exception {
        // The album click starts an album activity. Taking its intent off the queue means the next
        // intent read is the one the camera starts afterwards.
        camera.findViewById(R.id.ivAlbum).performClick();
        ShadowActivity shadow = shadowOf(camera);
        Intent album = shadow.getNextStartedActivity();
        // The album's result is delivered as if the user had picked this file.
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // peek leaves the intent queued for the return below. Finishing also ends the wait, as in
        // full mode where no screen follows; for the GIF neither happens, so the wait runs its
        // full 10 seconds.
        await(() -> shadow.peekNextStartedActivity() != null || camera.isFinishing());
        return shadow.getNextStartedActivity();
    }

    @Test
    public void albumQuestionComesBackAsJsonAfterTheServerSplitsIt() throws Exception {
        CustomCameraActivity camera = open("mode_question");

        // A 240 by 320 portrait photo.
        Intent crop = pickFromAlbum(camera, photo(app, 240, 320));

        // the server found one question (one-question mode) and the crop screen gets its box
        assertEquals(HandleCaptureImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen's input arrives as JSON; one region means the server found one question.
        HandleCaptureInputPageData input = JsonUtils.fromJson(crop.getStringExtra("key_input_data"), HandleCaptureInputPageData.class);
        assertEquals(1, input.getRegionList().size());
        assertEquals("SglMode", crop.getStringExtra("key_camera_mode"));

        // the crop screen opens with the question's box picked; confirm uploads the cut
        HandleCaptureImageActivity cropScreen = Robolectric.buildActivity(HandleCaptureImageActivity.class, crop).setup().get();
        ImageView shot = cropScreen.findViewById(R.id.ivImage);
        // The image loads asynchronously, so confirm is clicked only once the view has a drawable.
        await(() -> shot.getDrawable() != null);
        cropScreen.findViewById(R.id.ivConfirm).performClick();
        await(cropScreen::isFinishing);
        // The crop screen's result is not delivered to the camera here on its own, so its code and
        // intent are passed back by hand.
        shadowOf(camera).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        CaptureQuestionOutputData out = JsonUtils.fromJson(
                shadowOf(camera).getResultIntent().getStringExtra("key_output_data"), CaptureQuestionOutputData.class);
        assertEquals("single", out.getPhotoType());
        assertEquals("pds-cam", out.getPds());
        // The first image of the first page is the one question; it keeps the id the split gave
        // it, and its URL lies under the server's files path.
        OneQuestionOutputData question = out.getPageImgUrls().get(0).getImgUrls().get(0);
        assertEquals(input.getIds().get(0), question.getQuestionId());
        assertTrue(question.getQuestionUrl().startsWith(StandInServer.shared().baseUrl() + "files/"));
    }

    @Test
    public void commonModeReturnsTheAlbumPhotoItself() throws Exception {
        CustomCameraActivity camera = open("mode_full");
        File photo = photo(app, 100, 100);

        // No screen follows in full mode: the camera finishes with the picked URI as its result
        // data.
        assertEquals(null, pickFromAlbum(camera, photo));

        assertTrue(camera.isFinishing());
        assertEquals(Uri.fromFile(photo), shadowOf(camera).getResultIntent().getData());
    }

    @Test
    public void gifFromTheAlbumIsRefused() throws Exception {
        CustomCameraActivity camera = open("mode_question");
        File gif = new File(app.getCacheDir(), "moving.gif");
        // The file is left empty; only its .gif name marks it as a GIF here.
        new FileOutputStream(gif).close();

        assertEquals(null, pickFromAlbum(camera, gif));

        // Nothing was started and the camera did not finish, so the user can still pick another
        // photo.
        assertTrue(!camera.isFinishing());
    }
}
