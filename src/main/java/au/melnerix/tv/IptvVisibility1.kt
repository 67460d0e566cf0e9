/*
 * Wraps iptvGroupLanguageCached as a (String) -> String value, so callers can pass the one shared
 * INSTANCE wherever a language lookup function is expected.
 */
package au.melnerix.tv

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to [iptvGroupLanguageCached].
 */
class `IptvVisibility$1`(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
    FunctionReferenceImpl(arity, owner, name, signature, flags), (String) -> String {

    override fun invoke(p0: String): String = iptvGroupLanguageCached(p0)

    companion object {
        // Built once when the class loads; Class.forName finds the owner by name and throws if
        // that class is absent.
        @JvmField
        val INSTANCE = `IptvVisibility$1`(
            1,
            Class.forName("au.melnerix.tv.IptvLanguagesKt"),
            "iptvGroupLanguageCached",
            "iptvGroupLanguageCached(Ljava/lang/String;)Ljava/lang/String;",
            1,
        )
    }
}
