package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** Mahjong board colours. */
object MahjongColors {
    /**
     * The page behind the felt, a shade darker than it.
     */
    val bg = Color(0xFF173A31L)
    /** The mat the tiles sit on. */
    val felt = Color(0xFF1F4A3FL)

    // A tile is a FACE and a SIDE (the thickness it sits on the table).
    val faceTop = Color(0xFFFFFBF0L)
    val faceBottom = Color(0xFFF1E6CCL)
    val side = Color(0xFFC7A46AL)
    val sideDark = Color(0xFF8E6F3EL)

    /**
     * Same value as the palette's fifth entry. Change both together.
     */
    val cursor = Color(0xFFFFC94DL)
    /** A selected tile. */
    val picked = Color(0xFF2FB38AL)
    /**
     * Face fill used with the picked colour.
     */
    val pickedFace = Color(0xFFD9F3E6L)
    val hint = Color(0xFF5AA9FFL)
    val line = Color(0xFFFFD86BL)

    val dots = Color(0xFF1F63B5L)
    val bamboo = Color(0xFF1E8A4CL)
    val numerals = Color(0xFFC0322BL)
    val wind = Color(0xFF1F2A36L)
    /** Dragon colours: the numerals, bamboo and dots colours. */
    val dragons = listOf(numerals, bamboo, dots)

    /**
     * Six colours for the calm overlay. The first has alpha 0xF2, about 95% opaque.
     */
    val palette = CalmPalette(
        Color(0xF2163029L),
        Color(0xFF2A5246L),
        Color(0xFFF1F5EFL),
        Color(0xFF9DB8AEL),
        Color(0xFFFFC94DL),
        Color(0xFF1E2B26L)
    )
}
