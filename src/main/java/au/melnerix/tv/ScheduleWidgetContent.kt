/*
 * Jetpack Compose content for a TV app: the Settings screen with its Advanced overlay, a schedule
 * widget, and two Premium views, one for a person and one for a focused card. SettingsHost always
 * composes SettingsScreen and fades AdvancedSettingsOverlay in over it. Settings is marked
 * available only while Advanced is closed, so at most one of them attaches focus and key
 * modifiers. Each focus-owning root remembers a FocusRequester, requests focus once it is
 * composed, and passes key events to its state object. The Premium views format TMDB fields with
 * odPrettyDate. The card view fills a missing overview from OdOverviews, reading its cache first
 * and then loading when not busy.
 */
package au.melnerix.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.AvatarPicker
import au.melnerix.tv.tv2.RowsPane
import au.melnerix.tv.tv2.SearchPane
import au.melnerix.tv.tv2.SectionsColumn
import au.melnerix.tv.tv2.SectionsPane
import au.melnerix.tv.tv2.SettingsScreen
import au.melnerix.tv.tv2.SettingsScreenState
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2ColorWheelPanel
import au.melnerix.tv.tv2.Tv2LookPreview

/** Advanced settings content: sections (left) | rows or search (right), with the colour wheel on top when editing. */
@Composable
internal fun AnimatedVisibilityScope.AdvancedSettingsOverlay(state: AdvancedSettingsState, available: Boolean) {
    // remember the FocusRequester once — a fresh one each recomposition detaches from the focus modifier
    val advFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once each time the overlay enters composition. runCatching swallows
    // any exception requestFocus throws, such as when the requester is not yet attached to its
    // node.
    if (available) LaunchedEffect(Unit) { runCatching { advFocus.requestFocus() } }
    // Shown only while open: the installed apps its rows list are loaded as it opens.
    LaunchedEffect(Unit) { state.show(true) }
    // sectionIndex is not checked here. An index outside the list gives a null activeSection, and
    // RowsPane receives that null.
    val sections = state.allSections()
    val activeSection = sections.getOrNull(state.sectionIndex)
    // Search replaces the section rows with its own pane.
    val searching = state.searching || state.onSearchEntry
    // When available, focusRequester comes before focusable, so the requester targets this node.
    // The handler returns true for every key, so no key reaches a parent. When not available, the
    // Row neither takes focus nor handles keys.
    Row(
        Modifier.fillMaxSize().background(Tv2.palette.bg)
            .then(if (available) Modifier.focusRequester(advFocus).focusable().onKeyEvent { state.onKeyEvent(it); true } else Modifier),
        verticalAlignment = Alignment.Top
    ) {
        // SectionsPane receives only the first visibleSections entries, while SearchPane below
        // receives the whole list.
        SectionsPane(state, sections.take(state.visibleSections))
        // The right pane dims to 60% opacity over 160 ms while focus is outside the rows. This
        // test uses state.searching alone, so onSearchEntry without an active search leaves the
        // pane dimmed.
        val advAlpha by animateFloatAsState(if (state.inRows || state.searching) 1f else 0.6f, tween(160), label = "advRowsAlpha")
        // The look preview only shows beside the "Look & theme" rows, never while searching.
        val showPreview = !searching && activeSection?.name == "Look & theme"
        // weight(1f) gives this column the width left after SectionsPane and the optional 560 dp
        // preview. Its end padding drops from 96 to 40 dp when the preview takes that space.
        Column(
            Modifier.weight(1f).fillMaxHeight().padding(start = 64.dp, top = 56.dp, bottom = 32.dp, end = if (showPreview) 40.dp else 96.dp).alpha(advAlpha),
            horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
        ) {
            // SearchPane gets the full section list, so a search covers sections hidden from the
            // left pane.
            if (searching) SearchPane(state, sections)
            else RowsPane(state, activeSection)
        }
        // Look preview on the right, beside the rows pane.
        if (showPreview) Tv2LookPreview(Modifier.width(560.dp).padding(top = 132.dp, end = 64.dp))
    }
    // The wheel box is emitted after the Row, so it draws above it. It has no focus or key
    // modifiers, so key events still go to the Row's handler and state.onKeyEvent.
    state.wheel?.let { wheel ->
        // Colour wheel overlays the panel on a semi-transparent scrim.
        Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
            Tv2ColorWheelPanel(wheel)
        }
    }
}

