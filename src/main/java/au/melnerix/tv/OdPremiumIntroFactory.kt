/*
 * Builds the Android view that shows the intro player's video. Variant 0 attaches a bare
 * TextureView as the player's video surface. Other variants wrap the player in a PlayerView with
 * no controller, focus or buffering indicator.
 */
package au.melnerix.tv

import android.content.Context
import android.graphics.Color
import android.view.TextureView
import android.view.View

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class OdPremiumIntroFactory(
    private val exoPlayer: ExoPlayer,
    private val variant: Int,
) : (Context) -> View {
    override fun invoke(context: Context): View {
        if (variant == 0) {
            val view = TextureView(context)
            exoPlayer.setVideoTextureView(view)
            return view
        }
        return PlayerView(context, null).apply {
            useController = false
            isFocusable = false
            isFocusableInTouchMode = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setKeepContentOnPlayerReset(false)
            // Variants 1 and 2 keep the PlayerView's default shutter background, and all others
            // turn it black.
            if (variant != 1 && variant != 2) {
                setShutterBackgroundColor(Color.BLACK)
            }
            player = exoPlayer
        }
    }
}
