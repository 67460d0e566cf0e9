/*
 * Re-runs WatchTopBar with the stored arguments and a new Composer, ignoring invoke's changed
 * argument and passing updateChangedFlags(1) as the flags.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class WatchTopBarContent(private val channel: RetroChannel, private val title: String, private val colorStart: Long, private val colorEnd: Long, private val modifier: Modifier, changedFlags: Int) : (Composer, Int) -> Unit { override fun invoke(composer: Composer, changed: Int) { WatchTopBar(channel, title, colorStart, colorEnd, modifier, composer, updateChangedFlags(1)) } }
