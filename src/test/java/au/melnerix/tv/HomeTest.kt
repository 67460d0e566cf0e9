package au.melnerix.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Home, driven by keys from the start as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
// What a test stores outlives it within the JVM: the fresh-install tour goes first, and each test puts back what it changed.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** A fresh install shows the tour; OK and Left step it, OK on the last step ends it for good. */
    @Test
    fun tourStepsThroughOnce() {
        tv.start()
        if (tv.screen().contains("Codes last 15 minutes.")) tv.keys("text:MXTV2345", "DPAD_DOWN", "DPAD_DOWN",
            "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
        // The tour's step as the app holds it (its card is drawn in a BoxWithConstraints, which the screen text does not
        // always reach under Robolectric).
        val step = { (tv.top as MainActivity).tourStep.value }
        repeat(40) { if (step() == null) tv.settle(1000) }
        assertEquals(0, step())
        tv.keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_LEFT")
        assertEquals(1, step())
        tv.keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER")
        assertEquals(HomeTour.STEPS.lastIndex, step())
        tv.keys("DPAD_CENTER")
        assertEquals(null, step())
        assertTrue(tv.top.getSharedPreferences("home_tour", Context.MODE_PRIVATE).getBoolean("seen_v1", false))
        // Home takes its keys again: Up, then Right along the header to Settings, opens the quick panel.
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("MELNERIX settings"))
    }

    private fun session() = (tv.top as MainActivity).sessionState.value!!

    /**
     * Home shows its header and footer; after Down, HOME puts focus back on the first
     * tile, where a held OK opens its menu: Move then Right swaps it with its neighbour, Remove takes one off, both kept
     * in home_layout. The header's Apps opens the drawer listing an installed app; a held OK pins it; Settings' reset
     * forgets the order.
     */
    @Test
    fun wholeHomeEditAndDrawer() {
        val app = tv.install("com.example.tube", "Tube")
        tv.home()
        val screen = tv.screen()
        listOf("Apps", "(Settings)", "Hold OK  edit home screen").forEach { assertTrue(screen, it in screen) }

        tv.keys("DPAD_DOWN", "HOME", "hold:DPAD_CENTER")
        val menu = tv.screen()
        listOf("Move", "Remove", "Add app").forEach { assertTrue(menu, it in menu) }
        tv.keys("DPAD_CENTER", "DPAD_RIGHT", "BACK", "BACK")
        val s = session()
        val order = HomeLayout.load(tv.top, s.serverUrl, s.username)!!
        assertEquals(order.toString(), "widget:upcoming", order[1])
        // Remove takes the focused one of the two off home.
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER", "BACK")
        val prefs = HomeLayout.loadPrefs(tv.top, s.serverUrl, s.username)
        val gone = order.take(2).filter { it in prefs.hidden || HomeLayout.isWidget(it) && it !in prefs.widgets }
        assertEquals("$prefs", 1, gone.size)

        // Up to the header, Right to Apps: the drawer lists the installed app (read off the main thread); a held OK pins it.
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "wait:500")
        val main = tv.top as MainActivity
        repeat(10) { if (main.appsList.value.isEmpty()) tv.settle(500) }
        assertTrue(tv.screen(), main.showApps.value && "All apps" in tv.screen())
        assertEquals(listOf(app.packageName), main.appsList.value.map { it.packageName })
        tv.keys("hold:DPAD_CENTER")
        val pinned = HomeLayout.loadPrefs(tv.top, s.serverUrl, s.username).pinnedApps
        assertEquals(listOf(app.packageName), pinned.map { it.packageName })
        // Settings' "Reset home screen layout" puts the tiles back where they started.
        MainActivityExternalSyntheticLambda6(tv.top as MainActivity, s, 1)()
        assertEquals(null, HomeLayout.load(tv.top, s.serverUrl, s.username))
        HomeLayout.savePrefs(tv.top, s.serverUrl, s.username, HomeLayout.defaultPrefs())
    }

    /**
     * OK on the Kestrel News site tile (a web page) opens WebPlayerActivity; Back, then
     * OK on LIVE starts live TV in the look saved in iptv_look (here classic).
     */
    @Test
    fun visitSiteAndLiveTiles() {
        tv.home()
        tv.keys("DPAD_RIGHT", "DPAD_CENTER", "wait:1000")
        assertTrue(tv.top.javaClass.simpleName, tv.top is WebPlayerActivity)
        tv.keys("BACK", "wait:1000", "DPAD_DOWN")
        tv.top.getSharedPreferences("iptv_look", Context.MODE_PRIVATE).edit().putString("iptv_look", "classic").apply()
        // Pressed by hand so the started intent is read here, not opened (live TV has its own tests).
        val now = SystemClock.uptimeMillis()
        tv.top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        tv.top.dispatchKeyEvent(KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        tv.settle(1500)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(tv.top).nextStartedActivity
        assertEquals(IptvClassicActivity::class.java.name, started?.component?.className)
        tv.top.getSharedPreferences("iptv_look", Context.MODE_PRIVATE).edit().remove("iptv_look").apply()
    }

    /**
     * In the "Big tile" style, OK held 5 s on the hero tile asks for the PIN; 000000 offers "Add a site", which opens
     * AddSiteActivity; the typed URL is saved in the sites store.
     */
    @Test
    fun unlockThenAddSite() {
        tv.home()
        // The "Big tile" style (chosen in Settings) puts Premium on the hero; home reads it on resume (HOME).
        val s = session()
        val before = HomeLayout.loadPrefs(tv.top, s.serverUrl, s.username)
        HomeLayout.savePrefs(tv.top, s.serverUrl, s.username, before.copy(style = HomeStyle.FEATURED))
        // Put back even on a failure: the next tests walk the grid.
        try { unlock() } finally { HomeLayout.savePrefs(tv.top, s.serverUrl, s.username, before) }
        tv.keys("HOME")
    }

    private fun unlock() {
        // HOME again once the style is read, so the reset focus lands on the hero.
        tv.keys("HOME")
        tv.waitFor { (tv.top as? MainActivity)?.homePrefsState?.value?.style == HomeStyle.FEATURED }
        // The hold is timed by the wall clock, which a fast machine's waits can leave short of 5 s: held again then.
        repeat(3) { if (ShadowAlertDialog.getLatestAlertDialog() == null) tv.keys("HOME", "hold:DPAD_CENTER:12400") }
        val pin = checkNotNull(ShadowAlertDialog.getLatestAlertDialog()) { "no PIN prompt; toast: ${ShadowToast.getTextOfLatestToast()}\n${tv.screen()}" }
        assertEquals("Enter PIN", shadowOf(pin).title)
        shadowOf(pin).view.let { (it as EditText).setText("000000") }
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        tv.settle(500)
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Add a site", shadowOf(offer).items[0])
        offer.listView.performItemClick(null, 0, 0)
        tv.screen()
        assertTrue(tv.top.javaClass.simpleName, tv.top is AddSiteActivity)
        tv.top.requireViewById<EditText>(R.id.url_input).setText("https://media.example/show.mp4")
        tv.top.requireViewById<Button>(R.id.save_button).performClick()
        tv.screen()
        assertTrue(load(tv.top).any { it.url == "https://media.example/show.mp4" })
    }
}
