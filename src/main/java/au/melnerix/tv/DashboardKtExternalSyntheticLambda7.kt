/*
 * Re-runs UpdateDialog with its seven captured values and the ComposerImpl passed as the first
 * argument, always with flag word 1; the second argument is ignored.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class `DashboardKt$$ExternalSyntheticLambda7`(
    @JvmField val `f$0`: UpdateInfo,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Function0<Unit>,
    @JvmField val `f$3`: Function0<Unit>,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: DownloadProgress?,
    @JvmField val `f$6`: Boolean,
    changed: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, flags: Any?): Any? {
        val impl = composer as ComposerImpl
        val updateChangedFlags = Updater.updateChangedFlags(1)
        UpdateDialog(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, impl, updateChangedFlags)
        return Unit
    }
}
