package au.melnerix.tv

import androidx.compose.runtime.saveable.SaveableHolder

/**
 * classId 0 forwards a (key, value) pair to [function] with the key narrowed to a string;
 * other ids save a list and reject items the registry cannot save.
 */
class PremiumHomeLambda23(
    val classId: Int,
    val function: Function2<Any?, Any?, Any?>
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (classId) {
            0 -> {
                // The value must be a Long or null; a key that is not a string becomes null
                // instead of throwing.
                val l = o1 as Long?
                val s = o as? String
                function.invoke(s, l)
                Unit
            }
            else -> {
                val holder = o as SaveableHolder
                val list = function.invoke(holder, o1) as List<*>
                val size = list.size
                for (i in 0 until size) {
                    val item = list[i]
                    if (item != null) {
                        val registry = holder.registry
                        // Null items and a missing registry skip the check; the first item that
                        // cannot be saved aborts with its index.
                        if (registry != null && !registry.canBeSaved(item)) {
                            throw IllegalArgumentException("item at index $i can't be saved: $item")
                        }
                    }
                }
                // An empty list is saved as null; a non-empty one is copied into a new ArrayList.
                if (!list.isEmpty()) ArrayList(list) else null
            }
        }
    }
}
