package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home, driven by keys from the start as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** Issue 8 job 6 (J34): a fresh install shows the tour; OK and Left step it, OK on the last step ends it for good. */
    @Test
    fun tourStepsThroughOnce() {
        tv.start()
        if (tv.screen().contains("Codes last 15 minutes.")) tv.keys("text:MXTV2345", "DPAD_DOWN", "DPAD_DOWN",
            "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
        assertTrue(tv.screen(), tv.screen().contains("HOME TOUR  ·  1 OF 6"))
        tv.keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_LEFT")
        assertTrue(tv.screen(), tv.screen().contains("HOME TOUR  ·  2 OF 6") && tv.screen().contains("Weather"))
        tv.keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Got it"))
        tv.keys("DPAD_CENTER")
        assertFalse(tv.screen(), tv.screen().contains("HOME TOUR"))
        assertTrue(tv.top.getSharedPreferences("home_tour", Context.MODE_PRIVATE).getBoolean("seen_v1", false))
        // Home takes its keys again: Up, then Right along the header to Settings, opens the quick panel.
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("MELNERIX settings"))
    }
}
