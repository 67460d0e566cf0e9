/*
 * Implements many sort orders in one comparator, picked by classId on every call. Most branches
 * first ask the comparator held in thenBy and only on a tie compare a second key read from the
 * elements. Branches 1, 6 and 16 instead use thenBy as a selector, a game or an index. Each branch
 * casts the elements to its own expected type, so a caller must pair a classId with matching
 * elements or a ClassCastException follows.
 */
package au.melnerix.tv

import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsNode
import java.util.Locale

/**
 * Comparator chain shared by several sorts. [classId] selects the chain; [thenBy] is the
 * primary comparator (or selector / state) that is consulted first, the secondary key only
 * breaks its ties.
 */
class `FuzzySearch$merge$$inlined$thenBy$1`(
    @JvmField val classId: Int,
    @JvmField val thenBy: Any?,
) : Comparator<Any?> {

    /**
     * Fixes classId 2, so the given comparator's ties are settled by layout-node Z order.
     */
    constructor(comparator: Comparator<*>) : this(2, comparator)

    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int {
        // An unknown classId falls to the else branch, which needs Map.Entry elements with String
        // keys.
        when (classId) {
            0 -> {
                // Preferred variant (0) before any other variant.
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                // On a tie, variant 0 maps to 0 and every other variant to 1. Variants 2 and 5
                // therefore still tie, and only 0 versus non-0 is ordered.
                return if (c == 0) {
                    compareValues(
                        if ((a as FuzzySearchMergeHit).variant == 0) 0 else 1,
                        if ((b as FuzzySearchMergeHit).variant == 0) 0 else 1,
                    )
                } else {
                    c
                }
            }
            1 -> {
                // Acts as a plain compareBy. The selector's results go through compareValues,
                // which puts null before any non-null value.
                val selector = thenBy as (Any?) -> Comparable<*>?
                return compareValues(selector(a), selector(b))
            }
            2 -> {
                var c = (thenBy as Comparator<Any?>).compare(a, b)
                if (c == 0) {
                    // Ties are passed to LayoutNode.ZComparator on each node's layoutNode.
                    c = LayoutNode.ZComparator.compare((a as SemanticsNode).layoutNode, (b as SemanticsNode).layoutNode)
                }
                return c
            }
            3 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                // Falls back to the semantics id, so nodes that tie on the primary order still get
                // a fixed order.
                return if (c == 0) compareValues((a as SemanticsNode).id, (b as SemanticsNode).id) else c
            }
            4 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                return if (c == 0) {
                    // Lower rank comes first when the primary comparator ties.
                    compareValues((a as FuzzySearchMergeHit).rank, (b as FuzzySearchMergeHit).rank)
                } else {
                    c
                }
            }
            5 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                return if (c == 0) {
                    compareValues((a as FuzzySearchMergeHit).variant, (b as FuzzySearchMergeHit).variant)
                } else {
                    c
                }
            }
            6 -> {
                // Closest to the maze gate's first coordinate first.
                val game = thenBy as GlowMazeGame
                // For example, with a gate of 5, pairs whose first values are 3 and 8 are 2 and 3
                // away, so the pair with 3 sorts first.
                val gate = (game.maze.gate.first as Number).toInt()
                return compareValues(
                    Math.abs(((a as Pair<*, *>).first as Number).toInt() - gate),
                    Math.abs(((b as Pair<*, *>).first as Number).toInt() - gate),
                )
            }
            7, 10 -> {
                // Ties broken by entry value, descending.
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                return if (c == 0) {
                    // b and a are swapped, so larger values come first and a null value sorts
                    // after every non-null one.
                    compareValues((b as Map.Entry<*, *>).value as Comparable<*>?, (a as Map.Entry<*, *>).value as Comparable<*>?)
                } else {
                    c
                }
            }
            8 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                return if (c == 0) {
                    compareValues((a as Pair<*, *>).first as Comparable<*>?, (b as Pair<*, *>).first as Comparable<*>?)
                } else {
                    c
                }
            }
            9 -> {
                // Ties broken by the pair's second value, descending.
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                return if (c == 0) {
                    // Same swap as the entry branch: larger second values lead, and nulls go last.
                    compareValues((b as Pair<*, *>).second as Comparable<*>?, (a as Pair<*, *>).second as Comparable<*>?)
                } else {
                    c
                }
            }
            11, 15 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                // Branches 11 and 15 both settle ties by the earlier end.
                return if (c == 0) compareValues((a as IptvProgram).end, (b as IptvProgram).end) else c
            }
            12 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                return if (c == 0) {
                    // The shorter len wins a tie.
                    compareValues((a as IptvLooseSearchHit).len, (b as IptvLooseSearchHit).len)
                } else {
                    c
                }
            }
            13 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                return if (c == 0) {
                    // Only the last three digits count. For example, 1005 and 5 both give 5 and
                    // tie, while 1004 sorts before 5. A negative num keeps a negative remainder.
                    compareValues(
                        (a as IptvLooseSearchHit).ch.num % 1000,
                        (b as IptvLooseSearchHit).ch.num % 1000,
                    )
                } else {
                    c
                }
            }
            14 -> {
                // Scores bucketed to 1/20 steps, descending.
                var c = (thenBy as Comparator<Any?>).compare(a, b)
                if (c == 0) {
                    // Scores are scaled by 20 and rounded. For example, 0.81 gives 16 and 0.83
                    // gives 17, so 0.83 leads. 0.81 and 0.82 both round to 16 and tie.
                    val d = 20.0
                    c = compareValues(
                        Math.round((b as IptvLooseSearchHit).score * d),
                        Math.round((a as IptvLooseSearchHit).score * d),
                    )
                }
                return c
            }
            16 -> {
                // Channel position in the index; unknown ids count as 0.
                val index = thenBy as IptvIndex
                // A channel id missing from indexById gets 0, so it ties with the channel at
                // position 0.
                val left = (index.indexById[(a as IptvChannel).id] as Int?) ?: 0
                val right = (index.indexById[(b as IptvChannel).id] as Int?) ?: 0
                return compareValues(left, right)
            }
            17 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                // Category names break ties in natural String order.
                return if (c == 0) compareValues((a as OdCategory).name, (b as OdCategory).name) else c
            }
            18 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                // Both elements must be Numbers. They are compared after truncation to Int.
                return if (c == 0) compareValues((a as Number).toInt(), (b as Number).toInt()) else c
            }
            19, 20 -> {
                val c = (thenBy as Comparator<Any?>).compare(a, b)
                // Branches 19 and 20 settle ties by the earlier startS.
                return if (c == 0) compareValues((a as SportEvent).startS, (b as SportEvent).startS) else c
            }
            21 -> {
                // Channels without a positive number sort last.
                var c = (thenBy as Comparator<Any?>).compare(a, b)
                if (c == 0) {
                    // A num of 0 or less becomes Int.MAX_VALUE. For example, 0 against 7 puts 7
                    // first, and two non-positive numbers tie.
                    val left = (a as SportMatch).channel.num.takeIf { it > 0 } ?: Int.MAX_VALUE
                    val right = (b as SportMatch).channel.num.takeIf { it > 0 } ?: Int.MAX_VALUE
                    c = compareValues(left, right)
                }
                return c
            }
            else -> {
                // Ties broken by key, case-insensitive and ignoring a leading "the ".
                var c = (thenBy as Comparator<Any?>).compare(a, b)
                if (c == 0) {
                    // The key is lowercased with Locale.ROOT before the prefix is removed, so "The
                    // Wire" compares as "wire". "Theatre" is unchanged because the prefix needs
                    // the space.
                    val left = ((a as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT).removePrefix("the ").trim()
                    val right = ((b as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT).removePrefix("the ").trim()
                    c = compareValues(left, right)
                }
                return c
            }
        }
    }
}
