package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class TrayTileContent(
    private val trayNow: MutableState<Any?>,
    private val tileKind: Int,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(active: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
        // tileKind picks the widget: 0 ScheduleWidget, 1 ContinueWidget, any other value
        // AllAppsTile.
        when (tileKind) {
            0 -> {
                // kind is never read here, so tiles 0 and 1 look the same in every slot.
                // A null tray gives an empty list and false for the second argument.
                ScheduleWidget(
                    (trayNow.value as NotificationTrayState?)?.entries?.filter { it.section == TraySection.UPCOMING } ?: emptyList(),
                    trayNow.value != null,
                    active,
                    modifier,
                    onClick,
                )
            }
            1 -> {
                ContinueWidget(
                    trayNow.value as List<OdWatchEntry>,
                    active,
                    modifier,
                    onClick,
                )
            }
            else -> {
                AllAppsTile(
                    trayNow.value as List<PinnedApp>,
                    active,
                    kind,
                    modifier,
                    onClick,
                )
            }
        }
    }
}
