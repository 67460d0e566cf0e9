/*
 * Builds the cards of the CHANNELS home rows. gtvFocus gives any card an animated grow-and-ring
 * focus look, and GtvArtCard stacks the artwork, a dark shade, the title and an optional progress
 * bar inside the shared rounded shape, in that drawing order.
 */
package au.melnerix.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The card shape of the CHANNELS home (Google TV style) rows. */
val GTV_CARD_SHAPE = RoundedCornerShape(14.dp)

/** The CHANNELS home's focus look: the focused card grows a little and gets a white ring. */
@Composable
fun Modifier.gtvFocus(focused: Boolean): Modifier {
    // Eases between 1 and 1.06 each time focused changes, so the card grows smoothly instead of
    // jumping.
    val scale by animateFloatAsState(if (focused) 1.06f else 1f, label = "gtvFocus")
    // GtvArtCard applies this before its clip, so the clip does not cut the ring. The ring follows
    // the same 14 dp card shape.
    return scale(scale).border(if (focused) 3.dp else 0.dp, Color.White, GTV_CARD_SHAPE)
}

/** A picture card of the CHANNELS home: [art] filling it, [title] over a shade, and a progress bar when [progress] is known. */
@Composable
fun GtvArtCard(focused: Boolean, modifier: Modifier, onClick: () -> Unit, art: String?, title: String, progress: Float? = null) {
    // The clip comes before the background and the image, so both get rounded corners. The dark
    // fill shows when art is null or not yet loaded.
    Box(modifier.gtvFocus(focused).clip(GTV_CARD_SHAPE).background(Color(0xFF26272E)).clickable(onClick = onClick)) {
        if (art != null) {
            // Crop fills the whole card and keeps the picture's aspect ratio by trimming its
            // edges.
            coil.compose.AsyncImage(model = art, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Fades from clear to 70% black at the bottom, so the white title stays readable over
        // bright art.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))))
        // The 14 dp bottom padding keeps the text clear of the 4 dp progress track below it.
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.align(Alignment.BottomStart).padding(10.dp, 10.dp, 10.dp, 14.dp))
        if (progress != null) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color.White.copy(alpha = 0.25f))) {
                // progress is a fraction of the track's width, so 0.25 fills a quarter. It is
                // expected to lie between 0 and 1.
                Box(Modifier.fillMaxWidth(progress).height(4.dp).background(Color.Red))
            }
        }
    }
}
