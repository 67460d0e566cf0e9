/*
 * Renders one row of a lazy list, with mode choosing how every entry in items is read: 0 as
 * EditMenuItem rows, 1 as RetroGame tiles, and any other value as OdCategory tiles. Focus is fixed
 * at construction by comparing index with focusedIndex, so moving focus needs a new instance.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.Tv2

class DashboardItemContent(
    private val focusedIndex: Int,
    private val mode: Int,
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (mode) {
            0 -> {
                // items must match mode, since a mismatched entry throws ClassCastException and an
                // index outside items throws IndexOutOfBoundsException.
                val entry = items[index] as EditMenuItem
                val focused = index == focusedIndex
                if (entry.header) {
                    // Header and row each open their own replace group, so an entry switching
                    // between them discards the old slots instead of reusing them.
                    Text(
                        text = entry.label.uppercase(),
                        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                        color = Tv2.palette.accent300,
                        fontSize = 12.sp,
                        letterSpacing = 3.sp
                    )
                } else {
                    // Clip comes before background, so the RectangleShape fill still gets 10dp
                    // rounded corners. The border uses the same rounding and is 0dp and
                    // transparent when unfocused. Padding is applied last, so it sits inside the
                    // border.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (focused) Tv2.palette.accent.copy(alpha = 0.22f) else Color(0x12FFFFFF), RectangleShape)
                            .border(
                                if (focused) 2.dp else 0.dp,
                                if (focused) Tv2.palette.accent else Color.Transparent,
                                RoundedCornerShape(10.dp)
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        // The label and the detail below it are both cut to one line with an
                        // ellipsis, so a long label never pushes the row taller.
                        Text(
                            text = entry.label,
                            color = Tv2.palette.text,
                            fontSize = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Copied to a local so the null check below smart-casts it for Text. A
                        // null detail leaves only the label in the row.
                        val detail = entry.detail
                        if (detail != null) {
                            Text(
                                text = detail,
                                color = Tv2.textAlpha(80),
                                fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
            1 -> {
                val game = items[index] as RetroGame
                val focused = index == focusedIndex
                GameTile(game, focused)
            }
            else -> {
                // This branch takes every mode other than 0 and 1, including negative values, so
                // an unknown mode still expects OdCategory items.
                val cat = items[index] as OdCategory
                val focused = index == focusedIndex
                PremiumCategoryTile(cat.name, focused)
            }
        }
    }
}
