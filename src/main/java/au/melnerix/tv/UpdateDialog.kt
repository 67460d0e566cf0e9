package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * "Update to vX": the notes, the download progress, "Update now" ([onUpdate]) and "Later"
 * ([onLater]). A [required] update has no "Later" and cannot be dismissed; while [downloading]
 * neither button acts. [ready] says the APK is already saved.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    downloading: Boolean,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    required: Boolean,
    progress: DownloadProgress?,
    ready: Boolean,
) {
    AlertDialog(
        onDismissRequest = { if (!required && !downloading) onLater() },
        confirmButton = { UpdateConfirmButton(onUpdate, downloading) },
        dismissButton = if (required) null else ({ UpdateDismissButton(onLater, downloading) }),
        title = { UpdateDialogTitle(downloading, info) },
        text = { UpdateDialogBody(required, info, progress, downloading, ready) },
    )
}

/** [label] over a bar of [progress]: its share of the total, or a running bar while the total is unknown. */
@Composable
fun DownloadProgressText(label: String, progress: DownloadProgress) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label)
        if (progress.total > 0) {
            LinearProgressIndicator(
                progress = { (progress.done.toFloat() / progress.total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            Text("${megabytes(progress.done)} of ${megabytes(progress.total)} MB")
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            if (progress.done > 0) Text("${megabytes(progress.done)} MB")
        }
    }
}

/** Bytes as megabytes with one decimal, e.g. 5_767_168 gives "5.5". */
private fun megabytes(bytes: Long): String = String.format(Locale.US, "%.1f", bytes / 1_048_576.0)
