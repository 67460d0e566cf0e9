/*
 * Recomposes one of two composables picked by classId: 0 calls AurumLiveBadge with subject as a
 * Modifier, and any other value calls PickerGrid with subject as a Tv2AdvRow.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import au.melnerix.tv.tv2.PickerGrid
import au.melnerix.tv.tv2.Tv2AdvRow

class IptvAurumActivityKtExternalSyntheticLambda23(
    val subject: Any?,
    val firstInt: Int,
    val secondInt: Int,
    val classId: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                val modifier = subject as Modifier
                // In this branch firstInt supplies the changed flags, ORed with 1, and secondInt
                // is the last argument; the other branch swaps these roles.
                AurumLiveBadge(modifier, composer, Updater.updateChangedFlags(firstInt or 1), secondInt)
            }
            else -> {
                val row = subject as Tv2AdvRow
                val updateChangedFlags = Updater.updateChangedFlags(secondInt or 1)
                PickerGrid(row, firstInt, composer, updateChangedFlags)
            }
        }
    }
}
