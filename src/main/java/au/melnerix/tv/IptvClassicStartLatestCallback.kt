/*
 * Wraps a channel-taking function around startAurumStream, capturing the lineup, player, context
 * and both flag states when constructed.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class IptvClassicStartLatestCallback(
    private val lineup: IptvLineup,
    private val player: ExoPlayer,
    private val context: Context,
    private val useAlt: MutableState<Boolean>,
    private val forceHls: MutableState<Boolean>,
) : (IptvChannel) -> Unit {
    override fun invoke(channel: IptvChannel) {
        // Uses the same stream starter as the Aurum callback.
        startAurumStream(lineup, player, context, useAlt, forceHls, channel)
    }
}
