package au.melnerix.tv

import android.view.View

/**
 * Keeps the screen on while at least one holder asks for it.
 */
object OdScreenAwake {
    /** Tokens currently asking for the screen to stay on. */
    @JvmField
    val holders = LinkedHashSet<Any>()

    @JvmStatic
    fun set(view: View, holder: Any, keepOn: Boolean) {
        // Repeated adds by one holder are undone by a single remove, since holders is a set.
        if (keepOn) holders.add(holder) else holders.remove(holder)
        view.keepScreenOn = holders.isNotEmpty()
    }
}
