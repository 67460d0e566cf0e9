/*
 * Keeps the arguments of one PinnedAppTile, TextButton or Button call and replays it when invoked
 * with a composer. The constructor that runs sets classId. The slots change meaning with classId:
 * first, second and third hold title, subtitle and accent for the tile, but shape, colors and
 * padding for the buttons. The Boolean field named kind holds selected or enabled.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.TextButton
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

// Recomposition callback for PinnedAppTile, TextButton or Button, chosen by classId.
class DashboardLambda87 : (Any?, Any?) -> Unit {
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val kind: Boolean
    /**
     * Holds a SlotKind when classId is 0 and the content lambda otherwise.
     */
    val fifth: Any?
    val sixth: Modifier
    val seventh: () -> Unit
    /**
     * Holds the changed mask when classId is 0 or 2. When classId is 1 it holds defaults instead.
     */
    val fourth: Int

    constructor(title: String, subtitle: String, accent: AppTileStyle, selected: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit, changed: Int) {
        classId = 0
        this.first = title
        this.second = subtitle
        this.third = accent
        this.kind = selected
        this.fifth = kind
        this.sixth = modifier
        this.seventh = onClick
        this.fourth = changed
    }

    /**
     * changed is not kept here, and defaults is stored in fourth.
     */
    constructor(onClick: () -> Unit, modifier: Modifier, enabled: Boolean, shape: Shape, colors: ButtonColors, contentPadding: PaddingValuesImpl, content: ComposableLambdaImpl, changed: Int, defaults: Int) {
        classId = 1
        this.seventh = onClick
        this.sixth = modifier
        this.kind = enabled
        this.first = shape
        this.second = colors
        this.third = contentPadding
        this.fifth = content
        this.fourth = defaults
    }

    /**
     * buttonFacade is not stored, and invoke passes null in its place.
     */
    constructor(onClick: () -> Unit, modifier: Modifier, enabled: Boolean, shape: Shape, colors: ButtonColors, buttonFacade: Any?, contentPadding: PaddingValuesImpl, content: ComposableLambdaImpl, changed: Int) {
        classId = 2
        this.seventh = onClick
        this.sixth = modifier
        this.kind = enabled
        this.first = shape
        this.second = colors
        this.third = contentPadding
        this.fifth = content
        this.fourth = changed
    }

    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            // kind is passed where the tile expects its selected flag.
            0 -> PinnedAppTile(first as String, second as String, third as AppTileStyle, kind, fifth as SlotKind, sixth, seventh, p1 as ComposerImpl, Updater.updateChangedFlags(fourth or 1))
            // The flags come from a fixed constant rather than fourth, and fourth (the defaults)
            // goes in as the last argument.
            1 -> TextButton(seventh, sixth, kind, first as Shape, second as ButtonColors, third as PaddingValuesImpl, fifth as ComposableLambdaImpl, p1 as ComposerImpl, Updater.updateChangedFlags(805306369), fourth)
            else -> Button(seventh, sixth, kind, first as Shape, second as ButtonColors, null, third as PaddingValuesImpl, fifth as ComposableLambdaImpl, p1 as ComposerImpl, Updater.updateChangedFlags(fourth or 1))
        }
    }
}
