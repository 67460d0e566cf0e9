package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

/**
 * The line of key hints under the tiles: OK opens, holding OK edits the home screen, Up reaches
 * the header's buttons. Hidden while not [visible] (rearranging has its own line in the header).
 */
@Composable
fun DashboardFooter(visible: Boolean) {
    if (!visible) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HintChip("OK  open")
        HintChip("Hold OK  edit home screen")
        HintChip("▲  apps, settings, profile")
    }
}

/** A key hint in a faint pill. */
@Composable
fun HintChip(text: String) {
    Text(
        text,
        Modifier.clip(Tv2.pillShape()).background(Tv2.textAlpha(8)).padding(horizontal = 14.dp, vertical = 6.dp),
        color = Tv2.textAlpha(60),
        fontSize = 15.sp,
        maxLines = 1,
    )
}

/** Covers home while a tile's app or screen starts: a spinner and "Opening [text]…". */
@Composable
fun LaunchingOverlay(text: String) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            CircularProgressIndicator(color = Tv2.palette.accent300)
            Text("Opening $text…", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}
