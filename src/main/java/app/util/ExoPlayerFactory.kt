/*
 * Creates an ExoPlayer whose renderers choose decoders through a custom selector. For each
 * requested mime type, filterDecoders takes the list MediaCodecUtil reports and drops any decoder
 * whose name starts with one of three prefixes. When hardwareOnly is set, it also drops decoders
 * that are not hardware-accelerated.
 */
package app.util

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

object ExoPlayerFactory {

    fun createExoPlayer(context: Context, hardwareOnly: Boolean): ExoPlayer {
        // The selector captures hardwareOnly, so the choice is fixed for each player when it is
        // created.
        val decoderSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            filterDecoders(
                hardwareOnly = hardwareOnly,
                mimeType = mimeType,
                requiresSecureDecoder = requiresSecureDecoder,
                requiresTunnelingDecoder = requiresTunnelingDecoder
            )
        }

        val renderersFactory = DefaultRenderersFactory(context)
            .setMediaCodecSelector(decoderSelector)

        return ExoPlayer.Builder(context, renderersFactory).build()
    }

    private fun filterDecoders(
        hardwareOnly: Boolean,
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {
        val decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        val denylistPrefixes = listOf("OMX.MTK", "OMX.hisi", "c2.mtk")

        // If every decoder is filtered out, the list is empty and the renderer has no decoder for
        // that format.
        return decoderInfos.filter { info ->
            val isHardware = if (hardwareOnly) info.hardwareAccelerated else true
            // Matching ignores case, so "omx.mtk.video" is excluded just like "OMX.MTK.video".
            val isDenylisted = denylistPrefixes.any { prefix ->
                info.name.startsWith(prefix, ignoreCase = true)
            }
            isHardware && !isDenylisted
        }
    }
}
