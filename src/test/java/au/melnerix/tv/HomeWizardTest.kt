package au.melnerix.tv

import android.provider.Settings
import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import au.melnerix.tv.tv2.SettingsMemory
import java.net.Socket

/** The home-screen wizard and Quick Wi-Fi, on a TV with the Google TV home apps and its adb daemon (stubs/). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeWizardTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** Settings opens at its first section, as on a fresh start: its remembered spot (SettingsMemory) outlives Robolectric's reset in one JVM. */
    @Before fun freshSettings() = ReflectionHelpers.getStaticField<HashMap<*, *>>(SettingsMemory::class.java, "spots").clear()

    @After fun home() = tv.press("HOME")

    /** The screen's text without the focus marks. */
    private fun text() = tv.screen().replace("> ", "")

    /** Settings (the gear on home's header, "MELNERIX settings"), This TV, the home-screen row (third), OK. */
    private fun openWizard() {
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000")
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "wait:1000")
    }

    /**
     * Make it the home screen: unlock developer options (About, from OK), USB debugging on, then OK pairs over the TV's
     * adb daemon, which switches the Google TV home apps off, so HOME comes here.
     */
    @Test
    fun makeItTheHomeScreen() {
        tv.stockHome()
        tv.home(grid = false)
        assertFalse(OdFocus.isDefaultHome(tv.top))
        openWizard()
        assertTrue(tv.screen(), tv.screen().contains("> Unlock developer options"))
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, tv.okStarts()?.action)
        tv.keys("global:development_settings_enabled=1")
        assertTrue(tv.screen(), tv.screen().contains("> Pair this TV with MELNERIX"))
        tv.keys("global:adb_enabled=1", "DPAD_CENTER")
        tv.waitFor(1500) { tv.screen().contains("> All done") }
        assertTrue(tv.screen(), tv.screen().contains("> All done\n> Press the HOME button on your remote and MELNERIX will be your home screen."))
        assertEquals(mapOf("com.google.android.apps.tv.launcherx" to false, "com.google.android.tungsten.setupwraith" to false), tv.adbd!!.packages)
        assertTrue(OdFocus.isDefaultHome(tv.top))
    }

    /**
     * Back to the stock home, on a TV where both Google TV home apps were switched off: the wizard opens each one's
     * app-details page to turn it on again (Enable, Back), so HOME goes to Google TV again.
     */
    @Test
    fun backToTheGoogleHome() {
        tv.stockHome()
        tv.home(grid = false)
        tv.keys("disable:com.google.android.apps.tv.launcherx", "disable:com.google.android.tungsten.setupwraith")
        openWizard()
        assertTrue(tv.screen(), tv.screen().contains("> Turn the Google TV home screen back on"))
        assertEquals("package:com.google.android.apps.tv.launcherx", tv.okStarts()?.dataString)
        tv.keys("enable:com.google.android.apps.tv.launcherx")
        assertTrue(tv.screen(), tv.screen().contains("> One more to go"))
        assertEquals("package:com.google.android.tungsten.setupwraith", tv.okStarts()?.dataString)
        tv.keys("enable:com.google.android.tungsten.setupwraith")
        assertTrue(tv.screen(), tv.screen().contains("> All done\n> Press the HOME button on your remote and the Google TV home screen is back."))
        assertFalse(OdFocus.isDefaultHome(tv.top))
    }

    /**
     * On "Pair this TV" (after OK, or from sign-in) the phone pairing page listens on port 8717; a phone (a plain
     * socket here) opens it and sends the code as its form does, which the TV keeps.
     */
    @Test
    fun phonePairingPage() {
        tv.stockHome()
        tv.home(grid = false)
        openWizard()
        tv.keys("global:development_settings_enabled=1")
        assertTrue(tv.screen(), tv.screen().contains("> Pair this TV with MELNERIX"))
        tv.keys("DPAD_CENTER")
        val page = tv.startServices().first { it is PhonePairingService }
        try {
            assertTrue(phone("GET / HTTP/1.1\r\nHost: tv\r\n\r\n").contains("<form method=post>"))
            assertTrue(phone("POST / HTTP/1.1\r\nContent-Length: 11\r\n\r\ncode=123456").endsWith("\r\n\r\nok\n"))
            assertEquals("123456", tv.top.getSharedPreferences("remote_config_prefs", 0).getString("config_token", null))
        } finally { page.onDestroy() }
    }

    /** A phone's browser: [request] to the TV's port 8717, and the whole answer. */
    private fun phone(request: String) =
        Socket("127.0.0.1", 8717).use { it.getOutputStream().write(request.toByteArray()); it.getInputStream().readBytes().decodeToString() }

    /**
     * On a TV with debugging on: the quick panel's Wi-Fi & network (fifth tile) lists the networks in range over the
     * adb shell; Join refuses a password under 8 characters; OK joins the open one, then OK twice forgets the saved
     * network the TV was on.
     */
    @Test
    fun quickWifiJoinsAndForgets() {
        tv.stockHome()
        tv.home(grid = false)
        tv.keys("global:adb_enabled=1", "DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor(1000) { text().contains("Cafe Guest") }
        assertTrue(text(), text().contains("Wi-Fi is on\nOn Home Fibre  ·  OK to turn off\n"))
        assertTrue(text(), text().contains("Home Fibre\nConnected\n") && text().contains("Cafe Guest\nOK to join\nNeighbour 5G\nOK to join, with its password"))
        // Neighbour 5G with a 5-letter password: Join shows the rule and sends nothing.
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "text:abcde", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(text(), text().contains("A Wi-Fi password is at least 8 characters.") && !text().contains("Joining"))
        tv.keys("DPAD_UP", "DPAD_CENTER", "wait:7000")
        tv.waitFor(1000) { text().contains("Cafe Guest\nConnected") }
        assertTrue(text(), text().contains("Home Fibre\nSaved  ·  OK to forget\n"))
        tv.keys("DPAD_UP", "DPAD_CENTER", "DPAD_CENTER", "wait:2000")
        tv.waitFor(1000) { text().contains("Home Fibre\nOK to join, with its password") }
        assertTrue(text(), text().contains("Home Fibre\nOK to join, with its password"))
    }
}
