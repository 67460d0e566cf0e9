/*
 * Layout lambda with two variants chosen by the public constructor: one turns a row slot's
 * animated progress into a vertical IntOffset, the other places a column's measured children. Both
 * share one private constructor whose untyped slots are cast back in invoke, so each constructor
 * must fill the slots in the order its branch reads them.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animation
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.RowColumnParentData
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

/**
 * classId 0 computes the vertical offset of a row slot while the row motion animates;
 * classId 1 places the children of a column.
 */
class PremiumHomeLambda3 private constructor(
    val classId: Int,
    val subject: Any?,
    val slotIdx: Int,
    val owner: Any?,
    val context: Any?,
    val data: Any?
) : Function1<Any?, Any?> {

    constructor(
        motion: OdRowMotion?, slotIdx: Int, state: ParcelableSnapshotMutableFloatState?, offsets: FloatArray?,
        density: Density?
    ) : this(0, motion, slotIdx, state, offsets, density)

    /**
     * Column variant: crossAxisSize is stored in the slotIdx slot, the policy in owner, the scope
     * in context and positions in data.
     */
    constructor(
        placeables: Array<Placeable>?, policy: ColumnMeasurePolicy?, crossAxisSize: Int, scope: MeasureScope?,
        positions: IntArray?
    ) : this(1, placeables, crossAxisSize, policy, scope, positions)

    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                val motion = subject as OdRowMotion
                val state = owner as ParcelableSnapshotMutableFloatState
                val offsets = context as FloatArray
                val density = data as Density
                // Read on every call, so each invocation uses the current animation progress.
                val floatValue = state.floatValue
                val i = slotIdx
                // Out-of-range slots fall back to 0: slotIdx 5 with three offsets and no target
                // gives IntOffset(0, 0). getOrNull below likewise yields null for negative or
                // too-large indices.
                var f = if (i >= 0 && i < offsets.size) offsets[i] else 0.0f
                val target = motion.to.getOrNull(i)
                if (target != null) {
                    val targetValue: Float = target
                    // Without a start value the slot animates from its target
                    val startValue: Float = motion.from.getOrNull(i) ?: targetValue
                    f = Animation.m(targetValue, startValue, floatValue, startValue)
                }
                // f is in dp and is rounded to whole pixels for the y offset; x stays 0.
                return IntOffset(0, density.roundToPx(Dp(f)))
            }
            else -> {
                val placeables = subject as Array<Placeable>
                val policy = owner as ColumnMeasurePolicy
                val scope = context as MeasureScope
                val positions = data as IntArray
                val placementScope = o as Placeable.PlacementScope
                var i = 0
                // positions must hold at least one entry per placeable, because positions[i] is
                // read for each child and a shorter array throws.
                for (placeable in placeables) {
                    val next = i + 1
                    val parentData = placeable.parentData
                    val rowColumnData = if (parentData is RowColumnParentData) parentData else null
                    val layoutDirection = scope.layoutDirection
                    val alignment = rowColumnData?.crossAxisAlignment
                    val crossAxisSize = slotIdx
                    // A child's own cross-axis alignment wins over the column's. For example, if
                    // the column centres its children, a child of width 100 in crossAxisSize 300
                    // is placed at x = 100.
                    val align = if (alignment != null) {
                        val width = placeable.width
                        alignment.horizontal.align(width, crossAxisSize, layoutDirection)
                    } else {
                        policy.horizontalAlignment.align(placeable.width, crossAxisSize, layoutDirection)
                    }
                    with(placementScope) { placeable.place(align, positions[i]) }
                    i = next
                }
                return Unit
            }
        }
    }
}
