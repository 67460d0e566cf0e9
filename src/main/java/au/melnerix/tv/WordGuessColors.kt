package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** Shared colours for the Word Guess game: board, tile marks and keyboard. */
internal object WordGuessColors {
    val bg = Color(0xFF1C1A2B)
    val empty = Color(0xFF2A2840)      // unfilled tile face
    val emptyEdge = Color(0xFF45425F)  // unfilled tile edge
    val correct = Color(0xFF5FA884)
    val present = Color(0xFFD6B25E)
    val absent = Color(0xFF4A4760)
    val key = Color(0xFF5B5878)
    val palette = CalmPalette(
        Color(0xF2252338),
        Color(0xFF34314D),
        Color(0xFFF2F0F7),
        Color(0xFFA6A2BF),
        Color(0xFFB9A7F0),
        Color(0xFF1C1A2B),
    )

    /**
     * Maps a mark to its fill. The `when` has no `else`, so a new mark must get a colour here
     * before this compiles.
     */
    fun of(m: WordGuessMark) = when (m) {
        WordGuessMark.CORRECT -> correct
        WordGuessMark.PRESENT -> present
        WordGuessMark.ABSENT -> absent
        WordGuessMark.KEY -> key
    }
}
