/*
 * Stores a target, an amount and flags for one of four composable calls. The first two
 * constructors fix kind at 0 or 1, while the third takes kind directly for 2 and above. invoke
 * casts target to the type its kind expects, so a mismatched pair throws ClassCastException.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class PremiumHomeSlotLambda : Function2<ComposerImpl, Int, Unit> {
    private val kind: Int
    private val amount: Float
    private val target: Any
    private val flags: Int

    constructor(amount: Float, flags: Int, modifier: Modifier) {
        kind = 0
        this.amount = amount
        target = modifier
        this.flags = flags
    }

    constructor(game: BlocksGame, flags: Int, amount: Float, unused: Int) {
        kind = 1
        target = game
        this.flags = flags
        this.amount = amount
    }

    constructor(target: Any, amount: Float, flags: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.amount = amount
        this.flags = flags
    }

    override fun invoke(impl: ComposerImpl, unused: Int) {
        when (kind) {
            0 -> {

                val modifier = target as Modifier
                val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
                // The amount goes in as a plain float here, while kind 2 and above wrap it as a Dp
                // size.
                WatchProgressBar(amount, updateChangedFlags, impl, modifier)

            }
            1 -> {

                val game = target as BlocksGame
                val updateChangedFlags = Updater.updateChangedFlags(1)
                // Kind 1 passes flags unchanged as an argument and derives the changed flags from
                // 1 only.
                GtvPace.BlocksStats(game, flags, amount, impl, updateChangedFlags)

            }
            2 -> {

                val channel = target as IptvChannel
                val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
                ChannelLogo(channel, Dp(amount), impl, updateChangedFlags)

            }
            else -> {

                // Any kind above 2 treats target as a String face.
                val face = target as String
                val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
                OdAvatarFace(face, Dp(amount), impl, updateChangedFlags)

            }
        }
    }
}
