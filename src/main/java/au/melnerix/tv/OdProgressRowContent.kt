/*
 * Replays an OdProgressRow call with the stored position, duration, buffered value, visibility and
 * modifier, passing defaults through unchanged.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class OdProgressRowContent(
    val position: Long,
    val duration: Long,
    val buffered: Float,
    val visible: Boolean,
    val modifier: Modifier,
    changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, ignored: Int) {
        // The constructor's changed value is not kept; flags come from updateChangedFlags(1) on
        // every invocation.
        val changedFlags: Int = updateChangedFlags(1)
        OdProgressRow(position, duration, buffered, visible, modifier, composer, changedFlags, defaults)
    }
}
