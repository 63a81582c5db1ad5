/*
 * Starts each video page from an intent under Robolectric and inspects the media3 Player bound to
 * its PlayerView right after setup. With a video and an audio URL, the player must have left the
 * idle state, be set to play when ready and repeat all. The back button must finish that page. The
 * full-screen page's current media item must carry the given URL. With no URL extra, no player is
 * attached.
 */
package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.torrator.qingyan.video.FullScreenVideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util3.AppContext;

/** The video pages as the web bridge (playVideo) and the chat (llj_video_fullscreen) start them. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void videoWithItsOwnAudioIsPreparedAndLoops() {
        // There is no @Before here, so each test initialises AppContext itself.
        AppContext.getInstance().init(app);
        Intent intent = new Intent(app, VideoPlayActivity.class)
                .putExtra("param_video_url", "http://127.0.0.1:9/v.mp4")
                .putExtra("param_audio_url", "http://127.0.0.1:9/a.mp3");
        VideoPlayActivity page = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        PlayerView view = page.findViewById(R.id.player_view);
        Player player = view.getPlayer();

        // Not idle means the player was prepared during setup; a buffering state already passes.
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE);
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());

        // The back button must finish the page.
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void fullScreenPagePlaysTheGivenUrl() {
        AppContext.getInstance().init(app);
        Intent intent = new Intent(app, FullScreenVideoPlayActivity.class)
                .putExtra("param_video_url", "http://127.0.0.1:9/full.mp4");
        FullScreenVideoPlayActivity page = Robolectric.buildActivity(FullScreenVideoPlayActivity.class, intent).setup().get();
        Player player = ((PlayerView) page.findViewById(R.id.player_view)).getPlayer();

        // localConfiguration holds the URI the media item was built from, so this checks the exact
        // URL the page was given.
        assertEquals("http://127.0.0.1:9/full.mp4",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE);
    }

    @Test
    public void noUrlBuildsNoPlayer() {
        AppContext.getInstance().init(app);
        VideoPlayActivity page = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent(app, VideoPlayActivity.class)).setup().get();
        // Without param_video_url the view is given no player, so getPlayer returns null.
        assertNull(((PlayerView) page.findViewById(R.id.player_view)).getPlayer());
    }
}
