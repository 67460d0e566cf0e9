/*
 * Draws the header pill avatar from avatarOf, with classId choosing the look: 0 gives a bold
 * initial on the palette's avatar colour filling the space, and any other value hands avatarOf and
 * 60 to LetterFace.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.LetterFace
import au.melnerix.tv.tv2.avatarInitial
import au.melnerix.tv.tv2.Tv2

class HeaderPillAvatarContent(
    private val avatarOf: String,
    private val classId: Int,
) {

    @Composable
    operator fun invoke() {
        // Only 0 is special-cased; every other classId, negatives included, takes the LetterFace
        // branch.
        when (classId) {
            0 -> {
            // Initial letter on the palette's avatar colour.
            Box(
                modifier = Modifier.fillMaxSize(1f).background(color = Tv2.palette.profileAvatarTop, shape = RectangleShape),
                contentAlignment = Alignment.Center
            ) {
                // avatarInitial derives the single shown character from avatarOf, drawn at 11sp in
                // the palette's text colour.
                Text(
                    text = avatarInitial(avatarOf),
                    color = Tv2.palette.text,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
            else -> {
            LetterFace(avatarOf, 60)
        }
        }
    }

}
