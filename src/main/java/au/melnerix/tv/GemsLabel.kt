package au.melnerix.tv

/** A floating score or combo label at board cell ([x], [y]), shown from [start] for [life] ms; [big] is the centred combo label. */
class GemsLabel(val text: String, val x: Float, val y: Float, val start: Long, val life: Long, val big: Boolean)
