/*
 * When invoked with a composer, this calls HeaderControls with 22 captured values plus the
 * composer. The second argument is not used. The change information travels as three separate flag
 * words, each run through updateChangedFlags.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * The captured values are passed on in exactly this order, so any change to the HeaderControls
 * signature must be matched here. The three changed values are kept apart rather than merged into
 * one.
 */
@Suppress("unused_parameter")
class DashboardLambda106(private val resetTimeText: kotlin.Boolean, private val animatedClock: kotlin.Boolean, private val now: kotlin.String, private val themeToCycle: kotlin.Boolean, private val cycleThemes: kotlin.Function0<kotlin.Unit>, private val updateAvailable: au.melnerix.tv.UpdateInfo?, private val upgrade: kotlin.Boolean, private val startUpdate: kotlin.Function0<kotlin.Unit>, private val offerBurrow: kotlin.Boolean, private val playBlocks: kotlin.Function0<kotlin.Unit>, private val offerCrossword: kotlin.Boolean, private val playCrossword: kotlin.Function0<kotlin.Unit>, private val unreadAlerts: kotlin.Int?, private val showOnDemandChip: kotlin.Boolean, private val openOnDemand: kotlin.Function0<kotlin.Unit>, private val onOpenPill: kotlin.Function1<kotlin.String, kotlin.Unit>, private val offerSync: kotlin.Boolean, private val weatherNow: au.melnerix.tv.WeatherNow?, private val remoteRepair: kotlin.Boolean, private val onRepairRole: kotlin.Function0<kotlin.Unit>, private val onSyncCalendars: kotlin.Function1<Any?, kotlin.Unit>, private val onOpenInbox: kotlin.Function2<Any?, Any?, kotlin.Unit>, private val changed: kotlin.Int, private val changed1: kotlin.Int, private val changed2: kotlin.Int) : Function2<Any?, Any?, kotlin.Unit> {
    override fun invoke(composer: Any?, force: Any?): kotlin.Unit {
        // Only the first flag word has its lowest bit forced on with "or 1". The second and third
        // words go through updateChangedFlags without that bit added.
        HeaderControls(this.resetTimeText, this.animatedClock, this.now, this.themeToCycle, this.cycleThemes, this.updateAvailable, this.upgrade, this.startUpdate, this.offerBurrow, this.playBlocks, this.offerCrossword, this.playCrossword, this.unreadAlerts, this.showOnDemandChip, this.openOnDemand, this.onOpenPill, this.offerSync, this.weatherNow, this.remoteRepair, this.onRepairRole, this.onSyncCalendars, this.onOpenInbox, composer as ComposerImpl, Updater.updateChangedFlags(this.changed or 1), Updater.updateChangedFlags(this.changed1), Updater.updateChangedFlags(this.changed2))
        return kotlin.Unit
    }
}
