package au.melnerix.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** The wall clock (HH:mm) in a multiview stream's banner; it keeps its own time, turning over with each minute. */
@Composable
fun ClockPoster() {
    var now by remember { mutableLongStateOf(OdFocus.iptvNow()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            now = OdFocus.iptvNow()
        }
    }
    Text(iptvHm(now), style = IptvType.control.copy(color = IptvColors.secondary), maxLines = 1)
}
