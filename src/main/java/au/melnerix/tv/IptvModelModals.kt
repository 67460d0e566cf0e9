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
