/*
 * Re-runs DashboardHeader with twenty-six captured arguments and the composer passed in as the
 * first argument. The last three Int fields are flag words for that call. The first has its low
 * bit forced on with or 1, the other two pass through unchanged, and each goes through
 * Updater.updateChangedFlags before the call.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * Field order is DashboardHeader's parameter order: f$0 to f$25 map one to one onto its first
 * twenty-six parameters, so adding or reordering a parameter needs the same change here.
 */
class `DashboardKt$$ExternalSyntheticLambda62`(
    @JvmField val `f$0`: UpdateInfo?,
    @JvmField val `f$1`: String?,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Function0<Unit>,
    @JvmField val `f$7`: Function0<Unit>,
    @JvmField val `f$8`: Function0<Unit>,
    @JvmField val `f$9`: Function0<Unit>,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: GreetingStyle,
    @JvmField val `f$13`: WeatherNow?,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Int?,
    @JvmField val `f$17`: Boolean,
    @JvmField val `f$18`: Function0<Unit>,
    @JvmField val `f$19`: Function1<Any?, Unit>,
    @JvmField val `f$20`: Boolean,
    @JvmField val `f$21`: WeatherNow?,
    @JvmField val `f$22`: Boolean,
    @JvmField val `f$23`: Function0<Unit>,
    @JvmField val `f$24`: Function1<Any?, Unit>,
    @JvmField val `f$25`: Function2<Any?, Any?, Unit>,
    @JvmField val `f$26`: Int,
    @JvmField val `f$27`: Int,
    @JvmField val `f$28`: Int,
    @JvmField val `$r8$classId`: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * flags is never read; only composer is used, and it must be a ComposerImpl or the cast
     * throws.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        val impl = composer as ComposerImpl
        when (`$r8$classId`) {
            0 -> {
                // Example: f$26 of 6 becomes 7 before updateChangedFlags, while a value that
                // already has bit 0 set, such as 7, stays the same.
                val changed = Updater.updateChangedFlags(`f$26` or 1)
                val changed1 = Updater.updateChangedFlags(`f$27`)
                val changed2 = Updater.updateChangedFlags(`f$28`)
                DashboardHeader(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
                        `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, impl,
                        changed, changed1, changed2)
            }
            else -> {
                val changed = Updater.updateChangedFlags(`f$26` or 1)
                val changed1 = Updater.updateChangedFlags(`f$27`)
                val changed2 = Updater.updateChangedFlags(`f$28`)
                DashboardHeader(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
                        `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, impl,
                        changed, changed1, changed2)
            }
        }
        return Unit
    }
}
