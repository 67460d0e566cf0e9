/*
 * Dispatches one of five composable calls chosen by kind, casting the four captured values to that
 * call's parameter types and passing the invoking composer. Outside kind 3, the captured changed
 * value is reused as flags with its lowest bit set. The folder tile constructor instead stores the
 * tile index in that slot, and kind 3 uses fixed flags.
 */
package au.melnerix.tv

import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.window.DialogProperties

import au.melnerix.tv.tv2.AvatarChoice

/** Shared body for several composable calls; [kind] selects which one runs with the captured values. */
class IptvMenusLambda11(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,

    private val changed: Int,
    private val kind: Int
) : Function2<Any?, Any?, Any?> {

    /** Folder tile face variant; [index] is passed through as-is instead of changed flags. */
    constructor(
        title: String,
        index: Int,
        glyph: ComposableLambdaImpl,
        modifier: Modifier,
        panel: Brush,
        unusedFlags: Int
    ) : this(glyph, title, modifier, panel, index, 3)

    /**
     * The flags argument is never read, and each branch builds its flags from captured state. The
     * method returns Unit after the selected call.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        when (kind) {
            // Kind 0 expects first to be an IptvModel and fourth to be a list of form fills. A
            // capture of any other type throws ClassCastException here.
            0 -> ConfirmCard(
                first as IptvModel,
                second as String,
                third as String,
                fourth as List<IptvMenusForm.Fill<*>>,
                composer as ComposerImpl,
                Updater.updateChangedFlags(changed or 1),
            )
            1 -> BasicAlertDialog(
                first as Function0<Unit>,
                second as Modifier,
                third as DialogProperties,
                fourth as ComposableLambdaImpl,
                composer as ComposerImpl,
                Updater.updateChangedFlags(changed or 1),
            )
            2 -> MaterialTheme(
                first as ColorScheme,
                second as Shapes,
                third as Typography,
                fourth as ComposableLambdaImpl,
                composer as ComposerImpl,
                Updater.updateChangedFlags(changed or 1),
            )
            // The folder tile constructor stored glyph in first, title in second and the index in
            // changed, so the arguments are put back in order here. Any kind other than 0 to 3
            // falls through to the avatar branch below.
            3 -> FolderTileFace(
                second as String,
                changed,
                first as ComposableLambdaImpl,
                third as Modifier,
                fourth as Brush,
                composer as ComposerImpl,
                Updater.updateChangedFlags(391),
            )
            else -> AvatarChoiceFace(
                first as AvatarChoice,
                second as String,
                third as Modifier,
                fourth as ComposableLambdaImpl,
                composer as ComposerImpl,
                Updater.updateChangedFlags(changed or 1),
            )
        }
        return Unit
    }
}
