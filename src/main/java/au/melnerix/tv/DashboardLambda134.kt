/*
 * Replays one of five composables, chosen by variant, with the stored p, Boolean and Int; most
 * branches fold the Int into the changed mask. The secondary constructors fix the variant at 4 and
 * 1.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class DashboardLambda134 (
    private val integer: Int,
    // selects the call made in invoke()
    private val variant: Int,
    private val p: Any?,
    private val value: Boolean
) : Function2<Any?, Any?, Unit> {

    constructor(integer: Int, value: Boolean, string: String) : this(integer, 4, string, value)

    /**
     * The changed argument is dropped. integer is stored and later passed to DeepFieldNotes as an
     * argument.
     */
    constructor(deepShaftGame: DeepShaftGame, integer: Int, value: Boolean, changed: Int) : this(integer, 1, deepShaftGame, value)

    override fun invoke(composer: Any?, changed: Any?) {
        composer as Composer
        // These casts only check the types; changed is not used afterwards.
        changed as Int
        when (variant) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                DashboardKt.UpdateBell(value, p as Function0<Unit>, composer, updateChangedFlags(integer or 1))
            }
            1 -> {
                // Here integer is a real argument, so the mask is just updateChangedFlags(1).
                GtvPace.DeepFieldNotes(p as DeepShaftGame, integer, value, composer, updateChangedFlags(1))
            }
            2 -> {
                IptvBrowserKt.IptvGlyph(value, p as Modifier, composer, updateChangedFlags(integer or 1))
            }
            3 -> {
                PremiumKidsKt.KidsMysteryTile(value, p as OdMystery, composer, updateChangedFlags(integer or 1))
            }
            else -> {
                RetroTvViewsKt.HeaderTab(p as String, value, composer, updateChangedFlags(integer or 1))
            }
        }
    }
}
