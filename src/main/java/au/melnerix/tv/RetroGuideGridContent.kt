/*
 * Wraps one GuideGrid call as a composable function value: the constructor captures the grid's
 * arguments, and each invoke draws GuideGrid with them through the Composer it is given.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * Each invoke hands GuideGrid the same fixed flags from updateChangedFlags, whatever changed value
 * it receives.
 */
internal class RetroGuideGridContent(private val channels: List<RetroChannel>, private val startIndex: Int, private val count: Int, private val prog: RetroProg, private val selected: Int, private val colorStart: Long, private val colorEnd: Long, private val modifier: Modifier, changedFlags: Int) : (Composer, Int) -> Unit { override fun invoke(composer: Composer, changed: Int) { GuideGrid(channels, startIndex, count, prog, selected, colorStart, colorEnd, modifier, composer, updateChangedFlags(12582913)) } }
