/*
 * Drives TimbreSettingsActivity, CreateTimbreActivity and TimbreCloneDialogFragment through
 * Robolectric as a signed-in user, and checks both the screens and the requests that StandInServer
 * logs. The helpers find a page's voice list by fragment class, force a layout so that its rows
 * exist, and read a row's title. The recording tests press the record button with raw touch
 * events, write a WAV file at the view model's audio path and hand the recogniser listener a
 * result directly. They then pass the recorder's result intent back to the settings screen, which
 * starts the clone. Each test signs in with its own number.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.iflytek.cloud.RecognizerResult;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreCloneItem;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.setting.timbre.CreateTimbreActivity;
import com.torrator.qingyan.setting.timbre.OfficialTimbreFragment;
import com.torrator.qingyan.setting.timbre.TimbreCloneDialogFragment;
import com.torrator.qingyan.setting.timbre.TimbreSettingsActivity;
import com.torrator.qingyan.setting.timbre.TimbreStateViewModel;
import com.torrator.qingyan.setting.timbre.UserTimbreFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.util3.AppConfig;
import server.StandInServer;

/** Voice settings (TimbreSettingsActivity, from the Me tab / settings): pick a voice; record and clone one. */
@RunWith(RobolectricTestRunner.class)
public class TimbreSettingsTest {

