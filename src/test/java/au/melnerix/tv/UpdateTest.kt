package au.melnerix.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import au.melnerix.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/**
 * Self-update (the check at start and from Settings, the dialog, the download and the PackageInstaller
 * session, whose shadow stands in for the TV's installer; the forced-update lock) and crash reports. The stand-in
 * serves the version in stubs/data/config.properties (version.code), read again on every request.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
// The crash test goes first: the app's crash handler is installed by the JVM's first Application.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class UpdateTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val main get() = tv.top as MainActivity

    /** Runs [block] with the stand-in serving [versionCode] as the latest version, then puts the data back. */
    private fun serving(versionCode: Int, block: () -> Unit) {
        val config = File("stubs/data/config.properties")
        val kept = config.readText()
        try {
            config.writeText(kept.replace(Regex("(?m)^version\\.code=.*$"), "version.code=$versionCode"))
            block()
        } finally {
            config.writeText(kept)
        }
    }

    /** Settings from home's gear pill (the quick panel, then "MELNERIX settings"), as SettingsTest opens it. */
    private fun openSettings() = tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000")

    /** A crash is written to filesDir/crash, sent as the next start does, and shown in Advanced > Diagnostics. */
    @Test
    fun crashIsSentAndShownInDiagnostics() {
        tv.home()
        val app = RuntimeEnvironment.getApplication()
        Thread({ throw IllegalStateException("Stand-in crash") }, "stand-in-worker").apply { start(); join() }
        assertTrue(File(app.filesDir, "crash/pending.json").isFile)
        runBlocking { AppCrashReports.sendPending(app) }
        assertFalse(File(app.filesDir, "crash/pending.json").exists())
        openSettings()
        // Advanced > "Advanced settings", then its ninth section (Diagnostics), its third row.
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000",
            "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN")
        val a = main.settingsState!!.advanced
        val row = a.allSections()[a.sectionIndex].rows[a.rowIndex]
        assertEquals("Last crash or freeze", row.title)
        assertTrue(row.help, row.help.startsWith("Stand-in crash"))
        assertTrue(row.value!!, row.value!!.endsWith("IllegalStateException \u00b7 v1.1 \u00b7 sent"))
    }

    /** UpdateGate.decide: the lock needs a known version more than 3 ahead of the app's 2. */
    @Test
    fun gateLocksFromSixUp() {
        assertFalse(UpdateGate.decide(5, true))
        assertTrue(UpdateGate.decide(6, true))
        assertFalse(UpdateGate.decide(6, false))
        assertFalse(UpdateGate.decide(null, true))
    }

    /** The forced-update lock: a version 4 ahead pauses the app: the dialog has no "Later", and a feature screen sends the user home. */
    @Test
    fun lockSendsFeatureScreensHome() = serving(6) {
        tv.home()
        assertTrue(main.updateRequiredState.value && UpdateGate.state.updateRequired)
        assertEquals(6, main.getSharedPreferences("update_lock", Context.MODE_PRIVATE).getInt("latest_version_code", 0))
        val screen = tv.screen()
        assertTrue(screen, screen.contains("paused until you update") && !screen.contains("Later"))
        tv.start("RetroTvActivity")
        tv.waitFor { tv.top is MainActivity }
        assertTrue(tv.top is MainActivity)
    }

    /** The update check from Settings: This TV > "Check for updates" finds the version published since the start and shows the dialog. */
    @Test
    fun settingsCheckShowsTheDialog() {
        tv.home()
        assertNull(main.updateInfoState.value)
        openSettings()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN")
        assertTrue(tv.screen(), tv.screen().contains("> Check for updates"))
        serving(3) {
            tv.keys("DPAD_CENTER", "wait:1000")
            tv.waitFor { main.showUpdateDialog.value }
        }
        val screen = tv.screen()
        assertTrue(screen, screen.contains("Update to v1.2") && screen.contains("Faster home screen"))
    }

    /**
     * At start, the check finds version 3 and fetches its APK; the header's Update pill opens the dialog, "Update now"
     * hands the APK to a PackageInstaller session, and UpdateInstallReceiver takes the installer's answer (a failure here)
     * to the system's Install screen.
     */
    @Test
    fun startCheckInstallsThroughASession() = serving(3) {
        tv.home()
        assertEquals(3, main.updateInfoState.value?.versionCode)
        // home()'s Back went to the dialog that the start opened ("Later"): Back again closes the tour.
        if (main.tourStep.value != null) tv.keys("BACK")
        if (!main.showUpdateDialog.value) tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER")
        val screen = tv.screen()
        assertTrue(screen, screen.contains("Update to v1.2") && screen.contains("Downloaded and ready"))
        assertEquals(6L shl 20, UpdateInstaller.apkFile(main).length())
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000")
        val installer = main.packageManager.packageInstaller
        tv.waitFor { installer.allSessions.isNotEmpty() }
        val session = installer.allSessions.single()
        assertEquals(3, main.getSharedPreferences("update_installer", Context.MODE_PRIVATE).getInt("session_tried_version", 0))
        // The installer's answer goes to the PendingIntent the session was committed with.
        val app = RuntimeEnvironment.getApplication()
        PendingIntent.getBroadcast(app, session.sessionId, Intent(app, UpdateInstallReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.getSharedPreferences("update_installer", Context.MODE_PRIVATE).getBoolean("session_failed", false))
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity?.type)
    }
}
