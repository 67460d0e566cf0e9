package au.melnerix.tv

/** What we chose for the top billboard, with the [reason] it was picked. */
data class OdBillboardPick(val item: OdItem, val reason: String, val meta: OdMeta?)
