/*
 * Draws the player's overlays in Compose: the bottom channel banner, the playback error card, the
 * channel-number entry, the loading, failure and empty phase screens, the reconnect caption,
 * status pills and toasts. Each composable reads a shared IptvModel passed in by the caller, and
 * most return early or stay hidden when their model field is null, empty or blank, so what appears
 * is driven by model state. IptvWatchingLayer stacks the banner, pills and error card, and hides
 * most of them while ui.modal isn't IptvModal.None. IptvPhaseLayers draws the phase screens and
 * hands their buttons to IptvPhaseButtons. Times are epoch seconds, turned into labels by
 * iptvStartsLabel and helpers such as iptvHm.
 */
package au.melnerix.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.OdFocus.iptvFocus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Three-letter weekday pattern, e.g. "Sat" in English, in the default locale read once when this
 * top-level property is initialised; every iptvStartsLabel call shares this one formatter.
 */
private val dayFmt = SimpleDateFormat("EEE", Locale.getDefault())

/** "Starts 20:00" when the event starts on the same local day as [nowSec], else "Starts Sat 20:00".
 *  Both times are in seconds. */
public fun iptvStartsLabel(startSec: Long, nowSec: Long): String {
    // Seconds are multiplied by 1000 because Calendar takes milliseconds; both calendars use the
    // default time zone, so "same day" means the same local date.
    val start = Calendar.getInstance().apply { timeInMillis = startSec * 1000L }
    val today = Calendar.getInstance().apply { timeInMillis = nowSec * 1000L }
    // The year must match as well as the day of year; otherwise day 60 of one year and day 60 of
    // the next would count as the same day and the weekday would be dropped.
    val sameDay = start.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        start.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    // The time comes from iptvHm in both branches; only the weekday prefix depends on sameDay.
    return if (sameDay) "Starts ${iptvHm(startSec)}" else "Starts ${dayFmt.format(Date(startSec * 1000L))} ${iptvHm(startSec)}"
}

/** Channel info banner at the bottom of the screen.
 *  [quality] defaults to the player's current quality label (null before it is known). */
