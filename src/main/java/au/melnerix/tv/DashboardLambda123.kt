/*
 * Holds every argument of one GtvRow_7SJ_wSw call and replays it when invoked with a Composer, so
 * the row can be composed again with the same inputs.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class DashboardLambda123 (
    private val channelRow: ChannelRow,
    private val gtvRowSpec: GtvRowSpec,
    private val channelsHome: ChannelsHome,
    private val integer: Int?,
    private val float0: Float,
    private val gtvAppMenu: GtvAppMenu,
    private val boolean: Boolean,
    private val gtvRowHandle: GtvRowHandle,
    private val function1: Function1<Any?, Unit>,
    private val function2: Function1<Any?, Unit>,
    private val function3: Function1<Any?, Unit>,
    private val modifier: Modifier,
    changed: Int
) : Function2<Any?, Any?, Unit> {
    /**
     * The constructor's changed value is not kept, so the replayed call always gets
     * updateChangedFlags(1). A changed argument that is not an Int throws ClassCastException at
     * the cast.
     */
    override fun invoke(composer: Any?, changed: Any?) {
        composer as Composer
        changed as Int
        DashboardKt.GtvRow_7SJ_wSw(channelRow, gtvRowSpec, channelsHome, integer, float0, gtvAppMenu, boolean, gtvRowHandle, function1, function2, function3, modifier, composer, updateChangedFlags(1))
    }
}
