/*
 * Captures the text, flag, count, label, change callback, item list, enabled state and click
 * callback for OdChrome. It calls OdChrome with them, plus the composer, each time it is invoked.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class OnDemandActivityKtExternalSyntheticLambda33
/* synthetic */ constructor(
    val text: String,
    val flag: Boolean,
    val count: Int,
    val label: String,
    val onChange: (Any?) -> Unit,
    val items: List<Any?>,
    val enabled: Boolean,
    val onClick: () -> Unit,
    unused: Int,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {

    // p1 must be a ComposerImpl, or the cast throws; p2 is ignored. The same fixed value goes to
    // updateChangedFlags on every call.
    override fun invoke(p1: Any?, p2: Any?) = when (classId) {
        0 -> Unit.also {
            OnDemandActivityKt.OdChrome(
                text, flag, count, label, onChange, items, enabled, onClick,
                p1 as ComposerImpl, Updater.updateChangedFlags(100862977)
            )
        }
        else -> Unit.also {
            OnDemandActivityKt.OdChrome(
                text, flag, count, label, onChange, items, enabled, onClick,
                p1 as ComposerImpl, Updater.updateChangedFlags(100862977)
            )
        }
    }
}
