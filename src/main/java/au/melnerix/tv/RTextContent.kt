/*
 * Holds the arguments of one RText call so it can be run again with a new Composer; invoke ignores
 * its changed argument, sets bit 1 in the stored flags through updateChangedFlags and passes
 * extraFlags through unchanged.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

internal class RTextContent(private val text: String, private val colorStart: Color, private val colorEnd: Color, private val family: FontFamily, private val modifier: Modifier, private val size: Int, private val bold: Boolean, private val changedFlags: Int, private val extraFlags: Int) : (Composer, Int) -> Unit { override fun invoke(composer: Composer, changed: Int) { RText(text, colorStart, colorEnd, family, modifier, size, bold, composer, updateChangedFlags(changedFlags or 1), extraFlags) } }
