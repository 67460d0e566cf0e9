package au.melnerix.tv

/** The board state: pure logic, no Android. */
internal class WordGuessGame(
    val answer: String,
    /** Day of a daily game, or null for a practice game. */
    val day: Long?,
) {
    val guesses = mutableListOf<String>()

    /** The unsubmitted row. */
    var typing: String = ""

    /**
     * Exact, case-sensitive match, so guesses must be stored in the same case as `answer`.
     */
    val won get() = guesses.lastOrNull() == answer
    /**
     * Six guesses end the game even when it is unsolved.
     */
    val over get() = won || guesses.size >= 6

    /** Serialises the board as `answer|day|guesses|typing`, guesses joined by commas. */
    fun save(): String = listOf(
        answer,
        day?.toString().orEmpty(),
        guesses.joinToString(","),
        typing,
    ).joinToString("|")
}
