/*
 * Supplies the update dialog's confirm and dismiss buttons and its title, each driven by the same
 * downloading flag.
 */
package au.melnerix.tv

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun UpdateConfirmButton(onConfirm: () -> Unit, downloading: Boolean) {
    // Disabled while downloading, so confirm cannot be tapped again mid-download.
    TextButton(onClick = onConfirm, enabled = !downloading) { Text("Update now") }
}

@Composable
internal fun UpdateDismissButton(onDismiss: () -> Unit, downloading: Boolean) {
    // Greyed out on the same flag, so the dialog cannot be dismissed during a download.
    TextButton(onClick = onDismiss, enabled = !downloading) { Text("Later") }
}

@Composable
internal fun UpdateDialogTitle(downloading: Boolean, updateInfo: UpdateInfo) {
    val title = if (downloading) {
        "Update now"
    } else {
        // A null versionName falls back to the generic title; versionName "2.1" gives "Update to
        // v2.1".
        updateInfo.versionName?.let { "Update to v$it" } ?: "Update available"
    }
    Text(title)
}
