/*
 * Immutable record pairing an IptvLtCandidate with data computed ahead for matching: a normalised
 * string, a prefix, a backup flag and a quality score.
 */
package au.melnerix.tv;

/** One candidate with its normalised form, for title matching. */
public final class Cand {
    public final IptvLtCandidate c;
    public final String norm;
    public final String prefix;
    public final boolean backup;
    public final int quality;

    public Cand(IptvLtCandidate c, String norm, String prefix, boolean backup, int quality) {
        this.c = c;
        this.norm = norm;
        this.prefix = prefix;
        this.backup = backup;
        this.quality = quality;
    }
}
