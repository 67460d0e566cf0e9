/*
 * Composable bodies for animated-visibility content: an ambient weather view and two text banners.
 * The banner helpers keep their text in remembered state, so they can still draw after their
 * source state has already gone null.
 */
package au.melnerix.tv

import androidx.compose.ui.Modifier
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

@Composable
internal fun AnimatedVisibilityScope.AmbientContent(weather: MutableState<WeatherNow?>) {
    // No earlier value is kept here; AmbientView receives weather.value as it is, even when it is
    // null.
    AmbientView(weather.value)
}

@Composable
internal fun AnimatedVisibilityScope.OdOutNowContent(outNow: MutableState<String?>) {
    // Holds the last non-null title while the banner animates out.
    val shown = remember { mutableStateOf("") }
    // The write happens during composition and only for non-null values; until the first one
    // arrives, the banner shows the empty starting text.
    outNow.value?.let { shown.value = it }
    OdOutNowBanner(shown.value)
}

@Composable
internal fun AnimatedVisibilityScope.PremiumNoticeContent(notice: MutableState<Pair<String, *>?>) {
    // Holds the last non-null notice while the chip animates out.
    val shown = remember { mutableStateOf("") }
    // Only the first element of the pair is shown; the second element is never read here.
    notice.value?.let { shown.value = it.first }
    PremiumNoticeChip(shown.value, null)
}
