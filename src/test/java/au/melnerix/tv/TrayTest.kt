package au.melnerix.tv

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import au.melnerix.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The bell's tray and its alerts, the quick panel and the idle clock, from home by keys. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class TrayTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val app get() = RuntimeEnvironment.getApplication()

    /** The screen once it shows all [words]: a read can fall between a layout pass and the boxes it measures. */
    private fun shows(vararg words: String): String {
        var s = tv.screen()
        repeat(8) { if (!words.all { s.contains(it) }) s = tv.screen() }
        assertTrue(s, words.all { s.contains(it) })
        return s
    }

    /**
     * A reminded Premium title that is out is found by the 6 h poll alarm (armed when home starts),
     * raises a notification that opens Premium, and lands unread in the profile's tray (`nf_tray`).
     */
    @Test
    fun reminderOutRaisesAnAlert() {
        tv.home()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val uid = app.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).getString("user_id", null)!!
        // Remind me, as Premium sends it, on a title that is out by now.
        val title = OdItem(910002, "movie", "Orbit of Ash", null, null, null, "")
        runBlocking { OnDemandClient.setReminder(uid, title, true) }
        try {
            val poll = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .first { shadowOf(it.operation).savedIntent.action == "au.melnerix.tv.TRAY_POLL" }
            poll.operation!!.send()
            repeat(40) { if (TrayStore.items(app, uid).isEmpty()) tv.settle(500) }
            val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("Orbit of Ash is out now", note.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(OnDemandActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component?.className)
            val item = TrayStore.items(app, uid).single()
            assertTrue(item.kind == TrayKind.PREMIUM && !item.read)
        } finally {
            runBlocking { OnDemandClient.setReminder(uid, title, false) }
        }
    }

    /** After an update, with "Update notes in the bell" on, the bell counts one UPDATE entry. */
    @Test
    fun updateNoteInTheBell() {
        // This TV ran version code 1 before, with the notes switched on in Advanced settings.
        app.getSharedPreferences("nf_update_notice", Context.MODE_PRIVATE).edit()
            .putLong("noted_code", 1L).putBoolean("notes_in_bell", true).commit()
        tv.home()
        shows("(1 new)")
        val uid = app.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).getString("user_id", null)!!
        assertEquals("What's new in 1.0", TrayStore.items(app, uid).single { it.kind == TrayKind.UPDATE }.title)
    }

    /** The settings pill opens the quick panel with the time and the volume; the D-pad moves, OK acts. */
    @Test
    fun quickPanelShowsVolumeAndMoves() {
        tv.home()
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val percent = 5 * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        shows("Volume up", "Now $percent%")
        // Down, Right: Volume up; OK keeps the panel open.
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        assertEquals(3, (tv.top as MainActivity).quickFocus.intValue)
        shows("MELNERIX settings")
        tv.keys("BACK")
        assertFalse((tv.top as MainActivity).showQuick.value)
    }

    /**
     * The bell lists an unread note under NEW, a followed game (its countdown) and a Premium reminder under
     * COMING UP, a read note under EARLIER; Right then OK and Menu dismiss, OK opens the note's title in Premium; `nf_tray` keeps it.
     */
    @Test
    fun bellListsOpensAndDismisses() {
        tv.home()
        val uid = app.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).getString("user_id", null)!!
        val now = System.currentTimeMillis()
        val orbit = PremiumRef(910002, "movie", "Orbit of Ash", null, "OUT NOW")
        TrayStore.saveItems(app, uid, listOf(
            TrayItem("out:910002", TrayKind.PREMIUM, "Orbit of Ash is out now", "MELNERIX Premium", now, premium = orbit),
            TrayItem("note:1", TrayKind.NEW, "Kestrel News is back", "", now - 86_400_000L, read = true)))
        TrayStore.saveFollows(app, uid, listOf(FollowedSport("nba", "401", "Hawks at Kings", now / 1000 + 3 * 86_400 + 3_600, emptyList(), emptyList(), null)))
        TrayStore.saveReminders(app, uid, listOf(PremiumRef(910003, "tv", "Harbour Lights", null, "Tue 20 Jul")))
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        shows("NEW", "COMING UP", "EARLIER", "Orbit of Ash is out now", "Hawks at Kings", "Live in 3d", "Harbour Lights", "Kestrel News is back")
        // Down to the game, Right onto its X, OK; Menu on the reminder that moves up; Up to the note, OK.
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "MENU", "DPAD_UP", "DPAD_CENTER")
        assertTrue(tv.top is OnDemandActivity)
        val tray = app.getSharedPreferences("nf_tray", Context.MODE_PRIVATE)
        assertEquals("[]", tray.getString("follows_$uid", null))
        assertEquals("[]", tray.getString("reminders_$uid", null))
        assertEquals(listOf("out:910002" to true, "note:1" to true), TrayStore.items(app, uid).map { it.id to it.read })
    }

    /** With the idle minutes set to 1, home turns to the big clock and weather; OK wakes it and is swallowed. */
    @Test
    fun idleClockAfterTheSetMinutes() {
        tv.home()
        val s = (tv.top as MainActivity).sessionState.value!!
        HomeLayout.savePrefs(app, s.serverUrl, s.username, HomeLayout.loadPrefs(app, s.serverUrl, s.username).copy(ambientMinutes = 1))
        tv.keys("HOME") // home reads its prefs again on resume
        repeat(40) { if (!tv.screen().contains("Press any button")) tv.settle(5000) }
        shows("Press any button", "Hobart")
        // OK wakes home and goes no further: the first tile (SHOWCASE) does not open.
        tv.keys("DPAD_CENTER", "wait:1000")
        assertFalse(tv.screen().contains("Press any button"))
        assertTrue(tv.top is MainActivity)
    }
}
