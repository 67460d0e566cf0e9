/*
 * Holds every argument of OnDemandPlayerScreen, including the playing item, detail, track keys,
 * the hasNext, hasPrevious, showControls and autoPlay flags, and the back, play/pause, next,
 * previous, restart, panel, seek and finish callbacks. When invoked with a Composer, it passes
 * them back to that screen in the same order.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class OdPlayerContent(
    val playing: OdPlaying,
    val showControls: Boolean,
    val onBack: Function0<Unit>,
    val onPlayPause: Function0<Unit>,
    val subtitleKey: String,
    val onNext: Function0<Unit>,
    val audioKey: String,
    val hasNext: Boolean,
    val onPrevious: Function0<Unit>,
    val onRestart: Function0<Unit>,
    val hasPrevious: Boolean,
    val detail: OdDetail,
    val onOpenPanel: Function0<Unit>,
    val onSeek: Function2<Any?, Any?, Any?>,
    val autoPlay: Boolean,
    val onFinished: Function0<Unit>,
    changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, ignored: Int) {
        // The constructor's changed value is dropped; updateChangedFlags(1769473) supplies fresh
        // flags on each call, and invoke's int argument is ignored.
        val changedFlags: Int = updateChangedFlags(1769473)
        OnDemandPlayerScreen(
            playing, showControls, onBack, onPlayPause, subtitleKey, onNext, audioKey, hasNext, onPrevious,
            onRestart, hasPrevious, detail, onOpenPanel, onSeek, autoPlay, onFinished, composer, changedFlags
        )
    }
}
