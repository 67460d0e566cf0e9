/*
 * Re-runs TuningSlate with its stored channel, title and level, ignoring the changed argument and
 * passing the stored flags with bit 1 set.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class TuningSlateContent(private val channel: RetroChannel, private val title: String, private val level: Float, private val changedFlags: Int) : (Composer, Int) -> Unit { override fun invoke(composer: Composer, changed: Int) { TuningSlate(channel, title, level, composer, updateChangedFlags(changedFlags or 1)) } }
