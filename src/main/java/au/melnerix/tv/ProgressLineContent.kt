/*
 * Holds the arguments of one ProgressLine call so it can be run again with a new Composer; invoke
 * ignores its changed argument and passes the stored flags with bit 1 set.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class ProgressLineContent(private val progressColor: Color, private val trackColor: Color, private val modifier: Modifier, private val backgroundColor: Color, private val changedFlags: Int) : (Composer, Int) -> Unit { override fun invoke(composer: Composer, changed: Int) { ProgressLine(progressColor, trackColor, modifier, backgroundColor, composer, updateChangedFlags(changedFlags or 1)) } }
