package au.melnerix.tv.tv2

import android.content.Context
import android.widget.Toast

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

import au.melnerix.tv.DPAD_GLIDE_EASING
import au.melnerix.tv.OdItem
import au.melnerix.tv.OnDemandClient
import au.melnerix.tv.Ratings
import au.melnerix.tv.TitleRatings
import au.melnerix.tv.glideToItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Shared coroutine body. Kind 0 glides the avatar grid to the cursor's row (or its section
 * header), kind 1 changes a reminder on an on-demand item, any other kind loads a title's ratings.
 */
@Suppress("UNCHECKED_CAST")
class AvatarPickerGridLoadLambda(
    private val kind: Int,
    private val state: Any?,
    private val items: Any,
    private val headed: Boolean,
    private val sections: Any,
    private val headerIndex: Any,
    private val gridIndex: Any,
    private val gridState: Any
) : suspend (CoroutineScope) -> Unit {

    /**
     * The untyped fields mean different things for each kind, and each branch casts them. Building
     * this with the wrong kind for its arguments throws ClassCastException.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val pickerState = state as AvatarPickerState
                val sectionList = sections as List<AvatarSection>
                if (pickerState.zone == AvatarZone.Grid) {
                    val count = (items as ArrayList<*>).size
                    val cursor = pickerState.cursor
                    // A negative cursor, or one past the end (including an empty grid), skips the
                    // glide.
                    if (cursor >= 0 && cursor < count) {
                        val rows = avatarRows(
                            pickerState.columns,
                            sectionList.map { it.items.size }
                        )
                        // row is -1 when no row holds the cursor. The header test then fails and
                        // row > 0 is false, so the target falls back to item 0.
                        val row = rows.indexOfFirst { pickerState.cursor >= it.first && pickerState.cursor <= it.last }
                        // Flat index at which each section starts, plus the running total at the end.
                        val sectionStart = ArrayList<Int>()
                        // Example: sections of 3 and 5 items give [0, 3, 8].
                        sectionStart.add(0)
                        var total = 0
                        for (section in sectionList) {
                            total = total + section.items.size
                            sectionStart.add(total)
                        }
                        // With [0, 3, 8] and cursor 3 this picks section 1. coerceIn keeps the
                        // result a valid section index even if it hits the trailing total.
                        val section = sectionStart.indexOfLast { it <= pickerState.cursor }
                            .coerceIn(0, sectionList.size - 1)
                        // First row of a section scrolls to its header; otherwise keep the previous row in view.
                        val headerIdx = if (rows.getOrNull(row)?.first == sectionStart[section]
                                && headed
                            ) {
                            (headerIndex as IntArray)[section]
                        } else if (row > 0) {
                            (gridIndex as IntArray)[rows[row - 1].first]
                        } else {
                            0
                        }
                        // Glides over 360 ms to the chosen grid index, with offset 0.
                        glideToItem(
                            gridState as LazyGridState,
                            headerIdx,
                            0f,
                            tween(
                                durationMillis = 360,
                                easing = DPAD_GLIDE_EASING
                            )
                        )
                    }
                }
            }

            1 -> {
                try {
                    val reminders = gridState as MutableState<Any?>
                    // The item is sent without its episodes (an OdItem carries none). The callback
                    // runs only after the reminders state holds the new result.
                    reminders.value = OnDemandClient.setReminder(
                        items as String,
                        sections as OdItem,
                        headed
                    )
                    (headerIndex as Function1<Boolean, Unit>).invoke(headed)
                } catch (err: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops. Other failures only
                    // show a toast.
                    throw err
                } catch (err: Exception) {
                    val context = gridIndex as Context
                    val message = err.message
                    // Falls back to a fixed text when the exception has no message.
                    var text = message ?: "Couldn't change the reminder - try again"
                    val makeText = Toast.makeText(
                        /* context = */
                        context,
                        /* text = */
                        text,
                        /* duration = */
                        Toast.LENGTH_SHORT
                    )
                    makeText.show()
                }
            }

            else -> {
                val ratings = items as MutableState<TitleRatings?>
                val rating = ratings.value
                // Already got everything this detail needs? Nothing to do.
                val isAnime = headed
                // Non-anime titles need any rating. Anime titles also need rating.anilist, or they
                // load again.
                if (rating != null && (!isAnime || rating.anilist != null)) return
                // Short pause before loading the ratings.
                delay(120L)
                val context = sections as Context
                val loaded = Ratings.load(
                    context,
                    headerIndex as String,
                    gridIndex as String,
                    gridState as String,
                    headed
                )
                // The loaded result replaces the earlier value outright; it is not merged with it.
                ratings.value = loaded
            }
        }
    }
}
