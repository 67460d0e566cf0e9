/*
 * Holds a text label at a fractional maze position, such as a caught hunter's points, with an age
 * starting at zero.
 */
package au.melnerix.tv

class GlowPopup(val x: Float, val y: Float, val text: String) {
    var age = 0
}
