package au.melnerix.tv;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Codes are stored boxed, so contains with an int argument autoboxes and matches.
 */
public abstract class MelnerixSignIn {
    // Key codes treated as sign-in action keys.
    public static final List<Integer> ACTION_KEYS = CollectionsKt.listOf(new Integer[]{32, 33, 34});
}
