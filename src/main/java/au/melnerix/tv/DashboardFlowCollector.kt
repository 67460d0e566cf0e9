/*
 * Collects flow values and, depending on classId, does one of three jobs with the constructor
 * objects. It records the focused tile's id and its column within its channel row, or it folds
 * press, hover and focus interactions into counters that drive an indication's draw flags, or it
 * restarts a child job for each value so only the latest value's collection runs. Each constructor
 * argument is cast to the type its case needs, so a collector must be built with matching objects
 * for its classId.
 */
package au.melnerix.tv

import androidx.compose.foundation.DefaultDebugIndication
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.node.invalidateDraw
import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlowTransformLatest
import kotlinx.coroutines.launch

internal class DashboardFlowCollector(
    private val holder: Serializable,
    private val arrangedNow: Any?,
    private val channelsHomeNow: Any?,
    private val channelCols: Any?,
    private val classId: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                val index = (value as Number).toInt()
                // A negative index leaves the remembered id unchanged, while an index past the end
                // of the list stores null through getOrNull.
                if (index >= 0) {
                    // remember which tile the focus index points at
                    (holder as Array<String?>)[0] =
                        (arrangedNow as MutableState<List<ExtraTile>>).value.getOrNull(index)?.id
                }
                // With no channels home loaded, the column map is left untouched.
                val rows =
                    (channelsHomeNow as MutableState<ChannelsHome?>).value?.rows ?: return
                // Rows match on the half-open range from to from + count, and the first match
                // wins. With from 5 and count 4, index 7 matches and stores column 2 under that
                // row's id.
                val row = rows.firstOrNull {
                    index >= it.from && index < it.from + it.count
                }
                if (row != null) (channelCols as HashMap<String, Int>)[row.id] =
                    index - row.from
            }

            1 -> {
                val i = value as Interaction
                val press = holder as Ref.IntRef
                val hover = arrangedNow as Ref.IntRef
                val focus = channelsHomeNow as Ref.IntRef
                // Counts are used rather than booleans so that overlapping interactions nest:
                // Press, Press, Release leaves the press count at 1 and the state still pressed.
                when (i) {
                    is PressInteraction.Press -> press.element++
                    is PressInteraction.Release -> press.element--
                    is PressInteraction.Cancel -> press.element--
                    is HoverInteraction.Enter -> hover.element++
                    is HoverInteraction.Exit -> hover.element--
                    is FocusInteraction.Focus -> focus.element++
                    is FocusInteraction.Unfocus -> focus.element--
                }
                val pressed = press.element > 0
                val hovered = hover.element > 0
                val focused = focus.element > 0
                (channelCols as DefaultDebugIndication.DefaultDebugIndicationInstance).let {
                    var updated = false
                    if (it.isPressed != pressed) {
                        it.isPressed = pressed
                        updated = true
                    }
                    if (it.isHovered != hovered) {
                        it.isHovered = hovered
                        updated = true
                    }
                    if (it.isFocused != focused) {
                        it.isFocused = focused
                        updated = true
                    }
                    // Draw is invalidated only when at least one flag changed, so interactions
                    // that leave the combined state the same cause no redraw.
                    if (updated) {
                        it.invalidateDraw()
                    }
                }
            }

            else -> {
                // The holder keeps the job for the previous value. That job is cancelled and
                // joined before the next launch, so at most one child collection runs at a time,
                // and a new value waits for the old one to finish cancelling.
                with(holder as Ref.ObjectRef<Job?>) {
                    element?.let {
                        it.cancel(CancellationException("Child of the scoped flow was cancelled"))
                        it.join()
                    }
                    // UNDISPATCHED starts the child on the current thread at once, and it runs
                    // until its first suspension before launch returns.
                    element = (arrangedNow as CoroutineScope).launch(
                        start = CoroutineStart.UNDISPATCHED,
                        block = ChannelFlowTransformLatestFlowCollect3(
                            flow = channelsHomeNow as ChannelFlowTransformLatest<Any?, Any?>,
                            collector = channelCols as FlowCollector<Any?>,
                            value = value,
                            blockHolder = null,
                        ),
                    )
                }
            }
        }
    }
}
