package au.melnerix.tv

/**
 * Opens the details of [ch]: [programme] (by default the one on now) or, without one, its live
 * event. [awaitingGuide] marks details opened while the channel's guide is not there yet.
 */
fun openDetails(
    model: IptvModel,
    ch: IptvChannel,
    programme: IptvProgram? = iptvAt(model.clock, model.guide[ch.id]),
    awaitingGuide: Boolean = programme == null && model.guide[ch.id] == null,
) {
    model.modal = IptvModal.Details(ch, programme, model.liveById[ch.id], awaitingGuide)
    model.modalIdx = 0
    model.detailScroll = 0
    model.detailTextFocus = false
}

fun IptvModel.openDetails(ch: IptvChannel) = openDetails(this, ch)

/**
 * Opens the actions list for [ch] (long OK / Info): the rows runAction handles that apply where it
 * was opened. [programme] is the guide's programme when [explicitProgramme] (the guide passes the
 * cell under focus), so Details opens on it. The listed group (the browser's or the guide's, a
 * search result's own) is what Hide, Jump and Clear Recent act on.
 */
fun openChannelActions(
    model: IptvModel,
    ch: IptvChannel,
    programme: IptvProgram? = null,
    explicitProgramme: Boolean = false,
) {
    val surface = model.surface
    val group = when (surface) {
        IptvSurface.Browser -> model.settledGroup
        IptvSurface.Guide -> model.gGroup
        IptvSurface.Search -> ch.group
        else -> null
    }
    val isCurrent = ch.id == model.current?.id
    val items = buildList {
        add(IptvAct.ToggleFavourite)
        add(IptvAct.Multiview)
        if (surface != IptvSurface.Watching) add(IptvAct.Watch)
        add(IptvAct.Details)
        if (group == "Live Sports" && model.liveError) add(IptvAct.Retry)
        if (surface != IptvSurface.Guide) add(IptvAct.Guide)
        if (isCurrent && surface == IptvSurface.Watching) add(IptvAct.Tune)
        if (surface == IptvSurface.Browser || surface == IptvSurface.Guide) add(IptvAct.Hide)
        if (group == "Recent") add(IptvAct.ClearRecent)
        if (surface != IptvSurface.Search) add(IptvAct.Search)
        if (surface == IptvSurface.Search) add(IptvAct.Jump)
        add(IptvAct.Categories)
    }
    model.modal = IptvModal.Actions(ch, group, items, programme, explicitProgramme)
    model.modalIdx = 0
}
