/*
 * Opens QuestionPreviewActivity through its companion start helper from a plain activity, passing
 * three page URIs, start index 1 and the encoded lots mode. It then builds the preview from the
 * intent that start produced. The test checks the page count, the start page, the indicator text
 * (one-based position over total), the indicator's update on a page change, and that the return
 * button finishes the screen.
 */
package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.chat.state.CameraMode;
import app.chat.state.CameraModeCodec;
import app.util3.AppContext;

/** The captured pages, reviewed as the camera's shot list opens them (QuestionPreviewActivity.start). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuestionPreviewActivityTest {

    @Test
    public void swipesThroughTheCapturedPages() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is zero-based, so the second page opens and the indicator reads 2/3.
        QuestionPreviewActivity.Companion.start(camera, List.of("file:///a.jpg", "file:///b.jpg", "file:///c.jpg"), 1,
                CameraModeCodec.INSTANCE.encode(CameraMode.LotsMode.INSTANCE));
        Intent started = shadowOf(camera).getNextStartedActivity();

        QuestionPreviewActivity preview = Robolectric.buildActivity(QuestionPreviewActivity.class, started).setup().get();
        ViewPager pager = preview.findViewById(R.id.viewPager);
        TextView indicator = preview.findViewById(R.id.tvIndicator);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", indicator.getText().toString());

        // Moving to index 2 updates the indicator to 3/3.
        pager.setCurrentItem(2);
        assertEquals("3/3", indicator.getText().toString());

        // The return button finishes the preview.
        preview.findViewById(R.id.ivReturn).performClick();
        assertTrue(preview.isFinishing());
    }
}
