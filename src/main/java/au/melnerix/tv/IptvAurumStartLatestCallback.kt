/*
 * Wraps startAurumStream as a function object that takes just the channel, capturing the lineup,
 * player, context and both flag states when it is constructed.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** Callback that starts the stream of the given channel. */
internal class IptvAurumStartLatestCallback(
    private val lineup: IptvLineup,
    private val player: ExoPlayer,
    private val context: Context,
    private val useAlt: MutableState<Boolean>,
    private val forceHls: MutableState<Boolean>,
) : (IptvChannel) -> Unit {
    override fun invoke(channel: IptvChannel) {
        // Passes the flag states themselves rather than their values.
        startAurumStream(lineup, player, context, useAlt, forceHls, channel)
    }
}
