/*
 * Exercises AIEditActivity with a signed-in account on the shared server. The first test opens the
 * page without an image and waits for the start button's loaded text. It answers the album request
 * with a generated 600x800 photo, drags across the mask view and taps start. It then checks the
 * JSON handed back: the erase type, a 3:4 ratio, and image and mask URLs under the server's files
 * path. The second test opens the page with an image URL and no painting, and checks that start
 * only shows the no-doodle toast and leaves the page open.
 */
package com.torrator.qingyan.aiimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torrator.qingyan.CustomCameraActivityTest;
import com.torrator.qingyan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/** AI erase as the chat opens it without a picture: pick one, paint over a part, erase. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AIEditActivityTest {

    /**
     * Sends one synthetic touch event with equal down and event times. The last argument is the
     * meta state, zero for no modifier keys.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void pickedPhotoAndPaintedMaskAreUploadedAndTheEraseRequestReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // loginVerified returns tokens for that phone. Storing the access token lets the page's
        // authenticated requests pass.
        Map<String, Object> tokens = server.accounts.loginVerified("13900000715");
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        // Granted beforehand so the empty-area tap can start the album without a permission
        // request.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");

        AIEditActivity page = Robolectric.buildActivity(AIEditActivity.class,
                new Intent(app, AIEditActivity.class).putExtra("from_ai_image", false)).setup().get();
        TextView start = page.findViewById(R.id.tvStartClear);
        // The test waits for the start button to show this prefix before doing anything else on
        // the page.
        CustomCameraActivityTest.await(() -> start.getText().toString().startsWith("剩余消除次数"));

        page.findViewById(R.id.flEmpty).performClick();
        // The album intent is never run. receiveResult feeds back a file URI to a generated
        // 600x800 photo, as if the user had picked it.
        Intent album = shadowOf(page).getNextStartedActivity();
        shadowOf(page).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(CustomCameraActivityTest.photo(app, 600, 800))));
        AIEditContainer picture = page.findViewById(R.id.editContainer);
        // A non-empty ratio means the container has loaded and measured the picked photo.
        CustomCameraActivityTest.await(() -> !picture.getPhotoViewRatio().isEmpty());

        // Child 1 of the container is used as the paint layer. The stroke goes from its centre to
        // 20 pixels down and right, ending with ACTION_UP.
        View mask = picture.getChildAt(1);
        float x = mask.getWidth() / 2f, y = mask.getHeight() / 2f;
        touch(mask, MotionEvent.ACTION_DOWN, x, y);
        touch(mask, MotionEvent.ACTION_MOVE, x + 20, y + 20);
        touch(mask, MotionEvent.ACTION_UP, x + 20, y + 20);
        // An enabled redo row shows the stroke reached the mask.
        assertTrue(page.findViewById(R.id.llRedo).isEnabled());

        start.performClick();
        CustomCameraActivityTest.await(page::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        JSONObject request = new JSONObject(shadowOf(page).getResultIntent().getStringExtra("result_info"));
        assertEquals("erase_img", request.getString("editType"));
        // 3:4 follows from the 600x800 photo, since 600/800 reduces to 3/4.
        assertEquals("3:4", request.getString("aspect_ratio"));
        // Both the photo and the painted mask were uploaded, so both URLs start with the server's
        // files path.
        assertTrue(request.getString("image_url").startsWith(server.baseUrl() + "files/"));
        assertTrue(request.getString("mask_url").startsWith(server.baseUrl() + "files/"));
    }

    @Test
    public void eraseWithoutPaintingSendsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        Map<String, Object> tokens = server.accounts.loginVerified("13900000716");
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AIEditActivity page = Robolectric.buildActivity(AIEditActivity.class,
                new Intent(app, AIEditActivity.class).putExtra("image_uri", server.baseUrl() + "files/none.jpg")).setup().get();
        TextView start = page.findViewById(R.id.tvStartClear);
        CustomCameraActivityTest.await(() -> start.getText().toString().startsWith("剩余消除次数"));

        start.performClick();
        // The test waits for any toast, then checks that its text is the no-doodle tip.
        CustomCameraActivityTest.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(page.getString(R.string.ai_clear_no_doodling_input_tips), ShadowToast.getTextOfLatestToast());
        // The page stays open, so no erase request is returned.
        assertTrue(!page.isFinishing());
    }
}
