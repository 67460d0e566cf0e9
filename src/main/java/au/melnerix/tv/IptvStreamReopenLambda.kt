package au.melnerix.tv

// Deferred reopen: restarts the stream only if the same play generation and channel are still current.
internal class IptvStreamReopenLambda(private val stream: IptvStream, private val gen: Int, private val expectedChannel: IptvChannel, private val onReady: () -> Unit) : () -> Any? {
    override fun invoke(): Any? {
        val channel = stream.channel
        if (stream.started && gen == stream.playGen && channel?.id == expectedChannel.id) {
            // A stale reopen leaves reopening unchanged; only the matching one clears it before
            // restarting.
            stream.reopening = false
            onReady()
            stream.startStream(channel)
        }
        return Unit
    }
}
