package au.melnerix.tv

import androidx.compose.runtime.snapshots.ReadonlySnapshot
import androidx.compose.runtime.snapshots.SnapshotIdSet
import androidx.compose.runtime.snapshots.lock
import androidx.compose.runtime.snapshots.nextSnapshotId
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/** One-argument callback around [onKey]; [classId] picks which body runs. */
class OverlayKeyHandlerLambda(
    private val onKey: (Any?) -> Any?,
    private val classId: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?): Any? = when (classId) {
        0 -> {
            val event = p1 as KeyEvent
            // Only key-down events reach the handler; all others count as handled.
            if (event.type == KeyEventType.KeyDown) {
                // The callback must return a Boolean, or this cast throws.
                onKey(Key(event.nativeKeyEvent.keyCode)) as Boolean
            } else {
                true
            }
        }
        // Frame time arrives in nanoseconds; the callback takes milliseconds.
        1 -> onKey((p1 as Number).toLong() / 1000000L)
        2 -> {
            val invalid = p1 as SnapshotIdSet
            // Reading and bumping the counter under the lock means two snapshots never get the
            // same id.
            val snapshotId = synchronized(lock) {
                nextSnapshotId.also { nextSnapshotId = it + 1 }
            }
            ReadonlySnapshot(snapshotId, invalid, onKey as (Any) -> Unit)
        }
        else -> {
            // This body always reports the event as handled, whatever the callback does.
            val event = p1 as KeyEvent
            onKey(KeyEvent(event.nativeKeyEvent))
            true
        }
    }
}
