/*
 * Immutable value holding a login id, label and active flag, compared field by field.
 */
package au.melnerix.tv

data class IptvLoginInfo(
    val loginId: String,
    val label: String,
    val active: Boolean,
)
