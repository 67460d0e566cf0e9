/*
 * Robolectric tests that drive the app from launch through TvHost: each test starts the launcher
 * entry or a named activity, sends key names, and checks the text that screen() dumps along with
 * the session that OdFocus stored. The stub server is started once before the class, and each
 * sign-in goes through the shared signIn key walk. One test edits the server's config file on disk
 * and restores it afterwards.
 */
package au.melnerix.tv

import android.app.AlertDialog
import au.melnerix.stub.StubServer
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The start, the launch logo, sign-in with a code from the stand-in's data, the waiting screen, sign-out and the guard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartTest {
    private val tv = TvHost()

    companion object {
        // Runs once before any test in the class, so that every sign-in below has the stub server
        // to answer.
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()

        /** Types [code] and presses Sign in on the sign-in screen's keyboard. */
        fun signIn(tv: TvHost, code: String) = tv.keys("text:$code", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN",
            "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
    }

    @Test
    fun codeFromTheStandInReachesHome() {
        tv.start()
        assertTrue(tv.screen().contains("Sign in to NORVIA"))
        signIn(tv, "MXTV2345")
        val home = tv.screen()
        assertFalse(home.contains("Sign in to NORVIA"))
        assertTrue(home.contains("Hold OK  edit home screen"))
        // The session that the sign-in stored is read back from the top activity, and its token
        // must begin with mx_.
        assertTrue(OdFocus.loadSession(tv.top)!!.accessToken.startsWith("mx_"))
    }

    @Test
    fun launchLogoShowsAtStart() {
        tv.start()
        // screen() writes the logo's content description as (NORVIA), so the index check needs it
        // somewhere from 0 up to the sign-in text's index, which means it is present and above
        // that text.
        val screen = tv.screen()
        // R.drawable.melnerix_logo above the sign-in text.
        assertTrue(screen, screen.indexOf("(NORVIA)") in 0 until screen.indexOf("Sign in to NORVIA"))
    }

    @Test
    fun wrongCodeShowsTheServersError() {
        tv.start()
        signIn(tv, "ZZZZ2345")
        assertTrue(tv.screen().contains("That code didn't work. Check it and try again."))
        // A rejected code must leave no stored session.
        assertEquals(null, OdFocus.loadSession(tv.top))
    }

    @Test
    fun pendingAccountWaitsAndSignsOut() {
        tv.start()
        signIn(tv, "PEND3456")
        val waiting = tv.screen()
        assertTrue(waiting, waiting.contains("Waiting for approval"))
        // OK on the waiting screen signs out and leads back to sign-in.
        tv.keys("DPAD_CENTER")
        assertTrue(tv.screen().contains("Sign in to NORVIA"))
    }

    @Test
    fun profileMenuSignsOut() {
        tv.start()
        signIn(tv, "MXTV2345")
        // The profile pill's action (MainActivityOnCreate2 hands it to the dashboard header).
        MainActivityExternalSyntheticLambda0(tv.top as MainActivity, 22)()
        // Invoking the lambda shows a dialog menu, and clicking item 0 must sign out and clear the
        // stored session.
        val menu = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(menu).clickOnItem(0)
        assertTrue(tv.screen().contains("Sign in to NORVIA"))
        assertEquals(null, OdFocus.loadSession(tv.top))
    }

    @Test
    fun guardSendsASignedOutStartToSignIn() {
        // A signed-out direct start must end with MainActivity on top, because host() follows
        // whatever start the app requests.
        tv.start("OnDemandActivity")
        assertTrue(tv.top is MainActivity)
        assertTrue(tv.screen().contains("Sign in to NORVIA"))
    }

    @Test
    fun maintenanceNoticeShowsSignedOut() {
        // The stand-in reads its config again on every request.
        val config = File("stubs/data/config.properties")
        val kept = config.readText()
        try {
            // The replace only matches an empty maintenanceMessage on its own line; otherwise the
            // file is rewritten unchanged.
            config.writeText(kept.replace("\nmaintenanceMessage=\n", "\nmaintenanceMessage=Maintenance tonight 11 pm\n"))
            tv.start()
            tv.keys("wait:2000")
            val screen = tv.screen()
            assertTrue(screen, screen.contains("Maintenance tonight 11 pm"))
        } finally {
            // Restores the file even when an assertion fails, since later requests read the same
            // config.
            config.writeText(kept)
        }
    }
}
