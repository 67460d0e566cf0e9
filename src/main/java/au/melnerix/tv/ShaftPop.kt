/*
 * Holds a positioned text popup flagged good or not, with mutable age.
 */
package au.melnerix.tv

class ShaftPop(val x: Float, val y: Float, val text: String, val good: Boolean) { var age = 0 }
