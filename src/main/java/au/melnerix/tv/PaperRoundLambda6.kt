/*
 * Wraps one PaperMenu call as a two-argument function that uses its first argument as the Composer
 * and passes in the stored index, enabled, columns and rows.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class PaperRoundLambda6(val enabled: Boolean, val index: Int, val columns: Int, val rows: Int, changed: Int) : Function2<Any?, Any?, Unit> {
  override operator fun invoke(p1: Any?, p2: Any?): Unit {
    PaperMenu(index, enabled, columns, rows, p1 as Composer, updateChangedFlags(1))
  }
}
