/*
 * Recomposition restart callbacks. classId 0 calls GameArt again with its kind, tint and modifier,
 * and classId 1 calls GuideDetail with its model, channel and value, each passing on the Composer
 * it is given.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Recomposition callbacks: classId 0 redraws GameArt, 1 redraws GuideDetail.
class GameArtExternalSyntheticLambda1 private constructor(private val classId: Int, @JvmField val first: Any?, @JvmField val second: Any?, @JvmField val capturedLong: Long) : kotlin.jvm.functions.Function2<Composer?, Int, Unit> {

    constructor(model: IptvModel, channel: IptvChannel, value: Long, changed: Int) : this(1, model, channel, value)

    /**
     * The arguments are stored out of order: kind goes into first, modifier into second and the
     * tint's packed bits into capturedLong, which is the layout invoke0 reads back.
     */
    constructor(kind: String, tint: Long, modifier: Modifier, changed: Int) : this(0, kind, modifier, tint)

    override fun invoke(arg0: Composer?, arg1: Int) {
        when (classId) {
            0 -> return invoke0(arg0, arg1)
            else -> return invoke1(arg0, arg1)
        }
    }

    private fun invoke0(arg0: Composer?, arg1: Int) {
        GameArt(
            this.first as String,
            Color(this.capturedLong.toULong()),
            this.second as Modifier,
            arg0,
            updateChangedFlags(385),
        )
        return Unit
    }

    private fun invoke1(arg0: Composer?, arg1: Int) {
        GuideDetail(first as IptvModel, second as IptvChannel, capturedLong, arg0, updateChangedFlags(1))
        return Unit
    }
}
