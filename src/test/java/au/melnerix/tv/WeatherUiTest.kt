package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Weather from home: the weather pill (the place found from the IP address), the forecast, radar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class WeatherUiTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** From home, Up to the weather pill (first in the header), OK. */
    private fun forecast() {
        tv.home()
        assertTrue(tv.screen(), Regex("(?m)^. -?\\d+°$").containsMatchIn(tv.screen()))
        tv.keys("DPAD_UP", "DPAD_CENTER", "wait:1000")
    }

    /**
     * Home's place is the stand-in's IP place; OK on the pill opens its forecast with the week; the
     * Radar tab (Left twice from Now) loads the frames and plays them, each titled by its time.
     */
    @Test
    fun pillOpensTheForecastThenTheRadar() {
        forecast()
        val screen = tv.screen()
        listOf("Hobart", "Now", "Week", "Radar", "Search").forEach { assertTrue(screen, it in screen) }
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "wait:20000")
        val radar = tv.screen()
        assertTrue(radar, Regex("Hobart\\n. \\d{1,2}(:\\d\\d)?[ap]m( forecast)?\\n").containsMatchIn(radar))
    }
}
