/*
 * Tears down what a composable effect held once it leaves composition, using the integer kind to
 * decide how to cast the stored target and what to release.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult

/** Releases what an effect held when it leaves composition; [kind] tells what [target] is. */
internal class PremiumClipDispose(private val kind: Int, private val target: Any?) : DisposableEffectResult {
    override fun dispose() {
        when (kind) {
            // Kind 0 skips a null target; otherwise it marks the target's key false.
            0 -> (target as OdPreviewTarget?)?.let { mark(it.key, false) }
            9 -> (target as IptvModel).dispose()
            10 -> {
                // Kind 10 saves the game before releasing its sounds.
                val ui = target as MahjongUi
                ui.save()
                ui.sounds.release()
            }
            11 -> {
                val music = target as OdMysteryMusic
                // Kind 11 flags the music released, removes its fader callback from the main
                // handler, and ignores any failure of the pool release.
                music.released = true
                music.main.removeCallbacks(music.fader)
                runCatching { music.pool.release() }
            }
            else -> (target as OdScrubThumbs?)?.let { thumbs ->
                thumbs.closed = true
                thumbs.worker?.cancel()
                thumbs.release()
                thumbs.cache.evictAll()
                // Any other kind is treated as scrub thumbs, and a null target is skipped.
                thumbs.sheets?.let { sheets ->
                    sheets.closed = true
                    sheets.loop?.cancel()
                    sheets.cutter?.cancel()
                    sheets.kick.close()
                    sheets.roughSheets.evictAll()
                    sheets.roughFrames.evictAll()
                    // Decoders and the whole sheet's bitmap are recycled while decodeLock is held.
                    synchronized(sheets.decodeLock) {
                        for (decoder in sheets.decoders.values) {
                            decoder.recycle()
                        }
                        sheets.decoders.clear()
                        sheets.wholeSheet?.second?.recycle()
                        sheets.wholeSheet = null
                    }
                    sheets.frames.evictAll()
                }
            }
        }
    }
}
