/*
 * Builds the Live TV Settings page from an IptvModel: a header with the playlist's status and any
 * error, then a fixed list of label and value rows with the focused one lit. iptvSettingsRows
 * fixes the order of the rows, and okSettings relies on that order, since it maps the focused
 * index to an action by position. The actions either change the model's surface or modal, or
 * toggle the mv_ignore_limit preference, which is the same key the Multiview row reads for its
 * On/Off value.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/** The Settings rows in order; [okSettings] runs the one at [IptvModel.settingsIdx]. */
fun iptvSettingsRows(model: IptvModel): List<Pair<String, String>> = listOf(
    "Refresh channels and guide" to if (model.refreshing || model.status?.refreshing == true) "Refreshing\u2026" else "",
    "Change playlist" to "",
    "Remove playlist" to "",
    "Choose groups" to "",
    "Languages" to "",
    "Live TV look" to "",
    "Multiview: ignore the plan's stream limit" to
        if (model.prefs.p.getBoolean("mv_ignore_limit", false)) "On" else "Off",
    "Live Sports languages" to (model.sportsLangs?.sorted()?.joinToString(", ") ?: "All languages"),
)

/** OK on a Settings row. */
fun okSettings(model: IptvModel) {
    // Each case index must match its row's position in iptvSettingsRows; any index outside 0..7
    // does nothing.
    when (model.settingsIdx) {
        0 -> model.refreshChannels()
        1 -> {
            // Change playlist opens the Link surface with no link and no error flag left over.
            model.link = null
            model.linkError = false
            model.surface = IptvSurface.Link
        }
        2 -> {
            // Remove does not act at once: it raises a Confirm modal with focus on its first
            // choice.
            model.modal = IptvModal.Confirm(IptvConfirm.Remove)
            model.modalIdx = 0
        }
        3 -> model.openCategories(IptvSurface.Settings)
        // Languages, or the same page in its Live Sports mode (IptvModel.langSports): the iptv_sports_lang filter.
        4, 7 -> {
            model.navigateTo(IptvSurface.Languages)
            // Row 7 sets langSports true and row 4 sets it false; the list cursor and scroll both
            // go back to the top.
            model.langSports = model.settingsIdx == 7
            model.langIdx = 0
            model.langTop = 0
            model.surface = IptvSurface.Languages
        }
        5 -> {
            model.modal = IptvModal.LookPicker
            model.modalIdx = 0
        }
        6 -> {
            // Flips the stored flag (default false) and writes it back; for example, stored false
            // writes true, and the toast then says Multiview ignores the limit.
            val on = !model.prefs.p.getBoolean("mv_ignore_limit", false)
            model.prefs.p.edit().putBoolean("mv_ignore_limit", on).apply()
            model.showToast(if (on) "Multiview ignores your plan's stream limit." else "Multiview follows your plan's stream limit.")
        }
    }
}

/**
 * Live TV settings: the playlist's status from the backend (name, channels, expiry, refresh and
 * errors, kept fresh by SettingsEffects), then the rows with [IptvModel.settingsIdx] lit.
 */
@Composable
fun IptvSettings(model: IptvModel) {
    val st = model.status
    Box(Modifier.fillMaxSize().background(IptvColors.background)) {
        Text("Settings", Modifier.offset(32.dp, 27.dp), style = IptvType.pageTitle)
        Column(Modifier.offset(32.dp, 79.dp).width(880.dp)) {
            // A null status means it is still loading. Otherwise the label (a blank label becomes
            // "Your playlist"), the channel count and any expiry are joined with middle dots. The
            // expiry is in seconds, so it is multiplied by 1000 for Date.
            val about = when {
                st == null -> "Checking your playlist\u2026"
                !st.configured -> "No playlist is linked."
                else -> listOfNotNull(
                    st.label?.takeIf { it.isNotBlank() } ?: "Your playlist",
                    "${st.channelCount} channels",
                    st.expires?.let { "expires " + DateFormat.getDateInstance().format(Date(it * 1000)) },
                ).joinToString("  \u00b7  ")
            }
            Text(about, style = IptvType.control, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When there is a playlist error it is shown instead of the guide error; only one
            // problem appears, clipped to two lines.
            val problem = st?.error ?: st?.guideError
            if (problem != null) {
                Text(problem, Modifier.padding(top = 4.dp), style = IptvType.secondary.copy(color = IptvColors.live), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Rows are placed absolutely, 46 dp apart from y 150, so row 7 sits at 472 dp.
        iptvSettingsRows(model).forEachIndexed { i, (label, value) ->
            IptvTickRow(label, value, null, i == model.settingsIdx, Modifier.offset(32.dp, (150 + i * 46).dp))
        }
    }
}
