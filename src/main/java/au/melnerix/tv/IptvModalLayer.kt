/*
 * Draws whichever modal [IptvModel.modal] names over the current surface. Questions and channel
 * actions become a titled list in IptvModalList, where each row is an IptvModalRow. The picker
 * kinds hand off to IptvPickerPage, and Details goes to IptvDetailsCard. Every list and the
 * details buttons take their lit row from the one shared index, model.modalIdx. The details card
 * measures its description and the box around it, and reports both heights to updateDetailMax so
 * the model knows how far the text can scroll.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The modal over every surface ([IptvModel.modal]): the group pickers as a page, the Leave,
 * Confirm and look questions and the channel actions as a list whose focused row is
 * [IptvModel.modalIdx] (the order IptvModel.runOkPress reads), and the programme details.
 */
@Composable
fun IptvModalLayer(model: IptvModel) {
    // Each list takes this index as is, so a value past a list's last row lights no row at all.
    val idx = model.modalIdx
    when (val m = model.modal) {
        IptvModal.None -> {}
        is IptvModal.Picker -> IptvPickerPage(model, m.kind)
        // The first label changes with whether a channel is playing, but it always sits at index
        // 0, so only its wording differs.
        IptvModal.Leave -> IptvModalList(
            "Leave Live TV?", null,
            listOf(if (model.current != null) "Keep watching" else "Stay", "Leave"), idx,
        )
        is IptvModal.Confirm -> when (val kind = m.kind) {
            is IptvConfirm.Hide -> IptvModalList(
                "Hide \u201c${iptvKeyLabel(kind.group)}\u201d?", "You can show it again from Choose groups.",
                listOf("Cancel", "Hide group"), idx,
            )
            // Cancel is index 0 in every confirm list, so a focus index left at 0 lands on the
            // harmless choice.
            IptvConfirm.Remove -> IptvModalList(
                "Remove this playlist?", "Live TV stays empty until you link a playlist again.",
                listOf("Cancel", "Remove"), idx,
            )
            IptvConfirm.ClearRecent -> IptvModalList("Clear Recent?", null, listOf("Cancel", "Clear"), idx)
        }
        // These looks appear in a fixed order, so index 0 is always New.
        IptvModal.LookPicker -> IptvModalList("Live TV look", null, listOf("New", "Classic", "Aurum"), idx)
        is IptvModal.Actions -> IptvModalList(
            m.channel?.display ?: m.group?.let { iptvKeyLabel(it) } ?: "",
            m.programme?.takeIf { m.explicitProgramme }?.let { "${iptvHm(it.start)} ${it.title}" },
            m.items.map { act ->
                when (act) {
                    // The label is worked out again on every draw, so it changes as soon as the
                    // channel's id joins or leaves the favourites.
                    IptvAct.ToggleFavourite ->
                        if (m.channel?.id in model.favourites) "Remove from Favourites" else "Add to Favourites"
                    IptvAct.Multiview -> "Multiview"
                    IptvAct.Watch -> "Watch"
                    IptvAct.Details -> "Details"
                    IptvAct.Retry -> "Retry Live Sports"
                    IptvAct.Guide -> "TV guide"
                    IptvAct.Tune -> "Reload channel"
                    IptvAct.Hide -> "Hide group"
                    IptvAct.ClearRecent -> "Clear Recent"
                    IptvAct.Search -> "Search"
                    IptvAct.Jump -> "Go to group"
                    IptvAct.Categories -> "Choose groups"
                }
            },
            idx,
        )
        is IptvModal.Details -> IptvDetailsCard(model, m, idx)
    }
}

