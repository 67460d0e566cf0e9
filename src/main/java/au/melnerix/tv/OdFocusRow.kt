package au.melnerix.tv

import kotlin.reflect.KClass

/** A focus position: the row kind plus its season and episode, if any. */
internal data class OdFocusRow(val kind: KClass<*>, val season: Int?, val episode: Int?)
