package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class TrayTileContent(
    private val trayNow: MutableState<Any?>,
    private val tileKind: Int,
) : @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit {
    @Composable
    override fun invoke(active: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
        // tileKind picks the widget: 0 ScheduleWidget, 1 ContinueWidget, any other value
        // AllAppsTile.
        when (tileKind) {
            // kind is never read by tiles 0 and 1.
            0 -> {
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
                    trayNow.value as List<EpisodeAlbumItem>,
                    active,
                    modifier,
                    onClick,
                )
            }
            else -> {
                AllAppsTile(
                    trayNow.value as List<LaunchableApp>,
                    active,
                    kind,
                    modifier,
                    onClick,
                )
            }
        }
    }
}
