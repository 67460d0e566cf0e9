package au.melnerix.tv

/** A hunter in the maze. */
class GlowHunter(
    val kind: HunterKind,

    /** How it moves. */
    val mover: GlowMover,

    /** Its home cell. */
    val homeX: Int,
    val homeY: Int,

) {
    var patrol: Int = 0

    /**
     * A new hunter starts in HOLLOW mode, with patrol and releaseAt at zero.
     */
    var mode: HunterMode = HunterMode.HOLLOW

    var patrolling: Boolean = false

    var releaseAt: Int = 0
}
