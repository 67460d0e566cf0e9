package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

/** Per-account store: favourites, recents, multiview bounds, last channel and last group. */
class IptvPrefs @JvmOverloads constructor(
    context: android.content.Context,
    user: String?,
    fixture: Boolean = false,
) {
    /**
     * One file per account, "guest" when there is no user; fixture data gets its own file.
     */
    val p: SharedPreferences = context.getSharedPreferences("melnerix_iptv_${user ?: "guest"}${if (fixture) "_fixture" else ""}", Context.MODE_PRIVATE)

    /**
     * Copied, because the set getStringSet returns must not be modified.
     */
    fun getFavourites(): Set<String> = p.getStringSet("favs", emptySet())?.toSet() ?: emptySet()

    fun setFavourites(v: Set<String>) {
        p.edit().putStringSet("favs", v).apply()
    }

    /** Stores the item ids newline-joined, in the given order. */
    fun setRecent(ids: List<String>) {
        p.edit().putString("recent", ids.joinToString("\n")).apply()
    }

    /** Stores the multiview bound for [side]; null clears it. */
    fun setMvBound(idx: Int?, side: String) {
        val k = "mv_bound_${side.hashCode()}"
        p.edit().apply { if (idx == null) remove(k) else putInt(k, idx) }.apply()
    }

    /**
     * A null id removes the key, as putString with null does.
     */
    fun setLastChannel(itemId: String?) {
        p.edit().putString("last", itemId).apply()
    }

    fun setLastGroup(group: String?) {
        p.edit().putString("group", group).apply()
    }

    /** Drops the per-account history. */
    fun clearHistory() {
        p.edit().remove("recent").remove("prev").remove("recall_cur")
            .remove("last").remove("group").apply()
    }
}
