package au.melnerix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Four rules the game rests on: pieces land on the lowest free row, four in a line wins and ends play. */
class FourGameTest {
    @Test
    fun fourAcrossWinsAndEndsPlay() {
        val game = FourGame(1)
        // Player 1 fills columns 0..3 on the bottom row; player 2 stacks on top of them.
        for (col in 0..2) {
            assertEquals(5, game.drop(col))
            assertEquals(4, game.drop(col))
        }
        assertEquals(5, game.drop(3))
        assertEquals(1, game.winner)
        assertTrue(game.over)
        assertEquals(4, game.winLine.size)
        // An ended game takes no more pieces, and the turn still names the winner.
        assertEquals(-1, game.drop(4))
        assertEquals(1, game.turn)
    }

    @Test
    fun fullColumnRefusesAPiece() {
        val game = FourGame(1)
        repeat(6) { game.drop(0) }
        assertEquals(-1, game.drop(0))
        assertEquals(-1, game.drop(7))
    }
}
