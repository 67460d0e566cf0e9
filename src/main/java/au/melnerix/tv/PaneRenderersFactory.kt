package au.melnerix.tv

import android.content.Context

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.DefaultAudioSink

/** Renderers whose audio sink always uses the default audio capabilities. */
class PaneRenderersFactory(
    context: Context
) : DefaultRenderersFactory(context) {
    public override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): DefaultAudioSink {
        val builder = DefaultAudioSink.Builder(context)
        // This replaces the capabilities the builder would detect from the device with the fixed
        // default set.
        builder.setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
        return builder.build()
    }
}
