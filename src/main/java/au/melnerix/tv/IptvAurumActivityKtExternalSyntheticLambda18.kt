/*
 * Runs one of five unrelated bodies, picked by classId, each casting the captured first, second,
 * third and intArg to the types that body expects. Branch 0 and the default branch add items to a
 * LazyListIntervalContent. Branches 1 and 2 place measured Placeables inside a PlacementScope, and
 * branch 3 records state reads for a DerivedSnapshotState. The secondary constructors fix classId
 * and put the captured values in the slots whose casts match that branch, so a mismatched classId
 * fails with a ClassCastException. Every branch returns Unit.
 */
package au.melnerix.tv

import androidx.collection.MutableObjectIntMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.CrossAxisAlignment.VerticalCrossAxisAlignment
import androidx.compose.foundation.layout.RowColumnParentData
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.material3.ButtonsMainAxisSpacing
import androidx.compose.material3.DialogMinWidth
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.IntRef
import androidx.compose.runtime.snapshots.StateObject
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.LayoutDirection

import au.melnerix.tv.tv2.AvatarPickerGridItem
import au.melnerix.tv.tv2.RowsPaneItemsIndexed
import au.melnerix.tv.tv2.SectionsColumnItemsIndexed

/**
 * intArg means something different in each branch: an index in 0, the cross-axis size in 1, the
 * main-axis width in 2, a base level in 3, and a plain argument in the default branch.
 */
class IptvAurumActivityKtExternalSyntheticLambda18(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val intArg: Int,
    val classId: Int
) : Function1<Any?, Any?> {

    /**
     * Builds a branch 2 instance, with rowOffsets stored in third and mainAxisSize in intArg.
     */
    constructor(rows: ArrayList<*>, scope: MeasureScope, mainAxisSize: Int, rowOffsets: ArrayList<*>) :
        this(rows, scope, rowOffsets, mainAxisSize, 2) {
        val minWidth = DialogMinWidth
    }

    /**
     * Builds a branch 0 instance: map goes in second, otherMap in third and index in intArg.
     */
    constructor(items: List<*>, index: Int, map: LinkedHashMap<*, *>, otherMap: Map<*, *>) :
        this(items, map, otherMap, index, 0)

    /**
     * Builds a branch 1 instance, with positions in third and the cross-axis size in intArg.
     */
    constructor(placeables: Array<Placeable>, policy: RowMeasurePolicy, crossAxisSize: Int, positions: IntArray) :
        this(placeables, policy, positions, crossAxisSize, 1)

    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                val list = first as List<*>
                val map = second as LinkedHashMap<*, *>
                val otherMap = third as Map<*, *>
                val content = value as LazyListIntervalContent
                // Two fixed entries are shown before the sections
                val entries = listOf("Hide all", "Show all") + list
                // size counts the two fixed entries, so three sections give 5 items, and
                // AvatarPickerGridItem gets the same combined list so that item indices line up
                // with entries.
                val size = entries.size
                val contentType = SectionsColumnItemsIndexed(1, entries)
                val itemContent = AvatarPickerGridItem(entries, intArg, map, otherMap)
                content.items(size, null, contentType, ComposableLambdaImpl(2039820996, true, itemContent))
            }
            1 -> {
                val placeables = first as Array<Placeable>
                val policy = second as RowMeasurePolicy
                val positions = third as IntArray
                val scope = value as Placeable.PlacementScope
                var index = 0
                for (placeable in placeables) {
                    val parentData = placeable.parentData
                    // A child without RowColumnParentData, or whose cross-axis alignment is not
                    // vertical, falls back to the policy's verticalAlignment.
                    val data = parentData as? RowColumnParentData
                    val alignment: VerticalCrossAxisAlignment? = data?.crossAxisAlignment as? VerticalCrossAxisAlignment
                    val crossAxisSize = intArg
                    val y = if (alignment != null) {
                        // align returns the top offset inside crossAxisSize; for example, a
                        // centred 20 px child in a 100 px row lands at y 40.
                        alignment.vertical.align(placeable.height, crossAxisSize)
                    } else {
                        policy.verticalAlignment.align(placeable.height, crossAxisSize)
                    }
                    // positions holds one x per placeable, in the same order as placeables, so
                    // index has to advance in step with the loop.
                    with(scope) { placeable.place(positions[index], y) }
                    index++
                }
                return Unit
            }
            2 -> {
                val rows = first as ArrayList<*>
                val measureScope = second as MeasureScope
                val spacing = ButtonsMainAxisSpacing
                val rowOffsets = third as ArrayList<*>
                val scope = value as Placeable.PlacementScope
                val rowCount = rows.size
                for (i in 0 until rowCount) {
                    val row = rows[i] as List<*>
                    val size = row.size
                    val sizes = IntArray(size)
                    for (j in 0 until size) {
                        // Every child except the last carries the button spacing after it; for
                        // example, widths 100 and 80 with 8 px spacing give sizes 108 and 80.
                        sizes[j] = (row[j] as Placeable).width +
                            (if (j < row.lastIndex) with(measureScope) { spacing.roundToPx() } else 0)
                    }
                    val arrangement = Arrangement.End
                    val outPositions = IntArray(size)
                    val layoutDirection = measureScope.layoutDirection
                    // Arrangement.End pushes the summed sizes to the end of intArg and writes each
                    // child's x into outPositions; in left-to-right layout with intArg 300, the
                    // example above gives x 112 and 220.
                    with(arrangement) { measureScope.arrange(intArg, sizes, layoutDirection, outPositions) }
                    val placeCount = row.size
                    for (j in 0 until placeCount) {
                        with(scope) {
                            (row[j] as Placeable).place(outPositions[j], (rowOffsets[i] as Number).toInt())
                        }
                    }
                }
                return Unit
            }
            3 -> {
                val state = first as DerivedSnapshotState<*>
                val ref = second as IntRef
                val map = third as MutableObjectIntMap<Any>
                // A calculation that read its own state would depend on itself, so that read
                // throws instead of being recorded.
                if (value === state) {
                    throw IllegalStateException("A derived state calculation cannot read itself")
                }
                if (value is StateObject) {
                    // The level is measured relative to intArg; for example, ref 5 with intArg 3
                    // gives 2.
                    val readLevel = ref.element - intArg
                    val keyIndex = map.findKeyIndex(value)
                    // Keeps the smallest level seen for each state object; a missing key counts as
                    // Int.MAX_VALUE, so the first read stores readLevel and later reads can only
                    // lower it.
                    map[value] = Math.min(readLevel, if (keyIndex >= 0) map.values[keyIndex] else Int.MAX_VALUE)
                }
                return Unit
            }
            else -> {
                val similar = first as OdDetailRow.Similar
                val pos = third as GridPos
                val content = value as LazyListIntervalContent
                // Uses similar.items directly, without the two fixed entries that branch 0 puts in
                // front; second holds a map and third a GridPos.
                val items = similar.items
                val size = items.size
                val contentType = RowsPaneItemsIndexed(items, 20)
                val itemContent = AvatarPickerGridItem(items, second as Map<*, *>, pos, intArg)
                content.items(size, null, contentType, ComposableLambdaImpl(2039820996, true, itemContent))
            }
        }
        return Unit
    }
}
