/*
 * Packs two lifecycle observers into one class. The private primary constructor is reached only
 * through the two public ones. Each public constructor fixes classId and decides what the untyped
 * first, state and second slots hold. onStateChanged then casts those slots back to the types that
 * the chosen classId implies.
 */
package au.melnerix.tv

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * classId 0 tracks resume/pause in the dashboard's state and stamps the resume time;
 * classId 1 reloads the games folder contents on resume.
 */
class DashboardLifecycleLoader private constructor(
    private val classId: Int,
    private val first: Any,
    private val state: MutableState<Any?>,
    private val second: Any,
) : LifecycleEventObserver {
    /**
     * Games-folder variant: sets classId 1, keeps the list in first and the context in second, and
     * makes stats the state that is overwritten on resume.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(
        list: List<*>,
        context: Context,
        stats: MutableState<*>,
    ) : this(1, list, stats as MutableState<Any?>, context)

    /**
     * Dashboard variant: sets classId 0, keeps the deleting array in first and last in second, and
     * makes localStatsVersion the flag that is set on resume and cleared on pause.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(
        deleting: LongArray,
        localStatsVersion: MutableState<Boolean>,
        last: MutableState<Boolean>,
    ) : this(0, deleting, localStatsVersion as MutableState<Any?>, last)

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (classId) {
            0 -> {
                val deleting = first as LongArray
                @Suppress("UNCHECKED_CAST")
                val last = second as MutableState<Boolean>
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        state.value = true
                        last.value = false
                        // Only index 0 is written, so the array must have at least one element; it
                        // receives the current time in epoch milliseconds on every resume.
                        deleting[0] = System.currentTimeMillis()
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        // Pause clears both flags; last is set to false on resume and on pause
                        // alike.
                        state.value = false
                        last.value = false
                    }
                    else -> Unit
                }
            }
            else -> {
                // Any classId other than 0 takes this branch, and only the list-and-context
                // constructor produces such a value.
                val list = first as List<*>
                val context = second as Context
                if (event == Lifecycle.Event.ON_RESUME) {
                    // The whole result replaces the state's value on every resume; other events
                    // leave it untouched.
                    state.value = gamesFolderContentReadAll(context, list)
                }
            }
        }
    }
}
