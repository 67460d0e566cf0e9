package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Background saves run here, not in rememberCoroutineScope(): this app-lifetime scope is not
// cancelled when the screen or panel leaves composition.
val odSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

// Text style with a soft dark drop shadow so labels stay legible over video.
val OpLegible = TextStyle(
    shadow = Shadow(color = Color.Black.copy(alpha = 0.95f), offset = Offset(0f, 2f), blurRadius = 8f)
)

/** Small bordered upper-case info pill. */
@Composable
fun OdDolbyBadge(label: String) {
    val shape = RoundedCornerShape(6.dp)
    Text(
        text = label.uppercase(),
        fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp,
        color = Color.White,
        modifier = Modifier
            .border(1.5.dp, Color.White.copy(alpha = 0.8f), shape)
            .background(Color.Black.copy(alpha = 0.35f), shape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = OpLegible
    )
}

/**
 * The Audio & Subtitles side panel: a header and a scrolling list of track rows that keeps
 * the focused row in view.
 */
@Composable
fun OdAudioSubtitlesPanel(
    items: List<OdPanelRow>,
    focusIndex: Int,
    audioHeader: String,
    subsHeader: String,
    audioLanguage: String,
    subtitleLanguage: String,
    modifier: Modifier
) {
    val listState = rememberLazyListState()
    // Keyed on focusIndex, so each focus move restarts the scroll and cancels any animation still
    // running, keeping the focused row in view.
    LaunchedEffect(focusIndex) { listState.animateScrollToItem(focusIndex) }
    // Subtitles are off when no subtitle track is selected.
    val isOff = items.isEmpty() || items.none { it is OdPanelRow.Sub && it.track?.selected == true }

    val surface = Color(0xFF0F0F0F)   // solid — no video bleeding through the text
    Column(
        modifier
            .background(surface)
            .padding(top = 56.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Single "Audio & Subtitles" header.
        // Per-palette heading tint via isWeed()/premiumNetflix/standard.
        val headerColor = when {
            // isWeed is tested before premiumNetflix, so when both are set the weed tint wins; the
            // row headers below use the same order.
            Tv2.isWeed -> Color(0xFFF2F5EE)
            Tv2.premiumNetflix -> Color.White
            else -> Color(0xFFF6EFE1)
        }
        Text("Audio & Subtitles", fontFamily = PremiumType.body, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, color = headerColor,
            modifier = Modifier.padding(horizontal = 44.dp))
        LazyColumn(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            state = listState,
            contentPadding = PaddingValues(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 8.dp)
        ) {
            // The index counts header rows as well as track rows, so focusIndex has to be a
            // position in items, not among tracks only.
            itemsIndexed(items) { index, row ->
                val focused = index == focusIndex
                // Rows of any other kind draw nothing here but still take up an index, which
                // focusIndex has to skip over.
                when (row) {
                    is OdPanelRow.Header -> Text(
                        text = when (row.title) {
                            "Audio" -> audioHeader
                            "Subtitles" -> subsHeader
                            else -> row.title
                        },
                        fontFamily = PremiumType.body, fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        color = when {
                            Tv2.isWeed -> Color(0xFFF5EDD8)
                            Tv2.premiumNetflix -> Color.White
                            else -> Color(0xFFC8C8CD)
                        },
                        modifier = Modifier.padding(start = 16.dp, top = if (row.title == "Subtitles") 22.dp else 4.dp)
                    )
                    is OdPanelRow.Sub -> {
                        // A row without a track is the "Off" choice, chosen when no subtitle track is.
                        val selected = row.track?.selected ?: isOff
                        // No glyph is passed, so panel chips show only the check mark and the
                        // label.
                        OdChipView(row.title, focused, selected)
                    }
                    else -> {}
                }
            }
        }
    }
}

/** Selectable chip: white fill with dark content when focused, optional check mark and glyph. */
@Composable
fun OdChipView(label: String?, focused: Boolean, checked: Boolean = false, glyph: ImageVector? = null) {
    // A 50 percent corner radius gives fully round ends whatever the chip's height.
    val shape = RoundedCornerShape(50)
    // One colour tints the icons and the text, so all of the content flips to dark on the white
    // focused fill.
    val fg = if (focused) Color.Black else Color.White
    Row(
        Modifier
            .clip(shape)
            .background(if (focused) Color.White else Color.White.copy(alpha = 0.12f))
            .border(1.5.dp, if (focused) Color.White else Color.White.copy(alpha = 0.3f), shape)
            // Icon-only chips get a tighter horizontal inset.
            .padding(horizontal = if (label == null) 14.dp else 26.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The check mark has no content description; it sits before the label, which carries the
        // meaning.
        if (checked) {
            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(24.dp), tint = fg)
        }
        if (glyph != null) {
            // The glyph carries its own description because an icon-only chip has no label to
            // read.
            Icon(glyph, contentDescription = "Subtitle look", modifier = Modifier.size(28.dp), tint = fg)
        }
        if (label != null) {
            // Kept to one line so every chip has the same height; longer labels are cut off.
            Text(label, fontFamily = PremiumType.body, fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold, color = fg, maxLines = 1)
        }
    }
}

/** Text-style look option: white fill with black text when focused; an accented ✓ and an
 *  accent border when chosen. */
@Composable
fun OdLookOption(label: String, focused: Boolean, selected: Boolean) {
    val sh = RoundedCornerShape(50)
    val fg = if (focused) Color.Black else Color.White
    // The border is always present, transparent when not needed, and gets the accent only when the
    // option is chosen but not focused.
    val rowModifier = Modifier
        .clip(sh)
        .background(
            when {
                // Look options glow WHITE when focused — palette-independent.
                focused -> Color.White
                // Focus takes priority over selection, so a chosen option that has focus shows
                // plain white, not the faint fill.
                selected -> Color.White.copy(alpha = 0.16f)
                else -> Color.Transparent
            }
        )
        .border(1.5.dp, if (selected && !focused) { val acc = Color(0xFFC6A15B); if (PremiumLook.accentThemed) PremiumLook.themeAccent else acc } else Color.Transparent, sh)   // accent unless themed
        .padding(horizontal = 20.dp, vertical = 10.dp)
    Row(
        rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Without focus the tick uses the same accent as the border, so both follow the theme
        // accent when accentThemed is set.
        if (selected) {
            // Accent the checkmark unless the option is focused, where it follows the dark text.
            val checkTint = if (focused) fg else (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
            Icon(Icons.Filled.Check, contentDescription = "Chosen", modifier = Modifier.size(22.dp), tint = checkTint)
        }
        // Focused or chosen options switch to semibold, so their text may get slightly wider when
        // the state changes.
        Text(label, fontFamily = PremiumType.body, fontSize = 21.sp,
            fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Normal, color = fg,
            maxLines = 1)
    }
}
