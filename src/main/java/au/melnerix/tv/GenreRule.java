/*
 * Pairs a genre with a list of prefixes and a list of words, and stores each word padded with
 * spaces.
 */
package au.melnerix.tv;

import java.util.ArrayList;
import java.util.List;

public final class GenreRule {
    public final IptvGenre genre;
    public final List<String> prefixes;
    public final ArrayList<String> phrases;

    public GenreRule(IptvGenre genre, List<String> words, List<String> prefixes) {
        this.genre = genre;
        this.prefixes = prefixes;
        // Each word padded with a space on both sides
        ArrayList<String> padded = new ArrayList<>(words.size());
        for (String word : words) {
            padded.add(" " + word + " ");
        }
        this.phrases = padded;
    }
}