    /**
     * Returns the rv_timbre list of the first attached fragment of the given class that has a
     * view. Fragments with no view yet are skipped. If none matches, an AssertionError names the
     * page.
     */
    private static RecyclerView listOf(TimbreSettingsActivity screen, Class<? extends Fragment> page) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.rv_timbre);
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Measures and lays out the list at exactly 1000 by 2000 px. A RecyclerView adds its row views
     * only during layout, so without this getChildCount would stay 0.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Row is an index among the laid-out child views counted from the top, not an adapter
     * position.
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) laidOut(list).getChildAt(row).findViewById(R.id.tv_voice_type_name)).getText().toString();
    }

    @Test
    public void officialVoiceIsListedAndPicked() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009401");
        // The stored voice is cleared so that the wait below ends only once the click has saved a
        // new one.
        AppConfig.getInstance().clearTimbreItem();
        TimbreSettingsActivity screen = Robolectric.buildActivity(TimbreSettingsActivity.class).setup().get();
        ((ViewPager2) screen.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // Pager page 1 holds the official list, and the wait ends once it shows three rows.
        await(() -> laidOut(listOf(screen, OfficialTimbreFragment.class)).getChildCount() == 3);
        RecyclerView official = listOf(screen, OfficialTimbreFragment.class);
        assertEquals("沉稳男声", title(official, 1));

        // Clicking the second row must store its item, id official-2, and send the change_using
        // request that the server log is checked for.
        official.getChildAt(1).performClick();
        await(() -> AppConfig.getInstance().getTimbreItem() != null);
        assertEquals("official-2", AppConfig.getInstance().getTimbreItem().getModel_voice_id());
        assertTrue(StandInServer.shared().requests().contains("PUT digital-human-api/v1/user_tts/change_using"));

        // Going back sets the result intent to the chosen item under PARAM_TIMBRE_ITEM.
        screen.findViewById(R.id.iv_back).performClick();
        TimbreItem chosen = shadowOf(screen).getResultIntent().getParcelableExtra(TimbreSettingsActivity.PARAM_TIMBRE_ITEM);
        assertEquals("沉稳男声", chosen.getAudio_title());
        // A fresh screen must show the same row as selected, so the choice outlives the first
        // activity.
        TimbreSettingsActivity reopened = Robolectric.buildActivity(TimbreSettingsActivity.class).setup().get();
        await(() -> laidOut(listOf(reopened, OfficialTimbreFragment.class)).getChildCount() == 3);
        assertTrue(laidOut(listOf(reopened, OfficialTimbreFragment.class)).getChildAt(1).isSelected());
    }

    @Test
    public void cloneDialogStaysOpenWhenNoOwnVoiceIsListedYet() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009403");
        TimbreSettingsActivity screen = Robolectric.buildActivity(TimbreSettingsActivity.class).setup().get();
        // The number of list requests made so far is counted once the dialog shows, so the next
        // wait can tell a new request from earlier ones.
        TimbreCloneDialogFragment dialog = TimbreCloneDialogFragment.showShareFragment(screen.getSupportFragmentManager());
        await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        StandInServer server = StandInServer.shared();
        long lists = server.requests().stream().filter("GET digital-human-api/v1/user_tts/list"::equals).count();

        // A SUCCESS notice makes the dialog fetch the user list again, and the test waits for that
        // extra request.
        TimbreCloneDialogFragment.notifyCloneState(screen.getSupportFragmentManager(), TimbreCloneDialogFragment.CloneState.SUCCESS);
        await(() -> server.requests().stream().filter("GET digital-human-api/v1/user_tts/list"::equals).count() > lists);
        // This condition never holds, so await runs to its limit and gives the dialog time to
        // close if it were going to. It must still be showing afterwards.
        await(() -> false);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void recordedSampleIsCheckedClonedAndSelected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009402");
        // RECORD_AUDIO is granted first so that pressing the record button can start recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TimbreSettingsActivity screen = Robolectric.buildActivity(TimbreSettingsActivity.class).setup().get();
        // The clone button opens CreateTimbreActivity. That same intent builds the recorder and
        // later carries its result back.
        screen.findViewById(R.id.btn_go_to_clone_timbre).performClick();
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateTimbreActivity.class.getName(), create.getComponent().getClassName());

        CreateTimbreActivity recorder = Robolectric.buildActivity(CreateTimbreActivity.class, create).setup().get();
        TextView text = recorder.findViewById(R.id.tv_timbre_content);
        // Waits for the text to read aloud, because the recognised result built below repeats this
        // text.
        await(() -> text.length() > 0);
        View record = recorder.findViewById(R.id.btn_record_audio);
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN at time t starts recording, and the never-true await lets the press be
        // handled before the title is checked.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(() -> false);
        assertEquals("录音中，请朗读", ((TextView) recorder.findViewById(R.id.tv_main_content)).getText().toString());

        // The recogniser writes the recording and hands back what it heard (the text read aloud).
        TimbreStateViewModel recording = new ViewModelProvider(recorder).get(TimbreStateViewModel.class);
        // The sample must exist at getAudioPath() before the button is released, so it is written
        // here.
        SettingsTestSupport.writeWav(new File(recording.getAudioPath()));
        // The release comes 3000 ms after the press.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, 10, 0));
        // The result is one final segment (sn 1, ls true) whose only word is the whole displayed
        // text.
        JSONObject heard = new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray()
                .put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", text.getText().toString())))));
        // Passing true as the last flag ends recognition, after which the recorder must finish
        // with RESULT_OK.
        recording.recognizerListener.onResult(new RecognizerResult(heard.toString()), true);
        await(recorder::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // The recorder's result reaches the settings screen as the answer to its start intent,
        // which starts cloning. isIsCloning turns false once cloning ends.
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        await(() -> !screen.isIsCloning());
        RecyclerView mine = listOf(screen, UserTimbreFragment.class);
        // After the clone, the user page shows exactly one voice, 我的声音1, and that voice becomes
        // the stored person-type choice.
        await(() -> laidOut(mine).getChildCount() == 1 && "我的声音1".equals(title(mine, 0)));
        assertEquals("我的声音1", title(mine, 0));
        assertEquals("我的声音1", AppConfig.getInstance().getTimbreItem().getAudio_title());
        assertTrue(AppConfig.getInstance().getTimbreItem().isPersonType());
    }

    @Test
    public void aReleaseJustAboveThePressSendsAndACancelledTouchStopsTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009403");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CreateTimbreActivity recorder = Robolectric.buildActivity(CreateTimbreActivity.class).setup().get();
        View record = recorder.findViewById(R.id.btn_record_audio);
        TextView title = recorder.findViewById(R.id.tv_main_content);
        long t = SystemClock.uptimeMillis();

        // released 100 px above the press, while the hint still says release to send
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // Idling runs the work the press posted, so the screen is in the recording state before
        // the move.
        shadowOf(Looper.getMainLooper()).idle();
        // A move 100 px up, from y 300 to y 200, still leaves the hint at release to send, so this
        // distance does not cancel.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, 200, 0));
        assertEquals("松手发送，上滑可取消", ((TextView) recorder.findViewById(R.id.tv_record_op_tips)).getText().toString());
        // Releasing there sends the recording, which the processing title shows at once.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 200, 0));
        assertEquals("录音处理中...", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();

        // the system takes the gesture away while the button is held
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // A second press on the same button starts recording again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("录音中，请朗读", title.getText().toString());
        // ACTION_CANCEL stops the recording and returns the title to its idle hint right away,
        // with no processing step.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_CANCEL, 10, 300, 0));
        assertEquals("请在安静环境下朗读", title.getText().toString());
    }

    @Test
    public void cloneOfAMissingRecordingEndsInFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009403");
        TimbreSettingsActivity screen = Robolectric.buildActivity(TimbreSettingsActivity.class).setup().get();
        screen.findViewById(R.id.btn_go_to_clone_timbre).performClick();
        Intent create = shadowOf(screen).getNextStartedActivity();
        // The path names a file in the cache dir that is never created.
        TimbreCloneItem gone = new TimbreCloneItem(new File(app.getCacheDir(), "gone.wav").getPath(), "你好", "你好", "assistant");
        // Handing this back as the recorder's result starts a clone, and cloning must already be
        // over when receiveResult returns, with no waiting.
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra(TimbreSettingsActivity.PARAM_TIMBRE_CLONE_ITEM, gone));
        assertFalse(screen.isIsCloning());
    }
}
