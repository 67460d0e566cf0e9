/*
 * Keeps the click handler, item, flag, two nullable numbers, amount and text for one
 * OnDemandScreen call. It makes that call again each time it is invoked with a composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class OnDemandActivityKtExternalSyntheticLambda3
/* synthetic */ constructor(
    val onClick: () -> Unit,
    val item: OdItem,
    val flag: Boolean,
    val firstNumber: Int?,
    val secondNumber: Int?,
    val amount: Long,
    val text: String,
    unused: Int,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {

    // The composer arrives as p1 and is cast to ComposerImpl, which throws if it is anything else;
    // p2 is never read.
    override fun invoke(p1: Any?, p2: Any?) = when (classId) {
        0 -> Unit.also {
            OnDemandActivityKt.OnDemandScreen(
                onClick, item, flag, firstNumber, secondNumber, amount, text,
                p1 as ComposerImpl, Updater.updateChangedFlags(1)
            )
        }
        else -> Unit.also {
            OnDemandActivityKt.OnDemandScreen(
                onClick, item, flag, firstNumber, secondNumber, amount, text,
                p1 as ComposerImpl, Updater.updateChangedFlags(1)
            )
        }
    }
}
