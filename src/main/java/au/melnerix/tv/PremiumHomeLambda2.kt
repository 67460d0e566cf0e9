/*
 * Recomposition callback that re-runs PremiumBrowse with eighteen stored arguments and the
 * composer it is invoked with. Either classId leads to the identical call. The changed flags come
 * from the fixed constant 100663297 rather than from the changed constructor argument, which is
 * not kept as a field.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/* compiled from: PremiumHome.kt */
class PremiumHomeLambda2(
    val cards: List<Any?>?,
    val ready: Boolean,
    val gridPos: GridPos?,
    val caps: Boolean,
    val rowV: Map<Any?, Any?>?,
    val previewTarget: OdPreviewTarget?,
    val allowCaps: Boolean,
    val onCapsChange: Function2<Any?, Any?, Any?>?,
    val onRowEdge: Function2<Any?, Any?, Any?>?,
    val wavePreview: Boolean,
    val label: String?,
    val rowWide: Map<Any?, Any?>?,
    val rowState: Map<Any?, Any?>?,
    val mystery: OdMystery?,
    val topEdges: List<Any?>?,
    val guide: Boolean,
    val favouriteKeys: Set<Any?>?,
    val focused: Boolean,
    changed: Int,
    val classId: Int
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(impl: ComposerImpl, ignored: Int) {
        val i = classId
        when (i) {
            0 -> {
                val updateChangedFlags = Updater.updateChangedFlags(100663297)
                // Arguments are passed by position in field order. Several neighbouring parameters
                // are Booleans or untyped maps and functions, so reordering a field or a
                // PremiumBrowse parameter still compiles but hands values to the wrong parameter.
                PremiumHomeKt.PremiumBrowse(cards, ready, gridPos, caps, rowV, previewTarget, allowCaps, onCapsChange,
                    onRowEdge, wavePreview, label, rowWide, rowState, mystery, topEdges, guide, favouriteKeys, focused,
                    impl, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = Updater.updateChangedFlags(100663297)
                PremiumHomeKt.PremiumBrowse(cards, ready, gridPos, caps, rowV, previewTarget, allowCaps, onCapsChange,
                    onRowEdge, wavePreview, label, rowWide, rowState, mystery, topEdges, guide, favouriteKeys, focused,
                    impl, updateChangedFlags)
            }
        }
    }
}
