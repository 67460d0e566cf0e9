/*
 * Each class stores the arguments of one composable call and, when invoked with a Composer, calls
 * that composable again with the same arguments, so an instance can serve as the block that
 * re-runs that call. The incoming change mask is never read. Instead each class passes either a
 * constant 1 or its captured change mask with bit 0 set, run through updateChangedFlags. The four
 * menu wrappers share one shape (lane, a start or prefs value, a flag and the score) and differ
 * only in which menu they call.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import au.melnerix.tv.tv2.AdvancedSettingsOverlay
import au.melnerix.tv.tv2.AdvancedSettingsState

/**
 * The captured values are forwarded in declaration order, followed by the composer, so their order
 * must match the parameter list of GtvPace.BurrowMenu.
 */
class BurrowActivityLambda5(
  private val `$lane`: Int,
  private val `$start`: BurrowStart,
  private val `$symbols`: Boolean,
  private val `$score`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Always sends updateChangedFlags(1) rather than anything derived from $changed, so the menu
   * receives the same mask on every re-run.
   */
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ): Unit = GtvPace.BurrowMenu(`$lane`, `$start`, `$symbols`, `$score`, `$composer`,
      updateChangedFlags(1))
}

class CrosswordActivityLambda5(
  private val `$lane`: Int,
  private val `$score`: Int,
  private val `$solved`: Boolean,
  private val `$prefs`: CrosswordPrefs,
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ): Unit = CrosswordMenu(`$lane`, `$score`, `$solved`, `$prefs`, `$composer`,
      updateChangedFlags(1))
}

class GlowActivityLambda5(
  private val `$lane`: Int,
  private val `$start`: GlowStart,
  private val `$symbols`: Boolean,
  private val `$score`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ): Unit = GtvPace.GlowMenu(`$lane`, `$start`, `$symbols`, `$score`, `$composer`,
      updateChangedFlags(1))
}

class InvadersActivityLambda5(
  private val `$lane`: Int,
  private val `$start`: InvadersStart,
  private val `$symbols`: Boolean,
  private val `$score`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ): Unit = OdFocus.InvadersMenu(`$lane`, `$start`, `$symbols`, `$score`, `$composer`,
      updateChangedFlags(1))
}

class OdFocusLambda0(
  private val `$gens`: Int,
  private val `$$changed`: Int,
  private val `$push`: Function0<Unit>,
  private val `$muted`: Boolean,
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // Unlike the menu wrappers, this reuses the captured $$changed with bit 0 set. The composer
    // goes second, ahead of $push and $muted, matching the argument order TrayBell is called with
    // here.
    OdFocus.TrayBell(`$gens`, updateChangedFlags(`$$changed` or 0b0001), `$composer`, `$push`, `$muted`)
  }
}

class WordGuessRulesLambda1(
  private val `$onDone`: Boolean,
  private val `$content`: ComposableLambdaImpl,
  private val `$m`: Int,
  private val `$$dirty`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p0: Composer, p1: Int) {
    PaperOverlay(`$onDone`, `$content`, p0, updateChangedFlags(`$m` or 0b0001), `$$dirty`)
  }
}

class WordGuessRulesLambda3(
  private val `$lane`: Int,
  private val `$start`: RiverStart,
  private val `$symbols`: Boolean,
  private val `$score`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ): Unit = au.melnerix.tv.RiverMenu(`$lane`, `$start`, `$symbols`, `$score`, `$composer`,
      updateChangedFlags(1))
}

class WordGuessRulesLambda4(
  private val `$k`: String,
  private val `$big`: Boolean,
  private val `$index`: Int,
  private val `$$dirty`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p0: Composer, p1: Int) {
    // Each instance captures its own label, size flag and index, so one wrapper exists per key.
    PickerKey(`$k`, `$big`, `$index`, p0, updateChangedFlags(`$$dirty` or 0b0001))
  }
}

class WordGuessRulesLambda5(
  private val `$board`: Twenty48Game,
  private val `$boardPx`: Int,
  private val `$tint`: Boolean,
  private val `$$dirty`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p0: Composer, p1: Int) {
    Twenty48Board(`$board`, `$boardPx`, `$tint`, p0, updateChangedFlags(`$$dirty` or 0b0001))
  }
}

class AdvancedSettingsOverlayLambda(
  private val `$state`: AdvancedSettingsState,
  private val `$visible`: Boolean,
  private val `$$changed`: Int,
  private val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p0: Composer, p1: Int) {
    // $$default is forwarded untouched as the last argument; only the change mask gets bit 0 set.
    AdvancedSettingsOverlay(`$state`, `$visible`, p0, updateChangedFlags(`$$changed` or 0b0001), `$$default`)
  }
}
