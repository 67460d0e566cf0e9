/*
 * Draws the initial badge for memberName at the given size as composable content, and skips the
 * body when Compose allows it.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import kotlin.jvm.functions.Function2

class OdAvatarFaceContent(val memberName: String, val size: Float) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // When the low two bits of p2 equal 2 and the composer is skipping, the badge call is
        // bypassed and the composer jumps to the group end.
        if ((p2 and 3) != 2 || !p1.skipping) {
            val it = memberName
            OnDemandActivityKt.OdInitialBadge_ziNgDLE(it, size, p1, 0)
        } else {
            p1.skipToGroupEnd()
        }
    }
}
