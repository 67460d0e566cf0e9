/*
 * Re-runs one of four composables with the captured list, picked by $r8$classId: 0
 * GamesFolderContent, 1 GamesFolderFace, 2 AppsFolderFace, otherwise PremiumCategories. The
 * composer comes in as the first argument and must be a ComposerImpl; the second is ignored.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class `DashboardKt$$ExternalSyntheticLambda60`(
    @JvmField val `f$1`: Int,
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: List<*>,
) : Function2<Any?, Any?, Any?> {

    /**
     * classId comes from the fourth argument, and value becomes f$1.
     */
    constructor(list: List<*>, value: Int, changed: Int, classId: Int) : this(value, classId, list)

    override fun invoke(composer: Any?, flags: Any?): Any? {
        val impl = composer as ComposerImpl
        when (`$r8$classId`) {
            0 -> {
                // Branches 0 and 3 pass f$1 as a parameter with flags 1, while 1 and 2 OR f$1 with
                // 1 to make their flags.
                val updateChangedFlags = Updater.updateChangedFlags(1)
                GamesFolderContent(`f$0`, `f$1`, impl, updateChangedFlags)
            }
            1 -> {
                val updateChangedFlags = Updater.updateChangedFlags(`f$1` or 1)
                GamesFolderFace(`f$0`, impl, updateChangedFlags)
            }
            2 -> {
                val updateChangedFlags = Updater.updateChangedFlags(`f$1` or 1)
                AppsFolderFace(`f$0`, impl, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = Updater.updateChangedFlags(1)
                PremiumCategories(`f$0`, `f$1`, impl, updateChangedFlags)
            }
        }
        return Unit
    }
}
