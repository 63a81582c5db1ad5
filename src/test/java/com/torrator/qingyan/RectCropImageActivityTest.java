/*
 * Drives RectCropImageActivity under Robolectric with native graphics. A generated 200x200 photo
 * and a crop frame of (0,0) to (0.5,0.5) go in through the intent. The test waits for the preview
 * bitmap, taps finish, waits for the page to close and then reads the result it set. With an empty
 * scanResultType the result is a file URI whose decoded width is half the shown bitmap's width.
 * With "text" it is an ImageToTextData answered through the server set up before each test.
 */
package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.torrator.qingyan.bean.haipai.ImageToTextData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/** Cropping a rectangle of a photo: the crop comes back as a file, or (scanResultType text) as the recognised text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectCropImageActivityTest {
    private Application app;

    @Before
    public void pointAppAtServer() throws Exception {
        // Runs before each test. The app context is initialised and the H5 base URL is pointed at
        // the shared local server before any activity is built, so requests the page makes go to
        // that server.
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url(StandInServer.shared().baseUrl());
    }

    /**
     * Shared by both tests. The frame edges are fractions of the picture, so 0.5 for right and
     * bottom selects its top-left quarter. The method returns only once the activity is finishing,
     * so callers read its result right away.
     */
    private RectCropImageActivity crop(String scanResultType) throws Exception {
        File photo = CustomCameraActivityTest.photo(app, 200, 200);
        Intent intent = new Intent(app, RectCropImageActivity.class)
                .putExtra("image_uri", Uri.fromFile(photo))
                .putExtra("left_position", 0f).putExtra("top_position", 0f)
                .putExtra("right_position", 0.5f).putExtra("bottom_position", 0.5f)
                .putExtra("scanResultType", scanResultType);
        RectCropImageActivity activity = Robolectric.buildActivity(RectCropImageActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.iv_image);
        // Waits for the decoded bitmap before tapping finish, so the crop is taken from a loaded
        // image.
        CustomCameraActivityTest.await(() -> image.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.tvFinish).performClick();
        CustomCameraActivityTest.await(activity::isFinishing);
        return activity;
    }

    @Test
    public void cropComesBackAsAFile() throws Exception {
        RectCropImageActivity activity = crop("");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(shadowOf(activity).getResultIntent().getData().getPath());
        // The width of the bitmap as shown, which need not be the 200 pixels of the source file.
        // The expected crop width is half of it: a shown width of 200 expects 100.
        int shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_image)).getDrawable()).getBitmap().getWidth();
        // the top left quarter of the picture (the frame it was opened with)
        assertEquals(shown / 2, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void textCropComesBackAsTheRecognisedText() throws Exception {
        RectCropImageActivity activity = crop("text");

        ImageToTextData data = shadowOf(activity).getResultIntent().getParcelableExtra("value_image_to_text");
        // The message argument is the text itself, so a failed assertion shows what actually came
        // back.
        assertTrue(data.getText(), data.getText().startsWith("text of a "));
    }
}
