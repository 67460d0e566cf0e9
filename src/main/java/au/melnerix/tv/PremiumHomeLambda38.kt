/*
 * Holds the arguments for one of two composable calls. The constructor used fixes kind and the
 * type stored in content, and invoke casts content back before the call.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class PremiumHomeLambda38 : Function2<ComposerImpl, Int, Unit> { private val kind: Int; private val content: Any; private val count: Int; private val flagA: Boolean; private val flagB: Boolean; private val flags: Int
    constructor(list: List<*>, count: Int, flagA: Boolean, flagB: Boolean, flags: Int) { kind = 0; content = list; this.count = count; this.flagA = flagA; this.flagB = flagB; this.flags = flags }
    constructor(count: Int, start: BlocksStart, flagA: Boolean, flagB: Boolean, flags: Int, unused: Int) { kind = 1; content = start; this.count = count; this.flagA = flagA; this.flagB = flagB; this.flags = flags }
    override fun invoke(impl: ComposerImpl, unused: Int) { when (kind) { 0 -> { val list = content as List<*>
    // Sets the low bit, so flags 6 becomes 7, before deriving the changed flags for the row track.
    val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
    PremiumRowTrack(list, count, flagA, flagB, impl, updateChangedFlags)
}
        else -> { val start = content as BlocksStart
    val updateChangedFlags = Updater.updateChangedFlags(1)
    // Here flags is passed on as an argument, and the changed flags come from 1 alone.
    GtvPace.BlocksMenu(count, start, flagA, flagB, flags, impl, updateChangedFlags)
} } }
}
