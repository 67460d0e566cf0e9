package au.melnerix.tv.tv2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus
import au.melnerix.tv.OdFocus.isRepeat
import java.util.HashMap

/**
 * State of the full-screen Settings overlay: whether it is open, the focused section and row, both panes' scroll, and
 * the spot remembered per account so the next visit picks up where the last one left off.
 */
class SettingsScreenState(
    val advanced: AdvancedSettingsState,
    val subtitle: () -> String,
    val homeTop: () -> List<Tv2AdvRow>,
    val homeBottom: () -> List<Tv2AdvRow>,
    val tvRows: () -> List<Tv2AdvRow>,
) {
    /**
     * Nothing here sets this back to false except close(), so it stays true until close() runs.
     */
    var isOpen by mutableStateOf(false)
    var sectionIndex by mutableIntStateOf(0)
    var rowIndex by mutableIntStateOf(0)
    var inRows by mutableStateOf(false)
    var closedCount by mutableIntStateOf(0)
        /**
         * Only close() changes this, once per real close.
         */
        private set
    /**
     * sections() reads this, so bumping it rebuilds anything built from the sections.
     */
    var version by mutableIntStateOf(0)

    /** Cleared when Settings opens with no remembered spot. */
    val lastRow = HashMap<String, Any?>()

    /** The selected section's row pane scroll, kept here so it can be remembered on close and restored on open. */
    var rowsList by mutableStateOf(LazyListState(0, 0))

    /** The sections pane's scroll, remembered and restored alongside [rowsList]. */
    var sectionsList by mutableStateOf(LazyListState(0, 0))

    /** Opens Settings: reloads the settings, then restores this account's remembered spot (section, row, pane and
     *  scroll), or starts at the first section when there is none. */
    fun open() {
        // Reloaded first so sections() below reads the fresh settings.
        advanced.reload()
        backArmed = false
        // Forces anything built from the previous sections to rebuild.
        version++
        // Indices are matched against the CURRENT lists, since rows may have changed since the spot was remembered.
        val sections = sections()
        // The key is trimmed and lowercased, so " Bob" and "bob" share one spot. close() must
        // build the same key.
        val spot = SettingsMemory.recall("settings:" + advanced.username.trim().lowercase())
        if (spot != null) {
            sectionIndex = SettingsMemory.indexOf(sections.map { it.name }, spot.section, spot.sectionIndex)
            // sections() always ends with Advanced, so the list is never empty; indexOf must
            // return an index inside it.
            val sectionRows = sections[sectionIndex].rows
            rowIndex = SettingsMemory.indexOf(sectionRows.map { it.title }, spot.row, spot.rowIndex)
            // Row focus is kept only if the remembered section still has rows.
            inRows = spot.inRows && sectionRows.isNotEmpty()
            // New LazyListState objects, so the panes start at the remembered scroll. The sections
            // pane only remembers its first item, so its offset is 0.
            rowsList = LazyListState(spot.scrollIndex, spot.scrollOffset)
            sectionsList = LazyListState(spot.sectionsScroll, 0)
        } else {
            sectionIndex = 0; rowIndex = 0; inRows = false
            // No memory yet -> open at the top, with both panes scrolled back to the start.
            lastRow.clear()
            rowsList = LazyListState(0, 0)
            sectionsList = LazyListState(0, 0)
        }
        // Set last, so Settings never shows as open before its spot is restored.
        isOpen = true
    }

    /** Closes Settings: remembers where you were (section + row + pane scroll, per account) so the next open picks up
     *  there, then closes the avatar picker and advanced settings and bumps closedCount. */
    fun close() {
        // A second close does nothing, so it does not overwrite the spot or bump closedCount
        // again.
        if (!isOpen) return
        val sections = sections()
        // getOrNull because the sections may have shrunk since open. A missing section or row is
        // stored as a null name, alongside its index.
        val section = sections.getOrNull(sectionIndex)
        SettingsMemory.remember(
            "settings:" + advanced.username.trim().lowercase(),
            SettingsMemory.Spot(
                section = section?.name, sectionIndex = sectionIndex,
                row = section?.rows?.getOrNull(rowIndex)?.title, rowIndex = rowIndex,
                inRows = inRows,
                scrollIndex = rowsList.firstVisibleItemIndex,
                scrollOffset = rowsList.firstVisibleItemScrollOffset,
                sectionsScroll = sectionsList.firstVisibleItemIndex,
            ),
        )
        // The spot is remembered before anything closes, while both list states still hold their
        // scroll.
        avatars.isOpen = false
        advanced.close()
        isOpen = false
        // One bump per close.
        closedCount++
    }

    /** The standard sections with the home-layout rows spliced into "Home screen", a Profile section after "Look",
     *  the TV's own rows when there are any, and Advanced last. */
    fun sections(): ArrayList<Tv2AdvSection> {
        // Read so anything built from the sections is rebuilt when version bumps.
        val v = version
        val live = ArrayList<Tv2AdvSection>()
        for (s in advanced.standardSections()) {
            // Home screen rows are homeTop + the standard rows + homeBottom, e.g. 2 + 3 + 1 gives
            // 6 rows.
            val section = if (s.name == "Home screen") Tv2AdvSection(s.name, homeTop() + s.rows + homeBottom()) else s
            live.add(section)
            // The Profile section follows Look; its row opens the avatar picker on the current avatar.
            if (s.name == "Look") live.add(
                Tv2AdvSection("Profile", listOf(Tv2AdvRow(
                    "Profile picture",
                    "A character from a favourite show - Goku, Pikachu, Bluey and lots more - or your initial on a colour. Shows on the profile picker, the home screen and Premium.",
                    avatars.current.label,
                    {
                        // The picker is reset before it opens: Grid zone, empty query, placed on
                        // the current avatar. setOpen comes last.
                        avatars.backArmed = false
                        avatars.zone = AvatarZone.Grid
                        avatars.query = ""
                        avatars.placeOn(avatars.current)
                        avatars.isOpen = true
                    },
                ))),
            )
        }
        // "This TV" appears only when the TV has rows of its own.
        tvRows().takeIf { it.isNotEmpty() }?.let {
            live.add(Tv2AdvSection("This TV", it))
        }
        // Always added, so there is always at least one section.
        live.add(Tv2AdvSection("Advanced", listOf(Tv2AdvRow(
            "Advanced settings",
            "Seek steps, controls timing, quick start, your own colours, home tiles and apps, screen fit, updates, diagnostics - and a search for every setting.",
            onActivate = { advanced.open() },
        ))))
        return live
    }

    /** Cleared each time Settings opens. */
    var backArmed = false

    /** Keys of the Settings screen (SettingsScreen's onKeyEvent); true when the key was used. Back acts on its
     *  release, after its own press arrived here: out of the rows, then closes. In the sections Up/Down move and
     *  Right/OK go into a section that has rows; in the rows Up/Down move, Left/Right step a row's choices in place
     *  (Left on a row without choices goes back to the sections) and OK runs the row's action or steps it on.
     *  While the avatar picker is open, its own handler (AvatarPickerState.onKey) takes the keys. */
    fun handleKey(event: KeyEvent): Boolean {
        // While the avatar picker is open it takes every key.
        if (avatars.isOpen) return avatars.onKey(event)
        if (event.key == Key.Back || event.key == Key.Escape) {
            if (event.type == KeyEventType.KeyDown) backArmed = true
            if (event.type == KeyEventType.KeyUp && backArmed) {
                backArmed = false
                if (inRows) inRows = false else close()
            }
            return true
        }
        if (event.type != KeyEventType.KeyDown) return false
        val sections = sections()
        val rows = sections.getOrNull(sectionIndex)?.rows.orEmpty()
        if (inRows) {
            val row = rows.getOrNull(rowIndex)
            when (event.key) {
                Key.DirectionUp, Key.DirectionDown ->
                    rowIndex = OdFocus.menuStep(rowIndex, rows.size, event.key == Key.DirectionUp, event.isRepeat())
                Key.DirectionLeft -> if (row != null && row.choosable) row.step(false) else inRows = false
                Key.DirectionRight -> if (row != null && row.choosable) row.step(true)
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    val activate = row?.onActivate
                    if (activate != null) activate() else if (row != null && row.choosable) row.step(true)
                }
                else -> return false
            }
            // A row's action may change how many rows the section has (the layout style does), so the row is
            // clamped again.
            val now = sections().getOrNull(sectionIndex)?.rows.orEmpty()
            if (rowIndex > now.size - 1) rowIndex = maxOf(0, now.size - 1)
            return true
        }
        when (event.key) {
            Key.DirectionUp, Key.DirectionDown -> {
                sectionIndex = OdFocus.menuStep(sectionIndex, sections.size, event.key == Key.DirectionUp, event.isRepeat())
                rowIndex = 0
            }
            Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> if (rows.isNotEmpty()) inRows = true
            else -> return false
        }
        return true
    }

    /** The avatar picker the Profile section opens; a pick bumps [version] so the Profile row shows it. */
    val avatars: AvatarPickerState = AvatarPickerState(
        context = advanced.context,
        username = advanced.username,
    ).apply { onChosen = { this@SettingsScreenState.version++ } }
}
