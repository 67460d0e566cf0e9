package au.melnerix.tv

import kotlin.random.Random

/** Answer list and accepted-guess set. */
class WordGuessWords(answerWords: List<String>, validWords: List<String>) {
    /**
     * Entries are trimmed, upper-cased and kept only at length five. Duplicates keep their first
     * position, so the order stays stable.
     */
    val answers: List<String> = answerWords
        .map { it.trim().uppercase() }
        .filter { it.length == 5 }
        .distinct()

    /** Accepted guesses: the guess list plus every answer. */
    val valid: Set<String> = answers.toHashSet() + validWords
        .map { it.trim().uppercase() }
        .filter { it.length == 5 }

    /** The answers in a fixed seeded shuffle, the same on every run. */
    val dailyOrder: List<String> = answers.shuffled(Random(52026))

    /** A fresh random answer for a practice game. */
    fun practice(random: Random = Random.Default): String =
        answers[random.nextInt(answers.size)]
}
