package au.melnerix.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/** The round icons at the top of the player, with the label shown under the focused one. */
enum class OdTopIcon(val icon: ImageVector, val label: String) {
    Back(Icons.AutoMirrored.Filled.ArrowBack, "Back"),
    Restart(Icons.Filled.Replay, "Restart"),
    Episodes(Icons.Filled.VideoLibrary, "Episodes"),
    NextEpisode(Icons.Filled.SkipNext, "Next episode"),
}
