/*
 * Holds the five feature id strings as a fixed, ordered, read-only Kotlin list.
 */
package au.melnerix.tv;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Feature ids. */
public abstract class MelnerixFeatures {
    public static final List<String> ALL = CollectionsKt.listOf(new String[]{"premium", "live", "retrotv", "youtube", "arcade"});
}
