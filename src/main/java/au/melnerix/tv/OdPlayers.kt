package au.melnerix.tv

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

/** HTTP settings of the on-demand player's streams; unset values are media3's defaults. */
class OdHttpConfig {
    var connectTimeoutMs: Int = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS
    var readTimeoutMs: Int = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS
    var followRedirects: Boolean = false
}

/** The HTTP data source factory for streams, set up from [config]. */
fun playerHttp(context: Context, config: OdHttpConfig): HttpDataSource.Factory =
    DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(config.connectTimeoutMs)
        .setReadTimeoutMs(config.readTimeoutMs)
        .setAllowCrossProtocolRedirects(config.followRedirects)

/** A media source factory whose every data source comes from [dataSource]. */
fun mediaSourceFactory(context: Context, dataSource: () -> DataSource): MediaSource.Factory =
    DefaultMediaSourceFactory(context).setDataSourceFactory { dataSource() }

/**
 * A player over [mediaSourceFactory], with the [renderersFactory] and [loadControl] the caller set up
 * (media3's defaults otherwise); a [preview] player never takes the audio focus.
 */
fun buildPlayer(
    context: Context,
    mediaSourceFactory: MediaSource.Factory,
    preview: Boolean = false,
    renderersFactory: RenderersFactory = DefaultRenderersFactory(context),
    loadControl: LoadControl = DefaultLoadControl(),
): ExoPlayer =
    ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(mediaSourceFactory)
        .setLoadControl(loadControl)
        .setAudioAttributes(AudioAttributes.DEFAULT, !preview)
        .build()
