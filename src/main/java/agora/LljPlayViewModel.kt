package agora

import android.graphics.RectF
import androidx.lifecycle.ViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.logging.Logger
import app.util.ExoPlayerFactory
import app.util3.AppConfig
import app.util3.AppContext
import com.torrator.qingyan.bean.agent.LLJCallBgmItem
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.getLLJCallBgmList

/**
 * The LLJ call's background music: the radio in the background clip plays the server's BGM list
 * (llj-api/v1/reference/bgm_list) in a loop while music is on (AppConfig music_enabled, flipped by
 * the music switch). getRegion gives where the radio is drawn, for the tap region over it.
 */
class LljPlayViewModel : ViewModel() {
    private var player: ExoPlayer? = null
    private var items: List<LLJCallBgmItem> = emptyList()
    private var cleared = false

    fun start() {
        getLLJCallBgmList().enqueue(object : AMRetrofitCallback<List<LLJCallBgmItem>?>() {
            override fun success(data: List<LLJCallBgmItem>?) {
                if (cleared || data.isNullOrEmpty() || player != null) {
                    return
                }
                items = data
                val exoPlayer = ExoPlayerFactory.createExoPlayer(AppContext.getInstance().context, false)
                exoPlayer.setMediaItems(data.map { MediaItem.fromUri(it.url) })
                exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
                exoPlayer.volume = if (AppConfig.getInstance().isMusicEnabled()) 1f else 0f
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
                player = exoPlayer
            }

            override fun failed(errorCode: Int, errorInfo: String) {
                Logger.d("LljPlayViewModel", "bgm list failed: $errorCode $errorInfo")
            }
        })
    }

    /** Stores the switch (music on = not muted) and silences or resumes the music. */
    fun setMusicMuted(muted: Boolean) {
        AppConfig.getInstance().setMusicEnabled(!muted)
        player?.volume = if (muted) 0f else 1f
    }

    /** The id of the BGM playing now ("" before the list came). */
    fun bgmName(): String {
        val index = player?.currentMediaItemIndex ?: return ""
        return items.getOrNull(index)?.id ?: ""
    }

    /** The radio's place in the background clip (a page of width x height): the lower left. */
    fun getRegion(width: Int, height: Int): RectF {
        return RectF(width * 0.08f, height * 0.56f, width * 0.42f, height * 0.72f)
    }

    fun release() {
        player?.release()
        player = null
    }

    override fun onCleared() {
        cleared = true
        release()
    }
}
