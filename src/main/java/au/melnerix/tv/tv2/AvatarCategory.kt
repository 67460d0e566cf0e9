/*
 * Immutable id and label pair with value-based equality from the data class.
 */
package au.melnerix.tv.tv2

data class AvatarCategory(val id: String, val label: String)