/** Settings screen content: section column (left) | rows of the active section (right), avatar picker on top. */
@Composable
internal fun AnimatedVisibilityScope.AdvancedRailColumn(state: SettingsScreenState, available: Boolean) {
    // Same focus pattern as the overlay, but this runs only when the caller passes available.
    val focus = remember { FocusRequester() }
    if (available) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Take focus back when the advanced overlay opens or closes.
    if (available) LaunchedEffect(state.advanced.isOpen) {
        if (!state.advanced.isOpen) runCatching { focus.requestFocus() }
    }
    val sections = state.sections()
    // getOrNull guards an out-of-range sectionIndex, and RowsPane then gets null.
    val active = sections.getOrNull(state.sectionIndex)
    Box(
        Modifier.fillMaxSize().background(Tv2.palette.bg)
            .then(if (available) Modifier.focusRequester(focus).focusable().onKeyEvent { state.handleKey(it) } else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        Row(Modifier.fillMaxSize()) {
            SectionsColumn(state, sections)
            // Rows dim to 62% over 160 ms while focus is in the section column.
            val railAlpha by animateFloatAsState(if (state.inRows) 1f else 0.62f, tween(160), label = "settingsRowsAlpha")
            Column(
                Modifier.weight(1f).fillMaxHeight().padding(start = 64.dp, top = 64.dp, bottom = 32.dp, end = 96.dp)
                    .alpha(railAlpha),
                horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
            ) {
                RowsPane(state, active)
            }
        }
        // AvatarPicker is the last child of the Box, so it draws over the Row.
        AvatarPicker(state.avatars)
    }
}

/**
 * Home's Settings with its Advanced settings over it (MainActivityOnCreate2): Settings takes focus
 * and keys until Advanced opens; Advanced then has them until it closes.
 */
@Composable
internal fun SettingsHost(settings: SettingsScreenState, advanced: AdvancedSettingsState) {
    // Settings is available only while Advanced is closed. It takes focus back through
    // AdvancedRailColumn's isOpen effect when it is composed there.
    SettingsScreen(settings, !advanced.isOpen)
    // Fade-in takes 160 ms and fade-out 120 ms. When the exit finishes, the overlay leaves
    // composition and its effects are cancelled, so the next open runs state.show(true) and the
    // focus request again.
    AnimatedVisibility(visible = advanced.isOpen, enter = fadeIn(tween(160)), exit = fadeOut(tween(120))) {
        AdvancedSettingsOverlay(advanced, true)
    }
}

/** Schedule widget body: as many upcoming entries as fit the frame's height (1–5), or a hint when there are none. */
@Composable
internal fun BoxWithConstraintsScope.ScheduleWidgetContent(upcoming: List<TrayEntry>, available: Boolean) {
    // 30 dp is reserved for the header and spacer, and each entry takes 44 dp, truncated toward
    // zero. For example, a maxHeight of 200 dp gives (200 − 30) / 44 ≈ 3.86, so 3 rows. Anything
    // under 74 dp still shows 1 row, and anything from 250 dp up is capped at 5.
    val rows = ((maxHeight - 30.dp) / 44.dp).toInt().coerceIn(1, 5)
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text("SCHEDULE", color = Tv2.palette.accent300, fontSize = 13.sp, letterSpacing = 3.sp, maxLines = 1)
        Spacer(Modifier.height(8.dp))
        // With no entries, the available flag decides between the empty-schedule hint and the
        // sign-in prompt.
        if (upcoming.isEmpty()) {
            Text(
                if (available) "Nothing coming up. Follow a game in MELNERIX Live's Sports, or set a reminder in Premium."
                else "Sign in to see your schedule.",
                color = Tv2.textAlpha(82), fontSize = 14.sp, lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 3
            )
        } else {
            // Entries are shown in the order given. A list shorter than rows shows all of them.
            upcoming.take(rows).forEach { e ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // 🏟 for sport, 🎬 for everything else.
                    val glyph = if (e.kind == TrayKind.SPORT) "🏟" else "🎬"
                    Text(glyph, fontSize = 16.sp, modifier = Modifier.padding(end = 8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(e.title, color = Tv2.palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Without a countdown only the title is shown. A live entry draws its
                        // countdown in red, and other entries use 72% text alpha.
                        e.countdown?.let {
                            Text(it, color = if (e.live) Color(0xFFFF6B6B) else Tv2.textAlpha(72), fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/** Person page header: round profile photo, name, a meta line and the biography (a spinner while it is [loading]). */
/** The Premium screens' side margin (PremiumBrowse's content padding). */
internal val EDGE = 56.dp

/** A TMDB date ("1970-01-02") as "2 JAN 1970"; anything else is shown as it came. */
internal fun odPrettyDate(date: String): String = runCatching {
    // LocalDate.parse accepts only ISO yyyy-MM-dd. The d pattern drops the leading zero, Locale.US
    // fixes English month abbreviations whatever the device locale is, and uppercase turns "Jan"
    // into "JAN". Any parse failure lands in getOrDefault, which returns the input.
    java.time.LocalDate.parse(date).format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.US)).uppercase()
}.getOrDefault(date)

@Composable
private fun LazyItemScope.PersonHeader(person: OdPerson, loading: Boolean) {
    val biography = person.biography
    val name = person.name
    Row(
        Modifier.fillMaxWidth().padding(start = 96.dp, top = 96.dp, end = 96.dp, bottom = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp)
    ) {
        Box(
            Modifier.size(240.dp).clip(CircleShape).background(maroon)
                .border(2.dp, gold.copy(alpha = 0.5f), CircleShape)
        ) {
            // The TMDB profile path is appended to the w185 image base. A null path leaves the
            // circle as plain maroon with a gold border.
            val profileUrl = person.profilePath?.let { "https://image.tmdb.org/t/p/w185$it" }
            if (profileUrl != null) {
                AsyncImage(
                    model = profileUrl, contentDescription = name,
                    modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Text(
                name, color = creamBright, fontSize = 64.sp, fontFamily = PremiumType.display,
                lineHeight = 66.sp, overflow = TextOverflow.Ellipsis, maxLines = 2
            )
            // listOfNotNull drops missing fields and the rest are joined with a spaced middle dot.
            // For example, a department and birthday only give "ACTING  ·  BORN 2 JAN 1970". With
            // every field null the string is empty and no Text is drawn.
            val metaLine = listOfNotNull(
                person.knownForDepartment?.uppercase(),
                person.birthday?.let { "BORN " + odPrettyDate(it) },
                person.deathday?.let { "DIED " + odPrettyDate(it) },
                person.placeOfBirth?.uppercase(),
            ).joinToString("  \u00b7  ")
            if (metaLine.isNotEmpty()) {
                Text(
                    metaLine, Modifier.padding(top = 14.dp), color = meta, fontSize = 14.sp,
                    fontWeight = metaWeight, fontFamily = PremiumType.mono, letterSpacing = 1.5.sp
                )
            }
            // A blank biography shows a spinner only while loading. Otherwise that area stays
            // empty.
            if (biography.isNotBlank()) {
                Text(
                    biography, Modifier.padding(top = 22.dp).widthIn(max = 1100.dp), color = blurb(0.75f),
                    fontSize = 18.sp, fontFamily = PremiumType.body, lineHeight = 27.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 7
                )
            } else if (loading) {
                CircularProgressIndicator(Modifier.padding(top = 28.dp), color = gold)
            }
        }
    }
}

/** Title, episode line and overview of the focused Premium card; a missing overview is fetched while not [busy]. */
@Composable
private fun PremiumCardDetails(card: PremiumCard?, fade: State<Float>, busy: Boolean) {
    // A null card draws nothing.
    if (card == null) return
    val mediaType = card.mediaType
    val overview = card.overview
    val season = card.season
    val remainingMs = card.remainingMs
    val episode = card.episode
    val idle = !busy
    val tmdbId = card.tmdbId
    // Episodes, and titles without their own overview, use the cached (or fetched) name/overview pair.
    val fetched = if (tmdbId != null && (episode != null || overview.isNullOrBlank())) {
        // The state is seeded from the cache during composition, so a cached pair shows on the
        // first frame. It resets whenever any key in the lookup changes.
        val cached = remember(mediaType, tmdbId, season, episode) {
            mutableStateOf(OdOverviews.cache[OdOverviews.key(mediaType, tmdbId, season, episode)])
        }
        // idle is a key, so the effect restarts when busy clears and loads only then. The loaded
        // result replaces the cached value, even if it is null.
        LaunchedEffect(mediaType, tmdbId, season, episode, idle) {
            if (idle) cached.value = OdOverviews.load(card.mediaType, tmdbId, card.season, card.episode)
        }
        cached.value
    } else null
    val meta = rememberTitleMetaLook(mediaType, card.tmdbId, 200L).meta
    Column(
        Modifier.padding(start = EDGE, top = 16.dp).width(1250.dp).graphicsLayer { alpha = fade.value },
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A card with neither remaining time nor an episode shows the meta line. Any other card
        // shows its title and an episode/progress line.
        if (remainingMs == null && episode == null) {
            val metaColor = when {
                Tv2.isWeed() -> Color(0xFFF2F5EE)
                Tv2.premiumNetflix -> Color.White
                else -> Color(0xFFF6EFE1)
            }
            Text(
                odMetaLine(mediaType, meta, card.year), color = metaColor, fontSize = 23.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = PremiumType.body,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
        } else {
            Text(
                card.title, color = Color.White, fontSize = 23.sp, fontFamily = PremiumType.body,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                val episodeLabel = if (season != null && episode != null) "S$season \u00b7 E$episode" else null
                // Remaining milliseconds are floored to whole minutes, with a minimum of 1. For
                // example, 30,000 ms gives 0, which becomes 1; 5,400,000 ms gives 90.
                val timeLeft = remainingMs?.let { "${odRuntime((it / 60000).coerceAtLeast(1L).toInt())} left" }
                // The parts present are the episode label, the fetched name and the time left,
                // joined with spaced bullets. An empty list joins to "", which becomes null, so no
                // line is drawn.
                val line = listOfNotNull(episodeLabel, fetched?.first, timeLeft)
                    .joinToString("  \u2022  ")
                    .takeUnless { it.isBlank() }
                if (line != null) {
                    val lineColor = when {
                        Tv2.isWeed() -> Color(0xFFF2F5EE)
                        Tv2.premiumNetflix -> Color.White
                        else -> Color(0xFFF6EFE1)
                    }
                    Text(
                        line, color = lineColor, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                        fontFamily = PremiumType.body, overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                }
            }
        }
        // The card's own non-blank overview comes first. Otherwise the fetched overview, the
        // pair's second, is used.
        val blurb = overview?.takeUnless { it.isBlank() } ?: fetched?.second
        if (blurb != null) {
            val blurbColor = when {
                Tv2.isWeed() -> Color(0xFFE4EBDD)
                Tv2.premiumNetflix -> Color(0xFFE5E5E5)
                else -> Color(0xFFEDE6D8)
            }
            // Meta-line cards allow 3 blurb lines, and episode or in-progress cards allow 2.
            Text(
                blurb, color = blurbColor.copy(alpha = 0.85f), fontSize = 23.sp, fontFamily = PremiumType.body,
                lineHeight = 32.sp, overflow = TextOverflow.Ellipsis,
                maxLines = if (remainingMs == null && episode == null) 3 else 2
            )
        }
    }
}
