package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * A channel's logo from its playlist URL, fitted on a light plate; [live] adds a red dot for a
 * channel showing a live event. A missing logo, or one that fails to load, leaves the plate empty.
 */
@Composable
fun IptvLogo(logo: String?, modifier: Modifier, live: Boolean) {
    var failed by remember(logo) { mutableStateOf(false) }
    Box(modifier.background(IptvColors.logoLight, RoundedCornerShape(IptvRadius.badge.dp)), contentAlignment = Alignment.Center) {
        if (logo != null && !failed) {
            AsyncImage(
                logo, null, Modifier.fillMaxSize().padding(2.dp), contentScale = ContentScale.Fit,
                onError = { IptvBrowserLambda2(0) { failed = true }(it) },
            )
        }
        if (live) Box(Modifier.align(Alignment.TopEnd).padding(2.dp).size(6.dp).background(IptvColors.live, CircleShape))
    }
}