/** A centred card over a scrim: [title], an optional [note], then [rows] with [focus] lit. */
@Composable
private fun IptvModalList(title: String, note: String?, rows: List<String>, focus: Int) {
    // The scrim fills the whole screen behind the card, which is centred on it.
    Box(Modifier.fillMaxSize().background(IptvColors.scrim), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(420.dp).background(IptvColors.card, RoundedCornerShape(IptvRadius.panel)).padding(20.dp),
        ) {
            // A long title wraps onto a second line and is then cut off with an ellipsis.
            Text(title, style = IptvType.channel, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (note != null) {
                Text(note, Modifier.padding(top = 6.dp), style = IptvType.secondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Column(Modifier.padding(top = 14.dp)) {
                // A row is lit only when its position equals the focus index exactly.
                rows.forEachIndexed { i, label ->
                    IptvModalRow(label, i == focus)
                }
            }
        }
    }
}

@Composable
private fun IptvModalRow(label: String, focused: Boolean) {
    // Every row has the same 44 dp height, so the card's height follows from the title, the note
    // and how many rows there are.
    Box(
        Modifier.fillMaxWidth().height(44.dp)
            .background(if (focused) IptvColors.accent else Color.Transparent, RoundedCornerShape(IptvRadius.button))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = IptvType.control.copy(color = if (focused) IptvColors.onAccent else IptvColors.primary),
        )
    }
}

/**
 * Programme details: the event's or programme's title, its times and channel, the description
 * (scrolled by [IptvModel.detailScroll] while the text has focus; its overflow goes to
 * [IptvModel.detailMax]), then Watch, Favourite and Close.
 */
@Composable
private fun IptvDetailsCard(model: IptvModel, d: IptvModal.Details, focus: Int) {
    val ch = d.channel
    val prog = d.programme
    val event = d.event
    // The title tries three sources in turn. A live event's title comes first, with its schedule
    // stripped. Next is the programme's title, but only if it is not blank. Last is the channel's
    // display name.
    val title = event?.let { iptvStripSchedule(it.title) } ?: prog?.title?.takeIf { it.isNotBlank() } ?: ch.display
    val start = event?.start ?: prog?.start
    val end = event?.end ?: prog?.end
    // With both times this reads iptvHm(start), an en dash, then iptvHm(end). With no end it is
    // just the start time. With no start it is null, and listOfNotNull then drops it from the
    // subtitle.
    val times = if (start != null) iptvHm(start) + (if (end != null) "\u2013" + iptvHm(end) else "") else null
    // A blank description counts as missing. "Loading…" appears only while the guide is still
    // awaited.
    val desc = when {
        prog?.desc?.isNotBlank() == true -> prog.desc
        d.awaitingGuide -> "Loading the guide\u2026"
        else -> "No description."
    }
    val density = LocalDensity.current.density
    // Both heights start at 0 and live in remembered state. That way each onSizeChanged callback
    // passes the latest pair, and whichever one runs second gives updateDetailMax both real sizes.
    val textH = remember { mutableIntStateOf(0) }
    val areaH = remember { mutableIntStateOf(0) }
    Box(Modifier.fillMaxSize().background(IptvColors.scrim), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(620.dp).background(IptvColors.card, RoundedCornerShape(IptvRadius.panel)).padding(24.dp),
        ) {
            Text(title, style = IptvType.banner, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(times, iptvNumLabel(ch.num) + "  " + ch.display).joinToString("  \u00b7  "),
                Modifier.padding(top = 4.dp), style = IptvType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Box(
                Modifier.padding(top = 12.dp).fillMaxWidth().height(200.dp)
                    .onSizeChanged { areaH.intValue = it.height; updateDetailMax(model, density, textH, areaH) },
            ) {
                // A negative y offset of detailScroll dp slides the text upward inside the fixed
                // 200 dp box.
                Text(
                    desc,
                    Modifier.offset(y = (-model.detailScroll).dp)
                        .onSizeChanged { textH.intValue = it.height; updateDetailMax(model, density, textH, areaH) },
                    style = IptvType.secondary.copy(
                        color = if (model.detailTextFocus) IptvColors.primary else IptvColors.secondary,
                    ),
                )
            }
            Row(Modifier.padding(top = 16.dp)) {
                // The label is chosen by whether the channel is already a favourite, so the middle
                // button switches between the two wordings.
                val fav = if (ch.id in model.favourites) "Unfavourite" else "Favourite"
                listOf("Watch", fav, "Close").forEachIndexed { i, label ->
                    Box(Modifier.width(150.dp).padding(end = 10.dp)) {
                        // Button 0 is Watch, 1 is Favourite and 2 is Close. While the description
                        // has focus, no button is lit, even though the index is kept.
                        IptvModalRow(label, !model.detailTextFocus && i == focus)
                    }
                }
            }
        }
    }
}
