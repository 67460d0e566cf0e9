package au.melnerix.tv

import android.content.Context

suspend fun saveAndCount(app: Context?, key: String, entry: OdWatchEntry, nowS: Long) {
    try {
        // A null app throws here, and the finally block still counts it.
        OdProgressSaver.write(app!!, key, entry, nowS)
    } finally {
        // Counted whether or not the write succeeded.
        OdProgressSaver.finalSaves.value += 1
    }
}
