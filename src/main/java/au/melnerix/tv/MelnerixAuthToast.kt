package au.melnerix.tv

import android.content.Context
import android.widget.Toast

/** Shows [message] as a long toast prefixed with "MELNERIX: ". */
internal class MelnerixAuthToast(private val context: Context, private val message: String) : Runnable {
    /**
     * Must run on the main thread, for example posted to a main-looper Handler.
     */
    override fun run() {
        Toast.makeText(context.applicationContext, "MELNERIX: $message", Toast.LENGTH_LONG).show()
    }
}
