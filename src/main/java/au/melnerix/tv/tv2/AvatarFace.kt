package au.melnerix.tv.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** The initial shown for [username] on a letter or colour face: its first letter or digit, upper-cased. */
fun avatarInitial(username: String?): String =
    username?.trim()?.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"

/** Search tab: every word typed starts a word of the avatar's label or show (avatarMatchesWords). */
fun avatarMatches(choice: AvatarChoice, query: String): Boolean {
    val words = avatarMatchesWords(choice.label + " " + choice.show.orEmpty())
    return avatarMatchesWords(query).all { q -> words.any { it.startsWith(q) } }
}

/**
 * One avatar face: a picture (the TMDB image cropped around its focus point and zoomed), a colour with the
 * user's initial, or [letter] for the plain letter face.
 */
@Composable
fun AvatarChoiceFace(choice: AvatarChoice, username: String, modifier: Modifier, letter: @Composable () -> Unit) {
    val url = choice.imageUrl
    val colour = choice.colour
    when {
        url != null -> AsyncImage(
            model = url,
            contentDescription = choice.label,
            modifier = modifier.graphicsLayer {
                scaleX = choice.zoom
                scaleY = choice.zoom
                transformOrigin = TransformOrigin(choice.focusX, choice.focusY)
            },
            // Focus 0..1 maps to the alignment bias -1..1, so the crop keeps the focus point in view.
            alignment = BiasAlignment(choice.focusX * 2f - 1f, choice.focusY * 2f - 1f),
            contentScale = ContentScale.Crop,
        )
        colour != null -> BoxWithConstraints(
            modifier.background(Color(colour)), contentAlignment = Alignment.Center, content = colourFaceInitial(username),
        )
        else -> letter()
    }
}