@Composable
public fun IptvBanner(
    ui: IptvModel,
    ch: IptvChannel,
    quality: String? = ui.main.quality,
    interactive: (@Composable () -> Unit)? = null,
) {
    // ui.clock is the "now" for every time label, progress fraction and guide lookup in this
    // banner, so they all agree on one instant.
    val now = ui.clock
    val guide = ui.guide[ch.id]
    val current = iptvAt(now, guide)
    // Takes the first entry in list order that starts at or after the current programme's end, or
    // after now when nothing is airing. Example: current ends at 21:00 and the guide holds 20:00,
    // 21:00 and 22:00 entries, so next is the 21:00 one.
    val next = guide?.firstOrNull { it.start >= (current?.end ?: now) }
    // When a live event exists for this channel, it overrides the guide for the title, source
    // line, badge and time line below.
    val live = ui.liveById[ch.id]
    val favourite = ch.id in ui.favourites
    // Title: the live event's title without its schedule, else the current
    // programme title, else the channel name.
    val title = live?.let { iptvStripSchedule(it.title) }
        ?.takeIf { it.isNotBlank() }
        ?: current?.title?.takeIf { it.isNotBlank() }
        ?: ch.display
    // Source line: parsed from the live event, else the channel name while a programme is listed.
    val source = when {
        // The live title goes through iptvEventSource together with the channel name.
        live != null -> iptvEventSource(ch.display, live.title)
        current != null -> ch.display
        else -> null
    }
    // Full-screen box so the panel can align to the bottom; the scrim starts at 322 dp and is 218
    // dp tall, so it ends at 540 dp, the bottom of a 960 by 540 frame.
    Box(modifier = Modifier.fillMaxSize()) {
        // Bottom scrim behind the banner.
        Box(
            Modifier
                .offset(0.dp, 322.dp)
                .size(960.dp, 218.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color(0x99000000)),
                    ),
                ),
        )
        // Metadata panel.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 32.dp, bottom = 27.dp)
                .width(896.dp)
                .heightIn(min = 96.dp)
                .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.panel))
                .padding(16.dp),
        ) {
            // Info row: number, logo, source, favourite, live badge, quality, clock.
            Row(Modifier.fillMaxWidth().height(26.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    iptvNumLabel(ch.num),
                    style = IptvType.control.copy(color = IptvColors.secondary),
                    maxLines = 1,
                    softWrap = false,
                )
                Spacer(Modifier.width(10.dp))
                IptvLogo(ch.logo, Modifier.size(36.dp, 24.dp), false)
                // Weight with fill = false lets a long source shrink and ellipsize rather than
                // push the star, badge, quality and clock out of the row, while a short source
                // keeps its natural width.
                source?.let {
                    Text(
                        it,
                        style = IptvType.channel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 10.dp).weight(1f, fill = false),
                    )
                }
                if (favourite) {
                    // Favourite star.
                    Text(
                        "★",
                        style = IptvType.control.copy(color = IptvColors.focus),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .semantics { contentDescription = "Favourite" },
                    )
                }
                // This flexible spacer takes the leftover width, pinning the badge, quality and
                // clock to the right end.
                Spacer(Modifier.weight(1f))
                // The badge shows for channels without a live event and for live events on air;
                // only a scheduled event that isn't live yet hides it.
                if (live == null || live.live) {
                    // Live dot and badge.
                    Box(Modifier.size(10.dp).background(IptvColors.live, CircleShape))
                    Text(
                        "LIVE",
                        style = IptvType.badge,
                        modifier = Modifier.padding(start = 6.dp, end = 12.dp),
                    )
                }
                // A null quality (the default before the player reports one) drops both the pill
                // and its trailing 12 dp gap.
                quality?.let {
                    Text(
                        it,
                        style = IptvType.secondary.copy(fontSize = 16.sp),
                        modifier = Modifier
                            .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.badge))
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                    )
                    Spacer(Modifier.width(12.dp))
                }
                Text(iptvHm(now), style = IptvType.control, maxLines = 1)
            }
            // Programme title, one line.
            Text(
                title,
                style = IptvType.banner,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
            // Time line and progress.
            if (live != null) {
                // On air the line starts with the sport alone; otherwise with the start label,
                // e.g. "Starts Sat 20:00 · Football".
                val sport = live.sport
                val timeLabel = buildString {
                    append(if (live.live) sport else "${iptvStartsLabel(live.start, now)} · $sport")
                    val end = live.end
                    // The range is appended only when an end exists and is after the start, so a
                    // missing or zero-length end adds nothing.
                    if (end != null && end > live.start) append("  ·  ${iptvHm(live.start)}–${iptvHm(end)}")
                }
                Text(
                    timeLabel,
                    style = IptvType.control.copy(color = IptvColors.secondary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A live event gets no bar at all when iptvProgress returns null.
                iptvProgress(live.start, live.end, now)?.let { IptvProgressBar(it) }
            } else if (current != null) {
                val mins = iptvMinutesLeft(current.end, now)
                Text(
                    "${iptvHm(current.start)}–${iptvHm(current.end)}  ·  $mins min left",
                    style = IptvType.control.copy(color = IptvColors.secondary),
                    maxLines = 1,
                )
                // A guide programme always shows a bar: a null progress falls back to 0f, an empty
                // track.
                IptvProgressBar(iptvProgress(current.start, current.end, now) ?: 0f)
                // Next programme.
                next?.let {
                    // Only shown in the guide branch, since next is ignored when a live event is
                    // present.
                    Text(
                        "Next: ${it.title} · ${iptvHm(it.start)}",
                        style = IptvType.control.copy(color = IptvColors.secondary),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            } else {
                // Reached when there is neither a live event nor a guide entry covering now.
                Text(
                    "Programme times aren't listed for this channel.",
                    style = IptvType.control.copy(color = IptvColors.secondary),
                    maxLines = 1,
                )
            }
            // Caller-supplied content sits last inside the panel, within its background and 16 dp
            // padding.
            if (interactive != null) interactive()
        }
    }
}

/** Playback error card with a single Retry button. */
@Composable
public fun IptvErrorCard(
    error: IptvPlayError,
) {
    // Offsets 240 and 190 with size 480 by 160 leave equal margins (240 + 480 + 240 = 960, 190 +
    // 160 + 190 = 540), centring the card in a 960 by 540 frame.
    Column(
        modifier = Modifier
            .offset(240.dp, 190.dp)
            .size(480.dp, 160.dp)
            .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.panel))
            .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
            .padding(24.dp),
    ) {
        Text(error.title, style = IptvType.guideDetail, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            error.body,
            style = IptvType.secondary.copy(fontSize = 18.sp, lineHeight = 22.sp),
            maxLines = 2,
            modifier = Modifier.padding(top = 4.dp),
        )
        // The weighted spacer takes the card's spare height, pushing Retry to the bottom of the
        // fixed 160 dp card whether the body uses one line or two.
        Spacer(Modifier.weight(1f))
        // The first argument is fixed at true here, whereas IptvPhaseButtons passes whether
        // phaseIdx selects that button.
        Box(
            Modifier
                .size(120.dp, 44.dp)
                .iptvFocus(true, RoundedCornerShape(IptvRadius.button), IptvColors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Text("Retry", style = IptvType.control.copy(color = IptvColors.onFocus))
        }
    }
}

/** Channel-number entry, top right, while a number is being typed. */
@Composable
public fun IptvNumericEntry(
    ui: IptvModel,
) {
    // Nothing is drawn until at least one digit is buffered.
    if (ui.numBuf.isEmpty()) return
    Box(modifier = Modifier.fillMaxSize()) {
        // Background and border come after the outer padding, so the box sits 27 dp from the top
        // and 32 dp from the right and hugs the digits with its own inner padding.
        Text(
            ui.numBuf,
            style = IptvType.banner.copy(fontSize = 30.sp, letterSpacing = 4.sp),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 27.dp, end = 32.dp)
                .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.panel))
                .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
                .padding(horizontal = 24.dp, vertical = 10.dp),
        )
    }
}

