/*
 * Re-runs GtvHome with its twelve captured values and the ComposerImpl passed as the first
 * argument; the second argument is ignored.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * f$0 to f$11 go to GtvHome in exactly this order.
 */
class `DashboardKt$$ExternalSyntheticLambda64`(
    @JvmField val `f$0`: ChannelsHome,
    @JvmField val `f$1`: Function0<Unit>,
    @JvmField val `f$2`: ShowcaseHeight,
    @JvmField val `f$3`: GtvAppMenu,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: GtvRowHandle,
    @JvmField val `f$6`: List<*>,
    @JvmField val `f$7`: UpcomingCursor,
    @JvmField val `f$8`: Function1<MetadataItem, Unit>,
    @JvmField val `f$9`: Function1<MetadataItem, Unit>,
    @JvmField val `f$10`: Function1<SourceRef, Unit>,
    @JvmField val `f$11`: Modifier,
    changed: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, flags: Any?): Any? {
        val impl = composer as ComposerImpl
        // The flag word is the fixed value 49 and is not taken from any field.
        val updateChangedFlags = Updater.updateChangedFlags(49)
        GtvHome(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, impl, updateChangedFlags)
        return Unit
    }
}
