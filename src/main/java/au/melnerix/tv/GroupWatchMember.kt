/*
 * Pairs a member's user id with a display name; equality compares both fields.
 */
package au.melnerix.tv

data class GroupWatchMember(val userId: String, val username: String)
