/*
 * Turns a MahjongSize into a menu label made of its label, its cleared count and any best time.
 * For kind 0 it ignores the argument and returns a PremiumClipDispose over the ui.
 */
package au.melnerix.tv


/**
 * Merged single-argument lambdas of the mahjong screen; [kind] selects the body.
 */
class MahjongActivityKtExternalSyntheticLambda0(
    val ui: MahjongUi,
    val kind: Int
) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? {
        return when (kind) {
            0 -> PremiumClipDispose(10, ui)
            else -> {
                val it = obj as MahjongSize
                val label = it.label
                val mahjongUi = this.ui
                // The count is read under "cleared_" plus the size's name and is 0 when absent;
                // for example, label Easy with count 3 and no best time gives "Easy 3".
                val i = mahjongUi.prefs.p.getInt("cleared_" + it.name, 0)
                val bestTime = mahjongUi.prefs.bestTime(it)
                // A best time of zero or less counts as none, so the suffix becomes empty.
                val best: Long? = if (bestTime > 0L) bestTime else null
                var str = if (best != null) " (best " + calmClock(best) + ")" else null
                if (str == null) {
                    str = ""
                }
                label + " " + i + str
            }
        }
    }
}

/** The menu's label for [size]: its label, cleared count and any best time (kind 1). */
fun clearedLabel(ui: MahjongUi, size: MahjongSize) = MahjongActivityKtExternalSyntheticLambda0(ui, 1).invoke(size) as String
