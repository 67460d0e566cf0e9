/*
 * Renders items[index] as a horizontal run of keys spaced by gap, each key sized by its share of a
 * six-unit grid. Which key is focused comes from the cursor state kbRow and kbUnit, mapped through
 * OdFocus for this row, and no key shows focus while inResults is true. Token keys such as SPACE
 * or VOICE get readable labels, and DELETE also gets a back icon.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

/**
 * One row of the Aurum search keyboard, used as the item content of the keyboard's row list.
 * The focused key is drawn with inverted colours.
 */
@Composable
internal fun LazyItemScope.SearchKeyRowContent(
    items: List<List<String>>,
    index: Int,
    gap: Dp,
    inResults: Boolean,
    kbRow: Int,
    kbUnit: Int,
    keyW: Dp,
    keyH: Dp,
) {
    // index must be a valid position in items or this lookup throws.
    val row = items[index]
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // 6 / row.size is integer division, so rows of 1, 2, 3 or 6 keys divide evenly, while rows
        // of 4 or 5 keys give each key a span of 1.
        row.forEachIndexed { ki, key ->
            // A key spans 6 / row.size units of the keyboard grid, gaps included.
            val span = 6 / row.size
            // Focused only while the keyboard (not the results) holds focus on this row and key.
            val isFocused = !inResults && kbRow == index &&
                OdFocus.iptvKbKey(kbUnit, KB_ROWS[index]) == ki
            // Width covers span key widths plus the span - 1 gaps between them, so with span 2 a
            // key is 2 × keyW + gap and lines up with two one-unit keys in another row.
            Box(
                modifier = Modifier
                    .width((span - 1) * gap + keyW * span)
                    .height(keyH)
                    .aurumFocus(focused = isFocused, selected = false)
                .background(
                    color = if (isFocused) AurumColors.ink else AurumColors.surface200,
                    shape = RoundedCornerShape(AurumRadius.radiusMd),
                ),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon colour follows the same focused/unfocused switch as the label text.
                    if (key == "DELETE") AurumIcon(
                        "back", if (isFocused) AurumColors.surface100 else AurumColors.inkMuted, Modifier.size(13.dp))
                    // Single-character keys use 14 sp and full ink, while longer labels drop to 11
                    // sp and muted ink unless they are focused.
                    Text(
                        text = when (key) {
                            "SPACE" -> "Space"; "DELETE" -> "Delete"
                            "CLEAR" -> "Clear"; "VOICE" -> "Speak to search"; else -> key
                        },
                        fontFamily = AurumType.Sans,
                        fontSize = if (key.length == 1) 14.sp else 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (isFocused) AurumColors.surface100
                            else if (key.length == 1) AurumColors.ink else AurumColors.inkMuted,
                    )
                }
            }
        }
    }
}
