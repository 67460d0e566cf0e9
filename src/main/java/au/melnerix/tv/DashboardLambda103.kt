/*
 * When invoked with a composer, this draws either a FitBox or a PremiumClipTitle from captured
 * values, chosen by the id that each public constructor fixes. The plain floats are wrapped in Dp
 * at call time. Both constructors accept a changed value that is not stored, so the flags passed
 * on are constants.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Suppress("unused_parameter")
class DashboardLambda103 private constructor(private val classId: Int, private val slot0: Float, private val slot1: Float, private val slot2: Modifier, private val slot3: Any?) : Function2<Any?, Any?, kotlin.Unit> {

    constructor(width: Float, height: Float, modifier: Modifier, content: ComposableLambdaImpl, changed: Int) :
        this(0, width, height, modifier, content)

    /**
     * The size goes in slot0 and the width in slot1, which invoke passes as the second and fourth
     * arguments of PremiumClipTitle.
     */
    constructor(card: PremiumCard, size: Float, modifier: Modifier, width: Float, changed: Int) :
        this(1, size, width, modifier, card)

    override fun invoke(composer: Any?, force: Any?): kotlin.Unit {
        when (this.classId) {
            // FitBox always receives the fixed flag value 3511, whatever changed value the
            // constructor was given.
            0 -> FitBox(Dp(this.slot0), Dp(this.slot1), this.slot2, this.slot3 as ComposableLambdaImpl, composer as ComposerImpl, Updater.updateChangedFlags(3511))
            else -> PremiumClipTitle(this.slot3 as PremiumCard, Dp(this.slot0), this.slot2, Dp(this.slot1), composer as ComposerImpl, Updater.updateChangedFlags(1))
        }
        return kotlin.Unit
    }
}
