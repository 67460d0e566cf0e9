package au.melnerix.tv

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.key.Key

/**
 * Single-argument callbacks sharing an index and a target: kind 0 lifts a layer by an offset
 * computed from the index, kinds 1 and 2 schedule nested prefetch for a list or grid, kind 3
 * inserts a collection at the index, and any other kind handles a key press on the home tour.
 */
class PremiumKidsLambda7 : (Any?) -> Any? {
    val kind: Int
    val index: Int
    val target: Any?

    constructor(index: Int, target: Any?, kind: Int) {
        this.kind = kind
        this.index = index
        this.target = target
    }

    /**
     * Same fields as the other constructor, only in a different argument order.
     */
    constructor(target: Any?, index: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.index = index
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                val offsetOf = target as (Int) -> Number
                val scope = input as GraphicsLayerScope
                // Negated so a positive offset lifts the layer. An offset of 12 for this index
                // gives translationY -12.
                scope.translationY = -offsetOf(index).toFloat()
                return Unit
            }
            // Kinds 1 and 2 were compose-foundation's nested prefetch for a LazyListState or
            // LazyGridState (NestedPrefetchScopeImpl, SnapshotId_jvmKt), library code R8 merged in
            // here; the library runs its own, and nothing in the app builds those kinds.
            3 -> {
                val collection = target as Collection<Any?>
                // Returns the Boolean from addAll, which is false for an empty collection. The
                // index must lie in 0..size or the call throws IndexOutOfBoundsException.
                return (input as MutableList<Any?>).addAll(index, collection)
            }
            else -> {
                val activity = target as MainActivity
                val tourStep = activity.tourStep
                val key = input as Key
                // Back/Escape close the tour; forward keys advance and close after the last step.
                val next: Int? = when (key) {
                    Key.Back, Key.Escape -> null
                    Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                        (index + 1).takeIf { it < HomeTour.STEPS.size }
                    // Left on the first step stays on step 0.
                    Key.DirectionLeft -> (index - 1).coerceAtLeast(0)
                    else -> index
                }
                if (next == null) {
                    tourStep.value = null
                    val tourClosed = activity.tourClosed
                    // Incremented rather than set, so every close, including a repeated one,
                    // produces a new value.
                    tourClosed.value = (tourClosed.value as Number).toInt() + 1
                    // Mode 0 is private mode. apply() writes asynchronously, so the flag is not on
                    // disk yet when this returns.
                    activity.getSharedPreferences("home_tour", 0).edit().putBoolean("seen_v1", true).apply()
                } else {
                    tourStep.value = next
                }
                // True for every key, including unmatched keys that keep the step, so no key press
                // passes through while the tour is open.
                return true
            }
        }
    }
}
