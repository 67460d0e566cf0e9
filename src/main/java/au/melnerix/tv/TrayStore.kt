package au.melnerix.tv

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

object TrayStore {
    /** Profiles that currently follow at least one sport. */
    fun profiles(c: Context): Set<String> {
        // orEmpty covers a null result, and toSet hands callers their own set rather than the one
        // the preferences returned.
        return c.applicationContext.getSharedPreferences("nf_tray",
            Context.MODE_PRIVATE).getStringSet("profiles", emptySet()).orEmpty().toSet()
    }

    var lastReminderPollMs = 0L

    /** Ids already announced for the given key. */
    fun announced(context: Context, profile: String): Set<String> =
        prefs(context).getStringSet("announced_$profile", emptySet())
            .orEmpty().toSet()

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** Bumps [version] so observers reload the tray. */
    fun changed() {
        // Every call emits a new value because StateFlow skips equal values; the number itself
        // carries no meaning beyond "changed".
        _version.value += 1
    }

    // Current profile: the signed-in user's id, or "guest" when no complete
    // session is stored or the id is blank.
    fun currentProfile(c: Context): String =
        c.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
            .let { p ->
                MelnerixSession(
                    p.getString("server_url", null) ?: return@let null,
                    p.getString("token", null) ?: return@let null,
                    p.getString("user_id", null) ?: return@let null,
                    p.getString("name", null) ?: return@let null
                )
            }?.userId?.ifBlank { null } ?: "guest"

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("nf_tray", Context.MODE_PRIVATE)

    /** Followed sports stored for the profile. */
    @Synchronized
    fun follows(c: Context, profile: String): List<FollowedSport> =
        TrayLogic.listFromJson(prefs(c).getString("follows_$profile", null)) { TrayLogic.followFromJson(it) }

    /**
     * Persists follows; a non-empty list registers the profile, an empty one
     * removes it.
     */
    @Synchronized
    fun saveFollows(c: Context, profile: String, list: List<FollowedSport>) {
        val p = prefs(c)
        // Set arithmetic is idempotent: removing an absent profile or adding a present one leaves
        // the set as it was.
        val profiles = profiles(c).let {
            if (list.isEmpty()) it - profile else it + profile
        }
        val array = JSONArray()
        for (sport in list) {
            array.put(TrayLogic.followToJson(sport))
        }
        // Follows and the profile set are written in one editor, so both land together.
        p.edit()
            .putString("follows_$profile", array.toString())
            .putStringSet("profiles", profiles)
            .apply()
        // apply updates the in-memory preferences at once, so observers that reload on this bump
        // already read the new follows.
        changed()
    }

    /** Stored tray items for the profile. */
    @Synchronized
    fun items(c: Context, profile: String): List<TrayItem> =
        TrayLogic.listFromJson(prefs(c).getString("items_$profile", null)) { TrayLogic.itemFromJson(it) }

    @Synchronized
    fun saveItems(context: Context, profile: String, list: List<TrayItem>) {
        val array = JSONArray()
        // Entries past the first 100 are dropped in list order, so callers pass the list already
        // sorted newest first.
        for (item in list.take(100)) {
            array.put(TrayLogic.itemToJson(item))
        }
        prefs(context).edit()
            .putString("items_$profile", array.toString())
            .apply()
        changed()
    }

    /** Adds an item unless its id is already stored; keeps at most 100, sorted. */
    @Synchronized
    fun add(context: Context, profile: String, item: TrayItem) {
        val current = items(context, profile)
        if (current.any { it.id == item.id }) return
        // The new item joins the front, then all are sorted by time descending; times 5, 9, 3
        // become 9, 5, 3, and take(100) drops the oldest.
        saveItems(context, profile, (listOf(item) + current).sortedBy { -it.createdAtMs }.take(100))
    }

    /** Marks items read, invalidates the tray if anything changed; keyed by id, or all if null. */
    @Synchronized
    fun markRead(activity: MainActivity, s: String, list: List<String>?) {
        val current = items(activity, s)
        // A null list targets every item. With no unread targeted item there is no write and no
        // tray bump.
        if (current.none { !it.read && list?.contains(it.id) ?: true }) return
        saveItems(activity, s, current.map {
            if (list?.contains(it.id) ?: true) it.copy(read = true) else it
        })
    }

    /** Stored reminders for the profile. */
    @Synchronized
    fun reminders(activity: MainActivity, s: String): List<PremiumRef> =
        TrayLogic.listFromJson(prefs(activity).getString("reminders_$s", null)) { TrayLogic.refFromJson(it) }

    /**
     * Persists the reminders; invalidates the tray only if the list changed.
     */
    @Synchronized
    fun saveReminders(c: Context, profile: String, list: List<PremiumRef>) {
        val array = JSONArray()
        for (ref in list) {
            array.put(TrayLogic.refToJson(ref))
        }
        val json = array.toString()
        val p = prefs(c)
        // Identical JSON, meaning the same refs in the same order, skips both the write and the
        // bump.
        if (p.getString("reminders_$profile", null) == json) return
        p.edit().putString("reminders_$profile", json).apply()
        changed()
    }
}
