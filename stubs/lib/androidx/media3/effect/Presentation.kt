/*
 * Stand-in for media3-effect's Presentation (androidx.media3:media3-effect is not served at the media3 version this
 * build uses; see GUIDE "Stand-ins"). Only what the app calls: createForHeight, the effect that scales frames to a
 * height keeping their aspect ratio. The stand-in FrameExtractor beside it reads [height] and does the scaling.
 */
package androidx.media3.effect

import androidx.media3.common.Effect

class Presentation private constructor(
    /** Output height in pixels; the width follows the frame's aspect ratio. */
    val height: Int,
) : Effect {
    companion object {
        /** Frames scaled to [height] pixels high, aspect ratio kept. */
        @JvmStatic
        fun createForHeight(height: Int): Presentation = Presentation(height)
    }
}
