/*
 * Calls a LinkScreen with the captured link, title and selected flag. The changed argument it
 * receives is not passed on, and a fixed value from updateChangedFlags(1) is used instead.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

private class LinkScreenContent(
    private val link: IptvLink,
    private val title: String,
    private val selected: Boolean,
    private val classId: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // classId 0 restarts the Aurum screen, any other the classic one
        when (classId) {
            0 -> LinkScreen(link, title, selected, composer, updateChangedFlags(1))
            else -> IptvClassicActivityKt.LinkScreen(link, title, selected, composer, updateChangedFlags(1)) } }
}
