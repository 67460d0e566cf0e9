package au.melnerix.tv

// Callbacks used by the stream's player listener, selected by classId.
internal class IptvStreamListenerLambda(private val stream: IptvStream, private val classId: Int) : () -> Any? {
    /**
     * Only branch 1 returns a Boolean; the others return Unit.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> run {
                stream.forceHls = true
                return@run
            }
            1 -> run {
                // Halts the stream if it is open and reports whether it did.
                if (stream.open) { stream.halt(); return@run true } else return@run false
            }
            else -> run {
                stream.useAlt = true
                return@run
            }
        }
    }
}
