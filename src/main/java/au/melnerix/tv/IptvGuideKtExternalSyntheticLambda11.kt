/*
 * Holds an IptvModel and a Long time. When invoked with a composer, it calls GuideRuler with both
 * values plus updateChangedFlags(1). Both classId branches make the identical call, so the id does
 * not change what runs.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

class IptvGuideKtExternalSyntheticLambda11(
    private val model: IptvModel,
    private val time: Long,
    flags: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                GuideRuler(
                    model,
                    time,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            else -> {
                GuideRuler(
                    model,
                    time,
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
        }
    }
}
