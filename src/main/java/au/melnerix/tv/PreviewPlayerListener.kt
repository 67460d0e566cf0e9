package au.melnerix.tv

import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

// Player listener of a preview: shows the video on its first frame, records errors
// and keeps the texture cropped to the video size.
class PreviewPlayerListener(
    private val holdFirstFrame: BooleanArray,        // [0]
    private val showing: MutableState<(Boolean) -> Unit>,
    private val failed: BooleanArray,          // [0]
    private val lastError: Array<String?>,          // [0]
    private val textureHolder: Array<TextureView?>    // [0]
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // While holdFirstFrame[0] is set, the first frame does not show the preview.
        if (!holdFirstFrame[0]) showing.value.invoke(true)
    }

    override fun onPlayerError(error: PlaybackException) {
        failed[0] = true
        // The message has the form "ERROR_CODE_IO_UNSPECIFIED - IOException: timeout". Without a
        // cause, it is the code name alone.
        lastError[0] = listOf<String?>(
            error.errorCodeName,
            error.cause?.let { "${it::class.java.simpleName}: ${it.message}" }
        ).filterNotNull().joinToString(" - ")
        showing.value.invoke(false)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Does nothing until a texture is attached.
        textureHolder[0]?.let { cropToFill(it, videoSize) }
    }
}
