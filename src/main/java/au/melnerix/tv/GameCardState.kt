/*
 * Holds a card's optional best value and optional status text.
 */
package au.melnerix.tv

data class GameCardState(val best: Int?, val status: String?)
