package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * Loads the programme descriptions the screen shows: the open details sheet's (MvDetailsEffect
 * variant 3), and the focused browser channel's programme on now (variant 2, once per channel).
 */
@Composable
fun DescriptionEffects(model: IptvModel) {
    val details = model.modal as? IptvModal.Details
    LaunchedEffect(details) { MvDetailsEffect(details, model)(this) }
    val fetched = remember(model.lineup) { HashSet<String>() }
    val focused = if (model.surfaceState == IptvSurface.Browser && model.bPane == IptvPane.Channels) {
        model.chanList.getOrNull(model.bChanIdx)?.id
    } else null
    LaunchedEffect(focused, model.guideVersion) { MvDetailsEffect(focused, model, fetched, 2)(this) }
}
