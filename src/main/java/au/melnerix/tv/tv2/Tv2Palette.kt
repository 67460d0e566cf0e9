/*
 * Holds a complete colour theme as twenty-one final fields, each a Compose Color. A caller builds
 * it once through the positional constructor and reads the public fields directly; nothing changes
 * afterwards. equals, hashCode and toString each walk every field in declaration order, so two
 * palettes with the same colours compare equal, share a hash and print the same text.
 */
package au.melnerix.tv.tv2

import androidx.compose.ui.graphics.Color

/**
 * All twenty-one parameters are colours given in field order, so the compiler cannot catch two
 * swapped arguments; a swapped pair only shows up as wrong colours on screen or as an
 * unexpected result from equals.
 *
 * equals returns false at the first field whose colour differs, checking in declaration order, and
 * true only when all twenty-one match. hashCode folds the twenty-one colour hashes left to right as
 * result*31+next, so field order matters. toString builds Tv2Palette(name=value, ...) in declaration
 * order with readable colours. Being a data class, a field added here is added to all three together,
 * so equal palettes keep equal hashes.
 */
data class Tv2Palette(
    val stage: Color,
    val playerBg: Color,
    val videoVoid: Color,
    val bg: Color,
    val bgDeep: Color,
    val accent: Color,
    val accent200: Color,
    val accent300: Color,
    val accent400: Color,
    val text: Color,
    val tileTop: Color,
    val tileBottom: Color,
    val tileTitle: Color,
    val profileAvatarTop: Color,
    val profileAvatarBottom: Color,
    val profileInitial: Color,
    val navAvatarTop: Color,
    val navAvatarBottom: Color,
    val navInitial: Color,
    val keyIdleBg: Color,
    val keyIdleBorder: Color,
) {
    /** A raised card surface: the tiles' top shade. */
    val surface2: Color get() = tileTop
    /** A selected chip and its label: the accent. */
    val chipOn: Color get() = accent
    /** Secondary text: the text colour at 60%. */
    val textSub: Color get() = text.copy(alpha = 0.6f)
}
