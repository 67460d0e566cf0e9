package au.melnerix.tv

/**
 * One candidate of a fuzzy merge: the [item] plus its match facts — [variant] (0 = preferred
 * variant), [rank] and the matcher's [score].
 */
class `FuzzySearch$merge$Hit`(
    @JvmField val item: Any?,
    @JvmField val variant: Int,
    @JvmField val rank: Int,
    @JvmField val score: Double,
)
