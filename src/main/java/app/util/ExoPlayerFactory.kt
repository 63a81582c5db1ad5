package app.util

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import b3.n_2
import k3.f0_2
import k3.m_2
import k3.w_2

object ExoPlayerFactory {

    /**
     * hardwareOnly is captured by the selector and applied each time a decoder list is requested.
     */
    fun createExoPlayer(context: Context, hardwareOnly: Boolean): ExoPlayer {
        val decoderSelector = w_2 { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            filterDecoders(
                hardwareOnly = hardwareOnly,
                mimeType = mimeType,
                requiresSecureDecoder = requiresSecureDecoder,
                requiresTunnelingDecoder = requiresTunnelingDecoder
            )
        }

        val renderersFactory = n_2(context)
            .k(decoderSelector)

        return ExoPlayer.Builder(context, renderersFactory).build()
    }

    private fun filterDecoders(
        hardwareOnly: Boolean,
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<m_2> {
        // The candidate list is taken for the same mime type and the same secure and tunneling
        // flags.
        val decoderInfos = f0_2.t(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        // Prefixes are matched case-insensitively and always excluded, whatever hardwareOnly is.
        val denylistPrefixes = listOf("OMX.MTK", "OMX.hisi", "c2.mtk")

        // With hardwareOnly false every entry passes the hardware test. If every entry is filtered
        // out, an empty list is returned.
        return decoderInfos.filter { info ->
            val isHardware = if (hardwareOnly) info.h else true
            val isDenylisted = denylistPrefixes.any { prefix ->
                info.a.startsWith(prefix, ignoreCase = true)
            }
            isHardware && !isDenylisted
        }
    }
}
