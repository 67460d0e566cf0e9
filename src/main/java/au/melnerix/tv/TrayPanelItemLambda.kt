/*
 * Draws one lazy-list item by reading rowsWithHeaders at the item index and casting the untyped
 * entries and state arguments according to classId. Branch 0 reads each element as a section/entry
 * pair, branch 1 as a system/game-list pair, and branch 2 as an advanced row. Any other id reads
 * it as a settings entry looked up in a section list. Each branch works out the focus flag it
 * passes on from the cast arguments. The caller must pass arguments whose runtime types match the
 * chosen id, or the casts throw.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.AdvRowView
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2AdvPicker
import au.melnerix.tv.tv2.Tv2AdvRow
import au.melnerix.tv.tv2.Tv2AdvSection
import au.melnerix.tv.tv2.Tv2SettingsEntry
import au.melnerix.tv.tv2.ValueText
import au.melnerix.tv.tv2.focusFill
import au.melnerix.tv.tv2.focusRing
import au.melnerix.tv.tv2.focusSub
import au.melnerix.tv.tv2.focusText
import java.util.Locale

// Lazy list item content shared by the notification tray, arcade rows and advanced settings lists,
// selected by classId.
class TrayPanelItemLambda(
    private val rowsWithHeaders: List<*>,
    private val entries: Any?,
    private val state: Any?,
    private val classId: Int,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        when (classId) {
            0 -> {
                val trayState = state as NotificationTrayState
                val pair = rowsWithHeaders[index] as Pair<*, *>
                // Branch 0 reads entries as the tray entry list. A pair with a section is a
                // header; otherwise its second value indexes into entries.
                val first = pair.first as TraySection?
                val entryIndex = (pair.second as Number).toInt()
                if (first != null) {
                    val s = first.label.uppercase(Locale.ROOT)
                    // The first header sits flush at the top, and later headers get 10 dp above
                    // them to set them apart from the rows before.
                    val f = if (index == 0) 0f else 10f
                    Text(
                        text = s,
                        modifier = Modifier.padding(start = 4.dp, top = f.dp, bottom = 2.dp),
                        color = Tv2.textAlpha(60),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 2.5.sp,
                    )
                } else {
                    // Focus is compared with the entry index, not the list index, because headers
                    // shift positions. In [header, entry0] the entry sits at index 1, yet focus 0
                    // selects it. Dismiss holds only for the focused row.
                    OdFocus.TrayRow(
                        (entries as List<*>)[entryIndex] as TrayEntry,
                        trayState.focus == entryIndex,
                        trayState.focus == entryIndex && trayState.onDismiss,
                    )
                }
            }
            1 -> {
                val pair = rowsWithHeaders[index] as Pair<*, *>
                val first = pair.first as RetroSystem
                @Suppress("UNCHECKED_CAST")
                val second = pair.second as List<RetroGame>
                GameRow(
                    first.label,
                    second,
                    if (index == (entries as MutableIntState).intValue) {
                        (state as MutableIntState).intValue
                    } else {
                        -1
                    },
                )
            }
            2 -> {
                val row = rowsWithHeaders[index] as Tv2AdvRow
                val settings = entries as AdvancedSettingsState
                // A row is focused only while focus is in the rows and rowIndex equals this index.
                val z = settings.inRows && index == settings.rowIndex
                val picker = state as Tv2AdvPicker?
                val integer = if (picker != null && picker.row == index) picker.index else null
                AdvRowView(row, z, integer)
            }
            else -> {
                val entry = rowsWithHeaders[index] as Tv2SettingsEntry
                val settings = entries as AdvancedSettingsState
                // In the same way, a result is focused only while inResults holds and resultIndex
                // matches.
                val z = settings.inResults && index == settings.resultIndex
                @Suppress("UNCHECKED_CAST")
                val list = state as ArrayList<Tv2AdvSection>
                // getOrNull lets an entry whose section or row is out of range render without a
                // value instead of throwing.
                val orNull = list.getOrNull(entry.section)
                val rows = orNull?.rows
                val orNull1 = rows?.getOrNull(entry.row)
                val focusTextColor = focusText(z)
                val f = 6.dp
                // Clipping before the background keeps the fill inside Tv2.shape(6 dp), which
                // focusRing also uses. Padding comes last, so it insets the content within both
                // the fill and the ring.
                val modifier1 = Modifier
                        .fillMaxWidth(1.0f)
                        .clip(Tv2.shape(f))
                        .background(
                            focusFill(z, 0.16f, Color(318767103)),
                            RectangleShape,
                        ).focusRing(
                    f,
                    z,
                ).padding(horizontal = 22.dp, vertical = 12.dp)
                Row(
                    modifier = modifier1,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted column takes the leftover width, which pushes the value to the
                    // end of the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = entry.title,
                            color = focusTextColor,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        val s = entry.sectionName.uppercase(Locale.ROOT)
                        Text(
                            text = s,
                            color = if (z) focusSub(true) else Tv2.palette.accent300,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.5.sp,
                        )
                    }
                    val shownValue = orNull1?.shownValue
                    // The value is left out when the section, the row or the shown value is
                    // missing.
                    if (shownValue != null) {
                        ValueText(shownValue, if (!z) Tv2.textAlpha(70) else focusTextColor)
                    }
                }
            }
        }
    }
}
