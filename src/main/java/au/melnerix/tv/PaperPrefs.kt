package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

/** The all-time paper round record, held on the device. */
class PaperPrefs(
  context: Context,
) {
  /**
   * MODE_PRIVATE keeps this file readable only by this app; best reads it fresh each time.
   */
  val p: SharedPreferences = context.getSharedPreferences("paperround", Context.MODE_PRIVATE)

  /** The best result stored so far, or 0 if none. */
  val best: Int
    get() = p.getInt("best", 0)
}
