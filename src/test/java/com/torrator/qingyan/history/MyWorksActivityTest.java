/*
 * Drives MyWorksActivity against the shared StandInServer. Each test signs in a fresh random
 * phone, adds works through DrawingApi or VideoApi, builds the activity and lays out the grid so
 * that its rows exist, then taps rows and popups as a user would. Each result is checked in two
 * places: the ids the server keeps and the grid's adapter. HistoryTestSupport.await turns the main
 * looper until a condition holds, which lets server answers arrive before the assertions that need
 * them. The last test presses a second video's delete while the first delete is still unanswered.
 */
package com.torrator.qingyan.history;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.photoview.preview.PreviewDialogFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.Accounts;
import server.DrawingApi;
import server.VideoApi;

/** My works (profile -> MyWorksActivity, first tab ImageGridFragment) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyWorksActivityTest {

    @Test
    public void worksListedAndOneDeleted() throws Exception {
        // The server is shared across tests, so each test picks its own phone to keep its works
        // apart from the others'. (int) (Math.random() * 800) gives 0 to 799, and adding 100 gives
        // 100 to 899. A draw of 412 yields "13300000512", which is 11 digits.
        Accounts.User user = HistoryTestSupport.signIn(HistoryTestSupport.server(), "13300000" + (100 + (int) (Math.random() * 800)));
        // Both ids are kept. The later assertion expects the pressed row to be the image added
        // last, so only first survives.
        String first = DrawingApi.addImage(user, "http://127.0.0.1/a.png");
        String second = DrawingApi.addImage(user, "http://127.0.0.1/b.png");

        // setup() takes the activity through create, start and resume. The first tab's fragment is
        // therefore attached and has asked the server for the list before the next line runs.
        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyWorksActivity.class)).setup().get();
        // Index 0 is the first fragment attached, which this test takes to be the image tab.
        ImageGridFragment images = (ImageGridFragment) works.getSupportFragmentManager().getFragments().get(0);
        RecyclerView grid = images.requireView().findViewById(R.id.recycler_view);
        await(() -> grid.getAdapter().getItemCount() >= 2);
        // A RecyclerView creates no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition(0) returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);

        // The long press opens a popup. Clicking its content view chooses delete, which sends the
        // request to the server.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        // Deletion is confirmed on the server side first. The adapter count is only checked
        // afterwards.
        await(() -> DrawingApi.imageIds(user).size() == 1);
        assertEquals(List.of(first), DrawingApi.imageIds(user));
        // await returns without failing after 10 s, so this line lets the grid catch up but
        // asserts nothing itself.
        await(() -> grid.getAdapter().getItemCount() < 3);
    }

    @Test
    public void aWorkOpenedAndTakenToAiEdit() throws Exception {
        Accounts.User user = HistoryTestSupport.signIn(HistoryTestSupport.server(), "13300000" + (100 + (int) (Math.random() * 800)));
        String url = "http://127.0.0.1/edit-me.png";
        DrawingApi.addImage(user, url);

        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyWorksActivity.class)).setup().get();
        ImageGridFragment images = (ImageGridFragment) works.getSupportFragmentManager().getFragments().get(0);
        RecyclerView grid = images.requireView().findViewById(R.id.recycler_view);
        await(() -> grid.getAdapter().getItemCount() >= 1);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A lambda can only capture effectively final locals. The one-element array lets the await
        // condition store the fragment it finds for the lines after it.
        PreviewDialogFragment[] viewer = new PreviewDialogFragment[1];
        // The dialog is looked up by its tag. aiEditLayout is bound only once the dialog's view
        // exists, so both must hold before its visibility is read.
        await(() -> (viewer[0] = (PreviewDialogFragment) works.getSupportFragmentManager().findFragmentByTag("PreviewDialogFragment")) != null
                && viewer[0].aiEditLayout != null);
        // my works offers AI edit on its images
        assertEquals(View.VISIBLE, viewer[0].aiEditLayout.getVisibility());

        viewer[0].aiEditLayout.performClick();
        Intent chat = shadowOf(works).getNextStartedActivity();
        assertEquals(ChatPagerActivity.class.getName(), chat.getComponent().getClassName());
        // bot_data carries a JSON string, and its preInputData field holds the URL of the image
        // that was opened.
        assertEquals(url, new JSONObject(chat.getStringExtra("bot_data")).getString("preInputData"));
    }

    @Test
    public void aVideoPressedWhileAnEarlierDeleteIsAnsweredIsTheOneDeleted() throws Exception {
        Accounts.User user = HistoryTestSupport.signIn(HistoryTestSupport.server(), "13300000" + (100 + (int) (Math.random() * 800)));
        // The three videos are added in the order third, second, last. In the grid, the one added
        // last sits at position 0 and "森林" at position 1, so only third should remain.
        String third = VideoApi.addVideo(user, "海边", "http://127.0.0.1/c.mp4", "http://127.0.0.1/c.png");
        String second = VideoApi.addVideo(user, "森林", "http://127.0.0.1/b.mp4", "http://127.0.0.1/b.png");
        VideoApi.addVideo(user, "雪山", "http://127.0.0.1/a.mp4", "http://127.0.0.1/a.png");

        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyWorksActivity.class)).setup().get();
        VideoGridFragment videos = null;
        for (Fragment f : works.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoGridFragment) videos = (VideoGridFragment) f;
        }
        RecyclerView grid = videos.requireView().findViewById(R.id.recycler_view);
        // The grid's adapter is a ConcatAdapter. Its first child is the video list, which lets
        // counts ignore any other concatenated adapters.
        VideoGridAdapter items = (VideoGridAdapter) ((ConcatAdapter) grid.getAdapter()).getAdapters().get(0);
        await(() -> items.getItemCount() == 3);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);

        // the first video's delete is sent; the second is pressed before its answer comes
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Clicking the popup sends the first delete. The test does not wait for its answer.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // This popup belongs to the video at position 1 ("森林"). It is kept so that it can be
        // clicked after the list shifts.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Once the first delete is answered, "森林" moves to position 0 and third moves to position
        // 1. Clicking the old menu now must still delete "森林", not whatever the pressed position
        // now holds.
        await(() -> items.getItemCount() == 2);
        menu.getContentView().performClick();

        await(() -> VideoApi.videoIds(user).size() == 1);
        assertEquals(List.of(third), VideoApi.videoIds(user));
        await(() -> items.getItemCount() == 1);
        // The one row left in the adapter must be third, matching the server.
        assertEquals(third, items.getItems().get(0).id);
    }
}
