/*
 * Builds the update dialog's message column: an optional paused warning when required, then any
 * release notes, then exactly one status line. The when takes the first branch that matches, so
 * non-null progress outranks the downloading flag, and downloading outranks readyToInstall.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun UpdateDialogBody(
    required: Boolean,
    updateInfo: UpdateInfo,
    progress: DownloadProgress?,
    downloading: Boolean,
    readyToInstall: Boolean,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (required) {
            Text("This MELNERIX is more than 3 updates behind, so it's paused until you update.")
            Spacer(Modifier.height(8.dp))
        }
        // Null notes skip both the text and its spacer, so no gap is left behind.
        updateInfo.notes?.let { Text(it); Spacer(Modifier.height(8.dp)) }
        when {
            // Whenever progress is present it is shown, and downloading only picks the wording:
            // progress set with downloading false gives the background text.
            progress != null -> DownloadProgressText(if (downloading) "Downloading the update…" else "Downloading in the background…", progress)
            downloading -> Text("Starting the installer…")
            readyToInstall -> Text("Downloaded and ready - Update now installs it straight away.")
            else -> Text("If this device asks to allow installing this update, say yes, then tap Update now again.")
        }
    }
}
