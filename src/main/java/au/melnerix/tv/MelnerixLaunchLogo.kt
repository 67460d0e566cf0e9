package au.melnerix.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

val ArchivoBlackFamily = FontFamily(
    Font(R.font.archivo_black, weight = FontWeight.Black)
)

@Composable
fun MelnerixLaunchLogo(size: TextUnit, modifier: Modifier = Modifier) {
    // The logo is drawn at 90% of the given text size, aligned to the start.
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        // The sp number is reused as dp, so 40.sp gives 36.dp and ignores font scaling.
        Image(
            painter = painterResource(R.drawable.melnerix_logo),
            contentDescription = "MELNERIX",
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit,
            modifier = Modifier.height((size.value * 0.9f).dp),
        )
    }
}

/** Inline wordmark rendered from the bundled logo asset. */
@Composable
fun MelnerixWordmark(modifier: Modifier = Modifier, alpha: Float = 1f) {
    // No size is set here, so the caller's modifier decides and the default Fit scaling keeps the
    // aspect ratio.
    Image(
        painter = painterResource(R.drawable.melnerix_logo),
        contentDescription = "MELNERIX",
        // The alpha argument is applied to the whole logo.
        alpha = alpha,
        modifier = modifier,
    )
}
