/*
 * Replays a GuideCell call with its captured label, three booleans and modifier on the given
 * Composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class GuideCellContent(
    private val label: String,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val modifier: Modifier,
    private val flag3: Boolean,
    private val bits: Int,
    private val mask: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        // The stored bits are OR-ed with 1 before conversion, so bits of 4 become 5. The mask is
        // forwarded unchanged as the final argument.
        val i1 = updateChangedFlags(this.bits or 1)
        GuideCell(this.label, this.flag1, this.flag2, this.modifier, this.flag3, composer, i1, this.mask)
    }
}
