/*
 * When invoked with a composer, this calls ScheduleWidget with the captured arguments and sets the
 * lowest bit of the changed flags. The second argument is not used.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

@Suppress("unused_parameter")
class DashboardLambda100(private val items: List<Any?>, private val compact: Boolean, private val panel: Boolean, private val modifier: Modifier, private val onClick: () -> kotlin.Unit, private val changed: Int) : Function2<Any?, Any?, kotlin.Unit> {
    override fun invoke(composer: Any?, force: Any?): kotlin.Unit {
        ScheduleWidget(this.items, this.compact, this.panel, this.modifier, this.onClick, composer as ComposerImpl, Updater.updateChangedFlags(this.changed or 1))
        return kotlin.Unit
    }
}
