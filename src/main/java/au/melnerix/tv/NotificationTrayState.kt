package au.melnerix.tv

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The file opens these rows, and the tray never sees a row's raw data. Every read and write goes
 * through TrayStore for this profile.
 */
class NotificationTrayState(
    val context: MainActivity,
    val profile: String,
    val openWhatsNew: () -> Unit,
) {
    val launch: (Any?) -> Any? = NotificationTrayLambda(context, 0)
    var backArmed = false
    var okArmed = false
    val isOpenState = mutableStateOf(false)
    val isOpen by isOpenState
    val entriesState = mutableStateOf<List<TrayEntry>>(emptyList())
    val entries by entriesState
    val unreadState = mutableIntStateOf(0)
    val unread by unreadState
    /** Whether any entry lies outside the upcoming section. */
    val hasNotifications get() = entries.any { it.section != TraySection.UPCOMING }
    val focusState = mutableIntStateOf(0)
    val focus by focusState
    // Whether the focused row's dismiss choice is selected; cleared once focus leaves the rows.
    val onDismissState = mutableStateOf(false)
    var onDismiss by onDismissState
    val motion = Animatable(0f)

    /** A transient notice at the foot of the screen for an entry that arrived unread while the tray was closed. */
    class Toast(val text: String, val untilMs: Long)
    val toastsState = mutableStateOf<List<Toast>>(emptyList())
    // Up while the tray is open: arrivals then show in the panel and are not announced as toasts.
    var announceGate = false
    private var loaded = false

    fun visibleToasts(): List<Toast> = toastsState.value.filter { it.untilMs > System.currentTimeMillis() }

    /** Marks every stored item read; TrayStore's bump refreshes the tray. */
    fun markAllRead() = TrayStore.markRead(context, profile, null)

    // Entries that come in unread after the first load, with the gate down, show as toasts for 6 s.
    private fun announce(built: List<TrayEntry>, nowMs: Long) {
        val known = entries.mapTo(HashSet()) { it.id }
        val fresh = if (loaded && !announceGate) built.filter { it.unread && it.id !in known } else emptyList()
        loaded = true
        if (fresh.isEmpty()) return
        toastsState.value = visibleToasts() + fresh.map { Toast(it.title, nowMs + 6_000L) }
        // Dropping the expired ones recomposes the tray once they are gone.
        context.lifecycleScope.launch { delay(6_000L); toastsState.value = visibleToasts() }
    }

    /** Builds the entry list from stored data on the calling thread. */
    fun refresh(nowMs: Long = System.currentTimeMillis()) {
        val tray = TrayStore.items(context, profile)
        val built = TrayLogic.entries(
            items = tray,
            follows = TrayStore.follows(context, profile),
            premium = TrayStore.reminders(context, profile),
            now = nowMs,
            fmt = ::sportTime,
        )
        announce(built, nowMs)
        entriesState.value = built
        // Only stored items count toward unread. Follows and reminders never add to it.
        unreadState.intValue = tray.count { !it.read }
        clampFocus()
    }

    // Focus index. -1 is the spot above the rows, which exists only while there is a
    // notification; there, or with no rows at all, the dismiss choice is off.
    fun clampFocus() {
        // -1 is allowed only while some entry is outside UPCOMING. With one notification and three
        // entries, focus runs from -1 to 2, and a stale focus of 5 becomes 2.
        val floor = if (hasNotifications) -1 else 0
        focusState.intValue = if (entries.isEmpty()) {
            // An empty list means no notification can exist, so this is always 0.
            floor
        } else {
            focusState.intValue.coerceIn(floor, entries.lastIndex)
        }
        // The dismiss choice belongs to a row, so it cannot stay on at -1 or with no rows.
        if (focusState.intValue < 0 || entries.isEmpty()) onDismiss = false
    }

    /** Closes the tray and marks everything in it read. */
    fun close() {
        // A second close does nothing, so items are not marked read again.
        if (!isOpen) return
        isOpenState.value = false
        TrayStore.markRead(context, profile, null)
        // Refreshing after markRead sets the unread count back to zero.
        refresh()
    }

    /**
     * Takes an entry off the tray: a stored item is removed, a followed sport is
     * unfollowed, and a premium reminder is dropped for this profile and, with a
     * signed-in account, cancelled there too.
     */
    fun dismiss(entry: TrayEntry) {
        when {
            // Reading, filtering and saving happen under the same lock, so writers holding that
            // lock cannot interleave and restore the item. Nothing is written when the id is
            // already gone.
            entry.section != TraySection.UPCOMING -> synchronized(TrayStore) {
                val items = TrayStore.items(context, profile)
                if (items.any { it.id == entry.id }) {
                    val kept = items.filterNot { it.id == entry.id }
                    TrayStore.saveItems(context, profile, kept)
                }
            }
            // Sports and premium reminders are reached only for UPCOMING entries, because the
            // branch above takes every other section first.
            entry.sport != null -> TrayAlarms.unfollow(context, profile, entry.sport.key)
            entry.premium != null -> {
                val premium = entry.premium
                TrayStore.saveReminders(
                    context,
                    profile,
                    TrayStore.reminders(context, profile).filter { it.key != premium.key },
                )
                val prefs = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
                // A remote cancel needs all four stored values. If any is missing, only the local
                // reminder is dropped.
                val session = run {
                    val serverUrl = prefs.getString("server_url", null) ?: return@run null
                    val token = prefs.getString("token", null) ?: return@run null
                    val userId = prefs.getString("user_id", null) ?: return@run null
                    val name = prefs.getString("name", null) ?: return@run null
                    MelnerixSession(serverUrl, token, userId, name)
                }
                if (session != null) {
                    val item = OdItem(
                        premium.tmdbId,
                        premium.mediaType,
                        premium.title,
                        null,
                        premium.posterPath,
                        null,
                        "",
                        premium.badge,
                    )
                    // The server call runs off this key handler, on the activity's scope.
                    context.lifecycleScope.launch { TrayAlarms.cancelReminder(session.userId, item) }
                }
            }
        }
        // Cleared before the refresh, so the row that takes this position does not open with its
        // dismiss choice selected.
        onDismiss = false
        refresh()
    }

    fun move(delta: Int, wrap: Boolean) {
        val floor = if (hasNotifications) -1 else 0
        if (entries.isNotEmpty()) {
            // OdFocus.menuStep counts from 0, so the floor is shifted out and added back. With
            // floor -1 and three entries it sees four positions (0 to 3), and its result 0 maps
            // back to -1.
            focusState.intValue =
                floor + OdFocus.menuStep(focusState.intValue - floor, entries.lastIndex - floor + 1, delta < 0, wrap)
            if (focusState.intValue < 0) onDismiss = false
        }
    }

    /** Reads the stored tray on the background dispatcher, then publishes the result. */
    suspend fun refreshOffMain(nowMs: Long) {
        // Only the reads run on backgroundReads. State is written after withContext returns, on
        // the caller's dispatcher.
        val refreshed = kotlinx.coroutines.withContext(backgroundReads) {
            val items = TrayStore.items(context, profile)
            val built = TrayLogic.entries(
                items = items,
                follows = TrayStore.follows(context, profile),
                premium = TrayStore.reminders(context, profile),
                now = nowMs,
                fmt = ::sportTime,
            )
            // Entries and the unread count come from the same read, so they cannot disagree.
            items to built
        }
        announce(refreshed.second, nowMs)
        entriesState.value = refreshed.second
        unreadState.intValue = refreshed.first.count { !it.read }
        clampFocus()
    }

    companion object {
        val backgroundReads = Dispatchers.IO

        @JvmStatic
        fun isOk(key: Key): Boolean =
            key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter
    }
}
