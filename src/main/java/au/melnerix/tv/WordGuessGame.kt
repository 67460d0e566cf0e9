package au.melnerix.tv

/** The board state: pure logic, no Android. */
class WordGuessGame(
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

    /** What a key press or a submitted row did. */
    enum class Result { TYPED, NOTHING, TOO_SHORT, NOT_A_WORD, GUESSED, WON, LOST }

    /** Serialises the board as `answer|day|guesses|typing`, guesses joined by commas. */
    fun save(): String = listOf(
        answer,
        day?.toString().orEmpty(),
        guesses.joinToString(","),
        typing,
    ).joinToString("|")
}

/** The screen's phases. */
enum class WordGuessPhase { MENU, PLAYING, PAUSED, OVER }

/** A letter's mark, weakest first: a key not yet tried, then not in the word, elsewhere in it, in
 *  its place. */
enum class WordGuessMark { KEY, ABSENT, PRESENT, CORRECT }

/** A board saved by [WordGuessGame.save]; an empty day field is a practice game. */
fun load(text: String): WordGuessGame {
    val parts = text.split("|")
    val g = WordGuessGame(parts[0], parts.getOrNull(1)?.toLongOrNull())
    parts.getOrNull(2)?.takeIf { it.isNotEmpty() }?.let { g.guesses += it.split(",") }
    g.typing = parts.getOrNull(3).orEmpty()
    return g
}

/**
 * The marks of [guess] against [answer]: letters in place first, then the others as present while
 * the answer still holds an unmatched copy, so a repeated letter is marked no more often than the
 * answer has it.
 */
fun score(guess: String, answer: String): List<WordGuessMark> {
    val marks = MutableList(guess.length) { WordGuessMark.ABSENT }
    val left = HashMap<Char, Int>()
    for (i in guess.indices) {
        if (answer.getOrNull(i) == guess[i]) marks[i] = WordGuessMark.CORRECT
        else answer.getOrNull(i)?.let { left[it] = (left[it] ?: 0) + 1 }
    }
    for (i in guess.indices) {
        if (marks[i] == WordGuessMark.CORRECT) continue
        val n = left[guess[i]] ?: 0
        if (n > 0) { marks[i] = WordGuessMark.PRESENT; left[guess[i]] = n - 1 }
    }
    return marks
}

/**
 * The daily stats as WordGuessScreen stores them under "stats":
 * played|won|streak|bestStreak|spread joined by commas|lastDay. None kept, or a text that does not
 * read, gives empty stats (six result slots, no day played).
 */
fun loadWordGuessStats(text: String?): WordGuessStats = text?.let {
    runCatching {
        val f = it.split("|")
        WordGuessStats(f[0].toInt(), f[1].toInt(), f[2].toInt(), f[3].toInt(),
            f[4].split(",").map { n -> n.toInt() }.toIntArray().copyOf(6), f[5].toLong())
    }.getOrNull()
} ?: WordGuessStats(0, 0, 0, 0, IntArray(6), -1L)
