package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The weather location chosen by hand in Settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class WeatherPlaceTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /**
     * Settings > Home screen > Weather location (row 13 in the Showcase rows layout, the account's default)
     * opens the place dialog; "Denver" typed, Down to its buttons, Right to Search, OK; OK on the one match of "Which
     * one?". The place is kept, and home's weather (Back twice) is Denver's.
     */
    @Test
    fun chooseTheLocationByHand() {
        tv.home(grid = false)
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000")
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT")
        repeat(13) { tv.press("DPAD_DOWN") }
        tv.keys("DPAD_CENTER", "text:Denver", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT")
        assertTrue(tv.screen(), tv.screen().contains("  Denver\n  Use automatic\n  Cancel\n> Search\n"))
        tv.keys("DPAD_CENTER", "wait:2000", "DPAD_DOWN", "DPAD_CENTER", "wait:2000")
        assertEquals("Denver, Colorado", Weather.placeLabel(tv.top))
        tv.keys("BACK", "BACK", "wait:2000")
        assertEquals("Denver", (tv.top as MainActivity).weatherState.value?.place)
    }
}
