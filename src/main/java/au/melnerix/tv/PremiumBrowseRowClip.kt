package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A browse row's height at its focused tile: the focused poster's (PremiumTile). */
private val ROW_H = 320.dp

/** A browse row's tile: [PremiumClip] at the focused tile size, reading sound, resolve
 *  and position through the given states. */
@Composable
internal fun PremiumBrowseRowClip(
    target: OdPreviewTarget,
    previewsOn: Boolean,
    onShowing: (OdPreviewTarget) -> Unit,
    resolveNow: MutableState<suspend (OdPreviewTarget) -> PreviewStream?>,
    positionNow: MutableState<(OdPreviewTarget, Long) -> Unit>,
    soundNow: MutableState<Boolean>,
) {
    // Reading soundNow here recomposes the tile when sound changes.
    val sound = soundNow.value
    // Kept across recompositions; the wrapper reads resolveNow when called, so a new resolver
    // needs no new wrapper.
    val resolve = remember(resolveNow) { PremiumBrowseResolveTarget(resolveNow) }
    // Likewise, this forwards to whatever positionNow holds at call time.
    val position = remember(positionNow) { { t: OdPreviewTarget, at: Long -> positionNow.value(t, at) } }
    PremiumClip(
        target = target,
        sound = sound,
        resolve = resolve::invoke,
        region = position,
        modifier = Modifier
            .padding(start = EDGE)
            .width(TILE_FOCUSED_W)
            .height(ROW_H)
            .clip(TILE_SHAPE),
        onShowing = onShowing,
        previewsOn = previewsOn,
    )
}
