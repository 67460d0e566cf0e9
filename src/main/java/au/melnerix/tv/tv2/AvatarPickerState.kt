package au.melnerix.tv.tv2

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// ── State + logic ─────────────────────────────────────────────────────────────

class AvatarPickerState(
    private val context: Context,
    val username: String,
) {
    companion object {
        @JvmField val ALL_TAB = AvatarCategory("all", "All")
        @JvmField val SEARCH_TAB = AvatarCategory("search", "Search")
    }

    var isOpen by mutableStateOf(false)
    var gallery by mutableStateOf<AvatarGallery?>(null)
    var loading by mutableStateOf(false)
    var failed by mutableStateOf(false)

    var tabIndex      by mutableIntStateOf(0)
    var zone          by mutableStateOf(AvatarZone.Grid)
    /** Flat cursor over all sections' choices (section headers are not focus stops). */
    var cursor        by mutableIntStateOf(0)
    var query         by mutableStateOf("")
    var keyRow        by mutableIntStateOf(0)
    var keyCol        by mutableIntStateOf(0)
    /**
     * A plain field, not Compose state, so changing it triggers no recomposition.
     */
    var backArmed     = false

    var onChosen: (AvatarChoice) -> Unit = {}

    /**
     * Falls back to LETTER when no avatar is stored for this user.
     */
    val current: AvatarChoice get() = ProfileAvatars.get(context, username) ?: ProfileAvatars.LETTER

    /** Column count of the avatar grid: the "All" tab packs wider rows than every other tab. */
    val columns: Int get() = when (tabs.getOrNull(tabIndex)?.id) {
        "all" -> 9
        else  -> 7
    }

    /** Plain first, then "All", then one tab per category, then Search. */
    val tabs: List<AvatarCategory> get() {
        // All and Search appear only once the gallery has avatars, so Plain is always tab 0.
        val hasAny = gallery?.avatars?.isNotEmpty() == true
        return listOf(ProfileAvatars.PLAIN_CATEGORY) +
            (if (hasAny) listOf(ALL_TAB) else emptyList()) +
            (gallery?.categories ?: emptyList()) +
            (if (hasAny) listOf(SEARCH_TAB) else emptyList())
    }

    val isSearch: Boolean get() = tabs.getOrNull(tabIndex)?.id == "search"

    /** Sectioned contents of a tab; each section renders a header then its items. */
    fun sections(tab: Int): List<AvatarSection> {
        val t = tabs.getOrNull(tab) ?: return emptyList()
        if (t.id == "plain") return listOf(AvatarSection(null, ProfileAvatars.PLAIN_CHOICES))
        val all = gallery?.avatars.orEmpty()
        // A blank search query shows nothing rather than every avatar.
        val filtered = when (t.id) {
            "all"    -> all
            "search" -> if (query.isBlank()) emptyList()
                        else all.filter { a -> avatarMatches(a, query) }
            else     -> all.filter { it.category == t.id }
        }
        // "All" reads as one flat list; every other tab breaks into category sections.
        if (t.id == "all") {
            return listOf(AvatarSection(null, avatarSections(filtered).flatMap { it.items }))
        }
        return avatarSections(filtered)
    }

    // ── Data ──────────────────────────────────────────────────────────────────
    suspend fun load() {
        // A load already in flight makes this call a no-op. The failed flag is cleared per
        // attempt, and loading is always cleared in finally.
        if (loading) return
        loading = true; failed = false
        try {
            val g = ProfileAvatars.gallery(context)
            // The grid item under the cursor before the gallery swaps in; if it is a
            // real (non-plain) avatar the position is left alone.
            val held = if (zone == AvatarZone.Grid) sections(tabIndex).flatMap { it.items }.getOrNull(cursor) else null
            val keepHeld = held != null && held.category != "plain"
            // Assigning the gallery can insert the All and Search tabs and shift tab indices, so
            // the held item is read from the old layout first.
            gallery = g
            if (!keepHeld && current.category != "plain" && tabIndex == 0 && cursor == 0 && zone == AvatarZone.Grid) {
                // Still at the default open position: start focused on the user's current avatar.
                placeOn(current)
            }
        } catch (e: Exception) { failed = true } finally { loading = false }
    }

    /** Point the tab and cursor at [choice] (matched across all sections), else the top. */
    fun placeOn(choice: AvatarChoice) {
        val tab = tabs.indexOfFirst { it.id == choice.category }.let { if (it < 0) 0 else it }
        val flat = sections(tab).flatMap { it.items }
        val idx = flat.indexOfFirst { it.id == choice.id }
        // If the choice isn't found in its tab, both tab and cursor fall back to the first tab's
        // first item, not to the top of the matched tab.
        tabIndex = if (idx < 0) 0 else tab
        cursor = idx.coerceAtLeast(0)
    }

    /** Stores [choice] as this user's avatar (ProfileAvatars.set), tells [onChosen] and closes the picker. */
    fun choose(choice: AvatarChoice) {
        ProfileAvatars.set(context, username, choice)
        onChosen(choice)
        isOpen = false
    }

    /**
     * The picker's keys while it is open (the Settings screen hands them over); true when used. Back acts on its
     * release: back up to the tabs, then closes. Tabs: Left/Right change tab (back to its first avatar), Down or OK
     * go to the keys on the Search tab, else to the grid. Keys: the arrows move (avatarKeyColumn keeps the place
     * between rows of different lengths), Up from the first row goes to the tabs, Down from the last to the grid, OK
     * types the key. Grid: the arrows move within the rows of avatarRows (a row never crosses a section), Up from
     * the first row goes to the keys or the tabs, OK chooses the avatar under the cursor.
     */
    fun onKey(event: KeyEvent): Boolean {
        if (event.key == Key.Back || event.key == Key.Escape) {
            if (event.type == KeyEventType.KeyDown) backArmed = true
            if (event.type == KeyEventType.KeyUp && backArmed) {
                backArmed = false
                if (zone != AvatarZone.Tabs) zone = AvatarZone.Tabs else isOpen = false
            }
            return true
        }
        if (event.type != KeyEventType.KeyDown) return true
        val ok = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        val below = if (isSearch) AvatarZone.Keys else AvatarZone.Grid
        when (zone) {
            AvatarZone.Tabs -> when {
                event.key == Key.DirectionLeft -> if (tabIndex > 0) { tabIndex -= 1; cursor = 0 }
                event.key == Key.DirectionRight -> if (tabIndex < tabs.size - 1) { tabIndex += 1; cursor = 0 }
                event.key == Key.DirectionDown || ok -> zone = below
            }
            AvatarZone.Keys -> when {
                event.key == Key.DirectionLeft -> keyCol = maxOf(0, keyCol - 1)
                event.key == Key.DirectionRight -> keyCol = minOf(AVATAR_KEYS[keyRow].size - 1, keyCol + 1)
                event.key == Key.DirectionUp ->
                    if (keyRow == 0) zone = AvatarZone.Tabs
                    else { keyCol = avatarKeyColumn(keyRow, keyCol, keyRow - 1); keyRow -= 1 }
                event.key == Key.DirectionDown ->
                    if (keyRow == AVATAR_KEYS.size - 1) { if (sections(tabIndex).any { it.items.isNotEmpty() }) zone = AvatarZone.Grid }
                    else { keyCol = avatarKeyColumn(keyRow, keyCol, keyRow + 1); keyRow += 1 }
                ok -> type(AVATAR_KEYS[keyRow][keyCol])
            }
            AvatarZone.Grid -> {
                val sections = sections(tabIndex)
                val rows = avatarRows(columns, sections.map { it.items.size })
                val r = rows.indexOfFirst { cursor in it }
                when {
                    r < 0 -> zone = AvatarZone.Tabs
                    event.key == Key.DirectionLeft -> if (cursor > rows[r].first) cursor -= 1
                    event.key == Key.DirectionRight -> if (cursor < rows[r].last) cursor += 1
                    // Up and Down keep the column, or take the last avatar of a shorter row.
                    event.key == Key.DirectionUp ->
                        if (r == 0) zone = if (isSearch) AvatarZone.Keys else AvatarZone.Tabs
                        else cursor = minOf(rows[r - 1].first + (cursor - rows[r].first), rows[r - 1].last)
                    event.key == Key.DirectionDown ->
                        if (r < rows.size - 1) cursor = minOf(rows[r + 1].first + (cursor - rows[r].first), rows[r + 1].last)
                    ok -> sections.flatMap { it.items }.getOrNull(cursor)?.let { choose(it) }
                }
            }
        }
        return true
    }

    /**
     * Every edit resets the cursor to 0 because the search results change underneath it. Typed
     * input is capped at 30 characters, and Space is never leading or doubled.
     */
    fun type(k: String) {
        when (k) {
            "Clear"  -> { query = ""; cursor = 0 }
            "Space"  -> { if (query.isNotEmpty() && !query.endsWith(" ") && query.length < 30) query += " "; cursor = 0 }
            "Delete" -> { query = query.dropLast(1); cursor = 0 }
            else     -> { query = (query + k).take(30); cursor = 0 }
        }
    }
}
