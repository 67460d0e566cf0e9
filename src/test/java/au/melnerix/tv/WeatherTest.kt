package au.melnerix.tv

import au.melnerix.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Look up the weather somewhere else: the place search, then its forecast (Open-Meteo, or BOM in Australia). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherTest {
    @Test
    fun searchThenForecastInThePlacesUnit() = runBlocking {
        StubServer.ensureStarted()
        val denver = Weather.searchPlaces("Denver").single()
        assertEquals("US", denver.countryCode?.uppercase())
        val (_, now) = Weather.fetchFor(denver, TempUnit.AUTOMATIC)!!
        // A US place reads in Fahrenheit when the unit is automatic; the week has a high at or above its low.
        assertEquals("°F", now.unit)
        assertTrue(now.days.isNotEmpty())
        now.days.forEach { d -> assertTrue("$d", (d.high ?: 0) >= (d.low ?: 0)) }
    }

    @Test
    fun australianPlaceReadsBom() = runBlocking {
        StubServer.ensureStarted()
        val hobart = Weather.searchPlaces("Hobart").first()
        val (_, now) = Weather.fetchFor(hobart, TempUnit.AUTOMATIC)!!
        assertEquals("°C", now.unit)
        assertTrue(now.hours.isNotEmpty())
    }
}
