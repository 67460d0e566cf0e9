package au.melnerix.tv

/**
 * Only y changes after creation; x stays where the drop started.
 */
class BricksDrop(val power: BricksPower, val x: Float, var y: Float)
