/*
 * Fixed ARGB colours of the Aurum look, read by AurumTheme's dark Material scheme and by the
 * aurumFocus ring.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

object AurumColors {
    val surface000 = Color(4278650634)
    val surface100 = Color(4279111186)
    val surface200 = Color(4279637532)
    val surface300 = Color(4280295465)
    val line = Color(4281084982)
    val ink = Color(4294242278)
    val inkMuted = Color(4288912787)

    init {
        Color(4285491811)
    }

    val gold = Color(4291406190)
    val goldStrong = Color(4293051791)
    val goldDeep = Color(4287591492)
    val onGold = Color(4279899144)
    /**
     * AurumTheme also uses live as the error colour and onLive as onError.
     */
    val live = Color(4291310138)
    val onLive = Color(4294967295)
    val scrim = Color(3087468298)
}
