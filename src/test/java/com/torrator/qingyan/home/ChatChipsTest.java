/*
 * Tests the chips row under a chat page's input. A helper finds a chip by its title text and
 * climbs to the view that takes the tap. The write chip opens the writing panel and wraps the
 * typed topic in a fixed prompt. A chosen writing option survives turning its scene off and on
 * again. The photo chip opens CustomCameraActivity, and a photo handed back from it brings up
 * image prompts. laidOut re-measures a list before its children are read, because rows are created
 * or rebound only on layout.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.CustomCameraActivity;
import com.torrator.qingyan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Chat page jobs: the agent's chips under the input (welcome/info's starter list): write, photo question. */
@RunWith(RobolectricTestRunner.class)
public class ChatChipsTest {

    /** The chip showing the title, as the user taps it: the tappable view around its title. */
    private static View chip(HomeFragment chat, String title) throws Exception {
        RecyclerView row = chat.getView().findViewById(R.id.rv_bottom_tip);
        // Chips arrive with the agent's info, so the row is awaited until it has items.
        ChatTestSupport.await(() -> row.getAdapter().getItemCount() > 0);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1080, 200);
        // Only the children created by the 1080-pixel layout are searched. A chip that does not
        // fit is not found and ends in the error below.
        for (int i = 0; i < row.getChildCount(); i++) {
            View tap = row.getChildAt(i).findViewById(R.id.title);
            // Titles are matched exactly. The matched title view may not be clickable itself, so
            // the loop climbs its parents up to the row's direct child.
            if (title.equals(((TextView) tap).getText().toString())) {
                while (!tap.isClickable() && tap.getParent() != row) tap = (View) tap.getParent();
                // The view found must be clickable and shown. Otherwise the title names the
                // failing chip.
                assertTrue(title, tap.isClickable() && tap.isShown());
                return tap;
            }
        }
        // No laid-out chip had this title.
        throw new AssertionError("no chip " + title);
    }

    @Test
    public void writeChipSendsTheTopicInItsTemplate() throws Exception {
        ChatTestSupport.signIn("13900003701");
        // ChatTestSupport.goOnline() is called before this chat is opened.
        ChatTestSupport.goOnline();
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-3701\"}");
        chip(chat, "写作").performClick();
        // The writing panel appears after the chip's tap is handled, so it is awaited before
        // typing.
        ChatTestSupport.await(() -> chat.getView().findViewById(R.id.ll_aiwrite).isShown());
        assertTrue(chat.getView().findViewById(R.id.ll_aiwrite).isShown());

        ((EditText) chat.getView().findViewById(R.id.et_search)).setText("春天");
        chat.getView().findViewById(R.id.tv_send_btn).performClick();
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("searchImg"));
        String js = ChatTestSupport.lastJs(chat);
        // The typed topic is put into the template: "春天" gives "请以「春天」为主题，写一篇文章" as the text sent.
        assertTrue(js, js.contains("\"text\":\"请以「春天」为主题，写一篇文章\""));
    }

    /** The row laid out as on screen, 1080 by 200. */
    private static RecyclerView laidOut(RecyclerView row) {
        // The layout is run again on each call, so rows rebound after a click are created before
        // getChildAt reads them.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1080, 200);
        return row;
    }

    @Test
    public void writeParamKeepsItsChosenOptionWhenTheSceneIsPickedAgain() throws Exception {
        ChatTestSupport.signIn("13900003703");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-3703\"}");
        chip(chat, "写作").performClick();
        ChatTestSupport.await(() -> chat.getView().findViewById(R.id.ll_aiwrite).isShown());
        // The type list's first child holds its own inner list of scenes. Both lists are laid out,
        // outer first, so the scene row exists.
        RecyclerView scenes = laidOut(laidOut(chat.getView().findViewById(R.id.rv_aidraw_type)).getChildAt(0).findViewById(R.id.rv_list_one));
        RecyclerView params = chat.getView().findViewById(R.id.rv_aidraw_request);
        scenes.getChildAt(0).findViewById(R.id.tv_aitype_content).performClick(); // article
        laidOut(params).getChildAt(0).performClick(); // 风格
        // The tapped parameter opens a popup, and its option list is read from the popup's content
        // view.
        RecyclerView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_option_list);
        laidOut(options).getChildAt(1).performClick(); // 轻松

        laidOut(scenes).getChildAt(0).findViewById(R.id.tv_aitype_content).performClick(); // article off
        // The scene list is laid out again before each tap, because turning a scene off and on
        // rebinds its rows.
        laidOut(scenes).getChildAt(0).findViewById(R.id.tv_aitype_content).performClick(); // and on again
        // The option chosen before the toggle must still show, with two spaces between the
        // parameter's name and the option.
        assertEquals("风格  轻松", ((TextView) laidOut(params).getChildAt(0).findViewById(R.id.tv_airequest_content)).getText().toString());
    }

    @Test
    public void photoChipOpensTheCameraAndThePhotoGetsImagePrompts() throws Exception {
        ChatTestSupport.signIn("13900003702");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-3702\"}");
        // The camera permission is granted first, so the chip's tap starts the camera instead of
        // asking for the permission.
        shadowOf(chat.getActivity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chip(chat, "拍照解题").performClick();
        Intent camera = shadowOf(chat.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The source extra "mainchat_photo" tells the camera page where it was opened from.
        assertEquals("mainchat_photo", camera.getStringExtra("edu_source"));

        // The camera answers with the photo taken.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "question.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Uri taken = ChatTestSupport.Docs.install(photo);
        // The photo's Uri comes back as the result's data, as a camera answer would.
        shadowOf(chat.getActivity()).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(taken));
        // The photo is added to itemAdapter. Its being non-empty marks the point where the image
        // prompts below should be up.
        ChatTestSupport.await(() -> !chat.itemAdapter.getItems().isEmpty());
        RecyclerView prompts = chat.getView().findViewById(R.id.rl_image_scenes);
        prompts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        prompts.layout(0, 0, 1080, 200);
        assertTrue(prompts.isShown());
        // The first prompt in the image-scene row is "描述图片".
        assertEquals("描述图片", ((TextView) prompts.getChildAt(0)).getText().toString());
    }
}
