package au.melnerix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

/** The 2048 slide rule the game rests on: equal neighbours merge once per slide and score the new value. */
class Twenty48GameTest {
    @Test
    fun equalTilesMergeOnceAndScore() {
        val game = Twenty48Game(Random(1))
        game.setGrid(intArrayOf(2, 2, 2, 2, 4, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        assertTrue(game.slide(Slide.LEFT))
        val grid = game.grid()
        assertEquals(listOf(4, 4), grid.slice(0..1))
        // The merged 8 doesn't merge again with the 8 beside it in the same slide.
        assertEquals(listOf(8, 8), grid.slice(4..5))
        assertEquals(16, game.score)
        // One new tile spawned on the emptied cells.
        assertEquals(5, grid.count { it > 0 })
    }

    @Test
    fun slideThatMovesNothingChangesNothing() {
        val game = Twenty48Game(Random(1))
        game.setGrid(intArrayOf(2, 4, 8, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        assertFalse(game.slide(Slide.LEFT))
        assertEquals(0, game.moves)
        assertEquals(4, game.grid().count { it > 0 })
    }
}
