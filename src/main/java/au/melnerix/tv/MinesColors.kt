package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** Minesweeper colours. */
object MinesColors {
    val bg = Color(0xFF1A2026L)
    /** A tile not yet opened. */
    val hidden = Color(0xFF55708AL)
    /** Alternate shade for hidden tiles. */
    val hiddenAlt = Color(0xFF4D6880L)
    /** An opened tile. */
    val open = Color(0xFFE9E4DAL)
    /**
     * Alternates with open in the same way hiddenAlt does with hidden.
     */
    val openAlt = Color(0xFFE1DBCFL)
    /** The tile you hit a mine on. */
    val boom = Color(0xFFE0574FL)
    /**
     * Flag marker colour, kept distinct from boom.
     */
    val flag = Color(0xFFF2643FL)
    val mine = Color(0xFF242A31L)
    /** The frame around the selected tile. */
    val cursor = Color(0xFFFFD45CL)

    // Colours of the field numbers 1 to 8.
    val numbers = listOf(
        Color(0xFF2F6FD1L),
        Color(0xFF2E8B57L),
        Color(0xFFD1453BL),
        Color(0xFF7B4CC2L),
        Color(0xFF9A3B2EL),
        Color(0xFF1F8C8CL),
        Color(0xFF333333L),
        Color(0xFF7A7A7AL))

    /**
     * The fifth entry equals cursor. The first has alpha 0xF2, about 95% opaque.
     */
    val palette = CalmPalette(
        Color(0xF2222A32L),
        Color(0xFF2C3640L),
        Color(0xFFEFF2F5L),
        Color(0xFF9AA8B5L),
        Color(0xFFFFD45CL),
        Color(0xFF1E2228L)
    )
}
