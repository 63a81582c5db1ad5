/*
 * Tests the crop activity end to end through the intent that UCrop builds. The first test writes a
 * 400x200 red PNG, asks for a 1:1 crop with ratio type "0", and presses the confirm button. It
 * then checks the result code, the output uri, the ratio type handed back, and the size of the
 * JPEG written. The second test points the crop at a file that does not exist and expects
 * RESULT_ERROR straight after setup.
 */
package com.torrator.qingyan.core.widget.ucrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The crop page: confirm writes the part under the frame at the asked ratio; an unreadable picture answers 96. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UCropActivityTest {

    /**
     * Depth-first search of the view tree for a TextView whose text equals text. It returns the
     * first match in child order, or null. contentEquals compares any CharSequence, including
     * styled text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void confirmWritesASquareCrop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File in = new File(app.getCacheDir(), "wide.png");
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(in)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File outFile = new File(app.getCacheDir(), "crop.jpg");
        // A 1:1 ratio on a 2:1 picture, so the frame must be narrower than the picture. Ratio type
        // "0" is only passed through and is checked in the result.
        Intent intent = UCrop.of(Uri.fromFile(in), Uri.fromFile(outFile)).withAspectRatio(1, 1)
                .withAspectRatioType("0").getIntent(app);

        Activity activity = Robolectric.buildActivity(UCropActivity.class, intent).setup().get();
        // Presses the button labelled "确定". If no such view exists, find returns null and this
        // line throws.
        find(activity.getWindow().getDecorView(), "确定").performClick();

        assertEquals(UCrop.RESULT_CROP, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(outFile), UCrop.getOutput(result));
        assertEquals("0", UCrop.getOutputCropAspectRatioType(result));
        Bitmap written = BitmapFactory.decodeFile(outFile.getPath());
        // The test expects 200x200: the largest square inside 400x200 is limited by the 200-pixel
        // height.
        assertEquals(200, written.getWidth());
        assertEquals(200, written.getHeight());
        // The width reported in the result intent must match the file actually written.
        assertEquals(UCrop.getOutputImageWidth(result), written.getWidth());
    }

    @Test
    public void unreadablePictureAnswersError() {
        Application app = RuntimeEnvironment.getApplication();
        // missing.png is never created and no ratio is given, so only the unreadable input is
        // tested.
        Intent intent = UCrop.of(Uri.fromFile(new File(app.getCacheDir(), "missing.png")),
                Uri.fromFile(new File(app.getCacheDir(), "out.jpg"))).getIntent(app);
        Activity activity = Robolectric.buildActivity(UCropActivity.class, intent).setup().get();
        // The error result is already set once setup finishes, with no click needed.
        assertEquals(UCrop.RESULT_ERROR, shadowOf(activity).getResultCode());
    }
}
