/*
 * Adapts silentGuard for a fixed stream and start reason into a suspending no-argument function.
 */
package au.melnerix.tv

internal class IptvMultiviewPlan2(private val  multiview: IptvMultiview, private val  stream: IptvStream, private val  reason: MvStartReason) : suspend () -> Any? {
    override suspend fun invoke(): Any? = multiview.silentGuard(stream, reason)
}
