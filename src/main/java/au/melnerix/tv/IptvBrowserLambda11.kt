/*
 * Defers one composable call. The stored text, flag, number and modifier go to IptvLogo or
 * OdProfileMenu, depending on classId.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class IptvBrowserLambda11(
    val text: String,
    val flag: Boolean,
    val modifier: Modifier,
    val number: Int,
    val classId: Int,
) {
    // Variant that always redraws the profile menu.
    constructor(text: String, flag: Boolean, number: Int, modifier: Modifier, ignored: Int) : this(text, flag, modifier, number, 2)

    @Composable
    operator fun invoke() {
        // Ids 0 and 1 make the same logo call. Any other id draws the profile menu, including the
        // 2 the secondary constructor sets.
        when (classId) {
            0 -> { IptvLogo(modifier, text, flag) }
            1 -> { IptvLogo(modifier, text, flag) }
            else -> { OdProfileMenu(text, flag, number, modifier) }
        }
    }
}
