/*
 * Draws a caption column for an OdItem, made of a title, a dot-separated info line and, when
 * focused, a short overview. The focused flag is fixed at construction; it enlarges the title and
 * adds detail. The composer and the changed bits decide whether the body runs at all.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GtvHeroItem(val focused: Boolean) : Function3<OdItem, Composer, Int, Unit> {
    override fun invoke(item: OdItem, composer: Composer, changed: Int) {
        val dirty = if (changed and 6 == 0) changed or (if (composer.changed(item)) 4 else 2) else changed
        // When the tested change bits match and the composer is skipping, the previous output is
        // kept and nothing below is drawn.
        if (dirty and 0x13 == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(item.title, color = Color.White, fontSize = (if (focused) 36 else 30).sp, fontWeight = FontWeight.SemiBold, lineHeight = (if (focused) 40 else 34).sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                // listOfNotNull drops the slots left null when unfocused, so an unfocused item
                // with no section shows only Top picks. A focused tv item shows its section, Show
                // and its year, and a null year is simply left out.
                val infoBits = listOfNotNull(item.section ?: "Top picks", if (focused) if (item.mediaType == "tv") "Show" else "Movie" else null, if (focused) item.year else null)
                Text(infoBits.joinToString("  \u00b7  "), color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // A blank overview adds neither the text nor its spacer.
                if (focused && item.overview.isNotBlank()) {
                    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                    Text(item.overview, color = Color.White.copy(alpha = 0.78f), fontSize = 13.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
