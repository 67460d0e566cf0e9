/*
 * Renders a menu purely from its arguments: selection is not tracked here, so the caller owns idx
 * and moves it, and this composable just recomposes with the new value.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Menu panel: title, optional subtitle and a column of CalmButtons, the one at idx selected.
@Composable
internal fun CalmMenuPanel(title: String, items: List<Pair<String, String?>>, idx: Int, colors: CalmPalette, subtitle: String? = null) {
    CalmOverlay {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(32.dp))
                .background(colors.panel)
                .padding(horizontal = 56.dp, vertical = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, fontSize = 56.sp, fontWeight = FontWeight.Bold, color = colors.text)
            // A null subtitle is left out entirely, so the button column's 28dp top padding then
            // sits directly under the title.
            if (subtitle != null) Text(subtitle, fontSize = 26.sp, color = colors.dim, modifier = Modifier.padding(top = 6.dp))
            Column(modifier = Modifier.padding(top = 28.dp)) {
                // Each pair gives the button label first and an optional second string passed
                // straight to CalmButton; an idx outside 0 to items.size - 1 leaves no button
                // selected, for example idx = 3 with three items.
                items.forEachIndexed { i, item ->
                    Box(modifier = Modifier.padding(vertical = 7.dp)) {
                        CalmButton(item.first, i == idx, colors, item.second)
                    }
                }
            }
        }
    }
}
