package au.melnerix.tv

import kotlinx.coroutines.CoroutineScope

// Plays the tuning hiss.
internal class RetroTvTune1 : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        TvHiss.playOnce()
    }
}

// True when the value is above zero.
internal class RetroTvIsPositive : suspend (Int) -> Boolean {
    override suspend operator fun invoke(value: Int): Boolean {
        // Zero and negative values both give false.
        return value > 0
    }
}
