/*
 * Pairs the stopNewest flag with a nullable bound; instances compare by value.
 */
package au.melnerix.tv

data class MvKickDecision(val stopNewest: Boolean, val bound: Int?)
