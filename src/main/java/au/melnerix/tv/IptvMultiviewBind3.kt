/*
 * Adapts autoRetry on the held multiview into a suspending three-argument function value, passing
 * every argument straight through.
 */
package au.melnerix.tv

internal class IptvMultiviewBind3(private val  multiview: IptvMultiview) : suspend (IptvStream, Int, () -> Unit) -> Any? {
    override suspend fun invoke(
            stream: IptvStream,
            seq: Int,
            prepare: () -> Unit
    ): Any? = multiview.autoRetry(stream, seq, prepare)
}
