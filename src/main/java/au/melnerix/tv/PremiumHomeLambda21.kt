package au.melnerix.tv

/**
 * classId 0 builds the dispose handle of a premium clip's effect;
 * other ids report a failed lookup for the preview target.
 */
class PremiumHomeLambda21(
    val target: OdPreviewTarget?,
    val classId: Int
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        val i = classId
        val target = target
        when (i) {
            0 -> return PremiumClipDispose(0, target)
            else -> {
                // Other ids need a Throwable argument and a non-null target, or the cast or the !!
                // throws.
                val e = o as Throwable
                val title = target!!.title
                val message = e.message
                // Without a message, the exception's simple class name is logged instead.
                PreviewDiagnostics.note("Lookup failed for " + title + ": "
                        + (message ?: e.javaClass.simpleName))
                return Unit
            }
        }
    }
}
