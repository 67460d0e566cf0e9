/*
 * Wraps the single-String OnDemandException constructor as a singleton Function1, usable wherever
 * a message-to-exception function is expected.
 */
package au.melnerix.tv

// Function reference to the OnDemandException(String) constructor.
object OnDemandExceptionCtor :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1, OnDemandException::class.java, "<init>",
        "<init>(Ljava/lang/String;)V", 0,
    ),
    Function1<String, OnDemandException> {
    /**
     * Each call builds a new exception from the given message.
     */
    override fun invoke(message: String): OnDemandException = OnDemandException(message)
}
