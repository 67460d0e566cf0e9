package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function6

class TrayTileContent(
    private val trayNow: MutableState<Any?>,
    private val tileKind: Int,
) : Function6<Boolean, SlotKind, Modifier, Function0<Unit>, ComposerImpl, Int, Unit> {
    override fun invoke(active: Boolean, kind: SlotKind, modifier: Modifier, onClick: Function0<Unit>, composer: ComposerImpl, changed: Int) {
        var dirty = changed
        // tileKind picks the widget: 0 ScheduleWidget, 1 ContinueWidget, any other value
        // AllAppsTile.
        when (tileKind) {
            0 -> {
                if (dirty and 6 == 0) dirty = dirty or (if (composer.changed(active)) 4 else 2)
                if (dirty and 384 == 0) dirty = dirty or (if (composer.changed(modifier)) 256 else 128)
                if (dirty and 3072 == 0) dirty = dirty or (if (composer.changedInstance(onClick)) 2048 else 1024)
                // 0x2483 leaves out the kind slot, and kind is never read here, so tiles 0 and 1
                // still skip when only kind changes.
                if (dirty and 0x2483 == 9346 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Flags are moved into ScheduleWidget's slots. active goes from slot 1 to 3
                    // (shl 6), and modifier and onClick go up one slot (shl 3). Slots 1 and 2 are
                    // left for the callee to check. A null tray gives an empty list and false for
                    // the second argument.
                    ScheduleWidget(
                        (trayNow.value as NotificationTrayState?)?.entries?.filter { it.section == TraySection.UPCOMING } ?: emptyList(),
                        trayNow.value != null,
                        active,
                        modifier,
                        onClick,
                        composer,
                        dirty shl 6 and 896 or (dirty shl 3 and 7168) or (dirty shl 3 and 57344)
                    )
                }
            }
            1 -> {
                if (dirty and 6 == 0) dirty = dirty or (if (composer.changed(active)) 4 else 2)
                if (dirty and 384 == 0) dirty = dirty or (if (composer.changed(modifier)) 256 else 128)
                if (dirty and 3072 == 0) dirty = dirty or (if (composer.changedInstance(onClick)) 2048 else 1024)
                if (dirty and 0x2483 == 9346 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // active moves up one slot past the list. modifier and onClick already sit in
                    // ContinueWidget's matching slots, so they pass unshifted.
                    ContinueWidget(
                        trayNow.value as List<EpisodeAlbumItem>,
                        active,
                        modifier,
                        onClick,
                        composer,
                        dirty shl 3 and 112 or (dirty and 896) or (dirty and 7168)
                    )
                }
            }
            else -> {
                if (dirty and 6 == 0) dirty = dirty or (if (composer.changed(active)) 4 else 2)
                if (dirty and 48 == 0) dirty = dirty or (if (composer.changed(kind.ordinal)) 32 else 16)
                if (dirty and 384 == 0) dirty = dirty or (if (composer.changed(modifier)) 256 else 128)
                if (dirty and 3072 == 0) dirty = dirty or (if (composer.changedInstance(onClick)) 2048 else 1024)
                if (dirty and 0x2493 == 9362 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    AllAppsTile(
                        trayNow.value as List<LaunchableApp>,
                        active,
                        kind,
                        modifier,
                        onClick,
                        composer,
                        dirty shl 3 and 65520
                    )
                }
            }
        }
    }
}
