/*
 * Captures a label, two Boolean flags, a Modifier and an Int of bits, then replays them into
 * GuideButton for id 0 or PremiumButton for id 1 when called with a composer. The two public
 * constructors take the same types but put flag1 and modifier in a different order. That order
 * alone sets the id, so the overload Kotlin resolves decides which button is drawn.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class IptvGuideKtExternalSyntheticLambda2 private constructor(
    private val classId: Int,
    private val text: String,
    private val flag: Boolean,
    private val modifier: Modifier,
    private val flag1: Boolean,
    private val bits: Int,
) : Function2<ComposerImpl, Int, Unit> {

    constructor(
        text: String,
        flag: Boolean,
        modifier: Modifier,
        flag1: Boolean,
        bits: Int,
    ) : this(0, text, flag, modifier, flag1, bits)

    constructor(
        text: String,
        flag: Boolean,
        flag1: Boolean,
        modifier: Modifier,
        bits: Int,
    ) : this(1, text, flag, modifier, flag1, bits)

    /**
     * Both targets take the flags first and the composer second, then modifier, text, flag and
     * flag1. The stored bits are ORed with 1 before updateChangedFlags, so bit 0 is always set
     * whatever bits held.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                GuideButton(
                    updateChangedFlags(
                        this.bits or 1,
                    ),
                    composer,
                    modifier,
                    text,
                    flag,
                    flag1,
                )
            }
            else -> {
                PremiumButton(
                    updateChangedFlags(
                        this.bits or 1,
                    ),
                    composer,
                    modifier,
                    text,
                    flag,
                    flag1,
                )
            }
        }
    }
}
