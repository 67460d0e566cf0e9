package au.melnerix.tv

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Colours and gradients for the retro TV guide. */
object RetroColors {
    /** Top of the sky gradient. */
    val SkyTop = Color(4281800269)

    val Header   = Color(4280027735)
    val Panel    = Color(4280363098)
    val Footer   = Color(4280496752)
    val Row      = Color(4279904114)
    val RowAlt   = Color(4279575137)
    val Cell     = Color(4280167300)
    val CellFocus= Color(4282011848)
    val TimeHeader= Color(4280287322)
    val Grid      = Color(4278520360)
    val BevelLight = Color(4282542270)
    val BevelDark  = Color(4279244600)

    val Yellow = Color(4294967040)
    val Text   = Color(4294243310)
    val Muted  = Color(4289244377)
    val Cyan   = Color(4286641393)
    val Live   = Color(4294918216)

    // Gold runs top to bottom through three stops, and Tuned runs left to right through two.
    val Gold = Brush.verticalGradient(listOf(Color(4291257600L), Color(4287444491L), Color(4282524484L)))
    val Tuned = Brush.horizontalGradient(listOf(Color(4290404608L), Color(4283707466L)))
    // SkyTop is declared above, so it is already set when Sky is built. If it were moved below,
    // Sky would read it as 0. Every caller gets this one shared gradient.
    val Sky = Brush.verticalGradient(listOf(SkyTop, Color(4285871658L), Color(4290270983L)))
    // There are eight tints, so any index into them must stay below eight, for example by
    // taking it modulo the list size.
    val IconTints = listOf(Color(4294937149L), Color(4294921581L), Color(4292467174L), Color(4290350335L), Color(4284212093L), Color(4283422952L), Color(4294934235L), Color(4294957133L))
}
