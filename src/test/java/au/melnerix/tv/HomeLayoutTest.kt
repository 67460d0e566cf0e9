package au.melnerix.tv

import org.junit.Assert.assertEquals
import org.junit.Test

/** The saved home order applied to the tiles on offer: gone tiles drop out, new ones go in at their own place. */
class HomeLayoutTest {
    @Test
    fun savedOrderKeepsItsTilesAndTakesNewOnes() {
        val order = HomeLayout.resolve(arrayListOf("iptv", "ondemand", "youtube", "folder:apps"), listOf("youtube", "gone", "iptv", "youtube"))
        assertEquals(listOf("youtube", "ondemand", "iptv", "folder:apps"), order)
    }
}
