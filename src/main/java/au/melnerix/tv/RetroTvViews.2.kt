package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A bevelled header tab; the selected tab is drawn orange with a yellow label.
@Composable
fun HeaderTab(text: String, selected: Boolean) {
    // Modifier order matters: background and border come before padding, so the fill and 1dp bevel
    // span the whole tab while only the label is inset.
    Box(
        modifier = Modifier
            .background(if (selected) Color(0xFFC76500) else Color(0xFF0B0F2E))
            .border(1.dp, RetroColors.BevelLight)
            .padding(horizontal = 5.dp, vertical = 1.dp)
    ) { RText(text, fontSize = 9.sp, color = if (selected) RetroColors.Yellow else RetroColors.Text) }
}