/** Action buttons under a phase message; the first is the primary one. */
@Composable
public fun IptvPhaseButtons(ui: IptvModel) {
    // Gap between the phase message and the first button.
    Spacer(Modifier.height(16.dp))
    // Button order follows phaseButtons(); index 0 gets the accent fill and later ones the raised
    // fill, and phaseIdx picks which one is drawn focused.
    ui.phaseButtons().forEachIndexed { index, label ->
        Box(
            Modifier
                .padding(top = if (index == 0) 0.dp else 8.dp)
                .fillMaxWidth()
                .height(44.dp)
                .iptvFocus(
                    ui.phaseIdx == index,
                    RoundedCornerShape(IptvRadius.button),
                    if (index == 0) IptvColors.accent else IptvColors.raised,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // onAccent is used only for the primary button while unfocused; the focused button and
            // every secondary button use onFocus.
            Text(
                label,
                style = IptvType.control.copy(
                    color = if (ui.phaseIdx != index && index == 0) IptvColors.onAccent else IptvColors.onFocus,
                ),
                maxLines = 1,
            )
        }
    }
}

/** Loading, failure and empty states shown in place of the player. */
@Composable
public fun IptvPhaseLayers(ui: IptvModel) {
    // Read once so the checks and the when below all see the same phase value.
    val phase = ui.phase
    // NeedsLink draws no layer here at all, not even the gradient.
    if (phase == IptvPhase.NeedsLink) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(IptvColors.navyTop, IptvColors.background))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(480.dp)
                .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (phase) {
                IptvPhase.Loading -> {
                    // Reassurance line once loading takes a while.
                    val slow = remember { mutableStateOf(false) }
                    // remember and LaunchedEffect(Unit) last only while the Loading branch is in
                    // composition, so the 2-second timer starts when loading appears and starts
                    // again if the phase leaves Loading and returns.
                    LaunchedEffect(Unit) {
                        delay(2_000L)
                        slow.value = true
                    }
                    CircularProgressIndicator(color = IptvColors.accent)
                    Text("Loading your channels…", style = IptvType.channel, modifier = Modifier.padding(top = 16.dp))
                    if (slow.value) Text("Large playlists can take a moment.", style = IptvType.secondary, modifier = Modifier.padding(top = 8.dp))
                }
                IptvPhase.LoadFailed -> {
                    Text("Couldn't load your channels.", style = IptvType.channel, textAlign = TextAlign.Center)
                    IptvPhaseButtons(ui)
                }
                IptvPhase.NoSignIn -> {
                    Text("Sign in to Vistaro to watch Vistaro Live.", style = IptvType.channel, textAlign = TextAlign.Center)
                    IptvPhaseButtons(ui)
                }
                is IptvPhase.Empty -> {
                    Text("This playlist has no channels yet.", style = IptvType.channel, textAlign = TextAlign.Center)
                    IptvPhaseButtons(ui)
                }
                else -> {}
            }
        }
    }
}

