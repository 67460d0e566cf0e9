package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Showcase rows home, the account's default layout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeChannelsTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    @After fun leave() = tv.press("HOME")

    /**
     * Down twice reaches the Apps row; Left at its start picks up the row handle, Down takes it to Continue watching,
     * Right puts it down, where OK on a Continue watching tile opens its title page in Premium; Up twice
     * reaches Coming soon, whose OK opens that title in Premium.
     */
    @Test
    fun rowsHandleAndTitle() {
        tv.home(grid = false)
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_LEFT")
        tv.waitFor { "\u2261  Apps" in tv.screen() }
        assertTrue(tv.screen(), "\u2261  Apps" in tv.screen() && "Kestrel News" in tv.screen())
        tv.keys("DPAD_DOWN")
        tv.waitFor { "\u2261  Continue watching" in tv.screen() }
        assertTrue(tv.screen(), "\u2261  Continue watching" in tv.screen() && "Night Freight" in tv.screen())
        tv.keys("DPAD_RIGHT")
        val resume = tv.okStarts()
        assertTrue("$resume", resume?.getStringExtra("od_open_title") in listOf("Night Freight", "Harbour Lights"))
        tv.keys("DPAD_UP", "DPAD_UP", "DPAD_CENTER")
        tv.waitFor { tv.top !is MainActivity }
        assertTrue(tv.screen(), tv.top is OnDemandActivity && tv.top.intent.getIntExtra("od_open_tmdb_id", -1) > 0)
    }
}
