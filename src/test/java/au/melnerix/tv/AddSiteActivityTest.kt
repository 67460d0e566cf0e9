package au.melnerix.tv

import android.app.Application
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Typing a URL in AddSiteActivity and pressing Save stores the site and closes the screen. */
@RunWith(RobolectricTestRunner::class)
// The screen needs no app start-up; a plain Application stands in while MelnerixApplication is not in the build.
@Config(application = Application::class)
class AddSiteActivityTest {
    @Test
    fun saveAddsSiteAndFinishes() {
        val activity = Robolectric.buildActivity(AddSiteActivity::class.java).setup().get()
        activity.requireViewById<EditText>(R.id.url_input).setText("https://www.example.com/live.m3u8")
        activity.requireViewById<Button>(R.id.save_button).performClick()

        val sites = load(activity)
        assertEquals(1, sites.size)
        assertEquals("example.com", sites[0].name)
        assertEquals("https://www.example.com/live.m3u8", sites[0].url)
        assertNull(sites[0].image)
        assertTrue(activity.isFinishing)
    }
}
