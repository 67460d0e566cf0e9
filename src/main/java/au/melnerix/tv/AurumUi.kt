package au.melnerix.tv

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The Aurum look's focus ring: gold when [focused], a thin deep-gold line when only [selected]. */
fun Modifier.aurumFocus(focused: Boolean, selected: Boolean): Modifier = when {
    focused -> border(2.dp, AurumColors.gold, RoundedCornerShape(AurumRadius.radiusMd.dp))
    selected -> border(1.dp, AurumColors.goldDeep, RoundedCornerShape(AurumRadius.radiusMd.dp))
    else -> this
}

/** The Aurum look's icons by name ("search", "guide", "settings", "back", "forward") in [tint]; other names draw nothing. */
@Composable
fun AurumIcon(name: String, tint: Color, modifier: Modifier = Modifier.size(16.dp)) {
    val icon = when (name) {
        "search" -> Icons.Filled.Search
        "guide" -> Icons.Filled.GridView
        "settings" -> Icons.Filled.Settings
        "back" -> Icons.AutoMirrored.Filled.Backspace
        "forward" -> Icons.AutoMirrored.Filled.ArrowForward
        else -> return
    }
    Icon(icon, contentDescription = null, modifier = modifier, tint = tint)
}
