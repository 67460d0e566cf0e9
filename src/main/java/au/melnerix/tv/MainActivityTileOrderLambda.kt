package au.melnerix.tv

import org.json.JSONArray

/** Home tile callbacks for a session: [classId] 0 saves a new tile order, anything else applies a [HomeEdit]. */
internal class MainActivityTileOrderLambda(private val activity: MainActivity, private val session: MelnerixSession, private val classId: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val classId = this.classId
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val order = p1 as List<String>
                val serverUrl = session.serverUrl
                val username = session.username
                val array = JSONArray()
                val saved = HomeLayout.load(activity, serverUrl, username)
                // Duplicates are dropped so each tile appears only once in the saved layout.
                val wanted = order.distinct()
                val wantedSet = wanted.toSet()
                // For example, saved [a,b,c,d] with order [c,a] gives [c,b,a,d], and a new tile e
                // in the order would be added after d.
                val next = wanted.iterator()
                // the reordered tiles take the slots they held in the saved layout, in their new order
                val merged = (saved ?: emptyList()).distinct().map { if (it in wantedSet) next.next() else it }.toMutableList()
                // tiles the saved layout didn't have go at the end
                while (next.hasNext()) merged.add(next.next())
                for (id in merged) array.put(id)
                activity.getSharedPreferences("home_layout", 0).edit()
                    .putString(HomeLayout.key(serverUrl, username), array.toString()).apply()
                // The order is loaded back from storage so the state matches exactly what was
                // written.
                activity.savedTileOrder.value = HomeLayout.load(activity, serverUrl, username)
                return
            }
            else -> {
                activity.applyHomeEdit(session, p1 as HomeEdit)
                return
            }
        }
    }
}

/**
 * Applies a home-screen edit to [session]'s home prefs (saved, and home reloaded, through its
 * Advanced settings state): Add puts an app, a widget or a hidden tile on home, Remove takes it
 * off (an app is unpinned, a widget dropped, any other tile hidden), MakeBig makes the tile the
 * big one, Resize gives it a span.
 */
internal fun MainActivity.applyHomeEdit(session: MelnerixSession, edit: HomeEdit) {
    val state = advancedFor(session)
    val home = state.home
    val next = when (edit) {
        is HomeEdit.Add -> when {
            edit.id.startsWith("app:") -> {
                val pkg = edit.id.removePrefix("app:")
                val pinned = if (home.pinnedApps.any { it.packageName == pkg }) home.pinnedApps
                    else home.pinnedApps + PinnedApp(pkg, edit.label)
                home.copy(hidden = home.hidden - edit.id, pinnedApps = pinned)
            }
            HomeLayout.isWidget(edit.id) ->
                home.copy(hidden = home.hidden - edit.id, widgets = if (edit.id in home.widgets) home.widgets else home.widgets + edit.id)
            else -> home.copy(hidden = home.hidden - edit.id)
        }
        is HomeEdit.Remove -> when {
            edit.id.startsWith("app:") ->
                home.copy(pinnedApps = home.pinnedApps.filter { "app:" + it.packageName != edit.id })
            HomeLayout.isWidget(edit.id) -> home.copy(widgets = home.widgets - edit.id)
            else -> home.copy(hidden = home.hidden + edit.id)
        }
        // In Mixed sizes the tile takes the Big span; in the other styles it becomes the big tile.
        is HomeEdit.MakeBig -> if (home.style == HomeStyle.MOSAIC) home.copy(spans = home.spans + (edit.id to TileSpan.BIG))
            else home.copy(featured = edit.id)
        is HomeEdit.Resize -> home.copy(spans = home.spans + (edit.id to edit.span))
    }
    state.updateHome(next, false)
}
