/*
 * Holds the Paperboy screens' fixed colours as read-only vals on one object: the interface tones
 * first, then the pieces of the street scene, then lists that vary the houses and cars. Every Long
 * goes through Compose's Color(Long), which reads it as a packed 32-bit ARGB value, and nothing
 * here changes at runtime.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/**
 * The Paperboy palette.
 */
object PaperColors {
    /**
     * Each colour is a Compose Color; the lists below hold them boxed.
     */
    val bg = Color(4279506730L)
    val text = Color(4294374122L)
    val dim = Color(4289112510L)
    val accent = Color(4294948167L)
    val good = Color(4286439562L)
    val bad = Color(4294929246L)
    val button = Color(4280691268L)

    // the made-up street
    val skyTop = Color(4281612395L)
    val skyLow = Color(4294420350L)
    val lawn = Color(4284195923L)
    val lawnStripe = Color(4284919901L)
    val hedge = Color(4281298487L)
    val path = Color(4293582013L)
    val pavement = Color(4291412920L)
    val slab = Color(4290097059L)
    val kerb = Color(4293518554L)
    val road = Color(4282007111L)
    val dash = Color(4293783021L)
    val lit = Color(4294959754L)
    val unlit = Color(4285497496L)
    val dullDoor = Color(4284442227L)
    val mailbox = Color(4292428603L)
    val dullBox = Color(4287469220L)
    val paper = Color(4294440172L)
    val ink = Color(4281019702L)
    val shirt = Color(4281316776L)
    val frame = Color(4293413949L)

    /** House wall colours, for the row to cycle through. */
    val walls = listOf(
            Color(4294963410L), Color(4291685336L), Color(4291419378L),
            Color(4294103245L), Color(4293514416L), Color(4292661488L))
    /**
     * Roofs and doors, like walls, hold six entries each.
     */
    val roofs = listOf(
            Color(4288363578L), Color(4283061352L), Color(4286205742L),
            Color(4281297514L), Color(4285218670L), Color(4287257139L))
    val doors = listOf(
            Color(4293214266L), Color(4281302497L), Color(4280722010L),
            Color(4294095410L), Color(4288371158L), Color(4294933053L))
    /**
     * Cars hold five entries, one fewer than the house lists, so an index that is valid for a
     * house list can run past this one unless it is taken modulo this list's own size.
     */
    val cars = listOf(
            Color(4282351577L), Color(4293047100L), Color(4292432719L),
            Color(4287602869L), Color(4283611016L))

}
