/*
 * Checks the voice-list rules in OnlineTimbreDataSource on small lists built by voice(), and runs
 * a TimbreStateViewModel recording that receives no recognition result. The list tests read item
 * state from their own list right after each call, so they rely on the data source changing the
 * items in the list it is given.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrator.qingyan.bean.tts.TimbreInfoFrom;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.setting.timbre.TimbreStateViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.util3.AppContext;

/** The rules the voice lists rest on (which voice is in use, which plays) and a failed recording. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimbreRulesTest {
    /**
     * The shared INSTANCE serves all three tests, and each test passes in a list of its own.
     */
    private static final OnlineTimbreDataSource SOURCE = OnlineTimbreDataSource.INSTANCE;

    /**
     * Builds an item from fixed values plus the given id and status string, where the id fills two
     * constructor slots; getModel_voice_id() returns that id, which the default-selection test
     * depends on.
     */
    private static TimbreItem voice(String id, String status) {
        return new TimbreItem("u", id, "", "", "", id, status, false, "", "", "official", false, "qingyan");
    }

    @Test
    public void pickingAVoiceMarksItAloneInUseAndPlaying() {
        List<TimbreItem> list = Arrays.asList(voice("a", "using"), voice("b", "not_using"), voice("c", "not_using"));
        // Selecting b with true must clear a's "using" status, mark b both selected and playing,
        // and make b the item findUsingItem returns.
        SOURCE.updateTimbreListWhenBySelect(true, voice("b", "using"), list);
        assertEquals("not_using", list.get(0).getStatus());
        assertTrue(list.get(1).isSelected() && list.get(1).isPlaying());
        assertSame(list.get(1), SOURCE.findUsingItem(list));

        // Calling again with false and no item stops playback, but b stays selected.
        SOURCE.updateTimbreListWhenBySelect(false, null, list);
        assertFalse(list.get(1).isPlaying());
        assertTrue(list.get(1).isSelected());
    }

    @Test
    public void defaultAndOutsideChoicesDecideTheVoiceInUse() {
        List<TimbreItem> list = Arrays.asList(voice("a", "not_using"), voice("b", "not_using"));
        // When no item is "using", findUsingItem gives null; selecting the default then puts the
        // first item, a, in use.
        assertNull(SOURCE.findUsingItem(list));
        assertEquals("a", SOURCE.findUsingItem(SOURCE.updateTimbreListBySelectDefault(list)).getModel_voice_id());
        // A choice coming from outside, by agent with voice id b and type official, moves the
        // in-use mark from a to b.
        SOURCE.updateTimbreListWhenFromOut(new TimbreInfoFrom("agent", "b", "official"), list);
        assertEquals("b", SOURCE.findUsingItem(list).getModel_voice_id());
        // A null list is accepted and gives null.
        assertNull(SOURCE.findUsingItem(null));
    }

    @Test
    public void aRecordingWithNothingRecognisedEndsInTheErrorState() throws Exception {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        TimbreStateViewModel recording = new TimbreStateViewModel();
        recording.startListening();
        assertTrue(recording.isListening());
        assertTrue(recording.getAudioPath().endsWith(".wav"));
        // The listener is never given a result before the stop, and the state is set afterwards,
        // so the test waits for it.
        recording.stopListening();
        await(() -> recording.getStateValue().getValue() != null);
        // The final state counts as an ordinary error, and no voice result is published.
        assertTrue(recording.isNormalError(recording.getStateValue().getValue()));
        assertNull(recording.getVoiceResult().getValue());
    }
}
