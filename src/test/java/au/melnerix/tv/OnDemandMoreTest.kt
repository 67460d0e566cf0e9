package au.melnerix.tv

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Premium search (keyboard and voice), a cast member's page, My List, the Menu options sheet, reminders. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandMoreTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    @After fun leave() { tv.press("HOME") }

    /** Premium's home (TvHost.openPremium). */
    private fun premium() {
        tv.openPremium()
        assertEquals("OnDemandActivity", tv.top.javaClass.simpleName)
    }

    /** Night Freight's page: Down and OK on Continue Watching's first tile (the stand-in's lists.tsv). */
    private fun nightFreight() {
        premium()
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "More like this" in tv.screen() }
    }

    private fun seen(screen: String, vararg words: String) = words.forEach { assertTrue("$it in\n$screen", it in screen) }

    /**
     * Back to the top bar, Right to SEARCH, OK; M, A, R, A on the keyboard find the titles with Mara Quinn
     * (the stand-in searches titles and cast) and her among People, whose OK opens her sheet; then the Search key's
     * speech popup hears "paper boats".
     */
    @Test
    fun searchKeyboardAndVoice() {
        premium()
        tv.keys("BACK", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER",
            "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_UP", "DPAD_UP", "DPAD_CENTER",
            "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER",
            "DPAD_UP", "DPAD_UP", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER")
        tv.waitFor { "The Lantern Keeper" in tv.screen() }
        seen(tv.screen(), "MARA", "Harbour Lights", "The Salt Road", "The Lantern Keeper", "People", "Mara Quinn")
        // Down past the keyboard and the suggestions to the last of the people: OK opens her sheet; BACK returns.
        tv.keys(*Array(16) { "DPAD_DOWN" }, "DPAD_CENTER")
        tv.waitFor { "Mara Quinn has" in tv.screen() }
        seen(tv.screen(), "Mara Quinn has 3 titles here", "Films", "TV")
        tv.keys("BACK")
        tv.keys("SEARCH")
        val asked = shadowOf(tv.top).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(tv.top).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("paper boats")))
        tv.waitFor { "Paper Boats" in tv.screen() }
        seen(tv.screen(), "paper boats", "Paper Boats")
    }

    /** Cast (the fifth action of a film) opens the cast row; OK on Tomas Reyes opens his page; OK on his newest film opens it. */
    @Test
    fun castMemberPage() {
        nightFreight()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER")
        tv.waitFor { "Tomas Reyes has" in tv.screen() }
        seen(tv.screen(), "Tomas Reyes", "Films", "Orbit of Ash", "Harbour Lights")
        tv.keys("DPAD_CENTER")
        tv.waitFor { "(Orbit of Ash)" in tv.screen() }
        seen(tv.screen(), "(Orbit of Ash)", "Directed by Dev Anand Rao")
    }

    /** The page's My List button (Down from Play) adds Night Freight, and a second OK takes it off again. */
    @Test
    fun myListAddRemove() {
        nightFreight()
        seen(tv.screen(), "+ My List")
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "✓ My List" in tv.screen() }
        seen(tv.screen(), "✓ My List")
        tv.keys("DPAD_CENTER")
        tv.waitFor { "+ My List" in tv.screen() }
        seen(tv.screen(), "+ My List")
    }

    /** Menu on Continue's Harbour Lights: Mark as watched; Menu again offers Mark as unwatched; Remove from Continue Watching takes it off the row. */
    @Test
    fun optionsSheetWatchedAndContinue() {
        premium()
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "MENU")
        tv.waitFor { "Remove from Continue Watching" in tv.screen() }
        seen(tv.screen(), "Harbour Lights", "Mark as watched")
        tv.keys("DPAD_CENTER", "wait:2000", "MENU")
        tv.waitFor { "Mark as unwatched" in tv.screen() }
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        fun row() = tv.screen().lines().dropWhile { !it.endsWith("Continue Watching") }.takeWhile { !it.endsWith("My List") }.joinToString("\n")
        tv.waitFor { "Harbour Lights" !in row() }
        val row = row()
        assertFalse(row, "Harbour Lights" in row)
        seen(row, "Night Freight")
    }

    /** Remind (the third action) on Night Freight, out already: Reminder set; Back, and the banner says it is out; IN CINEMAS lists what is on and coming. */
    @Test
    fun reminderAndCinemas() {
        nightFreight()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "Reminder set" in tv.screen() }
        tv.keys("BACK")
        tv.waitFor { "out now" in tv.screen() }
        seen(tv.screen(), "NOW IN CINEMAS", "Night Freight is out now")
        tv.keys("BACK", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        tv.waitFor { "The Salt Road" in tv.screen() }
        seen(tv.screen(), "Orbit of Ash", "The Salt Road")
    }
}