/** Bottom-right caption: the error title or reconnect status over the channel name. */
@Composable
public fun IptvPlayCaption(
    ui: IptvModel,
) {
    // With no current channel, no caption is drawn, whatever the error or reconnect state.
    val display = ui.current?.display ?: return
    val status: String = when {
        // Read again with a safe call because the null check does not smart-cast a property read
        // through ui; the error title wins over the reconnect status.
        ui.playError != null -> ui.playError?.title ?: ""
        // With neither an error nor a reconnect attempt, the early return draws nothing.
        ui.main.attempt > 0 -> "Reconnecting…"
        else -> return
    }
    // Status and channel name take two lines; the third allowed line gives a long name or title
    // room to wrap within the 124 dp width.
    Text(
        "$status\n$display",
        style = IptvType.secondary.copy(color = if (ui.playError != null) IptvColors.errorText else IptvColors.primary),
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .offset(808.dp, 440.dp)
            .width(124.dp)
            .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button))
            .padding(8.dp),
    )
}

/**
 * Draws a 3 dp divider-coloured track with an accent fill; frac is the filled share of the track's
 * width, so 0.25 fills a quarter.
 */
@Composable
public fun IptvProgressBar(frac: Float) {
    Box(
        Modifier.padding(vertical = 4.dp).fillMaxWidth().height(3.dp).background(IptvColors.divider, RectangleShape),
    ) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(IptvColors.accent, RectangleShape))
    }
}

/** Small status pill at the left, above the banner area. */
@Composable
public fun IptvStatusPill(
    text: String,
) {
    // A 24 dp corner on a 48 dp height makes fully round ends; the pill spans 298 to 346 dp from
    // the top.
    Box(
        modifier = Modifier
            .offset(32.dp, 298.dp)
            .height(48.dp)
            .background(IptvColors.bannerSurface, RoundedCornerShape(24.dp))
            .border(1.dp, IptvColors.divider, RoundedCornerShape(24.dp))
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = IptvType.control, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Player overlays: info banner, hint, status pills and the error card. */
@Composable
public fun IptvWatchingLayer(
    ui: IptvModel,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The banner shows the preview channel, else the current one.
        val watched = ui.previewChannel ?: ui.current
        // The banner needs a channel, no open modal and bannerVisible; the null check inside is
        // still needed because the visible condition does not smart-cast watched inside the
        // content lambda.
        AnimatedVisibility(
            visible = watched != null && ui.modal == IptvModal.None && ui.bannerVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            if (watched != null) IptvBanner(ui, watched)
        }
        // Hint, hidden while a channel number is being typed.
        AnimatedVisibility(
            visible = ui.hintUntil > 0L && ui.modal == IptvModal.None && ui.numBuf.isEmpty(),
            modifier = Modifier.offset(32.dp, 306.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
        }
        // Pills need no play error, a current channel and no modal; a reconnect attempt takes
        // priority over the opening pill.
        if (ui.playError == null && ui.current != null && ui.modal == IptvModal.None) {
            when {
                ui.main.attempt > 0 -> IptvStatusPill("Reconnecting…")
                // The opening pill lasts only until any sign of playback: player ready, a first
                // frame or a known quality each hides it.
                ui.main.openingShown && !ui.main.playerReady && !ui.main.firstFrame && ui.main.quality == null ->
                    IptvStatusPill("Opening ${ui.current?.display ?: ""}…")
            }
        }
        // The error card, like the pills, stays hidden while a modal is open.
        ui.playError?.let { if (ui.modal == IptvModal.None) IptvErrorCard(it) }
        // Shown only while the banner is hidden.
        if (ui.removedFromPlaylist && ui.modal == IptvModal.None && !ui.bannerVisible) {
            // Hidden whenever the banner is visible, so it never overlaps the banner panel.
            IptvStatusPill("Channel removed from playlist")
        }
    }
}

/** Short-lived message at the top of the screen. */
@Composable
public fun IptvToastLayer(
    ui: IptvModel,
) {
    // No toast, nothing drawn.
    val toast = ui.toast ?: return
    Box(modifier = Modifier.fillMaxSize()) {
        // Centred at the top, 27 dp down, matching the top margin of the channel-number entry.
        Text(
            toast,
            style = IptvType.control,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 27.dp)
                .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button))
                .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.button))
                .padding(horizontal = 20.dp, vertical = 10.dp),
        )
    }
}
