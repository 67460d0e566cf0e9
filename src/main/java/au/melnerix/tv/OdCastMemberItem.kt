/*
 * Renders one tile in a horizontal row of cast members, built from the member list, the shared
 * grid focus position and this row's index. The lazy row calls the tile once per item index. Focus
 * is found by comparing the shared GridPos against this row index and the item index, and only the
 * focused tile gets a white ring. The headshot is loaded asynchronously only when a profile path
 * exists; otherwise the maroon circle stays empty. The name is always shown, and the character
 * line appears only when one is present.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Cast member tile: a circular headshot with the name and character beneath. */
internal class OdCastMemberItem(
    private val items: List<OdCastMember>,
    private val pos: GridPos,
    private val rIdx: Int,
) {
    /**
     * Called once per item index by the lazy row; the scope parameter is not used in the body.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within the bounds of items, since get throws for an out-of-range
        // index.
        val person = items.get(index)
        // Both coordinates must match, so pos (2, 3) with rIdx 2 focuses only index 3, and every
        // tile in other rows is unfocused.
        val isFocused = pos.row == rIdx && pos.col == index
        val name = person.name
        // The fixed 170dp width keeps tiles the same width and leaves room around the centred
        // 132dp circle; long names and characters are ellipsized to one line within it.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.width(170.dp),
            content = {
                Box(
                    modifier = Modifier
                        .size(132.dp)
                        .clip(CircleShape)
                        .background(maroon, RectangleShape)
                        .then(if (isFocused) Modifier.border(4.dp, Color.White, CircleShape) else Modifier),
                    contentAlignment = Alignment.TopStart,
                    content = {
                        val profilePath = person.profilePath
                        val str = if (profilePath != null) "https://image.tmdb.org/t/p/w185".plus(profilePath) else null
                        if (null != str) {
                            // The image fills the circle, is cropped to keep its proportions, and
                            // is clipped again so its corners stay inside the round frame.
                            AsyncImage(
                                model = str,
                                contentDescription = name,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                )
                Text(
                    text = name,
                    color = creamBright,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PremiumType.body,
                    modifier = Modifier.padding(top = 10.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val character = person.character
                if (character != null) {
                    // The character line is left out entirely when it is null, so such tiles are
                    // shorter than tiles that have one.
                    Text(
                        text = character,
                        color = blurb(0.65f),
                        fontSize = 15.sp,
                        fontFamily = PremiumType.body,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        )
    }

}
