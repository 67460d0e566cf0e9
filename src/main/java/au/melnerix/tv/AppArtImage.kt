package au.melnerix.tv

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.TextUnit
import au.melnerix.tv.tv2.Tv2

/**
 * An installed app's art: its TV banner filling the box when it has one, else its icon with the
 * name under it when [showLabel] (see [AppArtImageBody]). The art is loaded off the main thread
 * through [AppArt.load] (cached there); until it is there, the name stands alone.
 */
@Composable
fun AppArtImage(pkg: String, label: String, style: AppTileStyle, modifier: Modifier = Modifier, showLabel: Boolean = true) {
    val context = LocalContext.current
    val art by produceState<AppArtwork?>(null, pkg) { value = AppArt.load(context, pkg) }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        AppArtImageBody(art?.isBanner == true, art, style, label, showLabel, TextUnit.Unspecified, Tv2.palette.text)
    }
}
