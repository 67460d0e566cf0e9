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
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.Tv2

import kotlin.jvm.functions.Function4

class DashboardItemContent(
    private val focusedIndex: Int,
    private val mode: Int,
    private val items: List<Any?>,
) : Function4<Any?, Any?, Any?, Any?, Unit> {
    /**
     * mode picks the row type: 0 edit-menu rows, 1 game tiles, any other value category tiles.
     * items must hold the matching type at every index, or the cast throws.
     */
    override fun invoke(scope: Any?, index: Any?, composer: Any?, changed: Any?) {
        val scope = scope as LazyItemScope
        val index = (index as Number).toInt()
        val composer = composer as ComposerImpl
        val changed = (changed as Number).toInt()
        when (mode) {
            0 -> {
                // Mode 0 compares only index, not scope, so a new scope alone never makes this row
                // recompose.
                val dirty = if (changed and 0x30 == 0) changed or (if (composer.changed(index)) 32 else 16) else changed
                // Masking with 0x91 and comparing to 144 skips when index is reported unchanged
                // and the force bit is clear.
                if (dirty and 0x91 == 144 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val entry = items[index] as EditMenuItem
                    val focused = index == focusedIndex
                    if (entry.header) {
                        // Header and row each open their own replace group, so an entry switching
                        // between them discards the old slots instead of reusing them. Every start
                        // is closed by end(false) on the same path.
                        composer.startReplaceGroup(1314420296)
                        Text(
                            text = entry.label.uppercase(),
                            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                            color = Tv2.palette.accent300,
                            fontSize = 12.sp,
                            letterSpacing = 3.sp
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1314642721)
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
                            Text(
                                text = entry.label,
                                color = Tv2.palette.text,
                                fontSize = 18.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            val detail = entry.detail
                            // Wraps the optional detail so whether it is present doesn't shift the
                            // slots of later content.
                            composer.startReplaceGroup(574589373)
                            if (detail != null) {
                                Text(
                                    text = detail,
                                    color = Tv2.textAlpha(80),
                                    fontSize = 13.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                            composer.end(false)
                        }
                        composer.end(false)
                    }
                }
            }
            1 -> {
                var dirty = changed
                if (changed and 6 == 0) dirty = dirty or (if (composer.changed(scope)) 4 else 2)
                if (changed and 0x30 == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
                // Runs the body when any slot differs from "same" (mask 147 against 146) or the
                // force bit is set. Otherwise it skips.
                if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
                    val game = items[index] as RetroGame
                    val focused = index == focusedIndex
                    composer.startReplaceGroup(1906426206)
                    GameTile(game, focused, composer, 0)
                    composer.end(false)
                } else composer.skipToGroupEnd()
            }
            else -> {
                var dirty = changed
                if (changed and 6 == 0) dirty = dirty or (if (composer.changed(scope)) 4 else 2)
                if (changed and 0x30 == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
                if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
                    val cat = items[index] as OdCategory
                    val focused = index == focusedIndex
                    composer.startReplaceGroup(544663341)
                    PremiumCategoryTile(cat, focused, composer, 0)
                    composer.end(false)
                } else composer.skipToGroupEnd()
            }
        }
    }
}
