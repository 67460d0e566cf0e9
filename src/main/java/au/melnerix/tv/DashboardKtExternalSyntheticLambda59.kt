/*
 * Runs one of five captured actions, picked by $r8$classId, on the receiver it is given. ClassIds
 * 0 and 3 fill a lazy grid from a captured list, and 4 fills a lazy list from a cast's members.
 * ClassId 1 places a scrolled child, and 2 drops stale tracked reads from a recompose scope. f$0
 * and f$2 are cast differently in each branch, so each classId needs matching field types or a
 * cast throws ClassCastException.
 */
package au.melnerix.tv

import androidx.collection.MutableObjectIntMap
import androidx.compose.animation.core.Animation
import androidx.compose.foundation.ScrollNode
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.removeScope_impl
import androidx.compose.ui.geometry.remove_impl
import androidx.compose.ui.layout.Placeable
import au.melnerix.tv.tv2.`SettingsScreenKt$RowsPane$lambda$19$lambda$18$$inlined$itemsIndexed$default$2`

/**
 * f$1 is the only Int slot: it is an item-content argument for classIds 0, 3 and 4, the scroll
 * limit for 1 and the read token for 2.
 */
class `DashboardKt$$ExternalSyntheticLambda59`(
    @JvmField val `f$1`: Int,
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?,
    @JvmField val `f$2`: Any?,
) : Function1<Any?, Any?> {

    /**
     * Sets classId 4, which falls to the else branch, and stores value in f$1, cast in f$0 and pos
     * in f$2.
     */
    constructor(cast: OdDetailRow.Cast, pos: GridPos, value: Int) : this(value, 4, cast, pos)

    override fun invoke(receiver: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val list = `f$0` as List<*>
                val state = `f$2` as MutableState<*>
                val content = receiver as LazyGridIntervalContent
                val size = list.size
                // The item count is read once from the list's size; item content gets the list,
                // f$1, the state and variant 0.
                val itemContent = `DashboardKt$GamesFolderContent$3$3$1$1`(list, `f$1`, state, 0)
                // No key function is passed here, unlike classIds 3 and 4.
                Animation.`items$default`(content, size, null, ComposableLambdaImpl(itemContent, true, 1495499995), 14)
            }
            1 -> {
                val node = `f$0` as ScrollNode
                val placeable = `f$2` as Placeable
                val scope = receiver as Placeable.PlacementScope
                // Scroll position clamped to 0..maxValue, placed as a negative offset along the scroll axis.
                var scrolled = node.state.`value$delegate`.intValue
                if (scrolled < 0) {
                    scrolled = 0
                }
                val maxValue = `f$1`
                // Example: maxValue 300 with a scroll value of 450 gives offset -300; a value of
                // -20 is first raised to 0 and gives offset 0.
                val offset = -(if (scrolled > maxValue) maxValue else scrolled)
                val isVertical = node.isVertical
                // Only the scroll axis moves: vertical gives (0, offset) and horizontal gives
                // (offset, 0).
                val x = if (isVertical) 0 else offset
                val y = if (!isVertical) 0 else offset
                // The flag is on for this one placement only and is switched off right after it.
                scope.motionFrameOfReferencePlacement = true
                Placeable.PlacementScope.`placeRelativeWithLayer$default`(scope, placeable, x, y)
                scope.motionFrameOfReferencePlacement = false
            }
            2 -> {
                val scope = `f$0` as RecomposeScopeImpl
                val map = `f$2` as MutableObjectIntMap<*>
                val composition = receiver as Composition
                val currentToken = scope.currentToken
                val token = `f$1`
                // Cleanup runs only when the scope is still at token f$1, the map is the same
                // instance the scope tracks, and the composition is a CompositionImpl; otherwise
                // nothing changes.
                if (currentToken == token && map == scope.trackedInstances && composition is CompositionImpl) {
                    // Walk the occupied slots of the map's metadata, eight slots per group.
                    val metadata = map.metadata
                    // With fewer than two metadata longs, lastGroup is negative and no group is
                    // visited.
                    val lastGroup = metadata.size - 2
                    if (lastGroup >= 0) {
                        var group = 0
                        while (true) {
                            var slots = metadata[group]
                            // A group is skipped when every one of its eight bytes has the high
                            // bit set and the low bit clear, which marks no stored entry.
                            if (((slots.inv() shl 7) and slots and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // Eight slots for each group before the last, seven for the last:
                                // group 0 with lastGroup 2 gives (-2).inv() ushr 31 = 0, so 8;
                                // group 2 gives (0).inv() ushr 31 = 1, so 7.
                                val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                                for (slot in 0 until slotCount) {
                                    // A metadata byte below 128 marks an occupied slot; after each
                                    // slot the long is shifted so the next byte comes to the
                                    // bottom.
                                    if ((slots and 0xffL) < 128L) {
                                        // Example: group 3, slot 5 gives index 29 into keys and
                                        // values.
                                        val index = (group shl 3) + slot
                                        val key = map.keys[index]
                                        // An entry whose stored value differs from the token f$1
                                        // is treated as stale.
                                        val stale = map.values[index] != token
                                        if (stale) {
                                            val observations = composition.observations
                                            // The scope stops observing the key in the composition
                                            // before any derived-state bookkeeping.
                                            remove_impl(observations, key, scope)
                                            if (key is DerivedSnapshotState<*>) {
                                                // A derived state leaves derivedStates only when no
                                                // scope observes it any more, so one still read
                                                // elsewhere stays registered.
                                                if (!observations.containsKey(key)) {
                                                    removeScope_impl(composition.derivedStates, key)
                                                }
                                                val trackedDependencies = scope.trackedDependencies
                                                trackedDependencies?.remove(key)
                                            }
                                        }
                                        if (stale) {
                                            // The entry is removed at the index just read, after
                                            // its observers have been updated.
                                            map.removeValueAt(index)
                                        }
                                    }
                                    slots = slots shr 8
                                }
                                // Only the last group yields a short count, so the walk ends
                                // there.
                                if (slotCount != 8) {
                                    break
                                }
                            }
                            // Also ends the walk when the last group was skipped as empty.
                            if (group == lastGroup) {
                                break
                            }
                            group++
                        }
                    }
                }
            }
            3 -> {
                val list = `f$0` as List<*>
                val set = `f$2` as Set<*>
                val content = receiver as LazyGridIntervalContent
                val size = list.size
                // Unlike classId 0, items get a key function built from the list, and item content
                // gets the captured set with variant 1.
                val key = `SettingsScreenKt$RowsPane$lambda$19$lambda$18$$inlined$itemsIndexed$default$2`(list, 1)
                val itemContent = `DashboardKt$GamesFolderContent$3$3$1$1`(list, `f$1`, set, 1)
                content.`items$1`(size, null, key, ComposableLambdaImpl(itemContent, true, -1942245546))
            }
            else -> {
                val cast = `f$0` as OdDetailRow.Cast
                val pos = `f$2` as GridPos
                val content = receiver as LazyListIntervalContent
                val members = cast.cast
                val size = members.size
                // Rows come from cast.cast; each item is keyed from that member list, and its
                // content also gets pos and f$1.
                val key = `SettingsScreenKt$RowsPane$lambda$19$lambda$18$$inlined$itemsIndexed$default$2`(members, 21)
                val itemContent = `OnDemandActivityKt$OdPersonSheet$2$1$1$2$1$2$1$invoke$$inlined$itemsIndexed$default$3`(members, pos, `f$1`, 1)
                content.items(size, null, key, ComposableLambdaImpl(itemContent, true, 2039820996))
            }
        }
        // Every branch returns Unit, including a classId 2 call that changes nothing.
        return Unit
    }
}
