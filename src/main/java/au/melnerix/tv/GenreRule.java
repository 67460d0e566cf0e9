package au.melnerix.tv;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt__IterablesKt;

/**
 * Padding means a phrase only matches a whole word, e.g. " art " is not found in " party ", when
 * the searched text is spaced the same way.
 */
public final class GenreRule {
    public final IptvGenre genre;
    public final List prefixes;
    public final ArrayList phrases;

    /**
     * Words are padded; prefixes are kept as given.
     */
    public GenreRule(IptvGenre genre, List words, List prefixes) {
        this.genre = genre;
        this.prefixes = prefixes;
        // Each word padded with a space on both sides
        ArrayList padded = new ArrayList(CollectionsKt__IterablesKt.collectionSizeOrDefault(words, 10));
        for (Object word : words) {
            padded.add(" " + (String) word + " ");
        }
        this.phrases = padded;
    }
}
