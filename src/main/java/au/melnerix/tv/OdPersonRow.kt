/*
 * Pairs a row title with the items shown under it.
 */
package au.melnerix.tv

data class OdPersonRow(val title: String, val items: List<Any>)
