package au.melnerix.tv

import au.melnerix.stub.StubServer
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Premium's lists follow what another device changes, pushed over the group-watch socket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandSyncTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    @After fun leave() { tv.press("HOME") }

    private fun myListFirst() = tv.screen().lines().dropWhile { !it.endsWith("My List") }.getOrElse(1) { "" }

    /** Another device adds Hollow Pines to the account's My List: the push puts it first in the row, long before the 30 s poll. */
    @Test
    fun myListFollowsAnotherDevice() {
        tv.openPremium()
        // The poll has subscribed: its subscribe_profile message has left the socket.
        tv.waitFor(500) { GroupWatchClient.socket?.queueSize() == 0L }
        assertTrue(myListFirst(), "Hollow Pines" !in myListFirst())
        val pushed = Collections.synchronizedList(mutableListOf<OdSyncEvent>())
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { GroupWatchClient.sync.collect { pushed += it } }
        val pines = OdItem(910007, "movie", "Hollow Pines", null, "/movie-910007-poster.png", null, "")
        val other = { runBlocking(Dispatchers.IO) { MelnerixTvHelpers.toggle(tv.top, "u1001", pines) } }
        try {
            other()
            tv.waitFor(300) { "Hollow Pines" in myListFirst() }
            assertTrue(tv.screen(), "Hollow Pines" in myListFirst())
            assertEquals(910007, (pushed.firstOrNull() as? OdSyncEvent.WatchlistUpdated)?.items?.firstOrNull()?.tmdbId)
        } finally {
            watch.cancel()
            other()
        }
    }
}
